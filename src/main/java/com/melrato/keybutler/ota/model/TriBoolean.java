/*
 * Three-state flag stored as integer backup codes. fromBackup returns the constant whose code
 * matches, so 2 gives FALSE, and any code other than 0, 1 or 2 gives null.
 */
package com.melrato.keybutler.ota.model;

public enum TriBoolean {
    TRUE(1),
    FALSE(2),
    OTHER(0);


    public int backupCode;

    private TriBoolean(int code) {
        backupCode = code;
    }

    public static TriBoolean fromBackup(int code) {
        for (TriBoolean b : TriBoolean.values()) {
            if (b.backupCode == code) {
                return b;
            }
        }
        return null;
    }
}
