/*
 * Keeps a request's operation private as server text and exposes it only as a WIFIOperation
 * through its getter and setter, beside public number fields.
 */
package com.melrato.quaretor.backup.model;

import com.melrato.quaretor.backup.BackupModel;
import com.melrato.quaretor.backup.CreateOrUpdatable;
import com.melrato.keybutler.ota.model.WIFIOperation;

public class WIFIRequest extends BackupModel implements CreateOrUpdatable {

    public String DID;

    public int serial;

    public int target;

    private String operation;

    public int seq;

    public int roll;

    public int start_date;

    public int end_date;

    public int status;

    /**
     * Converts on every call via WIFIOperation.fromServerOp, so no enum value is cached.
     */
    public WIFIOperation getOperation() {
        return WIFIOperation.fromServerOp(operation);
    }

    public void setOperation(WIFIOperation operation) {
        // A null argument throws NullPointerException, since serverOp is read from it.
        this.operation = operation.serverOp;
    }
}
