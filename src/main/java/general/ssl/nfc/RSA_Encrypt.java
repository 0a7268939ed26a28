/*
 * Generates RSA key pairs, encrypts and decrypts with OAEP padding over SHA-1 and MGF1, and
 * converts keys to and from encoded bytes. generateKey stores both halves in the static fields
 * public_k and private_k, so each call replaces the pair that other code reads. The converters
 * move public keys through X.509 encodings and private keys through PKCS#8. decrypt and
 * getPrivateKey log failures through LogException and return null instead of throwing.
 */
package general.ssl.nfc;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import nfc.api.general_fun.LogException;

public class RSA_Encrypt {
	private static final String RSA = "RSA"; 

	/**
	 * Hold the most recent pair from generateKey; both are null until it has run once.
	 */
	public static  PublicKey public_k;
	public static  PrivateKey private_k;
	
	    public static PublicKey generateKey(SecureRandom secR, int lengh)
	            throws Exception {
	  
	        KeyPairGenerator keyGen = KeyPairGenerator.getInstance(RSA);
	        keyGen.initialize(lengh, secR); // "strong" : needs time to be generate
	        KeyPair keyPair = keyGen.generateKeyPair();
	        public_k = keyPair.getPublic();
	        private_k = keyPair.getPrivate();
			// 建立金鑰對産生器
			// 以變數lengh的方法來初始化keyGen，並使用SecureRandom產生的安全亂數
			// 産生金鑰對, for private_k
	  
	        return public_k;
	    }
	    
	    // ************ RSA encryption/Decryption ************
	    public static byte[] encrypt(byte[] trax, PublicKey publicKey) 
	            throws Exception, NoSuchPaddingException {


	 	      // OAEP with SHA-1 allows at most the modulus size minus 42 bytes of input: a
	 	      // 2048-bit (256-byte) key accepts up to 214 bytes, and doFinal throws for longer
	 	      // trax.
	 	      Cipher cipher = Cipher.getInstance("RSA/NONE/OAEPWithSHA1AndMGF1Padding");



	        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
	        return cipher.doFinal(trax);
	    }
	    /**
	     * Each failure is logged and becomes a null return, so callers must check for null before
	     * using the result. These failures are a missing algorithm or padding, a rejected key, or
	     * a wrong block size or padding in data.
	     */
	    public static byte[] decrypt(byte[] data, PrivateKey privateKey) {
			Cipher instance = null;
			try {
			    instance = Cipher.getInstance("RSA/NONE/OAEPWithSHA1AndMGF1Padding");
			} catch (NoSuchAlgorithmException e) {
			    new LogException(e, "decrypt");
			    return null;
			} catch (NoSuchPaddingException e) {
			    new LogException(e, "decrypt");
			    return null;
			}
			try {
			    instance.init(Cipher.DECRYPT_MODE, privateKey);
			} catch (InvalidKeyException e) {
			    new LogException(e, "decrypt");
			    return null;
			}
			try {
			    return instance.doFinal(data);
			} catch (IllegalBlockSizeException e) {
			    new LogException(e, "decrypte");
			} catch (BadPaddingException e) {
			    new LogException(e, "decrypt");
			}
			return null;
		    }
	    
	// converter
	    public static byte[] ConvertPublicKeyToByte(PublicKey publicKey) throws Exception
	    {
	    	// The spec only wraps the key's own encoding, so the bytes returned equal
	    	// publicKey.getEncoded(), the X.509 form that ConvertPublicKeyToKey parses back.
	    	X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKey.getEncoded());  //获取密钥的一种方式，可以获取公钥和私钥
	    	return x509KeySpec.getEncoded();
	    }
	    public static byte[] ConvertPrivateKeyToByte(PrivateKey privateKey) throws Exception
	    {
	    	// The bytes returned equal privateKey.getEncoded(); for RSA keys that is PKCS#8, the
	    	// form ConvertPrivateKeyToKey and getPrivateKey parse.
	    	X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(privateKey.getEncoded());  //获取密钥的一种方式，可以获取公钥和私钥
	    	return x509KeySpec.getEncoded();
	    }
	    public static PublicKey ConvertPublicKeyToKey(byte[] publicKeyBytes) throws Exception
	    {
	    	KeyFactory keyFactory;           //密钥工厂
	    	keyFactory = KeyFactory.getInstance("RSA");
	    	X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKeyBytes); 
	    	return keyFactory.generatePublic(x509KeySpec);
	    }
	    public static PrivateKey ConvertPrivateKeyToKey(byte[] privateKeyBytes) throws Exception
	    {
	    	KeyFactory keyFactory;           //密钥工厂
	    	keyFactory = KeyFactory.getInstance("RSA");
	    	// private keys are encoded as PKCS#8
	    	PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
	    	return keyFactory.generatePrivate(pkcs8KeySpec);
	    }
	    /**
	     * Parses the same way as ConvertPrivateKeyToKey, but an invalid PKCS#8 encoding is logged
	     * and yields null rather than an exception.
	     */
	    public static PrivateKey getPrivateKey(byte[]keyBytes)
	    {

		    PKCS8EncodedKeySpec pkcs8EncodedKeySpec5 = new PKCS8EncodedKeySpec(keyBytes);
			KeyFactory keyFactory = null;
			try {
			    keyFactory = KeyFactory.getInstance(RSA);
			} catch (NoSuchAlgorithmException e) {
			    new LogException(e,"getPrivateKey");
			}
			PrivateKey privateKey = null;
			try {
			    privateKey = keyFactory.generatePrivate(pkcs8EncodedKeySpec5);
			} catch (InvalidKeySpecException e) {
			    new LogException(e,"getPrivateKey");
			} 
			return privateKey;
		   }
	    
}
