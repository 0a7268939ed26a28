package com.melrato.quaretor.backup;

/**
 * The server's outcome for one uploaded item, matched by num. error or exception is set when the
 * item failed.
 */
public class BackupResult {
    public int num;
    public String error;
    public String exception;
}
