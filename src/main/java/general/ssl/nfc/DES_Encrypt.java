/*
 * Encrypts and decrypts byte arrays with DES. Each call turns the caller's raw key bytes into a
 * SecretKey through a SecretKeyFactory. The two methods mirror each other, so output of
 * DES_encrypt decrypts with DES_decrypt under the same key bytes.
 */
package general.ssl.nfc;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DES_Encrypt {

	public static byte[] DES_encrypt(byte[] _data, byte[] _keyPairBytes)  throws Exception{
		
	
		  // DES加密算法
        SecureRandom sr = new SecureRandom(); // 亂數產生器
        byte[] _encrypt = null;
           // DESKeySpec reads only the first 8 bytes of the key array, so longer keys that share
           // those 8 bytes act alike. Fewer than 8 bytes make it throw InvalidKeyException.
           DESKeySpec dks = new DESKeySpec(_keyPairBytes);
           SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES"); 
	       SecretKey key = keyFactory.generateSecret(dks); 
		  // 建立一個密匙工廠，然後用它把DESKeySpec轉換成 一個SecretKey物件 
		  // 1. 取得密碼生成器的實體 2. 轉換明碼key為密碼規格 3. 生成密碼
		  Cipher cipher = Cipher.getInstance("DES"); // 加密與解密的演算法/Mode/填充方式
		  cipher.init(Cipher.ENCRYPT_MODE, key, sr);
		  // 初始化加密的模組為ENCRYPT_MODE加密模式，設置加密所需的Key
		  _encrypt = cipher.doFinal(_data); // 進行DES計算
		  return _encrypt;
		}
	 // 解密已加密過的byte[]
    public static byte[] DES_decrypt(byte[] _data,
                 byte[] _keyPairBytes) throws Exception {
        byte[] _source = null;
        // DES解密算法
        SecureRandom sr = new SecureRandom(); // 亂數產生器
        // 1. 取得密碼生成器的實體  2. 轉換明碼key為密碼規格  3. 生成密碼
        DESKeySpec dks = new DESKeySpec(_keyPairBytes);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey key = keyFactory.generateSecret(dks);
         // 初始化加密的模組為DECRYPT_MODE解密模式，設置解密所需的Key
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.DECRYPT_MODE, key, sr);
        _source = cipher.doFinal(_data); // 進行DES計算
        return _source;
    }
}
