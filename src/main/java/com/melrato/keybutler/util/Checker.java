package com.melrato.keybutler.util;

public class Checker {

    private Checker() { }

    /**
     * True when the text is a whole number that fits an int, so Integer.parseInt will not throw.
     */
    public static boolean isInt(String input) {
        if (input == null) {
            return false;
        }
        try {
            Integer.parseInt(input);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isNotNullOrEmpty(String input) {
        return input != null && !input.isEmpty();
    }
}
