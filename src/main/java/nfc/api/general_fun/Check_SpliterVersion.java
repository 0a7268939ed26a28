/*
 * Compares two dotted version strings part by part as integers, up to iLeast parts. One method
 * tests that no part of the first exceeds the second; the other tests whether the first is newer
 * or equal. The static singleton keeps the first Context passed in.
 */
package nfc.api.general_fun;

import android.content.Context;

public class Check_SpliterVersion {
	private Context mContext;
	private static Check_SpliterVersion mInstance = null;
	
	public Check_SpliterVersion(Context context){
		
		this.mContext = context;
		
	}
	
	public static Check_SpliterVersion singleton(Context mContext){
		if(mInstance==null){
			mInstance = new Check_SpliterVersion(mContext);
		}
		return mInstance;
	}
	
	/**
	 * Each pair of parts is checked on its own, and the result is false at the first part that is
	 * larger in ReadFWVersionStr. So "1.9" against "2.0" with iLeast 2 gives false at the second
	 * part. iLeast is cut to the shorter array.
	 */
	public boolean IsVersionSame(String ReadFWVersionStr, String FWVersionStr, int iLeast){
		boolean IsOK = true;
		String[] updateStrArr = ReadFWVersionStr.split("\\.");
		String[] originalStrArr = FWVersionStr.split("\\.");
		
		if(iLeast > updateStrArr.length) {iLeast = updateStrArr.length;}
		if(iLeast > originalStrArr.length) {iLeast = originalStrArr.length;}
		
		// Comparison stops at the first non-numeric part
		for(int i=0; i< iLeast && Number_Check.isNumeric(updateStrArr[i]) && Number_Check.isNumeric(originalStrArr[i]); i++ ){
			if(Integer.parseInt(updateStrArr[i]) > Integer.parseInt(originalStrArr[i])){
				IsOK = false;
				break;
			}
		}
		return IsOK;
	}
	
	/**
	 * Drops the text after the first space, then the first part that differs decides the result.
	 * "1.2.3 beta" against "1.2.1" with iLeast 3 gives true; parts equal through iLeast, or iLeast
	 * 0, also give true. Any non-numeric part returns false.
	 */
	public boolean FW_VersionCheck(String ReadFWVersionStr, String FWVersionStr, int iLeast){
		boolean IsOK = true;
		
		int FirstIndex = ReadFWVersionStr.indexOf(" ");
		if(FirstIndex >= 0){
			ReadFWVersionStr = ReadFWVersionStr.substring(0, FirstIndex);	
		}

		FirstIndex = FWVersionStr.indexOf(" ");
		if(FirstIndex >= 0){
			FWVersionStr = FWVersionStr.substring(0, FirstIndex);	
		}
		
		String[] updateStrArr = ReadFWVersionStr.split("\\.");
		String[] originalStrArr = FWVersionStr.split("\\.");
		
		if(iLeast > updateStrArr.length) {iLeast = updateStrArr.length;}
		if(iLeast > originalStrArr.length) {iLeast = originalStrArr.length;}
		
		for(int i=0; i< iLeast ; i++ ){
			int ixNewFW, ixOldFW;
			try {
				ixNewFW = Integer.parseInt(updateStrArr[i]);
				ixOldFW = Integer.parseInt(originalStrArr[i]);
			} catch (Exception e) {
				return false;
			}
			
			if(ixNewFW > ixOldFW){
				IsOK = true;
				break;
			}else if(ixNewFW < ixOldFW){
				IsOK = false;
				break;
			}else if(i == (iLeast - 1)){
				if(ixNewFW < ixOldFW){
					IsOK = false;
					break;
				}else{
					IsOK = true;
					break;
				}
				
			}
		}
		return IsOK;
	}
	
	
	
	
}
