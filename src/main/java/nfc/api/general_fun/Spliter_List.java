/*
 * Splits a string into pieces at each occurrence of one separator byte, working on the
 * default-charset bytes of both strings. Only the first byte of the separator is used, so the
 * separator must be non-empty whenever the input is. For example, "a,b,,c" with "," gives [a, b, ,
 * c]. A trailing separator adds a final empty piece, and an empty input gives an empty list.
 */
package nfc.api.general_fun;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class Spliter_List {
    private static Spliter_List mInstance=null;
    private Context mContext;

    public Spliter_List(Context c){
        mContext=c;
    }

    public static Spliter_List singleton (Context context) {
        if (mInstance == null) {
            mInstance = new Spliter_List(context);
        }
        return mInstance;
    }

    public static ArrayList<String> Spliter_Text(String s, String ss){
        ArrayList<String> spliter_list=new ArrayList<String>();
        byte[] by=s.getBytes();
        byte[] by_s=ss.getBytes();
        byte[] by_split=new byte[1];
        String temp="";
        ByteArrayOutputStream temp_bytes=new ByteArrayOutputStream();
        for(int i=0;i<by.length;i++){
            if(by[i]==by_s[0]) {
                temp=new String(temp_bytes.toByteArray());
                spliter_list.add(temp);
                temp_bytes.reset();
                temp="";
            }else{
                by_split[0]=by[i];
                temp_bytes.write(by_split[0]);
            }
        }
        if(by.length>0){
            temp=new String(temp_bytes.toByteArray());
            spliter_list.add(temp);
        }

        return spliter_list;
    }



}
