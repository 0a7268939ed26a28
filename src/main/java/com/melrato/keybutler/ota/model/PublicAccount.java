package com.melrato.keybutler.ota.model;

/**
 * Public part of an account, as /api/account/search/ returns it (AccountApi).
 */
public class PublicAccount {
    public String email;
    public String FID;
    public String username;
    public boolean customPassword;
    public byte[] publicKey;
    public int start_version;
    public int end_version;
}
