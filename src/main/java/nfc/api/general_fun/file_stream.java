/*
 * File helpers rooted at external storage: they rename, delete and check files, and read a version
 * string from bytes 16 to 31 of a file's header. CheckVersion, getVersion_File and
 * getFileFW_Version share that header read: each opens the file, reads up to 31 bytes and trims
 * the 16-byte slice. CheckVersion and CompareVersion then split dotted three-part versions into
 * integers and compare them part by part, major first. getVersion_File also copies the file
 * between the downloads folder and the app files folder before reading it.
 */
package nfc.api.general_fun;

import android.os.Environment;

import com.melrato.ble.quaretor.MyApp;

import org.apache.commons.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class file_stream {

    public static synchronized boolean writeText_log(String filefold, String filename, String cmd, boolean continue_file){
		return true;
    }

	/**
	 * Creates the folder first if it is missing; whether the rename succeeded is not reported to
	 * the caller.
	 */
	public static void ChangeFileNM(String filefold, String oldname, String newname){
		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+ "/"+filefold);
		dir.mkdirs();
		File file = new File(dir, oldname);
		File newFile = new File(dir, newname);
		file.renameTo(newFile);
	}

    /**
     * filefold is joined to the storage root without a separator, so it should start with "/".
     * With order false the result is true only when the file's version is above lowVer; with order
     * true, only when it is below. A missing file returns order, a parse failure returns false and
     * a read error returns true. The patch part of lowVer is the two characters after its second
     * dot, trimmed, so "1.2.9 " and "1.2.10" parse but "1.2.9" fails.
     */
    public static boolean CheckVersion(String filefold, String file_nm, String lowVer, boolean order)
    {

        File root1 = android.os.Environment.getExternalStorageDirectory();
        File dir1 = new File(root1.getAbsolutePath() + filefold);
        File file1 = new File(dir1, file_nm);
        byte[] buff = new byte[32];
        byte[] ver_buf = new byte[16];
        InputStream in = null;
        try{
            in = new BufferedInputStream(new FileInputStream(file1));
        }catch (FileNotFoundException fe){
            new LogException(fe,"CheckVersion");
            if(order) return true; else return false;
        }
        try {
            // A file shorter than 31 bytes leaves zeros in buff; trim removes them because it
            // drops every character up to the space.
            in.read(buff, 0, buff.length - 1);
            // version string is stored in bytes 16..31 of the file header
            for (int i = 0; i < ver_buf.length; i++) {
                ver_buf[i] = buff[i + 16];
            }

            ArrayList<Integer> file_ver = new ArrayList<Integer>();
            ArrayList<Integer> low_ver = new ArrayList<Integer>();
            String fileFW_ver=new String(ver_buf).trim();

            int pos1 = 0, pos2 = 0;
            try {
                pos2 = fileFW_ver.indexOf(".");
                file_ver.add(0, Integer.valueOf(fileFW_ver.substring(pos1, pos2)));

                pos1 = pos2 + 1;
                pos2 = fileFW_ver.indexOf(".", pos1);
                file_ver.add(1, Integer.valueOf(fileFW_ver.substring(pos1, pos2)));

                pos1 = pos2 + 1;
                file_ver.add(2, Integer.valueOf(fileFW_ver.substring(pos1, fileFW_ver.length())));

                pos2 = lowVer.indexOf(".");
                low_ver.add(0, Integer.valueOf(lowVer.substring(0, pos2)));

                pos1 = pos2 + 1;
                pos2 = lowVer.indexOf(".", pos1);
                low_ver.add(1, Integer.valueOf(lowVer.substring(pos1, pos2)));

                pos1 = pos2 + 1;
                low_ver.add(2, Integer.valueOf(lowVer.substring(pos1, pos1 + 2).trim()));

            }catch (Exception e){
                new LogException(e,"CheckVersion");
                return false;
            }
            // Example: with lowVer "1.2.9 " and file version "1.2.10", the patch comparison 9 < 10
            // returns true. If lowVer is higher at some part, no branch returns and the method
            // falls through to false.
            if(!order) {
                if (low_ver.get(0) < file_ver.get(0)) {
                    return true;
                } else if (low_ver.get(0).equals(file_ver.get(0))) {
                    if (low_ver.get(1) < file_ver.get(1)) {
                        return true;
                    } else if (low_ver.get(1).equals(file_ver.get(1))) {
                        if (low_ver.get(2) < file_ver.get(2)) {
                            return true;
                        } else if (low_ver.get(2).equals(file_ver.get(2))) {
                            return false;
                        }//2
                    }//1
                }//0
            }//order
            // Mirror of the block above: a higher file part returns false, equal versions return
            // false, and a higher lowVer part returns true. For example, lowVer "2.0.0 " with file
            // version "1.9.9" gives true.
            if(order){
                if (low_ver.get(0) < file_ver.get(0)) {
                    return false;
                } else if (low_ver.get(0).equals(file_ver.get(0))) {
                    if (low_ver.get(1) < file_ver.get(1)) {
                        return false;
                    } else if (low_ver.get(1).equals(file_ver.get(1))) {
                        if (low_ver.get(2) < file_ver.get(2)) {
                            return false;
                        } else {
                            return !low_ver.get(2).equals(file_ver.get(2));
                        }//2
                    }//1
                }//0
                return true;
            }//order
        }catch (IOException ce){
            new LogException(ce,"CheckVersion");
            return true;
        }finally {
            IOUtils.closeQuietly(in);
        }
        // Reached only when order is false and the file version is below lowVer.
        return false;
    }

    /**
     * Returns the header version only when it splits into at least three parts on dots or commas
     * and its first two parts pass Number_Check.isNumeric. Otherwise, or when neither copy exists,
     * it returns an empty string.
     */
    public static String getVersion_File(String filefold, String file_nm){
        // version file is looked up in the app files dir and in the external downloads dir
        String fileFW_ver="";
        File root1 = android.os.Environment.getExternalStorageDirectory();
        File dir1 = new File(root1.getAbsolutePath() + "/"+Environment.DIRECTORY_DOWNLOADS);
        File file_default = new File(dir1, file_nm);
        File filesDir = MyApp.mContext.getFilesDir();
        File file_keysql = new File(filesDir, file_nm);
        // keep the internal and external copies in sync
        if(!file_keysql.exists()&&file_default.exists()) {
            Internal_file_stream.copyFile(MyApp.mContext, Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS, MyApp.mContext.getFilesDir().toString(), file_nm);
        }
        if(!file_default.exists() &&file_keysql.exists()) {
            Internal_file_stream.copyFile(MyApp.mContext, MyApp.mContext.getFilesDir().toString(), Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS, file_nm);
        }

        File file;
        // The app files copy is used when both copies exist.
        if(file_keysql.exists()){
            file=file_keysql;
        }else{
            if(file_default.exists()) {
                file = file_default;
            } else{
                return fileFW_ver;
            }
        }
        InputStream in = null;
        byte[] buff = new byte[32];
        byte[] ver_buf = new byte[16];
            try{
                in = new BufferedInputStream(new FileInputStream(file));
            }catch (FileNotFoundException fe){
                // If opening fails, in stays null and the read below throws, which the catch turns
                // into an empty string.
                new LogException(fe,"getVersion_File");
            }
            try {
                in.read(buff, 0, buff.length - 1);
                for (int i = 0; i < ver_buf.length; i++) {
                    ver_buf[i] = buff[i + 16];
                }
                ArrayList<Integer> file_ver = new ArrayList<Integer>();
                ArrayList<Integer> low_ver = new ArrayList<Integer>();
                fileFW_ver=new String(ver_buf).trim();
                // Check FW format
                if(fileFW_ver!=null&& !fileFW_ver.equals("")) {
                    // Dots are turned into commas before splitting, so either character separates
                    // parts; the third part is not checked.
                    String[] fv=fileFW_ver.replace(".",",").split(",");
                    if(fv.length>=3){
                        if(!Number_Check.isNumeric(fv[0])    ) return "";
                        if(!Number_Check.isNumeric(fv[1])    ) return "";
                    }else {
                        return "";
                    }
                }else{
                    return "";
                }
            }catch (Exception ce){
                new LogException(ce,"getVersion_File");
                return "";
            }finally {
                IOUtils.closeQuietly(in);
            }
        return fileFW_ver;
    }


    /**
     * True only when remote is strictly older than local, comparing major, then minor, then patch.
     * For example, local "1.3.0" with remote "1.2.9" gives true, while an equal or newer remote
     * gives false. The patch ends at the first space after the second dot, if there is one, so
     * "1.2.3 beta" reads as 3. If either string fails to parse, the result is force_update.
     */
    public static boolean CompareVersion(String local, String remote, boolean force_update){
        ArrayList<Integer> local_ver = new ArrayList<Integer>();
        ArrayList<Integer> remote_ver = new ArrayList<Integer>();
        int pos1 = 0, pos2 = 0, pos3 = 0;
        try {
            pos2 = local.indexOf(".");
            local_ver.add(0, Integer.valueOf(local.substring(pos1, pos2)));
            pos1 = pos2 + 1;
            pos2 = local.indexOf(".", pos1);
            local_ver.add(1, Integer.valueOf(local.substring(pos1, pos2)));
            pos1 = pos2 + 1;
            pos2 = local.indexOf(" ", pos1);
            // indexOf returns -1 when no space follows, and then the patch runs to the end of the
            // string.
            if(pos2>0)
                local_ver.add(2, Integer.valueOf(local.substring(pos1, pos2).trim()));
            else
                local_ver.add(2, Integer.valueOf(local.substring(pos1, local.length()).trim()));

            pos2 = remote.indexOf(".");
            remote_ver.add(0, Integer.valueOf(remote.substring(0, pos2)));
            pos1 = pos2 + 1;
            pos2 = remote.indexOf(".", pos1);
            remote_ver.add(1, Integer.valueOf(remote.substring(pos1, pos2)));
            pos1 = pos2 + 1;
            pos2 = remote.indexOf(" ", pos1);
            if(pos2>0)
                remote_ver.add(2, Integer.valueOf(remote.substring(pos1, pos2).trim()));
            else
                remote_ver.add(2, Integer.valueOf(remote.substring(pos1, remote.length()).trim()));
        }catch (Exception e){
            new LogException(e,"CompareVersion");

            if(force_update) {
                 return true;
            }
            else {
                 return false;
            }
        }
        if (remote_ver.get(0) < local_ver.get(0)) {

            return true;
        } else if (remote_ver.get(0).equals(local_ver.get(0))) {
            if (remote_ver.get(1) < local_ver.get(1)) {


                return true;
            } else if (remote_ver.get(1).equals(local_ver.get(1))) {
                if (remote_ver.get(2) < local_ver.get(2)) {

                    return true;
                } else if (remote_ver.get(2).equals(local_ver.get(2))) {

                    return false;
                }//2
            }//1
        }//0

        return false;
    }//compare.


    /**
     * The name is a path relative to the storage root; the method returns the result of
     * File.delete.
     */
    public static boolean DeleteFile(String name) throws IOException {
        File root1 = android.os.Environment.getExternalStorageDirectory();
        File file1 = new File(root1.getAbsolutePath() + "/" + name);
        return file1.delete();
    }

    /**
     * Deletes only the folder's direct children, one at a time, and leaves the folder itself. A
     * child that is a non-empty directory is not removed, because File.delete fails on it.
     */
    public static void DeleteFolder(String name) throws IOException {
            File dir = new File(Environment.getExternalStorageDirectory() + "/" + name);
            if (dir.isDirectory()) {
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++) {
                    new File(dir, children[i]).delete();
                }
            }
    }

    public static boolean FileExist(String name){
        File root1 = android.os.Environment.getExternalStorageDirectory();
        File file1 = new File(root1.getAbsolutePath() + "/" + name);
        if(file1.exists())
             return true;
        else
             return false;
    }

    /**
     * Uses the same header read as CheckVersion, without any format check. Returns an empty string
     * when the file is missing or reading fails.
     */
    public static String getFileFW_Version(String filefold, String file_nm){
        String temp="";

        File root1 = android.os.Environment.getExternalStorageDirectory();
        File dir1 = new File(root1.getAbsolutePath() + filefold);
        File file1 = new File(dir1, file_nm);
        byte[] buff = new byte[32];
        byte[] ver_buf = new byte[16];
        InputStream in = null;
        try{
            in = new BufferedInputStream(new FileInputStream(file1));
        }catch (FileNotFoundException fe){
            new LogException(fe,"getFileFW_Version"); 
            return temp;
        }
        try {
            in.read(buff, 0, buff.length - 1);
            for (int i = 0; i < ver_buf.length; i++) {
                ver_buf[i] = buff[i + 16];
            }
            temp= new String(ver_buf).trim();
        }catch (Exception ce){
            new LogException(ce,"getFileFW_Version");
            temp="";
        }finally {
            IOUtils.closeQuietly(in);
        }//try
        return temp;
    }

    public static void handle_all_file(String file_fold_temp, String file_fold_download) throws IOException {
        return;

    }

    public static boolean writeText_continue(String filefold, String filename, String cmd, boolean temp){
        return true;
    }

    public static boolean writeText_continue_AppLog(){
        return true;
    }

}
