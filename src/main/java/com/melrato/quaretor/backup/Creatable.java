package com.melrato.quaretor.backup;

/**
 * Marks a backup model that BackupUploader may upload to be created on the server.
 */
public interface Creatable {
}
