package com.melrato.keybutler.ota.model;

/**
 * Error reported by the lock's own protocol, carried by an event next to its BleErrorType.
 */
public enum OdinErrorType {
    Unknown
}
