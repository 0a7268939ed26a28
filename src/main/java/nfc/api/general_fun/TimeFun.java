/*
 * Formats the current time of day in the default time zone as hours:minutes:seconds:milliseconds,
 * for example 14:05:09:007; PrintTime writes it to standard output and GetTime returns it.
 */
package nfc.api.general_fun;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeFun {

    public static void PrintTime(){
        Date d = new Date();
        long longtime=d.getTime();
        String s = new SimpleDateFormat("HH:mm:ss:SSS").format(longtime);
        String temp=s;
        System.out.println(temp);
    }

    public static String GetTime(){
        String temp;
        Date d = new Date();
        long longtime=d.getTime();
        String s = new SimpleDateFormat("HH:mm:ss:SSS").format(longtime);
        temp=s;
        return temp;
    }

}
