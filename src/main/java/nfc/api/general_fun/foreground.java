/*
 * Declares an empty public class with no fields or methods.
 */
package nfc.api.general_fun;

public class foreground {}
