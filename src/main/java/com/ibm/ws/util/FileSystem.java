package com.ibm.ws.util;

import java.io.File;
import java.io.IOException;

/**
 * File system facts the file servlets rely on: on a case-insensitive file system a URI must name a
 * file with the case it has on disk.
 */
public class FileSystem
{
	public static final boolean isCaseInsensitive = new File("A").equals(new File("a"));

	/** True when the tail of the file's canonical path matches the URI, case included. */
	public static boolean uriCaseCheck(File file, String uri) throws IOException
	{
		String canonical = file.getCanonicalPath().replace(File.separatorChar, '/');
		return canonical.endsWith(uri.replace(File.separatorChar, '/'));
	}
}
