/*
 * Reads a fixed set of keys, given at construction, from a JSON object string into a string map; a
 * null input returns null.
 */
package nfc.api;

import java.util.HashMap;
import java.util.Map;

import nfc.api.general_fun.LogException;

import org.json.JSONException;
import org.json.JSONObject;

public class JSON_Parse {
	private String[] KeyStr;
	
	public JSON_Parse(String[] KeyData) {
		KeyStr= KeyData;
	}
	public Map<String, String> ParseStr(String JSON_Str) {
		Map<String, String> OutputDataMap= new HashMap<String, String>();		
		
		if (JSON_Str!= null){
			try {
				JSONObject jsonobj= new JSONObject(JSON_Str);
				String TagValue;				
				for (int i=0; i< KeyStr.length; i++){
					// getString throws when a key is missing, so the map returned then holds only
					// the keys read before it.
					TagValue= jsonobj.getString(KeyStr[i]);
					OutputDataMap.put(KeyStr[i], TagValue);
				}			 			
			} catch (JSONException e) {
				new LogException(e);
				return OutputDataMap;
			}
			return OutputDataMap;
		}else{
			return null;
		}
	}
}
