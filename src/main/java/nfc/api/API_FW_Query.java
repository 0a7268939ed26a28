/*
 * Asks the server for the latest firmware for a device and, if asked to, downloads a newer image.
 * The constructor stores the context, the DID, the current firmware version and the download flag,
 * then starts QueryTask. The task calls FirmwareApi in the background and compares versions on the
 * UI thread. downloadFirmware removes old copies of the image and starts a Downloader. The
 * Downloader is bound to the Activity when the caller passed one.
 */
package nfc.api;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.melrato.quaretor.data_handle.a_API_SetProperty;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.api.FirmwareApi;
import com.melrato.keybutler.ota.model.SimpleFirmware;
import com.melrato.keybutler.util.network.Downloader;

import nfc.api.general_fun.Internal_file_stream;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.file_stream;

public class API_FW_Query {
    private Downloader mDownloader;
    private String currentModelVersion = "";
	private Context mContext;
	private Activity mPassA;

	private String DID_Str_Admin = "";
	private String DID_FW_Ver = "";
    private boolean DownLoad;

	public API_FW_Query(Context comeFrom, String DID_Str, String FW_Ver, boolean DownLoad) {
		mContext = comeFrom;
		// A context other than MyApp.mContext must be an Activity, or the cast below throws
		// ClassCastException. With the application context, mPassA stays null.
		if (mContext != MyApp.mContext)
			mPassA = (Activity) comeFrom;
		DID_Str_Admin = DID_Str;
		DID_FW_Ver = FW_Ver;
        this.DownLoad = DownLoad;
		// The query starts as soon as the fields above are set, so creating the object is enough
		// to run it.
		new QueryTask().execute();
	}

    private class QueryTask extends AsyncTask<String, Long, SimpleFirmware> {
        @Override
        protected SimpleFirmware doInBackground(String... param) {
            // Runs off the UI thread. DID_Str_Admin needs at least four characters, or substring
            // throws here.
            return FirmwareApi.getLatestFirmware(DID_Str_Admin.substring(0, 4), DID_Str_Admin, mContext);
        }

        @Override
        protected void onPostExecute(SimpleFirmware simpleFirmware) {
            if (simpleFirmware != null) {
                if (simpleFirmware.version.equals(currentModelVersion)) {
                    Toast.makeText(mContext, "Wrong firmware version", Toast.LENGTH_LONG).show();
                } else if (DownLoad && !simpleFirmware.version.equals("") && !simpleFirmware.version.equals(DID_FW_Ver)) {
                    try {
                        downloadFirmware(simpleFirmware);
                     } catch (Exception e) {
                        new LogException(e, "onPostExecute");
                        Toast.makeText(mContext, "Firmware download failed", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    Downloader.Callback downloadCallback = new Downloader.Callback() {
        @Override
        public void onFinished(boolean succeed) {
        }
    };

    private void downloadFirmware(SimpleFirmware firmware) throws Exception {
        // All three names come from the same ModalTypeTable value. If it returned X, tmpFilePath
        // would be "/image_X_00.bin" and the Downloads path would end the same way.
        String tmpFilePath = "/image_" + a_API_SetProperty.ModalTypeTable(DID_Str_Admin,"file") + "_00.bin";
        String externalPath = Environment.DIRECTORY_DOWNLOADS + "/image_" + a_API_SetProperty.ModalTypeTable(DID_Str_Admin,"file") + "_00.bin";
        String fileName = a_API_SetProperty.ModalTypeTable(DID_Str_Admin,"file");

        // Removes earlier internal and Downloads copies before a new download is started.
        Internal_file_stream.DeleteInternalFile("", tmpFilePath);
        if (file_stream.FileExist(externalPath))
            file_stream.DeleteFile(externalPath);

        if(!file_stream.FileExist(tmpFilePath)) {
            mDownloader = (mPassA != null ? new Downloader(mPassA) : new Downloader()).
                    fromUrl(firmware.file_url).toInternalPath(tmpFilePath).toFileName(fileName).withCallback(downloadCallback);
			mDownloader.execute();
        }
    }
}
