/*
 * Queues lock and gateway commands as rows of tbWifi_Request and later gathers the rows still
 * waiting into Downlink arrays. Wifi_Comm builds each frame through Wifi_Credential and
 * CombineWifi and stores it with a Flag: '0' waits to be sent, '1' means sent or not sendable, '3'
 * means withdrawn. SendCommand reads only Flag '0' rows with credential data and puts them ahead
 * of the pending responses from comm_response. UpdateDB_WifiRequest then uses the reply data to
 * find a row by DID and CommSEQ and moves its Flag on.
 */
package quaretor.wifi.comm.wifi_prepare;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Message;

import quaretor.server.xml.ParamConvert;
import quaretor.wifi.comm.getAgen;
import quaretor.wifi.comm.password_class;
import quaretor.wifi.comm.wifi_response.comm_response;
import quaretor.wifi.gateway.Gateway_RequestData;

import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.model.Downlink;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;

public class comm_request {
	/**
	 * Prefix passed to CombineWifiComm for lock frames; any cmdname containing "Gateway" uses the
	 * gateway prefix below instead.
	 */
	private static String DOWN_CMD_PREFIX = "melrato/quare";		//for Wifi lock
	private static String DOWN_CMD_PREFIX_Gateway= "melrato/gatew";		//for Gateway command prefix

    /**
     * Wifi_Comm sends these two bytes unchanged as the length field of a SyncParam frame and never
     * writes them itself; they start as zeros.
     */
    public static byte[] Data_length = new byte[2];

    /**
     * One-byte command codes chosen from cmdname in Wifi_Comm; their hex form is stored in the
     * CommCode column, so UnlockComm is saved as "03", the value the CancelUnlock query searches
     * for.
     */
    private static byte[] UnlockComm= new byte[] { (byte)0x03};
    private static byte [] GetLogComm = new byte[] { (byte)0x04};
    private static byte[] AddPassComm = new byte[] { (byte)0x05};  //add Credential
    private static byte [] UpdateARComm = new byte[]{(byte)0x06};
    private static byte [] DeleteComm = new byte[]{(byte)0x07};
    private static byte [] CancelUnlockComm = new byte[]{ (byte)0x08};
    private static byte [] ScheduleChannelComm = new byte[]{ (byte)0x09};
    private static byte [] SyncParamComm = new byte[]{(byte)0x0D};

    private static byte [] SuspendComm = new byte[]{(byte)0x1A};

    private static byte [] Delete2Comm = new byte[]{(byte)0x17};
    private static byte[] AddPass2Comm = new byte[] { (byte)0x15};
    private static byte [] Update2Comm = new byte[]{(byte)0x16};
    private static byte [] Channel2 = new byte[]{(byte)0x19};

    //For OTA_Channel internet
    private static byte [] TEST_INTERNET = new byte[]{(byte)0x1D};

    //For remote Unlock, remote Lock
    private static byte [] Remote_Unlock = new byte[]{(byte)0x1B};
    private static byte [] Remote_Lock = new byte[]{(byte)0x1C};

    private static byte [] Clone_Card = new byte[]{(byte)0x1E};

    //For Gateway
    private static byte[] AddLock_Gateway= new byte[]{ (byte)0x02};
    private static byte [] DeleteLock_Gateway = new byte[] { (byte)0x03};
    private static byte[] Gateway_FW_Update= new byte[]{ (byte)0x01};


    /**
     * Builds one Downlink per waiting request row, with the credential blob as hex, and then
     * appends the response downlinks; it returns null rather than an empty array when neither list
     * has entries.
     */
    public static Downlink[] SendCommand(Context context ){
        Downlink[] gendownlinks;
        String sql, data= "";
        Cursor cs1;

        sql= "select DID_Str, CredentialData, AssignDID, GatewayID " +
                "from tbWifi_Request " +
                " where Flag= '0' and CredentialData is not null ";

        cs1 = Infos.singleton().W_db_Open("Run", sql, null, context, true, null, "");

        // The array is sized from the cursor count, so each index from 0 to count-1 gets one
        // Downlink in the loop.
        gendownlinks= new Downlink[cs1.getCount()];
        if(cs1.getCount()>0) {
            cs1.moveToFirst();

            for (int i = 0; i < cs1.getCount(); i++, cs1.moveToNext()) {
                if(cs1.getBlob(1)!=null)
                    data= String_Byte.bytArrayToHex(cs1.getBlob(1));    // CredentialData
                else
                    data= "00";

                String AssignDID= cs1.getString(2),         //AssignDID
                    GatewayID= cs1.getString(3);            //GatewayID
                // A null GatewayID becomes "", so Downlink never receives null for it.
                if(GatewayID== null)
                    GatewayID= "";

                // A non-empty AssignDID, set to "1" by Wifi_Comm, marks the row as a credential
                // assignment (true); otherwise it is a plain lock command (false).
                if(AssignDID!=null && !AssignDID.equals(""))            //<<Assign Credential>>
                    gendownlinks[i] = new Downlink(cs1.getString(0), data, GatewayID, true);
                else                                                    //<<Lock command>>
                    gendownlinks[i] = new Downlink(cs1.getString(0), data, GatewayID, false);
            }
        }
        cs1.close();

        //Wifi response list
        Downlink[] downlinks = comm_response.SendResponse1(context);

        //requests followed by responses
        Downlink[] downlinks_all = new Downlink[gendownlinks.length+downlinks.length];
        for(int i=0; i< gendownlinks.length; i++)
            downlinks_all[i]= gendownlinks[i];
        for(int i=0; i< downlinks.length; i++) downlinks_all[i+gendownlinks.length] = downlinks[i];
        if(downlinks_all.length==0) return null;
        else return downlinks_all;
    }

    //--- update DB and Flag = 1:Already send; 0: Initial---
    public static void UpdateDB_WifiRequest(Downlink dn, Context context, boolean s_all){
        try {
            String did= "", commsn_time="", commtype="";
            int commsn= 0;

            did = dn.DID;
            commsn_time= dn.data.substring(0, 26);
            commtype = dn.data.substring(26, 28);

            //agent_time
            getAgen.getAgent_time(did, context);
            byte [] btIP = String_Byte.HextoByteArray(dn.data.substring(28, 36));
            commsn= (int)String_Byte.BytesToInt(new byte[] { btIP[0], btIP[1], btIP[2], btIP[3]});

            // Flag 3 takes rows out of SendCommand's Flag '0' selection.
            if(s_all) {     //all response
                ContentValues ld = new ContentValues();
                ld.put("Flag", "3");
                Infos.singleton().W_db_Open("Update", "DID_Str= ? and CommSEQ= ?",
                        new String[]{did, Integer.toString(commsn)}, context, false, ld, "tbWifi_Request");

                ContentValues ld2 = new ContentValues();
                ld2.put("Flag", "3");
                Infos.singleton().W_db_Open("Update", "", null, context, false, ld2, "tbWifi_Request");
            }else if(commtype.equals("00")) {   //command send success
                ContentValues ld = new ContentValues();
                ld.put("Flag", "1");
                Infos.singleton().W_db_Open("Update", "Flag <> '3' and Flag<> '2' and DID_Str= ? and CommSEQ= ?",
                        new String[]{did, Integer.toString(commsn)}, context, false, ld, "tbWifi_Request");
            }else if(commtype.equals("01")){    //resp(success/failure)
                dn.data.substring(36,38);
                dn.data.substring(38,40);
            }else{  //For Client/Channel check command request
                ContentValues ld = new ContentValues();
                ld.put("Flag", "3");
                Infos.singleton().W_db_Open("Update", "", null, context, false, ld, "tbWifi_Request");
            }
        } catch (Exception e) {
            new LogException(e);
        }
    }

    //build a lock or gateway command and queue it in tbWifi_Request
    public static void Wifi_Comm(String did, String appname, String cmdname,
                                 long begin_time, long end_time,
                                 password_class pclass,
                                 Gateway_RequestData gd,
                                 Context context, String UserName){

        // Flag "1" is stored when the lock has no gateway and is not both Wi-Fi paired and set up,
        // for example an Unlock for an unpaired lock, so SendCommand never picks it up;
        // AddLock_Gateway is always queued as "0".
        String flag= "0";
        boolean gateway= false, online= false;

        // A non-empty GatewayID in gd counts as gateway use even when the lock has no stored
        // gateway pairing.
        if(gd!=null) if(!gd.GatewayID.equals("")) gateway= true;
        if(!gateway) gateway= Infos.singleton().IsGatewayPaired(did);
        online= Infos.singleton().IsWifiPaired(did);
        if(online) online=Infos.singleton().IsWifiSetup(did);
        if(!gateway && !online && !cmdname.equals("AddLock_Gateway")) flag= "1";

        // Takes the lock's next Wi-Fi sequence number, adding 1; its bytes become the frame's
        // extra code, and the same number is stored with the row.
        int seqadd = Infos.singleton(context).getWifiSeqAdd(did, 1);
        byte[] extra_code;
        extra_code = String_Byte.IntToBytes(seqadd);

        int rollno= 0, lock_seq= 0;
        byte[] commcode = null;

        // lock_seq comes from the lock's own counter, or from the gateway's counter for commands
        // containing "Gateway"; those commands therefore require a non-null gd.
        rollno= Infos.singleton(context).getAdminRollingNO(did);
        lock_seq = Infos.singleton(context).getAddCommSN(did, 1);
        if(cmdname.contains("Gateway")) lock_seq= Infos.singleton().getAddGatewaySN(gd.GatewayID);

        //for all delete
        if(gd!=null)
            if(gd.State!= null)
                if(gd.State.equals("1")) lock_seq= 0;

        long command_time = System.currentTimeMillis();

        if (cmdname.equals("Unlock")) {
            commcode = UnlockComm;
        } else if (cmdname.equals("UpdateAccess")) {
            commcode = UpdateARComm;
        } else if (cmdname.equals("DeleteClient")) {
            commcode = DeleteComm;
        } else if (cmdname.equals("CancelUnlock")) {
            commcode = CancelUnlockComm;
            // lock_seq is replaced by the LockSEQ of the last CommCode '03' row the query returns,
            // so the cancel refers to that unlock; with no such row the counter value stays.
            Cursor cs1 = Infos.singleton().W_db_Open("Run", "select LockSEQ " +
                            "from tbWifi_Request where CommCode='03' and DID_Str= ?",
                    new String[]{did}, context, true, null, "");
            if(cs1.getCount()>0) { cs1.moveToLast(); lock_seq= cs1.getInt(0); }

            //remove previous not send Unlock log
            ContentValues ld = new ContentValues();
            ld.put("Flag", "3");
            // This marks every CommCode '03' row of this lock with Flag 3, so SendCommand stops
            // picking up its unlocks still waiting.
            Infos.singleton().W_db_Open("Update", "CommCode='03' and DID_Str= ?", new String[]{did}, context, false, ld, "tbWifi_Request");

            cs1.close();
        }else if(cmdname.equals("ScheduleChannel")){
            commcode = ScheduleChannelComm;
        }else if(cmdname.equals("AddPassWord")){
            commcode = AddPassComm;
        }else if(cmdname.equals("ClientSuspend")){
            commcode = SuspendComm;
        }else if(cmdname.equals("UpdateClient2")){
            commcode = Update2Comm;

            ParamConvert pc= new ParamConvert(context);
            pc.IsCodeLock(did);
        }else if(cmdname.equals("Delete2")) {
            commcode = Delete2Comm;
        }else if(cmdname.equals("SyncParam")) {
            commcode = SyncParamComm;
        }else if(cmdname.equals("AddPassword2")){
            commcode = AddPass2Comm;
        }else if(cmdname.equals("Channel2")){
            commcode = Channel2;
        }else if(cmdname.equals("TEST_INTERNET")){
            commcode = TEST_INTERNET;
        }else if(cmdname.equals("Remote_Unlock")) {
            commcode = Remote_Unlock;
        }else if(cmdname.equals("Remote_Lock")) {
            commcode = Remote_Lock;
        }else if(cmdname.equals("AddLock_Gateway")) {
            commcode = AddLock_Gateway;
        }else if(cmdname.equals("DeleteLock_Gateway")) {
            commcode = DeleteLock_Gateway;
        }else if(cmdname.equals("Gateway_FW_Update")) {
            commcode = Gateway_FW_Update;
        }else if(cmdname.equals("Clone_Card")) {
            commcode = Clone_Card;
        }

        String commcode_Str= String_Byte.bytArrayToHex(commcode);

        // A null result means no key was found, and nothing is queued.
        byte[] data = Wifi_Credential.DataCredential(rollno, lock_seq, commcode,
                command_time, end_time,
                did, appname, pclass, cmdname, gd, context, UserName);
        // Without the lock's or gateway's key no frame is built, and nothing is queued.
        if (data == null)
            return;

        //set "Data_length" for "DataSet"
        byte [] Datas_length;
        // Only the low byte of the payload length is kept: a 20-byte payload gives {0, 20}, while
        // a 300-byte one gives {0, 44}.
        if(cmdname.equals("SyncParam")) {
            Datas_length= Data_length;
        }else{
            Datas_length= new byte[]{ 0,(byte)data.length };     //Total data length
        }

        byte []downdata= null;
        if(cmdname.contains("Gateway"))                          //Gateway
            downdata= CombineWifi.CombineWifiComm(DOWN_CMD_PREFIX_Gateway, new byte[]{ 0x00}, extra_code, null, commcode, Datas_length, data);
        else                                                     //Wifi Lock
            downdata = CombineWifi.CombineWifiComm(DOWN_CMD_PREFIX, new byte[]{0x00}, extra_code, null, commcode, Datas_length, data);

        // With a password_class that has PWD, the row also stores the password as hex, the user
        // name and the access data; otherwise empty values are stored.
        if(pclass!=null && pclass.PWD!=null) {
            String PWD= String_Byte.bytArrayToHex(pclass.PWD), UserNM= pclass.UserNM;
            byte[] ary= pclass.Access_Data;

            Infos.singleton().append_tbWifi_Request(did, appname, seqadd, commcode_Str, rollno,
                    lock_seq, command_time, downdata, flag,
                    PWD, UserNM, ary, command_time, end_time, "tbWifi_Request");
            if(cmdname.equals("AddLock_Gateway") || cmdname.equals("Gateway_FW_Update"))
            {}
            else {
                ContentValues cr = new ContentValues();
                cr.put("AssignDID", "1");
                Infos.singleton().W_db_Open("Update", "DID_Str= ? and LockSEQ= ?", new String[]{did, Integer.toString(lock_seq)},
                        MyApp.mContext, false, cr, "tbWifi_Request");
            }
        }else {
            Infos.singleton().append_tbWifi_Request(did, appname, seqadd, commcode_Str, rollno,
                    lock_seq, command_time, downdata, flag,
                    "", "", null, command_time, end_time, "tbWifi_Request");
        }

        // Setting AssignDID to "1" makes SendCommand send the row as a credential assignment; the
        // update matches every row of this DID with the same LockSEQ. AddLock_Gateway and
        // Gateway_FW_Update rows stay plain commands.
        if (cmdname.equals("AddLock_Gateway") || cmdname.equals("Gateway_FW_Update")) {
        } else {
            ContentValues cr = new ContentValues();
            cr.put("AssignDID", "1");
            Infos.singleton().W_db_Open("Update", "DID_Str= ? and LockSEQ= ?", new String[]{did, Integer.toString(lock_seq)},
                    MyApp.mContext, false, cr, "tbWifi_Request");
        }

        // Gateway rows also record the gateway ID and CommType "1", plus State "1" when all locks
        // are being deleted.
        if(cmdname.contains("Gateway")) {
            ContentValues cr = new ContentValues();
            if(gd.State!= null)  if(gd.State.equals("1")) cr.put("State", "1");
            cr.put("GatewayID", gd.GatewayID);
            cr.put("CommType", "1");
            Infos.singleton().W_db_Open("Update", "DID_Str= ? and LockSEQ= ?", new String[]{did, Integer.toString(lock_seq)},
                    MyApp.mContext, false, cr, "tbWifi_Request");
        }
    }

    //false: resp LockSEQ already exceed
    //true: OK to Update
    private static boolean CheckReadData(int rollno, int lock_seq, String commcode, String did){
        boolean r= true;
        String sql= "";
        Cursor cs1;

        sql= "select RollingNO, LockSEQ " +
                "from tbWifi_Response " +
                " where DID_Str= ? and CommCode= ? ";

        cs1= Infos.singleton().W_db_Open("Run", sql, new String[]{did, commcode}, MyApp.mContext, true, null, "");
        // moveToFirst on an empty cursor only returns false, and the count check below skips
        // reading it.
        cs1.moveToFirst();

        if(cs1.getCount()>0) {  //send response before, use LockSEQ
            int resp_lock_seq= cs1.getInt(1);
            if(lock_seq < resp_lock_seq) r= false;
        }
        cs1.close();

        return r;
    }

    /**
     * Posts an empty Message carrying only what to the MyHandler singleton, first storing that
     * handler in QuaretorMain_1.mMsg.
     */
    private static void SendMsg(int what){
        Message mag= new Message();
        mag.what= what;

        //send message
        QuaretorMain_1.mMsg= MyHandler.getInstance();
        QuaretorMain_1.mMsg.sendMessage(mag);
    }
}
