package com.ibm.servlet.dynacache.remote;

import com.ibm.websphere.servlet.cache.DynamicCacheAccessor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A page naming the engine (its server id) that rendered it and how often it ran for its item; at /invalidate
 * it invalidates the cache entry "id" or the template "template" of its engine's cache.
 */
public class RemoteTestServlet extends HttpServlet
{
    private final Map<String, Integer> runs = new HashMap<String, Integer>();

    protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
        res.setContentType("text/plain");
        if (req.getServletPath().equals("/invalidate")) {
            if (req.getParameter("id") != null)
                DynamicCacheAccessor.getCache().invalidateById(req.getParameter("id"), true);
            if (req.getParameter("template") != null)
                DynamicCacheAccessor.getCache().invalidateByTemplate(req.getParameter("template"), true);
            res.getWriter().print("invalidated");
            return;
        }
        String item = req.getParameter("item");
        int run;
        synchronized (runs) {
            run = runs.containsKey(item) ? runs.get(item) + 1 : 1;
            runs.put(item, run);
        }
        res.getWriter().print("server " + System.getProperty("com.ibm.ws.runtime.serverId") + " item " + item + " run " + run);
    }
}
