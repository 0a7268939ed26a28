package com.melrato.keybutler.ota.model;

/**
 * Category of an event: from the server, made on the phone, or from a Wi-Fi gateway.
 */
public enum EventType {
    OTA,
    LOCAL,
    WIFI
}
