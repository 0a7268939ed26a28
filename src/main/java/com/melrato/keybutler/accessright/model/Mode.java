package com.melrato.keybutler.accessright.model;

/**
 * The way an access right is chosen; the order is the option order of ModeManager.
 */
public enum Mode {
    ALL_TIME, ONE_TIME, BY_DURATION, BY_WEEK, BY_MONTH
}
