/*
 * Stand-in for the admin server's hook for a performance-monitoring agent (com.ibm.ejs.sm.server):
 * when the agent is installed, wilyClass rewrites each loaded class file. No agent here, so
 * wilyClass stays null; the counters count the classes it rewrote.
 */
package com.ibm.ejs.sm.server;

public class WilyInitializer
{
	public interface Preprocessor
	{
		byte[] preprocess(String className, byte[] classBytes);
	}

	public static Preprocessor wilyClass = null;
	public static int jsp10Counter = 0;
	public static int jsp091Counter = 0;
	public static int reusableCounter = 0;
}
