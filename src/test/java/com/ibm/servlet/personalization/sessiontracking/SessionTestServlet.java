package com.ibm.servlet.personalization.sessiontracking;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import com.ibm.websphere.servlet.session.IBMSession;

/**
 * Test servlet of the "sessiontest" web app. Without "op" it counts requests in the session
 * attribute "count"; op=invalidate ends the session; op=listen binds a RecordingListener;
 * op=put stores a string of "size" characters under "name"; op=remove removes "name";
 * op=local stores an attribute that cannot be serialized; op=timeout sets the session's max
 * inactive interval to "s"; "url" is the link to encode; op=events prints the listener events seen in this JVM. Answers "id=.. count=.. new=.. local=.. cookie=.. url=.. link=.."
 * ("overflow" for the placeholder session of a full table).
 */
public class SessionTestServlet extends HttpServlet
{
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.setContentType("text/plain");
        PrintWriter out = resp.getWriter();
        String op = req.getParameter("op");
        if ("events".equals(op)) {
            out.print(RecordingListener.EVENTS);
            return;
        }
        HttpSession s = req.getSession(true);
        if (((IBMSession) s).isOverflow()) {
            out.print("overflow");
            return;
        }
        if ("invalidate".equals(op)) {
            s.invalidate();
            out.print("invalidated");
            return;
        }
        if ("listen".equals(op))
            s.putValue("listener", new RecordingListener());
        else if ("put".equals(op))
            s.putValue(req.getParameter("name"), new String(new char[Integer.parseInt(req.getParameter("size"))]).replace('\0', 'x'));
        else if ("remove".equals(op))
            s.removeValue(req.getParameter("name"));
        else if ("local".equals(op))
            s.putValue("local", new Object()); // not serializable: kept in memory only
        else if ("timeout".equals(op))
            s.setMaxInactiveInterval(Integer.parseInt(req.getParameter("s")));
        Integer count = (Integer) s.getValue("count");
        count = new Integer(count == null ? 1 : count.intValue() + 1);
        s.putValue("count", count);
        out.print("id=" + s.getId() + " count=" + count + " new=" + s.isNew()
                + " local=" + (s.getValue("local") != null) + " cookie=" + req.isRequestedSessionIdFromCookie() + " url=" + req.isRequestedSessionIdFromURL()
                + " link=" + resp.encodeURL(req.getParameter("url") != null ? req.getParameter("url") : "/sessiontest/counter"));
    }
}
