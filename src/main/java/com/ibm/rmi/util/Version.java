package com.ibm.rmi.util;

/**
 * The version of a given build is accessible both as a static string value in
 * the com.ibm.rmi.util.Version class and through an API.
 */
public class Version
{
    public static final String PROJECT_NAME = "IBM Java ORB";
	public static final String BUILD = "c390_x122-20011213was";
	public static final String FULL = PROJECT_NAME + " build " + BUILD;
	/**
	 * Evaluates to "12(0xc):5"; the method call keeps this and MAIN from being compile-time
	 * constants.
	 */
	public static final String PARTNER_VERSION = "12(0x" + Integer.toHexString(12) + "):" + 5;
    public static final String MAIN = FULL + " version " + PARTNER_VERSION;
    	
	/**
	 * Returns FULL, without the partner version that MAIN appends.
	 */
	public static String asString() { 
        return FULL;
    }   
    
    public static void main(String[] args) {
    	System.out.println(MAIN);
    }	 
}
