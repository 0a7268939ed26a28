/*
 * Builds, stores and looks up a table of per-model lock parameters kept as comma-separated lines
 * in internal storage. ServerWriteXml has WriteParam turn the firmware records of a ModelUpdater
 * into one line each in Xml_1.txt, then copies that file to Xml.txt. getParamList and
 * GetParam_List read a file back into MyApp.getParam, a set of parallel lists in which row i of
 * every column belongs to the same model; lines that are not plain text are hex-decoded and
 * AES-decrypted with a key taken from the SIM number. getIndexByDID maps a lock's device ID to a
 * row, and the query methods read columns at that row. Gateway firmware takes a parallel path
 * through GW_Xml.txt, WriteGW_Xml, GetGatewayXml, MyApp.getGW_Xml and getIndexByGW_ID, and every
 * method needs the static context that the constructor sets.
 */
package quaretor.server.xml;

import android.content.ContentValues;
import android.content.Context;

import quaretor.server.backup.Download_Convert;
import quaretor.wifi.comm.ParamList;

import com.melrato.quaretor.data_handle.a_API_SetProperty;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.model.Firmware;
import com.melrato.keybutler.ota.model.GatewayFirmware;
import com.melrato.keybutler.ota.model.Manufacturer;
import com.melrato.keybutler.ota.model.ModelUpdater;
import com.melrato.keybutler.ota.storage.Infos;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import nfc.api.GlobalVar;
import nfc.api.general_fun.Check_SpliterVersion;
import nfc.api.general_fun.Internal_file_stream;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.Number_Check;
import nfc.api.general_fun.Spliter_List;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.ndk.fun.NDKactivity;

/**
 * 負責 Xml 解析與寫入
 */
public class ParamConvert {
    /**
     * Version string that WriteParam appends as the last line of Xml_1.txt and that ServerWriteXml
     * and getParamList compare with the version GetParam_List returns. It also drives the
     * plain-text test in GetParam_List and GetGatewayXml: a value above 47 always forces
     * decryption.
     */
    private static String XmlVersion = "47";
    private String nowLockTypePage = "";

    /**
     * Static, so every instance shares it and each new ParamConvert replaces it. Every file name
     * in this class is resolved through it, so at least one instance must be built before any
     * method runs.
     */
    private static Context mContext;

    public ParamConvert(Context mContext)
    {
        ParamConvert.mContext = mContext;
    }

    /**
     * 刪除 Xml.txt，將 XmlVersion 設為 -1，並改用內建的 Param list (給 code 內寫好的 list )
     * 不理會目前 Xml.txt 的資訊
     */
    public void InitialXml() {
        // getFileStreamPath resolves the bare name inside the app's private files directory; the
        // same call is used for every file name in this class.
        File File_Xml = mContext.getFileStreamPath("Xml.txt");
        if (File_Xml.exists()) {
            // With Xml.txt gone, the next getParamList cannot take its normal branch; it has to
            // copy Xml_1.txt or fall back to the built-in list.
            File_Xml.delete();
        }

        // The version flag is stored only when the tbParam table is usable; otherwise only the
        // file deletion and the fallback take effect.
        if (Infos.singleton().IsTableWork("tbParam")) {
            LogShow.Log_Show("Auth Check", "IsTableWork True");
            ContentValues ValueVersion = new ContentValues();
            // getParamList treats -1 as an invalid stored version, so it keeps rejecting Xml.txt
            // until something stores a valid version again.
            ValueVersion.put("XmlVersion", -1);
            Infos.singleton().W_db_Open("Update","",null,mContext,false,ValueVersion,"tbParam");
        }
        // Loads the built-in parameter list, as the doc comment above describes, instead of
        // reading any file.
        parameter_HardCode.getXml();
    }

    /**
     * Regenerates the parameter file from server data. Returns false only when WriteParam fails; a
     * failed copy to Xml.txt is logged and still returns true.
     */
    public boolean ServerWriteXml(ModelUpdater server) {
        Firmware FW_List[] = server.getAllFirmwares();

        String path_current = "Xml.txt";
        String path_write = "Xml_1.txt";

        File currentFile = mContext.getFileStreamPath(path_current);
        File writeFile = mContext.getFileStreamPath(path_write);

        // WriteParam builds each record from many separate Internal_write calls that add to the
        // file, so a leftover Xml_1.txt is removed first to keep old lines out.
        if (writeFile.exists()) {
            writeFile.delete();
        }

        //write Xml_1.txt
        if (!WriteParam(FW_List, server, true))
            return false;

        //check version
        String param_version_write = GetParam_List(path_write, false);
        // GetParam_List returns the file's last version line only when it reads the file as not
        // plain text; for a plain-text read it returns "0", which never equals "47", so Xml.txt is
        // left as WriteParam copied it. The call also replaces MyApp.getParam with the contents of
        // Xml_1.txt.
        if (param_version_write.equals(XmlVersion)) {
            if (currentFile.exists()) {
                // xmL_copy overwrites through a FileOutputStream anyway; deleting first makes sure
                // no stale Xml.txt remains if opening the source fails.
                currentFile.delete();
            }
            try {
                xmL_copy(writeFile, currentFile);
            } catch (Exception e) {
                new LogException(e, "ServerWriteXml");
            }
        }

        return true;
    }

    /**
     * 已登入時呼叫
     * Xml.txt 存在，且 Xml_1.txt 版本一致、資料庫的 XmlVersion 有效 => 讀取 Xml.txt 並寫入 log
     * 否則將 XmlVersion 設為 0，直接呼叫 getXml() 來取得
     * Xml.txt 不存在時，由 Xml_1.txt 複製後重試；Xml_1.txt 也不存在則重設 XmlVersion 與 login
     */
    public void getParamList() {
        // Does nothing unless the stored login flag is exactly "1"; all later branches assume a
        // logged-in user.
        if (!Infos.singleton(MyApp.mContext).getLogin().equals("1"))
            return;

        String path_current = "Xml.txt";
        String path_write = "Xml_1.txt";
        File currentFile = mContext.getFileStreamPath(path_current);
        String param_version;

        // Normal path: Xml.txt exists. The version check reads Xml_1.txt, not Xml.txt, so the
        // newest written file decides whether the current one is still valid.
        if (currentFile.exists()) {
            param_version = GetParam_List(path_write, false);

            // Accepts Xml.txt only when Xml_1.txt reports "47" and the stored XmlVersion is
            // neither 0 (set by the fallback branches here) nor -1 (set by InitialXml).
            if (param_version.equals(XmlVersion) && (Infos.singleton().getXmlVersion() != 0) && (Infos.singleton().getXmlVersion() != -1)) {
                // Reading Xml.txt overwrites the MyApp.getParam that the version check above just
                // filled from Xml_1.txt, so the current file's rows are what the lookups use.
                GetParam_List(path_current, false);
                // Appends a timestamped "normal" entry to the sign log on each successful load.
                file_stream.writeText_continue("Info1", "sign.txt.txt", "normal: , " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
            } else {
                // Rejected version: both values are logged and the stored XmlVersion is set to 0,
                // so later calls keep rejecting until a valid version is stored.
                if (Infos.singleton().IsTableWork("tbParam")) {
                    file_stream.writeText_continue("Info1", "sign.txt.txt", "version: " + param_version + ", " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
                    file_stream.writeText_continue("Info1", "sign.txt.txt", "getXmlVersion(): " + Infos.singleton().getXmlVersion() + ", " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
                    ContentValues ValueVersion = new ContentValues();
                    ValueVersion.put("XmlVersion", 0);
                    Infos.singleton().W_db_Open("Update", "", null, mContext, false, ValueVersion, "tbParam");
                }
                parameter_HardCode.getXml();
            }
        } else {
            File write_file = mContext.getFileStreamPath(path_write);

            // Xml.txt is missing but Xml_1.txt exists: copy it into place and call this method
            // again. After a successful copy Xml.txt exists, so the second call takes the first
            // branch and does not copy again.
            if (write_file.exists()) {
                try {
                    file_stream.writeText_continue("Info1", "xml_handle.txt", "Copy Xml_1 , " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
                    xmL_copy(write_file, currentFile);
                    getParamList();
                } catch (Exception e) {
                    new LogException(e, "getParamList()");
                }
            } else {
                // Neither file exists: besides zeroing XmlVersion, the stored IsLogin flag is
                // cleared, so the next getParamList returns at the login check until login is set
                // again.
                file_stream.writeText_continue("Info1", "xml_handle.txt", "No Xml_1 , " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
                file_stream.writeText_continue("Info1", "xml_handle.txt", "getXmlVersion(): " + Infos.singleton().getXmlVersion() + ", " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
                ContentValues ValueVersion = new ContentValues();
                ValueVersion.put("XmlVersion", 0);
                ValueVersion.put("IsLogin", "");
                Infos.singleton().W_db_Open("Update", "", null, mContext, false, ValueVersion, "tbParam");
                parameter_HardCode.getXml();
            }
        }
    }

    /**
     * Writes one line per firmware to Xml_1.txt. The field order must match the column indexes
     * GetParam_List reads: fields 0-2 are model code, model name and manufacturer website, 3-8
     * feature IDs, 9 the version, and each later field ends with "," up to field 64. A
     * UserWriteXml of true appends the "47" version line and copies the file to Xml.txt; false
     * appends "0" instead.
     */
    private boolean WriteParam(Firmware[] FW_List, ModelUpdater server, boolean UserWriteXml)
    {
        String path_write = "Xml_1.txt";
        // Parallel lists: IconArray holds icon URLs already fetched during this run and Mfg_Array
        // the file name saved for each. Both are seeded with "" at index 0 so their indexes stay
        // aligned.
        ArrayList<String> Mfg_Array = new ArrayList<>();
        ArrayList<String> IconArray = new ArrayList<>();
        Mfg_Array.add("");
        IconArray.add("");
        Internal_file_stream File = new Internal_file_stream();
        Internal_file_stream Internal_Xml = new Internal_file_stream();

        for (int i=0; i<FW_List.length; i++)
        {
            File = new Internal_file_stream();
            //0 Model
            Internal_Xml.Internal_write(FW_List[i].model_code_name + ",", path_write, mContext, false);
            //1 Model Name
            Internal_Xml.Internal_write(FW_List[i].model_name + ",", path_write, mContext, false);

            // The manufacturer record supplies the website here, the icon URL, the name in field
            // 44 and the terminated flag in field 64.
            Manufacturer Mfg = server.getManufacturer(FW_List[i].manufacturer_code_name);
            //2 url
            Internal_Xml.Internal_write(Mfg.website, path_write, mContext, false);

            //Download icon
            if (Mfg.icon_url != null && !Mfg.icon_url.equals("")) {
                LogShow.Log_Show("Auth Check", "Mfg.icon_url:" + Mfg.icon_url);

                // Reuses icons shared by several models. Example: models A and B share an icon
                // URL; A downloads it to icon_admin_lock_A and records that name, then B finds the
                // URL and copies icon_admin_lock_A to icon_admin_lock_B instead of downloading it
                // again.
                int idx = IconArray.indexOf(Mfg.icon_url);

                if (idx == -1) {
                    //new icon
                    String Icon_name = "icon_admin_lock_" + FW_List[i].model_code_name;
                    IconArray.add(Mfg.icon_url);
                    Mfg_Array.add(Icon_name);
                    LogShow.Log_Show("Auth Check", "New Icon_1st_Name:" + Icon_name);

                    Internal_Xml.Internal_write_url(Mfg.icon_url, "icon_admin_lock_" + FW_List[i].model_code_name, mContext);
                } else {
                    try {
                        //copy old icon
                        Internal_Xml.Internal_copyFile(Mfg_Array.get(idx), "icon_admin_lock_" + FW_List[i].model_code_name, mContext);
                    } catch (Exception e) {
                        // A failed icon copy aborts the whole write with false. Xml_1.txt then
                        // lacks the version line, and ServerWriteXml returns before touching
                        // Xml.txt.
                        return false;
                    }
                }
            }

            //3 Mute
            if (FW_List[i].mute){
                // Fields 3-8 hold either one of the six standard parameter IDs or nothing. Each
                // starts with its own comma, so a disabled feature still uses exactly one column;
                // GetParam_List joins the non-empty ones.
                Internal_Xml.Internal_write("," + a_API_SetProperty.Std_ParamID_Str[0], path_write, mContext, false);
            } else {
                Internal_Xml.Internal_write(",", path_write, mContext, false);
            }
            //4 Disturb
            if (FW_List[i].no_disturb){
                Internal_Xml.Internal_write("," + a_API_SetProperty.Std_ParamID_Str[1], path_write, mContext, false);
            } else {
                Internal_Xml.Internal_write(",", path_write, mContext, false);
            }
            //5 Sniff
            if (FW_List[i].channel_mode)
                Internal_Xml.Internal_write("," + a_API_SetProperty.Std_ParamID_Str[2], path_write, mContext, false);
            else
                Internal_Xml.Internal_write(",", path_write, mContext, false);
            //6 doubleAuth
            if (FW_List[i].double_auth)
                Internal_Xml.Internal_write("," + a_API_SetProperty.Std_ParamID_Str[3], path_write, mContext, false);
            else
                Internal_Xml.Internal_write(",", path_write, mContext, false);

            //7 touch random digits
            if (FW_List[i].touch_random_digits)
                Internal_Xml.Internal_write("," + a_API_SetProperty.Std_ParamID_Str[4], path_write, mContext, false);
            else
                Internal_Xml.Internal_write(",", path_write,mContext, false);

            //8 touch ignore prefix
            if (FW_List[i].touch_ignore_prefix)
                Internal_Xml.Internal_write("," + a_API_SetProperty.Std_ParamID_Str[5], path_write, mContext, false);
            else
                Internal_Xml.Internal_write(",", path_write,mContext, false);

            //9 version
            Internal_Xml.Internal_write("," + Integer.toString(FW_List[i].version_major) + "."
                    + Integer.toString(FW_List[i].version_minor) + "." +
                    Integer.toString(FW_List[i].version_patch) + ","
                    , path_write, mContext, false);
            //10 maxDigit
            Internal_Xml.Internal_write(Integer.toString(FW_List[i].code_max_digit)+",", path_write, mContext, false);
            //11 mindigit
            Internal_Xml.Internal_write(Integer.toString(FW_List[i].code_min_digit)+",", path_write, mContext, false);
            //12 max_length
            Internal_Xml.Internal_write(Integer.toString(FW_List[i].code_max_length)+",", path_write, mContext, false);
            //13 min_length
            Internal_Xml.Internal_write(Integer.toString(FW_List[i].code_min_length)+",", path_write, mContext, false);
            //14 wifi
            if (FW_List[i].wifi)
                Internal_Xml.Internal_write("1,", path_write, mContext, false);
            else
                Internal_Xml.Internal_write("0,", path_write, mContext, false);
            //15 gateway
            if (FW_List[i].gateway)
                Internal_Xml.Internal_write("1,", path_write, mContext, false);
            else
                Internal_Xml.Internal_write("0,", path_write, mContext, false);
            //16 code
            if (FW_List[i].code)
                Internal_Xml.Internal_write("1,", path_write, mContext, false);
            else
                Internal_Xml.Internal_write("0,", path_write, mContext, false);
            //17 NFC card
            if (FW_List[i].nfc_card)
                Internal_Xml.Internal_write("1,", path_write, mContext, false);
            else
                Internal_Xml.Internal_write("0,", path_write, mContext, false);
            //18 NFC phone
            if (FW_List[i].nfc_phone)
                Internal_Xml.Internal_write("1,", path_write, mContext, false);
            else
                Internal_Xml.Internal_write("0,", path_write, mContext, false);
            //19 BLE auto unlock
            if (FW_List[i].ble_auto_unlock)
                Internal_Xml.Internal_write("1,", path_write, mContext, false);
            else
                Internal_Xml.Internal_write("0,", path_write, mContext, false);
            //20 BLE
            if (FW_List[i].ble)
                Internal_Xml.Internal_write("1,", path_write, mContext, false);
            else
                Internal_Xml.Internal_write("0,", path_write, mContext, false);
            //21 NetCode
            if (FW_List[i].net_code)
                Internal_Xml.Internal_write("1,", path_write, mContext, false);
            else
                Internal_Xml.Internal_write("0,", path_write, mContext, false);
            //22 Version Start
            Internal_Xml.Internal_write(FW_List[i].start_version + ",", path_write, mContext, false);
            //23 Version End
            Internal_Xml.Internal_write(FW_List[i].end_version + ",", path_write, mContext, false);
            //24 Netcode type
            if (FW_List[i].netcode_type != null)
                Internal_Xml.Internal_write(FW_List[i].netcode_type + ",", path_write, mContext, false);
            else
                Internal_Xml.Internal_write("0,", path_write, mContext, false);
            //25 BLE dual antenna
            if (FW_List[i].ble_dual_antenna)
                Internal_Xml.Internal_write("1,", path_write, mContext, false);
            else
                Internal_Xml.Internal_write("0,", path_write, mContext, false);
            //26 BLE manual
            if (FW_List[i].ble_manual_locking)
                Internal_Xml.Internal_write("1,", path_write, mContext, false);
            else
                Internal_Xml.Internal_write("0,", path_write, mContext, false);
            //27 remote instant unlock
            if (FW_List[i].remote_instant_unlocking)
                Internal_Xml.Internal_write("1,", path_write, mContext, false);
            else
                Internal_Xml.Internal_write("0,", path_write, mContext, false);
            //28 remote instant lock
            if (FW_List[i].remote_instant_locking)
                Internal_Xml.Internal_write("1,", path_write, mContext, false);
            else
                Internal_Xml.Internal_write("0,", path_write, mContext, false);
            //29 remote schedule unlock
            if (FW_List[i].remote_schedule_unlocking)
                Internal_Xml.Internal_write("1,", path_write, mContext, false);
            else
                Internal_Xml.Internal_write("0,", path_write, mContext, false);
            //30 AutoLockPara
            if (FW_List[i].auto_locking_type != null)
                Internal_Xml.Internal_write(FW_List[i].auto_locking_type + ",", path_write, mContext, false);
            else
                Internal_Xml.Internal_write("0,", path_write, mContext, false);

            //31 autoMin
            Internal_Xml.Internal_write(Integer.toString(FW_List[i].auto_locking_delay_min) + ",", path_write, mContext, false);
            //32 autoMax
            Internal_Xml.Internal_write(Integer.toString(FW_List[i].auto_locking_delay_max) + ",", path_write, mContext, false);

            //33 emergency_open
            if (FW_List[i].emergency_open)
                Internal_Xml.Internal_write("1,", path_write, mContext, false);
            else
                Internal_Xml.Internal_write("0,", path_write, mContext, false);
            //34 locking_st
            if (FW_List[i].locking_status_led)
                Internal_Xml.Internal_write("1,", path_write, mContext, false);
            else
                Internal_Xml.Internal_write("0,", path_write, mContext, false);
            //35 keypad_illumination
            if (FW_List[i].keypad_illumination != null)
            {
                // The value is later split on commas, so commas inside it are changed to
                // semicolons; otherwise every later column of the row would shift. This also
                // changes the firmware object passed in.
                FW_List[i].keypad_illumination = FW_List[i].keypad_illumination.replace(",", ";");
                Internal_Xml.Internal_write(FW_List[i].keypad_illumination + ",", path_write, mContext, false);
            }
            else
                Internal_Xml.Internal_write(",", path_write, mContext, false);
            //36 Lockdown
            if (FW_List[i].lock_down)
                Internal_Xml.Internal_write("1,", path_write, mContext, false);
            else
                Internal_Xml.Internal_write("0,", path_write, mContext, false);
            //37 Access_Right
            Internal_Xml.Internal_write(FW_List[i].access_right + ",", path_write, mContext, false);
            //38 Gateway 1 to many
            if (FW_List[i].gateway_1_to_many)
                Internal_Xml.Internal_write("1,", path_write, mContext, false);
            else
                Internal_Xml.Internal_write("0,", path_write, mContext, false);
            //39 Disable Guest
            if (FW_List[i].disable_guestcode)
                Internal_Xml.Internal_write("1,", path_write, mContext, false);
            else
                Internal_Xml.Internal_write("0,", path_write, mContext, false);
            //40 Locate Auto Unlock
            if (FW_List[i].location_auto_unlock)
                Internal_Xml.Internal_write("1,", path_write, mContext, false);
            else
                Internal_Xml.Internal_write("0,", path_write, mContext, false);
            //41
            Internal_Xml.Internal_write(FW_List[i].manufacturer_code_name + ",", path_write, mContext, false);
            //42
            Internal_Xml.Internal_write(FW_List[i].netcode_prefix + ",", path_write, mContext, false);

            //43 Max Lock Count
            Internal_Xml.Internal_write(Integer.toString(FW_List[i].max_lock_count)+",", path_write, mContext, false);
            //44 Mfg name
            Internal_Xml.Internal_write(Mfg.name+",", path_write, mContext, false);

            //45 ar update
            if (FW_List[i].ar_update_with_restore)
                Internal_Xml.Internal_write("1,", path_write, mContext, false);
            else
                Internal_Xml.Internal_write("0,", path_write, mContext, false);

            //46 Channel Mode Type
            if (FW_List[i].channel_mode_type == null)
                Internal_Xml.Internal_write(",", path_write, mContext, false);
            else
                Internal_Xml.Internal_write(FW_List[i].channel_mode_type + ",", path_write, mContext, false);

            //47 Power reset Before FWUpg
            if (FW_List[i].power_reset_before_fwupg != null)
                Internal_Xml.Internal_write(FW_List[i].power_reset_before_fwupg + ",", path_write, mContext, false);
            else
                Internal_Xml.Internal_write(",", path_write, mContext, false);

            //netcode_block_previous
            if (FW_List[i].netcode_block_previous)
                Internal_Xml.Internal_write("1,", path_write, mContext, false);
            else
                Internal_Xml.Internal_write("0,", path_write, mContext, false);

            //netcode_grace_period
            if (FW_List[i].netcode_grace_period)
                Internal_Xml.Internal_write("1,", path_write, mContext, false);
            else
                Internal_Xml.Internal_write("0,", path_write, mContext, false);

            //rem_sensor
            if (FW_List[i].rem_sensors != null)
                Internal_Xml.Internal_write(FW_List[i].rem_sensors + ",", path_write, mContext, false);
            else
                Internal_Xml.Internal_write(",", path_write, mContext, false);

            //netcode version
            Internal_Xml.Internal_write(Integer.toString(FW_List[i].netcode_version)+",", path_write, mContext, false);

            //autolock default
            Internal_Xml.Internal_write(Integer.toString(FW_List[i].auto_locking_delay_default)+",", path_write, mContext, false);

            //templock property
            Internal_Xml.Internal_write(Integer.toString(FW_List[i].temp_locking_delay_min)+",", path_write, mContext, false);
            // Fields 53-55: temporary locking delay min, max and default.
            Internal_Xml.Internal_write(Integer.toString(FW_List[i].temp_locking_delay_max)+",", path_write, mContext, false);
            Internal_Xml.Internal_write(Integer.toString(FW_List[i].temp_locking_delay_default)+",", path_write, mContext, false);

            //FW Clients
            Internal_Xml.Internal_write(Integer.toString(FW_List[i].max_phone_clients_for_leashed_state)+",", path_write, mContext, false);
            // Fields 56-58: the two phone-client limits, then the leash flag of the model record,
            // written as "1" or an empty field rather than "0".
            Internal_Xml.Internal_write(Integer.toString(FW_List[i].max_phone_clients)+",", path_write, mContext, false);
            if (server.getModel(FW_List[i].model_code_name).leash)
                Internal_Xml.Internal_write("1,", path_write, mContext, false);
            else
                Internal_Xml.Internal_write(",", path_write, mContext, false);

            //netcode length
            Internal_Xml.Internal_write(Integer.toString(FW_List[i].netcode_length)+",", path_write, mContext, false);
            //popup for adding more than 50 cards
            if (FW_List[i].popup_for_adding_more_than_50_cards)
                Internal_Xml.Internal_write("1,", path_write, mContext, false);
            else
                Internal_Xml.Internal_write(",", path_write, mContext, false);

            //kic check
            if (FW_List[i].netcode_schedule != null)
                Internal_Xml.Internal_write(FW_List[i].netcode_schedule + ",", path_write, mContext, false);
            else
                Internal_Xml.Internal_write(",", path_write, mContext, false);
            //double auth
            if (FW_List[i].double_auth)
                Internal_Xml.Internal_write("1,", path_write, mContext, false);
            else
                Internal_Xml.Internal_write(",", path_write, mContext, false);
            //ar without one time
            if (FW_List[i].ar_without_one_time)
                Internal_Xml.Internal_write("1,", path_write, mContext, false);
            else
                Internal_Xml.Internal_write("0,", path_write, mContext, false);

            //is terminated
            if (Mfg.is_terminated)
                Internal_Xml.Internal_write("1,", path_write, mContext, false);
            else
                Internal_Xml.Internal_write("0,", path_write, mContext, false);

            // The newline ends this firmware's record, giving exactly one line per firmware.
            Internal_Xml.Internal_write("\n", path_write, mContext, true);
            // Progress is reported only when not logged in. It runs from 20 to just under 50 using
            // integer division; with 10 firmwares, i=0 gives 20 and i=9 gives 20+270/10=47. An
            // empty list never enters the loop, so there is no division by zero.
            if (!Infos.singleton(MyApp.mContext).getLogin().equals("1"))
            {
                LogShow.Log_Show("Auth Check", "i: " + Integer.toString(i) + ", FW_List.length: " + Integer.toString(FW_List.length));
                Download_Convert.Show_Msg(20+i*30/(FW_List.length), true);
            }
            else
            {
                // When logged in, no progress is shown and the login value is only logged.
                LogShow.Log_Show("Auth Check", " xml, getLogin: " + Infos.singleton(MyApp.mContext).getLogin());
            }
        }

        if (UserWriteXml)
        {
            File = new Internal_file_stream();
            // The version line has far fewer than 11 fields, which is how GetParam_List tells it
            // apart from a record and returns it as the file version.
            Internal_Xml.Internal_write(XmlVersion + "\n", path_write, mContext, true);

            try
            {
                File Current_Xml = mContext.getFileStreamPath("Xml.txt");
                File write_Xml = mContext.getFileStreamPath("Xml_1.txt");
                // Copies the new file over Xml.txt straight away; a failure is logged and the
                // method still returns true.
                xmL_copy(write_Xml, Current_Xml);
            }
            catch (Exception e)
            {
                new LogException(e,"ServerWriteXml");
            }
        }
        else
            Internal_Xml.Internal_write("0\n", path_write, mContext, true);

        return true;
    }

    /**
     * 讀取參數檔並存入 MyApp.getParam
     * 第一行只用來判斷檔案是否加密，不會被解析
     * @param path 參數檔名稱
     * @param option 未使用
     * @return 加密檔案時回傳檔內最後的版本號，否則回傳 "0"
     */
    public String GetParam_List(String path, boolean option) {
        // Returned for files read as plain text. version keeps the value of the last version line
        // read and is returned for files that are not plain text.
        String result = "0";
        String version = "0";
        boolean plainText;
        BufferedReader readParam = null;
        ParamList.Param_List Param = new ParamList.Param_List();

        try {
            // Any failure opening or reading the first line lands in the catch below, which
            // returns "0" and leaves MyApp.getParam unchanged. An empty file counts too, because
            // firstLine is then null.
            readParam = Internal_file_stream.readFileData(path, mContext);
            // The SIM number is the decryption key material, so it is assigned before any line is
            // decrypted.
            if (MyApp.simNum.equals(""))
                MyApp.simNum = MyApp.AssignSIMNO();

            String firstLine = readParam.readLine();
            // With XmlVersion below 47 every file is plain text, above 47 none is, and at exactly
            // 47 the file is plain only when its first line contains the fixed marker text. The
            // first line is consumed here and is not loaded as a row.
            plainText = Integer.parseInt(XmlVersion) <= 47
                    && (Integer.parseInt(XmlVersion) != 47 || firstLine.contains("0000,Mercury,http"));
        } catch (Exception e) {
            new LogException(e, "GetParam_List");
            try {
                if (readParam != null)
                    readParam.close();
            } catch (IOException ignored) {
            }
            return result;
        }

        try {
            String Param_Text;

            while ((Param_Text = readParam.readLine()) != null) {
                try {
                    if (!plainText) {
                        // Not plain: each line is a hex string decrypted natively with the SIM
                        // number bytes cut or zero-padded to 16 bytes. trim() strips trailing
                        // padding characters up to and including space.
                        byte[] encrypted = String_Byte.HextoByteArray(Param_Text);
                        byte[] originalData = NDKactivity.CallAesDecrypt(Arrays.copyOf(MyApp.simNum.getBytes(), 16), encrypted);
                        Param_Text = new String(originalData).trim();
                    }

                    ArrayList<String> Param_Split = Spliter_List.Spliter_Text(Param_Text, ",");

                    // More than 10 fields marks a parameter record; anything shorter, such as the
                    // single-field "47" line, is a version line.
                    if (Param_Split.size() > 10) {
                        Param.ModelID.add(Param_Split.get(0));
                        Param.ModelNM.add(Param_Split.get(1));
                        Param.Mfg_web.add(Param_Split.get(2));

                        //3~8 param ID, non-empty ones joined by ","
                        String ParamID = "";
                        // Joins the non-empty fields 3-8 with commas. Example: fields "a", "",
                        // "c", "", "", "" give "a,c", and all-empty fields give "".
                        for (int k = 3; k < 9; k++) {
                            if (k == 3 && !Param_Split.get(k).equals("")) {
                                ParamID = Param_Split.get(k);
                            } else if (k > 3 && !Param_Split.get(k).equals("")) {
                                if (ParamID.equals(""))
                                    ParamID = Param_Split.get(k);
                                else
                                    ParamID = ParamID + "," + Param_Split.get(k);
                            }
                        }
                        Param.ParamID.add(ParamID);
                        Param.FW_Ver.add(Param_Split.get(9));
                        // Key for the exact lookup in getIndexByDID, for example "0012,1.2.3" for
                        // model 0012 at firmware 1.2.3.
                        Param.Model_withFW.add(Param_Split.get(0) + "," + Param_Split.get(9));

                        // Empty numeric fields 10-13 are stored as 0; a non-numeric one throws and
                        // the per-line catch drops the rest of the row.
                        if (Param_Split.get(10).equals(""))
                            Param.code_max_digit.add(0);
                        else
                            Param.code_max_digit.add(Integer.parseInt(Param_Split.get(10)));
                        if (Param_Split.get(11).equals(""))
                            Param.code_min_digit.add(0);
                        else
                            Param.code_min_digit.add(Integer.parseInt(Param_Split.get(11)));
                        if (Param_Split.get(12).equals(""))
                            Param.code_max_length.add(0);
                        else
                            Param.code_max_length.add(Integer.parseInt(Param_Split.get(12)));
                        if (Param_Split.get(13).equals(""))
                            Param.code_min_length.add(0);
                        else
                            Param.code_min_length.add(Integer.parseInt(Param_Split.get(13)));

                        // Rows with 11 to 22 fields stop here, so the columns below get no entry
                        // for that row and are shorter than ModelID from then on.
                        if (Param_Split.size() <= 22)
                            continue;

                        Param.IsWifi.add(Param_Split.get(14));
                        Param.IsGateWay.add(Param_Split.get(15));
                        Param.IsCode.add(Param_Split.get(16));
                        Param.IsNFC_Card.add(Param_Split.get(17));
                        Param.IsNFC_Phone.add(Param_Split.get(18));
                        Param.IsAutoUnlock.add(Param_Split.get(19));
                        Param.IsBLE.add(Param_Split.get(20));
                        Integer.parseInt(version);
                        Param.IsNetCode.add(Param_Split.get(21));
                        Param.StartVer.add(Param_Split.get(22));
                        Param.EndVer.add(Param_Split.get(23));
                        Param.netcode_type.add(Param_Split.get(24));
                        Param.IsBLE_dual_antenna.add(Param_Split.get(25));
                        Param.Is_BLE_manual_locking.add(Param_Split.get(26));
                        Param.Is_remote_instant_unlocking.add(Param_Split.get(27));
                        Param.Is_remote_instant_locking.add(Param_Split.get(28));
                        Param.Is_remote_schedule_unlocking.add(Param_Split.get(29));
                        Param.auto_locking_type.add(Param_Split.get(30));
                        // Fields 31 and 32 are parsed with no empty check, so an empty field
                        // throws and the per-line catch ends this row.
                        Param.auto_locking_delay_min.add(Integer.parseInt(Param_Split.get(31)));
                        Param.auto_locking_delay_max.add(Integer.parseInt(Param_Split.get(32)));
                        Param.Is_emergency_open.add(Param_Split.get(33));
                        Param.Is_locking_status_led.add(Param_Split.get(34));
                        Param.keypad_illumination.add(Param_Split.get(35));
                        Param.Is_lock_down.add(Param_Split.get(36));
                        Param.Access_Right.add(Param_Split.get(37));
                        Param.IsMany_GateWay.add(Param_Split.get(38));
                        Param.Is_disable_guest.add(Param_Split.get(39));
                        Param.Is_locate_autoUnlock.add(Param_Split.get(40));

                        // Fields after 40 are read only when the row is long enough, so shorter
                        // rows still load their earlier columns.
                        if (Param_Split.size() >= 44) {
                            Param.manufacturer_code_name.add(Param_Split.get(41));
                            Param.netcode_prefix.add(Param_Split.get(42));
                            // max_lock_count gets an entry only for a non-empty field, so its
                            // indexes can drift from the other columns.
                            if (Param_Split.get(43) != null && !Param_Split.get(43).equals(""))
                                Param.max_lock_count.add(Integer.parseInt(Param_Split.get(43)));
                        }
                        // manufacturer_name likewise gets no entry when field 44 is empty.
                        if (Param_Split.size() >= 45 && Param_Split.get(44) != null && !Param_Split.get(44).equals(""))
                            Param.manufacturer_name.add(Param_Split.get(44));
                        if (Param_Split.size() >= 46) {
                            if (Param_Split.get(45) != null && !Param_Split.get(45).equals(""))
                                Param.ar_update_with_restore.add(Param_Split.get(45));
                            if (Param_Split.get(46) != null)
                                Param.channel_mode_type.add(Param_Split.get(46));
                            else
                                Param.channel_mode_type.add("");
                        }
                        if (Param_Split.size() >= 47) {
                            if (Param_Split.get(47) != null)
                                Param.power_reset_before_fwupg.add(Param_Split.get(47));
                            else
                                Param.power_reset_before_fwupg.add("");
                        }
                        // Fields 48-50 are stored as text; a null field becomes "" so these three
                        // columns still gain one entry per row.
                        if (Param_Split.size() >= 48) {
                            if (Param_Split.get(48) != null)
                                Param.netcode_block_previous.add(Param_Split.get(48));
                            else
                                Param.netcode_block_previous.add("");
                            if (Param_Split.get(49) != null)
                                Param.netcode_grace_period.add(Param_Split.get(49));
                            else
                                Param.netcode_grace_period.add("");
                            if (Param_Split.get(50) != null)
                                Param.rem_sensors.add(Param_Split.get(50));
                            else
                                Param.rem_sensors.add("");
                        }
                        if (Param_Split.size() >= 51)
                            Param.netcode_version.add(Param_Split.get(51));
                        // Fields 52-55 are parsed as integers; an empty or non-numeric field
                        // throws and ends the row.
                        if (Param_Split.size() >= 52) {
                            Param.auto_locking_delay_default.add(Integer.parseInt(Param_Split.get(52)));
                            Param.temp_locking_delay_min.add(Integer.parseInt(Param_Split.get(53)));
                            Param.temp_locking_delay_max.add(Integer.parseInt(Param_Split.get(54)));
                            Param.temp_locking_delay_default.add(Integer.parseInt(Param_Split.get(55)));
                        }
                        // Fields 56 and 57 are the phone-client limits and field 58 the leash
                        // flag, which WriteParam writes as "1" or empty.
                        if (Param_Split.size() >= 58) {
                            Param.max_phone_clients_for_leashed_state.add(Integer.parseInt(Param_Split.get(56)));
                            Param.max_phone_clients.add(Integer.parseInt(Param_Split.get(57)));
                            Param.leashed.add(Param_Split.get(58));
                        }
                        if (Param_Split.size() >= 59)
                            Param.netcode_length.add(Integer.parseInt(Param_Split.get(59)));
                        if (Param_Split.size() >= 60)
                            Param.popup_for_adding_more_than_50_cards.add(Param_Split.get(60));
                        if (Param_Split.size() >= 61)
                            Param.netcode_schedule.add(Param_Split.get(61));
                        if (Param_Split.size() >= 62)
                            Param.double_auth.add(Param_Split.get(62));
                        if (Param_Split.size() >= 63)
                            Param.ar_without_one_time.add(Param_Split.get(63));
                        if (Param_Split.size() >= 64)
                            Param.is_terminated.add(Param_Split.get(64));
                    } else {
                        //version line
                        version = Param_Split.get(0);
                        Param.VersionID.add(version);
                    }
                } catch (Exception e) {
                    // A bad line is logged and skipped, but any columns it already filled keep
                    // their entries.
                    new LogException(e, "GetParam_List");
                }
            }

            readParam.close();
            // The global table is replaced only once the whole file has been read, so a failed
            // open never leaves it half-built.
            MyApp.getParam = Param;
            // Only a file read as not plain text reports its version line; a plain file returns
            // "0" whatever versions it contains.
            if (!plainText)
                return version;
            return result;
        } catch (Exception e) {
            new LogException(e, "GetParam_List");
            // A failure outside the per-line catch returns the version read so far without
            // replacing MyApp.getParam.
            return version;
        }
    }

    /**
     * get index by curLockDID
     * easy to use at search data
     *
     * @param ID: the device ID of the lock
     * @return: the index of the lock model in MyApp.getParam
     */
    public int getIndexByDID(String ID) {
        // Returns -1 for a null or empty ID. Any other ID must have at least 4 characters, or the
        // substring below throws.
        if ((ID == null) || (ID.equals(""))) {
            return -1;
        }

        int idx = -1;
        // The first four characters of the device ID name the model and are matched against
        // ModelID.
        String Model_ID = ID.substring(0, 4);
        // The lock's firmware version is read from the database, not from the ID.
        String Model_FW = Infos.singleton(MyApp.mContext).getFW_Version(ID);

        // First choice is the row whose model and firmware both match exactly.
        int Model_idx = MyApp.getParam.Model_withFW.indexOf(Model_ID + "," + Model_FW);

        if (Model_idx < 0) {
            Check_SpliterVersion VerCheck;
            // No exact match: scan from the model's last row back to its first row and take the
            // first row whose version FW_VersionCheck accepts with level 3. Example: rows 5-7 are
            // model 0012 with 1.0.0, 1.2.0 and 1.4.0 and the lock reports 1.3.0; rows 7, 6, 5 are
            // tested in that order.
            Model_idx = MyApp.getParam.ModelID.lastIndexOf(Model_ID);
            int Head_idx = MyApp.getParam.ModelID.indexOf(Model_ID);

            if (Model_idx > -1) {
                VerCheck = new Check_SpliterVersion(mContext);

                while (true) {
                    // Stepping past the model's first row ends the scan with no version match.
                    if (Model_idx < Head_idx) {
                        //no matching FW version
                        idx = -1;
                        break;
                    }

                    String Ver = MyApp.getParam.FW_Ver.get(Model_idx);

                    if (VerCheck.FW_VersionCheck(Model_FW, Ver, 3)) {
                        idx = Model_idx;
                        break;
                    }

                    Model_idx--;
                }
            }

            // No version matched: fall back to the model's last row, or -1 when the model is
            // absent.
            if (idx < 0)
                idx = MyApp.getParam.ModelID.lastIndexOf(Model_ID);
        } else
            idx = Model_idx;

        // Unknown model: use the "0000" row as the default, or return -1 if the table has no such
        // row either.
        if (idx < 0)
            idx = MyApp.getParam.ModelID.indexOf("0000");

        return idx;
    }

    /**
     * 確認是否為 Protocol 7.0 以上的鎖
     * @param ID 鎖的 device ID
     * @return 若大於等於 7.0 回傳 true
     */
    public boolean IsProtocol_07(String ID) {
        // A new instance sets the shared static context to MyApp.mContext before the lookup.
        ParamConvert getParam = new ParamConvert(MyApp.mContext);
        int idx = getParam.getIndexByDID(ID);

        // A lock whose model cannot be found is treated as protocol 7 or newer.
        if (idx < 0) {
            return true;
        }

        // Only the first byte of the hex EndVer decides the result; for example an EndVer starting
        // "07" or "08" passes the check below, and one starting "06" does not.
        byte[] getVer = String_Byte.HextoByteArray(MyApp.getParam.EndVer.get(idx));
        int Ver = (int) String_Byte.BytesToInt(new byte[]{0x00, 0x00, 0x00, getVer[0]});

        if (Ver >= 7)
            return true;
        else
            return false;
    }

    /**
     * 判斷鎖是否為 code access right type (密碼鎖)
     * @param ID 鎖的 device ID
     * @return 為密碼鎖回傳 true
     */
    public boolean IsCodeLock(String ID) {
        // A lock with no matching row is not a code lock.
        int idx = getIndexByDID(ID);

        if (idx < 0) {
            return false;
        }

        // Both the "codelocks" and "kic" access-right values count as code locks.
        return (MyApp.getParam.Access_Right.get(idx).equals("codelocks") || MyApp.getParam.Access_Right.get(idx).equals("kic"));
    }

    /**
     * 取得鎖的製造商
     * @param ID 鎖的 device ID
     * @return 製造商代碼（找不到則回傳 ""）
     */
    public String get_Mfg(String ID) {
        // Returns "" when the lock has no matching row.
        int idx = getIndexByDID(ID);

        if (idx < 0) {
            return "";
        }

        return MyApp.getParam.manufacturer_code_name.get(idx);
    }

    /**
     * 依目前頁面過濾鎖
     * 如果是讓用戶選擇要連線鎖的頁面過來的，就依鎖的參數判斷是否顯示
     */
    public boolean Xml_FilterLock(String DID)
    {
        // A lock with no matching row is always shown; only a known model can be hidden.
        int idx = getIndexByDID(DID);

        if (idx > -1) {
            // Each page test below is independent, and any one that fails hides the lock. Card
            // pages need the NFC card flag "1".
            if (QuaretorMain_1.NowPage.equals("Client_ChooseC")) {
                //NFC Card
                if (!MyApp.getParam.IsNFC_Card.get(idx).equals("1"))
                    return false;
            }

            // Net code pages need netcode_type to contain "codelock".
            if (QuaretorMain_1.NowPage.equals("Client_ChooseNetCode") || QuaretorMain_1.StatusPage.equals("NetCode_Page")) {
                //NetCode
                if (!MyApp.getParam.netcode_type.get(idx).contains("codelock"))
                    return false;
            }

            // VariCode pages need the other netcode_type marker and reject models whose
            // netcode_schedule is "kic".
            if (QuaretorMain_1.NowPage.equals("Client_ChooseVariCode") || QuaretorMain_1.NowPage.equals("VariCode_Page")) {
                //VariCode
                if (!MyApp.getParam.netcode_type.get(idx).contains("melrato") ||
                        MyApp.getParam.netcode_schedule.get(idx).equals("kic"))
                    return false;
            }

            // TadCode selection keeps only models whose netcode_schedule is "kic".
            if (QuaretorMain_1.NowPage.equals("Client_ChooseTadCode")) {
                if (!MyApp.getParam.netcode_schedule.get(idx).equals("kic"))
                    return false;
            }

            // Code access-right selection needs the IsCode flag "1".
            if (QuaretorMain_1.NowPage.equals("Client_ChooseP")) {
                //Code Access_Right
                if (!MyApp.getParam.IsCode.get(idx).equals("1"))
                    return false;
            }
        }

        return true;
    }

    /**
     * 取得鎖的 protocol version
     * 由 mime type 來決定鎖的版本
     * @param ID 鎖的 device ID
     * @return Mime type 的 Protocol version 資訊（預設為目前 app 的 protocol version）
     */
    public int getLockVersion(String ID) {
        // An empty stored mime type falls back to the app's current protocol version.
        String MimeType = Infos.singleton().getMimeType(ID);

        if (!MimeType.equals("")) {
            // Skips the predefined prefix plus one separator character, then reads three
            // "/"-terminated segments: type, firmware version and protocol. Example with prefix P:
            // "P/lock/1.2.3/0801/" gives "lock", "1.2.3" and "0801". A third segment with no "/"
            // after it makes substring throw.
            int startIdx = MimeType.indexOf(GlobalVar.MimeType_Predefine);
            startIdx += GlobalVar.MimeType_Predefine.length() + 1;
            int endIdx = MimeType.indexOf("/", startIdx);
            String Type = MimeType.substring(startIdx, endIdx);
            startIdx = endIdx + 1;
            endIdx = MimeType.indexOf("/", startIdx);
            String FW_Version = MimeType.substring(startIdx, endIdx);
            startIdx = endIdx + 1;
            endIdx = MimeType.indexOf("/", startIdx);
            String getVer = MimeType.substring(startIdx, endIdx);
            // As in IsProtocol_07, only the first hex-decoded byte of the protocol segment is
            // used, so "0801" yields its first byte 0x08.
            byte[] Byte_Ver = String_Byte.HextoByteArray(getVer);
            return (int) String_Byte.BytesToInt(new byte[]{0x00, 0x00, 0x00, Byte_Ver[0]});
        } else {
            return GlobalVar.nowProtocol;
        }
    }

    /**
     * 取得鎖的 access right
     * @param ID 鎖的 device ID
     * @return 鎖的 access right（找不到則回傳 ""）
     */
    public String IsCodeLock_KIC(String ID) {
        // Unlike IsCodeLock, returns the raw access-right text so callers can tell "kic" apart
        // from other values; "" means the lock has no matching row.
        ParamConvert getParam = new ParamConvert(MyApp.mContext);
        int idx = getParam.getIndexByDID(ID);

        if (idx < 0) {
            return "";
        }

        return MyApp.getParam.Access_Right.get(idx);
    }

    /**
     * @param ID 鎖的 device ID
     * @return 若為 is_terminated 回傳 "1"
     */
    public String Is_Terminated(String ID) {
        // Returns field 64 of the matching row ("1" or "0" as WriteParam writes it), or "" when
        // the lock has no matching row.
        ParamConvert getParam = new ParamConvert(MyApp.mContext);
        int idx = getParam.getIndexByDID(ID);

        if (idx < 0) {
            return "";
        }

        return MyApp.getParam.is_terminated.get(idx);
    }

    /**
     * 判斷裝置是否為 Protocol 8.0 以上
     * @return 若大於等於 8.0 回傳 true
     */
    public boolean IsProtocol_08() {
        //protocol 8.0
        if (GlobalVar.DeviceProtocol >= 8)
            return true;
        else
            return false;
    }

    /**
     * 寫入 gateway xml
     * @param GW_List gateway 的 xml list (parsing xml)
     */
    public void WriteGW_Xml(GatewayFirmware[] GW_List) {
        // Rewrites GW_Xml.txt with one plain comma-separated line per gateway firmware: model
        // name, version, description, 1-to-many flag as "1" or "0", and max lock count.
        // GetGatewayXml reads the fields back in this order.
        String path_GW_write = "GW_Xml.txt";
        File GW_file = MyApp.mContext.getFileStreamPath(path_GW_write);

        // The file is deleted first because the writes below add to it; without this, old gateway
        // lines would stay.
        GW_file.delete();

        Internal_file_stream File = new Internal_file_stream();

        for (int i=0; i<GW_List.length; i++) {
            File = new Internal_file_stream();
            //0 GW Model code name
            File.Internal_write(GW_List[i].model_name + ",", path_GW_write, mContext, false);
            //1 version
            File.Internal_write(GW_List[i].version + ",", path_GW_write, mContext, false);
            //2 gatewayDes
            File.Internal_write(GW_List[i].description + ",", path_GW_write, mContext, false);
            //3 is_1_to_many
            if (GW_List[i].is_1_to_many)
                File.Internal_write("1,", path_GW_write, mContext, false);
            else
                File.Internal_write("0,", path_GW_write, mContext, false);
            //4 maxlock
            File.Internal_write(GW_List[i].max_lock_count + ",", path_GW_write, mContext, false);
            // The newline ends one gateway record.
            File.Internal_write("\n", path_GW_write, mContext, true);
        }
    }

    /**
     * 取得 gateway xml
     */
    public void GetGatewayXml() {
        // The gateway table is replaced before reading, so a failed read leaves it empty or partly
        // filled rather than holding old data.
        MyApp.getGW_Xml = new ParamList.Gateway_List();

        try {
            String path_Gateway = "GW_Xml.txt";
            BufferedReader readFW = Internal_file_stream.readFileData(path_Gateway, mContext);

            String FW_Text = "";

            while ((FW_Text = readFW.readLine()) != null) {
                String dec = FW_Text;

                // A line is decrypted unless it contains "0000" and XmlVersion is at most 47;
                // above 47 every line is decrypted.
                if (!dec.contains("0000") || Integer.parseInt(XmlVersion) > 47) {
                    byte[] encrypted = String_Byte.HextoByteArray(dec);
                    byte[] originalData = NDKactivity.CallAesDecrypt(Arrays.copyOf(MyApp.simNum.getBytes(), 16), encrypted);
                    dec = new String(originalData).trim();
                }

                ArrayList<String> FW_Text_Split = new ArrayList<>();
                FW_Text_Split = Spliter_List.Spliter_Text(dec, ",");

                MyApp.getGW_Xml.model_name.add(FW_Text_Split.get(0));
                MyApp.getGW_Xml.version.add(FW_Text_Split.get(1));
                // Model name and version joined with no separator; getIndexByGW_ID searches this
                // column for an exact model-plus-firmware match.
                MyApp.getGW_Xml.model_version.add(FW_Text_Split.get(0) + FW_Text_Split.get(1));
                MyApp.getGW_Xml.description.add(FW_Text_Split.get(2));
                MyApp.getGW_Xml.is_1_to_many.add(FW_Text_Split.get(3));
                // max_lock_count gets an entry only when the field is numeric, so its indexes can
                // drift from the other columns.
                if (Number_Check.isNumeric(FW_Text_Split.get(4)))
                    MyApp.getGW_Xml.max_lock_count.add(Integer.parseInt(FW_Text_Split.get(4)));
            }

            readFW.close();
        } catch (IOException e) {
            // Only IOException is caught here; a parse or index error on a line propagates to the
            // caller.
            new LogException(e,"GetGatewayXml()");
        }
    }

    /**
     * get index by curGWAIndex
     * easy to use at search data
     *
     * @param ID: the GW_ID which we want to find
     * @return: the location of the gateway
     */
    public int getIndexByGW_ID(String ID) {
        // Returns -1 for a null or empty ID. Otherwise the stored model-plus-firmware string must
        // have at least 8 characters, or the substring below throws.
        if ((ID == null) || (ID.equals(""))) {
            return -1;
        }

        int idx;

        String Model_FW = Infos.singleton(MyApp.mContext).getGW_ModelFW(ID);
        // The first eight characters of the stored string are the gateway model name.
        String Model_ID = Model_FW.substring(0, 8);

        // Exact model-and-firmware match first, then the model's last row.
        int Model_idx = MyApp.getGW_Xml.model_version.indexOf(Model_FW);

        if (Model_idx < 0) {
            Model_idx = MyApp.getGW_Xml.model_name.lastIndexOf(Model_ID);
        }

        if (Model_idx >= 0) {
            idx = Model_idx;
        } else {
            //when not find then set the default one
            idx = MyApp.getGW_Xml.model_name.lastIndexOf("00000002");
        }

        if (idx < 0) {
            idx = -1;
        }

        return idx;
    }

    /**
     * 複製檔案
     * @param in 來源
     * @param out 目的
     */
    public void xmL_copy(File in, File out) throws IOException {
        // Copies in 1 KB chunks and overwrites any existing destination. The loop ends when read
        // returns -1 at end of file.
        InputStream fis = new FileInputStream(in);
        OutputStream fos = new FileOutputStream(out);
        byte[] buf = new byte[1024];
        int i;
        while ((i=fis.read(buf)) > 0) {
            fos.write(buf, 0, i);
        }
        fis.close();
        fos.close();
    }
}
