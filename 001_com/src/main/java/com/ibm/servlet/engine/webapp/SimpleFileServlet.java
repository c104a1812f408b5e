/*
 * Serves static files from a web application's directory over HTTP GET and POST. doGet maps the
 * request to a real file path. For an include it uses the include attributes instead of the
 * request. It refuses paths under WEB-INF or META-INF, sends directory requests to a redirect, a
 * welcome file or the default page, and otherwise streams the file's bytes to the response. init
 * supplies the default page and the copy buffer size that doGet uses. Any FileNotFoundException
 * raised in doGet becomes a 404.
 */
package com.ibm.servlet.engine.webapp;

import com.ibm.ejs.sm.client.ui.NLS;
import com.ibm.ws.util.FileSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.GenericServlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SimpleFileServlet extends HttpServlet {

	public static final String PARAM_DEFAULT_PAGE = "default.page";
	public static final String PARAM_BUFFER_SIZE = "bufferSize";

	// WEB-INF and META-INF can never be allowed 
	// to be served to client
	public static final String WEB_INF_DIR = "WEB-INF";
	public static final String META_INF_DIR = "META-INF";

	private static NLS nls = new NLS("com.ibm.servlet.resources.ServletEngineNLS");

	private String defaultPage = "index.html";
	private int defaultBufferSize = 4096;

	/**
	 * Each init parameter overrides its field default only when present, and a non-numeric
	 * bufferSize is ignored, so 4096 remains.
	 */
	public void init() throws ServletException {

		String defPage = getInitParameter(PARAM_DEFAULT_PAGE);
		if (defPage != null)
			defaultPage = defPage;

		String s = getInitParameter(PARAM_BUFFER_SIZE);
		if (s != null) {
			try {
				defaultBufferSize = Integer.parseInt(s);
			} catch (NumberFormatException e) {
			}
		}
	}

	/**
	 * Post functionality.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		// POST is answered exactly as GET, so posting to a static file returns its content.
		doGet(req, resp);
	}

	/**
	 * Get functionality.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		try {
			String servletPath = null;
			String pathInfo = null;
			String realPath = null;
			boolean isIncluded = false;

			ServletContext servletContext = getServletContext();
			String curRequestURI = request.getRequestURI();
			String rootURI = ((WebApp) servletContext).getRootURI();

			// The include request_uri attribute marks a RequestDispatcher include, so paths come
			// from the include attributes and no headers are set further down.
			if (request.getAttribute("javax.servlet.include.request_uri") != null)
				isIncluded = true;

			File file = null;

			if (isIncluded) {
				servletPath = (String) request.getAttribute("javax.servlet.include.servlet_path");
				pathInfo = (String) request.getAttribute("javax.servlet.include.path_info");
				// For an include, path info takes priority over the servlet path when mapping to a
				// real path.
				realPath = getServletContext().getRealPath(pathInfo != null ? pathInfo : servletPath);
			} else {
				servletPath = request.getServletPath();
				pathInfo = request.getPathInfo();
				// getPathTranslated is null without path info, so the servlet path is mapped
				// instead and a trailing separator is appended.
				realPath = request.getPathTranslated();
				if (realPath == null) {
					realPath = getServletContext().getRealPath(servletPath);
					if (realPath == null)
						throw new FileNotFoundException();
					if (!realPath.endsWith(File.separator)) {
						realPath = realPath + File.separator;
					}
				}
			}

			// For example, "//WEB-INF/web.xml" becomes "WEB-INF/web.xml". A path made only of
			// slashes yields null, which skips the protected-directory check.
			String relativePath = removeLeadingSlashes(pathInfo != null ? pathInfo : servletPath);

			// WEB-INF and META-INF can never be allowed to be served to client
			if (relativePath != null) {
				// Backslashes and "./" prefixes are removed too, e.g. ".\\/WEB-INF" ends as
				// "/WEB-INF" after the "./" strip and then "WEB-INF".
				String normalizedPath = stripLeadingCurrentDirs(relativePath);
				// The prefix match ignores case, so "web-inf/x" is also refused with 403.
				boolean webInf = normalizedPath.regionMatches(true, 0, WEB_INF_DIR, 0, WEB_INF_DIR.length());
				boolean metaInf = normalizedPath.regionMatches(true, 0, META_INF_DIR, 0, META_INF_DIR.length());
				if (webInf || metaInf) {
					response.sendError(HttpServletResponse.SC_FORBIDDEN, MessageFormat.format(nls.getString("File.not.found", "File not found: {0}"), new Object[] { pathInfo }));
					return;
				}
			}
			
			file = new File(realPath);
			// A missing path is turned into a 404 by the outer catch.
			if (!file.exists())
				throw new FileNotFoundException(file.getAbsolutePath());

			if (file.isDirectory()) {
				// A directory URI without a trailing slash is redirected to its slash form. The
				// target is servletPath plus pathInfo, or pathInfo alone when the servlet path is
				// null or "/".
				if (!curRequestURI.endsWith("/")) {
					String redir = servletPath;
					if (redir != null && !redir.equals("/")) {
						if (pathInfo != null)
							redir = redir + pathInfo;
					} else
						redir = pathInfo;
					response.sendRedirect(response.encodeRedirectURL(redir + "/"));
					return;
				} else {
					// Welcome files are tried in list order. Each entry is trimmed and stripped of
					// leading and trailing slashes or backslashes while more than one character
					// remains, and an entry that is just a separator is skipped. The first entry
					// that exists is forwarded to, relative to pathInfo, e.g. " /index.jsp/ "
					// becomes "index.jsp".
					Vector welcomeFileList = ((WebApp) servletContext).getWelcomeFileList();
					if (welcomeFileList != null && welcomeFileList.size() != 0) {
						Enumeration e = welcomeFileList.elements();
						File welcomFile = null;
						while (e.hasMoreElements()) {
							String welcomeFile = (String) e.nextElement();
							if (welcomeFile != null) {
								welcomeFile = welcomeFile.trim();
								if (welcomeFile.length() >= 1) {
									while ((welcomeFile.startsWith("/") || (welcomeFile.startsWith("\\"))) && (welcomeFile.length() > 1)) {
										welcomeFile = welcomeFile.substring(1);
									}
									while ((welcomeFile.endsWith("/") || (welcomeFile.endsWith("\\"))) && (welcomeFile.length() > 1)) {
										welcomeFile = welcomeFile.substring(0, welcomeFile.length() - 1);
									}
									if (!welcomeFile.equals("/") && !welcomeFile.equals("\\")) {
										if (!realPath.endsWith(File.separator))
											welcomFile = new File(realPath + File.separator + welcomeFile);
										else
											welcomFile = new File(realPath + welcomeFile);
										if (welcomFile.exists()) {
											if (pathInfo != null)
												servletContext.getRequestDispatcher(pathInfo + welcomeFile).forward(request, response);
											else
												servletContext.getRequestDispatcher(welcomeFile).forward(request, response);
											return;
										}
									}
								}
							}
						}
					}
				}
				// When no welcome file matches, the default page is forwarded to under the current
				// URI with the context root removed. For example, root "/app" and URI "/app/docs/"
				// give "/docs/index.html". A null or "/" root leaves the URI whole.
				String url = null;
				int cntextLen = (rootURI == null) ? 0 : rootURI.length();
				if (cntextLen <= 1)
					url = curRequestURI + defaultPage;
				else
					url = curRequestURI.substring(cntextLen) + defaultPage;
				servletContext.getRequestDispatcher(url).forward(request, response);
				return;
			}

			// A real path containing ".." (unless it starts with "/..."), a real path ending in a
			// backslash, or a request URI ending in "." or "/" gets a 403.
			if (realPath.lastIndexOf("..") != -1 && !realPath.startsWith("/...") || realPath.endsWith("\\") || (request.getRequestURI().endsWith(".") || request.getRequestURI().endsWith("/"))) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN, MessageFormat.format(nls.getString("File.not.found", "File not found: {0}"), new Object[] { request.getPathInfo() }));
				return;
			}
			
			// Special case for case-insensitive file systems
			if (FileSystem.isCaseInsensitive){				
				//get the part after the context
				String matchString = request.getRequestURI().substring(rootURI.length());
				
				System.out.println("*************************** BEGIN  ***************************");
				System.out.println("Currently in method SimpleFileServlet.doGet()");
				System.out.println("\tmatchString = [" + matchString + "]");
				
				System.out.println("\trequestURI = [" + request.getRequestURI() +"]");
				
				System.out.println("\twebPath = [" + rootURI +"]");
				
				System.out.println("\tString used to create new file object = [" + realPath +"]");
				System.out.println("\tfile.toString() = [" + file.toString() +"]");
				System.out.println("\tfile.getCanonicalPath() = [" + file.getCanonicalPath() +"]");
				System.out.println("\tfile.getAbsolutePath() = [" + file.getAbsolutePath() +"]");
				System.out.println("\tfile.exists() = [" + file.exists() +"]");
				System.out.println("*************************** END   ****************************");
				System.out.flush();
				
				// On case-insensitive file systems, uriCaseCheck compares the file with the URI
				// part after the context root, and a failed check is reported as not found.
				if (!(FileSystem.uriCaseCheck(file, matchString))){
					throw new FileNotFoundException(realPath);
				}
			}

			// Headers are set only for direct requests, because an included response's headers
			// belong to the including servlet.
			if (!isIncluded) {
				String ctype = getServletContext().getMimeType(file.getAbsolutePath());
				if (ctype != null) {
					response.setContentType(ctype);
				}
				response.setDateHeader("last-modified", file.lastModified());
				// The file length is narrowed from long to int for the header.
				response.setContentLength(new Long(file.length()).intValue());
			}

			FileInputStream in = new FileInputStream(file);
			try {
				OutputStream out = response.getOutputStream();
				byte[] buffer = new byte[defaultBufferSize];
				int n = in.read(buffer);
				while (n != (-1)) {
					out.write(buffer, 0, n);
					n = in.read(buffer);
				}
			} catch (IllegalStateException e) {
				// getOutputStream throws IllegalStateException once getWriter has been used, for
				// example by an including page. In that case the bytes are decoded with the
				// platform default charset and written as characters.
				PrintWriter writer = response.getWriter();
				char[] carray = new char[defaultBufferSize];
				Reader r = new InputStreamReader(in);
				int len = r.read(carray);
				try {
					while (len != -1) {
						writer.write(carray, 0, len);
						len = r.read(carray);
					}
				} catch (IOException e1) {
				}
			} catch (IOException e) {
			} finally {
				// The input stream is closed on every path once it has been opened.
				in.close();
			}
		} catch (FileNotFoundException e) {
			// The 404 message names the request's path info, which may be null.
			response.sendError(HttpServletResponse.SC_NOT_FOUND, MessageFormat.format(nls.getString("File.not.found", "File not found: {0}"), new Object[] { request.getPathInfo() }));
		}
	}

	/**
	 * Removes leading separators and "." segments from a relative path.
	 */
	private static String stripLeadingCurrentDirs(String path) {
		// The loop repeats until neither prefix applies, e.g. "/./a" becomes "./a" and then "a". A
		// ".." segment is left in place.
		String p = path.replace('\\', '/');
		boolean changed = true;
		while (changed) {
			changed = false;
			if (p.startsWith("/")) {
				p = p.substring(1);
				changed = true;
			} else if (p.startsWith("./")) {
				p = p.substring(2);
				changed = true;
			}
		}
		return p;
	}

	/**
	 * Parse a string for leading slashes. 
	 */
	public String removeLeadingSlashes(String original) {
		// Only '/' is skipped, not backslash. Null input, an empty string and an all-slash string
		// all return null, since foundStart then stays false. For example, "///a/b" returns "a/b".
		String ret = null;
		int startLoc = 0;
		boolean foundStart = false;

		if (original == null)
			return (null);

		int i = 0;
		int len = original.length();
		while ((foundStart == false) && (i < len)) {
			char c = original.charAt(i);
			if (c == '/')
				i++;
			else
				foundStart = true;
		}
		startLoc = i;
		if (foundStart)
			ret = original.substring(startLoc);

		return (ret);
	}
}
