package com.ibm.servlet.engine.webapp;

import com.ibm.ejs.sm.client.ui.NLS;
import com.ibm.ws.util.ExtendedDocumentRootUtils;
import com.ibm.ws.util.FileSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

/**
 * This servlet is used to serve up the files contained with a particular webapp,
 * and could be used for an 'include'.
 * 
 */
public class SimpleFileServlet extends HttpServlet
{
	public final static String PARAM_DEFAULT_PAGE = "default.page";
	public final static String PARAM_BUFFER_SIZE = "bufferSize";
	public final static String WEB_INF_DIR = "WEB-INF";
	public final static String META_INF_DIR = "META-INF";
	
	// For NLS messages.
	private static NLS nls =  new NLS("com.ibm.servlet.resources.ServletEngineNLS");
	
	// default size of the file input stream read buffer
	private int defaultBufferSize = 4096;  
	private String esiControl = null;
	
	private String extendedDocumentRoot;
	
	public void init() throws ServletException
	{
		// see if the bufferSize init param has been set
		String stringBufferSize = getInitParameter(PARAM_BUFFER_SIZE);
		
		if (stringBufferSize != null)
		{
			// parse the string bufferSize into an int
			try {
				// A non-numeric value leaves the default of 4096.
				int tempBufferSize = Integer.parseInt(stringBufferSize);
				defaultBufferSize = tempBufferSize;
			}
			catch (NumberFormatException nfEx)
			{
				// bad string corresponding to Int
			}
		}
		
		// create the cache-control value used in the Surrogate-Control
		// header that enables ESI processing of static content
		StringBuffer sb = null;
        // The timeout is in seconds and defaults to 300, which gives
        // max-age=300,cacheid="URL",content="DBP/1.0".
        String esiTimeout = System.getProperties().getProperty("com.ibm.servlet.file.esi.timeOut", "300");
        sb = new StringBuffer("max-age=");
        sb.append(esiTimeout); // seconds in the cache
        sb.append(",");
        sb.append("cacheid=\"URL\",");
        sb.append("content=\"DBP/1.0\"");
        
        esiControl = sb.toString();
        
        // Get the extended document root init parameter
        extendedDocumentRoot = getInitParameter("extendedDocumentRoot");
	}


	// route post to the doGet
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		// POST is served exactly as GET.
		doGet(req, resp);
	}



	/**
	 *  implements get method.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		try
		{
			boolean isInclude = false;
			ServletContext context = getServletContext();
			String request_uri = req.getRequestURI();
			((WebApp)context).getRootURI();
			// The include attributes describe the included target, while getServletPath and
			// getPathInfo still describe the outer request.
			if (req.getAttribute("javax.servlet.include.request_uri") != null)
			{
				isInclude = true;
			}
			String servletPath = null;
			String pathInfo = null;
			String path = null;
			String matchString = null;
			if (isInclude)
			{            
				servletPath = (String)req.getAttribute("javax.servlet.include.servlet_path");
				pathInfo = (String)req.getAttribute("javax.servlet.include.path_info");
				if (pathInfo != null)
				{
					matchString = new StringBuffer(String.valueOf(servletPath)).append(pathInfo).toString();
				}
				else
				{
					matchString = servletPath;
				}
				path = getServletContext().getRealPath(matchString);
			}
			else
			{
				// The Surrogate-Control header is only sent on direct requests whose client sends
				// Surrogate-Capabilities.
				if(req.getHeader("Surrogate-Capabilities") != null) {
					resp.addHeader("Surrogate-Control", esiControl);
				}

				servletPath = req.getServletPath();
				pathInfo = req.getPathInfo();
				path = req.getPathTranslated();
				if (pathInfo != null)
				{
					matchString = new StringBuffer(String.valueOf(servletPath)).append(pathInfo).toString();
				}
				else
				{
					matchString = servletPath;
				}
				path = getServletContext().getRealPath(matchString);
				// If servletPath plus pathInfo has no real path, the servlet path alone is tried.
				// If that also fails, the catch below sends a 404.
				if (path == null)
				{
					path = getServletContext().getRealPath(servletPath);
					if (path == null)
					{
						// The request is for a non-static resource which
						// may be mapped to another servlet or undefined.
						throw new FileNotFoundException();
					}
				}
			}


			// Disallow direct access to WEB-INF and META-INF contents
			String strippedPathInfo = removeLeadingSlashes(matchString);
			// This is null for an empty or all-slash path, and then the check is skipped.
			if(strippedPathInfo != null) {
				int w = strippedPathInfo.indexOf(WEB_INF_DIR);
				int m = strippedPathInfo.indexOf(META_INF_DIR);
				// Only a leading WEB-INF or META-INF segment is refused, and the match is
				// case-sensitive. "/WEB-INF/web.xml" becomes "WEB-INF/web.xml", which matches at
				// index 0.
				if(w == 0 || m ==0) {
					resp.sendError(HttpServletResponse.SC_FORBIDDEN, MessageFormat.format(nls.getString("File.not.found", "File not found: {0}"), new Object[]{matchString}));
					return;
				}
			}
			File file = new File(path);
		
			if(!file.exists())
			{
			    // Handle extended document roots
				
				ExtendedDocumentRootUtils extDocRoot = new ExtendedDocumentRootUtils(getServletContext(), extendedDocumentRoot);
				// A missing file is looked up in the extended document roots. When no search path
				// is configured, the result is a 404 naming the absolute path.
				if(!extDocRoot.searchPathExists())
				{
					throw new FileNotFoundException(file.getAbsolutePath());
				}
				
				extDocRoot.handleExtendedDocumentRoots(matchString);
				
				boolean writeResponseBody = true;
				
				// Included content writes only the body, with no headers and no 304 check.
				if(!isInclude)
				{
					writeResponseBody = setResponseHeaders(req, resp, extDocRoot.getMatchedFile(), extDocRoot.useContentLength());
					
				}
				
				if(writeResponseBody)
				{
				    writeResponseToClient(resp, extDocRoot.getInputStream());
				}
				
				return;
			}
			
			if (file.isDirectory())
			{
				// see if directory was requested
				String requestString = HttpUtils.getRequestURL(req).toString();
				// The trailing slash is added by redirect, keeping any query string, so that
				// relative links in the welcome page resolve against the directory.
				if (! requestString.endsWith("/") && !isInclude)
				{
					// redirect to add slash (adhere to spec)
					String tmpURL = new StringBuffer(requestString).append("/").toString();
					String qString;
					if ((qString = req.getQueryString()) != null)
					{
						tmpURL = new StringBuffer(tmpURL).append("?").append(qString).toString();
					}
					resp.sendRedirect(resp.encodeRedirectURL(tmpURL));
					return;
				}
				Vector welcomeFileList = ((WebApp)context).getWelcomeFileList();

				if (welcomeFileList != null && welcomeFileList.size() != 0)
				{
					Enumeration e = welcomeFileList.elements();
					String page = null;
					File pageFile = null;
					while (e.hasMoreElements())
					{
						page = (String) e.nextElement();
						if (page.charAt(0) != '/')
						{
							page = "/" + page;
						}

						pageFile = new File(path + page);
						if (pageFile.exists())
						{
							// creates a new forwarding URI based on the welcome file list values
							String forwardTo;
							// This avoids a double slash, so "/docs/" plus "/index.html" gives
							// "/docs/index.html". For the root, the page is forwarded as it
							// stands.
							if (matchString != null && !matchString.equals("/")) 
							{  
								if (matchString.endsWith("/") && page.startsWith("/"))
								{
									forwardTo = new StringBuffer(matchString).
															append(page.substring(1)).toString();
								}
								else
								{
									forwardTo = new StringBuffer(matchString).append(page).toString();
								}
								context.getRequestDispatcher(forwardTo).forward(req,resp);
							}
							else
							{  
							  context.getRequestDispatcher(page).forward(req,resp); 
							}
													
							return;
						}
					}
				}
				//add in a directory listing feature
				RequestDispatcher dirBrowse = context.getNamedDispatcher("DirectoryBrowsingServlet");
				if(dirBrowse != null)
				{
					req.setAttribute("com.ibm.servlet.engine.webapp.dir.browsing.path", path);
					req.setAttribute("com.ibm.servlet.engine.webapp.dir.browsing.uri", request_uri);
					dirBrowse.forward(req, resp);        
					return;
				}

				resp.sendError(HttpServletResponse.SC_NOT_FOUND,
							   nls.getString("File.not.found", "File not found"));
				return;
			}
			else
			{
				// If uri ends with a slash and the filename contains a . in the directories, check for JSP
				if (matchString.endsWith("/"))
				{
					// matchString ends with '/', so ext always still holds a '/'. For example,
					// "/test.jsp/" gives "jsp/" and then "jsp".
					String ext = matchString.substring(matchString.lastIndexOf('.')+1);
					ext = ext.substring(0, ext.indexOf('/')).toLowerCase();
					// Ensure that there are no tricks (ie. test<cr>)
					StringBuffer sb = new StringBuffer();
					// Copying stops at the first control character, so "jsp\r" is still caught as
					// "jsp".
					for(int i=0; (i < ext.length() && ext.charAt(i)>=32); i++)
					{
						sb.append(ext.charAt(i));
					}
					ext = sb.toString();
					
					if (ext.equals("jsp") || ext.equals("jsv") || ext.equals("jsw"))
					{
						// Disallow any request for display of the contents of a JSP file 
						resp.sendError(HttpServletResponse.SC_FORBIDDEN,
							   nls.getString("Serving.JSP.Not.Allowed", "Serving contents of JSP files is not allowed."));  
						return;
					}
				}
				
				if ((path.lastIndexOf("..")!=-1 && !path.startsWith("/...")) ||
					path.endsWith("\\") || req.getRequestURI().endsWith("."))
				{
					resp.sendError(HttpServletResponse.SC_FORBIDDEN, MessageFormat.format(nls.getString("File.not.found", "File not found: {0}"), new Object[]{req.getPathInfo()}));
					return;
				}
		
				// On case-insensitive file systems, the URI's case must match the name on disk.
				// Otherwise this throws FileNotFoundException, which is answered with a 404.
				handleCaseSensitivityCheck(path, strippedPathInfo);
		
				boolean writeResponseBody = true;
			
				if(!isInclude)
				{
					writeResponseBody = setResponseHeaders(req, resp, file, true);
				}
				
				if(writeResponseBody)
				{
					FileInputStream in = new FileInputStream(file);
					writeResponseToClient(resp, in);
				}
			}
		}
		catch (FileNotFoundException e)
		{
			// If we get a FileNotFoundException here it is wanted behavior
			// and not unexpected, therefore the exception doesn't need to
			// be logged.
			// We just need to handle the exception and send back 404 "File not Found"
			
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, MessageFormat.format(nls.getString("File.not.found", "File not found: {0}"), new Object[]{req.getPathInfo()}));
		}
	}
	
	private void handleCaseSensitivityCheck(String path, String strippedPathInfo) throws FileNotFoundException, IOException
	{
		// This is a no-op on case-sensitive file systems.
		if (FileSystem.isCaseInsensitive)
		{
			File caseFile = new File(path);
			if (! FileSystem.uriCaseCheck(caseFile, strippedPathInfo))
				throw new FileNotFoundException(path);
		}
	}
	
	/**
	 * if(setContentLength) then the Content-Length header will be set,
	 * otherwise it is left unset.
	 */
	private boolean setResponseHeaders(HttpServletRequest req, HttpServletResponse resp, File file, boolean setContentLength) throws ServletException, IOException
	{
		String type;
		
		String resource = req.getRequestURI();
		type = getServletContext().getMimeType(resource);
		if (type != null)
		{
			resp.setContentType(type);
		}
		
		// check if the file has been modified since last access (tell client to use cache)
		long ModifiedSince = req.getDateHeader("If-Modified-Since") / 1000;
		long FileModified = file.lastModified();
		// HTTP dates carry whole seconds, so both sides are compared in seconds and must be
		// exactly equal. For example, a file modified at 1700000000123 ms matches a header of
		// 1700000000000 ms, since both give 1700000000.
		if (ModifiedSince == FileModified/1000)
		{
			resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			// False tells the caller to skip the body; a 304 response carries none.
			return false;
		}
		else
		{
			resp.setDateHeader("last-modified", FileModified);
		
			// Extended document roots may ask to leave Content-Length unset.
			if(setContentLength)
			{
			    resp.setContentLength(new Long(file.length()).intValue());
			}
		}
		
		return true;
	}
	
	private void writeResponseToClient(HttpServletResponse resp, InputStream in) throws ServletException, IOException
	{
		try
		{
			// getOutputStream throws IllegalStateException if getWriter was already used. In that
			// case the bytes are decoded with the platform default charset and sent through the
			// writer.
			ServletOutputStream out = resp.getOutputStream();
			byte[] buf = new byte[defaultBufferSize];
	
			int numRead = in.read(buf);
	
			while (numRead != -1)
			{
				out.write(buf, 0, numRead);
				numRead = in.read(buf);
			}
		}
		catch(IllegalStateException isEx)
		{
			// if we can't use the output stream then we try the
			// writer...
			
			PrintWriter writer = resp.getWriter();
			char[] buf = new char[defaultBufferSize];
	
			InputStreamReader isIn = new InputStreamReader(in);
			int numRead = isIn.read(buf);
			try
			{
				while(numRead != -1)
				{
					writer.write(buf,0,numRead);
					numRead = isIn.read(buf);
				}
			}
			catch(IOException e)
			{
				throw e;
		    	   
			}
			
		}
		catch (IOException e)
		{
			throw e;
		}
		finally
		{
			// The caller's stream is always closed here, whichever path was taken.
			in.close();
			
		}
	}

	/**
	 * Strips every leading '/', so "//a/b" gives "a/b". It returns null for null input, "" or
	 * "///".
	 */
	public String removeLeadingSlashes(String src) {
		String result = null;
		int i = 0;
		boolean done = false;
		if(src == null) {
			return null;
		}
		int len = src.length();
		while(done == false && i < len)
		{
			if (src.charAt(i) == '/')
				i++; // eat the /
			else
				done = true; // we are done
		}
		if (done)
		{
			result = src.substring(i);
		}
		// null if the string held nothing but slashes
		return result;
	}
	
}
