package com.melrato.keybutler.accessright.model;

/**
 * An hour and minute of the day; an end at midnight is reported as hour 24.
 */
public class Time {
    public int hourOfDay;
    public int min;
}
