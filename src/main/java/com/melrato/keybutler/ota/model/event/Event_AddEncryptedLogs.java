/*
 * Decodes the hex message into a type byte, a four-byte start index and an AES-encrypted body,
 * decrypts the body with the lock's key from Infos, and passes the index bytes followed by the
 * plaintext to Sync_Response08.LogParse_General before posting a "LogFinish" UI refresh.
 */
package com.melrato.keybutler.ota.model.event;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.Sync_Response08;
import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;

public class Event_AddEncryptedLogs extends Event {

  @Override
  public void execute() {
    byte[] file = String_Byte.HextoByteArray(message);
    // Fewer than five bytes cannot hold the type byte and the start index, so such input is marked
    // handled and dropped without decryption.
    if (file == null || file.length < 5) {
      mEventKeeper.add(id);
      trySetEventAsRead(id);
      return;
    }
    byte type = file[0];
    int startindex = (int) String_Byte.BytesToInt(new byte[]{file[1], file[2], file[3], file[4]});
    byte[] ekey = new byte[file.length - 5];
    for (int i = 0; i < ekey.length; i++) {
      ekey[i] = file[5 + i];
    }
    try {
      byte[] aeskey = Infos.singleton().getDID_FID_Key(DID);
      String_Byte.bytArrayToHex(aeskey);
      String_Byte.bytArrayToHex(ekey);
      byte[] uploaddata = NDKactivity.CallAesDecrypt(aeskey, ekey);
      // Rebuilds the parser's input as bytes 1 to 4 of the message followed by the plaintext, so a
      // 16-byte plaintext gives a 20-byte buffer.
      byte[] testfile = new byte[uploaddata.length + 4];
      for (int i = 0; i < 4; i++) {
        testfile[i] = file[i + 1];
      }
      for (int i = 0; i < uploaddata.length; i++) {
        testfile[i + 4] = uploaddata[i];
      }
      Sync_Response08.LogParse_General(testfile, type, DID, startindex, true, false);
      CoreDB.RefreshUI ui = new CoreDB.RefreshUI("LogFinish", true);
      MyApp.handler_event_UI.post(ui);
    } catch (Exception e) {
      // Returning here skips the marking below, so a failed decryption or parse leaves the event
      // unhandled.
      e.printStackTrace();
      return;
    }
    // Marked handled only once decryption and parsing succeeded.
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
