/*
 * Plain mutable holder for an account's identity, public key, token, access key and backup flag.
 */
package com.melrato.keybutler.ota.model;

public class PrivateAccount {
    public String uuid;
    public String app_username;
    public String email;
    public int login_number;
    public String publicKey;
    public String token;
    public boolean backup;
    public String access_key;
}
