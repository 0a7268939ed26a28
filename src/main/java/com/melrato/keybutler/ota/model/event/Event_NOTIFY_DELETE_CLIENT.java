/*
 * In cloud-centric setups, optionally stores a block from the message in tbTempPRC_TID. When
 * GetBPSClient_V2_Post returns "OK", it also queues a tbWifi_Request row with code "17" for the
 * deleted client. The event is marked handled and read in every case, including setups that are
 * not cloud-centric.
 */
package com.melrato.keybutler.ota.model.event;

import quaretor.server.xml.ParamConvert;

import com.melrato.quaretor.cloud_centric.API_GetBPSClient;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.storage.Infos;

import java.security.SecureRandom;
import java.util.Arrays;

import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;

public class Event_NOTIFY_DELETE_CLIENT extends Event {

  @Override
  public void execute() {

    if (Infos.singleton().IsCloudCentri()) {

      if (message != null && !message.equals("")) {
        // counter sets the size of the middle section: 10 four-byte words normally, or 3 when
        // IsCodeLock_KIC returns "kic".
        int counter = 10;
        String IsCodeLock = new ParamConvert(MyApp.mContext)
            .IsCodeLock_KIC(DID);

        if (IsCodeLock.equals("kic"))
          counter = 3;
        byte[] bmessage = String_Byte.HextoByteArray(message);
        // The message must hold a flag byte, one skipped byte, 4*counter bytes and a 16-byte
        // block, which is at least 58 bytes for counter 10 and 26 for counter 3.
        if (bmessage != null && bmessage.length >= 2 + 4 * counter + 16) {
          byte[] prc_flag = new byte[1];
          prc_flag[0] = (bmessage[0]);
          byte[] prcs_prc = new byte[4 * counter];
          byte[] prcs_iv = new byte[16];

          byte[] owner_uuid = String_Byte.HextoByteArray(sender_uuid);
          for (int i = 0; i < prc_flag.length; i++) {
            prc_flag[i] = bmessage[i];
          }
          // Payload starts at offset 2 of the message
          for (int i = 0; i < prcs_prc.length; i++) {
            prcs_prc[i] = bmessage[i + 2];
          }
          for (int i = 0; i < prcs_iv.length; i++) {
            prcs_iv[i] = bmessage[i + 2 + prcs_prc.length];
          }
          byte[] DID1 = String_Byte.HextoByteArray(DID);


          byte iv[] = new byte[16];

          SecureRandom random = new SecureRandom();
          try {
            random.nextBytes(iv);

            // The 16-byte block is encrypted with a fresh random 16-byte iv and cut to 16 bytes;
            // if encryption throws, the raw block is stored instead.
            prcs_iv = Arrays.copyOf(NDKactivity.CallAesEncrypt(prcs_iv, iv), 16);
          } catch (Exception e) {
            e.printStackTrace();
          }
          String Keybutler_uuid = String_Byte.bytArrayToHex(new byte[16]);
          // Senders matching the fixed identifier built just above are not appended.
          if (!sender_uuid.equals(Keybutler_uuid)) {
            Infos.singleton().append_TempPRC_TID(DID1, prcs_iv, iv, prc_flag, "", owner_uuid,
                Integer.parseInt(roll_number), "",
                "tbTempPRC_TID");
          }
        }
      }


      if ("OK".equals(API_GetBPSClient.GetBPSClient_V2_Post(DID, sender_uuid, "event_delete"))) {

        // The timestamp comes from the tbDeleteList entry for this lock and sender.
        int Timestamp = Infos.singleton().getAR_TimeStamp(DID, sender_uuid, "tbDeleteList");
        Infos.singleton().append_tbWifi_Request(DID, sender_uuid, 0, "17",
            Infos.singleton().getAdminRollingNO(DID), Timestamp, 0, null, "", "", "", null, 0, 0,
            "tbWifi_Request");
      }
    }


    mEventKeeper.add(id);
    trySetEventAsRead(id);
  }

  @Override
  public String title() {
    return "";
  }

  @Override
  public String message() {
    return "";
  }

  @Override
  public void setBriefing(BriefingController c) {

  }

}
