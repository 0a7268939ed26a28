/*
 * Runs a Bluetooth RFCOMM server that accepts one client and drives a three-step exchange by
 * polling the shared receive buffer GlobalVar.HasGetPRC_Data every 100 ms for a five-byte header.
 * ServerSetting stores the result handler and starts _serverWorker, whose listen opens the server
 * socket, schedules ServerTimerTask, blocks in accept and hands the socket to a CommThread. On
 * each tick the task acts only when NowState is "1", handling "start" (public key exchange),
 * "stat3" (session key, FID and user name check) and "stat5" (client confirmation). Each outcome
 * goes through MsgHandle, which stops the timer, connection and server socket, stores MsgString in
 * GlobalVar.ErrorStatus and posts message 2 carrying the DID string to the handler.
 */
package norviRix;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import general.ssl.nfc.RSA_Encrypt;

import java.io.IOException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import nfc.api.API_DBHelper;
import nfc.api.API_PRCProcess;
import nfc.api.GlobalVar;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.ota.OTA_Sync;

//Server
//讀取資料使用ServerTimerTask 100ms

public class ServerSocket {
    private static BluetoothAdapter _bluetooth =BluetoothAdapter.getDefaultAdapter();
    private static BluetoothServerSocket _serverSocket;
    private static Context mContext;
    /**
     * Handler set by ServerSetting; it receives what=3 when listening starts and what=2 when the
     * session ends.
     */
    private static Handler FinishMsg;

    //---Server
    public static boolean ServerON = false;
    /**
     * Timer ticks since listen started; reset there, so the 100-tick limit applies per session.
     */
    private static int total_count; //計時器計算100ms
    public static Timer Server_timer;
    public static ServerTimerTask Server_task;
    public static CommThread comm;
    public static BluetoothSocket socket;
    /**
     * Compared against "1" on each tick; each handled step sets it back to "0" at once so the same
     * buffer contents are not processed again on the next tick.
     */
    public static String NowState = "0"; //決定Timer要做甚麼
    /**
     * Outcome text of the session; empty while the exchange is still running, and stat5 is only
     * handled while it stays empty.
     */
    private static String MsgString = "";
    /**
     * TID_SN, UserNM and FID are filled in the stat3 step and kept until stat5 passes them to
     * SavePRC_DB; _serverWorker clears them at the start of each session.
     */
    static byte[] TID_SN = new byte[0];
    static byte[] UserNM = new byte[0];
    static byte[] FID = new byte[0];

    public static class ServerTimerTask extends TimerTask {
        @Override
        public void run() {   //  約10秒算超過上限, 自行關閉
            // Timing starts at schedule in listen, before accept, so this bounds both the wait for
            // a client and the whole exchange to about 100 × 100 ms = 10 s.
            if(total_count > 100) {  // 100ms*100
                if (Server_timer!=null)
                    Server_timer.cancel();
                if (comm!=null)
                    comm.cancel("total_count>100");
                if(Server_task!= null)
                    Server_task.cancel();
                // Set here so the report reads PRC_BT_Fail even when MsgString already held no
                // outcome.
                MsgString = "PRC_BT_Fail";
                MsgHandle("total_count> 100");
            }
            else {
                total_count+=1;
                boolean equals;
                // Stays all zeros while the buffer is empty, so none of the headers can match;
                // when filled, the buffer is read as having at least five header bytes.
                byte[] start = new byte[5];
                byte[] start_str = "start".getBytes();
                byte[] stat3 = "stat3".getBytes();
                byte[] stat5 = "stat5".getBytes();

                if (GlobalVar.HasGetPRC_Data.length > 0) { // 與Client 先交換RSA Public Key
                    for (int i = 0; i < start.length; i++) {// 5 = startBe length
                        start[i] = GlobalVar.HasGetPRC_Data[i];
                    }
                }

                //Step1
                equals = Arrays.equals(start, start_str);
                if (equals==true && NowState == "1") {  //收到Client PRC_Pubkey 回ServerPubkey準備交換PRC資料
                    NowState="0"; // reset to 0
                    // Layout of a "start" message: bytes 0–4 header, bytes 5–98 the client's
                    // 94-byte public key, so at least 99 bytes; a shorter buffer throws inside the
                    // try and ends in the generic catch.
                    byte[] client_Pubkey = new byte[94];  //--public key:94
                    try {
                        for (int i = 5; i < 99; i++) {  // start+94
                            client_Pubkey[i - 5] = GlobalVar.HasGetPRC_Data[i];
                        }
                        API_PRCProcess.ClientPubKey =  RSA_Encrypt.ConvertPublicKeyToKey(client_Pubkey);
                        // The reply is built after ClientPubKey is set, since it is meant for that
                        // client.
                        comm.write(API_PRCProcess.P2P_AdminSendSession()); //回應PRCclient,PRC密碼公鑰,session key 準備交換
                        file_stream.writeText_continue("Info","log.txt","1_P2P_AdminSendSession(),"+MsgString+"\n",true);
                    } catch (InterruptedException e) {
                        new LogException(e,"ServerTimerTask");
                        MsgHandle("1_P2P_AdminSendSession_write: error");
                    } catch (Exception e) {
                        new LogException(e,"ServerTimerTask");
                        MsgHandle("1_P2P_AdminSendSession_write: error_2");
                    }
                } else {//stat3
                    //Step2  resive session key and check
                    equals = Arrays.equals(start, stat3);
                    if (equals==true && NowState == "1") {
                        NowState = "0";
                        // Layout of a "stat3" message: 0–4 header, 5–68 session key (64), 69–84
                        // FID (16), 85–100 user name (16), 101–102 the marker, 103 bytes in all.
                        byte[] session = new byte[64];
                        byte[] Go = new byte[2];
                        FID = new byte[16]; // 16字
                        UserNM = new byte[16]; // 16字

                        for (int i = 5; i < 69; i++) {  // session key
                            session[i - 5] = GlobalVar.HasGetPRC_Data[i];
                        }
                        for (int i = 69; i < 85; i++) {  //  FID
                            FID[i - 69] = GlobalVar.HasGetPRC_Data[i];
                        }

                        for (int i = 85; i < 101; i++) {  //  UserNM
                            UserNM[i - 85] = GlobalVar.HasGetPRC_Data[i];
                        }
                        for (int i = 101; i < 103; i++) {  //  用來測試是否為PRCADmin 或是舊的Client
                            Go[i - 101] = GlobalVar.HasGetPRC_Data[i];
                        }
                        new String(Go);
                        // A client whose bytes 101–102 are not "Go" ends the session as OldClient
                        // before any session key check.
                        if (!new String(Go).equals("Go")) {
                            MsgString = "OldClient";
                            MsgHandle(MsgString);
                            return;
                        }
                        file_stream.writeText_continue("Info","log.txt","2_Before_P2P_Admin_CheckSessionKey,"+MsgString+"\n",true);
                        try {
                            String Session_Valid = API_PRCProcess.P2P_Admin_CheckSessionKey(session,FID);
                            if(Session_Valid.equals("valid")){
                                try {
                                    // A single byte, index 48 of PreparePRC_TID, serves as the
                                    // serial; its hex form selects the tbPRC_TID row to delete and
                                    // it is later saved with the user name and FID.
                                    TID_SN = new byte[(1)];
                                    TID_SN[0]=GlobalVar.PreparePRC_TID[48];
                                    // The last TID is sent to the client first; only then is its
                                    // row deleted for the current DID, and PRC_Admin_AfterWrite
                                    // must return "PRC_Admin_OK" or the session fails.
                                    comm.write(API_PRCProcess.P2P_AdminSendLast_PRC_TID());
                                    SQLiteDatabase mDB = API_DBHelper.getInstance(mContext).getWritableDatabase();
                                    mDB.execSQL("Delete FROM tbPRC_TID where DID_Str= ? and SN_Str= ?",
                                            new Object[]{GlobalVar.DID_Get_Str, String_Byte.bytArrayToHex(TID_SN)});
                                    if (!API_PRCProcess.PRC_Admin_AfterWrite(UserNM,FID).equals("PRC_Admin_OK")) { //UserName + FID
                                        MsgString = "PRC_Admin_Fail";
                                        MsgHandle("2_PRC_Admin_AfterWrite fail");
                                        return;
                                    }
                                    file_stream.writeText_continue("Info","log.txt","2_PRC_Admin_AfterWrite,"+MsgString+"\n",true);
                                } catch (InterruptedException e) {
                                    file_stream.writeText_continue("Info","log.txt","2_PRC_Admin_AfterWrite,"+e.toString()+"\n",true);
                                    new LogException(e);
                                    MsgHandle("2_PRC_Admin_AfterWrite"+e.toString());
                                }
                            }else{
                                // On a duplicate the client is told with "stat4PRC_Duplicate"
                                // before the connection is closed, and MsgString is set so
                                // MsgHandle reports PRC_Admin_Duplicate instead of the default
                                // failure.
                                if(Session_Valid.equals("PRC_Duplicate")){
                                        MsgString = "PRC_Admin_Duplicate";
                                        comm.write("stat4PRC_Duplicate".getBytes());
                                        MsgHandle("not valid close");
                                }else{
                                    MsgHandle("not valid / duplicate error");
                                }
                            }
                        } catch (Exception e) {
                            new LogException(e,"ServerTimerTask");
                            MsgHandle("try valid error");
                        }

                    }  //stat5
                    else {
                        equals = Arrays.equals(start, stat5);
                        // The extra MsgString check means stat5 is only acted on if no earlier
                        // step has already recorded an outcome.
                        if (equals==true && NowState == "1"&&MsgString.equals("")) {
                            NowState="0"; // reset to 0
                            // Bytes 5–17 hold the client's status word; each expected word,
                            // PRC_Client_OK, PRC_Duplicate and Admin_Removed, is exactly 13
                            // characters.
                            byte[] ArrayMsg = new byte[13];
                            for (int j = 5; j < 18; j++) {  //SendPRCIDAndKey_Start
                                ArrayMsg[j - 5] = GlobalVar.HasGetPRC_Data[j];
                            }
                            String stat = new String(ArrayMsg);

                            file_stream.writeText_continue("Info","log.txt","AdminLast_beforeOK,"+MsgString+"\n",true);
                            if (stat.equals("PRC_Client_OK")) {
                                // Marks the session as finished and stops the timer and connection
                                // before the database and sync work, so no further tick can handle
                                // the buffer meanwhile.
                                ServerON = true;
                                Server_timer.cancel();  //拔鎖前要先取消Time
                                comm.cancel("PRC_Client_OK_error");
                                MsgString = "PRC_Admin_OK";
                                try {
                                    // Saves the values kept from stat3, then reads the admin
                                    // rolling number for this DID and starts an OTA sync; with
                                    // MsgString already PRC_Admin_OK, MsgHandle keeps the DID
                                    // instead of clearing it.
                                    API_PRCProcess.SavePRC_DB( TID_SN,  UserNM,  FID);
                                    int nRollingNo = Infos.singleton(mContext).getAdminRollingNO(GlobalVar.DID_Get_Str);
                                    OTA_Sync.OTA_Sync_Client(mContext, GlobalVar.DID_Get_Str, nRollingNo );
                                    file_stream.writeText_continue("Info","log.txt","AdminLast_SavePRC_DB,"+MsgString+"\n",true);
                                    MsgHandle("SavePRC_DB close");
                                } catch (IOException e) {
                                        MsgHandle("SavePRC_DB error");
                                        new LogException(e,"ServerTimerTask");
                                }
                            } else if (stat.equals("PRC_Duplicate")) {
                                MsgString = "PRC_Admin_Duplicate";
                                MsgHandle(MsgString);
                            }  else
                            if(stat.equals("Admin_Removed")){ //不更新狀態
                            }else{
                                    MsgString = "PRC_Admin_Fail";
                                    MsgHandle(MsgString);
                            }
                        }
                    }
                }
            }
        }
    }
    //---Server

    public static Thread _serverWorker = new Thread() {
        // Clears the per-session values so a new session never saves data left from an earlier
        // one, then fetches the adapter again; any failure of listen is reported through
        // MsgHandle.
        public void run() {
            try {
                TID_SN = new byte[0];
                UserNM = new byte[0];
                FID = new byte[0];
                _bluetooth = BluetoothAdapter.getDefaultAdapter();  //restart
                listen();
        }   catch ( IOException e ) {
                MsgHandle("listen");
                new LogException(e,"Thread _serverWorker");
        }   catch ( Exception e ) {
                MsgHandle("listen_2");
                new LogException(e,"Thread _serverWorker");
            }  }
    };

    public ServerSocket(Context context) {
        // Stored statically because the timer task needs it for the database helper and Infos; a
        // ServerSocket must be constructed before a session reaches stat3.
        mContext=context;
    }

    //ServerSetting ------------------------------------------------------------------------------------------------
    public static void ServerSetting(Handler mHandler) throws Exception {
        // Closes any socket and connection left from a previous session before starting a new one.
        if (socket != null) {
            socket.close();
        }
        if (comm != null) {
            comm.cancel("ServerSetting_Error");
        }
        // Must be set before ShowProgressMsg, which sends through this handler.
        FinishMsg = mHandler;
        ShowProgressMsg();

        // _serverWorker is used only as a Runnable, so each call runs its run() on a fresh Thread
        // instead of starting the same Thread twice.
        Thread thread = new Thread(_serverWorker);  //啟動Server執行緒, 準備與Client的BT執行緒配對
        thread.start();
    }

    //listen ------------------------------------------------------------------------------------------------
    public static void listen() throws IOException, Exception {
        try {
            // Failure to delete the old log is only printed and does not stop listening.
            file_stream.DeleteFile("Debug/log.txt");  //每次要新開LOG檔 都先清除
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            ServerON = false; //每次開始都先重置
            MsgString = "";
            // Opens an insecure RFCOMM listener whose service UUID comes from GlobalVar.uuid_str.
            _serverSocket = _bluetooth.listenUsingInsecureRfcommWithServiceRecord("MyMAC", UUID.fromString(GlobalVar.uuid_str));  //uuid from API
            _bluetooth.cancelDiscovery();   //取消搜索
            total_count=0;  //Server 計算次數歸零
            file_stream.writeText_continue("Info","log.txt",GlobalVar.uuid_str+"\n",true); //log檔 先紀錄uuid
            Server_timer = new Timer();
            Server_task= new ServerTimerTask();
            // First tick after 100 ms, then every 100 ms, while accept below is still blocking.
            Server_timer.schedule(Server_task,100,100);
            //this will wait until a connnection is received
            socket = _serverSocket.accept();  //Server 等候Client端連線並配對
            // Only one client is accepted; the listener is closed as soon as it connects.
            _serverSocket.close();
            if(socket!=null){
                comm = new CommThread(socket,null);
                comm.start();  //啟動溝通執行緒,將Socket等交給他執行
            }
        }
        catch (IOException e){
                new LogException(e,"listen()");
                if (socket != null) {
                    socket.close();
                }
                // ServerON is already true when MsgHandle caused the exception, so the session is
                // not reported a second time.
                if (!ServerON)
                    MsgHandle("listen_try");
            }
    }

    //ShowProgressMsg------------------------------------------------------------------------------------------------
    private static void ShowProgressMsg()
    {
        Message msg = new Message();
        // what=3 tells the handler the server is waiting for a client; ErrorStatus is set to
        // "Waiting" before sending.
        msg.what = 3;
        GlobalVar.ErrorStatus ="Waiting";
        FinishMsg.sendMessage(msg);
    }

    //MsgHandle------------------------------------------------------------------------------------------------
    private static void MsgHandle(String demo) {
        // Paths that end without setting an outcome, such as a failed listen or an invalid session
        // key, are reported as PRC_BT_Fail.
        if(MsgString.equals("")) {
            MsgString = "PRC_BT_Fail";  //未設定狀態時以BT_Fail呈現
        }
        // Marks the session ended, which listen checks so an exception caused by this shutdown is
        // not reported again.
        ServerON = true;
        if (Server_timer != null)
            Server_timer.cancel();
        if (Server_task != null)
            Server_task.cancel();
        if (comm != null)
            comm.cancel("MsgHandle_error:"+demo);
        // Closing the listener also releases a thread still blocked in accept.
        if (_serverSocket != null) {
            try {
                _serverSocket.close();
            } catch (IOException e) {
                new LogException(e,"MsgHandle");
            }
        }
        file_stream.writeText_continue("Info","log.txt","cancel,"+MsgString+"\n",true);
        // Only a successful session keeps the DID; every other outcome overwrites it before it is
        // sent.
        if (!MsgString.equals("PRC_Admin_OK"))
            GlobalVar.DID_Get_Str="00000000000000000000000000000000"; //非成功時將DID歸零
        GlobalVar.ErrorStatus = MsgString;
        String ss = GlobalVar.DID_Get_Str;
        // what=2 carries the DID string as obj, with the outcome left in GlobalVar.ErrorStatus.
        Message msg1 = Message.obtain();
        msg1.what = 2;
        msg1.obj = ss;
        msg1.setTarget(FinishMsg);
        msg1.sendToTarget();
        MyApp.InP2P = false;
    }
}
