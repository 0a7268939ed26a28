package com.melrato.quaretor.backup;

/**
 * Marks a backup model that BackupUploader may upload to be created on the server, or updated when it already holds it.
 */
public interface CreateOrUpdatable {
}
