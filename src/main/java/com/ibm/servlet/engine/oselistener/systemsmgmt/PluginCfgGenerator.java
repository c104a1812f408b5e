/*
 * Keeps the web server plug-in's routing files in step with the admin repository. It writes
 * queues.properties, rules.properties and vhosts.properties into the bootstrap ose.tmp.dir
 * directory. The first constructor call loads the repository homes, this node and the bootstrap
 * settings into static fields, then starts a daemon thread whose PluginCfgRunner polls two dirty
 * flags once per refresh interval. markDirty and markRulesDirty raise the flags, and setDirty also
 * asks the other nodes' active generators to mark themselves on non-standard editions.
 * exportPluginCfg forces one full regeneration on the caller's thread, and each regeneration fills
 * three shared Properties tables from engines, redirectors, servlets and security data, saves
 * them, then empties them.
 */
package com.ibm.servlet.engine.oselistener.systemsmgmt;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.security.SecurityContext;
import com.ibm.ejs.security.web.AdminWebCache;
import com.ibm.ejs.sm.agent.ContainmentPath;
import com.ibm.ejs.sm.agent.ContainmentPathElem;
import com.ibm.ejs.sm.beans.Attributes;
import com.ibm.ejs.sm.beans.EJBServer;
import com.ibm.ejs.sm.beans.LiveRepositoryObject;
import com.ibm.ejs.sm.beans.Model;
import com.ibm.ejs.sm.beans.ModelAttributes;
import com.ibm.ejs.sm.beans.Node;
import com.ibm.ejs.sm.beans.NodeHome;
import com.ibm.ejs.sm.beans.Relation;
import com.ibm.ejs.sm.beans.RepositoryObject;
import com.ibm.ejs.sm.beans.Servlet;
import com.ibm.ejs.sm.beans.ServletEngine;
import com.ibm.ejs.sm.beans.ServletEngineAttributes;
import com.ibm.ejs.sm.beans.ServletGroup;
import com.ibm.ejs.sm.beans.ServletHome;
import com.ibm.ejs.sm.beans.ServletRedirector;
import com.ibm.ejs.sm.beans.ServletRedirectorAttributes;
import com.ibm.ejs.sm.beans.Type;
import com.ibm.ejs.sm.beans.TypeHome;
import com.ibm.ejs.sm.beans.VirtualHost;
import com.ibm.ejs.sm.beans.VirtualHostAttributes;
import com.ibm.ejs.sm.exception.AttributeDoesNotExistException;
import com.ibm.ejs.sm.exception.AttributeNotSetException;
import com.ibm.ejs.sm.exception.NodeNotActiveException;
import com.ibm.ejs.sm.exception.OpException;
import com.ibm.ejs.sm.exception.RelationOpException;
import com.ibm.ejs.sm.server.ManagedServer;
import com.ibm.ejs.sm.util.Utils;
import com.ibm.servlet.util.ExProperties;
import com.ibm.servlet.util.WASSystem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.ejb.ObjectNotFoundException;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import org.omg.CosTransactions.Control;

/**
 * All repository handles, tables and flags are static, so every instance and both update paths
 * share them; only the two node names are per instance, and only initialize and qualifyHomeName
 * read them.
 */
public class PluginCfgGenerator {


	private static TraceComponent tc =
		Tr.register(PluginCfgGenerator.class.getName(),
		"Servlet_Config");

	private static InitialContext   initCtx;
	/**
	 * The node this process runs on, found by name in initialize; every locality test compares
	 * against it, and setDirty skips it when broadcasting.
	 */
	private static Node             node;
	private static NodeHome         nodeHome;
	private static TypeHome         typeHome;
	private static Type             ejbServerType;
	private static Type             servletEngineType;
	private static Type				servletRedirectorType;
	/**
	 * Engines found under this node's EJB servers; buildServletEngineList empties and refills it
	 * on every transport update.
	 */
	private static Vector           servletEngineList;
	private static ServletHome      servletHome;
	/**
	 * Output tables, filled during one executeUpdate and emptied at its end.
	 */
	private static Properties       queueProps;
	private static Properties       ruleProps;
	private static Properties       vhostProps;
	private static String           queueFile;
	private static String           ruleFile;
	private static String           vhostFile;
	private static ExProperties		bootstrapProps;
	/**
	 * Transport type value that marks a FASTLINK transport; engines and redirectors with any other
	 * type add no queue entries.
	 */
	private final static int        FASTLINK_TRANSPORT_TYPE = 0;
	/**
	 * Read and cleared by the runner under the PluginCfgGenerator.class lock, which is the same
	 * lock the static mark methods hold.
	 */
	private static boolean          dirty = false;
	private static boolean          rulesDirty = false;
	/**
	 * Polling period in seconds; the runner receives it multiplied by 1000, so the default of 10
	 * gives 10000 ms between checks.
	 */
	private static long             refreshInterval = 10;
	private static Thread cfgThread;
	private static boolean initialized = false;
	private String nodeName;
	private String qualifyingNodeName;
	
	/**
	 * Tri-state cache: -1 means not yet read, 1 disabled, 0 enabled.
	 */
	public static  int disableAutoPluginCfg = -1;

	/**
	 * Trace component for the inner runner's methods.
	 */
	private static TraceComponent innerTc =
		Tr.register(PluginCfgRunner.class.getName(),
		"Servlet_Config");
	
	public PluginCfgGenerator() throws Exception {
		if (tc.isEntryEnabled())
			Tr.entry(tc, "Constructor");
		// Only the first instance runs initialize; later instances reuse the static state and
		// start no second thread.
		if (!initialized)
			initialize();
		if (tc.isEntryEnabled())
			Tr.exit(tc, "Constructor");
	}
	
	/**
	 * Reads com.ibm.servlet.engine.disableAutoPluginCfg once and caches the answer, so later
	 * changes to the property have no effect; "true" in any case disables, while anything else,
	 * including absence, enables, and the notice is printed only on that first read.
	 */
	public static boolean isDisableAutoPluginCfg()
	{
		if (disableAutoPluginCfg == -1)
		{
			String value = System.getProperty("com.ibm.servlet.engine.disableAutoPluginCfg");
			if ((value != null) && (value.toLowerCase().equals("true")))
			{
				disableAutoPluginCfg = 1;
				System.out.println((new Date()) + " [Servlet.Message]-[Automatic Plug-in Configuration Generation has been disabled.]");
			}
			else
				disableAutoPluginCfg = 0;
		}
	
		if (disableAutoPluginCfg == 1)
			return true;
		else
			return false;
	}	

   /**
    * Loads the repository handles, the file locations and the refresh interval, then starts the
    * polling thread; the homes must be found first because the runner and setDirty use them.
    */
   private synchronized void initialize() throws Exception {
		
		if (tc.isEntryEnabled())
			Tr.entry(tc, "initialize");
		
		initCtx = new InitialContext();
		// Node name from the managed server when one exists, otherwise the local host name; it
		// selects the node used for every locality test.
		nodeName = (ManagedServer.getInstance() == null) ? null : ManagedServer.getInstance().getNodeName();
		if (nodeName == null)
			nodeName = InetAddress.getLocalHost().getHostName();
		// The primary-node property, when set, replaces nodeName as the node used by
		// qualifyHomeName's fallback.
		qualifyingNodeName = System.getProperty("com.ibm.ejs.sm.adminServer.primaryNode");
		if (qualifyingNodeName == null)
			qualifyingNodeName = nodeName;
	    nodeHome = (NodeHome)PortableRemoteObject.narrow(initCtx.lookup(qualifyHomeName("NodeHome")), NodeHome.class);
		node = nodeHome.findByName(nodeName, true);
	    servletHome = (ServletHome)PortableRemoteObject.narrow(initCtx.lookup(qualifyHomeName("ServletHome")), ServletHome.class);
	    typeHome = (TypeHome)PortableRemoteObject.narrow(initCtx.lookup(qualifyHomeName("TypeHome")), TypeHome.class);

	    ejbServerType = typeHome.findByImplClass("com.ibm.ejs.sm.beans.EJBServerBean", true);
	    servletEngineType = typeHome.findByImplClass("com.ibm.ejs.sm.beans.ServletEngineBean", true);

		// Standard edition has no redirector type; locateServletRedirector and isAClone check the
		// edition themselves before relying on it.
		if (WASSystem.getProductEdition().equalsIgnoreCase("standard"))
	    	servletRedirectorType = null;
		else
	    	servletRedirectorType = typeHome.findByImplClass("com.ibm.ejs.sm.beans.ServletRedirectorBean", true);

	    // Created once with room for one engine and reused afterwards.
	    servletEngineList = new Vector(1);
		queueProps = new Properties();
		ruleProps  = new Properties();
		vhostProps = new Properties();
		
		String bootstrapFile = null;
		
		// An explicit bootstrap file property wins; otherwise server.root must be set, and a
		// missing trailing separator is added, so "/opt/was" gives
		// "/opt/was/properties/bootstrap.properties".
		if (System.getProperties().containsKey("com.ibm.websphere.servlet.admin.bootstrap.file")) {
			bootstrapFile = System.getProperty("com.ibm.websphere.servlet.admin.bootstrap.file");
		} else {
			String srvRoot = System.getProperty("server.root");
			if (!srvRoot.endsWith(File.separator))
				srvRoot = srvRoot + File.separator;
			bootstrapFile = srvRoot + "properties" + File.separator + "bootstrap.properties";
		}

		bootstrapProps = new ExProperties();
		// The reader is closed in finally, so a failed load does not leave the file open.
		FileReader bootstrapReader = new FileReader(bootstrapFile);
		try {
			bootstrapProps.load(bootstrapReader);
		} finally {
			bootstrapReader.close();
		}
		
		// ose.tmp.dir must be present; its directories are created if absent, and all three output
		// files sit directly inside it.
		String rulesHome = bootstrapProps.getProperty("ose.tmp.dir");
		File dir = new File(rulesHome);
		if (!dir.exists())
			dir.mkdirs();
		rulesHome = rulesHome + File.separator;
		queueFile = rulesHome  + "queues.properties";
		ruleFile  = rulesHome  + "rules.properties";
		vhostFile = rulesHome  + "vhosts.properties";
		// ose.refresh.interval is given in seconds; a value that is not a long makes initialize
		// throw NumberFormatException.
		String pgInt = bootstrapProps.getProperty("ose.refresh.interval");
		if (pgInt != null)
			refreshInterval = Long.parseLong(pgInt);
		dirty = false;
		rulesDirty = false;
		// A daemon thread, so the poller does not keep the JVM alive.
		PluginCfgRunner runner = new PluginCfgRunner(refreshInterval * 1000);
		cfgThread = new Thread(runner, "WebServer-Plugin-Cfg-Thread");
		cfgThread.setDaemon(true);
		cfgThread.start();
		initialized = true;
		// The security context is set up here for the caller and again on the runner thread in
		// run.
		SecurityContext.initialize();
		
		if (tc.isEntryEnabled())
			Tr.exit(tc, "initialize");
	}

	/**
	 * Marks this node dirty first, so the local update happens even when the broadcast fails or
	 * the edition is standard; on other editions it then invokes markDirty on each remote node's
	 * active generator through that node's admin agent.
	 */
	public static synchronized void setDirty() {
		Tr.event(tc, "Broadcasting Data Dirty Signal");
		markDirty();
		if (WASSystem.getProductEdition().equalsIgnoreCase("standard"))
			return;
		Control control = null; 
	    try {
			Tr.event(tc, "Dispatching Plugin Cfg Updates to all Active Nodes");
			Tr.event(tc, "Suspending Current Transaction for Active Calls");
			// Suspends the caller's transaction for the remote calls; the finally block resumes it
			// whatever happens in the loop.
			control = Utils.activeObjectInvocationPrologue();
	    	// Path element naming the generator's active object, appended to each node's own
	    	// active-object containment path.
	    	ContainmentPathElem myPathElem = ContainmentPathElem.fromString("ActivePluginCfgGenerator:cfgGen:15:1");
	    	Enumeration e = nodeHome.findAll(true);
	    	while (e.hasMoreElements()) {
				Node nd = (Node)PortableRemoteObject.narrow(e.nextElement(), Node.class);	
				if (tc.isEventEnabled())
					Tr.event(tc, "Updating Node", ((RepositoryObject)nd).getFullName());
				// The local node is skipped because markDirty already ran above.
				if (!node.equals(nd)) {
	        		ContainmentPath cpath = new ContainmentPath(((LiveRepositoryObject)nd).getActiveObjectContainmentPath());
	        		cpath.addElement(myPathElem);
	        		// Failures are caught per node, so one unreachable node does not stop the
	        		// others from being told.
	        		try {
	            		nd.getAdminAgent().invokeActiveObject(cpath, "markDirty", null);
	        		} catch (NodeNotActiveException ex1) {
	        			if (tc.isEventEnabled())
	        				Tr.event(tc, "Node Not Active", ((RepositoryObject)nd).getFullName());
	        		} catch (Exception ex2) {
	        			Object[] eParms = { ((RepositoryObject)nd).getFullName(), ex2 };
	        			if (tc.isEventEnabled())
	        				Tr.event(tc, "Failed to Contact Node", eParms);
	        		}
				} else {
					if (tc.isEventEnabled())
						Tr.event(tc, "Skipping Node", ((RepositoryObject)nd).getFullName());
				}
	    	}
	    } catch (Exception ex) {

	        Tr.error(tc, "Failed to set the Dirty bit on all active nodes", ex);
	       
	    } finally {
			Tr.event(tc, "Resuming Current Transaction");
			Utils.activeObjectInvocationEpilogue(control);
	    }	
		
	}

	/**
	 * Raises the flag that makes the next poll regenerate all three files.
	 */
	public static synchronized void markDirty() {
		Tr.event(tc, "Setting Data Dirty Bit");
		dirty = true;
        return;
	}

	/**
	 * Raises the flag that rewrites only the rules and virtual host files, leaving
	 * queues.properties as it is.
	 */
	public static synchronized void markRulesDirty() {
		Tr.event(tc, "Setting Rules Data Dirty Bit");
		rulesDirty = true;
        return;
	}

	private synchronized void clearDirty() {
		Tr.event(tc, "Clearing Dirty Bit");
		dirty = false;
        return;
	}

	private synchronized void clearRulesDirty() {
		Tr.event(tc, "Clearing Rules Dirty Bit");
		rulesDirty = false;
        return;
	}				

	/**
	 * Regenerates all three files once on the calling thread unless automatic generation is
	 * disabled, building a runner only to call executeUpdate with both flags on.
	 */
	public void exportPluginCfg() throws Exception {
		if (tc.isEntryEnabled())
			Tr.entry(tc, "exportPluginCfg");
		if (!isDisableAutoPluginCfg()) {
			PluginCfgRunner runner = new PluginCfgRunner(100);
			runner.executeUpdate(true, true);
		}
		if (tc.isEntryEnabled())
			Tr.exit(tc, "exportPluginCfg");
	}

	public String getQueueFile() {
		return queueFile;
	}

	public String getRuleFile() {
		return ruleFile;
	}
	
	public String getVHostFile() {
		return vhostFile;
	}

    /**
     * Standalone broadcast: sets server.root from the first argument, looks up the unqualified
     * NodeHome name and asks the active generator on every node, skipping none, to mark itself
     * dirty. With no argument the array access throws and the outer handler prints ERROR.
     */
    public static void main(String args[]) {

		System.out.println("In Main");
		
		try {
    		System.getProperties().put("server.root", args[0]);
    		System.getProperties().put("java.naming.factory.initial", 
     			"com.ibm.ejs.ns.jndi.CNInitialContextFactory");
    		System.out.println("Broadcasting Data Dirty Signal");
			try {
    			NodeHome home = (NodeHome)PortableRemoteObject.narrow(new InitialContext().lookup("NodeHome"), NodeHome.class);
    			System.out.println("Dispatching Plugin Cfg Updates to all Active Nodes");
    			ContainmentPathElem myPathElem = ContainmentPathElem.fromString("ActivePluginCfgGenerator:cfgGen:15:1");
    			Enumeration e = home.findAll(true);
    			while (e.hasMoreElements()) {
        			Node nd = (Node)PortableRemoteObject.narrow(e.nextElement(), Node.class);
            		System.out.println("Updating Node: " + ((RepositoryObject)nd).getFullName());
           			ContainmentPath cpath = new ContainmentPath(((LiveRepositoryObject)nd).getActiveObjectContainmentPath());
           			cpath.addElement(myPathElem);
           			try {
                		nd.getAdminAgent().invokeActiveObject(cpath, "markDirty", null);
            		} catch (NodeNotActiveException ex1) {
            			System.out.println("Node Not Active: " + ((RepositoryObject)nd).getFullName());
            		} catch (Exception ex2) {
            			System.err.println("Failed to Contact Node: " + ((RepositoryObject)nd).getFullName());
            		}
    			}
    		} catch (Exception ex) {
    			System.err.println("Failed to set the Dirty bit on all active nodes");
    			ex.printStackTrace();
    		}
		} catch (Exception ex) {
			System.err.println("ERROR");
			ex.printStackTrace();
		}


	}

	/**
	 * Prefers the managed server's qualification; with no managed server, or when that call
	 * throws, the name is qualified with qualifyingNodeName instead.
	 */
	private String qualifyHomeName(String homeName) {
		
		ManagedServer ms = ManagedServer.getInstance();
		if (ms == null)
			return Attributes.qualifyRepositoryHomeName(qualifyingNodeName, homeName);
		else {
			try {
				return (ms.qualifyRepositoryHomeName(homeName));
			} catch (Exception ex) {
				return Attributes.qualifyRepositoryHomeName(qualifyingNodeName, homeName);
			}
		}
	}
	
	/*
	 * Continuously checks if the dirty bit is set and updates
	 * virtual host, rules and queue information, if the
	 * bit is set.
	 */

    class PluginCfgRunner implements Runnable {

		/**
		 * Sleep time in milliseconds between polls.
		 */
		private long interval;
    	private Thread thread;

    	public PluginCfgRunner(long interval) {
    		this.interval = interval;
    		thread = null;
    	}

        /**
         * Loops forever: each pass takes and clears both flags, regenerates if either was set,
         * then sleeps. An exception from the update or from the sleep is logged, and the loop goes
         * on with the next pass.
         */
        public void run() {

	    	// The runner thread sets up its own security context before any repository call.
	    	SecurityContext.initialize();

    		while (true) {
    			try {
    				// The flags are read and cleared together before the update, so a change marked
    				// while an update is running triggers another update.
    				boolean transport;
    				boolean rules;
    				synchronized (PluginCfgGenerator.class) {
    					transport = dirty;
    					rules = rulesDirty;
    					dirty = false;
    					rulesDirty = false;
    				}
    				if (transport || rules) {
						executeUpdate(transport, rules);
					}

    				if (thread == null)
    				    thread = Thread.currentThread();
       				Thread.sleep(interval);
    			} catch (Exception ex) {
    				Tr.error(innerTc, "Plugin Cfg Error", ex);
    				// Marks raised while the failed update ran are dropped as well, so the next
    				// regeneration waits for a new mark.
    				if (dirty)
						clearDirty();
					if (rulesDirty)
						clearRulesDirty();
    			}
    		}

    	}

		/**
		 * Returns at once when both flags are false. Servlet rules must be built before
		 * updateSecurityData, which appends to those entries. The tables are emptied after the
		 * saves, so the next run starts from nothing.
		 */
		public void executeUpdate(boolean transport, boolean rules) throws Exception {
			
			if (!(transport || rules))
				return;
			
			Tr.event(innerTc, "Regenerating Plugin Configuration Files");
			if (transport)
				updateTransportData();
			if (transport ||
				rules) {
				updateServletRules();
				updateSecurityData();
				save(ruleProps, getRuleFile(), "IBM WebSphere Plugin URL Mapping Rules");
				save(vhostProps, getVHostFile(), "IBM WebSphere Plugin Virtual Host Mappings");
			}
			if (transport)
				save(queueProps, getQueueFile(), "IBM WebSphere Plugin Communication Queues");		

			queueProps.clear();
			ruleProps.clear();
			vhostProps.clear();
		}

		/**
		 * Overwrites the file with key=value lines headed by the comment, replacing whatever the
		 * previous run wrote.
		 */
		private void save(Properties props, String fileName, String comment) throws IOException {

			FileOutputStream os = new FileOutputStream(fileName);
			props.save(os, comment);
			os.close();

		}

		/**
		 * Does nothing unless security is on. For each secured path it appends a comma and the
		 * security rule to any servlet rule already stored: rule "q1" with security rule "X"
		 * becomes "q1,X", and a path with no servlet rule gets ",X".
		 */
		private void updateSecurityData() {
			if (!SecurityContext.isSecurityEnabled())
				return;
			Properties secData = (Properties)AdminWebCache.getInstance().getSecurityConfig();
			StringBuffer sb = new StringBuffer();
			Enumeration e = secData.keys();
			while (e.hasMoreElements()) {
				String uriPath = (String)e.nextElement();
				String rule = ruleProps.getProperty(uriPath);
				String secRule = secData.getProperty(uriPath);
				sb.setLength(0);
				if (rule != null)
					sb.append(rule);
				sb.append(',');
				sb.append(secRule);
				ruleProps.put(uriPath, sb.toString());
			}

		}
		
		/**
		 * Empties and refills the shared engine list with every servlet engine inside each
		 * EJBServer contained in this node; containers that are not EJBServer are passed over, and
		 * a ClassCastException while narrowing ends that server's listing without an error.
		 */
		private void buildServletEngineList() throws Exception {

			if (innerTc.isEntryEnabled())
				Tr.entry(innerTc, "buildServletEngineList");

			servletEngineList.removeAllElements();
			Enumeration e = ((RepositoryObject)node).listContainedObjects(ejbServerType);

			while (e.hasMoreElements()) {

				Object container = e.nextElement();
				if (container instanceof EJBServer) {
					try {
						EJBServer ejbSrv = (EJBServer)PortableRemoteObject.narrow(container, EJBServer.class);
						Enumeration engineEnum = ejbSrv.listContainedObjects(servletEngineType);
						while (engineEnum.hasMoreElements()) {
							ServletEngine se = (ServletEngine)PortableRemoteObject.narrow(engineEnum.nextElement(), ServletEngine.class);
							servletEngineList.addElement(se);
						}
					} catch (ClassCastException ex1) {
						try {
							ServletRedirector sr = (ServletRedirector)PortableRemoteObject.narrow(container, ServletRedirector.class);
						} catch (Exception ex2) {
							// Ignore
						}
					}
				}
			}
			if (innerTc.isEntryEnabled())
				Tr.exit(innerTc, "buildServletEngineList");

		}
		
		/**
		 * Returns the first ServletRedirector contained in this node, or null on standard edition,
		 * when none exists, or when the repository lookup throws.
		 */
		private ServletRedirector locateServletRedirector() throws Exception {

			if (innerTc.isEntryEnabled())
				Tr.entry(innerTc, "locateServletRedirector");
		
			if (WASSystem.getProductEdition().equalsIgnoreCase("standard")) {
				if (innerTc.isEntryEnabled())
					Tr.exit(innerTc, "locateServletRedirector - no redirector on standard");
				return null;
			}
			
			try {
				Enumeration containerEnum = ((RepositoryObject)node).listContainedObjects(servletRedirectorType);
			
				while (containerEnum.hasMoreElements()) {
					Object container = containerEnum.nextElement();
					if (container instanceof ServletRedirector) {
						try {
							ServletRedirector se = (ServletRedirector)PortableRemoteObject.narrow(container, ServletRedirector.class);
							if (innerTc.isEntryEnabled())
								Tr.exit(innerTc, "locateServletRedirector", se);
							return (se);
						} catch (ClassCastException ex1) {
							// Ignore
						}
					}
				}
			} catch (Exception ex) {
				return (null);
			}
			if (innerTc.isEntryEnabled())
				Tr.exit(innerTc, "locateServletRedirector");
			return null;
	
		}

		/**
		 * Uses an explicit queueName transport attribute when present; otherwise a clone takes its
		 * model's name, so all clones share one queue, and a single engine uses "ibmoselink_" plus
		 * its port, for example port 8110 gives "ibmoselink_8110".
		 */
		private String calculateQueueName(ServletEngine engine) throws Exception {

			if (innerTc.isEntryEnabled())
				 Tr.entry(innerTc, "calculateQueueName", String.valueOf(engine.hashCode()));

			String queueName = null;
			ServletEngineAttributes attributes = (ServletEngineAttributes)((RepositoryObject)engine).getAttributes(new ServletEngineAttributes());
			if (attributes.getTransportAttributes().containsKey("queueName")) {
				queueName = (String)attributes.getTransportAttributes().get("queueName");
			} else {
				queueName = "ibmoselink_" + attributes.getTransportPort();
				if (isAClone(engine) != null)
					queueName = getModelName(engine);
			}
			if (innerTc.isEntryEnabled())
				 Tr.exit(innerTc, "calculateQueueName", queueName);
			return queueName;

		}

		/**
		 * Same derivation as for engines, applied to redirector attributes.
		 */
		private String calculateQueueName(ServletRedirector engine) throws Exception {

			if (innerTc.isEntryEnabled())
				 Tr.entry(innerTc, "calculateQueueName", String.valueOf(engine.hashCode()));

			String queueName = null;
			ServletRedirectorAttributes attributes = (ServletRedirectorAttributes)((RepositoryObject)engine).getAttributes(new ServletRedirectorAttributes());
			if (attributes.getTransportAttributes().containsKey("queueName")) {
				queueName = (String)attributes.getTransportAttributes().get("queueName");
			} else {
				queueName = "ibmoselink_" + attributes.getTransportPort();
				if (isAClone(engine) != null)
					queueName = getModelName(engine);
			}
			if (innerTc.isEntryEnabled())
				 Tr.exit(innerTc, "calculateQueueName", queueName);
			return queueName;

		}

		/**
		 * Writes the queue entries for a FASTLINK redirector; other transport types add nothing.
		 */
		private void processServletRedirector (ServletRedirector sre) throws Exception {

			if (innerTc.isEntryEnabled())
				Tr.entry(innerTc, "processServletRedirector", String.valueOf(sre.hashCode()));

			ServletRedirectorAttributes attributes = (ServletRedirectorAttributes)((RepositoryObject)sre).getAttributes(new ServletRedirectorAttributes());

			if (attributes.getTransportType() != FASTLINK_TRANSPORT_TYPE) {
				if (innerTc.isEntryEnabled())
					Tr.exit(innerTc, "processServletRedirector - Non-Fastlink Transport");
				return;
			}

			String queueName = null;
			if (attributes.getTransportAttributes().containsKey("queueName"))
				queueName = (String)attributes.getTransportAttributes().get("queueName");
			else
				queueName = calculateQueueName(sre);

			// ose.srvgrp is a comma list of queue names; the name is appended only if no trimmed
			// token equals it, so "a,b" plus "c" gives "a,b,c", while "a, c" plus "c" stays as it
			// is.
			String value = queueProps.getProperty("ose.srvgrp");
			if (value != null) {
				StringTokenizer st = new StringTokenizer(value, ",");
				boolean found = false;
				while (st.hasMoreTokens()) {
					String token = st.nextToken();
					if (token.trim().equals(queueName))
						found = true;
				}
				if (!found) {
					StringBuffer sb = new StringBuffer(value);
					sb.append(",");
					sb.append(queueName);
					queueProps.put("ose.srvgrp", sb.toString());
				}
			} else
				queueProps.put("ose.srvgrp", queueName);

			queueProps.put("ose.srvgrp." + queueName + ".type", "FASTLINK");

			// For a clone, each clone of the model that sits on this node gets a clone entry,
			// numbered by its cloneIndex attribute or else by its position among the local clones.
			Model model = isAClone(sre);
			if (model != null) {
				
				int count = 0;
				Enumeration modelEnum = model.listClones();
				while (modelEnum.hasMoreElements()) {

					ServletRedirector se = (ServletRedirector)PortableRemoteObject.narrow(modelEnum.nextElement(), ServletRedirector.class);
					// Only clones whose topmost containing object is this node are counted.
					if (node.equals(getNode(se))) {
						count++;
						ServletRedirectorAttributes seAttrs = (ServletRedirectorAttributes)((RepositoryObject)se).getAttributes(new ServletRedirectorAttributes());
						if (seAttrs.getTransportAttributes().containsKey("cloneIndex")) {
							// cloneIndex must parse as an int, otherwise NumberFormatException
							// ends the whole update.
							int cindex = Integer.parseInt((String)seAttrs.getTransportAttributes().get("cloneIndex"));
							setTransportProperties(queueProps, seAttrs, queueName, cindex);
						} else
							setTransportProperties(queueProps, seAttrs, queueName, count);
					}
					// Rewritten on each pass, so it ends equal to the number of this node's
					// clones: if the first and third of three clones are local, it ends as 2. A
					// model with no clones writes no count.
					queueProps.put("ose.srvgrp." + queueName + ".clonescount", String.valueOf(count));
				}

			} else {
				// A non-clone is a group of one, numbered by its cloneIndex attribute when set,
				// else 1.
				queueProps.put("ose.srvgrp." + queueName + ".clonescount", "1");
				if (attributes.getTransportAttributes().containsKey("cloneIndex")) {
					int cindex = Integer.parseInt((String)attributes.getTransportAttributes().get("cloneIndex"));
					setTransportProperties(queueProps, attributes, queueName, cindex);
				} else
					setTransportProperties(queueProps, attributes, queueName, 1);
			}

			if (innerTc.isEntryEnabled())
				Tr.exit(innerTc, "processServletRedirector");
		}
		
		/**
		 * Builds the same queue entries as processServletRedirector, taking them from servlet
		 * engine attributes.
		 */
		private void processServletEngine(ServletEngine se) throws Exception {

			if (innerTc.isEntryEnabled())
				Tr.entry(innerTc, "processServletEngine", String.valueOf(se.hashCode()));

			ServletEngineAttributes attributes = (ServletEngineAttributes)((RepositoryObject)se).getAttributes(new ServletEngineAttributes());

			if (attributes.getTransportType() != FASTLINK_TRANSPORT_TYPE) {
				if (innerTc.isEntryEnabled())
					Tr.exit(innerTc, "processServletEngine - Non-Fastlink Transport");
				return;
			}

			String queueName = null;
			if (attributes.getTransportAttributes().containsKey("queueName"))
				queueName = (String)attributes.getTransportAttributes().get("queueName");
			else
				queueName = calculateQueueName(se);

			String value = queueProps.getProperty("ose.srvgrp");
			if (value != null) {
				StringTokenizer st = new StringTokenizer(value, ",");
				boolean found = false;
				while (st.hasMoreTokens()) {
					String token = st.nextToken();
					if (token.trim().equals(queueName))
						found = true;
				}
				if (!found) {
					StringBuffer sb = new StringBuffer(value);
					sb.append(",");
					sb.append(queueName);
					queueProps.put("ose.srvgrp", sb.toString());
				}
			} else
				queueProps.put("ose.srvgrp", queueName);

			queueProps.put("ose.srvgrp." + queueName + ".type", "FASTLINK");

			// When the engines of one model share a queue name, processing each of them rewrites
			// the same keys.
			Model model = isAClone(se);
			if (model != null) {
				
				int count = 0;
				Enumeration modelEnum = model.listClones();
				while (modelEnum.hasMoreElements()) {

					ServletEngine se1 = (ServletEngine)PortableRemoteObject.narrow(modelEnum.nextElement(), ServletEngine.class);
					if (node.equals(getNode(se1))) {
						count++;
						ServletEngineAttributes seAttrs = (ServletEngineAttributes)((RepositoryObject)se1).getAttributes(new ServletEngineAttributes());
						if (seAttrs.getTransportAttributes().containsKey("cloneIndex")) {
							int cindex = Integer.parseInt((String)seAttrs.getTransportAttributes().get("cloneIndex"));
							setTransportProperties(queueProps, seAttrs, queueName, cindex);
						} else
							setTransportProperties(queueProps, seAttrs, queueName, count);
					}
					queueProps.put("ose.srvgrp." + queueName + ".clonescount", String.valueOf(count));
				}

			} else {
				queueProps.put("ose.srvgrp." + queueName + ".clonescount", "1");
				if (attributes.getTransportAttributes().containsKey("cloneIndex")) {
					int cindex = Integer.parseInt((String)attributes.getTransportAttributes().get("cloneIndex"));
					setTransportProperties(queueProps, attributes, queueName, cindex);
				} else
					setTransportProperties(queueProps, attributes, queueName, 1);
			}

			if (innerTc.isEntryEnabled())
				Tr.exit(innerTc, "processServletEngine");

		}

		/**
		 * Builds the queue table for this node. With an enabled redirector, the redirector's queue
		 * is written first, and outside standard edition a cloned engine is written only when
		 * every clone of its model runs on this node; without one, every listed engine is written.
		 */
		private void updateTransportData() throws Exception {

			if (innerTc.isEntryEnabled())
				Tr.entry(innerTc, "updateTransportData");

			buildServletEngineList();
			ServletRedirector sre = locateServletRedirector();
			if ((sre != null) && sre.isEnabled()) {
				if (innerTc.isDebugEnabled())
					Tr.debug(innerTc, "Servlet Redirector is Enabled");
				processServletRedirector(sre);
				Enumeration e = servletEngineList.elements();
				while (e.hasMoreElements()) {
					ServletEngine se = (ServletEngine)e.nextElement();
					if (WASSystem.getProductEdition().equalsIgnoreCase("standard"))
						processServletEngine(se);
					else {
						Model model = isAClone(se);
						if (model == null)
							processServletEngine(se);
						else {
							Enumeration f = model.listClones();
							boolean ifPresent = true;
							while (f.hasMoreElements()) {
								ServletEngine se1 = (ServletEngine)PortableRemoteObject.narrow(f.nextElement(), ServletEngine.class);
								if (!node.equals(getNode(se1)))
									ifPresent = false;
							}
							if (ifPresent)
								processServletEngine(se);
						}
					}
				}
			} else {
				if (innerTc.isDebugEnabled())
					Tr.debug(innerTc, "Servlet Redirector is Disabled or not present");
				Enumeration f = servletEngineList.elements();
				while (f.hasMoreElements())
					processServletEngine((ServletEngine)f.nextElement());
			}

			if (innerTc.isEntryEnabled())
				Tr.exit(innerTc, "updateTransportData");
		}
		
		/**
		 * Walks two containment levels, from servlet to servlet group to engine; the narrow fails
		 * if the grandparent is not a ServletEngine.
		 */
		private ServletEngine findServletEngine(Servlet srv) throws Exception {

			if (innerTc.isEntryEnabled())
				Tr.entry(innerTc, "findServletEngine", String.valueOf(srv.hashCode()));

			RepositoryObject sg = (RepositoryObject)PortableRemoteObject.narrow((((RepositoryObject)srv).getContainingObject()), RepositoryObject.class);
			if (innerTc.isEntryEnabled())
				Tr.exit(innerTc, "findServletEngine");

			return ((ServletEngine)PortableRemoteObject.narrow(sg.getContainingObject(), ServletEngine.class));
		
		}

		private Vector getServletURIs(Servlet srv) throws Exception {
			
			if (innerTc.isEntryEnabled())
				Tr.entry(innerTc, "getServletURIs", String.valueOf(srv.hashCode()));
			
			if (innerTc.isEntryEnabled())
				Tr.exit(innerTc, "getServletURIs");
			
			return (Vector)srv.getURINames();
		
		}

		/**
		 * Keys a rule by the virtual host name plus the part of the uri from its first "/": uri
		 * "default_host/app/x" under host "default_host" maps "default_host/app/x" to the queue.
		 * Each alias of the host is mapped to the host name in the vhost table. A uri with no "/"
		 * throws StringIndexOutOfBoundsException.
		 */
		private void addURIToRules(String uri, String queue, VirtualHost vhost) throws Exception {

			if (innerTc.isEntryEnabled()) {
				Object[] eParms = { uri, queue};
				Tr.entry(innerTc, "addURIToRules", eParms);
			}
			String path = uri.substring(uri.indexOf("/"));
			VirtualHostAttributes vAttr = (VirtualHostAttributes)((RepositoryObject)vhost).getAttributes(new VirtualHostAttributes());
			String vhostName = ((Attributes)vAttr).getName();
			Enumeration aliasEnum = vAttr.getAliasList().elements();
			while (aliasEnum.hasMoreElements()) {
				String alias = (String)aliasEnum.nextElement();
				if (innerTc.isDebugEnabled())
					Tr.debug(innerTc, "Virtual Host Entry", alias + " --> " + vhostName);
				vhostProps.put(alias, vhostName);
			}
			if (innerTc.isDebugEnabled())
				Tr.debug(innerTc, "Rule Entry", vhostName + path + " --> " + queue);
			ruleProps.put(vhostName + path, queue);
			if (innerTc.isEntryEnabled())
				Tr.exit(innerTc, "addURIToRules");		
		}

		/**
		 * Adds one rule per URI of the servlet, plus a rule for the bare group path when a URI is
		 * that path with one extra trailing character: group "/app" with uri "h/app/" gives rules
		 * for both "/app" and "/app/" under the host.
		 */
		private void addRules(Servlet srv, String queueName) throws Exception {

			if (innerTc.isEntryEnabled()) {
				Object[] eParms = { String.valueOf(srv.hashCode()), queueName};
				Tr.entry(innerTc, "addRules", eParms);
			}

			String groupURI = getServletGroupURIForServlet(srv);

			Enumeration e = getServletURIs(srv).elements();
			while (e.hasMoreElements()) {
				String uri = (String)e.nextElement();
				if (isSlashURIForGroup(uri, groupURI)) {
					addURIToRules(groupURI, queueName, getVirtualHostForServlet(srv));
				}
				addURIToRules(uri, queueName, getVirtualHostForServlet(srv));
			}

			if (innerTc.isEntryEnabled())
				Tr.exit(innerTc, "addRules");		

		}

		/**
		 * Drops any host prefix before the first "/" and the last character, whatever it is, and
		 * compares the rest with the group URI. For example, "default_host/app/" matches group
		 * "/app". The uri must contain a "/".
		 */
		private boolean isSlashURIForGroup(String uri, String groupURI) throws Exception {

			String subUri = uri.substring(uri.indexOf("/"), uri.length()-1);
			if (subUri.equals(groupURI))
				return true;
			return false;
		}

		private String getServletGroupURIForServlet(Servlet srv) throws Exception {

			if (innerTc.isEntryEnabled())
				Tr.entry(innerTc, "getServletGroupURIForServlet", String.valueOf(srv.hashCode()));

			ServletGroup sg = (ServletGroup)PortableRemoteObject.narrow((((RepositoryObject)srv).getContainingObject()), ServletGroup.class);		
			if (innerTc.isEntryEnabled())
				Tr.exit(innerTc, "getServletGroupURIForServlet");
				
			return sg.getURIPath();
			
		}
		
		/**
		 * Virtual host of the servlet's containing group; every rule for the servlet uses it.
		 */
		private VirtualHost getVirtualHostForServlet(Servlet srv) throws Exception {

			if (innerTc.isEntryEnabled())
				Tr.entry(innerTc, "getVirtualHostForServlet", String.valueOf(srv.hashCode()));

			ServletGroup sg = (ServletGroup)PortableRemoteObject.narrow((((RepositoryObject)srv).getContainingObject()), ServletGroup.class);		
			if (innerTc.isEntryEnabled())
				Tr.exit(innerTc, "getVirtualHostForServlet");
				
			return sg.getVirtualHost();
			
		}
		
		/**
		 * Routes the servlet's URIs to the queue of the engine that holds it.
		 */
		private void addRulesForServlet(Servlet srv) throws Exception {

			if (innerTc.isEntryEnabled())
				Tr.entry(innerTc, "addRulesForServlet", String.valueOf(srv.hashCode()));
			
			addRules(srv, calculateQueueName(findServletEngine(srv)));
		
			if (innerTc.isEntryEnabled())
				Tr.exit(innerTc, "addRulesForServlet");		
				
		}

		/**
		 * Routes the servlet's URIs to the redirector's queue instead, used when the servlet is
		 * not entirely on this node.
		 */
		private void addServletRulesToRedirector(ServletRedirector sre, Servlet srv) throws Exception {

			if (innerTc.isEntryEnabled())
				Tr.entry(innerTc, "addServletRulesToRedirector", String.valueOf(sre.hashCode()));
			
			addRules(srv, calculateQueueName(sre));
		
			if (innerTc.isEntryEnabled())
				Tr.exit(innerTc, "addServletRulesToRedirector");		
				
		}

		/**
		 * A non-clone is local when its topmost node is this node; a clone is local only when
		 * every clone of its model is on this node, so a model with no clones counts as local.
		 */
		private boolean servletIsLocal(Servlet srv) throws Exception {

			if (innerTc.isEntryEnabled())
				Tr.entry(innerTc, "servletIsLocal", String.valueOf(srv.hashCode()));

			Model model = isAClone(srv);
			if (model == null) {
				if (node.equals(getNode(srv))) { // single instance local?
					if (innerTc.isEntryEnabled())
						Tr.exit(innerTc, "servletIsLocal", "true");
					return true;
				} else {
					if (innerTc.isEntryEnabled())
						Tr.exit(innerTc, "servletIsLocal", "false");
					return false;
				}
			} else {
				boolean local = true;
				Enumeration e = model.listClones();
				while (e.hasMoreElements()) {
					Servlet sv1 = (Servlet)PortableRemoteObject.narrow(e.nextElement(), Servlet.class);
					if (!node.equals(getNode(sv1)))
						local = false;
				}
				if (innerTc.isEntryEnabled())
					Tr.exit(innerTc, "servletIsLocal", String.valueOf(local));
				return local;
			}
		}
		
		/**
		 * Decides per servlet where its rules point. With an enabled redirector, local servlets
		 * route to their own engine's queue and the rest to the redirector's queue; without one, a
		 * non-clone must pass servletIsLocal, a clone is judged by its own node alone, and
		 * servlets that fail get no rule.
		 */
		private void updateServletRules() throws Exception {

			if (innerTc.isEntryEnabled())
				Tr.entry(innerTc, "updateServletRules");

			Enumeration e = servletHome.findAll(true);
			while (e.hasMoreElements()) {

				Servlet srv = (Servlet)PortableRemoteObject.narrow(e.nextElement(), Servlet.class);
				// The redirector is looked up again for each servlet.
				ServletRedirector sre = locateServletRedirector();
				if (isAClone(srv) == null) {
					if ((sre != null) && sre.isEnabled()) {
						if (servletIsLocal(srv)) {
							if (innerTc.isDebugEnabled())
								Tr.debug(innerTc, "Clone: No | Redirector: Yes | Local: Yes | Servlet Rule");
							addRulesForServlet(srv);
						} else {
							if (innerTc.isDebugEnabled())
								Tr.debug(innerTc, "Clone: No | Redirector: Yes | Local: No | Rediretor Rule");
							addServletRulesToRedirector(sre, srv);
						}
					} else {
						if (servletIsLocal(srv)) {
							if (innerTc.isDebugEnabled())
								Tr.debug(innerTc, "Clone: No | Redirector: No | Local: Yes | Servlet Rule");
							addRulesForServlet(srv);
						}
					}
				} else {
					if ((sre != null) && sre.isEnabled()) {
						if (servletIsLocal(srv)) {
							if (innerTc.isDebugEnabled())
								Tr.debug(innerTc, "Clone: Yes | Redirector: Yes | Local: Yes | Servlet Rule");
							addRulesForServlet(srv);
						} else {
							if (innerTc.isDebugEnabled())
								Tr.debug(innerTc, "Clone: Yes | Redirector: Yes | Local: No | Redirector Rule");
							addServletRulesToRedirector(sre, srv);
						}
					} else {
						if (node.equals(getNode(srv))) {
							if (innerTc.isDebugEnabled())
								Tr.debug(innerTc, "Clone: Yes | Redirector: No | Local: Yes | Servlet Rule");
							addRulesForServlet(srv);
						}
					}
				}
			}
			
			if (innerTc.isEntryEnabled())
				Tr.exit(innerTc, "updateServletRules");

		}
		
		/**
		 * Returns the model this object was cloned from, or null on standard edition, when the
		 * object has no model relation, or when that relation lists nothing. Relation failures are
		 * rethrown as RemoteException with an empty message and the cause attached.
		 */
		private Model isAClone(RepositoryObject obj) throws RemoteException, OpException {
		
			if (innerTc.isEntryEnabled())
				Tr.entry(innerTc, "isAClone");

			if (WASSystem.getProductEdition().equalsIgnoreCase("standard")) {
				if (innerTc.isEntryEnabled())
					Tr.exit(innerTc, "isAClone - standard edition");
				return null;
			}

			RepositoryObject model = null;
			Relation modelRel = obj.getModelRelation();
			if (modelRel != null) {
				Enumeration relEnum = obj.listRelatedObjects(modelRel);
				if (relEnum.hasMoreElements()) {
					try {
						model = (Model)PortableRemoteObject.narrow(modelRel.traverse(obj, true), Model.class);
					} catch (RelationOpException ex1) {
						if (innerTc.isEntryEnabled())
							Tr.exit(innerTc, "isAClone", ex1);
						throw new RemoteException("", ex1);
					} catch (ObjectNotFoundException ex2) {
						if (innerTc.isEntryEnabled())
							Tr.exit(innerTc, "isAClone", ex2);
						throw new RemoteException("", ex2);
					}
				} 
			}
			if (innerTc.isEntryEnabled())
				Tr.exit(innerTc, "isAClone", (Model)model);
			return (Model)model;
		}
		
		/**
		 * Null for non-clones; otherwise it requests only the name attribute of the model.
		 */
		private String getModelName(RepositoryObject obj) throws RemoteException, OpException {
		
			if (innerTc.isEntryEnabled())
				Tr.entry(innerTc, "getModelName");

			String modelName = null;
			RepositoryObject model = isAClone(obj);
			Tr.event(innerTc, "Instance model: ", model);
			if (model != null) {
				try {
					Attributes mAttr = new ModelAttributes();
					mAttr.request(Attributes.name);
					modelName = (String)((ModelAttributes)model.getAttributes(mAttr)).getName();
				} catch (AttributeDoesNotExistException ex1) {
					if (innerTc.isEntryEnabled())
						Tr.exit(innerTc, "getModelName: AttributeDoesNotExistException:", ex1);
					throw new RemoteException("", ex1);
				} catch (AttributeNotSetException ex2) {
					if (innerTc.isEntryEnabled())
						Tr.exit(innerTc, "getModelName: AttributeNotSetException:", ex2);
					throw new RemoteException("", ex2);
				}
			}
			if (innerTc.isEntryEnabled())
				Tr.exit(innerTc, "getModelName", modelName);
			return modelName;
		}		
		
		/**
		 * Climbs the containing objects until getContainingObject throws ObjectNotFoundException,
		 * then narrows the topmost object to Node; a RemoteException propagates, and the narrow
		 * fails if the top object is not a Node.
		 */
		protected Node getNode(RepositoryObject container) throws RemoteException {
			
			if (innerTc.isEntryEnabled())
				Tr.entry(innerTc, "getNode");
					
			RepositoryObject next = container;
			try {
				// walk up the containment chain until there is no containing object
				while (true) {
					RepositoryObject no = (RepositoryObject)PortableRemoteObject.narrow(next.getContainingObject(), RepositoryObject.class);
					next = no;
				}
			} catch (ObjectNotFoundException ex) {
			} 
					
			if (innerTc.isEntryEnabled())
				Tr.exit(innerTc, "getNode");
				
			return (Node)PortableRemoteObject.narrow(next, Node.class);
		}
				
		/**
		 * Writes the type and port of one clone. linkType "0" maps to local, "1" to remote, "2" to
		 * remote_java, "3" to in_proc and any other value to local; a missing linkType throws
		 * NullPointerException. For queue "q", clone 2 and port 8110 the keys are
		 * ose.srvgrp.q.clone2.type and ose.srvgrp.q.clone2.port=8110.
		 */
		private void setTransportProperties(Properties props, ServletEngineAttributes attrs, String queueName, int cloneCount) throws AttributeNotSetException {

			String linkType = (String)attrs.getTransportAttributes().get("linkType");	
			if (linkType.equalsIgnoreCase("0")) {
				props.put("ose.srvgrp." + queueName + ".clone" + cloneCount + ".type", "local");
			} else if (linkType.equalsIgnoreCase("1")) {
				props.put("ose.srvgrp." + queueName + ".clone" + cloneCount + ".type", "remote");
			} else if (linkType.equalsIgnoreCase("2")) {
				props.put("ose.srvgrp." + queueName + ".clone" + cloneCount + ".type", "remote_java");
			} else if (linkType.equalsIgnoreCase("3")) {
				props.put("ose.srvgrp." + queueName + ".clone" + cloneCount + ".type", "in_proc");
			} else {
				props.put("ose.srvgrp." + queueName + ".clone" + cloneCount + ".type", "local");
			}

			props.put("ose.srvgrp." + queueName + ".clone" + cloneCount + ".port", String.valueOf(attrs.getTransportPort()));

		}

		/**
		 * Same mapping and keys as the engine version, taken from redirector attributes.
		 */
		private void setTransportProperties(Properties props, ServletRedirectorAttributes attrs, String queueName, int cloneCount) throws AttributeNotSetException {

			String linkType = (String)attrs.getTransportAttributes().get("linkType");	
			if (linkType.equalsIgnoreCase("0")) {
				props.put("ose.srvgrp." + queueName + ".clone" + cloneCount + ".type", "local");
			} else if (linkType.equalsIgnoreCase("1")) {
				props.put("ose.srvgrp." + queueName + ".clone" + cloneCount + ".type", "remote");
			} else if (linkType.equalsIgnoreCase("2")) {
				props.put("ose.srvgrp." + queueName + ".clone" + cloneCount + ".type", "remote_java");
			} else if (linkType.equalsIgnoreCase("3")) {
				props.put("ose.srvgrp." + queueName + ".clone" + cloneCount + ".type", "in_proc");
			} else {
				props.put("ose.srvgrp." + queueName + ".clone" + cloneCount + ".type", "local");
			}

			props.put("ose.srvgrp." + queueName + ".clone" + cloneCount + ".port", String.valueOf(attrs.getTransportPort()));

		}

	}	

}
