/*
 * Decodes a block of packed lock log records received for one device, works out which user each
 * record belongs to, stores the records not yet logged and raises notifications for them.
 * ParsingLog walks logData one record at a time, using a layout chosen by Update, and turns each
 * 32-bit seconds value into epoch milliseconds. It resolves the user through tbClientList, falling
 * back to tbDeleteList. A record is stored only when its log number, lastLogSN plus the loop
 * index, is not yet in tbLog_<DID>.
 */
package quaretor.wifi.comm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import quaretor.server.xml.ParamConvert;

import com.melrato.quaretor.QuaretorActivity;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.model.Uplink;
import com.melrato.keybutler.ota.storage.Infos;

import java.text.SimpleDateFormat;
import java.util.Date;

import nfc.api.NewShowUI;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.api.notification.NotificationMM;

public class Log_Response {
	/**
	 * When Update is true, records are 7 bytes (2-byte serial, event, 4-byte time), followed by 8
	 * tag bytes after events 0x3a and 0x3b. Otherwise records are 6 bytes (1-byte serial, event,
	 * 4-byte time). Parsing stops at the first record that would run past logData, so logIndex is
	 * only an upper bound.
	 */
	public static void ParsingLog(boolean Update,String DID_Str,int logIndex,byte[]lastLogSN,byte[]logData,Uplink Response_Command,Context c) {
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd hh:mm:ss hh");
		StringBuilder builder_logUI=new StringBuilder();
		byte[] snByte=new byte[1];
		long[] LogTime_long=new long[1];
		byte[] LogTime_byte={0,0,0,0};
		byte[][] otherLog=new byte[logIndex][16];
		int lastlogSN_int=0;
		byte[]eventByte={0,0,0,0};//轉int
		String snString="";
		String last_clientUserID="";
		long OnlineTime_long=0;
		long logTime_now=0;
		// lastLogSN is read only when records are expected; record i is numbered lastLogSN + i.
		if(logIndex!=0)lastlogSN_int=(int)String_Byte.BytesToInt(lastLogSN);  
		String time_str="";
		Cursor cur_BL;
		// Column 1 of this device's newest tbLog row is the fallback time for zero-time records;
		// "0" and values starting with "1970" are skipped, leaving OnlineTime_long at 0.
		cur_BL=Infos.singleton().W_db_Open("Run", "SELECT * FROM tbLog where DID_Str= ? order by EventTime Desc ", new String[]{DID_Str},c, true, null, "");
		cur_BL.moveToFirst();
		if(cur_BL.getCount()>0 && !cur_BL.getString(1).equals("0")){
			time_str=cur_BL.getString(1);
			if(!time_str.startsWith("1970")){
				OnlineTime_long=Long.valueOf(cur_BL.getString(1));
			}
		}
		cur_BL.close();
		// logByteAdd grows by 16 after each 0x1a event and longIndex by 8 after each tag event,
		// and both shift every later offset. In update mode, a record 0 with event 0x3a spans
		// bytes 0–14, so record 1 starts at 1*7+8 = 15.
		int logByteAdd=0;
		int longIndex=0;
		for(int i=0;i<logIndex;i++){
			byte[]tagByte={0,0,0,0,0,0,0,0};
			if(Update==true){
				if(i*7+logByteAdd+longIndex<0 || i*7+7+logByteAdd+longIndex>logData.length){
					break;
				}
				snByte=new byte[2];
				snByte[0]=logData[i*7+logByteAdd+longIndex];
				snByte[1]=logData[i*7+1+logByteAdd+longIndex];
				eventByte=new byte[]{0,0,0,logData[i*7+2+logByteAdd+longIndex]};
				for(int LongTime=0;LongTime<4;LongTime++){
					LogTime_byte[LongTime]=logData[i*7+3+LongTime+logByteAdd+longIndex];
				}
				// events 0x3a/0x3b carry 8 extra tag bytes after the time
				if(eventByte[3]==0x3a||eventByte[3]==0x3b){
					if(i*7+3+4+8+logByteAdd+longIndex>logData.length){
						break;
					}
					for(int LongTime=0;LongTime<8;LongTime++){
						tagByte[LongTime]=logData[i*7+3+4+LongTime+logByteAdd+longIndex];
					}
					longIndex=longIndex+8;
				}
			}else{
				if(i*6+logByteAdd<0 || i*6+6+logByteAdd>logData.length){
					break;
				}
				snByte=new byte[1];
				snByte[0]=logData[i*6+logByteAdd];
				eventByte=new byte[]{0,0,0,logData[i*6+1+logByteAdd]};
				for(int LongTime=0;LongTime<4;LongTime++){
					LogTime_byte[LongTime]=logData[i*6+2+LongTime+logByteAdd];
				}
			}
			int event_int=0;
			// Event 0x0c is converted to and stored as event 0x01.
			if(eventByte[3]==0x0c){
				eventByte=new byte[]{0,0,0,0x01};
			}
			event_int=(int)String_Byte.BytesToInt(eventByte);
			LogTime_long[0] = String_Byte.BytesToInt(LogTime_byte);
			// The 4-byte value is in seconds; times 1000 gives the milliseconds passed to Date,
			// appendLog and the notification.
			LogTime_long[0]=LogTime_long[0]*1000;
			
			// A zero time takes the later of the stored fallback time and the previous record's
			// time. For example, fallback 5000 and previous 7000 gives 7000, and logTime_now
			// carries that value on to the next record.
			if(LogTime_long[0]==0){
				if(OnlineTime_long>logTime_now){
					LogTime_long[0]=OnlineTime_long;
				}else{
					LogTime_long[0]=logTime_now;
				}
			}else{
				builder_logUI.append(sdf.format(new Date(LogTime_long[0]))+" ");
			}
			logTime_now=LogTime_long[0];
			// After event 0x1a the next 16 bytes are skipped and logIndex becomes the remaining
			// bytes divided by 6, e.g. 40 bytes give (40-16)/6 = 4.
			if(eventByte[3]==0x1a){
				logByteAdd=logByteAdd+16;
				logIndex=(logData.length-logByteAdd)/6;
			}
			snString=String_Byte.bytArrayToHex(snByte);
			String FID_Str=String_Byte.bytArrayToHex(snByte);//Sn bytes to HexCode
			byte[]UserID={0x00};
			String UserName="";

			// The name comes from column 8, or from column 4 when that is empty, and the client ID
			// from column 16. Serials "00" and "0000" skip any further lookup; other unknown
			// serials are looked up in the last matching tbDeleteList row.
			Cursor cur_cli=Infos.singleton().W_db_Open("Run", "select * from tbClientList where DID_Str=? and SN_Str=?", new String[]{DID_Str,FID_Str}, c, true, null, "");
			cur_cli.moveToFirst();
			if(cur_cli.getCount()>0){
				UserName=cur_cli.getString(8);
				last_clientUserID=cur_cli.getString(16);

				if(UserName.equals("")){
					UserName=cur_cli.getString(4);
				}

			} 
			else if(FID_Str.equals("00") || FID_Str.equals("0000")){
				last_clientUserID="";
			}
			else
			{					
				last_clientUserID="";
				Cursor cur_del=Infos.singleton().W_db_Open("Run", "select * from tbDeleteList where DID_Str=? and SN_Str=?", new String[]{DID_Str,FID_Str}, c, true, null, "");

				if(cur_del.getCount()>0)
				{
					cur_del.moveToLast();
					file_stream.writeText_continue("Info", "LogSN.txt", "3rd delete_cursor : "+Integer.toString(cur_del.getCount())+"\n", true);
					// For event 22 the deleted user's name is not taken, so UserName stays empty.
					if(eventByte[3]!=22)UserName=cur_del.getString(1);
					last_clientUserID=cur_del.getString(4);
				}
				cur_del.close();
			}
			cur_cli.close();
			// When no client ID was found, the hex serial is used instead for the log row and the
			// notification check.
			if(last_clientUserID.equals(""))last_clientUserID=FID_Str;

			if(eventByte[3]!=0x81 && eventByte[3]!=0x0d) 
			{
				String Year="0";
				Infos  infos = Infos.singleton();

				// Only a count of zero leads to storing, so records received again are not logged
				// twice.
				Cursor cur_BL_latest=infos.W_db_Open("Run", "select LogSN from tbLog_"+DID_Str+" where LogSN='"+Integer.toString(i+lastlogSN_int)+"'", null, c, true, null, "");


				int latestCount=cur_BL_latest.getCount();
				cur_BL_latest.close();
				if(latestCount==0)// new in log list
				{

					String Event= NewShowUI.NoNameLog(eventByte[3], UserName);
					if(eventByte[3]==0x0c){
						eventByte[3]=0x01;
					}
					byte[] Device_ID;
					Device_ID=String_Byte.HextoByteArray(DID_Str);
					String FID_16;
					// Event 0x3a stores its 8 tag bytes as hex in place of the client ID. Event
					// 0x3b stores no log row. Instead it appends its tag hex to the FID of the
					// newest event-58 (0x3a) row and writes this record's serial into the
					// tbClientList and tbDeleteList rows that carry that combined FID. Neither
					// event reaches the notification step.
					if( event_int == 0x3a || event_int == 0x3b )
					{
						FID_16=String_Byte.bytArrayToHex(tagByte);
						if( event_int==0x3a )
							Infos.singleton().appendLog(LogTime_long[0], snString, event_int, Device_ID, FID_16,
									i+lastlogSN_int,"","",Year,"",0,snString,("tbLog"));
						else if( event_int==0x3b)
						{
							Cursor cur = Infos.singleton().W_db_Open("Run", "SELECT FID_Str FROM tbLog_"+DID_Str+" where Event=58 order by SN DESC limit 1", null, MyApp.mContext, true, null, "");
							cur.moveToLast();
							if( cur.getCount()>0 )
							{       
								String Full_FID = cur.getString(0);
								Full_FID+=FID_16;
								String snString_8= String_Byte.bytArrayToHex(snByte);
								ContentValues cv;
								cv = new ContentValues();
								UserID=String_Byte.HextoByteArray(snString_8);
								cv.put("SN_Str",snString_8);
								cv.put("UserID", UserID);		        	
								Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?", new String[]{DID_Str,Full_FID}, MyApp.mContext, false, cv, "tbClientList");
								cv.clear();
								cv.put("SN_Str", snString_8);
								Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?", new String[]{DID_Str,Full_FID}, MyApp.mContext, false, cv, "tbDeleteList");
							}       
							cur.close();
						}
					} 
					else
					{
						infos.appendLog(LogTime_long[0], Event, event_int, Device_ID, last_clientUserID,i+lastlogSN_int,"","",Year,"",0,snString,("tbLog"));
						// Events 0x4b, 0x52 and 0x53 always notify, while other events notify only
						// when the client ID differs from this phone's own FID. For 0x4b with a
						// device ID set, the text becomes NetCode or VariCode depending on
						// IsCodeLock.
						boolean mNeedAlarmFID=false;
						if(eventByte[3]==0x4b || eventByte[3]==0x52 || eventByte[3]==0x53){
							if(eventByte[3]==0x4b)
							{
								if(DID_Str!=null && !DID_Str.equals(""))
								{
									if(new ParamConvert(MyApp.mContext).IsCodeLock(DID_Str)){
										Event=c.getString(R.string.NetCode);
									}else{
										Event=c.getString(R.string.VariCode);
									}
								}
							}	
							mNeedAlarmFID=true;
						}	
						if(mNeedAlarmFID==true || !Infos.singleton().getFid().equals(last_clientUserID) )//prevent mobile device alarm
						{
							NotificationMM.NotificationLog(DID_Str,last_clientUserID,Infos.singleton().getLockNameByDID(DID_Str),Event,event_int,LogTime_long[0], MyApp.mContext);
						}

						// If a remote message is open for this device, the whole ShowRemoteUI list
						// is cleared before CloseRemoteMsg gets the event.
						if(MyApp.ShowRemoteUI.size()>0)
						{
							if(MyApp.ShowRemoteUI.indexOf(DID_Str)>-1)
							{       
								MyApp.ShowRemoteUI.clear();
								QuaretorActivity.CloseRemoteMsg(event_int, DID_Str, false);
							}
						}
					}
				}

			}

		}

	}//end of ParsingLog
}
