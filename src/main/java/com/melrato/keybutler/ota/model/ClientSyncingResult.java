package com.melrato.keybutler.ota.model;

/**
 * Reply of /api/client/sync/: the clients the server still holds active for the lock.
 */
public class ClientSyncingResult {
    public Client[] active_clients = new Client[0];
}
