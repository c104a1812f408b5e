package examples;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers in plain text with the "name" parameter and how often it has run. Its output is cached
 * by its policy in properties/servletcache.xml when the engine's dynamic cache is on, so the
 * count only rises when the servlet really runs.
 */
public class CounterServlet extends HttpServlet
{
	private int runs = 0;

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		int run;
		synchronized (this) {
			run = ++runs;
		}
		resp.setContentType("text/plain");
		PrintWriter out = resp.getWriter();
		out.println("name " + req.getParameter("name") + ", run " + run);
		out.close();
	}
}
