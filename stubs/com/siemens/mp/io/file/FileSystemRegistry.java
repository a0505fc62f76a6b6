/*
 * Stand-in for the Siemens phone's disk list: each folder under the phone folder
 * (system property com.siemens.mp.io.file.root) is a disk, folder "0" being "0:/".
 */
package com.siemens.mp.io.file;

import java.io.File;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

public final class FileSystemRegistry {
    private FileSystemRegistry() {
    }

    public static Enumeration listRoots() {
        Vector roots = new Vector();
        String[] names = FileConnection.phoneRoot().list();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                if (new File(FileConnection.phoneRoot(), name).isDirectory()) {
                    roots.addElement(name + ":/");
                }
            }
        }
        return roots.elements();
    }
}
