/*
 * Returns fixed values: a test string, 1, and nothing.
 */
package nfc.ndk.fun;

public class CallEncrypt {
	
	public static String show()
	{
		return "This is a test";
	}
	
	public static int ShowInt()
	{
		return 1;
	}
	
	public static void ShowVoid()
	{
		
	}
}
