package com.melrato.keybutler.ota.controller;

/**
 * Screens that are alive right now, so background work can refresh them.
 */
public class Controllers {
    /**
     * Set while the event list's view exists (EventListController), else null.
     */
    public static EventListController eventList;
}
