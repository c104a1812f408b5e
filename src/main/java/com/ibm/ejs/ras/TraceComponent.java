package com.ibm.ejs.ras;

/**
 * The trace handle of one registered class: its name, its group and the levels turned on for it
 * by the trace specification (see Tr).
 */
public class TraceComponent
{
    private final String name;
    private final String group;
    private final String bundle;
    boolean entryEnabled;
    boolean debugEnabled;
    boolean eventEnabled;

    TraceComponent(String name, String group, String bundle) {
        this.name = name;
        this.group = group;
        this.bundle = bundle;
    }

    public String getName() { return name; }
    public String getGroup() { return group; }
    public String getResourceBundleName() { return bundle; }
    public boolean isEntryEnabled() { return entryEnabled; }
    public boolean isDebugEnabled() { return debugEnabled; }
    public boolean isEventEnabled() { return eventEnabled; }
}
