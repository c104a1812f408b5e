package com.ibm.servlet.engine.oselistener.api;

/**
 * The front end (web server plug-in instance) a native connection arrives from.
 */
public interface ServerEntry {

    /** True if the front end may run several requests at once on this engine. */
    public boolean isThreadSafe();
}
