/*
 * Reads and writes files in app-private storage, saves downloaded images as PNG and copies files.
 * Internal_write gathers text in the static xml_all, which the constructor clears. On an
 * encrypting call it AES-encrypts everything gathered with a key taken from MyApp.simNum and
 * appends the hex to a file. Most failures go to LogException and come back as null, "" or no
 * action.
 */
package nfc.api.general_fun;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.melrato.ble.quaretor.MyApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;

import nfc.ndk.fun.NDKactivity;

public class Internal_file_stream {
	/**
	 * Shared by all instances, so constructing any instance empties it for the others too.
	 */
	private static String xml_all;

	public Internal_file_stream(){
		Internal_file_stream.xml_all = "";
		if(MyApp.simNum.equals("")){MyApp.simNum = MyApp.AssignSIMNO();}
	}
	
	/**
	 * Null content or fileName does nothing. IsEncrypt false only appends to xml_all. True
	 * encrypts the whole buffer and appends it as one hex line, and the buffer is not cleared. So
	 * "a" (false), "b" (true), "c" (true) write the encryptions of "ab" and then "abc".
	 */
	public void Internal_write(String content, String fileName, Context mContext, boolean IsEncrypt){
		if(content==null || fileName == null){
			
		}else{
			xml_all = xml_all + content;
			if(!IsEncrypt){return;}
			
			// Arrays.copyOf pads or truncates simNum's bytes to exactly 16, the AES-128 key
			// length.
			content = String_Byte.bytArrayToHex(NDKactivity.CallAesEncrypt(xml_all.getBytes(),Arrays.copyOf(MyApp.simNum.getBytes(), 16)))+"\n";
			
			FileOutputStream outputStream = null;
			File f = mContext.getDir(fileName,Context.MODE_APPEND);
			try {
				outputStream = mContext.openFileOutput(fileName, Context.MODE_APPEND);
			} catch (FileNotFoundException e) {
				LogException ErrorLog = new LogException(e);
			}
		    try {
				outputStream.write(content.getBytes());
			} catch (IOException e) {
				LogException ErrorLog = new LogException(e);
			}
		    try {
				outputStream.close();
			} catch (IOException e) {
				LogException ErrorLog = new LogException(e);
			}
		}
	}
	
	/**
	 * Overwrites dirName/name under the files directory, creating dirName if missing, and returns
	 * the path. It returns "" for null content or name, or when the file cannot be opened. Write
	 * and close errors are only logged.
	 */
	public static String Internal_write_file(String content, String dirName, String name, Context mContext){
		if(content==null || name == null){
			return "";
		}else{
			File dir = mContext.getFilesDir();
		    dir = new File(dir, dirName);
		    if (!dir.exists()) {
		      dir.mkdir();
		    }
		    FileOutputStream outputStream = null;
			File myFile = new File(dir, name);
			try {
				outputStream = new FileOutputStream(myFile,false);
			} catch (FileNotFoundException e) {
				LogException ErrorLog = new LogException(e);
				return "";
			}
		    try {
				outputStream.write(content.getBytes());
			} catch (IOException e) {
				LogException ErrorLog = new LogException(e);
			}
		    try {
				outputStream.close();
			} catch (IOException e) {
				LogException ErrorLog = new LogException(e);
			}
	        return myFile.toString();
		}
	}
	
	/**
	 * Lines are joined with their breaks removed, so "a\nb" reads as "ab". Returns null if the
	 * file cannot be opened or read.
	 */
	public static String Internal_read(String xFileName, String xFile , Context mContext){
		String xResult = "";
		try {
			BufferedReader bIn = readFileData_path_Buffer(xFileName, xFile, mContext);
			if (bIn == null) {
				return null;
			}
			try {
			while (true) {
                String line = bIn.readLine();
                if (line == null)
                    break;
                else
                	xResult += line;
            }
			} finally {
				bIn.close();
			}
		} catch (FileNotFoundException e) {
			LogException ErrorLog = new LogException(e);
			return null;
		} catch (IOException e) {
			LogException ErrorLog = new LogException(e);
			return null;
		}
		return xResult;
	}
	
	public static void DeleteInternalFile(String xFileName, String xFile) throws IOException {		
       File dir = MyApp.mContext.getFilesDir();
       File subdir = new File(dir, xFileName);
       File tartgetFile = new File(subdir, xFile);
       if(tartgetFile.exists()){tartgetFile.delete();}
	}
	
	/**
	 * Deletes only the folder's direct entries; the folder itself remains.
	 */
	public static void DeleteFolder(String xFileName) throws IOException {		
		File dir = MyApp.mContext.getFilesDir();
	    File subdir = new File(dir, xFileName);
	    if (subdir.isDirectory())
	    {
	        String[] children = subdir.list();
	        for (int i = 0; i < children.length; i++)
	        {
	        	File tartgetFile = new File(subdir, children[i]);
	        	tartgetFile.delete();
	        }
	    }

	}
	
	/**
	 * Downloads the URL, decodes it as a bitmap and saves it as PNG under outputFile, replacing
	 * any earlier file. Any failure, an undecodable image included, is logged, and opened streams
	 * are closed in finally.
	 */
	public void Internal_write_url(String URL, String outputFile, Context mContext){
		if(URL==null || outputFile == null){
			
		}else{

		    FileOutputStream outputStream = null;
			File f = mContext.getDir(outputFile,Context.MODE_APPEND);
			Bitmap bitmap = null;
			InputStream in = null;
			    
		    try {
		    	LogShow.Log_Show("Auth Check"," Before new URL(url)");
		    	in = new java.net.URL(URL).openConnection().getInputStream();
		    	bitmap = BitmapFactory.decodeStream(in);
		    	LogShow.Log_Show("Auth Check"," After Bitmap");
		    	outputStream = mContext.openFileOutput(outputFile, Context.MODE_PRIVATE);
		    	LogShow.Log_Show("Auth Check"," After out");
		    	bitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
		    	LogShow.Log_Show("Auth Check"," After compress");
		    	
			} catch (Exception e) {
				LogShow.Log_Show("Auth Check", "xml: iCon error");
				LogException ErrorLog = new LogException(e);
			} finally {
				try {
					if (in != null) { in.close(); }
				} catch (IOException e) {
					LogException ErrorLog = new LogException(e);
				}
				try {
					if (outputStream != null) { outputStream.close(); }
				} catch (IOException e) {
					LogException ErrorLog = new LogException(e);
				}
			}
		}
	}
	
	/**
	 * Copies by decoding the source as a bitmap and encoding it again as PNG; IO errors reach the
	 * caller.
	 */
	public boolean Internal_copyFile(String sourceFile, String targetFile, Context context) throws IOException {
		InputStream in = context.openFileInput(sourceFile);
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
		FileOutputStream outputStream = context.openFileOutput(targetFile, Context.MODE_PRIVATE);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
		} finally {
			outputStream.close();
		}
		return true;
	}
	
	public boolean Internal_copyDownloadFile(String sourceFile, String targetFile, Context context) throws IOException {
		File ff = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/info/xml/");
	    ff.mkdirs();
	    File file = new File(ff, targetFile);
	    FileOutputStream outputStream = new FileOutputStream(file, true);
		return true;
	}
	
	
	/**
	 * Copies inputpath/outputname to outputpath/outputname in 1024-byte chunks, overwriting the
	 * target; exceptions are swallowed without logging.
	 */
	public static void copyFile(Context mContext, String inputpath, String outputpath, String outputname) {
		InputStream in;
		try {
			in = new FileInputStream(inputpath+"/"+outputname);
			OutputStream out = new FileOutputStream(outputpath+"/"+outputname,false);
			byte[] buffer = new byte[1024];
			int read;
			while((read = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, read);
			}
			
			in.close();
			out.close();
		} 
		catch (Exception e) {
			e.getMessage();
		}

	}
	
	/**
	 * Returns a reader on a private file, or null if it cannot be opened; the caller closes it.
	 */
	public static BufferedReader readFileData(String fileName, Context mContext) {
		BufferedReader bufferedReader = null;
		try {
			InputStream fis = mContext.openFileInput(fileName);
			bufferedReader = new BufferedReader(new InputStreamReader(fis));
		} catch (Exception e) {
			LogException ErrorLog = new LogException(e);
		
		}
		return bufferedReader;
	}
	
	public static BufferedReader readFileData_path_Buffer(String dirName, String name, Context mContext){
		BufferedReader bufferedReader = null;
		try {
			File dir = mContext.getFilesDir();
		    dir = new File(dir, dirName);
			File myFile=new File(dir.toString()+"/"+name);
			FileInputStream fis = new FileInputStream(myFile);
			bufferedReader = new BufferedReader(new InputStreamReader(fis));
		} catch (Exception e) {
			LogException ErrorLog = new LogException(e);
		}
		return bufferedReader;
	}

}
