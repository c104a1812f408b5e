package com.ibm.servlet.dynacache;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Finds the cache configuration files (dynacache.xml, servletcache.xml) in the server's properties
 * directory, &lt;server.root&gt;/properties, and reads them.
 */
public class XMLUtil {

	/**
	 * The path of the named file in the properties directory, or null when it is not there.
	 */
	public static String findFileInPropertiesDir(String name) throws IOException {
		if (name == null)
			return null;
		while (name.startsWith("/"))
			name = name.substring(1);
		File f = new File(new File(System.getProperty("server.root", "."), "properties"), name);
		return f.isFile() ? f.getCanonicalPath() : null;
	}

	/**
	 * Parses a file given by path or by its name in the properties directory; null when it is not
	 * found. The DTD the document names is not read.
	 */
	public static Document getDocumentWithExternalDTD(String file) throws Exception {
		if (file == null)
			return null;
		String path = new File(file).isAbsolute() ? null : findFileInPropertiesDir(file);
		if (path != null)
			file = path;
		if (!new File(file).isFile())
			return null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		return builder.parse(new File(file));
	}

	/**
	 * The first element of that name under the parent (document or element), or null.
	 */
	public static Element getElementByTagName(Node parent, String name) {
		NodeList nodes = null;
		if (parent instanceof Document)
			nodes = ((Document) parent).getElementsByTagName(name);
		else if (parent instanceof Element)
			nodes = ((Element) parent).getElementsByTagName(name);
		if (nodes == null || nodes.getLength() == 0)
			return null;
		return (Element) nodes.item(0);
	}

	/**
	 * The attribute's value, or null when the element or the attribute is absent.
	 */
	public static String getAttribute(Element element, String name) {
		if (element == null || !element.hasAttribute(name))
			return null;
		return element.getAttribute(name);
	}

	public static String getAttribute(NamedNodeMap attributes, String name) {
		Node n = attributes == null ? null : attributes.getNamedItem(name);
		return n == null ? null : n.getNodeValue();
	}
}
