/*
 * One servlet class mapped under several servlet names; service branches on getServletName, so
 * each mapping has its own behaviour. The behaviours are forwarding, sending 404, throwing,
 * writing text of a filtered content type, reading the body, uppercasing, and the target, include,
 * named and error-page outputs that the dispatch tests compare. A name matching no branch gets an
 * empty body.
 */
package com.ibm.servlet.engine.webapp.dispatch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The servlets of the test web apps; each acts by its servlet name. */
public class TestServlet extends HttpServlet
{
    /** Has an exception-type error page in dispatch.webapp. */
    public static class PageException extends RuntimeException {
        public PageException(String msg) {
            super(msg);
        }
    }

    protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        String name = getServletName();
        ServletContext ctx = getServletContext();
        if (name.equals("forward")) {
            // Set before the forward so that the target can print it; this servlet writes nothing
            // itself.
            req.setAttribute("from", "forward");
            ctx.getRequestDispatcher("/target").forward(req, res);
            return;
        }
        if (name.equals("missing")) {
            res.sendError(404);
            return;
        }
        if (name.equals("throw")) {
            // t=page throws PageException, which has its own error page; any other request throws
            // IllegalStateException and gets the default report.
            if ("page".equals(req.getParameter("t")))
                throw new PageException("to the page");
            throw new IllegalStateException("boom");
        }
        if (name.equals("lower")) {
            res.setContentType("text/x-lower");
            res.getWriter().print("filtered text");
            return;
        }
        if (name.equals("reader")) {
            // The body is read before any getParameter call, so a form body is not parsed into
            // parameters and q comes only from the query string.
            String line = req.getReader().readLine();
            res.getWriter().print(line + " " + req.getParameter("q"));
            return;
        }
        if (name.equals("upper")) {
            // Expects a body with at least one line; on an empty body line is null.
            String line = new BufferedReader(req.getReader()).readLine();
            res.setContentType("text/plain");
            res.getWriter().print(line.toUpperCase());
            return;
        }
        // Fetched before the branches below, so the include branches write through the same writer
        // as the included output.
        PrintWriter out = res.getWriter();
        if (name.equals("target")) {
            out.print("target " + req.getServletPath() + " from " + req.getAttribute("from"));
        } else if (name.equals("include")) {
            out.print("[");
            // Flushing before each include puts the bracket and the bar into the response ahead of
            // the included content, giving for example "[jsp 2|static]".
            out.flush();
            ctx.getRequestDispatcher("/page.jsp").include(req, res);
            out.print("|");
            out.flush();
            ctx.getRequestDispatcher("/static.html").include(req, res);
            // Printed after both includes, so it shows the attributes as they are once the
            // includes have returned.
            out.print("] after: " + req.getAttribute("javax.servlet.include.request_uri") + " " + req.getServletPath());
        } else if (name.equals("named")) {
            out.print("named ");
            out.flush();
            ctx.getNamedDispatcher("target").include(req, res);
            // A name with no servlet gives a null dispatcher, which prints as "null".
            out.print(" unknown " + ctx.getNamedDispatcher("nosuch"));
        } else if (name.equals("errorpage")) {
            // Attributes the engine sets when it dispatches to an error page, for example "error
            // page 404 null".
            out.print("error page " + req.getAttribute("javax.servlet.error.status_code") + " "
                    + req.getAttribute("javax.servlet.error.message"));
        }
    }
}
