/*
 * Static helpers that convert between byte arrays and hex, bit, integer and fixed-width string
 * forms. Multi-byte numbers are big-endian throughout, and every step from string to bytes uses
 * the platform default charset.
 */
package nfc.api.general_fun;

import java.nio.ByteBuffer;

public class String_Byte {

    /**
     * Each byte is masked to 0–255 before formatting, so {0x0A, (byte)0xFF} gives "0aff" rather
     * than a sign-extended value.
     */
    public static String bytArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder();

        int length= a.length;
        for(int i=0;i<length;i++) {
            sb.append(String.format("%02x", a[i] & 0xff));
        }
        return sb.toString();
    }

    /**
     * The separator follows every byte, and last drops one trailing character. That removes the
     * final separator only when the separator is one character long: {1,2} with ":" gives "01:02".
     */
    public static String bytArrayToHex_Spliter(byte[] a,String s, boolean last) {
        StringBuilder sb = new StringBuilder();

        int length= a.length;
        for(int i=0;i<length;i++) {
            sb.append(String.format("%02x", a[i] & 0xff));
            sb.append(s);
        }
        String re=sb.toString();
        if(last==true) {
            re=re.substring(0,re.length()-1);
        }
        return re;
    }

    public static String bytArrayToHex_Split(byte[] a) {
        StringBuilder sb = new StringBuilder();

        int length= a.length;
        for(int i=0;i<length;i++) {
            sb.append(String.format("%02x", a[i] & 0xff));
            sb.append(", ");
        }
        return sb.toString();
    }



    /**
     * Reads two hex digits per byte, high nibble first: "0aff" gives {0x0A, (byte)0xFF}. The
     * length must be even, since an odd length reads past the end.
     */
    public static byte[] HextoByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                 + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }


    /**
     * Truncates or pads with spaces to exactly 16 characters: "abc" becomes "abc" followed by 13
     * spaces.
     */
    public static String Get16Byte(String s){
        String temp=s;
        if(s.length()>=16){
            temp=s.substring(0,16);
        }else{ // <16
            for(int i=0;i<16;i++){
                if(i>= s.length()) {
                    temp=temp+" ";
                }
            }
        }
        return temp;
    }

    /**
     * The fill is appended once per missing character, so a longer fill overshoots the limit: "ab"
     * with fill "xy" and limit 4 gives "abxyxy".
     */
    public static String GetLimitSting(String s,String fill,int limit){
        String temp=s;
        if(s.length()>=limit){
            temp=s.substring(0,limit);
        }else{ // <limit
            for(int i=0;i<limit;i++){
                if(i>= s.length()) {
                    temp=temp+fill;
                }
            }
        }
        return temp;
    }

    /**
     * The cap is the character count while the copy takes bytes, so at most s.length() bytes are
     * returned; for example, "abc" with limit 5 returns 3 bytes.
     */
    public static byte[] GetLimitByte(String s,int limit){
        byte[] b;
        if(s.length()<limit) {
            limit = s.length();
        }
        b=new byte[limit];
        for(int i=0;i<limit;i++) {
            b[i] = s.getBytes()[i];
        }

        return b;
    }

    /**
     * Truncates or pads with spaces to exactly limit characters; "ab" with limit 4 gives "ab"
     * followed by two spaces.
     */
    public static String GetString(String s, int limit){
        String bs[]=new String[limit];
        String bspace[]={" "};
        for(int x=0; x<limit;x++){
            if(x<s.length()) {
                bs[x] = s.substring(x,x+1) ;
            }else{
                bs[x]= bspace[0];
            }
        }
        StringBuilder sb=new StringBuilder();
        for(int x=0; x<limit;x++){
            sb.append(bs[x]);
        }

        return sb.toString();
    }

    /**
     * Gives the same result as GetString for the same arguments.
     */
    public static String GetByte(String ss, int limit){
        String bs[]=new String[limit];
        String bspace[]={" "};
        for(int x=0; x<limit;x++){
            if(x<ss.length()) {
                bs[x] = ss.substring(x,x+1) ;
            }else{
                bs[x]= bspace[0];
            }
        }
        StringBuilder sb=new StringBuilder();
        for(int x=0; x<limit;x++){
            sb.append(bs[x]);
        }

        return sb.toString();
    }

    public static byte[] IntToBytes(int x){
        ByteBuffer buffer=ByteBuffer.allocate(Integer.BYTES);
        buffer.putInt(x);
        return buffer.array();
    }

    public static byte[] LongToBytes(long x){
        ByteBuffer buffer=ByteBuffer.allocate(Long.BYTES);
        buffer.putLong(x);
        return buffer.array();
    }

    public static long BytesToLong(byte[] b){
        ByteBuffer buffer = ByteBuffer.wrap(b);
        return buffer.getLong();
    }

    /**
     * One to three bytes are left-padded with zeros to four, so {0x01, 0x02} becomes {0,0,1,2} and
     * gives 258; four or more bytes are read from their first four. The value is the signed int
     * widened to long, so {0xFF,0xFF,0xFF,0xFF} gives -1.
     */
    public static long BytesToInt(byte[] b){
        if(b.length==1){
            b=new byte[]{0,0,0,b[0]};
        }else if(b.length==2){
            b=new byte[]{0,0,b[0],b[1]};
        }
        if(b.length==3){
            b=new byte[]{0,b[0],b[1],b[2]};
        }
        ByteBuffer buffer = ByteBuffer.wrap(b);
        return buffer.getInt();
    }

    /**
     * Shifts each byte in from the right: {0x01, 0x02} gives 258.
     */
    public static int convertByteToInt(byte[] bytes) {
        int result = 0;
        for (int i = 0; i < bytes.length; i++){
            result = (result << 8) | bytes[i];
        }
        return result;
    }

    /**
     * Takes four bytes starting at offset, big-endian, with each byte masked to 0–255: {0,0,1,0}
     * at offset 0 gives 256.
     */
    public static int byteArrayToInt(byte[] b, int offset) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int shift = (4 - 1 - i) * 8;
            value += (b[i + offset] & 0x000000FF) << shift;
        }
        return value;
    }

    public static byte[] shortToByte(short s) {
        ByteBuffer buffer = ByteBuffer.allocate(Short.BYTES);
        buffer.putShort(s);
        buffer.flip();//need flip
        return buffer.array();
    }
    public static byte[] SignedIntToByteArray(int value) {
        byte[] byteArray= new byte[]{0,0};
        byte a=byteArray[0];
        byte b=byteArray[1];
        return byteArray;
    }

    /**
     * Gives one 0 or 1 per element, most significant bit first: 0x05 gives {0,0,0,0,0,1,0,1}.
     */
    public static byte[] getBit(byte data) {
        byte[] result = new byte[8];
        int i=0;
        for(int bit = 7; bit >= 0; bit--, i++) {
            result[i]=(byte) ((data >> bit) & 1);
        }
        return result;
    }

    /**
     * Eight characters are read as two's complement, so "11111111" gives 255 - 256 = -1. Four
     * characters are read as they are, so "1010" gives 10. Null or any other length gives 0.
     */
    public static byte decodeBinaryString(String byteStr) {
        int re, len;
        if (null == byteStr) {
            return 0;
        }
        len = byteStr.length();
        if (len != 4 && len != 8) {
            return 0;
        }
        if (len == 8) {// 8 bit processing
            if (byteStr.charAt(0) == '0') {// positive
                re = Integer.parseInt(byteStr, 2);
            } else {// negative
                re = Integer.parseInt(byteStr, 2) - 256;
            }
        } else {// 4 bit processing
            re = Integer.parseInt(byteStr, 2);
        }
        return (byte) re;
    }

    /**
     * Collects digits least significant first in g and emits them most significant first. Each
     * digit is written as its decimal number and is raised by plus when plus is positive: 10 in
     * base 2 gives "1010", and with plus 1 gives "2121". Zero gives an empty string, and a digit
     * of 10 or more prints as two characters.
     */
    public static String DecimalToAny(long num,int ver, int plus){
        int bas = 0, count = 1;
        long val = num;
        String total = "";
        int[] g=new int[50];
        bas=ver;
        while (val != 0) {
            g[count - 1] = (int) (val % bas);
            val = val / bas;
            count++;
        }
        if(plus>0){
            for (int i = 1; i < count; i++) {
                g[count - 1 - i]=g[count - 1 - i]+plus;
                total =total +  Integer.toString(g[count - 1 - i]);
            } // for
        }else {
            for (int i = 1; i < count; i++) {
                total = total + Integer.toString(g[count - 1 - i]);
            } // for
        }
        return total;
    }





}
