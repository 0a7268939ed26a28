/*
 * Builds an info_pass snapshot of one lock's netcode, daylight-saving and battery settings, looked
 * up by DID. Values come from two sources: stored params read through GetParam by code ("06",
 * "0d", "33"), and the DST_Enable and LowBattery columns of the tbDeviceList row whose DID_Str
 * equals DID. Fields with no usable source keep Java defaults of 0 or false. The DST flags are the
 * exception and get explicit defaults when their column is null.
 */
package com.melrato.keybutler.ota.api.lock_info_data;

import android.database.Cursor;

import quaretor.param.GetParam;
import quaretor.server.backup.ConvertMap;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.Calendar;

import nfc.api.general_fun.Number_Check;
import nfc.api.general_fun.String_Byte;

public class NetCodeParam {

/**
 * Plain result holder filled field by field; anything not found stays 0 or false.
 */
public class info_pass{
  public int netcode_mode;
  public boolean is_netcode_enabled;

  public boolean dst_use_default;
  public int      dst_start_month;
  public int      dst_start_day;

  public int      dst_end_month;
  public int      dst_end_day;

  public boolean dst_enable;            // enable DST

  public int      dst_start_hour;

  public int battery_status;
  public int battery_updated;
}

// Collects netcode, DST and battery settings of a lock (DID) from its stored params and tbDeviceList.
public info_pass getNetCodeParam(String DID)
{
    info_pass tb_info_data=new info_pass();

    GetParam getParam = new GetParam();
    String value = getParam.GetValue(DID, "06");

    // A non-numeric value leaves netcode_mode at 0.
    if (Number_Check.isNumeric(value)){
        tb_info_data.netcode_mode=Integer.parseInt(getParam.GetValue(DID, "06"));
    }

    byte[] flags = String_Byte.HextoByteArray(getParam.GetValue(DID, "0d"));

    //------------ netcode enable/disable ---------------//
    if(flags.length>0){
        // Bit 0x04 of the first flag byte enables netcode; for example "05" gives 0x05 & 0x04 =
        // 0x04. Empty flags leave it false.
        if((flags[0]&0x04)==0x04)
            tb_info_data.is_netcode_enabled=true;
    }

    //--------- DST ----------//
    Cursor cursor=Infos.singleton().W_db_Open("Run", "SELECT DST_Enable FROM tbDeviceList where DID_Str=?", new String[]{DID}, MyApp.mContext, true, null, "");
    // A tbDeviceList row for DID must exist, because getString(0) is called without checking
    // moveToFirst.
    cursor.moveToFirst();
    String dstWiFi= cursor.getString(0); // 從tbDeviceList裡面抓
    cursor.close();

    if(dstWiFi!=null) {
        // bit 1 set (2, 3): dst_use_default off
        if ((!dstWiFi.equals("2")) && (!dstWiFi.equals("3")))
            tb_info_data.dst_use_default = true;
        else
            tb_info_data.dst_use_default = false;

        // bit 0 set (1, 3): DST enabled
        if ((dstWiFi.equals("1")) || (dstWiFi.equals("3")))
            tb_info_data.dst_enable = true;
        else
            tb_info_data.dst_enable = false;
    }else{
        // A null column means default DST rules with DST turned off.
        tb_info_data.dst_use_default=true;
        tb_info_data.dst_enable=false;
    }

    // DST time slot: start hour, start time, end time
    GetParam Para = new GetParam();
    String dst = Para.GetValue(DID,"33");

    // Expects 18 hex digits, which is 9 bytes: a start-hour byte, then two 4-byte second counts
    // for the start and end dates.
    if( (dst.length() == 18) && (dst != null) && (!dst.equals(""))){
        // Twelve zero digits anywhere in the string mean no slot is set, and all DST date fields
        // stay 0.
        if(!dst.contains("000000000000")){
            byte[] bt = String_Byte.HextoByteArray(dst);

            byte dstHrs = bt[0];
            byte[] dstStartTm = { bt[1], bt[2], bt[3], bt[4] };
            byte[] dstEndTm = { bt[5], bt[6], bt[7], bt[8] };

            int dstStartTmInt = (int) String_Byte.BytesToInt(dstStartTm);
            int dstEndTmInt = (int) String_Byte.BytesToInt(dstEndTm);

            Calendar c = Calendar.getInstance();
            // The counts are seconds, hence the factor 1000; month and day are read in the
            // device's default time zone.
            c.setTimeInMillis(dstStartTmInt * 1000L);

            tb_info_data.dst_start_hour = dstHrs;
            tb_info_data.dst_start_month = c.get(Calendar.MONTH);   // c.get(Calendar.MONTH)       0 - 11
            tb_info_data.dst_start_day = c.get(Calendar.DATE);


            c.setTimeInMillis(dstEndTmInt * 1000L);

            tb_info_data.dst_end_month = c.get(Calendar.MONTH);   // c.get(Calendar.MONTH)       0 - 11
            tb_info_data.dst_end_day = c.get(Calendar.DATE);
        }
    }

    //-------- battery status -------//
    Cursor cAlarms=Infos.singleton().W_db_Open("Run", "SELECT LowBattery FROM tbDeviceList where DID_Str=?", new String[]{DID}, MyApp.mContext, true, null, "");
    cAlarms.moveToFirst();
    String lowBatteryStatus= cAlarms.getString(0); // 從tbDeviceList裡面抓
    cAlarms.close();

    int index;
    // A stored "5" is read as 0 and an empty value as 4 before ConvertMap.LowBattery_up maps the
    // index to the reported status.
    if(!lowBatteryStatus.equals("")) {
        if(lowBatteryStatus.equals("5")){
            lowBatteryStatus="0";
        }
        index=Integer.parseInt(lowBatteryStatus);
    }
    else{
        index=4;//default
    }
    tb_info_data.battery_status=Integer.parseInt(ConvertMap.LowBattery_up(index));

    //--------- battery update time ---------//
    int lastBatt = Infos.singleton().getBatt_Time(DID);
    // 0 means no stored time, so the battery event log time is used instead.
    if(lastBatt==0) //預設0
        tb_info_data.battery_updated = Infos.singleton(MyApp.mContext).getLog_BatteryEventTime(DID);
    else
        tb_info_data.battery_updated = lastBatt;

    return tb_info_data;
}
}
