/*
 * Converts the default zone's or a named zone's UTC offset and daylight-saving rules into the
 * forms callers need: signed minutes, text such as "+08:00", a one-byte pairing code and a 10-byte
 * DST period record. Default-zone offsets come from formatting the current instant with the RFC
 * 822 "Z" pattern and slicing the "+HHMM" text, while named zones go through Joda-Time.
 * getDST_Period finds the year's DST start and end with Joda's nextTransition and asks
 * IsSouth_Zone which order they come in. It then moves to a later period once the current one has
 * passed. An empty zone ID selects the system default zone.
 */
package quaretor.server.time_zone;

import com.melrato.keybutler.ota.storage.Infos;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class time_zone_handle {
	
	/**
	 * Returns the default zone's standard offset in quarter-hours, with bit 7 set east of GMT;
	 * IsDST is the number of DST hours to remove. Example: "+0900" with IsDST 1 gives 9 - 1 = 8,
	 * then 4 * 8 + 0/15 = 32, then 32 | 0x80 = 0xA0.
	 */
	public byte getTimeZone_PairngSet(int IsDST) //15mins to 1, + to 1
	{		
		  Date date1 = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault()).getTime();
	      //The parameter "Z" means General RFC 822 TimeZone     	  
	  	  String timeZone = new SimpleDateFormat("Z").format(date1);
	  	  String TimeZonePlusMinus = timeZone.substring(0, 1);
	  	  
	  	  // West of GMT the hour digits are a magnitude, so the DST hour is added back: "-0400"
	  	  // with IsDST 1 gives 4 - (-1) = 5, the -05:00 standard offset.
	  	  if(TimeZonePlusMinus.equals("-"))
			  IsDST =  IsDST * -1;
	  	  
	  	  byte byte_Pairng = (byte) (Integer.parseInt(timeZone.substring(1, 3))  - IsDST) ;
	  	  // Minutes become quarter-hours by integer division, so "+0530" adds 2 and "+0545" adds
	  	  // 3.
	  	  byte_Pairng = (byte) (4 * byte_Pairng + Integer.parseInt(timeZone.substring(3, 5))/15 );
	  	  
	  	  // bit 7 marks an offset east of GMT
	  	  if(TimeZonePlusMinus.equals("+"))
	  	  {
	  		  int num = 1 << 7;
	  		  byte_Pairng = (byte) (byte_Pairng | num);
	  	  }
	  	  
	  	 return byte_Pairng;
	}
	
	
	
    /**
     * SimpleDateFormat formats in the default zone, so the GMT calendar only supplies the instant
     * and the result is the default zone's "+HHMM".
     */
    public String getNow_TimeZone()
    {
		  Date date1 = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault()).getTime();
	      //The parameter "Z" means General RFC 822 TimeZone     	  
	  	  return new SimpleDateFormat("Z").format(date1);
	}
    
    /**
     * Returns the current offset of a zone as "±HH:MM"; Joda's forID throws
     * IllegalArgumentException for an unknown ID.
     */
    public String getNow_TimeZone_SpecificID(String Zone_ID) //"Asia/Taipei"
    {
	  DateTimeZone zone_id = null;
		  if(Zone_ID.equals(""))
		      zone_id = DateTimeZone.forID(geSystemTimeZoneID());
		  else
			  zone_id = DateTimeZone.forID(Zone_ID); 
		  
		  // The ISO string ends with the offset, "+00:00" for UTC too (the plain toString() gives "Z").
		  String time_zone = new  DateTime(zone_id).toString("yyyy-MM-dd'T'HH:mm:ss.SSSZZ");
		
		  // keep only the trailing offset, e.g. "+08:00"
	  	  if(time_zone.length() > 10)
	  		time_zone = time_zone.substring(time_zone.length() - 6, time_zone.length());
	  
	  return time_zone;
	}
    
    /**
     * Builds a label for the zone stored for MAC, or for the system zone when none is stored: the
     * text after the first "/" plus the offset, so "Asia/Taipei" gives "Taipei (+08:00)". With no
     * "/", indexOf gives -1 and the whole ID is kept.
     */
    public String Show_TimeZone_SubName(String MAC)
    {
    	String specificTZ = new  time_zone_handle().getNow_TimeZone_SpecificID( Infos.singleton().getTimeZoneID(MAC));
    	String subTZ = Infos.singleton().getTimeZoneID(MAC);
    	if(subTZ.equals(""))
    		subTZ = geSystemTimeZoneID();
    	
    	return subTZ.substring(subTZ.indexOf("/")+1, subTZ.length()) + " (" + specificTZ + ")" ;
    }
    
    /**
     * Slices "±HH:MM" from the end into signed minutes: "-03:30" gives 3 * 60 + 30 = 210, then
     * -210. Any parse error leaves the result at 0.
     */
    public int Show_TimeZone_Minute(String MAC)
    {
        String subTZ = new  time_zone_handle().getNow_TimeZone_SpecificID(Infos.singleton().getTimeZoneID(MAC));
		int minute = 0;
        if( subTZ!=null)
		try{
                if(subTZ.length() != 0){
          	      int hour = Integer.parseInt(subTZ.substring(subTZ.length() - 5, subTZ.length() - 3));
          	      int min = Integer.parseInt(subTZ.substring(subTZ.length() - 2, subTZ.length()));
		      	  boolean plus_minus = subTZ.substring(subTZ.length() - 6, subTZ.length() - 5).equals("-");

		      	  minute = hour *60 + min;
				  if(plus_minus) minute = minute*-1;
          }
		}catch(Exception e){}
		return minute;	  
    }
    
    
    
    public String geSystemTimeZoneID()
    {
	  return Calendar.getInstance().getTimeZone().getID();
	}
    
    /**
     * Returns signed minutes from the default zone's "+HHMM", including any DST: "+0530" gives 330
     * and "-0800" gives -480.
     */
    public int getTimeZone_Offset()
    {
		Date date1 = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault()).getTime();
	    //The parameter "Z" means General RFC 822 TimeZone     
		String timeZone = new SimpleDateFormat("Z").format(date1);
	  	  
	    String TimeZonePlusMinus = timeZone.substring(0, 1);
		  
		int TimeZone = (Integer.parseInt(timeZone.substring(1, 3)) * 60) + Integer.parseInt(timeZone.substring(3, 5));
		if(TimeZonePlusMinus.equals("-"))
			TimeZone =  TimeZone * -1;
		
		return TimeZone;
	}
    
    public boolean IsInDST(String TimeZoneID, Date Date_Day) {

    	if( TimeZone.getTimeZone(TimeZoneID).inDaylightTime(Date_Day) )
    		return true;
    	else
    		return false;

    }
    
	public boolean IsInDST(Date Date_Day) {

    	if( TimeZone.getDefault().inDaylightTime(Date_Day) )
    		return true;
    	else
    		return false;

    }
	
	 // Result: [0..3] DST start (epoch seconds), [4..7] DST end (epoch seconds),
	 // [8] start transition hour - 1, [9] DST savings in hours
	 public byte[] getDST_Period(String TimeZoneID){
		  // The Joda zone is built from this same TimeZone, so both APIs use the same rules.
		  TimeZone timeZone = TimeZone.getDefault();
		  if(!TimeZoneID.equals(""))
			  timeZone = TimeZone.getTimeZone(TimeZoneID);		  
	      DateTimeZone zone = DateTimeZone.forTimeZone(timeZone);
	      Calendar[] transitions = new Calendar[2];
	      Calendar now = Calendar.getInstance(timeZone);	      
	      DateFormat dft = java.text.SimpleDateFormat.getDateTimeInstance();
	      dft.setTimeZone(timeZone);
	      now.setTimeInMillis(System.currentTimeMillis());
	      
		  byte[] bytValue = new byte[10];
		  int DST_Value = 0;
		  byte[] byteDSTStart_Date = null;
		  byte[] byteDSTEnd_Date = null;
		  byte byte_IsInDST = 0;
		  
  		  // Searching from local midnight on 1 January makes transitions[0] the year's first
  		  // change and transitions[1] the next one; for a northern zone these are spring start and
  		  // then autumn end.
  		  DateTime dt_now = new DateTime(now.get(Calendar.YEAR), 1,1, 0, 0, 0, zone );
  		  transitions[0] = Calendar.getInstance(timeZone);
          transitions[0].setTimeInMillis(zone.nextTransition(dt_now.getMillis()));
          transitions[1] = Calendar.getInstance(timeZone);
      	  transitions[1].setTimeInMillis( zone.nextTransition(transitions[0].getTimeInMillis()));
      	  
          // Milliseconds are turned into seconds here and into whole hours at byte 9: 3600000 ->
          // 3600 -> 1.
          DST_Value = timeZone.getDSTSavings();
          DST_Value = DST_Value/1000;
	  	
	  	  byteDSTStart_Date = String_Byte.IntToBytes( (int)(transitions[0].getTime().getTime()/1000) );
	  	  byteDSTEnd_Date = String_Byte.IntToBytes( (int)(transitions[1].getTime().getTime()/1000) );
	  	  // Read in the zone's own calendar, a transition shows the hour after the jump: a 02:00
	  	  // -> 03:00 change reads 3 and is stored as 2.
	  	  byte_IsInDST  = (byte)(transitions[0].get(Calendar.HOUR_OF_DAY) - 1);
	  	  
		   boolean isSouthCountry = false;
		   
	  	  Calendar before_DSTEnd_Calendar = Calendar.getInstance(); 
	  	  // This is computed once from the first pair and reused by both tests below. If DST is in
	  	  // force a day before transitions[1], that pair runs start then end.
	  	  before_DSTEnd_Calendar.setTimeInMillis(transitions[1].getTimeInMillis() - (long)(24 * 60 *60 *1000));
		  
		  isSouthCountry = IsSouth_Zone(TimeZoneID);
		  // no transitions: the zone has no DST
		  if( (int)(transitions[1].getTimeInMillis()/1000) == (int)(transitions[0].getTimeInMillis()/1000)  ){
			  // Joda's nextTransition returns its argument when no change follows, so both
			  // instants equal 1 January and the dates are sent as zeros. This check runs before
			  // the hemisphere check.
			  byteDSTStart_Date = new byte[4];
			  byteDSTEnd_Date = new byte[4];
		  }
		  else if(isSouthCountry == true){  //South
			  // Southern DST spans the new year. While it is in force, the start is last year's
			  // second transition and the end is this year's first, e.g. last October paired with
			  // this April.
			  if(timeZone.inDaylightTime(now.getTime()) ){
				  dt_now = new DateTime(now.get(Calendar.YEAR)-1, 1, 1, 0, 0, 0, zone);
          		 
		      	  transitions[0] = Calendar.getInstance(timeZone);
		          transitions[0].setTimeInMillis(zone.nextTransition(dt_now.getMillis()));
		          transitions[0].setTimeInMillis(zone.nextTransition(transitions[0].getTimeInMillis()) );
				  dt_now = new DateTime(now.get(Calendar.YEAR), 1, 1, 0, 0, 0, zone);
		      	  transitions[1] = Calendar.getInstance(timeZone);
			  	  transitions[1].setTimeInMillis(zone.nextTransition(dt_now.getMillis()));
	          	}
				else{
					  // Out of DST, the coming period is used: from this year's second transition
					  // to next year's first.
					  dt_now = new DateTime(now.get(Calendar.YEAR), 1, 1, 0, 0, 0, zone);
		          		 
			      	  transitions[0] = Calendar.getInstance(timeZone);
			          transitions[0].setTimeInMillis(zone.nextTransition(dt_now.getMillis()));
			          transitions[0].setTimeInMillis(zone.nextTransition(transitions[0].getTimeInMillis()) );
					  dt_now = new DateTime(now.get(Calendar.YEAR) + 1, 1, 1, 0, 0, 0, zone);
			      	  transitions[1] = Calendar.getInstance(timeZone);
				  	  transitions[1].setTimeInMillis(zone.nextTransition(dt_now.getMillis()));
		       	}
	          	 
		      	  byteDSTStart_Date = String_Byte.IntToBytes( (int)(transitions[0].getTime().getTime()/1000) );
		  	  	  byteDSTEnd_Date = String_Byte.IntToBytes( (int)(transitions[1].getTime().getTime()/1000) );
		  	  	  byte_IsInDST  = (byte)(transitions[0].get(Calendar.HOUR_OF_DAY) - 1);
		  }
		  else{  //North
			  // The old transitions[1] becomes the start and next year's first transition becomes
			  // the end.
			  if( (!timeZone.inDaylightTime(before_DSTEnd_Calendar.getTime()))){	//DST finished 
				  dt_now = new DateTime(now.get(Calendar.YEAR) + 1, 1, 1, 0, 0, 0, zone);
		          		 
		      	  transitions[0] = Calendar.getInstance(timeZone);
		          transitions[0].setTimeInMillis(zone.nextTransition(dt_now.getMillis()));
		          
		          Calendar temp = transitions[0];
		          transitions[0] = transitions[1];	//start
		          transitions[1] = temp;	//end
	      			          
		      	  byteDSTStart_Date = String_Byte.IntToBytes( (int)(transitions[0].getTime().getTime()/1000) );
		  	  	  byteDSTEnd_Date = String_Byte.IntToBytes( (int)(transitions[1].getTime().getTime()/1000) );
		  	  	  byte_IsInDST  = (byte)(transitions[0].get(Calendar.HOUR_OF_DAY) - 1);
		      }
		  }
	          
	      // the period has already ended: move on to the next one
	      if(System.currentTimeMillis() > transitions[1].getTimeInMillis() && ((int)(transitions[1].getTimeInMillis()/1000) != (int)(transitions[0].getTimeInMillis()/1000)) ){
        	  // Only zones with transitions reach here. The search restarts from this year's 1
        	  // January for a southern zone and from next year's for a northern one.
        	  if(isSouthCountry == true )
        		  dt_now = new DateTime(now.get(Calendar.YEAR), 1, 1, 0, 0, 0, zone);
        	  else		  		 
        		  dt_now = new DateTime(now.get(Calendar.YEAR) + 1, 1, 1, 0, 0, 0, zone);
        		  		
        	  transitions[0] = Calendar.getInstance(timeZone);
              transitions[0].setTimeInMillis(zone.nextTransition(dt_now.getMillis()));
              transitions[1] = Calendar.getInstance(timeZone);
          	  transitions[1].setTimeInMillis( zone.nextTransition(transitions[0].getTimeInMillis()));
          	  
              DST_Value = timeZone.getDSTSavings();
              
              DST_Value = DST_Value/1000;
    	  	  byteDSTStart_Date = String_Byte.IntToBytes( (int)(transitions[0].getTime().getTime()/1000) );
    	  	  byteDSTEnd_Date = String_Byte.IntToBytes( (int)(transitions[1].getTime().getTime()/1000) );
    	  	  
    	  	  if( (!timeZone.inDaylightTime(before_DSTEnd_Calendar.getTime()))){	//DST finished 
    			  if(isSouthCountry == true )		  		 
            		  dt_now = new DateTime(now.get(Calendar.YEAR) + 1, 1, 1, 0, 0, 0, zone);
            	  else		  		 
            		  dt_now = new DateTime(now.get(Calendar.YEAR) + 2, 1, 1, 0, 0, 0, zone);
        	  		
    			  transitions[0] = Calendar.getInstance(timeZone);
    	          transitions[0].setTimeInMillis(zone.nextTransition(dt_now.getMillis()));

    	          Calendar temp = transitions[0];
    	          transitions[0] = transitions[1];	//start
    	          transitions[1] = temp;	//end
    				          
    	      	  byteDSTStart_Date = String_Byte.IntToBytes( (int)(transitions[0].getTime().getTime()/1000) );
    	  	  	  byteDSTEnd_Date = String_Byte.IntToBytes( (int)(transitions[1].getTime().getTime()/1000) );
    	  	      byte_IsInDST  = (byte)(transitions[0].get(Calendar.HOUR_OF_DAY) - 1);
            	  }    	          
	      }
	      
	      String_Byte.bytArrayToHex( byteDSTStart_Date );
	      String_Byte.bytArrayToHex( byteDSTEnd_Date );
		  
		   SimpleDateFormat fmt2 = new SimpleDateFormat("yyyy-MM-dd");
  	  	   fmt2.format(now.getTime());
  	  	   fmt2.format(new Date(transitions[0].getTimeInMillis()) );
  	  	   fmt2.format(new Date(transitions[1].getTimeInMillis()) );
	  	   
	  	   for (int i = 0; i < 4; i++)
	  		   bytValue[i] = byteDSTStart_Date[i];
	      for (int i = 0; i < 4; i++)
	  		  bytValue[i + 4] = byteDSTEnd_Date[i];
	      
	      bytValue[8] = byte_IsInDST;
	      bytValue[9] = (byte)(DST_Value/3600);

	      // Passes the zone, the search year and both transitions to file_stream for DST.txt.
	      String log = timeZone.getID() + dt_now.getYear() + "  " + transitions[0].getTime() + "  " + transitions[1].getTime();
		  file_stream.writeText_continue("Info", "DST.txt","DST: " + log + "\n",true);
	  	  return bytValue;
	  }
	
    // A zone that is not in DST in mid-June is treated as southern hemisphere
    public static boolean IsSouth_Zone(String Country_ID){
        // The date is parsed in the default zone, so the test instant is its midnight on 15 June.
        // A zone with no DST at all also returns true.
        TimeZone timeZone = TimeZone.getDefault();
        if(!Country_ID.equals("")){
  		    timeZone = TimeZone.getTimeZone(Country_ID);
        }   

        Calendar now = Calendar.getInstance();
        long currentTimeMillis = System.currentTimeMillis();
        now.setTimeInMillis(currentTimeMillis);
        String Year_today = Integer.toString(now.get(Calendar.YEAR));

        String currentDateAsString = Year_today + "-06-15";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
	  	  
	  	try {
            date = sdf.parse(currentDateAsString);
        } catch (Exception ignored) {
        }

        return !timeZone.inDaylightTime(date);
		
    }
	  
}
