/*
 * Captures what Version.main prints to System.out and compares the trimmed text with Version.FULL
 * followed by the version stamp.
 */
package com.ibm.rmi.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class VersionTest
{
    @Test
    public void mainPrintsTheVersionStamp() {
        PrintStream old = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            Version.main(new String[0]);
        } finally {
            // Restoring System.out in finally keeps later tests printing normally even if main
            // throws.
            System.setOut(old);
        }
        assertEquals(Version.FULL + " version 12(0xc):5", bytes.toString().trim());
    }
}
