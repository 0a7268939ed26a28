/*
 * Checks locks for newer firmware in the background and downloads firmware images for them.
 * ScreenFW_Lock selects matching devices from tbDeviceList and calls getFW_Version for each one,
 * which starts one worker thread per device. Each thread asks FirmwareApi for the latest firmware
 * for the device's company code, the first four characters of the DID. It compares that firmware
 * with the installed version and with any cached image, may post a new-firmware event to the UI
 * handler, and may start downloadFirmware. The static downloadingCodes set and the
 * Downloader.under_download flag are shared by all of these threads. Download results go to
 * FW_UpdateForm through downloadCallback.
 */
package com.melrato.ble.quaretor;

import android.content.BroadcastReceiver;
import android.database.Cursor;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;

import com.melrato.quaretor.data_handle.a_API_SetProperty;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.keybutler.ota.api.FirmwareApi;
import com.melrato.keybutler.ota.model.SimpleFirmware;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.model.event.Event_NewFirmware;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.ota.storage.VisibleEventKeeper;
import com.melrato.keybutler.util.network.Downloader;

import nfc.api.GlobalVar;
import nfc.api.general_fun.Internal_file_stream;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.file_stream;

import java.util.HashSet;
import java.util.Set;

public class Firmware_Query {
    private SimpleFirmware new_f = null;
    /**
     * Static, so it holds the value from the most recent constructor call for every instance; the
     * getFW_Version parameter of the same name shadows it.
     */
    private static String DID_Str = "";
    private BroadcastReceiver myrecive;
    /**
     * Company codes whose download has already started in the current scan; worker threads add to
     * it concurrently, so every access holds its lock.
     */
    private static final Set<String> downloadingCodes = new HashSet<String>();

    public Firmware_Query(){

    }
    public Firmware_Query(String didStr){
        DID_Str = didStr;
    }

    public void ScreenFW_Lock(){
        // While a download is flagged, no new scan starts.
        if(Downloader.under_download)
            return;
        // Removing the callback before posting again keeps only one reset pending, so the flag
        // clears 60000 ms (60 s) after the latest scan started, even if the download never reports
        // back.
        Downloader.mHandler_under_download.removeCallbacks(Check_UnderDownLoad);
        Downloader.mHandler_under_download.postDelayed(Check_UnderDownLoad, 60000);
        synchronized (downloadingCodes) {
            // Emptied before any worker thread starts, so each scan can download each company's
            // image once more.
            downloadingCodes.clear();
        }
        try {
            Cursor c = Infos.singleton().W_db_Open("Run","select DID_Str from tbDeviceList where (SN_Str='0000' or SN_Str='00') and Otp1='1' ", null, MyApp.mContext, true, null, "");
            // On an empty cursor getCount is 0, so the loop body never runs.
            c.moveToFirst();
            for(int i = 0;i<c.getCount();i++){
                String did = c.getString(0);
                if(did!=null){
                    getFW_Version(did);
                }
                c.moveToNext();
            }
            c.close();
        }
        catch(Exception e)
        {
            new LogException(e);
        }
    }

    /**
     * Ends the download block that ScreenFW_Lock set up.
     */
    private Runnable Check_UnderDownLoad = new Runnable() {
        @Override
        public void run() {
            Downloader.under_download = false;
        }
    };

    public void getFW_Version(final String DID_Str) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SimpleFirmware f = null;
                    // For a DID such as "ABCD0001…" the company code is "ABCD"; a DID shorter than
                    // four characters throws, and the catch below logs it.
                    String CompanyCode = DID_Str.substring(0, 4);
                    f = FirmwareApi.getLatestFirmware(CompanyCode, DID_Str, MyApp.mContext);
                    // A server version string containing "NOT" is treated as no firmware being
                    // available.
                    if (f != null && !f.version.contains("NOT")) {
                        String version = Infos.singleton().getFW_Version(DID_Str);

                        //檢查本機是否有較新的FW
                        String imagePath = GlobalVar.imagePhth + "FW/" + CompanyCode;
                        String imageFile = a_API_SetProperty.ModalTypeTable(DID_Str, "file");
                        boolean IsNew_FW = file_stream.CompareVersion(f.version, version, false);
                        String localFW_Version = file_stream.getVersion_File(imagePath, imageFile);
                        // An empty local version means no cached image, which counts as the server
                        // version being newer, so a download follows.
                        boolean Isnew_localFW = (localFW_Version.equals("")) ? true : file_stream.CompareVersion(f.version, localFW_Version, false);

                        boolean ShowFW_Notify = false;//為true時不顯示新韌體公告
                        // Notification handling only runs when the installed version is older and
                        // VisibleEventKeeper reports this DID/version pair as new.
                        if(IsNew_FW && VisibleEventKeeper.singleton(MyApp.mContext).IsNewLockFirmware(DID_Str, f.version)){
                            ShowFW_Notify = ((GlobalVar.OpenLock_DID!=null && GlobalVar.OpenLock_DID.equals(DID_Str) &&
                                       (GlobalVar.ble_Comm.equals("FW_Update") || GlobalVar.ble_Comm.equals("Command_FW_Keep"))))
                                  ? true : false; //若有正在進行韌體更新或Keep模式，不顯示公告

                            //判斷是否有notification=FIRMWARE_AVAILABLE，若有存在，則不另顯示notification
                            if(!ShowFW_Notify) {
                                for(Event e : VisibleEventKeeper.singleton(MyApp.mContext).getSpecificOP_DID_Str("FIRMWARE_AVAILABLE")){
                                    if(e.DID.equals(DID_Str)){
                                        ShowFW_Notify = true;
                                        break;
                                    }
                                }
                                if(!ShowFW_Notify) {
                                    // Posting to MyHandler runs the event save on that handler's
                                    // thread instead of this worker thread.
                                    QuaretorMain_1.mMsg = MyHandler.getInstance();
                                    QuaretorMain_1.mMsg.post(new Call_FW_Notification(DID_Str, f.version, f.description));
                                }
                            }
                        }

                        // A download starts when either the installed firmware or the cached image
                        // is older than the server version.
                        if((IsNew_FW || Isnew_localFW))
                        {
                            // One download per company code in a scan, since devices of one
                            // company share the same image file.
                            synchronized (downloadingCodes) {
                                // The check and the add are one atomic step under the lock, so two
                                // threads with the same company code cannot both pass.
                                if (!downloadingCodes.add(CompanyCode))
                                    return;
                            }
                            // Blocks further scans until Check_UnderDownLoad clears the flag.
                            Downloader.under_download = true;
                            downloadFirmware(f, DID_Str, null);
                        }
                    }
                }
                catch (Exception e){
                    new LogException(e);
                }
            }
        }).start();
    }

    public class Call_FW_Notification implements Runnable{
        private String DID_Str;
        private String FW_Ver;
        private String FW_Desc;
        public Call_FW_Notification(String Did_Str, String FW_ver, String FW_desc){
            DID_Str = Did_Str;
            FW_Ver = FW_ver;
            FW_Desc = FW_desc;
        }

        @Override
        public void run() {
            Event_NewFirmware e_fw = new Event_NewFirmware(MyApp.mContext, DID_Str, FW_Ver, FW_Desc,
                    Infos.singleton().getLockNameByDID(DID_Str));
            e_fw.saveAndRefreshUI_noNotify();
        }
    }

    /**
     * Deletes any old copy of image_<code>_00.bin from the downloads directory and from internal
     * storage, then downloads f.file_url to the internal path. Passing an activity only changes
     * which Downloader constructor is used and which line is appended to Info/DownLoad.txt.
     */
    public void downloadFirmware(final SimpleFirmware f, final String DID_Str, FragmentActivity ac) throws Exception {
        String imageFile = "/image_" + DID_Str.substring(0, 4) + "_00.bin";
        String imageFile2 = Environment.DIRECTORY_DOWNLOADS + "/image_" + DID_Str.substring(0, 4) + "_00.bin";

        if(file_stream.FileExist(imageFile2)) {
            file_stream.DeleteFile(imageFile2);
        }

        Internal_file_stream.DeleteInternalFile("", imageFile);

        if(ac != null) {
            file_stream.writeText_continue("Info", "DownLoad.txt", " With FA: \n", true);
            new Downloader(ac).
                    fromUrl(f.file_url).toInternalPath(imageFile).
                    toFileName(a_API_SetProperty.ModalTypeTable(DID_Str, "file")).
                    withCallback(downloadCallback).execute();
        }
        else {
            file_stream.writeText_continue("Info", "DownLoad.txt", " Without FA: \n", true);
            new Downloader().
                    fromUrl(f.file_url).toInternalPath(imageFile).
                    toFileName(a_API_SetProperty.ModalTypeTable(DID_Str, "file")).
                    withCallback(downloadCallback).execute();
        }
    }

    /**
     * Reports 1 to FW_UpdateForm when the download succeeded and 2 when it failed.
     */
    Downloader.Callback downloadCallback = new Downloader.Callback() {
        @Override
        public void onFinished(boolean result) {
            if(result)
                FW_UpdateForm.DownloadOK(1);
            else
                FW_UpdateForm.DownloadOK(2);
        }  };
}
