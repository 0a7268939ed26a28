/*
 * Produces encrypted identifiers by passing byte data and a per-call key to the native AES routine
 * in NDKactivity, and gives a 16-byte SHA-1 digest. Its public static arrays hold session values
 * that other classes read and write. During pairing, GetSID encrypts the SIM number under a fresh
 * random key.
 */
package general.ssl.nfc;

import com.melrato.ble.quaretor.MyApp;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import nfc.ndk.fun.NDKactivity;

public class Call_SSL {

	public static byte[] Challenge1;
	public static byte[] PIN_Challenge1;

	static String msg = "This";
	static byte[] DN = new byte[16];
	public static byte[] DID = new byte[16];
	static byte[] DID_FID_Key = new byte[16];
	static byte[] Pair_Random_Key = new byte[16];
	static byte[] IPA_Random_Key = new byte[16];

	public static byte[] DID_FID_SN = new byte[1];

	static byte[] SDID_FID_Key = new byte[16];

	public static byte[] RandomSimNO = new byte[16];
	static byte[] ClientListVersion = new byte[2];
	static byte[] FID = new byte[16];
	static byte[] Entry_ctrl_byte = new byte[1];
	public static StringBuilder dataCode = new StringBuilder();

	private final static String PASSWORD_CRYPT_KEY = "<PASSWORD_CRYPT_KEY>";

	/**
	 * When MyApp.simNum is empty, a new number is assigned to both MyApp.simNum and the local
	 * SIM_NO, and the caller's value is not used.
	 */
	public static byte[] GetSID(String SIM_NO,
			byte[] aAppKey) throws Exception {
		//字串轉Byte, UTF-8
		if (MyApp.simNum.equals(""))
		{
			MyApp.simNum = MyApp.AssignSIMNO();
			SIM_NO = MyApp.AssignSIMNO();
		}
		SecureRandom Rnd = new SecureRandom();
		byte[] OriginalCode = new byte[16];
		Rnd.nextBytes(OriginalCode);
		byte[] EncrBytes = SIM_NO.getBytes();
		EncrBytes = NDKactivity.CallAesEncrypt(EncrBytes, aAppKey);

		return EncrBytes;
	}

	public static byte[] GetSFID(byte[] SFID_plain,
			byte[] SDID_FID_Key) throws Exception {
		byte[] EncrBytes = SFID_plain;
		EncrBytes = NDKactivity.CallAesEncrypt(EncrBytes, SDID_FID_Key);

		return EncrBytes;
	}

	public static byte[] GetSAID(byte[] SAID_plain,
			byte[] SFID) throws Exception {
	
		byte[] EncrBytes = SAID_plain;
		EncrBytes = NDKactivity.CallAesEncrypt(SAID_plain, SFID);
	
		return EncrBytes;
		
	}
	/**
	 * SHA-1 yields 20 bytes, and only the first 16 are returned.
	 */
	public static byte[] SSID_256(byte[] target) throws Exception {
		return Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(target), 16); 
	}
}
