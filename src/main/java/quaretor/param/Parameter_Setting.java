/*
 * Decodes a one-byte parameter into three on/off flags, draws them as check images, and rebuilds
 * the byte when one flag is toggled. Both onClick and onShow clear and refill ClientFlag from the
 * given byte, and UpdateFlag works on the three entries that onClick has just filled, so it must
 * run after that refill. A toggled value is written to tbModalParam under parameter ID "0d" and
 * then handed to Wifi_Sync.
 */
package quaretor.param;

import android.content.ContentValues;
import android.widget.ImageView;

import quaretor.wifi.comm.wifi_prepare.Wifi_Sync;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.ArrayList;

import nfc.api.general_fun.String_Byte;

public class Parameter_Setting implements OnParamListener
{
	/**
	 * Index 0 holds the 0x4 bit (the "other" choice), index 1 the 0x2 bit (card) and index 2 the
	 * 0x1 bit (code).
	 */
	private ArrayList<Integer> ClientFlag = new ArrayList<Integer>();

	@Override
	public byte onClick(ImageView Img,String Method, byte ParamValue, String DID_Str)
	{
		//修改本地端的ClientFlag
		byte FlagValue;
		int iRet = 0;
		ClientFlag.clear();

		for(int i=0;i<3;i++)
		{
			// Masks are 4, 2, 1 for i = 0, 1, 2, and a set bit gives its mask back, so ParamValue
			// 0x05 yields flags [1, 0, 1].
			FlagValue = (byte) Math.pow(2,(2-i));
			if(Math.abs((byte) (ParamValue&FlagValue)) == FlagValue)
			{
				ClientFlag.add(i, 1);
			}
			else
			{
				ClientFlag.add(i, 0);
			}
		}

		//Card
		if(Method.equals("card"))
		{
			if(ClientFlag.get(1) != 0)
			{
				ClientFlag.set(1, 0);
				iRet = 0;
			}
			else
			{
				ClientFlag.set(1, 1);
				iRet = 1;
			}
		}
		//Key code
		else if(Method.equals("code"))
		{
			if(ClientFlag.get(2) != 0)
			{
				ClientFlag.set(2, 0);
				iRet = 0;
			}
			else
			{
				ClientFlag.set(2, 1);
				iRet = 1;
			}
		}
		//Other
		else
		{
			if(ClientFlag.get(0) != 0)
			{
				ClientFlag.set(0, 0);
				iRet = 0;
			}
			else
			{
				ClientFlag.set(0, 1);
				iRet = 1;
			}
		}
		// iRet 0 means the chosen flag was just turned off. UpdateFlag rebuilds the byte from all
		// three flags, so 0x05 with "card" gives 4 + 2 + 1 = 7, and bits of ParamValue above 0x4
		// are not carried into the result.
		byte[] HexValue = new byte[1]; 
		if(iRet == 0)
		{
			Img.setImageResource(R.drawable.check_button_n);
			iRet = UpdateFlag(Method, 0);
			HexValue[0] = (byte) iRet;
		}
		else
		{
			Img.setImageResource(R.drawable.check_button_c);
			iRet = UpdateFlag(Method, 1);
			HexValue[0] = (byte) iRet;
		}
		
		ContentValues cv = new ContentValues();
		cv.put("Value", HexValue);
		// Value holds the raw byte and Value_Str its hex text; the row is matched by device ID and
		// the fixed ID "0d".
		cv.put("Value_Str",String_Byte.bytArrayToHex(HexValue));
		cv.put("ParamSync", "1");
		Infos.singleton().W_db_Open("Update",
									"DID_Str= ? and ParamID_Str = ?",
									new String[]{DID_Str,"0d"},
									MyApp.mContext,
									false,
									cv,
									"tbModalParam");
		
		new Wifi_Sync().Wifi_SyncParam(DID_Str, "", MyApp.mContext);
		
		return HexValue[0];
	}

	/**
	 * Sets the flag that Method selects, then sums 4, 2 and 1 weighted by the flags; ClientFlag
	 * must already hold three entries or get and set throw.
	 */
	private int UpdateFlag(String Method, int Value)
	{
		int FlagTotal=0;
		if(Method.equals("card"))
		{
			ClientFlag.set(1, Value);
		}
		else if(Method.equals("code"))
		{
			ClientFlag.set(2, Value);
		}
		else
		{
			ClientFlag.set(0, Value);
		}
		for(int i=0;i<3;i++)
		{
			FlagTotal += (int) (Math.pow(2,(2-i)) * ClientFlag.get(i));
		}
		return FlagTotal;
	}

	@Override
	public boolean onShow(ImageView Img_card, ImageView Img_code,ImageView Img_other, byte ParamValue)
	{
		ClientFlag.clear();
		boolean other_isOpen = false;
		byte FlagValue;
		
		String FlagString = "";

		for(int i=0;i<3;i++)
		{
			//0:0x4,1:0x2,2:0x1
			FlagValue = (byte) Math.pow(2,(2-i));
			if(Math.abs((byte) (ParamValue&FlagValue)) == FlagValue)
				{FlagString = FlagString + "1";
				 ClientFlag.add(i, 1);}
			else
				{FlagString = FlagString + "0";
				 ClientFlag.add(i, 0);}
		}

		if (ClientFlag.get(0) == 1)
			{
				Img_other.setImageResource(R.drawable.check_button_c);
				other_isOpen = true;
			}
		else
			{Img_other.setImageResource(R.drawable.check_button_n);}

		if (ClientFlag.get(1) == 1)
			Img_card.setImageResource(R.drawable.check_button_c);
		else
			Img_card.setImageResource(R.drawable.check_button_n);

		if (ClientFlag.get(2) == 1)
			Img_code.setImageResource(R.drawable.check_button_c);
		else
			Img_code.setImageResource(R.drawable.check_button_n);
		
		return other_isOpen;
	}

	/**
	 * Stores a hex string and its byte form for any parameter ID; unlike onClick it does not call
	 * Wifi_Sync.
	 */
	public void UpdateDB(String DID_Str,String ParamValue,String Paramid_Str)
	{
		ContentValues cv = new ContentValues();
        cv.put("Value_Str", ParamValue);
        cv.put("Value", String_Byte.HextoByteArray(ParamValue));
        cv.put("ParamSync", "1");
        Infos.singleton().W_db_Open("Update",
                                    "DID_Str= ? and ParamID_Str = ?",
                                    new String[]{DID_Str,Paramid_Str},
                                    MyApp.mContext,
                                    false,
                                    cv,
                                    "tbModalParam");
	}
}
