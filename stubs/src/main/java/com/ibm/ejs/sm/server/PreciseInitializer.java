/*
 * Stand-in for the admin server's hook for a second performance-monitoring agent
 * (com.ibm.ejs.sm.server): when installed, preciseClass rewrites each loaded class file. No agent
 * here, so preciseClass stays null.
 */
package com.ibm.ejs.sm.server;

public class PreciseInitializer
{
	public static WilyInitializer.Preprocessor preciseClass = null;
	public static int jsp10Counter = 0;
	public static int jsp091Counter = 0;
	public static int reusableCounter = 0;
}
