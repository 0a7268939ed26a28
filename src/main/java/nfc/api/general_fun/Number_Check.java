package nfc.api.general_fun;

public class Number_Check {
    /**
     * True when the text parses as an int, so callers may Integer.parseInt it. Null, empty,
     * decimals and values past the int range give false.
     */
    public static boolean isNumeric(String str) {
        if (str == null)
            return false;
        try {
            Integer.parseInt(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
