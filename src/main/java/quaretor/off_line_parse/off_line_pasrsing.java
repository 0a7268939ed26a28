/*
 * Converts a fixed hex sync frame to bytes and passes it through adjust_protocol.NFCtoBLE_Sync.
 * The result goes, together with a fixed capability byte array, to Sync_Response08.Sync_Response1.
 * Any exception from that call is caught and dropped.
 */
package quaretor.off_line_parse;

import com.melrato.quaretor.adjustProtocol.adjust_protocol;

import nfc.api.Sync_Response08;
import nfc.api.general_fun.String_Byte;

public class off_line_pasrsing {
	public static void Sync_Response(){
    	String sync = "a23700050e330004030000009300683a40003057046ebe9b0700000000683b600090f5000000000000000000680458e7458c00000158e74702";
		byte[] secure = adjust_protocol.NFCtoBLE_Sync(String_Byte.HextoByteArray(sync));
		try {
			String capability = "040504084d3446383136303131303636";
			Sync_Response08.Sync_Response1(secure, String_Byte.HextoByteArray(capability), true);
		} catch (Exception e) {
		
		}
	}
}
