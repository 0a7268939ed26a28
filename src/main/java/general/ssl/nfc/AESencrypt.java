/*
 * Static AES helpers that build the key directly from caller-supplied raw bytes. Each call creates
 * its own Cipher, so the two methods share no state.
 */
package general.ssl.nfc;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class AESencrypt {

	// 加密 : input is binary
	public static byte[] AES_encrypt(byte[] online_msg, byte[] keyPairBytes) throws Exception {
	  KeyGenerator kgen = KeyGenerator.getInstance("AES");
	  kgen.init(128);
	  SecretKeySpec key = new SecretKeySpec(keyPairBytes, "AES");
	  Cipher cipher;
	  byte[] encryptedBytes;
	  cipher = Cipher.getInstance("AES");
	  cipher.init(Cipher.ENCRYPT_MODE, key);
	  encryptedBytes = cipher.doFinal(online_msg);
	  return encryptedBytes;               
	} 
    // 解密
    public static byte[] AES_Decrypt(byte[] keyPairBytes, byte[] encryptedData) throws Exception {
        SecretKeySpec key = new SecretKeySpec(keyPairBytes, "AES");
        Cipher cipher;
        byte[] descritedBytes;

        // With NoPadding, encryptedData must be a multiple of 16 bytes long, or doFinal throws
        // IllegalBlockSizeException. Any padding bytes added at encryption come back in the
        // result.
        cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key);

        descritedBytes = cipher.doFinal(encryptedData);
        return descritedBytes;
    }
	  
}
