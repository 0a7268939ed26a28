/*
 * Converts NFC messages to BLE payloads by dropping a fixed prefix and prepending zero bytes.
 */
package com.melrato.quaretor.adjustProtocol;

import nfc.api.GlobalVar;

public class adjust_protocol {

   /**
    * Drops 5 bytes, prepends 31 zeros and sets the shared GlobalVar.OffSet to 14; a 40-byte input
    * gives 66 bytes.
    */
   public static byte[] NFCtoBLE(byte[]NFC_Data)
    {
        int Offset = 14;
        GlobalVar.OffSet = Offset;
        byte[] Off = new byte[31];
        int nfc_pre = 5;
        byte[] Blue_Send = new byte[NFC_Data.length-nfc_pre+Off.length];
        byte[] NFC = new byte[NFC_Data.length-nfc_pre];
        for(int j=0;j<NFC.length;j++)
            NFC[j] =NFC_Data[j+nfc_pre];

        for(int i=0;i<Off.length;i++)
            Blue_Send[i] = Off[i];


        for(int k=Off.length;k<Blue_Send.length;k++)
            Blue_Send[k] = NFC[k-Off.length];

       return Blue_Send;
    }
    /**
     * Drops 1 byte and prepends 27 zeros, leaving OffSet as is; 100 bytes give 126.
     */
    public static byte[] NFCtoBLE_Sync(byte[]NFC_Data) {
        int Offset = 12+15;
        byte[] Off = new byte[Offset];
        int nfc_pre = 1;
        byte[] Blue_Send = new byte[NFC_Data.length-nfc_pre+Off.length];
        byte[] NFC = new byte[NFC_Data.length-nfc_pre];
        for(int j=0;j<NFC.length;j++)
            NFC[j] =NFC_Data[j+nfc_pre];

        for(int i=0;i<Off.length;i++)
            Blue_Send[i] = Off[i];


        for(int k=Off.length;k<Blue_Send.length;k++)
            Blue_Send[k] = NFC[k-Off.length];

        return Blue_Send;

    }

}
