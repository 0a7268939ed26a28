/*
 * Downloads firmware over HTTP into external storage and streams it to a device in 192-byte
 * packets through frames built by SendFirmWareCode. FirstFirmWare sends a zero-filled type 0x03
 * probe with the extended header. UploadFirmWare sends a type 0x03 frame numbered 1, then loops:
 * bytes 32-33 of each reply name the packet wanted next, and the file position is moved to match.
 * Reply byte 28 ends either method early, with 0x06 before any data and 0x40 once the device
 * reports completion.
 */
package com.melrato.quaretor.data_handle;

import android.os.Environment;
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

import nfc.api.GlobalVar;
import nfc.api.IsoDep_Access;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

public class a_DownLoadFile_FW {
	/**
	 * PackageQty is the file length in 192-byte packets, rounded up; intNextSN is the packet
	 * number the device last asked for, or PackageQty after completion.
	 */
	public static int PackageQty,intNextSN;
	/**
	 * Lines are joined without their line breaks; any exception throws away what was read and
	 * returns the literal "TIMEOUT".
	 */
	public static String DownloadText(String URL){
	        InputStream in = null;
	        StringBuffer buffer = new StringBuffer();
			try {
				in = new URL(URL).openStream();
				InputStreamReader isr = new InputStreamReader(in);
		        BufferedReader bufferedReader = new BufferedReader(isr); 
		        String chunk;
		        while ((chunk = bufferedReader.readLine()) != null) { 
		            buffer.append(chunk); 
		        }
		        bufferedReader.close();
		        isr.close();
				
			} catch (Exception e) {
				e.printStackTrace();
				buffer= new StringBuffer("TIMEOUT");
			}
	        return buffer.toString();
	}
	 
	/**
	 * True only when the whole file was written; a bad URL, a dropped connection or a server
	 * error gives false.
	 */
	public static boolean Download_from_http(String NowURL,String FilePath){
		try{
            URL url = new URL(NowURL);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.setDoOutput(false);
            c.connect();
            // FilePath is resolved against the external storage root, and an existing file there
            // is overwritten.
            File root = Environment.getExternalStorageDirectory();  
            File cardRoot = new File(root, FilePath);
            FileOutputStream f = new FileOutputStream(cardRoot);

            InputStream in = c.getInputStream();
            c.getContentLength();

            byte[] buffer = new byte[1024];
            int len1 = 0;

            while ((len1 = in.read(buffer)) > 0 ) {
                f.write(buffer, 0, len1);
            }
            
            f.close();
            return true;
        }
        catch (MalformedURLException e) {
        	new LogException(e);
        }
        catch (IOException e) {
        	new LogException(e);
        }
        return false;
	}
	
	public static byte[] FirstFirmWare(String FileName) {
		 byte[] GW_ACK=new byte[1];
		 GW_ACK[0]=0x06;
		 byte[] NowSendByte=null;
		 byte[] Go_Modle={0x03};
		 byte[] PackageSN={0x00,0x00};
		 File root = Environment.getExternalStorageDirectory();  
		 File cardRoot = new File(root, FileName);
		  try
	        {
	            // Rounds up: a 1000-byte file gives 1000/192 = 5 with 40 bytes left over, so 6
	            // packets.
	            PackageQty = (int)(cardRoot.length()/192);
	            if(cardRoot.length()%192>0)PackageQty++;

	            // Probe with packet number 0 and GetFirstType set. A null reply from
	            // SendFirmWareCode fails at the byte-28 check and lands in the catch, which also
	            // returns null.
	            NowSendByte=SendFirmWareCode(new byte[192],Go_Modle,PackageSN,true);
	            // byte 28 of the reply holds the device status
	            if (NowSendByte[28]==GW_ACK[0]){
	            	GlobalVar.ErrorStatus="";
	            	return null;
	            }
	        }
	        catch (Exception e)
	        {
	        	// A failure sets NowState to "StartFW" unless it is "KeepUpdate".
	        	if (!MyApp.NowState.equals("KeepUpdate")){
	       			MyApp.NowState="StartFW";
	       		}
	            new LogException(e);
	           
	        }
	        
	        return NowSendByte;
	}
	
	 public static String UploadFirmWare(String FileName) throws IOException, InterruptedException
	    {
	        byte[] GW_ACK=new byte[1];
			 GW_ACK[0]=0x06;
			 byte[] GW_Done=new byte[1];
			 GW_Done[0]=0x40;
	        byte[] NowSendByte=new byte[192];
	        byte[] NowGetByte;

	        byte[] NowSN={0x00,0x01};
	        byte[] PackageSN;

	        InputStream CurrentRead=null;
		 	byte[] Go_Modle={0x03};
	        
	        int NowPoint=0;
	        
	        File root = Environment.getExternalStorageDirectory();  
            File cardRoot = new File(root, FileName);
          
	        
	        try
	        {
	        	CurrentRead=new BufferedInputStream(new FileInputStream(cardRoot));
	        	
	            PackageQty = (int)(cardRoot.length()/192);
	            if(cardRoot.length()%192>0)PackageQty++;

	            NowGetByte=SendFirmWareCode(NowSendByte,Go_Modle,NowSN,false);
	            // byte 28 of the reply holds the device status, bytes 32-33 the next packet number
	            if (NowGetByte[28]==GW_ACK[0]){
	            	GlobalVar.ErrorStatus="";
	            	return GlobalVar.ErrorStatus;
	            }
	            file_stream.writeText_continue("Info","StartFW.txt", "In UploadFirmWare\n", true);
	            MyApp.NowState="StartFW";

	            // Two leading zero bytes are added before conversion, so the packet number reads
	            // as an unsigned 16-bit value.
	            byte[] temppackagesn= new byte[]{0x00, 0x00, NowGetByte[32], NowGetByte[33]};
	            NowPoint=(int)String_Byte.BytesToInt(temppackagesn);
	            PackageSN=new byte[]{temppackagesn[2], temppackagesn[3]};
	            // Sets the first skip. A request for packet 2, one past the opening number 1,
	            // gives check 0, so reading starts at the beginning of the file. Any other request
	            // skips that many packets: a request for 5 skips 5*192 = 960 bytes.
	            int check=NowPoint-(int)String_Byte.BytesToInt(new byte[]{0x00, 0x00, NowSN[0], NowSN[1]});
	            if(check==1){
	            	check-=1;
	            }else{
	            	check=NowPoint;
	            }
	            // The two-byte zero array makes the first pass below send type 0x00. Every later
	            // value is four bytes long, so it never matches again.
	            if(NowPoint==0){
	            	temppackagesn=new byte[]{0x00, 0x00};
	            }
	            // NowPoint starts at the first requested number and rises by one per packet, so
	            // the loop returns null once it reaches PackageQty+2.
	            while (NowPoint<PackageQty+2){
	            	// A negative skip means the device asked for the packet just sent or an
	            	// earlier one. reset goes back to the mark taken before that packet, and
	            	// mark(192) keeps the mark valid across one packet read.
	            	if(check<0){
	            		CurrentRead.reset();
	            	}else{
	            		CurrentRead.skip(192*check);
	            	}
	            	CurrentRead.mark(192);
	            	// Zero-filling pads the last, shorter packet, since read may return fewer than
	            	// 192 bytes.
	            	Arrays.fill(NowSendByte, (byte)0);
	            	CurrentRead.read(NowSendByte, 0, 192);
	            	if (Arrays.equals(temppackagesn, new byte[]{0x00, 0x00})){
	            		NowGetByte=SendFirmWareCode(NowSendByte,new byte[]{0x00},PackageSN,false);
	            	}else if (NowPoint>PackageQty){
	            		NowGetByte=SendFirmWareCode(NowSendByte,new byte[]{0x02},PackageSN,false);
	            	}else{
	            		NowGetByte=SendFirmWareCode(NowSendByte,new byte[]{0x01},PackageSN,false);
	            	}
	            	
	            	temppackagesn=new byte[]{0x00, 0x00, NowGetByte[32], NowGetByte[33]};
	            	// After sending packet 7, a request for 8 gives a skip of 0, a request for 10
	            	// skips 384 bytes, and a request for 7 gives -1, so the same packet is read
	            	// again.
	            	intNextSN=(int)(String_Byte.BytesToInt(temppackagesn));
	            	// packets to skip between the one just sent and the one requested next
	            	check=intNextSN-(int)String_Byte.BytesToInt(new byte[]{0x00, 0x00, PackageSN[0], PackageSN[1]})-1;
	            	
	            	// Returns the now-empty NowState, the same "" the early 0x06 path returns.
	            	// Running out of the loop and exceptions give null.
	            	if(NowGetByte[28]==GW_Done[0]){
	            		intNextSN=PackageQty;
	            		GlobalVar.ErrorStatus="FW_Done";
	            		MyApp.NowState="";
	            		new Message().what = 1;
	            		return MyApp.NowState;
	            	}
	            	NowPoint++;
	            	PackageSN=new byte[]{temppackagesn[2], temppackagesn[3]};
	            }
	            return null;
	        }
	        catch (Exception e)
	        {
	        	if (!MyApp.NowState.equals("KeepUpdate")){
	       			MyApp.NowState="StartFW";
	       		}
	            new LogException(e);
            	return null;
	        }finally{
	        	GlobalVar.BlockSync = false;
	        	if (CurrentRead!=null){
	    			try {
	    				CurrentRead.close();
	    			} catch (IOException e) {
	    				new LogException(e);
	    			}
	        	}
	        }
	    }
	
	 // frame layout: type, packet number (2 bytes), data length, data
	 public static	byte[] SendFirmWareCode(byte[] Fcontent, byte[] TypeModle,byte[] PackageSN,boolean GetFirstType){
		 try {
			 
	    		// The 4-byte header is followed by up to 192 data bytes; the length byte is the
	    		// last byte of IntToBytes, which is 0xC0 for 192.
	    		byte[] Final_Array = new byte[196];
	            Final_Array[0] =TypeModle[0];
	            Final_Array[1] = PackageSN[0];
	            Final_Array[2] = PackageSN[1];
	            Final_Array[3] = String_Byte.IntToBytes(Fcontent.length)[3];
	  
	            int Fsize = Fcontent.length;
	            for (int i = 0; i < Fcontent.length; i++) {
	               Final_Array[i+4] = Fcontent[i];
	            }
	            // Callers here pass 192 bytes, so the value is 196. toByteArray encodes it as
	            // {0x00, 0xC4} because the top bit is set, and tt2[1] takes 0xC4.
	            BigInteger bigint = BigInteger.valueOf(Fsize+4);
			    byte[] tt2 = bigint.toByteArray();
				// The first-type header puts 0x80 and the protocol version byte in front of the
				// 0x05 0x06 command and length.
				if (GetFirstType){
					return IsoDep_Access.NDEF_data(new byte[]{(byte) 0x80,GlobalVar.Protocol_Version[1],(byte) 0x05,(byte) 0x06,tt2[1]},Final_Array);
				}else{
					return IsoDep_Access.NDEF_data(new byte[]{(byte) 0x05,(byte) 0x06,tt2[1]},Final_Array);
				}
	 
	    	} catch (Exception e) {
	    		new LogException(e);
	        	// ComError is recorded only when no earlier error is pending.
	        	if (GlobalVar.ErrorStatus.equals(""))
	        		GlobalVar.ErrorStatus="ComError";
	        	return null;
	        }
	 }
	 
}
