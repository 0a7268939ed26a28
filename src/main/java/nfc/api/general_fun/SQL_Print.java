/*
 * Runs a select over one table, chosen by which of the DID and FID filters are given, through
 * Infos.W_db_Open, then logs every row of the returned cursor as text. GeneralSQL builds and runs
 * the query and passes the cursor to EventPrint. EventPrint walks the cursor row by row and column
 * by column, and GeneralSQL closes it afterwards. One shared instance holds the context used for
 * the database calls.
 */
package nfc.api.general_fun;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melrato.keybutler.ota.storage.Infos;

public class SQL_Print {

    private static SQL_Print mInstance = null;
    private Context mContext;

    public SQL_Print(Context c) {
        mContext = c;
    }

    /**
     * Keeps the context from the first call; any context passed later is ignored.
     */
    public static SQL_Print singleton(Context context) {
        if (mInstance == null) {
            mInstance = new SQL_Print(context);
        }
        return mInstance;
    }

    /**
     * DID "free" lists three columns of every row. Otherwise each non-empty filter becomes a bound
     * "= ?" condition, and when both filters are empty the basic text runs unchanged as the whole
     * query. The table name is joined into the SQL text rather than bound. For example, DID "7"
     * with FID "" selects the rows whose DID_Str is 7.
     */
    public void GeneralSQL(String table_nm,String DID,String FID,String basic){
        Cursor c=null;
        // show all data
        if(DID.equals("free")){
            String sql = " select DID_Str, FID_Str, DeviceNM from " + table_nm;
            c=Infos.singleton().W_db_Open("Run",sql, null, mContext, true,null,"");
        }else
        if(!DID.equals("") && !FID.equals("") ){
        		String sql = " select * from " + table_nm + " where DID_Str= ? and FID_Str= ?";
            c=Infos.singleton().W_db_Open("Run",sql, new String[]{DID, FID}, mContext, true,null,"");
        }else
        if(!DID.equals("")  && FID.equals("") ){
        		String sql = " select * from " + table_nm + " where DID_Str= ? ";
            c=Infos.singleton().W_db_Open("Run",sql, new String[]{DID}, mContext, true,null,"");
        }else
        if(DID.equals("") && !FID.equals("")){
        		String sql = " select * from " + table_nm + " where FID_Str= ? ";
            c=Infos.singleton().W_db_Open("Run",sql, new String[]{FID}, mContext, true,null,"");
        }else
        if(DID.equals("") && FID.equals("") ){
            c=Infos.singleton().W_db_Open("Run",basic, null, mContext, true,null,"");
        }
        EventPrint(c,table_nm);
        c.close();
    }

    public void  EventPrint(Cursor c, String table_nm){
        try {
            StringBuilder sb = new StringBuilder();
            ContentValues cv = new ContentValues();
            Float f_var;

            // An empty result logs nothing.
            if (c.getCount() > 0) {

                c.moveToFirst();
                // The header line is the text form of a one-entry ContentValues holding the row
                // count.
                cv.put( table_nm+ ": total qty", c.getCount());
                sb.append(cv + "\n");
                cv.clear();

                for(int x=0; x<c.getCount();x++) { // row no

                    for (int i = 0; i < c.getColumnCount(); i++) { //column

                        String colName = c.getColumnName(i);

                        // Type codes follow Cursor: 0 null, 1 integer, 2 float, 3 string, 4 blob.
                        // Each non-blob cell is written as the text of a one-entry ContentValues,
                        // which is cleared after every column so entries do not pile up. Blobs are
                        // written as hex pairs, each followed by ", ", and nulls as nothing.
                        switch (c.getType(i)) {
                            case 1:
                                cv.put(colName, c.getInt(i));
                                sb.append(cv);
                                break;

                            case 2:
                                f_var = c.getFloat(i);
                                cv.put(colName, f_var);
                                sb.append(cv);
                                break;

                            case 3:
                                cv.put(colName, c.getString(i));
                                sb.append(cv);
                                break;

                            case 4:
                                byte[] e_var = c.getBlob(i);
                                sb.append(String_Byte.bytArrayToHex_Split(e_var));
                                break;

                            case 0:
                                sb.append("");
                                break;
                        }// switch
                        sb.append(" | ");
                        cv.clear();
                    }//col
                    sb.append("\n");

                    // Rows are counted by getCount rather than by the result of moveToNext.
                    c.moveToNext();
                }//row
                LogShow.Log_Show("SQL: ", sb.toString());
            }//>0
        }catch (Exception ce){
            // Failures are only logged; the caller still closes the cursor.
            new LogException(ce,"EventPrint");
        }
    }
}
