package com.ibm.servlet.personalization.sessiontracking;

import java.io.Serializable;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/** A session attribute that records its binding events, in this JVM, as "bound:id unbound:id ". */
public class RecordingListener implements HttpSessionBindingListener, Serializable
{
    public static final StringBuffer EVENTS = new StringBuffer();

    public void valueBound(HttpSessionBindingEvent e) {
        EVENTS.append("bound:").append(e.getSession().getId()).append(' ');
    }

    public void valueUnbound(HttpSessionBindingEvent e) {
        EVENTS.append("unbound:").append(e.getSession().getId()).append(' ');
    }
}
