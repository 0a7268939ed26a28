/*
 * Outcome of confirming a client: his yes or no, unregistered, or OTHER.
 */
package com.melrato.keybutler.ota.model;

public enum ConfirmClientResult {
    CLIENT_REPLY_THAT_HE_IS_CLIENT,
    CLIENT_REPLY_THAT_HE_IS_NOT_CLIENT,
    SERVER_REPLY_THAT_HE_IS_NOT_REGISTERED,
    OTHER
}
