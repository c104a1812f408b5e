package com.ibm.ws.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.ServletContext;

/**
 * Extra document roots, directories or jar files, searched in order for a file that is not under the
 * web application's own document root. The list comes from the file servlet's init parameter
 * extendedDocumentRoot, separated by commas; relative entries are taken from the document root.
 */
public class ExtendedDocumentRootUtils
{
	private final ServletContext context;
	private final String searchPath;
	private File matchedFile;
	private ZipEntry matchedEntry;

	public ExtendedDocumentRootUtils(ServletContext context, String extendedDocumentRoot)
	{
		this.context = context;
		this.searchPath = extendedDocumentRoot;
	}

	public boolean searchPathExists()
	{
		return searchPath != null && searchPath.trim().length() > 0;
	}

	public void handleExtendedDocumentRoots(String uri) throws FileNotFoundException, IOException
	{
		String name = uri.startsWith("/") ? uri.substring(1) : uri;
		for (StringTokenizer st = new StringTokenizer(searchPath, ","); st.hasMoreTokens();) {
			File root = new File(st.nextToken().trim());
			if (!root.isAbsolute() && context.getRealPath("/") != null)
				root = new File(context.getRealPath("/"), root.getPath());
			if (root.isDirectory()) {
				File f = new File(root, name);
				if (f.isFile()) {
					matchedFile = f;
					return;
				}
			} else if (root.isFile()) {
				ZipFile jar = new ZipFile(root);
				ZipEntry entry = jar.getEntry(name);
				jar.close();
				if (entry != null && !entry.isDirectory()) {
					matchedFile = root;
					matchedEntry = entry;
					return;
				}
			}
		}
		throw new FileNotFoundException(uri);
	}

	/** The matched file, or for an entry of a jar the jar itself (its date and name serve the headers). */
	public File getMatchedFile()
	{
		return matchedFile;
	}

	/** A jar entry's length is not the file's length, so only a plain file sets Content-Length. */
	public boolean useContentLength()
	{
		return matchedEntry == null;
	}

	public InputStream getInputStream() throws IOException
	{
		if (matchedEntry == null)
			return new FileInputStream(matchedFile);
		final ZipFile jar = new ZipFile(matchedFile);
		return new FilterInputStream(jar.getInputStream(matchedEntry)) {
			public void close() throws IOException
			{
				try {
					super.close();
				} finally {
					jar.close();
				}
			}
		};
	}
}
