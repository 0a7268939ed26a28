package com.melrato.keybutler.accessright.model;

/**
 * How many times the right may be used; ONE_TIME is bit 0 of MonthMark[0].
 */
public enum Count {
    NO_LIMIT, ONE_TIME
}
