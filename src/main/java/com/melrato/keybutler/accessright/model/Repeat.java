/*
 * Four repeat choices, from no repeat up to monthly, in this order.
 */
package com.melrato.keybutler.accessright.model;

public enum Repeat {
    NEVER, DAILY, WEEKLY, MONTHLY
}
