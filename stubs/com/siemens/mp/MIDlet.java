/*
 * Stand-in for the Siemens phone's command line: element 1 is the file that the
 * phone opened the MIDlet with, taken from the system property
 * com.siemens.mp.commandline (none when it is not set).
 */
package com.siemens.mp;

public final class MIDlet {
    private MIDlet() {
    }

    public static String[] getCommandLine() {
        String file = System.getProperty("com.siemens.mp.commandline");
        return file == null ? new String[] { "" } : new String[] { "", file };
    }
}
