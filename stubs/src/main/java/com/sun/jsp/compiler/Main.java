/*
 * Stand-in for the outside JSP page compiler (com.sun.jsp.compiler.Main) that JspLoader drives.
 * It keeps, per scratch directory and page, when the page was last looked at, its class number
 * and the files it was compiled from (ClassFileData). compile() translates a page into a servlet
 * source extending com.sun.jsp.runtime.HttpJspBase: template text, <% %>, <%= %>, <%! %>,
 * <%-- --%>, the page directive (import, contentType, errorPage, isErrorPage, session, buffer,
 * autoFlush; language="java" is accepted) and the include directive. No other JSP syntax: jsp:
 * actions and tags stay template text. The source is compiled with the JDK's javax.tools
 * compiler; the top-level class is then moved to <scratch>/<Base>.class, where JspLoader reads
 * it, while nested classes stay at <scratch>/jspgen/<Base>_jsp_<N>$x.class.
 */
package com.sun.jsp.compiler;

import com.sun.jsp.JspException;
import com.sun.jsp.runtime.HttpJspBase;
import com.sun.jsp.runtime.JspLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.jsp.HttpJspPage;
import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * Per-page state lives in a static, synchronized table keyed by scratch directory and page path.
 * getClassFileData creates the entry and stamps lastStat, failing for a missing file. compile
 * names the generated class from the entry's current number and writes and compiles its source. It
 * then moves the top-level class over the single <base>.class, and only after that records the
 * page's source files and stamps. A failed compile clears sources, so isOutDated stays true and
 * getClassNameFromCache gives null until a compile succeeds.
 */
public class Main
{
	public static boolean largeFile = false;
	public static boolean useJspDefaultErrorPage = false;
	static boolean jspemEnabled, isJspDebug, isJspSrcDebug, isLoadExternalServlet, isRetreiveSyntaxErrInfo;

	static final String PACKAGE = "jspgen";
	private static final String MARK = "//@jsp ";
	private static Hashtable cache = new Hashtable();

	/**
	 * What is known of one page in one scratch directory. A page this JVM has not compiled yet is
	 * out of date, so the class number starts again at 1 in each run.
	 */
	public static class ClassFileData
	{
		String outputDir;
		String base;
		int number = 0;
		long lastStat = -1;
		File[] sources;			// the page and its included files as last compiled, or null
		long[] stamps;

		ClassFileData(String outputDir, String base) {
			this.outputDir = outputDir;
			this.base = base;
		}

		public String getClassName() {
			return PACKAGE + "." + base + "_jsp_" + number;
		}

		public boolean isOutDated() {
			if (sources == null || !new File(outputDir, base + ".class").isFile())
				return true;
			for (int i = 0; i < sources.length; i++)
				if (sources[i].lastModified() != stamps[i])
					return true;
			return false;
		}

		public void incrementNumber() {
			number++;
		}
	}

	private static ClassFileData lookup(String jspFile, String jspPath, String outputDir, boolean create) {
		String key = outputDir + File.pathSeparator + jspFile;
		synchronized (cache) {
			ClassFileData cfd = (ClassFileData) cache.get(key);
			if (cfd == null && create) {
				cfd = new ClassFileData(outputDir, baseName(jspFile, jspPath));
				cache.put(key, cfd);
			}
			return cfd;
		}
	}

	public static long getLastStatTimeFromCache(String jspFile, String jspPath, String outputDir) {
		ClassFileData cfd = lookup(jspFile, jspPath, outputDir, false);
		return cfd == null ? -1 : cfd.lastStat;
	}

	public static String getClassNameFromCache(String jspFile, String jspPath, String outputDir) {
		ClassFileData cfd = lookup(jspFile, jspPath, outputDir, false);
		return (cfd == null || cfd.sources == null) ? null : cfd.getClassName();
	}

	public static ClassFileData getClassFileData(String jspFile, String jspPath, String outputDir) throws JspException, FileNotFoundException {
		if (!new File(jspFile).isFile())
			throw new FileNotFoundException(jspFile);
		ClassFileData cfd = lookup(jspFile, jspPath, outputDir, true);
		cfd.lastStat = System.currentTimeMillis();
		return cfd;
	}

	/**
	 * The page's path below the web root, made a Java identifier that no other path gives:
	 * "sub/dir/page.jsp" becomes "sub_sdir_spage_djsp" ('_' is doubled, other characters _xHHHH).
	 */
	static String baseName(String jspFile, String jspPath) {
		Path page = Paths.get(jspFile).toAbsolutePath().normalize();
		Path root = Paths.get(jspPath == null ? "" : jspPath).toAbsolutePath().normalize();
		String rel = (page.startsWith(root) ? root.relativize(page) : page).toString().replace(File.separatorChar, '/');
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < rel.length(); i++) {
			char c = rel.charAt(i);
			if (c < 128 && Character.isLetterOrDigit(c))
				sb.append(c);
			else if (c == '_')
				sb.append("__");
			else if (c == '/')
				sb.append("_s");
			else if (c == '.')
				sb.append("_d");
			else {
				String hex = Integer.toHexString(c);
				sb.append("_x").append("0000".substring(hex.length())).append(hex);
			}
		}
		if (sb.length() == 0 || Character.isDigit(sb.charAt(0)))
			sb.insert(0, '_');
		return sb.toString();
	}

	public static void setJspDebugSettings(boolean jspem, boolean jspDebug, boolean jspSrcDebug, boolean loadExternalServlet, boolean retrieveSyntaxErrInfo) {
		jspemEnabled = jspem;
		isJspDebug = jspDebug;
		isJspSrcDebug = jspSrcDebug;
		isLoadExternalServlet = loadExternalServlet;
		isRetreiveSyntaxErrInfo = retrieveSyntaxErrInfo;
	}

	/**
	 * Translates and compiles the page as class cfd.getClassName(). The 7th argument is not used:
	 * the page directive says whether the page is an error page.
	 */
	public static void compile(JspLoader loader, ServletContext context, String jspFile, ClassFileData cfd,
			String outputDir, boolean keepGenerated, boolean flag, String jspPath) throws JspException, IOException {
		String encoding = (loader != null && loader.getFileEncoding() != null) ? loader.getFileEncoding() : "ISO-8859-1";
		Page page = new Page(jspPath == null ? "." : jspPath, encoding);
		page.translate(new File(jspFile));
		String className = cfd.base + "_jsp_" + cfd.number;
		String source = page.source(className);
		File dir = new File(outputDir, PACKAGE);
		dir.mkdirs();
		File javaFile = new File(dir, className + ".java");
		Writer w = new OutputStreamWriter(new FileOutputStream(javaFile), "UTF-8");
		try {
			w.write(source);
		} finally {
			w.close();
		}

		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		if (javac == null)
			throw new JspException("Unable to compile " + jspFile + ": no Java compiler (a JDK is needed)");
		DiagnosticCollector diags = new DiagnosticCollector();
		StandardJavaFileManager fm = javac.getStandardFileManager(diags, null, null);
		StringBuffer msg = new StringBuffer("Unable to compile class for JSP " + jspFile);
		boolean ok;
		try {
			ok = javac.getTask(null, fm, diags,
					Arrays.asList(new String[] { "-d", outputDir, "-classpath", classPath(context), "-encoding", "UTF-8", "-nowarn", "-proc:none" }),
					null, fm.getJavaFileObjects(new File[] { javaFile })).call().booleanValue();
			String[] lines = source.split("\n", -1);
			for (Iterator i = diags.getDiagnostics().iterator(); i.hasNext();) {
				Diagnostic d = (Diagnostic) i.next();
				if (d.getKind() == Diagnostic.Kind.ERROR)
					msg.append("\n").append(where(lines, d.getLineNumber())).append(": ").append(d.getMessage(null));
			}
		} finally {
			fm.close();
			if (!keepGenerated)
				javaFile.delete();
		}
		if (!ok) {
			cfd.sources = null;
			throw new JspException(msg.toString());
		}
		Files.move(new File(dir, className + ".class").toPath(), new File(outputDir, cfd.base + ".class").toPath(), StandardCopyOption.REPLACE_EXISTING);
		cfd.stamps = new long[page.sources.size()];
		for (int i = 0; i < cfd.stamps.length; i++)
			cfd.stamps[i] = ((Long) page.stamps.elementAt(i)).longValue();
		cfd.sources = (File[]) page.sources.toArray(new File[0]);
	}

	/** The JSP file and line of a generated line, from the nearest marker above it. */
	static String where(String[] lines, long g) {
		for (int i = (int) g - 2; i >= 0 && i < lines.length; i--)
			if (lines[i].startsWith(MARK)) {
				String[] p = lines[i].substring(MARK.length()).split(" ", 2);
				return p[1] + ":" + (Integer.parseInt(p[0]) + g - 2 - i);
			}
		return "generated line " + g;
	}

	/** The running class path, the web app's, and where the servlet API and the JSP runtime come from. */
	static String classPath(ServletContext context) {
		StringBuffer cp = new StringBuffer(System.getProperty("java.class.path", ""));
		Object app = context == null ? null : context.getAttribute("com.ibm.websphere.servlet.application.classpath");
		if (app != null)
			cp.append(File.pathSeparator).append(app);
		Class[] own = { HttpJspBase.class, HttpJspPage.class, Servlet.class };
		for (int i = 0; i < own.length; i++) {
			try {
				cp.append(File.pathSeparator).append(new File(own[i].getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
			} catch (Exception e) {
				// no code source: the class path above has to do
			}
		}
		return cp.toString();
	}

	/** One page being translated, with the files it includes. */
	static class Page
	{
		private static final Pattern NAME = Pattern.compile("\\s*(\\w+)");
		private static final Pattern ATTR = Pattern.compile("(\\w+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");

		String root;
		String encoding;
		Vector sources = new Vector();
		Vector stamps = new Vector();
		Stack including = new Stack();
		Vector imports = new Vector();
		StringBuffer decls = new StringBuffer();
		StringBuffer body = new StringBuffer();
		String contentType = "text/html;charset=ISO-8859-1";
		String errorPage = null;
		boolean isErrorPage = false;
		boolean session = true;
		int buffer = 8192;
		boolean autoFlush = true;

		Page(String root, String encoding) {
			this.root = root;
			this.encoding = encoding;
		}

		void translate(File file) throws JspException, IOException {
			if (including.contains(file))
				throw new JspException(file + " includes itself");
			if (!file.isFile())
				throw new JspException("JSP file not found: " + file);
			sources.addElement(file);
			stamps.addElement(new Long(file.lastModified()));
			including.push(file);
			String text = new String(Files.readAllBytes(file.toPath()), encoding);
			int pos = 0;
			while (pos < text.length()) {
				int start = text.indexOf("<%", pos);
				if (start < 0)
					start = text.length();
				template(text.substring(pos, start));
				if (start == text.length())
					break;
				boolean comment = text.startsWith("<%--", start);
				int end = text.indexOf(comment ? "--%>" : "%>", start + 2);
				String at = file.getPath() + ":" + line(text, start);
				if (end < 0)
					throw new JspException(at + ": " + (comment ? "<%--" : "<%") + " is not closed");
				pos = end + (comment ? 4 : 2);
				if (comment)
					continue;
				char kind = text.charAt(start + 2);
				String mark = MARK + line(text, start) + " " + file.getPath() + "\n";
				if (kind == '@')
					directive(text.substring(start + 3, end), file, at);
				else if (kind == '!')
					decls.append(mark).append(script(text.substring(start + 3, end))).append("\n");
				else if (kind == '=')
					body.append(mark).append("out.print(").append(script(text.substring(start + 3, end))).append(");\n");
				else
					body.append(mark).append(script(text.substring(start + 2, end))).append("\n");
			}
			including.pop();
		}

		private static int line(String text, int pos) {
			int n = 1;
			for (int i = text.indexOf('\n'); i >= 0 && i < pos; i = text.indexOf('\n', i + 1))
				n++;
			return n;
		}

		private static String script(String code) {
			return code.replace("%\\>", "%>");
		}

		private void template(String text) {
			text = text.replace("<\\%", "<%");
			for (int i = 0; i < text.length(); i += 4000)
				body.append("out.write(").append(literal(text.substring(i, Math.min(text.length(), i + 4000)))).append(");\n");
		}

		static String literal(String s) {
			StringBuffer sb = new StringBuffer("\"");
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '"' || c == '\\')
					sb.append('\\').append(c);
				else if (c == '\n')
					sb.append("\\n");
				else if (c == '\r')
					sb.append("\\r");
				else if (c == '\t')
					sb.append("\\t");
				else if (c < 0x20)
					sb.append('\\').append(Integer.toOctalString(c + 01000).substring(1));
				else
					sb.append(c);
			}
			return sb.append('"').toString();
		}

		private void directive(String text, File file, String at) throws JspException, IOException {
			Matcher m = NAME.matcher(text);
			if (!m.lookingAt())
				throw new JspException(at + ": directive without a name");
			String name = m.group(1);
			m = ATTR.matcher(text.substring(m.end()));
			while (m.find()) {
				String attr = m.group(1);
				String value = m.group(3) != null ? m.group(3) : m.group(4);
				if (name.equals("include") && attr.equals("file"))
					translate(value.startsWith("/") ? new File(root, value.substring(1)) : new File(file.getParentFile(), value));
				else if (!name.equals("page"))
					throw new JspException(at + ": directive " + name + " " + attr + " is not supported");
				else if (attr.equals("import")) {
					String[] names = value.split(",");
					for (int i = 0; i < names.length; i++)
						if (names[i].trim().length() > 0)
							imports.addElement(names[i].trim());
				} else if (attr.equals("contentType"))
					contentType = value;
				else if (attr.equals("errorPage"))
					errorPage = value;
				else if (attr.equals("isErrorPage"))
					isErrorPage = value.equalsIgnoreCase("true");
				else if (attr.equals("session"))
					session = value.equalsIgnoreCase("true");
				else if (attr.equals("autoFlush"))
					autoFlush = value.equalsIgnoreCase("true");
				else if (attr.equals("buffer")) {
					try {
						buffer = value.equalsIgnoreCase("none") ? 0 : 1024 * Integer.parseInt(value.toLowerCase().replace("kb", "").trim());
					} catch (NumberFormatException e) {
						throw new JspException(at + ": bad buffer size " + value);
					}
				} else if (!(attr.equals("language") && value.equals("java")))
					throw new JspException(at + ": page attribute " + attr + "=\"" + value + "\" is not supported");
			}
		}

		String source(String className) {
			StringBuffer s = new StringBuffer("package " + PACKAGE + ";\n\n");
			s.append("import javax.servlet.*;\nimport javax.servlet.http.*;\nimport javax.servlet.jsp.*;\n");
			for (int i = 0; i < imports.size(); i++)
				s.append("import ").append(imports.elementAt(i)).append(";\n");
			s.append("\npublic class ").append(className).append(" extends com.sun.jsp.runtime.HttpJspBase {\n");
			s.append(decls);
			s.append("\npublic void _jspService(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException {\n");
			s.append("JspFactory _jspxFactory = JspFactory.getDefaultFactory();\nPageContext pageContext = null;\n");
			s.append("HttpSession session = null;\nServletContext application = null;\nServletConfig config = null;\n");
			s.append("JspWriter out = null;\nObject page = this;\n");
			if (isErrorPage) {
				// a page forwarded to by JspServlet gets the exception here, one named in the
				// web app's error pages gets the WebApp's error report
				s.append("Throwable exception = (Throwable) request.getAttribute(PageContext.EXCEPTION);\n");
				s.append("if (exception == null && request.getAttribute(\"ErrorReport\") instanceof Throwable) exception = (Throwable) request.getAttribute(\"ErrorReport\");\n");
			}
			s.append("try {\nresponse.setContentType(").append(literal(contentType)).append(");\n");
			s.append("pageContext = _jspxFactory.getPageContext(this, request, response, ").append(errorPage == null ? "null" : literal(errorPage));
			s.append(", ").append(session).append(", ").append(buffer).append(", ").append(autoFlush).append(");\n");
			s.append("application = pageContext.getServletContext();\nconfig = pageContext.getServletConfig();\n");
			s.append("session = pageContext.getSession();\nout = pageContext.getOut();\n");
			s.append(body);
			s.append("} catch (Exception _jspxEx) {\nif (out != null) out.clearBuffer();\n");
			s.append("if (pageContext == null) throw new ServletException(_jspxEx);\npageContext.handlePageException(_jspxEx);\n");
			s.append("} finally {\n_jspxFactory.releasePageContext(pageContext);\n}\n}\n}\n");
			return s.toString();
		}
	}
}
