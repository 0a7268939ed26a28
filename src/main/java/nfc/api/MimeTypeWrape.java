package nfc.api;

import java.math.BigInteger;

//-----------------------------------------------------------------------------------------------------------------
// NAME:    byte[] MimeTypePrecode(String, int)
// DESC:    입력받은 코드를 MimeType을 가진 패킷으로 변환한다.
// INPUT:   String(CommandCode), int(packetSize)
// OUTPUT:  Byte[](MimeType패킷)
//-----------------------------------------------------------------------------------------------------------------
public class MimeTypeWrape {
    /**
     * Builds a 3-byte header (0xD2, type length, _nData + 2) followed by the type bytes. Only one
     * byte of each length is used, so the type must be at most 127 bytes and _nData + 2 at most
     * 255.
     */
    public static byte[] MimeTypePrecode(String _strCode, int _nData)
    {
        // 변수 선언
        BigInteger bigCode;
        byte[] getCode;
        byte[] getCodeLength;
        byte[] getMimeType;
        byte[] returnValue;
        byte[] getMimeTypeHeader;

        bigCode = BigInteger.valueOf(_nData + 2); //맨끝바이트
        getCode = bigCode.toByteArray();
        getMimeType = _strCode.getBytes();
        getCodeLength = BigInteger.valueOf(getMimeType.length).toByteArray();
        returnValue = new byte[getMimeType.length + 3];
        getMimeTypeHeader = new byte[3];

        // values above 0x7F get a leading sign byte from toByteArray, so the value byte is at index 1
        if(_nData + 2 > 0x7F){
            getMimeTypeHeader[0] = (byte)0xD2;
            getMimeTypeHeader[1] = getCodeLength[0];
            // For example, _nData = 200 gives 202, whose array is {0x00, 0xCA}, so 0xCA is used.
            getMimeTypeHeader[2] = getCode[1];
        }else{
            getMimeTypeHeader[0] = (byte)0xD2;
            getMimeTypeHeader[1] = getCodeLength[0];
            getMimeTypeHeader[2] = getCode[0];
        }

        for (int i = 0; i < returnValue.length; i++) {
            if(i < getMimeTypeHeader.length){
                returnValue[i] = getMimeTypeHeader[i];
            }
            else{
                // The type bytes follow right after the 3 header bytes.
                returnValue[i] = getMimeType[i - 3];
            }
        }
        return  returnValue;
    }
}
