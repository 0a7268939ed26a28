package norviRix;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import nfc.api.GlobalVar;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.file_stream;

//讀寫 RFCOMM Socket 的執行緒, Server 與 Client 共用

/**
 * Reads and writes one RFCOMM socket. Each read is taken as one whole message. With no client
 * the message is left for ServerSocket's timer in GlobalVar.HasGetPRC_Data, and NowState "1"
 * tells the timer that a new one has come; a ClientSocket gets each message handed to it.
 */
public class CommThread extends Thread {
    private final BluetoothSocket socket;
    private final ClientSocket client;
    private InputStream in;
    private OutputStream out;

    public CommThread(BluetoothSocket socket, ClientSocket client) {
        this.socket = socket;
        this.client = client;
        try {
            in = socket.getInputStream();
            out = socket.getOutputStream();
        } catch (IOException e) {
            new LogException(e, "CommThread");
        }
    }

    @Override
    public void run() {
        byte[] buffer = new byte[1024];
        while (in != null) {
            try {
                int len = in.read(buffer);
                if (len < 0)
                    break;
                byte[] data = Arrays.copyOf(buffer, len);
                if (client != null) {
                    client.Receive(data);
                } else {
                    GlobalVar.HasGetPRC_Data = data;
                    ServerSocket.NowState = "1";
                }
            } catch (IOException e) {
                break; // closed by cancel() or by the other phone
            }
        }
    }

    public void write(byte[] bytes) {
        try {
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            new LogException(e, "CommThread.write");
        }
    }

    public void cancel(String reason) {
        file_stream.writeText_continue("Info", "log.txt", "CommThread cancel," + reason + "\n", true);
        try {
            socket.close();
        } catch (IOException e) {
            new LogException(e, "CommThread.cancel");
        }
    }
}
