/*
 * Builds a WebAppInfo from the root element of a .webapp descriptor by filling the protected
 * fields that WebAppInfo declares. Everything is read once in the constructor, and the result is
 * then used only through the inherited getters. Each section is found with the children helper.
 * Init parameters and attributes become string or bean values through attribute, which uses value
 * to turn missing text into the empty string.
 */
package com.ibm.servlet.engine.config.xml;

import com.ibm.servlet.engine.config.AttributeInfo;
import com.ibm.servlet.engine.config.BeanInfo;
import com.ibm.servlet.engine.config.ErrorPageInfo;
import com.ibm.servlet.engine.config.MimeFilterInfo;
import com.ibm.servlet.engine.config.ServletInfo;
import com.ibm.servlet.engine.config.SessionConfig;
import com.ibm.servlet.engine.config.WebAppInfo;
import com.ibm.servlet.util.XMLProperties;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * A web application's configuration read from its ".webapp" descriptor:
 * <pre>
 * &lt;webapp&gt;
 *   &lt;name&gt; &lt;description&gt; &lt;enabled&gt;true|false&lt;/enabled&gt;
 *   &lt;servlet&gt; &lt;name&gt; &lt;description&gt; &lt;code&gt;class name&lt;/code&gt; &lt;servlet-path&gt;... (any number)
 *             &lt;init-parameter&gt;&lt;name&gt;&lt;value&gt;&lt;/init-parameter&gt;... &lt;load-at-startup&gt;true|false&lt;/load-at-startup&gt;
 *   &lt;/servlet&gt;...
 *   &lt;error-page&gt; (&lt;error-code&gt;404&lt;/error-code&gt; | &lt;exception-type&gt;class&lt;/exception-type&gt;) &lt;location&gt; &lt;/error-page&gt;...
 *   &lt;default-error-page&gt;uri&lt;/default-error-page&gt;
 *   &lt;mime-filter&gt;&lt;mime-type&gt;&lt;servlet-name&gt;&lt;/mime-filter&gt;...
 *   &lt;mime&gt;&lt;type&gt;text/html&lt;/type&gt;&lt;extension&gt;html&lt;/extension&gt;...&lt;/mime&gt;...
 *   &lt;taglib&gt;&lt;uri&gt;&lt;location&gt;&lt;/taglib&gt;...
 *   &lt;welcome-file&gt;index.html&lt;/welcome-file&gt;...
 *   &lt;init-parameter&gt; and &lt;attribute&gt;: &lt;name&gt; and either &lt;value&gt; (a string) or
 *       &lt;bean-name&gt; with &lt;property&gt;&lt;name&gt;&lt;value&gt;&lt;/property&gt;... (a bean)
 *   &lt;session-config&gt;&lt;session-timeout&gt;minutes&lt;/session-timeout&gt;&lt;/session-config&gt;
 * &lt;/webapp&gt;
 * </pre>
 */
public class XMLWebAppInfo extends WebAppInfo
{
	public XMLWebAppInfo(Element root) {
		name = XMLProperties.getChildText(root, "name");
		description = XMLProperties.getChildText(root, "description");
		String s = XMLProperties.getChildText(root, "enabled");
		// Only an enabled element that is present changes the flag; any text other than true, in
		// any case, turns it off, and no element leaves the inherited true.
		if (s != null)
			enabled = s.equalsIgnoreCase("true");

		// Servlets go through addServletInfo in document order, so a second servlet with the same
		// name replaces the first one's info but keeps the first one's place in the name list.
		for (Enumeration e = children(root, "servlet"); e.hasMoreElements();) {
			Element el = (Element) e.nextElement();
			ServletInfo si = new ServletInfo();
			si.setName(XMLProperties.getChildText(el, "name"));
			si.setDescription(XMLProperties.getChildText(el, "description"));
			si.setResource(XMLProperties.getChildText(el, "code"));
			for (Enumeration p = children(el, "servlet-path"); p.hasMoreElements();)
				si.addServletPath(XMLProperties.getText((Element) p.nextElement()));
			for (Enumeration p = children(el, "init-parameter"); p.hasMoreElements();) {
				Element ip = (Element) p.nextElement();
				si.setInitParameter(XMLProperties.getChildText(ip, "name"), value(ip));
			}
			// A missing load-at-startup gives false, since "true".equalsIgnoreCase(null) is false.
			si.setLoadAtStartup("true".equalsIgnoreCase(XMLProperties.getChildText(el, "load-at-startup")));
			addServletInfo(si);
		}

		for (Enumeration e = children(root, "error-page"); e.hasMoreElements();) {
			Element el = (Element) e.nextElement();
			ErrorPageInfo ep = new ErrorPageInfo(XMLProperties.getChildText(el, "location"));
			String code = XMLProperties.getChildText(el, "error-code");
			// An error code becomes an Integer key, so "404" is stored under 404 and a non-numeric
			// code throws NumberFormatException; without a code the exception class name is the
			// key, and Hashtable rejects a null key with NullPointerException.
			if (code != null)
				errorPages.put(Integer.valueOf(code), ep);
			else
				errorPages.put(XMLProperties.getChildText(el, "exception-type"), ep);
		}
		s = XMLProperties.getChildText(root, "default-error-page");
		// An empty or missing element keeps DEFAULT_ERROR_PAGE.
		if (s != null && s.length() > 0)
			defaultErrorPage = s;

		for (Enumeration e = children(root, "mime-filter"); e.hasMoreElements();) {
			Element el = (Element) e.nextElement();
			String type = XMLProperties.getChildText(el, "mime-type");
			// Keyed by MIME type, so a later filter for the same type replaces an earlier one.
			mimeFilters.put(type, new MimeFilterInfo(type, XMLProperties.getChildText(el, "servlet-name")));
		}

		for (Enumeration e = children(root, "mime"); e.hasMoreElements();) {
			Element el = (Element) e.nextElement();
			String type = XMLProperties.getChildText(el, "type");
			// Extensions are lowercased here because getMimeType lowercases its argument, so HTML
			// and html both find the type.
			for (Enumeration x = children(el, "extension"); x.hasMoreElements();)
				mimeTypes.put(XMLProperties.getText((Element) x.nextElement()).toLowerCase(), type);
		}

		for (Enumeration e = children(root, "taglib"); e.hasMoreElements();) {
			Element el = (Element) e.nextElement();
			// Each tag library is a two-element array, uri first and location second, as
			// getTagLibList promises.
			tagLibs.addElement(new String[] { XMLProperties.getChildText(el, "uri"), XMLProperties.getChildText(el, "location") });
		}

		for (Enumeration e = children(root, "welcome-file"); e.hasMoreElements();)
			welcomeFiles.addElement(XMLProperties.getText((Element) e.nextElement()));

		// The name Vector keeps declaration order and the Hashtable serves lookups; a repeated
		// name is listed twice but finds only the last value. Attributes below follow the same
		// scheme.
		for (Enumeration e = children(root, "init-parameter"); e.hasMoreElements();) {
			AttributeInfo ai = attribute((Element) e.nextElement());
			initParameterNames.addElement(ai.getName());
			initParameters.put(ai.getName(), ai);
		}
		for (Enumeration e = children(root, "attribute"); e.hasMoreElements();) {
			AttributeInfo ai = attribute((Element) e.nextElement());
			attributeNames.addElement(ai.getName());
			attributes.put(ai.getName(), ai);
		}

		Element sc = XMLProperties.getChild(root, "session-config");
		// Without a session-timeout the inherited SessionConfig(0) stays; a non-numeric timeout
		// throws NumberFormatException.
		if (sc != null && XMLProperties.getChildText(sc, "session-timeout") != null)
			sessionConfig = new SessionConfig(Integer.parseInt(XMLProperties.getChildText(sc, "session-timeout")));
	}

	private static Enumeration children(Element parent, String name) {
		return XMLProperties.getChildren(parent, name).elements();
	}

	/** The &lt;value&gt; text; an absent value is the empty string. */
	private static String value(Element el) {
		String v = XMLProperties.getChildText(el, "value");
		return v == null ? "" : v;
	}

	/**
	 * A bean-name child makes a bean value whose properties come from the property children;
	 * otherwise the element is a plain string value.
	 */
	private static AttributeInfo attribute(Element el) {
		String name = XMLProperties.getChildText(el, "name");
		String beanName = XMLProperties.getChildText(el, "bean-name");
		if (beanName == null)
			return new AttributeInfo(name, value(el));
		Properties props = new Properties();
		for (Enumeration p = children(el, "property"); p.hasMoreElements();) {
			Element pe = (Element) p.nextElement();
			props.put(XMLProperties.getChildText(pe, "name"), value(pe));
		}
		return new AttributeInfo(name, new BeanInfo(beanName, props));
	}
}
