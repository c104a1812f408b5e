package com.ibm.ejs.ras;

/**
 * One named element of the trace specification ("name=level=enabled"), as Tr reads it.
 */
public class TraceElement
{
    final String pattern;
    final String level;
    final boolean enabled;

    public TraceElement(String spec) {
        String[] parts = spec.trim().split("=");
        pattern = parts[0];
        level = parts.length > 1 ? parts[1] : "all";
        enabled = parts.length < 3 || !parts[2].equals("disabled");
    }

    /** Does this element name the component, by class name (a trailing * matches a prefix) or by group? */
    boolean matches(TraceComponent tc) {
        if (pattern.equals("*")) return true;
        if (pattern.endsWith("*")) return tc.getName().startsWith(pattern.substring(0, pattern.length() - 1));
        return pattern.equals(tc.getName()) || pattern.equals(tc.getGroup());
    }

    void apply(TraceComponent tc) {
        if (!matches(tc)) return;
        boolean all = level.equals("all");
        if (all || level.equals("entryExit")) tc.entryEnabled = enabled;
        if (all || level.equals("debug")) tc.debugEnabled = enabled;
        if (all || level.equals("event")) tc.eventEnabled = enabled;
    }
}
