/*
 * Downloads text or a file over HTTP and streams a firmware file from external storage to an NFC
 * tag in 192-byte packets. DownloadText returns a URL's body as one string, and Download_from_http
 * saves a URL's body under a name in external storage. UploadFirmWare reads a named file from
 * external storage and hands each packet to SendFirmWareCode, which writes it as an NDEF message
 * over IsoDep and reads back the tag's reply. The sequence number in each reply decides which part
 * of the file is read next, and its status bytes mark an error or the end. Progress and outcome go
 * into static fields here, in GlobalVar and in MyApp, and GlobalVar.tag, myCard and MimeType must
 * be set before an upload.
 */
package nfc.api;

import android.nfc.tech.IsoDep;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.melrato.ble.quaretor.MyApp;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

public class DownLoadFile {

	public DownLoadFile() {
	}

	/**
	 * Sequence number the tag returned after the latest packet; set to PackageQty once the tag
	 * reports completion.
	 */
	public static int intNextSN = 0;
	/**
	 * Packet count for the current file, rounded up: 1000 bytes gives 5 full packets plus 40
	 * bytes, so 6.
	 */
	public static int PackageQty = 0;
	/**
	 * Joins all lines with no separator, so line breaks are dropped; any failure returns the
	 * literal "TIMEOUT" instead of throwing.
	 */
	public static String DownloadText(String URL){
        InputStream in = null;
        StringBuffer rev;
		try {
			in = new URL(URL).openStream();
	        InputStreamReader isr = new InputStreamReader(in);
	        BufferedReader bufr = new BufferedReader(isr);
			String line;
			rev = new StringBuffer("");
			while ((line = bufr.readLine()) != null) {
				rev.append(line);
			}
			bufr.close();
			isr.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Every exception lands here, so a bad URL also yields "TIMEOUT".
			rev = new StringBuffer("TIMEOUT");
		} finally {
			if (in != null) try{in.close();}catch(IOException e){
				e.printStackTrace();
			}
		}
		return rev.toString();
	}
	
	/**
	 * True only when the whole file was written; a bad URL or an IO failure gives false.
	 */
	public static boolean Download_from_http(String Urlstr, String filename){
		FileOutputStream fop = null;
		InputStream in = null;     
    	try {
    		URL realurl = new URL(Urlstr);
    		HttpURLConnection httpUrl = (HttpURLConnection) realurl.openConnection();
    		httpUrl.setRequestMethod("GET");
    		httpUrl.setDoOutput(false);
    		httpUrl.connect();
    		File sdcard = Environment.getExternalStorageDirectory();
    		File file = new File(sdcard,filename);
    		fop = new FileOutputStream(file);

   			in = httpUrl.getInputStream();
   			int len = httpUrl.getContentLength();
    		byte[] buff = new byte[1024];
    		int readsize = -1;
    		// Copies in 1024-byte chunks until read returns -1 at end of stream.
    		while ((readsize = in.read(buff)) > 0) {
				fop.write(buff, 0, readsize);
    		}
    		fop.close();
    		return true;
    	} catch (MalformedURLException e) {
    		LogException le = new LogException(e);
    	} catch (IOException e) {
    		LogException le = new LogException(e);
    	} finally {
    		if (fop != null) try{fop.close();}catch(IOException e){
    			LogException le = new LogException(e);
    		}
    		if (in != null) try{in.close();}catch(IOException e){
    			LogException le = new LogException(e);
    		}
    	};
    	return false;
	}
	/**
	 * Returns "NotInFW" if the tag refuses to start, "" after the tag signals completion (a
	 * message with what=1 is also sent to handler), and null if the loop runs out or any exception
	 * is caught.
	 */
	public static String UploadFirmWare(String filename, Handler handler) throws IOException, InterruptedException {
    	//先產生丟資料的 object 
    	IsoDep isoDep = IsoDep.get(GlobalVar.tag);
    	//開始建立丟資料的通道  
		isoDep.connect();
		String UploadMime = GlobalVar.MimeType;
		// The first send uses type 3 with SN 0x0001 and a zero-filled buffer, asking the tag to
		// enter firmware mode.
		byte[] UploadType = new byte[]{0x3};  //0x3 Mode
		byte[] StartSN = new byte[]{0, 1};
		byte[] ReturnData = null;
		byte[] ReturnError = new byte[]{0x6};
		byte[] ReturnFinish = new byte[]{0x40};
		int Mimelen = GlobalVar.MimeType.length();
		// Reply fields shift with the MIME type length: an 11-character type gives 0, so the tag's
		// SN sits at bytes 18 and 19.
		int OffSet = Mimelen-11;
		
		File sdcard = Environment.getExternalStorageDirectory();
		File tempfile = new File(sdcard,filename);
		InputStream inStream = null;
		try {
			inStream = new BufferedInputStream(new FileInputStream(tempfile));
    		PackageQty = (int) (tempfile.length()/192);				
    		if (tempfile.length()%192 > 0) {
    			PackageQty = PackageQty + 1;
    		}
    		byte[] buff = new byte[192];
    		//產生送出實際檔案內容的組合,第一次只送出 wrape/StartFW/0/sn ,讓mobile 確認要開始送檔案
    		ReturnData = SendFirmWareCode(buff, UploadType, StartSN, UploadMime, isoDep);
    		// A reply byte of 0x06 three bytes past the MIME length means the tag isn't in
    		// firmware mode; a null reply throws here and the method returns null.
    		if (ReturnData[GlobalVar.MimeType.length()+3] == ReturnError[0]) {
    			GlobalVar.ErrorStatus = "NotInFW";
    			return GlobalVar.ErrorStatus;
    		} else {
    			file_stream.writeText_continue("Info", "StartFW.txt", "In UploadFirmWare\n", true);
    			MyApp.NowState="StartFW";  
    		}
    		
    		// The tag's next expected SN, read as a big-endian 16-bit value.
    		byte[] tmpAry = {0, 0, ReturnData[OffSet+18], ReturnData[OffSet+19]};
    		int intSendSN = (int) String_Byte.BytesToInt(tmpAry);
    		int intFirstSN = (int) String_Byte.BytesToInt(new byte[]{0, 0, StartSN[0], StartSN[1]});
    		StartSN = new byte[]{tmpAry[2], tmpAry[3]};
    		// If the tag asks for exactly the packet after the start SN (start 1, reply 2),
    		// nothing is skipped; otherwise intSendSN whole packets are skipped.
    		int intNotInIntNextSN = ((intSendSN-intFirstSN)==1)?(intSendSN-intFirstSN-1):intSendSN;   //Retry is resend packet but didn't add PacketSN
    		// With all-zero SN bytes the first loop packet is sent as type 0.
    		if (intSendSN == 0) {
    			//當 IncreaseSN 為 0 時,有可能手機與NFC Key 沒有斷線,但實際上Key 已經重新開機,所以這時要把要傳的統一設為0開始.
    			tmpAry = new byte[]{0, 0};
    		}
			// intSendSN rises by one per send whatever SN the tag returns, so the loop is capped
			// at PackageQty+2 sends in total, the first send included.
			while (intSendSN < PackageQty+2) {
				// A negative value means the tag wants the last packet again, so the stream
				// rewinds to the mark set before that read.
				if (intNotInIntNextSN < 0) {
					inStream.reset();
				} else {
					inStream.skip(intNotInIntNextSN*192);
				}
				inStream.mark(192);
				// Zeroing pads the final short packet, so 192 bytes always go out.
				Arrays.fill(buff, (byte) 0);
				inStream.read(buff, 0, 192);
				// Type 0 after a zero SN, 2 once intSendSN passes PackageQty, else 1.
				UploadType = Arrays.equals(tmpAry, new byte[]{0, 0})?new byte[]{0}:((intSendSN>PackageQty)?new byte[]{2}:new byte[]{1});

	    		ReturnData = SendFirmWareCode(buff, UploadType, StartSN, UploadMime, isoDep);
	    		tmpAry = new byte[]{0, 0, ReturnData[OffSet+18], ReturnData[OffSet+19]}; 
	    		intNextSN = (int) String_Byte.BytesToInt(tmpAry);
	    		intFirstSN = (int) String_Byte.BytesToInt(new byte[]{0, 0, StartSN[0], StartSN[1]});
	    		StartSN = new byte[]{tmpAry[2], tmpAry[3]};
	    		// Start 5 and reply 6 gives 0, so reading goes on in order; reply 5 gives -1, so
	    		// the same packet is resent.
	    		intNotInIntNextSN = intNextSN-intFirstSN-1;
	    		
	    		// 0x40 at OffSet+14 is the tag's completion flag.
	    		if (ReturnData[OffSet+14] == ReturnFinish[0]) {
	    			intNextSN = PackageQty;
	    			GlobalVar.ErrorStatus = "FW_Done";
	    			MyApp.NowState="";
	    			Message msg = new Message();
	    			msg.what=1;
	    			handler.sendMessage(msg);
	    			return MyApp.NowState;  //跳離迴圈,fw 已經傳完了.
	    		}
	    		intSendSN++;
			}
		} catch (Exception e) {
			LogException le = new LogException(e);
			// On failure, state falls back to StartFW unless an update is being kept going.
			if (!MyApp.NowState.equals("KeepUpdate")) {
				MyApp.NowState="StartFW";
			}
			LogException le2 = new LogException(e);
		}finally{
			// Runs on every exit, the early returns included, so BlockSync is always cleared.
			GlobalVar.BlockSync = false;
			if (inStream != null) try{inStream.close();}catch(IOException e){
				LogException le = new LogException(e);
			}
		}
		return null;
	}
	/**
	 * Packs type, two SN bytes, a length byte and buff into a fixed 196-byte payload, so buff must
	 * be 192 bytes; returns the tag's reply, or null on any failure.
	 */
	private static byte[] SendFirmWareCode(byte[] buff, byte[] UploadType, byte[] sn2, String UploadMime, IsoDep isoDep){
		byte[] newCmd;
		byte[] Mime_ndef;
		byte[] Update_ndef;
		byte[] ReturnData = null;
		try {
			int packageQty = buff.length+4;
	    	// The MIME header is sized for the payload plus the 3-byte command prefix: 196 + 3 =
	    	// 199.
	    	Mime_ndef = MimeTypeWrape.MimeTypePrecode(UploadMime, packageQty+3);
			byte[] sendata = new byte[196];
			sendata[0] = UploadType[0]; //UploadType(1: Update, 2: End)
			sendata[1] = sn2[0];  //sn2[0]
			sendata[2] = sn2[1];  //sn2[1]
			sendata[3] = String_Byte.IntToBytes(buff.length)[3];  //Package length
			for (int i = 0 ; i < buff.length ; i++) {
				sendata[i+4]= buff[i];
			} 
			// 196 needs a sign byte, so toByteArray gives {0x00, 0xC4} and index 1 is 0xC4.
			newCmd = new byte[]{0x5, 0x6, BigInteger.valueOf(packageQty).toByteArray()[1]};
			Update_ndef = IsoDep_Access.NDEF_data(newCmd, sendata);

			byte[] NewNDEF = IsoDep_Access.NDEF_data(Mime_ndef, Update_ndef);
			// The session is reopened before the two-part write and again before the read.
			isoDep.close();
			isoDep.connect();
			newCmd = IsoDep_Access.Wrap_NDEF(NewNDEF);
			IsoDep_Access.TransceiveTag(GlobalVar.myCard, newCmd, "FW_Send_Write", "write");
			
			newCmd = IsoDep_Access.Wrap_NDEF_2nd(NewNDEF);
			IsoDep_Access.TransceiveTag(GlobalVar.myCard, newCmd, "FW_Send_Write", "");
			isoDep.close();
			isoDep.connect();
			// The second byte of the length reply is used as the length for the data read.
			newCmd = isoDep.transceive(IsoDep_Access.Read_NDEF_Len());
			//開始讀取 Key 傳回來的內容
			newCmd = isoDep.transceive(IsoDep_Access.Read_NDEF_Data(new byte[]{newCmd[1]}));
    		ReturnData = newCmd;
		} catch (Exception e) {
			LogException le = new LogException(e);
			// An earlier status is kept; ComError is set only when none is pending.
			if (GlobalVar.ErrorStatus.equals("")) {
				GlobalVar.ErrorStatus = "ComError";
			}
		}
		return ReturnData;
	}
}
