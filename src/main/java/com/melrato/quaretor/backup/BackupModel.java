package com.melrato.quaretor.backup;

/**
 * Marker base class with no members; it only selects which array types BackupDownloader fetches.
 */
public class BackupModel {

    // models extend this class will auto-download from server when sign in.

    // if a field going to download, it's class should be extended this class
    // and add an array-typed field of it in BackupDownloader

    // if a field going to upload, it's class should implement CreateOrUpdatable

}
