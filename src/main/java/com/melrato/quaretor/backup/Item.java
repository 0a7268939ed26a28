package com.melrato.quaretor.backup;

/**
 * One entry of a backup upload (BackupUploader.mItems): the operation and the number the server's
 * BackupResult echoes back.
 */
public abstract class Item {
    public String op;
    public int num;
}
