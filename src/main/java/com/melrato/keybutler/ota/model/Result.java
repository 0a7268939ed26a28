package com.melrato.keybutler.ota.model;

/**
 * Outcome of an action. Constants carry no explicit code, so only their names and declaration
 * order tell them apart.
 */
public enum Result {
    /**
     * Everything OK. The action is successful.
     */
    SUCCESS,

    /**
     * Unexpected action detected. This action is usually initiated by the system. The action will be aborted without notifying the user.
     */
    ABORT_ACTION,

    /**
     * The data to do the operation from user input is invalid
     */
    REQUEST_DATA_INVALID,

    /**
     * Cannot get response from the server.
     */
    CONNECTION_FAILED,

    /**
     * The server may have some errors.
     */
    SERVER_CRASHED,

    /**
     * The user account is recognized by server as a ghost.
     */
    BECOME_GHOST,

    /**
     * The user sign up without password, but the sign in requires password.
     */
    SIGN_UP_NO_PASSWORD,
    WRITING_FAILED,
    JPUSH,
    DelGateway,
    /**
     * Reach the limitation of this user on this server.
     */
    TOO_MANY_REQUEST,
}
