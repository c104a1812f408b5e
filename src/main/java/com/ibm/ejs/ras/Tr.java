package com.ibm.ejs.ras;

import java.io.PrintStream;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Trace and messages. Every class registers a TraceComponent; entry, exit, debug and event are written
 * only when the trace specification turns them on for the component, audit, info, warning, error and
 * fatal always. Output goes to standard error.
 *
 * The specification comes from the system property "com.ibm.ejs.ras.trace": elements separated by ':',
 * each "name=level=enabled|disabled", name a class name, a prefix ending in '*', or a group name,
 * level one of all, entryExit, debug, event.
 */
public class Tr
{
    public static final String TRACE_PROPERTY = "com.ibm.ejs.ras.trace";

    private static final List components = new ArrayList();
    private static List elements = parse(System.getProperty(TRACE_PROPERTY));
    private static PrintStream out = System.err;

    public static TraceComponent register(String name) {
        return register(name, null, null);
    }

    public static TraceComponent register(String name, String group) {
        return register(name, group, null);
    }

    public static TraceComponent register(Class c, String group) {
        return register(c.getName(), group, null);
    }

    public static TraceComponent register(Class c, String group, String bundle) {
        return register(c.getName(), group, bundle);
    }

    public static synchronized TraceComponent register(String name, String group, String bundle) {
        TraceComponent tc = new TraceComponent(name, group, bundle);
        for (int i = 0; i < elements.size(); i++) ((TraceElement) elements.get(i)).apply(tc);
        components.add(tc);
        return tc;
    }

    /** Sets a new trace specification and applies it to every registered component. */
    public static synchronized void setTraceSpecification(String spec) {
        elements = parse(spec);
        for (int i = 0; i < components.size(); i++) {
            TraceComponent tc = (TraceComponent) components.get(i);
            tc.entryEnabled = tc.debugEnabled = tc.eventEnabled = false;
            for (int j = 0; j < elements.size(); j++) ((TraceElement) elements.get(j)).apply(tc);
        }
    }

    private static List parse(String spec) {
        List l = new ArrayList();
        if (spec != null)
            for (String s : spec.split(":"))
                if (s.trim().length() > 0) l.add(new TraceElement(s));
        return l;
    }

    public static void entry(TraceComponent tc, String m) { if (tc.isEntryEnabled()) write(tc, "> ", m, null); }
    public static void entry(TraceComponent tc, String m, Object o) { if (tc.isEntryEnabled()) write(tc, "> ", m, o); }
    public static void exit(TraceComponent tc, String m) { if (tc.isEntryEnabled()) write(tc, "< ", m, null); }
    public static void exit(TraceComponent tc, String m, Object o) { if (tc.isEntryEnabled()) write(tc, "< ", m, o); }
    public static void debug(TraceComponent tc, String m) { if (tc.isDebugEnabled()) write(tc, "D ", m, null); }
    public static void debug(TraceComponent tc, String m, Object o) { if (tc.isDebugEnabled()) write(tc, "D ", m, o); }
    public static void dump(TraceComponent tc, String m) { if (tc.isDebugEnabled()) write(tc, "D ", m, null); }
    public static void dump(TraceComponent tc, String m, Object o) { if (tc.isDebugEnabled()) write(tc, "D ", m, o); }
    public static void event(TraceComponent tc, String m) { if (tc.isEventEnabled()) write(tc, "E ", m, null); }
    public static void event(TraceComponent tc, String m, Object o) { if (tc.isEventEnabled()) write(tc, "E ", m, o); }
    public static void uncondEvent(TraceComponent tc, String m) { write(tc, "E ", m, null); }
    public static void uncondEvent(TraceComponent tc, String m, Object o) { write(tc, "E ", m, o); }
    public static void audit(TraceComponent tc, String m) { write(tc, "A ", m, null); }
    public static void audit(TraceComponent tc, String m, Object o) { write(tc, "A ", m, o); }
    public static void info(TraceComponent tc, String m) { write(tc, "I ", m, null); }
    public static void info(TraceComponent tc, String m, Object o) { write(tc, "I ", m, o); }
    public static void service(TraceComponent tc, String m) { write(tc, "I ", m, null); }
    public static void service(TraceComponent tc, String m, Object o) { write(tc, "I ", m, o); }
    public static void warning(TraceComponent tc, String m) { write(tc, "W ", m, null); }
    public static void warning(TraceComponent tc, String m, Object o) { write(tc, "W ", m, o); }
    public static void error(TraceComponent tc, String m) { write(tc, "E ", m, null); }
    public static void error(TraceComponent tc, String m, Object o) { write(tc, "E ", m, o); }
    public static void fatal(TraceComponent tc, String m) { write(tc, "F ", m, null); }
    public static void fatal(TraceComponent tc, String m, Object o) { write(tc, "F ", m, o); }

    /** The message text of a key: from the component's bundle if it has the key, else the key itself. */
    static String text(TraceComponent tc, String key) {
        if (tc.getResourceBundleName() != null && key != null) {
            try {
                return ResourceBundle.getBundle(tc.getResourceBundleName()).getString(key);
            } catch (MissingResourceException e) {
                // not in the bundle: the key is the text
            }
        }
        return key;
    }

    /** Formats a message with its parameters: an Object[] fills {0}.., any other object is appended. */
    static String format(TraceComponent tc, String m, Object o) {
        String text = text(tc, m);
        if (o instanceof Object[]) {
            Object[] args = (Object[]) o;
            if (text != null && text.indexOf('{') >= 0) {
                try {
                    return MessageFormat.format(text, args);
                } catch (IllegalArgumentException e) {
                    // not a pattern: list the parameters instead
                }
            }
            StringBuffer sb = new StringBuffer(String.valueOf(text));
            for (int i = 0; i < args.length; i++) sb.append(' ').append(args[i]);
            return sb.toString();
        }
        if (o == null) return text;
        if (text != null && text.indexOf("{0}") >= 0 && !(o instanceof Throwable))
            return MessageFormat.format(text, new Object[] { o });
        return text + " " + o;
    }

    private static void write(TraceComponent tc, String kind, String m, Object o) {
        String line = "[" + new SimpleDateFormat("yy.MM.dd HH:mm:ss:SSS").format(new Date()) + "] "
                + Thread.currentThread().getName() + " " + shortName(tc.getName()) + " " + kind + format(tc, m, o);
        synchronized (Tr.class) {
            out.println(line);
            if (o instanceof Throwable) ((Throwable) o).printStackTrace(out);
        }
    }

    private static String shortName(String name) {
        return name == null ? "" : name.substring(name.lastIndexOf('.') + 1);
    }
}
