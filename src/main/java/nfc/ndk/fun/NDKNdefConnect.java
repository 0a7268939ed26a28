/*
 * Connects GlobalVar.myCard and sends raw bytes through IsoDep_Access tagged "NDK"; both methods
 * throw IOException.
 */
package nfc.ndk.fun;

import java.io.IOException;

import nfc.api.GlobalVar;
import nfc.api.IsoDep_Access;

public class NDKNdefConnect {
	
	public static void NdefConnect() throws IOException
	{
		GlobalVar.myCard.connect();
		
	}
	
	public static void NdefTransceive(byte byt[]) throws IOException
	{
		IsoDep_Access.TransceiveTag(GlobalVar.myCard, byt, "NDK", "");
	}
}
