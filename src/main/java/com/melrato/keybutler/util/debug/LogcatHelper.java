/*
 * Runs logcat once in dump mode with the filter text and returns everything it printed as one
 * string. Returns null if the command cannot be started or its output cannot be read.
 */
package com.melrato.keybutler.util.debug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import nfc.api.general_fun.LogException;

public class LogcatHelper {

    private LogcatHelper() { }

    public static String getLog(String filterText) {
        BufferedReader reader;
        String line;
        StringBuilder result = new StringBuilder(); // log

        try {
            Process process = Runtime.getRuntime().exec("logcat -d \"" + filterText + "\"");
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            while ((line = reader.readLine()) != null) {
                // readLine strips line endings, so the dumped lines are joined with no separator.
                result.append(line);
            }
        } catch (IOException e) {
            new LogException(e);
            return null;
        }

        return result.toString();
    }
}
