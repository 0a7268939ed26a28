package com.melrato.quaretor.backup;

import com.melrato.quaretor.backup.model.BPSAccount;
import com.melrato.quaretor.backup.model.BPSAdmin;
import com.melrato.quaretor.backup.model.BPSClient;
import com.melrato.quaretor.backup.model.BPSLock;

/**
 * A lock with its admin and, for a lock the user joined, the client, uploaded together as one
 * "createLock" item. client and client_account are null when the user is the lock's admin.
 */
public class LockItem extends Item {
    public BPSLock lock;
    public BPSAdmin admin;
    public BPSClient client;
    public BPSAccount admin_account;
    public BPSAccount client_account;

    public LockItem() {
        op = "createLock";
    }
}
