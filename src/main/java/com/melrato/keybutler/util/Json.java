package com.melrato.keybutler.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.file_stream;

public class Json {

    private Json() { }

    public static String toString(Object jsonObject) {
        String result = "";
        String tmp;
        try {
            Gson gson = new GsonBuilder().create();
            result = gson.toJson(jsonObject);
            // Only the array of AR_NO entries is flattened; the text around it, string values
            // included, is kept as it is. Inside a string the quotes would be escaped, so the
            // array's start is found only where Gson wrote it, and its entries end at "}}]".
            int arrayAt = result.indexOf("[{\"AR_NO\":");
            if(arrayAt >= 0){
                int arrayEnd = result.indexOf("}}]", arrayAt) + 3;
                String head = result.substring(0, arrayAt), tail = result.substring(arrayEnd);
                result = result.substring(arrayAt, arrayEnd);
                tmp = result;
                file_stream.writeText_continue("Info","json.txt","Result_1: "+tmp+"\n",true);
                result = result.replace("\"AR_NO\":","");
                file_stream.writeText_continue("Info","json.txt","Result_2: "+result+"\n",true);
                result = result.replace(",\"AR_SubData\"","");
                file_stream.writeText_continue("Info","json.txt","Result_3: "+result+"\n",true);
                result = result.replace("}},{","},");
                file_stream.writeText_continue("Info","json.txt","Result_4: "+result+"\n",true);
                result = result.replace("],",",");
                file_stream.writeText_continue("Info","json.txt","Result_5: "+result+"\n",true);
                result = result.replace("[","");
                file_stream.writeText_continue("Info","json.txt","Result_6: "+result+"\n",true);
                result = result.replace("]","");
                file_stream.writeText_continue("Info","json.txt","Result_7: "+result+"\n",true);
                result = head + result + tail;

            }

        } catch (Exception e) {
            new LogException(e);
        }

        return result;
    }

    public static <T> T toObject(String input, Class<T> classOfT){
        T result = null;

        try {
            Gson gson = new GsonBuilder().create();
            result = gson.fromJson(input, classOfT);
        } catch (JsonSyntaxException e) {
            new LogException(e);
        }

        return result;
    }

    public static <T> T toObject(String input, Type typeOfT){
        T result = null;

        try {
            Gson gson = new GsonBuilder().create();
            result = gson.fromJson(input, typeOfT);
        } catch (JsonSyntaxException e) {
            new LogException(e);
        }

        return result;
    }

    public static JsonObject toJsonObject(String jsonStr) {
        JsonObject result;

        try{
            JsonParser parser = new JsonParser();
            result = parser.parse(jsonStr).getAsJsonObject();
        }
        catch (Exception e) {
            new LogException(e);
            return null;
        }

        return result;
    }

    /**
     * converts a JSON string to a JSON Array<br/>
     * <b>NOTE:</b> Use only if the input string is a valid JSON Array
     * @param jsonArrayStr json string as Array with '[' as starting and ']' as end  <br/>
     *
     * @return if success> JsonArray<br/>
     * if Exception-> null
     */
    public static JsonArray toJsonArray(String jsonArrayStr) {
        JsonArray jsonArray;

        try{
        	JsonParser parser = new JsonParser();
        	jsonArray = parser.parse(jsonArrayStr).getAsJsonArray();
        }
        catch (Exception e) {
            new LogException(e);
            return null;
        }

        return jsonArray;
    }

    /**
     * exclude all fields except those with @Expose
     * @param object Object to be converted
     * @return Stringify jsonObject
     */
    public static String toStringOnlyWithExpose(Object object) {
        final Gson gson =
                new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create();

        return gson.toJson(object);
    }
}
