/*
 * Turns callbacks from the engine's application, servlet, invocation and error listener interfaces
 * into strings of the form who:event:name in a static list that tests search. One class serves two
 * registrations. An instance made from the listeners.* settings keeps who as 'settings', while
 * FromDescriptor sets 'descriptor' and adds itself to the web app's event source when the app adds
 * it as a bean. Only application start, servlet finish init, finish service and service error are
 * recorded; every other callback does nothing.
 */
package com.ibm.servlet.engine.webapp.dispatch;

import java.util.ArrayList;
import java.util.List;

import com.ibm.servlet.engine.webapp.WebApp;
import com.ibm.servlet.engine.webapp.WebAppBean;
import com.ibm.websphere.servlet.event.ApplicationEvent;
import com.ibm.websphere.servlet.event.ApplicationListener;
import com.ibm.websphere.servlet.event.ServletErrorEvent;
import com.ibm.websphere.servlet.event.ServletErrorListener;
import com.ibm.websphere.servlet.event.ServletEvent;
import com.ibm.websphere.servlet.event.ServletInvocationEvent;
import com.ibm.websphere.servlet.event.ServletInvocationListener;
import com.ibm.websphere.servlet.event.ServletListener;

/**
 * Records "who:event:servlet" for the events it gets. Registered through the listeners.* settings
 * (this class) and from the web app descriptor (FromDescriptor, an attribute bean that registers itself).
 */
public class RecordingListener implements ApplicationListener, ServletListener, ServletInvocationListener, ServletErrorListener
{
    /**
     * Writes lock on the list itself. The list is never cleared, so it accumulates events from
     * every test in the JVM.
     */
    public static final List<String> EVENTS = new ArrayList<String>();

    /**
     * Overridden only by FromDescriptor's constructor.
     */
    String who = "settings";

    public static class FromDescriptor extends RecordingListener implements WebAppBean {
        public FromDescriptor() {
            who = "descriptor";
        }

        public void beanAddedToWebApp(WebApp app, String name) {
            // The same instance goes to all four listener kinds, so the descriptor listener sees
            // the same events as the settings one.
            app.getServletContextEventSource().addApplicationListener(this);
            app.getServletContextEventSource().addServletListener(this);
            app.getServletContextEventSource().addServletInvocationListener(this);
            app.getServletContextEventSource().addServletErrorListener(this);
        }

        public void beanRemovedFromWebApp(WebApp app) {
        }
    }

    /**
     * For example, the settings listener at the end of a service of servlet target adds
     * 'settings:service:target'.
     */
    private void record(String event, Object servlet) {
        synchronized (EVENTS) {
            EVENTS.add(who + ":" + event + ":" + servlet);
        }
    }

    /**
     * Casts the event's servlet context to WebApp to get the web app name, giving for example
     * 'descriptor:start:dispatch'.
     */
    public void onApplicationStart(ApplicationEvent e) { record("start", ((WebApp) e.getServletContext()).getWebAppName()); }
    public void onApplicationEnd(ApplicationEvent e) { }
    public void onApplicationAvailableForService(ApplicationEvent e) { }
    public void onApplicationUnavailableForService(ApplicationEvent e) { }
    public void onServletStartInit(ServletEvent e) { }
    public void onServletFinishInit(ServletEvent e) { record("init", e.getServletName()); }
    public void onServletStartDestroy(ServletEvent e) { }
    public void onServletFinishDestroy(ServletEvent e) { }
    public void onServletAvailableForService(ServletEvent e) { }
    public void onServletUnavailableForService(ServletEvent e) { }
    public void onServletUnloaded(ServletEvent e) { }
    public void onServletStartService(ServletInvocationEvent e) { }
    public void onServletFinishService(ServletInvocationEvent e) { record("service", e.getServletName()); }
    public void onServletInitError(ServletErrorEvent e) { }
    public void onServletServiceError(ServletErrorEvent e) { record("error", e.getServletName()); }
    public void onServletServiceDenied(ServletErrorEvent e) { }
    public void onServletDestroyError(ServletErrorEvent e) { }
}
