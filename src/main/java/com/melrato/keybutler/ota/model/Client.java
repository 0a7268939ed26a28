package com.melrato.keybutler.ota.model;

import com.melrato.keybutler.util.Bytes;

/**
 * A client of a lock, as /api/client/ lists it: the server's id and the client's account.
 */
public class Client {
    public int id;
    public String account_uuid;
    public String account_email;

    /**
     * The account uuid is the FID in hex. Null when the server sends no uuid.
     */
    public byte[] FID() {
        return account_uuid == null ? null : Bytes.toByteArray(account_uuid);
    }

    public String email() {
        return account_email;
    }
}
