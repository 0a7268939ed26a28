/*
 * Builds APDU frames for an NFC tag reached through IsoDep, sends them, and reads or writes NDEF
 * messages through Ndef and NdefFormatable. The frame helpers join bytes in Java when
 * GlobalVar.UseNDK is true or MyApp.NowState is "StartFW" or "KeepUpdate", and hand the work to
 * NDKactivity otherwise. TransceiveTag is the shared send path and works on an IsoDep the caller
 * has already connected: it splices GlobalVar.Protocol_Version into write frames and logs each
 * exchange to Input.txt. Its first IOException sets GlobalVar.ErrorStatus to "ComError", and from
 * then on it returns null without touching the tag until that status changes.
 */
package nfc.api;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Parcelable;

import com.melrato.ble.quaretor.MyApp;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Arrays;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.Ndef_Wite_Read;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.ndk.fun.NDKactivity;

public class IsoDep_Access {
	
	/**
	 * Sends AID followed by the MimeType's bytes in the platform default charset as one frame, and
	 * discards the tag's reply. Example: a 7-byte AID and the 3-character type "a/b" give a
	 * 10-byte frame with the type at indexes 7 to 9.
	 */
	public static void Write_General(Intent intent, String MimeType, byte[] AID) throws IOException{
		byte[] Mime_Byte= MimeType.getBytes();
		byte[] NDEF_data= new byte[AID.length+ Mime_Byte.length];
		
		for (int i=0; i< NDEF_data.length; i++){
			if (i< (AID.length)){
				NDEF_data[i]= AID[i];
			}else{
				NDEF_data[i]= Mime_Byte[i-AID.length];
			}
		}
		
		IsoDep_N_Write(NDEF_data, intent);
	}
	
	/**
	 * Reads only when Ndef_Wite_Read.N_Write reports that Command was written; when it reports
	 * false, null is returned and the tag is not read.
	 */
	public static byte[] Read_gerneral(Intent intent, byte[] Command) throws IOException{
		byte[] Response= null;		
		if (Ndef_Wite_Read.N_Write(Command, intent))
			Response= IsoDep_N_Read(intent);		
		return Response;
	}

	/**
	 * Opens its own connection to the tag carried in the intent's EXTRA_TAG extra, so that tag
	 * must support IsoDep, since IsoDep.get returns null otherwise. The finally block closes the
	 * connection even when transceive throws, and the tag's reply is not returned.
	 */
	public static void IsoDep_N_Write(byte[] sendCode, Intent intent) throws IOException{
		Parcelable DetectedTag= intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
				
		IsoDep isodep= IsoDep.get((Tag) DetectedTag);
		isodep.connect();
		
		try {
			isodep.transceive(sendCode);
		} finally {
			isodep.close();
		}
	}

	public static byte[] IsoDep_N_Read(Intent intent) throws IOException{
		Parcelable DetectedTag= intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		IsoDep isodep= IsoDep.get((Tag) DetectedTag);
		isodep.connect();

		try {
			isodep.transceive(null);
		} finally {
			isodep.close();
		}
		return null;
	}

	/**
	 * Returns First followed by Second, and both must be non-null. On the Java path, First {1,2}
	 * and Second {3} give {1,2,3}. On the NDK path the preallocated array is replaced by whatever
	 * NDKactivity.CombineCode returns, so the result length is decided there.
	 */
	public static byte[] NDEF_data(byte[] First,  byte[] Second){
		byte[] result = new byte[First.length+Second.length];
		if (GlobalVar.UseNDK || MyApp.NowState.equals("StartFW") || MyApp.NowState.equals("KeepUpdate")){
			for (int i=0; i< result.length; i++){
				if (i< First.length){
					result[i]= First[i];
				}else{
					result[i]= Second[i-First.length];
				}
			}	
		}else{
			result= NDKactivity.CombineCode(First, Second);
		}
		return result;

	}
	/**
	 * On the Java path the result is a 7-byte header 00 D6 00 00 L 00 00 followed by SendByte,
	 * where L = SendByte.length + 2 counts the two zero bytes plus the payload, the layout of an
	 * ISO 7816 UPDATE BINARY at offset 0.
	 */
	public static byte[] Wrap_NDEF(byte[] SendByte) throws UnsupportedEncodingException{		
		byte[] NDEF_data= new byte[0];
        if (GlobalVar.UseNDK || MyApp.NowState.equals("StartFW") || MyApp.NowState.equals("KeepUpdate")) {
            BigInteger bigInteger = BigInteger.valueOf(SendByte.length+2);
            byte[] NDEF_byte = bigInteger.toByteArray();
            byte[] APDU_header = new byte[]{0x00, (byte) 0xD6, 0x00, 0x00};// APDU header + NDEF total Length+ 000000
            byte[] APDU_Header_Byte;

            // BigInteger.toByteArray gives the minimal two's-complement form, so a value from 128
            // to 255 comes back as two bytes with a leading 0x00, and index 1 is taken. Example:
            // 150 payload bytes give L = 152, toByteArray yields {0x00, 0x98}, and a 157-byte
            // frame carries 0x98. With 100 payload bytes, L = 102 is the single byte 0x66 at index
            // 0.
            if ((SendByte.length + 2) > Byte.MAX_VALUE) {
                APDU_Header_Byte = new byte[]{APDU_header[0], APDU_header[1], APDU_header[2], APDU_header[3], NDEF_byte[1], 0x00, 0x00};
            } else {
                APDU_Header_Byte = new byte[]{APDU_header[0], APDU_header[1], APDU_header[2], APDU_header[3], NDEF_byte[0], 0x00, 0x00};
            }

            NDEF_data = new byte[APDU_Header_Byte.length + SendByte.length];

            for (int i = 0; i < NDEF_data.length; i++) {
                if (i < APDU_Header_Byte.length) {
                    NDEF_data[i] = APDU_Header_Byte[i];
                } else {
                    NDEF_data[i] = SendByte[i - APDU_Header_Byte.length];
                }
            }
        } else{
			// An exception from the native wrapper is logged, and the empty array set at the start
			// is returned, so callers get a zero-length frame instead of an exception.
			try {
				NDEF_data= NDKactivity.byteWrapNDEF(SendByte);
			} catch (Exception e) {
				new LogException(e, "Wrap_NDEF");
			}
		}
        return NDEF_data;
	}
	/**
	 * On the Java path the result is the fixed frame 00 D6 00 00 02 00 n, which rewrites the first
	 * two data bytes (the pair Wrap_NDEF sent as zeros) with 00 and n. n is the low byte of
	 * MultiByte.length, taken from the big-endian intToByteArray: a 300-byte message (0x012C)
	 * gives 0x2C. On the NDK path the frame is whatever NDKactivity.byteWrapNDEF2nd returns.
	 */
	public static byte[] Wrap_NDEF_2nd(byte[] MultiByte){
		byte[] APDU_header;
        if (GlobalVar.UseNDK || MyApp.NowState.equals("StartFW") || MyApp.NowState.equals("KeepUpdate")){
            byte[] Length= intToByteArray(MultiByte.length);
            APDU_header= new byte[]{0x00, (byte) 0xD6, 0x00, 0x00, (byte) 0x02, 0x00, Length[3]};
        }else{
            APDU_header= NDKactivity.byteWrapNDEF2nd(MultiByte);
        }
        return APDU_header;
	}
	/**
	 * Reads from offset 0 with an expected length of 2, which fetches the two-byte length field
	 * that sits in front of the data.
	 */
	public static byte[] Read_NDEF_Len(){
		return new byte[]{0x00, (byte) 0xB0, 0x00, 0x00, 0x02};
	}
	/**
	 * Reads from offset 2, just past the length field, with the expected length taken from
	 * Byte[0]. Auth_Out passes the second byte of the Read_NDEF_Len reply here.
	 */
	public static byte[] Read_NDEF_Data(byte[] Byte){
		byte[] Read= {0x00, (byte) 0xB0, 0x00, 0x02};
		return new byte[]{Read[0], Read[1], Read[2], Read[3], Byte[0]};
	}
	
	/**
	 * Flag must be non-null. With "write" the frame is rebuilt before it is sent, and any other
	 * value sends WriteByte unchanged. The logged send code is the frame that was actually sent.
	 */
	public static byte[] TransceiveTag(IsoDep isodep, byte[] WriteByte, String Log_Str, String Flag){
		byte[] Transceive_Result, Transceive_Code= WriteByte;
		if (!GlobalVar.ErrorStatus.equals("ComError")){
            try {
                // write_len = MimeType.length() + 10 marks where the two Protocol_Version bytes
                // go. Bytes before it are copied as they are, and each later byte moves two places
                // right. Example: a 20-character MIME type gives write_len 30, so a 60-byte frame
                // becomes 62 bytes, with the version at indexes 30 and 31 and the old byte 30 at
                // index 32. If the frame is not longer than write_len, no version is inserted and
                // the two extra bytes stay zero.
                int write_len = GlobalVar.MimeType.length() + 10;
                if (Flag.equals("write")) {
                    byte[] AddVersion_Byte = new byte[WriteByte.length + 2];
                    //Modify Protocol_Version
                    boolean[] Track = {false};
                    for (int i = 0; i < WriteByte.length; i++) {
                        if (i < write_len) {
                            AddVersion_Byte[i] = WriteByte[i];
                        } else {
                            if (Track[0] == false) {
                                AddVersion_Byte[i] = GlobalVar.Protocol_Version[0];
                                AddVersion_Byte[i + 1] = GlobalVar.Protocol_Version[1];
                                AddVersion_Byte[i + 2] = WriteByte[i];
                                Track[0] = true;
                            } else {
                                AddVersion_Byte[i + 2] = WriteByte[i];
                            }
                        }
                    }
                    // Index 4 is the length byte of the header built by Wrap_NDEF. It is raised by
                    // 2 to cover the inserted version bytes, and only the last byte of the
                    // BigInteger result is kept.
                    byte[] NDEF_Length = new byte[]{0, AddVersion_Byte[4]};
                    byte[] AddLen_Byte = BigInteger.valueOf(String_Byte.convertByteToInt(NDEF_Length) + 2).toByteArray();
                    AddVersion_Byte[4] = AddLen_Byte[AddLen_Byte.length - 1];//Modify String_Byte.convertByteToInt() Length
                    // For frames longer than 40 bytes, index 39 gets the count of bytes after the
                    // first 40, so a 62-byte frame stores 22 there.
                    if (AddVersion_Byte.length > 40) {
                        AddVersion_Byte[39] = (byte) (AddVersion_Byte.length - 40);
                    }
                    Transceive_Result = isodep.transceive(AddVersion_Byte);
                    Transceive_Code = AddVersion_Byte;
                } else {
                    Transceive_Result = isodep.transceive(WriteByte);
                    Transceive_Code = WriteByte;
                }
                LogShow.Log_Show("**ServerLog**tran: " + Log_Str + ": Send Code: ", String_Byte.bytArrayToHex_Split(Transceive_Code));
                LogShow.Log_Show("**ServerLog**tran: " + Log_Str + ": Transceive_Result: ", String_Byte.bytArrayToHex_Split(Transceive_Result));

                file_stream.writeText_continue("Info", "Input.txt", Log_Str + ": Send Code: " + String_Byte.bytArrayToHex_Split(Transceive_Code) + "\n", true);
                file_stream.writeText_continue("Info", "Input.txt", Log_Str + ": Transceive_Result: " + String_Byte.bytArrayToHex_Split(Transceive_Result) + "\n", true);
                return Transceive_Result;
            } catch (IOException e) {
                // Any IOException is written to Input.txt and the log, and it sets ErrorStatus to
                // "ComError". Later calls of this overload then return null at once while that
                // status stays.
                file_stream.writeText_continue("Info", "Input.txt", Log_Str + ": Transceive_Exception: " + e.toString() + "\n", true);
                new LogException(e, "TransceiveTag");
                GlobalVar.ErrorStatus = "ComError";
                return null;
            }
        }else{
        	return null;
        }
	}
	
	/**
	 * Applies the same version insertion and length-byte update as the write path above, but sends
	 * nothing. It returns the rebuilt frame without its first 35 bytes. Example: a 60-byte input
	 * becomes 62 bytes, and 27 of them are returned. WriteByte needs at least 33 bytes, or the
	 * result size would be negative.
	 */
	public static byte[] TransceiveTag(byte[] WriteByte){
		byte[] Transceive_Code= WriteByte;
		int write_len= GlobalVar.MimeType.length()+10;
		byte[] AddVersion_Byte= new byte[WriteByte.length+2];		
		//Modify Protocol_Version
		boolean[] Track= {false};
		for (int i=0; i<WriteByte.length; i++){
			if (i< write_len){
				AddVersion_Byte[i]= WriteByte[i];
			}else{
				if (Track[0]== false){
					AddVersion_Byte[i]= GlobalVar.Protocol_Version[0];
					AddVersion_Byte[i+1]= GlobalVar.Protocol_Version[1];
					AddVersion_Byte[i+2]= WriteByte[i];
					Track[0]= true;
				}else{
					AddVersion_Byte[i+2]= WriteByte[i];
				}
			}				
		}
		byte[] NDEF_Length= new byte[]{0, AddVersion_Byte[4]};
		byte[] AddLen_Byte= BigInteger.valueOf(String_Byte.convertByteToInt(NDEF_Length)+2).toByteArray();
		AddVersion_Byte[4]= AddLen_Byte[AddLen_Byte.length-1];  //Modify String_Byte.convertByteToInt() Length		
		Transceive_Code= AddVersion_Byte;	
		byte[] Tranceive_byte= new byte[Transceive_Code.length-35];
		for (int i=0; i<Tranceive_byte.length; i++){
			Tranceive_byte[i]= Transceive_Code[i+35];
		}
		return Tranceive_byte; 
	}
	
	/**
	 * Does the same rebuild as the write path of TransceiveTag and returns the whole frame without
	 * sending it, so callers get the exact bytes TransceiveTag would transmit.
	 */
	public static byte[] PureTransceiveTag(byte[] WriteByte){
		int write_len= GlobalVar.MimeType.length()+10;
		byte[] AddVersion_Byte= new byte[WriteByte.length+2];		
		//Modify Protocol_Version
		boolean[] Track= {false};
		for (int i=0; i<WriteByte.length; i++){
			if (i< write_len){
				AddVersion_Byte[i]= WriteByte[i];
			}else{
				if (Track[0]== false){
					AddVersion_Byte[i]= GlobalVar.Protocol_Version[0];
					AddVersion_Byte[i+1]= GlobalVar.Protocol_Version[1];
					AddVersion_Byte[i+2]= WriteByte[i];
					Track[0]= true;
				}else{
					AddVersion_Byte[i+2]= WriteByte[i];
				}
			}				
		}
		byte[] NDEF_Length= new byte[]{0, AddVersion_Byte[4]};
		byte[] AddLen_Byte= BigInteger.valueOf(String_Byte.convertByteToInt(NDEF_Length)+2).toByteArray();
		AddVersion_Byte[4]= AddLen_Byte[AddLen_Byte.length-1];  //Modify String_Byte.convertByteToInt() Length		
		return AddVersion_Byte;
	}
	
	public static byte[] Decap_NDEF(byte[] NDEF){
		byte[] First_Byte= {0x01, 0x01, 0x10};
		byte[] Result= new byte[NDEF.length+ First_Byte.length];
		for (int i=0; i< Result.length; i++){
			if (i< First_Byte.length){
				Result[i]= First_Byte[i];
			}else{
				Result[i]= NDEF[i- First_Byte.length];
			}			
		}
		
		return null;
	}
	
	/**
	 * When the tag supports Ndef, "read" returns the stored message and "write" replaces it, and
	 * the finally block closes the connection. When the tag only supports NdefFormatable, it is
	 * formatted with ndefMessage whatever RW_Flag says, and null is returned. Any exception is
	 * logged and null is returned. ndefMessage must be non-null even for reads, because its size
	 * is taken first.
	 */
	public static NdefMessage read_writeTag(NdefMessage ndefMessage, Tag tag, String RW_Flag){
		NdefMessage result= null;
		int ndeiSize= ndefMessage.toByteArray().length;
		try {
			// If the tag is already formatted, just write the message to it
			Ndef ndef = Ndef.get(tag);
			if (ndef != null) {
				ndef.connect();
				try {

				ndef.isWritable();
				ndef.getMaxSize();

				if (RW_Flag.equals("read")){
					result= ndef.getNdefMessage();
				}

				if (RW_Flag.equals("write")){
					ndef.writeNdefMessage(ndefMessage);
				}

				} finally {
					ndef.close();
				}

			} 
			// If the tag is not formatted, format it with the message
			else {
				NdefFormatable format = NdefFormatable.get(tag);
				if (format != null) {
					try {
						format.connect();
						format.format(ndefMessage);
						format.close();
					} catch (IOException e) {
						new LogException(e, "read_writeTag");
					}
				}
			}
		} catch (Exception e) {
			new LogException(e, "read_writeTag");
		}
		return result;
	}
	
	public String StringToAscii(String value)
    {
        String sbu = new String(value);
        byte[] bs = sbu.getBytes();
        System.out.println(Arrays.toString(bs));
        for (byte b : bs) {
            System.out.printf(Integer.toHexString(b)+" ");
        }
        System.out.println();
        sbu=new String(bs);
        return sbu;
    }
	
	/**
	 * Splits value into four big-endian bytes using an unsigned shift, so the sign bits are kept
	 * as raw bits. Example: 300 gives {0x00, 0x00, 0x01, 0x2C}, and -1 gives four 0xFF bytes.
	 */
	public static byte[] intToByteArray(int value) {
		byte[] b = new byte[4];
		for (int i = 0; i < 4; i++) {
		    int offset = (b.length - 1 - i) * 8;
		    b[i] = (byte) ((value >>> offset) & 0xFF);
		}
		return b; 
	}
	
}
