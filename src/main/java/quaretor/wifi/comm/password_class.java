/*
 * Holder for credential fields; the constructor sets only FID_Str, the hex form of 16 SecureRandom
 * bytes, and leaves the other fields null for callers to fill.
 */
package quaretor.wifi.comm;

import java.security.SecureRandom;

import nfc.api.general_fun.String_Byte;

public class password_class {
    public String FID_Str;
    public byte[] PWD;
    public String AR_Type;
    public String UserNM;
    public byte[] Access_Data;

    public password_class() {
        byte[] get_FID = new byte[16];
        byte[] get_PWD = new byte[16];

        SecureRandom random = new SecureRandom();
        random.nextBytes(get_PWD);
        random.nextBytes(get_FID);
        FID_Str = String_Byte.bytArrayToHex(get_FID);

    }
}
