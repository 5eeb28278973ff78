/*
 * Debugging helpers that print messages and call stacks to standard error, format bytes as hex,
 * create a file's parent directories, match simple '*' patterns and take the last segment of a
 * path.
 */
package com.welmelix.widevinelibrary;

import java.io.File;

class DebugUtils {
    public static void printCallStack() {
        try {
            StackTraceElement[] st = Thread.currentThread().getStackTrace();

            if (st == null)
                return;
            if (st.length == 0)
                return;

            int ix = 0;
            for (StackTraceElement ste : st) {
                // Skips only the second stack entry; every other frame, the first included, is
                // printed.
                if (ix++ == 1)
                    continue;
                System.err.println(ste.toString());
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public static void logError(String message) {
        System.err.println(message);

        try {
            StackTraceElement[] st = Thread.currentThread().getStackTrace();
            if (st == null)
                return;
            if (st.length == 0)
                return;

            int ix = 0;
            for (StackTraceElement ste : st) {
                if (ix++ == 1)
                    continue;
                System.err.println(ste.toString());
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each byte prints as two uppercase hex digits and a space, with negative bytes shown
     * unsigned, so {0x0A, -1} gives "0A FF " with a trailing space.
     */
    public static String toHexStringWithSpaces(byte[] array) {
        String res = "";
        for (int ii = 0; ii < array.length; ++ii) {
            res += String.format("%02X ", array[ii]);
        }
        return res;
    }

    /**
     * Returns false only when the file has no parent; otherwise it creates any missing directories
     * and returns true.
     */
    public static boolean createParentDirectories(File file) {
        File parent = file.getParentFile();
        if (parent == null) return false;

        if (parent.exists()) {
            // The directory exists already
            return true;
        }

        if (!parent.exists()) {
            parent.mkdirs();
        }

        return true;
    }

    /**
     * Splits the pattern at '*' and finds each piece in order in what is left of str; for "abcdef"
     * and "a*d", "a" leaves "bcdef", then "d" leaves "ef", so it matches.
     */
    public static boolean matchesWildcardPattern(String str, String pattern) {
        // Returns false if str cannot be matched against the pattern
        // pattern: a string that includes '*' chars
        String[] sub = pattern.split("\\*");
        for (String substr : sub) {
            int ix = str.indexOf(substr);
            if (ix == -1)
                return false;
            str = str.substring(ix + substr.length());
        }
        return true;
    }

    /**
     * Backslashes become slashes first, so "C:\dir\a.mp4" gives "a.mp4"; split drops trailing
     * empty strings, so "a/b/" gives "b".
     */
    static public String getFileName(String uri)
    {
        String newuri = uri.replace('\\', '/');
        String[] tokens = newuri.split("/");

        if (tokens == null) return null;
        if (tokens.length < 1) return newuri;

        return tokens[tokens.length - 1];
    }
}
