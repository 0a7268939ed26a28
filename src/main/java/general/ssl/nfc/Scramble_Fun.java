/*
 * Encrypts a SIM number's bytes with native AES, keyed by those same bytes cut or zero-padded to
 * 16.
 */
package general.ssl.nfc;

import java.util.Arrays;

import nfc.ndk.fun.NDKactivity;

public class Scramble_Fun {
	public static String Scramble_SIM(String SIM_NO) {
		byte[] EncrBytes = Arrays.copyOf(SIM_NO.getBytes(),16);
		EncrBytes = NDKactivity.CallAesEncrypt(SIM_NO.getBytes(), EncrBytes);
		return new String(EncrBytes);
	}
}
