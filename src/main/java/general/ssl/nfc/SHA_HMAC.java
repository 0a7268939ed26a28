/*
 * Computes HMAC tags with javax.crypto.Mac and a truncated SHA-1 digest. Each call builds its own
 * Mac, so nothing carries over between calls. Tag length follows the algorithm: 20 bytes for
 * HmacSHA1 and 32 for HmacSHA256.
 */
package general.ssl.nfc;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class SHA_HMAC {
	/**
	 * algorithm is a JCA Mac name such as "HmacSHA256" and names both the Mac and the key spec. An
	 * empty key array makes SecretKeySpec throw IllegalArgumentException.
	 */
	public static byte[] hash_hmac(String algorithm, byte[] datas, byte[] key)
			throws InvalidKeyException, NoSuchAlgorithmException {

		byte[] result;
		
		Mac mac = Mac.getInstance(algorithm);
		SecretKeySpec secretKey = new SecretKeySpec(key,algorithm);
		mac.init(secretKey);
		result = mac.doFinal(datas);

		return result;
	}
	public static byte[] hash_hmac_fix(byte[] datas, byte[] key)
				throws InvalidKeyException, NoSuchAlgorithmException {

			byte[] result;
			
			Mac mac = Mac.getInstance("HmacSHA256");
			SecretKeySpec secretKey = new SecretKeySpec(key,"HmacSHA256");
			mac.init(secretKey);
			result = mac.doFinal(datas);

			return result;
		}
	
	 /**
	  * Unlike the other methods this is an instance method. It returns the first 16 of the 20
	  * SHA-1 bytes of DATA.
	  */
	 public  byte[] SHA_Encrypt(byte[] DATA , byte[] keybytes) throws Exception{
		 return Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(DATA), 16);
	    }

	public static byte[] encryptHMAC(byte[] data, byte[] DES_PW) throws Exception {  
	   byte[] bytes = null;  
	   SecretKey secretKey = new SecretKeySpec(DES_PW,"HmacSHA1");
	   Mac mac = Mac.getInstance(secretKey.getAlgorithm());  
	   mac.init(secretKey);  
	   bytes = mac.doFinal(data);  
	
	   return bytes;  
	
	}  
	
	public static byte[] encryptHMAC_256(byte[] data, byte[] DES_PW) throws Exception {  
		   byte[] bytes = null;  
		   SecretKey secretKey = new SecretKeySpec(DES_PW,"HmacSHA256");
		   Mac mac = Mac.getInstance(secretKey.getAlgorithm());  
		   mac.init(secretKey);  
		   bytes = mac.doFinal(data);  
		
		   return bytes;  
		
		}  
}
