/*
 * Builds a BPSAccount from one tbClientList row, converting IsCard to an int type and, for rows
 * whose SN_Str is "ffff", filling in the stored password as digit text.
 */
package quaretor.server.backup;

import android.content.Context;

import quaretor.wifi.comm.password_class;

import com.melrato.quaretor.backup.model.BPSAccount;

import nfc.api.API_DB_Check_Write;

public class CreateAccountClient {

    private static Context mContext;

    public CreateAccountClient(Context mContext) {
        this.mContext = mContext;
    }

    public BPSAccount makeAccount(Convert_collect.CollectList compare, int count, int requested_index) {
        BPSAccount account = new BPSAccount();
        account.email = compare.tbClientList.get(count).Email;
        account.FID = compare.tbClientList.get(count).FID_Str;
        account.name = compare.tbClientList.get(count).UserName;
        account.nick_name = compare.tbClientList.get(count).NickNM;
        account.type = ConvertMap.ClientType_int(compare.tbClientList.get(count).IsCard);

        if (compare.tbClientList.get(count).SN_Str.equals("ffff")) { // only clients with SN ffff carry a code
            // The password is looked up by the row's DID and FID; a null PWD leaves account.code
            // unset.
            password_class get_pwd = API_DB_Check_Write.GetPassword(compare.tbClientList.get(count).DID_Str, account.FID);
            if (get_pwd.PWD != null) {
                String pwd = "";
                // Each byte becomes two digits through BytetoString, so {1, 2, 3, 4} gives
                // "01020304"; bytes above 9 add nothing.
                for (int length = 0; length < get_pwd.PWD.length; length++)
                    pwd += ConvertMap.BytetoString(get_pwd.PWD[length]);
                account.code = pwd;
            }
        }
        return account;
    }
}
