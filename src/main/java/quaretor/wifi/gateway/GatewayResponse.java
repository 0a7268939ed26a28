/*
 * Applies the results of gateway add and delete requests to the local database, guarded by
 * sequence checks. AppendDateway_Add compares a gateway ID with the newest tbWifi_Request row and
 * reports the outcome through Gateway_List.StartGW_Add. Both delete methods first look up the
 * request row for a lock sequence number and stop if its State is "1". They then call CheckSeq,
 * which rejects a sequence number lower than the lock's latest request with CommCode 02 or 03 and
 * CommType 1. Only after both checks pass are the gateway and parameter rows changed.
 */
package quaretor.wifi.gateway;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Message;

import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.ota.storage.Infos;

public class GatewayResponse {

    public static boolean AppendDateway_Add(String GetGatewayID_Tmp){
        String GetNewGatewayID = "";
        String GetNewDID_Str = "";
        String GetNewLockNM = "";
        String GetNewGatewayNM = "";
        boolean WifiSet;
        // The query orders by SN descending with limit 1, so the cursor holds at most one row and
        // moveToLast lands on the newest request.
        Cursor c_gatewatList=Infos.singleton().W_db_Open("Run","select GatewayID, DID_Str from tbWifi_Request order by SN Desc limit 1",null,MyApp.mContext,true,null,"");
        c_gatewatList.moveToLast();
        GetNewGatewayID = c_gatewatList.getString(0);
        GetNewDID_Str = c_gatewatList.getString(1);
        c_gatewatList.close();
        GetNewLockNM = Infos.singleton().getLockNameByDID(GetNewDID_Str);
        GetNewGatewayNM = Infos.singleton().getGatewayNM(GetNewGatewayID);
        // A matching ID passes 2 to StartGW_Add and returns true. A mismatch, or a null ID from
        // the row, passes 3 and returns false.
        if (GetNewGatewayID != null && GetGatewayID_Tmp.equals(GetNewGatewayID)) {
            Gateway_List.StartGW_Add(2);
            WifiSet = true;
            return WifiSet;
        }else {
            Gateway_List.StartGW_Add(3);
            return false;
        }

    }

    public static void DeleteLockDateway (int SEQ, String shortPIN){
        String DeleteGatewayID = "";
        boolean check=false;
        boolean WifiSet = true;

        Cursor c_DeleteGateway = Infos.singleton().W_db_Open("Run", "select GatewayID, DID_Str, State from tbWifi_Request  where LockSEQ = ? and DID_Str= ? "
                , new String[]{Integer.toString(SEQ), shortPIN}, MyApp.mContext, true, null, "");
        // When several rows share this sequence number and lock, only the row the cursor ends on
        // decides the State and the gateway ID.
        c_DeleteGateway.moveToLast();
        // A State of "1" blocks the deletion entirely.
        if(c_DeleteGateway.getString(2) != null && c_DeleteGateway.getString(2).equals("1")){
            WifiSet = false;
        }
        DeleteGatewayID = c_DeleteGateway.getString(0);
        c_DeleteGateway.close();

        if(WifiSet){
            // Passing the gateway ID narrows CheckSeq to requests made for that gateway.
            check =CheckSeq(SEQ,"Delete",DeleteGatewayID,shortPIN);
            if(check){

                //移除SN Gateway資料
                Infos.singleton().W_db_Open("Delete", " delete from tbGatewayList where DID_Str= ?"
                        , new String[]{shortPIN}, MyApp.mContext, false, null, "");
                ContentValues args = new ContentValues();
                // Parameter 34 of this lock is reset to byte 0x01 with Value_Str "00" and
                // ParamSync "0". The user-started delete in Gateway_Activity writes "01" and "1"
                // instead.
                args.put("Value", new byte[]{0x01});
                args.put("Value_Str", "00");
                args.put("ParamSync", "0");
                Infos.singleton().W_db_Open("Update", "ParamID_Str= '34' and DID_Str= ?", new String[]{shortPIN}, AccessRightActivity.fa, false, args, "tbModalParam");



            }
        }

    }

    public static void DeleteLockDateway_byDID (String lock_DID, int SEQ){
        boolean check=false;
        boolean WifiSet = true;

        Cursor c_DeleteGateway = Infos.singleton().W_db_Open("Run", "select GatewayID, DID_Str, State from tbWifi_Request  where LockSEQ = ? and DID_Str= ? "
                , new String[]{Integer.toString(SEQ), lock_DID}, MyApp.mContext, true, null, "");
        c_DeleteGateway.moveToLast();
        if(c_DeleteGateway.getString(2) != null && c_DeleteGateway.getString(2).equals("1")){
            WifiSet = false;
        }
        c_DeleteGateway.close();

        if(WifiSet){
            // An empty gateway ID makes CheckSeq compare against this lock's requests from any
            // gateway.
            check =CheckSeq(SEQ,"Delete","",lock_DID);
            if(check){

                ContentValues args = new ContentValues();
                args.put("GatewayLockTime","");
                Infos.singleton().W_db_Open("Update", "DID_Str= ?", new String[]{lock_DID}, MyApp.mContext, false, args, "tbDeviceList");

                Cursor c_gatewatList=Infos.singleton().W_db_Open("Run","select GatewayNM from tbGatewayList where DID_Str = ? "
                        ,new String[]{lock_DID},MyApp.mContext,true,null,"");
                boolean hasGateway = c_gatewatList.moveToFirst();
                String GWlock=Infos.singleton().getLockNameByDID(lock_DID);
                String GWnm=hasGateway ? c_gatewatList.getString(0) : "";
                c_gatewatList.close();
                //移除SN Gateway資料
                Infos.singleton().W_db_Open("Delete", " delete from tbGatewayList where DID_Str= ?"
                        , new String[]{lock_DID}, MyApp.mContext, false, null, "");

                // Besides the gateway rows, every tbModalParam row of the lock is removed, not
                // only parameter 34.
                Infos.singleton().W_db_Open("Delete", " delete from tbModalParam where DID_Str= ?"
                        , new String[]{lock_DID}, MyApp.mContext, false, null, "");



            }
        }

    }

    private static void ShowMsg(int isType,String GatewayNM,String AssignLockNM){
        Message message = new Message();
        message.what = isType;
        // The names travel as fields of the shared MyHandler instance, so they are set before the
        // message, whose what is isType, is sent.
        QuaretorMain_1.mMsg = MyHandler.getInstance();
        QuaretorMain_1.mMsg.GatewayNM = GatewayNM;
        QuaretorMain_1.mMsg.AssignLockNM = AssignLockNM;
        QuaretorMain_1.mMsg.sendMessage(message);
    }

    public static boolean CheckSeq(int CurSeq,String Do,String GatewayID,String shortPIN){
        boolean WifiSet = true;
        Cursor c_gatewatList;

        if(GatewayID.equals("")) {
            c_gatewatList = Infos.singleton().W_db_Open("Run", "select LockSEQ from tbWifi_Request where DID_Str= ? and (CommCode ='02' or CommCode ='03' ) and CommType='1'"
                    , new String[]{shortPIN}, MyApp.mContext, true, null, "");
        }else {
            c_gatewatList = Infos.singleton().W_db_Open("Run", "select LockSEQ from tbWifi_Request where GatewayID= ? and DID_Str= ? and (CommCode ='02' or CommCode ='03' ) and CommType='1'"
                    , new String[]{GatewayID, shortPIN}, MyApp.mContext, true, null, "");
        }

        // The query has no ORDER BY, so the row read here is the last one in the order the
        // database returns.
        c_gatewatList.moveToLast();
        if(c_gatewatList.getCount()>0) {
            // For example, if the last LockSEQ is 7, a CurSeq of 5 gives false, while 7 or 9 gives
            // true. With no matching rows the result stays true.
            if(CurSeq < c_gatewatList.getInt(0)){
                WifiSet = false;
            }
        }
        c_gatewatList.close();

        return WifiSet;

    }

}
