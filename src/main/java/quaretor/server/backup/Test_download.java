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
        try {
            // Any Throwable from the download is swallowed, so this method never reports failure.
            downlod_db.DownLoad();
        } catch (Throwable e) {}
    }
}
