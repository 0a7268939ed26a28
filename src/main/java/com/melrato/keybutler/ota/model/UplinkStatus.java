/*
 * Status codes 0 to 9 carried in the status byte of an uplink frame. getByNumber scans the
 * constants in order and returns the one with the same number, so 7 gives FIDNotFound, while 10 or
 * any negative value gives null.
 */
package com.melrato.keybutler.ota.model;

public enum UplinkStatus {
    OK(0),
    DataFormatError(1),
    DataIntegrityError(2),
    RollNumberExpired(3),
    SeqNumberExpired(4),
    AddPasswordNoEntry(5),
    AddPasswordFIDCollision(6),
    FIDNotFound(7),
    AddPasswordUnsopportedLength(8),
    AddPasswordDuplicate(9);

    private UplinkStatus(int n) {
        number = n;
    }

    public int number;

    public static UplinkStatus getByNumber(int number) {
        for (UplinkStatus status : UplinkStatus.values()) {
            if (status.number == number) {
                return status;
            }
        }
        return null;
    }
}
