/*
 * Frames a command for the BLE link: a 0xA1 marker and a one-byte length go in front of the
 * payload, and the result is cut into packets of at most 20 bytes. BLE_Send also writes a length
 * into byte 4 of the command. BLE_Send_withSN instead stamps a count, kept in the tbPowerCount
 * table, into every packet but the last. Both log the command and each packet as hex text.
 */
package com.melrato.quaretor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.GlobalVar;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

public class ByteWrape {
    public void BLE_Wrape(byte[] To_Wrapping){
        int SplitTimes=0;
        int Remainder=0;

        if(To_Wrapping.length>18){
            SplitTimes = To_Wrapping.length/20;
            Remainder = To_Wrapping.length%20;
        }
        byte[] output=new byte[(To_Wrapping.length+2)];

        byte[] temp=new byte[1];
        temp[0]=(byte) 0xA1;
        output[0]=temp[0];
        output[1]=(byte) To_Wrapping.length;

        for (int i=2;i<To_Wrapping.length;i++){
            output[i]=To_Wrapping[i-2];
        }
    }

    public static byte[][] BLE_Send(byte[] To_Wrapping){
        // Byte 4 becomes the number of bytes after index 4, so a 12-byte command gets 7. The
        // caller's array is changed in place, and commands of five bytes or fewer are left as
        // given.
        if (To_Wrapping.length>5) {
//            Append Length
            To_Wrapping[4]= (byte) (To_Wrapping.length-5);
        }

        String test;
        test=String_Byte.bytArrayToHex_Split(To_Wrapping);

//        送出給藍牙模組的指令 Write
        file_stream.writeText_continue("Info","ble_write.txt",GlobalVar.ActMode+": "+test+"\n",true);

        int SendTimes=0;
        // SendTimes is the framed length (payload plus two header bytes) divided by 20 and rounded
        // up. For example, 25 payload bytes frame to 27, giving two packets, and 38 frame to
        // exactly 40, giving two full packets.
        if ((To_Wrapping.length+2)%20>0){
            SendTimes=(To_Wrapping.length+2)/20+1;
        }else{
            SendTimes=(To_Wrapping.length+2)/20;
        }

        byte[][] output=new byte[SendTimes][];
        byte[] temp_bytes=new byte[20];
        byte[] temp=new byte[1];
        temp[0]=(byte) 0xA1;
        temp_bytes[0]=temp[0];

        // The cast keeps only the low eight bits, so this field equals the payload size only up to
        // 255 bytes.
        temp_bytes[1]= (byte) To_Wrapping.length;

        // Split header plus payload into 20-byte packets; the last one keeps only the remaining bytes
        int SplitQty=0;
        // j is the position in the framed stream, so payload byte j-2 lands at index
        // j-20*SplitQty. When j+1 is a multiple of 20, the buffer is full and is stored. For 25
        // payload bytes, j 2..19 fill packet 0 and j 20..26 go to the next buffer.
        for (int j=2;j<To_Wrapping.length+2;j++){
            if((j+1)%20==0){
                temp_bytes[j-SplitQty*20]=To_Wrapping[j-2];
                output[SplitQty]=temp_bytes;
                temp_bytes=new byte[20];
                SplitQty++;
            }
            else{
                temp_bytes[j-SplitQty*20]=To_Wrapping[j-2];
            }
        }
        // The tail is copied into an array of its exact size, 27-20=7 bytes in the 25-byte case.
        // An empty payload gives one 2-byte packet holding only the header.
        if((To_Wrapping.length+2)%20>0){
            byte[] temp_last=new byte[To_Wrapping.length+2-SplitQty*20];
            for (int i=0;i<temp_last.length;i++){
                temp_last[i]= temp_bytes[i];
            }
            output[SplitQty]=temp_last;
        }

        for (int j=0;j<SendTimes;j++) {
            test=String_Byte.bytArrayToHex_Split(output[j]);
            file_stream.writeText_continue("Info","ble_unlock.txt","splite: "+test+"\n",true);
        }
return output;
    }
    public static byte[][] BLE_Send_withSN(byte[] To_Wrapping,Context context){

        byte[] temp_bytes=new byte[20];
        byte[] temp=new byte[1];
        temp[0]=(byte) 0xA1;

//        ---------------ToString----------------
        String test=String_Byte.bytArrayToHex_Split(To_Wrapping);
//        送出給藍牙模組的指令
        file_stream.writeText_continue("Info","ble_unlock.txt",GlobalVar.ActMode+": "+test+"\n",true);
        int SendTimes=0;
        if ((To_Wrapping.length+2)%20>0){
            SendTimes=(To_Wrapping.length+2)/20+1;
        }else{
            SendTimes=(To_Wrapping.length+2)/20;
        }

        byte[][] output=new byte[SendTimes][];

        temp_bytes[0]=temp[0];
        temp_bytes[1]= (byte) To_Wrapping.length;
        int splitqty=0;
        for (int j=2;j<To_Wrapping.length+2;j++){

            if((j+1)%20==0){
                temp_bytes[j-splitqty*20]=To_Wrapping[j-2];
                output[splitqty]=temp_bytes;
                temp_bytes=new byte[20];
                splitqty++;
            }
            else{
                temp_bytes[j-splitqty*20]=To_Wrapping[j-2];
            }
        }

        if((To_Wrapping.length+2)%20>0){
            byte[] temp_last=new byte[To_Wrapping.length+2-splitqty*20];
            for (int i=0;i<temp_last.length;i++){
                temp_last[i]= temp_bytes[i];
            }
            output[splitqty]=temp_last;
        }
//        ----------------ToString-------------------
        /**
         * 此測試要判讀每個封包的長度，因此，單位為20bytes
         * */
        for (int j=0;j<SendTimes;j++) {
            test = String_Byte.bytArrayToHex_Split(output[j]);
            file_stream.writeText_continue("Info", "ble_unlock.txt", "splite: " + test + "\n", true);
        }

        Cursor cursor;
        String PowerColumn="PowerValue";
        String PowerValue_SQL="";
        PowerValue_SQL="SELECT "+PowerColumn+" FROM tbPowerCount";

        cursor=Infos.singleton().W_db_Open("Run",PowerValue_SQL,null,context,true,null,"");

        cursor.moveToFirst();
        ContentValues values = new ContentValues();
        byte[] PowerCount_byte=new byte[4];
        int PowerValueLen=0;
        // With a stored row the count advances past every value stamped (at least one per call)
        // and is written back; otherwise a
        // zero row is added and the count bytes stay all zero.
        if(cursor.getCount()>0){
            // Suppose the stored value is 10 and there are three packets. Packet 0 gets 11, packet
            // 1 gets 12, and 11+max(3-2,0)=12 is saved, so the table ends on the last stamped
            // value. With one packet, nothing is stamped, yet 11 is saved.
            PowerValueLen=cursor.getInt(0)+1;
            PowerCount_byte=String_Byte.IntToBytes(PowerValueLen);
            values.put(PowerColumn,PowerValueLen+Math.max(SendTimes-2,0));
            Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, values, "tbPowerCount");
        }else{
            PowerValueLen=0;
            Infos.singleton().appendPowerCount( 0L, 0, 0,0,  "tbPowerCount");
        }
        cursor.close();

        // Stamp an increasing power count into bytes 16-19 of every packet but the last
        for (int j=0;j<(SendTimes-1);j++) {

            for (int i=0;i<4;i++){
                // Only packets before the last are stamped, and each of those is a full 20 bytes,
                // so indices 16-19 stay in range. The count replaces the payload bytes framed
                // there.
                output[j][(16+i)] = PowerCount_byte[i];
            }
            PowerValueLen++;
            PowerCount_byte=String_Byte.IntToBytes(PowerValueLen);
        }
        return output;
    }

}
