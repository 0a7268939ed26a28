/*
 * Decides whether an account qualifies for recording: the caller must be logged in, the tbParam
 * table must hold a row whose DiagnosisLog is null, and the account must exactly match an entry of
 * a fixed list. Record_Account checks these in that order and stops at the first check that fails,
 * so the database is queried only for a non-empty account while logged in.
 */
package com.melrato.quaretor.register;

import android.database.Cursor;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

public class Account_Control {
    /**
     * Fixed list that Record_Account scans. Repeated entries don't change the result, because the
     * scan returns on the first match.
     */
    String [] account_list = new String []
            {
            "user01@mail.example",
            "user02@mail.example",
            "user03@mail.example",
            "user04@mail.example",
            "user05@mail.example",
            "user06@mail.example",
            "user07@mail.example",
            "user08@mail.example",
            "user09@mail.example",
            "user10@mail.example",
            "user11@mail.example",
            "user12@mail.example",
            "user13@mail.example",
            "user14@mail.example",
            "user15@mail.example",
            "user16@mail.example",
            "user17@mail.example",
            "user18@mail.example",
            "user19@mail.example",
            "user20@mail.example",
            "user21@mail.example",
            "user22@mail.example",
            "user23@mail.example",
            "user24@mail.example",
            "user05@mail.example",
            "user08@mail.example",
            "user07@mail.example",
            "user25@mail.example",
            "user26@mail.example",
            "user18@mail.example",
            "user27@mail.example",
            "user28@mail.example",
            "user29@mail.example",
            "user02@mail.example",
            "user30@mail.example",
            "user31@mail.example",
            "user04@mail.example",
            "user32@mail.example",
            "user33@mail.example",
            "user34@mail.example",
            "user35@mail.example",
            "user36@mail.example",
            "user37@mail.example",
            "user38@mail.example",
            "user39@mail.example",
            "user40@mail.example",
            "user09@mail.example",
            "user01@mail.example",
            "user41@mail.example",
            "user42@mail.example",
            "user43@mail.example",
            "user44@mail.example",
            "user17@mail.example",
            "user45@mail.example",
            "user46@mail.example",
            "user47@mail.example",
            "user16@mail.example",
            "user48@mail.example",
            "user49@mail.example",
            "user50@mail.example",
            "user51@mail.example",
            "user52@mail.example",
            "user53@mail.example"
    };
    public boolean Record_Account(String account){
        // account is null, or is empty, or isn't login, return false
        if(account==null || account.equals("") ||Infos.singleton(MyApp.mContext).getLogin().equals("1") ==false) {
            return false;//do nothing, return
        }

        Cursor Cursor_OwnerKey_list;
        // Selects only rows whose DiagnosisLog is null, so a single returned row is enough to
        // allow the list match.
        String str_Get_OwnerKey_list = "SELECT DiagnosisLog FROM tbParam where DiagnosisLog is null ";
        Cursor_OwnerKey_list = Infos.singleton().W_db_Open("Run",str_Get_OwnerKey_list,null, MyApp.mContext,true,null,"");
        boolean Diagnosis_null= (Cursor_OwnerKey_list.getCount()>0);
        // Only the row count is kept, so the cursor is closed before the scan.
        Cursor_OwnerKey_list.close();

        if(Diagnosis_null){
            // Linear comparison using String.equals, which is case-sensitive: an address that
            // differs only in letter case or surrounding spaces does not match and the method
            // returns false.
            for (int i = 0;i<account_list.length;i++){
                if(account_list[i].equals(account)){
                    return true;
                }
            }
        }

        // Reached when tbParam has no row with a null DiagnosisLog, or when the account is not in
        // the list.
        return false;
    }
}
