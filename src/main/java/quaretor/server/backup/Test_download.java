package quaretor.server.backup;

import android.content.Context;

public class Test_download {

    private  Context mContext;
    public Test_download(Context context)
    {
        this.mContext=context;
    }
    public  void  Start_Download() {
        db_store downlod_db=new db_store(  mContext);
        // Any Throwable from the download is passed on to the caller, so failure is reported.
        downlod_db.DownLoad();
    }
}
