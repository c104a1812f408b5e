/*
 * Echoes a request back as plain text; doGet and doPost both end in echo, and doPost first reads
 * the whole request body so it can be printed too.
 */
package examples;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers in plain text with the method, the "msg" parameter, the "X-Echo" header and, for a
 * POST, the request body.
 */
public class EchoServlet extends HttpServlet
{
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// A null body makes echo leave out the body line.
		echo(req, resp, null);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		StringBuffer body = new StringBuffer();
		InputStream in = req.getInputStream();
		byte[] buf = new byte[1024];
		int n;
		// Reads until end of stream in 1024-byte chunks; ISO-8859-1 maps each byte to one char, so
		// a chunk boundary never splits a character.
		while ((n = in.read(buf)) != -1)
			body.append(new String(buf, 0, n, "ISO-8859-1"));
		echo(req, resp, body.toString());
	}

	private void echo(HttpServletRequest req, HttpServletResponse resp, String body) throws IOException {
		resp.setContentType("text/plain");
		PrintWriter out = resp.getWriter();
		out.println("method: " + req.getMethod());
		out.println("msg: " + req.getParameter("msg"));
		out.println("X-Echo: " + req.getHeader("X-Echo"));
		if (body != null)
			out.println("body: " + body);
		out.close();
	}
}
