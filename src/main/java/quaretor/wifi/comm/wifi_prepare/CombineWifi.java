/*
 * Builds one outgoing packet by concatenating, in fixed order, the command code bytes, Comm_Name,
 * Enc_Key, optional Enc_data_total, IV_16_data, Dev_Name and optional Enc_data, then appending two
 * CRC bytes from NDKactivity.CallCRC. Each offset is the sum of the lengths written before it, so
 * a null optional part shifts the later parts forward. Every other array must be non-null.
 */
package quaretor.wifi.comm.wifi_prepare;

import nfc.ndk.fun.NDKactivity;

public class CombineWifi {
    public static byte[] CombineWifiComm(String Comm_Code,byte[] Comm_Name,byte[] Enc_Key,byte[] Enc_data_total,byte[] IV_16_data,byte[] Dev_Name,byte[] Enc_data) {
        // getBytes uses the platform default charset, UTF-8 on Android, so a code such as "03"
        // contributes two bytes.
        byte[] byte_comm_code = Comm_Code.getBytes();

        int Enc_data_total_length = 0;
        if (Enc_data_total != null) {
            Enc_data_total_length = Enc_data_total.length;
        }

        byte[] packet_total = null;

        // Example: a 2-byte code, 4-byte name, 16-byte key, no Enc_data_total, 16-byte IV, 8-byte
        // Dev_Name and no Enc_data give 46 bytes, or 48 with the CRC.
        if (Enc_data != null) {
            packet_total = new byte[byte_comm_code.length + Comm_Name.length + Enc_Key.length + Enc_data_total_length + IV_16_data.length + Dev_Name.length + Enc_data.length];
        } else {
            packet_total = new byte[byte_comm_code.length + Comm_Name.length + Enc_Key.length + Enc_data_total_length + IV_16_data.length + Dev_Name.length];
        }

        for (int i = 0; i < byte_comm_code.length; i++) {
            packet_total[i] = byte_comm_code[i];
        }

        for (int i = 0; i < Comm_Name.length; i++) {
            packet_total[i + byte_comm_code.length] = Comm_Name[i];
        }

        for (int i = 0; i < Enc_Key.length; i++) {
            packet_total[i + byte_comm_code.length + Comm_Name.length] = Enc_Key[i];
        }

        if (Enc_data_total != null) {
            for (int i = 0; i < Enc_data_total_length; i++) {
                packet_total[i + byte_comm_code.length + Comm_Name.length + Enc_Key.length] = Enc_data_total[i];
            }
        }

        for (int i = 0; i < IV_16_data.length; i++) {
            packet_total[i + byte_comm_code.length + Comm_Name.length + Enc_Key.length + Enc_data_total_length] = IV_16_data[i];
        }

        if (Enc_data != null) {
            for (int i = 0; i < Dev_Name.length; i++) {
                packet_total[i + byte_comm_code.length + Comm_Name.length + Enc_Key.length + Enc_data_total_length+IV_16_data.length] = Dev_Name[i];
            }

            for (int i = 0; i < Enc_data.length; i++) {
                packet_total[i + byte_comm_code.length + Comm_Name.length + Enc_Key.length + Enc_data_total_length + IV_16_data.length+Dev_Name.length] = Enc_data[i];
            }
        } else {
            // Dev_Name is written in both branches; here it ends the packet, with nothing after
            // it.
            if (Dev_Name.length > 0) {

                for (int i = 0; i < Dev_Name.length; i++) {
                    packet_total[i + byte_comm_code.length + Comm_Name.length + Enc_Key.length + Enc_data_total_length + IV_16_data.length] = Dev_Name[i];
                }
            }
        }

        // Only the first two bytes of the CRC result are used, so CallCRC must return at least
        // two.
        byte[] txbufEncrypt_CRC = NDKactivity.CallCRC(packet_total);

        // Packet followed by a 2-byte CRC
        byte[] txbuf_encrypt_wCRC = new byte[packet_total.length + 2];

        for (int i = 0; i < packet_total.length; i++) {
            txbuf_encrypt_wCRC[i] = packet_total[i];
        }

        for (int i = 0; i < 2; i++) {
            txbuf_encrypt_wCRC[i + packet_total.length] = txbufEncrypt_CRC[i];
        }

        return txbuf_encrypt_wCRC;
    }
}
