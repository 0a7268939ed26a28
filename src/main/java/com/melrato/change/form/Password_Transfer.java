/*
 * Converts a string of decimal digits into a byte array holding each digit's numeric value.
 */
package com.melrato.change.form;

public class Password_Transfer
{
	public byte[] TransferCode(String new_pwd)
	{
		byte[] result_ary=null;
		
		result_ary=new byte[new_pwd.length()];
		for(int i=0;i<new_pwd.length();)
		{
			// Parses each character alone, so "507" gives {5,0,7} and "" gives an empty array; a
			// non-digit character makes Integer.valueOf throw NumberFormatException.
			switch(Integer.valueOf(new_pwd.substring(i,i+1)))
			{
				case 0:
					result_ary[i]=(byte)0;
					break;
				case 1:
					result_ary[i]=(byte)1;
					break;
				case 2:
					result_ary[i]=(byte)2;
					break;
				case 3:
					result_ary[i]=(byte)3;
					break;
				case 4:
					result_ary[i]=(byte)4;
					break;
				case 5:
					result_ary[i]=(byte)5;
					break;
				case 6:
					result_ary[i]=(byte)6;
					break;
				case 7:
					result_ary[i]=(byte)7;
					break;
				case 8:
					result_ary[i]=(byte)8;
					break;
				case 9:
					result_ary[i]=(byte)9;
					break;
			}
			i++;
		}
		return result_ary;
	}
}
