/*
 * Declares an empty public class that holds no fields and no methods.
 */
package com.melrato.quaretor.data_handle.ble_protocal;

public class ble_Sync {
}
