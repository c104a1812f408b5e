package com.ibm.servlet.util;

import java.io.IOException;
import java.io.Reader;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads a plain XML file (elements and text) with the JDK's DOM parser. Values are addressed by
 * paths of element names below the root element: "/session-data/cookie-data/name" is the text of
 * <cookie-data>'s <name> inside <session-data>; the first element of each name is taken.
 */
public class XMLProperties
{
	private Element root;

	public XMLProperties() {
	}

	public void load(Reader reader) throws IOException {
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(reader)).getDocumentElement();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("XML parse error: " + e.getMessage());
		} finally {
			reader.close();
		}
	}

	public Element getRootElement() {
		return root;
	}

	/**
	 * The trimmed text at the path, or null if there is no such element.
	 */
	public String getTextValue(String path) {
		Element e = root;
		StringTokenizer st = new StringTokenizer(path, "/");
		while (e != null && st.hasMoreTokens())
			e = getChild(e, st.nextToken());
		return e == null ? null : getText(e);
	}

	/**
	 * True only for the text "true" (any case); a missing element is false.
	 */
	public boolean getBooleanValue(String path) {
		return "true".equalsIgnoreCase(getTextValue(path));
	}

	/**
	 * Throws NumberFormatException when the element is missing or not a number.
	 */
	public int getIntValue(String path) {
		return Integer.parseInt(getTextValue(path));
	}

	/** The first child element of that name, or null. */
	public static Element getChild(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && n.getNodeName().equals(name))
				return (Element) n;
		return null;
	}

	/** All child elements of that name, in document order. */
	public static Vector getChildren(Element parent, String name) {
		Vector v = new Vector();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && n.getNodeName().equals(name))
				v.addElement(n);
		return v;
	}

	/** The trimmed text of the first child of that name, or null. */
	public static String getChildText(Element parent, String name) {
		Element e = getChild(parent, name);
		return e == null ? null : getText(e);
	}

	/** The trimmed text content of the element. */
	public static String getText(Element e) {
		return e.getTextContent().trim();
	}
}
