/*
 * Keeps the web groups of one servlet host and routes request URIs to them. init records the
 * engine and host configuration, then loadWebGroups starts a WebGroup for each configured name,
 * stores it by name and builds a StringMatcher from one "rootURI=name" line per group.
 * addWebGroup, removeWebGroup and restartWebGroup keep the name table, the host configuration and
 * the matcher in step. findWebGroupByURI matches a URI to a group name, then looks the group up by
 * that name. The methods that change or read these tables, apart from shutdown and
 * getWebGroupNames, synchronize on the host instance.
 */
package com.ibm.servlet.engine;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.sm.client.ui.NLS;
import com.ibm.servlet.engine.config.ServletHostInfo;
import com.ibm.servlet.engine.config.WebGroupInfo;
import com.ibm.servlet.engine.srt.WebGroup;
import com.ibm.servlet.util.REException;
import com.ibm.servlet.util.SimpleHashtable;
import com.ibm.servlet.util.StringMatchResult;
import com.ibm.servlet.util.StringMatcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Date;
import java.util.Enumeration;

public class ServletHost
{
	protected ServletHostInfo        info;
	/**
	 * Maps group name to its started WebGroup; every target name in the matcher must also be a key
	 * here, since URI lookups resolve through this table.
	 */
	protected SimpleHashtable        webGroupTable;

	protected ServletEngine		_parent;

	/**
	 * Maps wildcard root URIs to group names; loadWebGroups rebuilds it whole, later changes edit
	 * single entries.
	 */
	protected StringMatcher		_URIToWebGroupNameTable;

    /**
     * Returns the host Info
     */
    public ServletHostInfo getInfo()
    {
	return info;
    }

    /**
     * Initializes the host and loads its web groups
     */
    public void init(ServletEngine parent, ServletHostInfo info) 
    {
	if (tc.isEntryEnabled()) Tr.entry(tc, "init");
	if (tc.isDebugEnabled()) Tr.debug(tc, "Servlet Host Information", info);
	webGroupTable = new SimpleHashtable();
	this.info = info;
	_parent = parent;
	loadWebGroups ();
	if (tc.isEntryEnabled()) Tr.exit(tc, "init");
    }

    public synchronized void loadWebGroups ()
    {
	if (tc.isEntryEnabled()) Tr.entry(tc, "loadWebGroups");
	WebGroupInfo winfo;
	WebGroup       wg;
	// Accumulates the matcher input text; with no configured groups it stays empty and the matcher
	// is built from an empty reader.
	String str = new String();

	Enumeration e = getInfo().getWebGroupNames();
	while(e.hasMoreElements()) {
	    String name = (String)e.nextElement();
	    winfo = getInfo().getWebGroupInfo(name);
	    wg = new WebGroup();
	    info("Loading group: {0}", winfo.getName());
	    wg.init(this, winfo);

	    // one "rootURI=groupName" line per web group for the matcher
	    String rootURI = appendWildCardString(wg.getRootURI());
	    str = str+rootURI + "=" + name + "\r\n"; 
	    webGroupTable.put(name, wg);
	}
	if (tc.isDebugEnabled()) Tr.debug(tc, "Web Group Table", webGroupTable);
	try {
	    // A read failure becomes an unchecked exception with a localized message, so init fails
	    // instead of leaving a host with no matcher.
	    _URIToWebGroupNameTable = new StringMatcher (new BufferedReader(new StringReader(str)));
	    if (tc.isDebugEnabled()) _URIToWebGroupNameTable.debug ();
	}
	catch (IOException ioe) {
	    throw new RuntimeException(nls.getString("Badly.formated.webgroup.rootURI.list", "Badly formated webgroup rootURI list"));
	}
	if (tc.isEntryEnabled()) Tr.exit(tc, "loadWebGroups");
    }

    public synchronized void addWebGroup(WebGroupInfo winfo)
    {
		// A name already present means the existing group is restarted with the new info rather
		// than a second group being started.
		if (webGroupTable.get(winfo.getName()) != null) {
			restartWebGroup(winfo);
			return;
		}
		info.addWebGroupInfo (winfo);
		WebGroup wg = new WebGroup();
		info("Loading group: {0}", winfo.getName());
		wg.init(this, winfo);
		webGroupTable.put(winfo.getName(), wg);
		try {
		    String rootURI = appendWildCardString(wg.getRootURI());
		    _URIToWebGroupNameTable.put(rootURI, winfo.getName());
		}
		catch (REException ree) {
		    Tr.error(tc, "Failed.to.addWebGroup.{0}", new Object[] {winfo.getName(), ree});
		    webGroupTable.remove(winfo.getName());
		    info.removeWebGroupInfo (winfo.getName());
		    wg.shutdown();
		}
    }

    public synchronized void removeWebGroup(String name)
    {
		WebGroup wg;
		info("Removing group: {0}", name);
		wg = (WebGroup)webGroupTable.get(name);
		WebGroupInfo winfo = wg.getInfo ();
		// The key is rebuilt with the same wildcard rule used when adding, so it equals the stored
		// key.
		_URIToWebGroupNameTable.remove (appendWildCardString(winfo.getRootURI ()));
		webGroupTable.remove(name);
		info.removeWebGroupInfo (name);
		wg.shutdown();
   }

    public synchronized void restartWebGroup(WebGroupInfo winfo)
    {
		WebGroup wg;
		info("Restarting group: {0}", winfo.getName());
		wg = (WebGroup)webGroupTable.get (winfo.getName ());
		// The old root is removed before the restart because the new info may carry a different
		// root URI; the new key is added afterwards.
		_URIToWebGroupNameTable.remove (appendWildCardString(wg.getInfo ().getRootURI ()));
		info.removeWebGroupInfo (wg.getInfo ().getName ());
		info.addWebGroupInfo (winfo);

		wg.restart(winfo);
		String rootURI = appendWildCardString(winfo.getRootURI());
		try {
			_URIToWebGroupNameTable.put(rootURI,winfo.getName());
		}
		catch (REException ree) {
			// Only logged: the group keeps running with its new info but has no matcher entry.
			Tr.error(tc, "Failed to restartWebGroup {0}", new Object[] {winfo.getName(), ree});
		}
    }

    private synchronized String appendWildCardString(String name)
    {
		if (name.equals("/") || name.startsWith("*."))
			return name;
		if (name.endsWith("/")) {
			name = name + "*";
		} else if (!name.endsWith("/*")) {
			name = name + "/*";
		}
		return name;
	}


    /**
     * Shuts down the host and all of its web groups
     */
    public void shutdown()
    {
	if (tc.isEntryEnabled()) Tr.entry(tc, "shutdown");
	Enumeration e = webGroupTable.keys();
	while(e.hasMoreElements()) {
	    // Each group is shut down on its own, so a Throwable from one is logged and the remaining
	    // groups still get shut down.
	    try {
		getWebGroup((String)e.nextElement()).shutdown();
	    } catch (Throwable t) {
		Tr.error(tc, "Unabled to Shutdown Host",t);
	    }
	}

	if (tc.isEntryEnabled()) Tr.exit(tc, "shutdown");
    }


    /**	
     * Called to gather the web group that takes a web group name
     */
    public synchronized WebGroup getWebGroup(String name) throws WebGroupNotFoundException
    {
	if (tc.isEntryEnabled()) Tr.entry(tc, "getWebGroup");

	WebGroup g = null;

	    g = (WebGroup)webGroupTable.get(name);
	if(g==null) { 
	    Tr.warning(tc, "Web.Group.Not.Found:.{0}", name);
	    if (tc.isEntryEnabled()) Tr.exit(tc, "getWebGroup");
	    throw new WebGroupNotFoundException(name);
	}
	if (tc.isEntryEnabled()) Tr.exit(tc, "getWebGroup");
	return g;
    }

    /**	
     * Called to gather the web group that takes a uri
     */
    public synchronized WebGroup findWebGroupByURI(String uri) throws WebGroupNotFoundException
    {
		if (tc.isEntryEnabled()) Tr.entry(tc, "findWebGroupByURI");

	StringMatchResult result = _URIToWebGroupNameTable.match(uri); 
	// No match means no registered pattern covers the URI.
	if (result==null) {
	    Tr.warning (tc, "Web.Group.Not.Found:.{0}", uri);
	    if (tc.isEntryEnabled()) Tr.exit(tc, "findWebGroupByURI");
		throw new WebGroupNotFoundException(uri);
	}
	String name = (String) result.getTarget ();

	if (name==null) {
	    Tr.warning (tc, "Web.Group.Not.Found:.{0}", uri);
	    if (tc.isEntryEnabled()) Tr.exit(tc, "findWebGroupByURI");
		throw new WebGroupNotFoundException(uri);
	}

	if (tc.isEntryEnabled()) Tr.exit(tc, "findWebGroupByURI");
	// The name lookup can still throw if the matcher names a group that is missing from the table.
	return getWebGroup(name);
    }
    
    public Enumeration getWebGroupNames() 
    {
	return webGroupTable.keys();
    }

    public ServletEngine getParent() {
		return  _parent;
	}

    /**
     * Returns the mimeType of for the passed in file type.
     */
    public String getMimeType(String filetype) {
	return getInfo().getMimeType(filetype);
    }

    public void info(String key, String param)
    {
		// With servlet audit logging disabled the message goes to standard output with a
		// timestamp; otherwise it is written as an audit trace entry.
		if (WebGroup.isDisableServletAuditLogging()) {
		    System.out.println(new Date()+ " " + key + "." + param);
		}
		else
			Tr.audit(tc, key, param);
	}

    private static final String CLASS_NAME="com.ibm.servlet.engine.ServletHost";
    static Class servletHostClass = null;
    /**
     * Turns ClassNotFoundException into NoClassDefFoundError so it can be called from a static
     * initializer, which cannot throw checked exceptions.
     */
    static Class classForName(String className)
    {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException cnfe) {
	    throw new NoClassDefFoundError(cnfe.getMessage());
	}
    }

    /** Trace Info - */
    protected static TraceComponent tc = Tr.register((servletHostClass == null ? (servletHostClass = classForName(CLASS_NAME)) : servletHostClass).getName(), "Servlet_Engine");
    
    // Common utility for finding messages
    private static NLS nls = new NLS("com.ibm.servlet.resources.ServletEngineNLS");
}
