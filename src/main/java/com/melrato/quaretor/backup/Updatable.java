package com.melrato.quaretor.backup;

/**
 * Marks a backup model that BackupUploader may upload to be updated on the server.
 */
public interface Updatable {
}
