package com.ibm.servlet.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Product information and server-wide settings and resources.
 */
public class WASSystem
{
	public static String getProductName() {
		return "ServletEngine";
	}

	public static String getProductMajorVersion() {
		return "3";
	}

	public static String getProductMinorVersion() {
		return "5";
	}

	/**
	 * "standard" or "advanced"; the system property "com.ibm.servlet.product.edition" chooses,
	 * "advanced" by default.
	 */
	public static String getProductEdition() {
		return System.getProperty("com.ibm.servlet.product.edition", "advanced");
	}

	/**
	 * A server setting, taken from the system properties; never null ("" when unset).
	 */
	public static String getProperty(String name) {
		return System.getProperty(name, "");
	}

	/**
	 * A server resource such as "/session.xml": first the file under
	 * ${server.root}/properties, then the engine's class path. Null when not found.
	 */
	public static InputStream getResourceAsStream(String name) {
		String root = System.getProperty("server.root");
		if (root != null) {
			File f = new File(new File(root, "properties"), name);
			if (f.isFile()) {
				try {
					return new FileInputStream(f);
				} catch (IOException e) {
					// fall through to the class path
				}
			}
		}
		InputStream in = WASSystem.class.getResourceAsStream(name);
		if (in == null && Thread.currentThread().getContextClassLoader() != null)
			in = Thread.currentThread().getContextClassLoader().getResourceAsStream(name.startsWith("/") ? name.substring(1) : name);
		return in;
	}
}
