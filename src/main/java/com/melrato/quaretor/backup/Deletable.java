package com.melrato.quaretor.backup;

/**
 * Marks a backup model that BackupUploader may upload to be deleted from the server.
 */
public interface Deletable {
}
