/*
 * Stand-in for the one ads SDK member the provider calls: g.a(File) removes a deleted pack's
 * directory with everything in it, and does nothing where there is none.
 */
package com.facebook.ads;

import java.io.File;

public class g {
    public static void a(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                a(child);
            }
        }
        file.delete();
    }
}
