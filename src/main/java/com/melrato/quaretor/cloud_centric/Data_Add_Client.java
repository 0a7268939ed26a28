/*
 * Plain public-field holders for the client data that the update request posts, nested from client
 * record down to per-entry code-lock schedule.
 */
package com.melrato.quaretor.cloud_centric;

public class Data_Add_Client
{
    //#####################################################################################
    //Add_Client data
    public static class Add_Client_V2_Data
    {
        public String DID_Str;
        public String FID_Str;
        public int Client_Type;
        public String Client_Email;
        public int LimitQrt;
        public String Message;
        /**
         * Only one of AR_Data_PK and AR_Data_CodeLock is sent per update, chosen by the caller's
         * key type string.
         */
        public AccessRight_Data_PK AR_Data_PK;
        public AccessRight_Data_CodeLock AR_Data_CodeLock[];
    }

    public static class AccessRight_Data_PK
    {
        public String start;
        public String end;
        public int count;
        public int mode;
    }

    public static class AccessRight_Data_CodeLock
    {
        public String AR_NO;
        /**
         * Each code-lock entry pairs its AR_NO with one schedule record.
         */
        public Data_Add_Client.AR_Sub_CodeLock AR_SubData;
    }

    public static class AR_Sub_CodeLock
    {
        public String starts;
        public String ends;

        /**
         * Seven weekday flags, one per day from Monday to Sunday.
         */
        public boolean mon;
        public boolean tue;
        public boolean wed;
        public boolean thu;
        public boolean fri;
        public boolean sat;
        public boolean sun;

        public boolean enabled;
    }
}
