package nfc.ndk.fun;

import android.app.Activity;
import android.os.Bundle;

/**
 * Declares JNI entry points into the native library. The activity adds nothing to onCreate.
 */
public class NDKactivity extends Activity {
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
    }

    // Load the native library
    static {
          // Loaded once when the class initializes. If the library is absent, initialization fails
          // with UnsatisfiedLinkError and none of these methods can be called.
          System.loadLibrary("KeyButler_1");
    }

    /**
     * JNI binds these methods by package, class and method name. Renaming any of them breaks the
     * link to the native symbols.
     */
    public static native void executeMethod();
    
    public static native String CallSQL();
    
    public static native byte[] CombineCode(byte[] bytCmd, byte[] bytData);
    
    public static native String WrapNDEF();
    
    public static native byte[] byteWrapNDEF(byte[] bytData);
    
    public static native byte[] byteWrapNDEF2nd(byte[] bytData);
    
    public static native byte[] byteStartEnd(byte[] bytData, int iOffset, int iLength);

    public static native byte[] NoDataCombine(byte[] bytCmd, byte[] bytData);
    
    
    /**
     * Key and data lengths are not checked on the Java side. The native code defines which sizes
     * are accepted.
     */
    public static native byte[] CallAesEncrypt(byte[] bytKey, byte[] bytData);
    public static native byte[] CallAesDecrypt(byte[] bytKey, byte[] bytData);
    public static native byte[] CallCRC(byte[] bytData);
    public static native byte[] CallEncryptHMAC(byte[] bytKey, byte[] bytData);
    public static native byte[] CallHashHMacFix(byte[] bytKey, byte[] bytData);

    public static native byte[] Byte2Desc(byte[] bytData);
    public static native byte[] Desc2Byte(byte[] bytData);
    public static native byte[] Byte2Desc40(byte[] bytData);
    public static native byte[] Desc2Byte40(byte[] bytData);
    
    
    /**
     * Every argument passes straight through as raw bytes, in the order the native code expects.
     */
    public static native byte[] NDKPairingStart(byte[] byt_LTK, byte[] ec1, byte[] ec2, byte[] M101, byte[] lockRnd, byte[] lockUUID, byte[] bytCardTransceive, byte[] iv);
    public static native byte[] CallPairingIn(byte[] AdminRnd, byte[] AdminUUID, byte[] bytCardTransceive);
    public static native byte[] CallPairingResponse(byte[] bytAdminUUID, byte[] bytLockMac, byte[] LTK, byte[] LocalRnd, byte[] LockUUID, byte[] bytCardTransceive, byte[] iv);
    public static native byte[] CallPairingResponse08(byte[] bytAdminUUID, byte[] bytLockMac, byte[] byt_LTK, byte[] LocalRnd, byte[] LockUUID, byte[] bytCardTransceive, byte[] iv);
    public static native byte[] CallPairingResponse08NoCheck(byte[] bytAdminUUID, byte[] bytLockMac, byte[] byt_LTK, byte[] LocalRnd, byte[] LockUUID, byte[] bytCardTransceive, byte[] iv);
    public static native byte[] CallSendAuthRequest();
    public static native byte[] CallAuthResponse(byte[] iCMD, byte[] bytID, byte[] LTK, byte[] bytCardTransceive);
    public static native byte[] CallAuthResponseRegister(byte[] iCMD, byte[] bytID, byte[] LTK, byte[] RegKey);

    public static native void CallCardConnect();
    public static native void CallCardTransceive(byte[] cmd);
    
    
    public static native byte[] bleCallPairingResponse(byte[] bytAdminUUID, byte[] bytLockMac, byte[] byt_LTK, byte[] LocalRnd, byte[] LockUUID, byte[] bytCardTransceive, byte[] iv);
    public static native byte[] bleCallAuthResponse(byte[] iCMD, byte[] bytID, byte[] LTK, byte[] bytCardTransceive);
    public static native byte[] bleCallAuthResponseRegister(byte[] iCMD, byte[] bytID, byte[] LTK, byte[] RegKey);
    
    
    public static native byte[] CallIPAResponse(byte[] bytAdminUUID, byte[] bytLockMac, byte[] byt_LTK, byte[] LocalRnd, byte[] LockUUID, byte[] bytCardTransceive);
    public static native byte[] CallIPAResponse08(byte[] bytAdminUUID, byte[] bytLockMac, byte[] byt_LTK, byte[] LocalRnd, byte[] LockUUID, byte[] bytCardTransceive);
    
    //toolcase
    public static native String SendString(String str);
    public static native int SendInt(int iSuccess, int dlg);
    
    public static native String callDSTSummary(int LocatHour, int HostHour, int OpenTimeMin, int CloseTimeMin, int year, String TZ);
    
}
