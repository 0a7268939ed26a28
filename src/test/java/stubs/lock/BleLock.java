package stubs.lock;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melrato.quaretor.BluetoothLeService;
import com.melrato.quaretor.SampleGattAttributes;
import com.melrato.quaretor.data_handle.a_API_SetProperty;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import nfc.api.API_SHA204;
import nfc.api.general_fun.file_stream;
import nfc.ndk.fun.NDKactivity;

/**
 * Stand-in for the smart lock as a Bluetooth LE device, for tests and tries under Robolectric; the
 * lock is hardware and is not rebuilt. It plays the lock's part over Robolectric's Bluetooth
 * shadows: it advertises to the scans under way (ShadowBluetoothLeScanner), accepts the app's GATT
 * connection and serves the lock's service (ShadowBluetoothDevice, ShadowBluetoothGatt), reads the
 * app's frames from its writes and answers in 20-byte notifications, in the format
 * BLE_UpdateData.UpdateBLE_Status parses, with the app's own crypto (NDKactivity). It knows pairing, its finish, auth (of its admin or
 * of a client its admin gave a TID, each under its own key), auth finish (unlock or lock), the keep-alive, the sync of protocol 07 and 08 on (its log, the cards set at it), the TID
 * query (the client TIDs made at pairing, under the admin's key, until the app has them), its properties and a firmware update (after a power reset); other frames get no answer. Its side runs on its own thread, as a
 * device answers on its own time, after a round trip the phone's queued main-thread work fits in; scan results
 * reach the app on the main thread, as Android's do.
 * It keeps the codes and known cards the app sets and reports them, with the cards set at it, at its next
 * sync; it starts with the parameters its catalogue model's features stand for.
 */
public class BleLock {
    private static final UUID CCC = UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG);

    public final String din;
    public final byte[] mac;
    /** Its Bluetooth address: the advertised MAC's last four bytes (third one masked) come first. */
    public final String address;
    public final byte[] did = new byte[16];
    /** Its firmware version, reported as the app reads it: "x.y.z"; an update sent to it replaces it. */
    public volatile String fwVersion;
    public volatile boolean paired;
    public volatile boolean unlocked;
    /** Run on its thread when a firmware packet has come, before it asks for the next: what happens at the phone meanwhile. */
    public volatile Runnable onFirmwarePacket;

    /** Its parameters, by ID, as the app last set them. */
    public final Map<Integer, byte[]> parameters = Collections.synchronizedMap(new TreeMap<Integer, byte[]>());
    /** Its log: client SN, event, time (s); the record at index i has log SN i + 1. */
    private final List<byte[]> log = new ArrayList<byte[]>();
    /** The FIDs of the cards set at it. */
    public final List<byte[]> cards = Collections.synchronizedList(new ArrayList<byte[]>());
    /** The codes set at it, as their digits. */
    public final List<byte[]> codes = Collections.synchronizedList(new ArrayList<byte[]>());
    /** Its clients not reported yet: cards set at it, codes and known cards the app set. */
    private final List<Client> news = new ArrayList<Client>();
    private volatile boolean addingCard;
    /** Powered up again: it waits for a firmware image, advertising as when unpaired, until one is whole. */
    private volatile boolean booting;
    private ByteArrayOutputStream image;
    private int lastSN;
    /** The form of its access rights, as its catalogue model's access_right: standard, codelocks or kic. */
    private String rights = "standard";
    private final int model;
    private final Handler radio;
    private final Handler main = new Handler(Looper.getMainLooper());
    private byte[] key;
    /** The clients its admin gave a TID, by client SN: each one's key. */
    private final Map<Integer, byte[]> clients = Collections.synchronizedMap(new TreeMap<Integer, byte[]>());
    /** The auth under way: its client's SN and key, and the challenge. */
    private int client;
    private byte[] clientKey;
    /** Its client TIDs not yet handed to the admin's phone: five, made at pairing; none once handed. */
    private int tidsWaiting;
    private byte[] challenge;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic characteristic;

    /** A lock of a catalogue model (its code name, e.g. 0x0a01), running firmware fwVersion. */
    public BleLock(String din, byte[] mac, int model, String fwVersion) {
        this.din = din;
        this.fwVersion = fwVersion;
        this.mac = mac;
        this.model = model;
        address = String.format("%02X:%02X:%02X:%02X:%02X:%02X", mac[2] & 0x3F, mac[3], mac[4], mac[5], mac[0], mac[1]);
        did[0] = (byte) (model >> 8);
        did[1] = (byte) model;
        System.arraycopy(mac, 0, did, 2, 6);
        startingParameters();
        HandlerThread thread = new HandlerThread("lock " + address);
        thread.start();
        radio = new Handler(thread.getLooper());
    }

    /**
     * Its parameters as it leaves the factory: those its catalogue model's features stand for, by
     * the app's mapping (ParamConvert writes mute, no_disturb, channel_mode, double_auth,
     * touch_random_digits, touch_ignore_prefix as a_API_SetProperty.Std_ParamID_Str; the backup's
     * CreatePropertyInfo names the others), with plain values.
     */
    private void startingParameters() {
        JsonObject m = new JsonObject();
        try {
            for (JsonElement e : JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/cloud/catalogue.json"))))
                    .getAsJsonObject().getAsJsonArray("firmware_v2"))
                if (e.getAsJsonObject().get("model_code_name").getAsString().equals(String.format("%04x", model)))
                    m = e.getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        if (m.has("access_right"))
            rights = m.get("access_right").getAsString();
        parameters.put(0x0a, new byte[]{(byte) (m.has("auto_locking_delay_default") ? m.get("auto_locking_delay_default").getAsInt() : 5)});
        String[] std = {"mute", "no_disturb", "channel_mode", "double_auth", "touch_random_digits", "touch_ignore_prefix"};
        for (int i = 0; i < std.length; i++)
            if (has(m, std[i]))
                parameters.put(Integer.parseInt(a_API_SetProperty.Std_ParamID_Str[i], 16), new byte[]{0});
        if (has(m, "net_code")) {
            parameters.put(0x06, new byte[]{1});        // net-code mode
            parameters.put(0x33, new byte[9]);          // daylight saving its net codes follow: none set
        }
        String[][] flags = {{"netcode_grace_period", "40"}, {"netcode_block_previous", "47"}, {"locking_status_led", "30"},
                {"lock_down", "31"}, {"rem_sensors", "45"}};
        for (String[] f : flags)
            if (has(m, f[0]))
                parameters.put(Integer.parseInt(f[1], 16), new byte[]{0});
        if (has(m, "keypad_illumination"))
            parameters.put(0x28, new byte[]{0, 0, 24});   // mode, from and to hour
        if (has(m, "code")) {                           // a keypad: day lockout, master, sub-master and guest codes
            parameters.put(0x0f, new byte[]{0});
            parameters.put(0x29, new byte[]{1, 2, 3, 4, 5, 6});
            parameters.put(0x2a, new byte[]{6, 5, 4, 3, 2, 1});
            if (!has(m, "disable_guestcode"))
                parameters.put(0x2f, new byte[]{1, 3, 5, 7, 9, 0});
        }
    }

    /** The model has the feature: true, or a non-empty value. */
    private static boolean has(JsonObject m, String feature) {
        JsonElement v = m.get(feature);
        return v != null && v.isJsonPrimitive() && (v.getAsJsonPrimitive().isBoolean() ? v.getAsBoolean() : !v.getAsString().isEmpty());
    }

    /** Stops the lock: no more adverts or answers. */
    public void stop() {
        radio.getLooper().quit();
    }

    /**
     * Its admin gives a client a TID: the client's SN and key, as the admin's phone sends them to
     * that client's account through the cloud (DID_TID_SN, S2_DID_TID_Key). A lock with clients
     * has been paired by its admin.
     */
    public void holdClient(int sn, byte[] tidKey) {
        clients.put(sn, tidKey);
        paired = true;
    }

    /** It holds a phone client of a former admin, reported at its next sync as one to confirm it stays a client (kind 0). */
    public void holdClientToConfirm(final String name) {
        radio.post(new Runnable() {
            public void run() {
                byte[] fid = new byte[16];
                new SecureRandom().nextBytes(fid);
                news.add(new Client(++lastSN, fid, 0, name.getBytes(), cardRights()));
            }
        });
    }

    /** Someone turns its power off and on (as the app asks before an update): it logs its power-up (event 132). */
    public void powerReset() {
        booting = true;
        image = null;
        record(0, 132);
    }

    /** Starts advertising: every 100 ms its current advertisement reaches the scans that match it. */
    public void advertise() {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt newGatt) {
                accept(newGatt);
            }
        });
        radio.post(new Runnable() {
            @Override
            public void run() {
                final ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -50, 0);
                List<ShadowBluetoothLeScanner.ScanParams> scans;
                try {
                    scans = new ArrayList<ShadowBluetoothLeScanner.ScanParams>(
                            shadowOf(adapter.getBluetoothLeScanner()).getActiveScans());
                } catch (RuntimeException busy) {
                    scans = new ArrayList<ShadowBluetoothLeScanner.ScanParams>();
                }
                for (ShadowBluetoothLeScanner.ScanParams scan : scans) {
                    boolean match = scan.scanFilters() == null || scan.scanFilters().isEmpty();
                    for (int i = 0; !match && i < scan.scanFilters().size(); i++)
                        match = scan.scanFilters().get(i).matches(result);
                    final ScanCallback callback = scan.scanCallback();
                    if (match && callback != null)
                        main.post(new Runnable() {  // Android calls scan callbacks on the main thread
                            public void run() {
                                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                            }
                        });
                }
                radio.postDelayed(this, 100);
            }
        });
    }

    /** Service 0x88F0 while it waits to be paired, 0x88C0 once paired; then its MAC and state. */
    private byte[] advertisement() {
        byte[] adv = new byte[27];
        byte[] head = {0x02, 0x01, 0x06, 0x03, 0x03, (byte) (paired && !booting ? 0xC0 : 0xF0), (byte) 0x88, 0x13, (byte) 0xFF};
        System.arraycopy(head, 0, adv, 0, head.length);
        for (int i = 0; i < 6; i++)
            adv[11 + i] = mac[5 - i];
        adv[17] = 0x07;                     // protocol versions 07..07
        adv[18] = 0x07;
        adv[19] = 0x03;                     // capability
        adv[20] = (byte) (model >> 8);
        adv[21] = (byte) model;
        adv[22] = (byte) (unlocked ? 1 : 0);
        return adv;
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(BluetoothLeService.UUID_Pair_Service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(BluetoothLeService.UUID_Pair_Characteristic,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        shadow.setGattCallback(new Link());
        frame.reset();
        radio.postDelayed(new Runnable() {
            @Override
            public void run() {
                shadow.notifyConnection(address);
            }
        }, 50);
    }

    /** Between the app and the shadow GATT: the lock reads each write, the app hears back on the lock's thread. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED)
                challenge = null;
            radio.post(new Runnable() {
                public void run() {
                    app.onConnectionStateChange(g, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            radio.post(new Runnable() {
                public void run() {
                    app.onServicesDiscovered(g, status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor d, final int status) {
            radio.post(new Runnable() {
                public void run() {
                    app.onDescriptorWrite(g, d, status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
            final byte[] packet = c.getValue().clone();
            radio.post(new Runnable() {
                public void run() {
                    app.onCharacteristicWrite(g, c, status);
                    receive(packet);
                }
            });
        }
    }

    private void receive(byte[] packet) {
        frame.write(packet, 0, packet.length);
        byte[] in = frame.toByteArray();
        if (in.length < 2 || in.length < (in[1] & 0xFF) + 2)
            return;
        frame.reset();
        byte[] out = answer(Arrays.copyOfRange(in, 2, (in[1] & 0xFF) + 2));
        if (out != null)
            roundTrip();
        for (int at = 0; out != null && at < out.length; at += 20) {
            characteristic.setValue(Arrays.copyOfRange(out, at, Math.min(out.length, at + 20)));
            app.onCharacteristicChanged(gatt, characteristic);
        }
    }

    /**
     * An answer takes a radio round trip, longer than the phone's main thread needs for what it had
     * queued before its write (its progress messages): the lock waits for that, a second at most.
     */
    private void roundTrip() {
        final CountDownLatch queued = new CountDownLatch(1);
        main.post(new Runnable() {
            public void run() {
                queued.countDown();
            }
        });
        try {
            queued.await(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** One frame of the app: 80, version, class, command, length, data; its answer, null for none. */
    byte[] answer(byte[] f) {
        if (f.length == 2) {                    // no data: the app's receipt of the TIDs, handed now
            tidsWaiting = 0;
            return reply(0x00, 0x04, 0x01, new byte[0]);
        }
        byte[] data = Arrays.copyOfRange(f, 5, f.length);
        int command = (f[2] & 0xFF) << 8 | (f[3] & 0xFF);
        switch (command) {
            case 0x0101:
                return pairing(data);
            case 0x0102:
                paired = key != null;
                record(0, 11);                  // paired
                return reply(0x00, 0x01, 0x02, new byte[0]);
            case 0x0201:
            case 0x0208:
                return auth(f[1] & 0xFF, f[3], data);
            case 0x0202:
                return authFinish(data);
            case 0x0210:
                return reply(0x00, 0x02, 0x10, new byte[0]);
            case 0x0503:
            case 0x050E:                        // protocol 08 on: the same sync, its own command
                return reply(0x00, 0x05, f[3], sync(data, f[1] >= 8));
            case 0x0501:
                return reply(0x00, 0x05, 0x01, properties());
            case 0x0502:
                for (int at = 1; at + 1 < data.length && at + 2 + data[at + 1] <= data.length; at += 2 + data[at + 1])
                    parameters.put(data[at] & 0xFF, Arrays.copyOfRange(data, at + 2, at + 2 + data[at + 1]));
                return reply(0x00, 0x05, 0x02, new byte[0]);
            case 0x050D:                        // a code: before protocol 10 in the clear,
            case 0x0510:                        // from 10 under its key
            case 0x0511:                        // a known card, under its key
                return reply(set(command, data) ? 0x00 : 0x01, 0x05, f[3], new byte[0]);
            case 0x050A:                        // sync ack (NFC): status 0 with the answer to the challenge opens it
                return data[16] == 0 ? authFinish(data) : null;
            case 0x0506:
                return firmware(data);
            case 0x0401:
                return tidsWaiting == 0 ? reply(0x01, 0x04, 0x01, new byte[0]) : reply(0x00, 0x04, 0x01, tids(f[1] >= 8));
            default:
                return null;
        }
    }

    /** Request: DIN 0-15, name 16-31, FID 32-47, time 48-51, user 52-67, seed 68-83, OriginalCode 84-99. */
    private byte[] pairing(byte[] data) {
        if (!new String(data, 0, 16).trim().equals(din))
            return reply(0x07, 0x01, 0x01, new byte[0]);
        key = new byte[16];
        new SecureRandom().nextBytes(key);
        tidsWaiting = 5;
        byte[] session = Arrays.copyOf(NDKactivity.CallHashHMacFix(
                cat(Arrays.copyOfRange(data, 84, 100), Arrays.copyOfRange(data, 48, 52), new byte[]{1}), API_SHA204.App_Key), 16);
        byte[] enc = Arrays.copyOf(NDKactivity.CallAesEncrypt(key, session), 16);
        byte[] tail = {0, 0, 0, 0, 1};      // DID_FID SN (0: the admin), rolling counter
        byte[] check = Arrays.copyOf(NDKactivity.CallHashHMacFix(cat(did, enc, tail), session), 16);
        byte[] out = new byte[117];
        System.arraycopy(cat(did, enc, check, tail), 0, out, 0, 53);
        System.arraycopy(Arrays.copyOf(fwVersion.getBytes(), 16), 0, out, 61, 16);
        byte[] seqKey = new byte[16];
        new SecureRandom().nextBytes(seqKey);
        System.arraycopy(seqKey, 0, out, 97, 16);       // sequence hash key
        out[116] = 1;                                   // sequence number
        return reply(0x00, 0x01, 0x01, out);
    }

    /**
     * Request: FID 0-15, challenge 16-31, time 32-35, then a DID and its client's SN per lock; the
     * answer to its challenge is checked under that client's key.
     */
    private byte[] auth(int version, byte cmd, byte[] data) {
        int first = 36, size = 17;
        if (version >= 8 && data.length >= 95 && (data.length - 77) % 18 == 0) {
            first = 77;
            size = 18;
        }
        int sn = -1;                        // its DID's entry ends with the client's SN: 0 the admin
        for (int at = first; at + size <= data.length; at += size)
            if (Arrays.equals(did, Arrays.copyOfRange(data, at, at + 16)))
                sn = size == 18 ? (data[at + 16] & 0xFF) << 8 | (data[at + 17] & 0xFF) : data[at + 16] & 0xFF;
        clientKey = sn == 0 ? key : clients.get(sn);
        client = sn;
        if (!paired || clientKey == null)
            return reply(0x01, 0x02, cmd, new byte[0]);
        new SecureRandom().nextBytes(challenge = new byte[16]);
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        byte[] state = {0, (byte) (log.size() >> 8), (byte) log.size()};    // battery full, the logs it holds
        return reply(0x00, 0x02, cmd, cat(did, random, challenge, Arrays.copyOf("Stand-in lock".getBytes(), 16),
                Arrays.copyOf(fwVersion.getBytes(), 16), state));
    }

    /** Request: the answer to the challenge 0-15, the action code 16, then the user's name. */
    private byte[] authFinish(byte[] data) {
        byte[] expected = challenge == null ? null
                : Arrays.copyOf(NDKactivity.CallHashHMacFix(challenge, clientKey), 16);
        challenge = null;
        if (expected == null || !Arrays.equals(expected, Arrays.copyOf(data, 16)))
            return reply(0x06, 0x02, 0x02, new byte[]{0});
        unlocked = data[16] != 0x10;
        if (unlocked)
            record(client, 1);              // unlocked by command
        return reply(0x00, 0x02, 0x02, new byte[]{0});
    }

    /** Logs an event of a client (SN), with the data some events carry (the 16-byte card ID of 0x18-0x1A). */
    private void record(int client, int event, byte... data) {
        log.add(ByteBuffer.allocate(6 + data.length).put((byte) client).put((byte) event).putInt((int) (System.currentTimeMillis() / 1000)).put(data).array());
    }

    /**
     * A firmware frame as a_DownLoadFile_FW.SendFirmWareCode builds it: type (3 start, 0 the first
     * packet, 1 the next), packet SN, length 192, the packet. Answer: the SN it wants next, in
     * order; status 0x40 once the image (its length at bytes 32-35) is whole and is of its model
     * and newer, when it runs the version the image carries (bytes 16-31); 0x01 for a frame out of turn.
     */
    private byte[] firmware(byte[] data) {
        int type = data[0], sn = (data[1] & 0xFF) << 8 | (data[2] & 0xFF);
        if (booting && type == 3)
            image = new ByteArrayOutputStream();
        else if (image == null || (data[3] & 0xFF) != 192 || sn != image.size() / 192 || type != (sn == 0 ? 0 : 1))
            return reply(0x01, 0x05, 0x06, new byte[0]);
        else {
            image.write(data, 4, 192);
            if (onFirmwarePacket != null)
                onFirmwarePacket.run();
        }
        byte[] got = image.toByteArray();
        if (got.length < 36 || got.length < ByteBuffer.wrap(got, 32, 4).getInt())
            return reply(0x00, 0x05, 0x06, new byte[]{(byte) (got.length / 192 >> 8), (byte) (got.length / 192)});
        String version = new String(got, 16, 16).trim();
        image = null;
        if (!new String(got, 0, 16).trim().equals(String.format("%04x", model)) || !file_stream.CompareVersion(version, fwVersion, false))
            return reply(0x01, 0x05, 0x06, new byte[0]);
        fwVersion = version;
        booting = false;
        return reply(0x40, 0x05, 0x06, new byte[]{data[1], data[2]});
    }

    /**
     * Someone holds a card to it: while a sync asked it to add one, it becomes a client; any other
     * time it is a card it does not know, refused and logged so (event 26, unknown card, with its ID).
     */
    public void presentCard() {
        radio.post(new Runnable() {
            public void run() {
                byte[] fid = new byte[16];
                new SecureRandom().nextBytes(fid);
                if (!addingCard) {
                    record(0, 26, fid);
                    return;
                }
                addingCard = false;
                cards.add(fid);
                news.add(new Client(++lastSN, fid, 0x20, new byte[0], cardRights()));
                record(lastSN, 4);              // client added at the lock
            }
        });
    }

    /** The rights it gives a card set at it: every day, in its rights' form (an empty 4-byte record reads as all day). */
    private byte[] cardRights() {
        int records = rights.equals("kic") ? 3 : rights.equals("codelocks") ? 10 : 0;
        ByteBuffer a = ByteBuffer.allocate(records == 0 ? 22 : 8 + 4 * records);
        if (records == 0)
            a.put((byte) 0).put((byte) 16).position(18);
        else
            a.put((byte) (records == 3 ? 2 : 1)).put((byte) (4 * records + 2)).put((byte) 0xFF).put((byte) 3);
        for (int i = 0; i < records; i++)
            a.putInt(0x80000000);
        return a.putInt((int) (System.currentTimeMillis() / 1000)).array();
    }

    /**
     * A code (a_Password_BLE_way) or a known card (ble_known_card) the app sets: SN 0-3, FID 4-19,
     * 4 flags, the access portion (type, length, then length + 4 bytes), for a code its length
     * and digits, then the name's length and name: in the clear for 05 0D, for 05 10 and 05 11
     * after 16 bytes, encrypted under its key with a CRC. It keeps it as a client, reported at the
     * next sync; false for a bad CRC.
     */
    private boolean set(int command, byte[] data) {
        byte[] in = data;
        if (command != 0x050D) {
            in = NDKactivity.CallAesDecrypt(key, Arrays.copyOfRange(data, 16, data.length));
            if (in.length < 2 || !Arrays.equals(NDKactivity.CallCRC(Arrays.copyOf(in, in.length - 2)), Arrays.copyOfRange(in, in.length - 2, in.length)))
                return false;
        }
        int at = 24 + (in[25] & 0xFF) + 6;
        byte[] access = Arrays.copyOfRange(in, 24, at);
        if (command != 0x0511) {
            codes.add(Arrays.copyOfRange(in, at + 1, at + 1 + in[at]));
            at += 1 + in[at];
        }
        byte[] name = Arrays.copyOfRange(in, at + 1, at + 1 + in[at]);
        int length = name.length;
        while (length > 0 && name[length - 1] == 0)
            length--;
        news.add(new Client(++lastSN, Arrays.copyOfRange(in, 4, 20), command == 0x0511 ? 0x20 : 0x08, Arrays.copyOf(name, length), access));
        return true;
    }

    /** A client it holds: SN, FID, kind (0x20 a card, 0x08 a code, 0 a phone to confirm), name, access portion as the app sends it. */
    private static final class Client {
        final int sn, kind;
        final byte[] fid, name, access;

        Client(int sn, byte[] fid, int kind, byte[] name, byte[] access) {
            this.sn = sn;
            this.fid = fid;
            this.kind = kind;
            this.name = name;
            this.access = access;
        }

        /**
         * Its sync record, as Sync_Response reads it at protocol 07 (SN, flags A-D, FID) and
         * Sync_Response08 from 08 (SN in two bytes, FID, flags A-D): then 4 bytes, the name's
         * length and name, the access portion (type 1 for 4-byte rights) and a 4-byte time.
         */
        byte[] record(boolean wide) {
            byte c = (byte) (kind == 0 ? 0x01 : 0);                 // C and D bit 0x01: to confirm
            byte[] flags = {0x44, (byte) (0x40 | kind), c, c};     // A: in use, its state told; B: in use, its kind, not suspended
            byte[] rights = access.clone();
            rights[0] = (byte) (rights[0] == 0 ? 0 : 1);
            return wide ? cat(new byte[]{(byte) (sn >> 8), (byte) sn}, fid, flags, new byte[4], new byte[]{(byte) name.length}, name, rights, new byte[4])
                    : cat(new byte[]{(byte) sn}, flags, fid, new byte[4], new byte[]{(byte) name.length}, name, rights, new byte[4]);
        }
    }

    /**
     * Sync, data as SyncData_007 (SyncData_08 from protocol 08) builds it: 1 at 16 asks it to add a
     * card, the next log SN the app wants at 17-20. Answer: client count, log count, where the log
     * SN is, the clients not reported yet, the first log SN, the logs from it (up to 30, as a reply holds); from
     * protocol 08 a log's client SN takes two bytes.
     */
    private byte[] sync(byte[] data, boolean wide) {
        addingCard |= data[16] == 1;
        int next = Math.max(1, ByteBuffer.wrap(data, 17, 4).getInt());
        int qty = Math.min(30, Math.max(0, log.size() - next + 1));
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        for (Client client : news) {
            byte[] r = client.record(wide);
            records.write(r, 0, r.length);
        }
        // the app looks for the log 3 bytes a record on from its header (5 bytes at 07, 6 from 08), not its whole
        int at = 3 + records.size() - news.size() * (wide ? 3 : 2);
        ByteArrayOutputStream logs = new ByteArrayOutputStream();
        for (int i = 0; i < qty; i++) {
            byte[] l = cat(wide ? new byte[]{0} : new byte[0], log.get(next - 1 + i));
            if (at + 4 + logs.size() + l.length > 240)     // what a reply holds; the rest at the next sync
                qty = i;
            else
                logs.write(l, 0, l.length);
        }
        ByteBuffer out = ByteBuffer.allocate(Math.max(3 + records.size(), at + 4 + logs.size()));
        out.put((byte) news.size()).put((byte) qty).put((byte) at).put(records.toByteArray());
        out.position(at);
        out.putInt(next).put(logs.toByteArray());
        news.clear();
        return out.array();
    }

    /**
     * The TIDs waiting: a random block, then each client TID's key under the admin's key and its
     * client SN (two bytes from protocol 08 on); handed once the app has them.
     */
    private byte[] tids(boolean wide) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] block = new byte[16];
        new SecureRandom().nextBytes(block);
        out.write(block, 0, 16);
        for (int sn = 1; sn <= tidsWaiting; sn++) {
            new SecureRandom().nextBytes(block);
            out.write(Arrays.copyOf(NDKactivity.CallAesEncrypt(block, key), 16), 0, 16);
            if (wide)
                out.write(0);
            out.write(sn);
        }
        return out.toByteArray();
    }

    /** Get property: the TIDs waiting, then each parameter as ID, length, value. */
    private byte[] properties() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(tidsWaiting);
        synchronized (parameters) {
            for (Map.Entry<Integer, byte[]> p : parameters.entrySet()) {
                out.write(p.getKey());
                out.write(p.getValue().length);
                out.write(p.getValue(), 0, p.getValue().length);
            }
        }
        return out.toByteArray();
    }

    /** A1, length, status, class, command, data length, data (sent in 20-byte notifications). */
    private static byte[] reply(int status, int cls, int cmd, byte[] data) {
        return cat(new byte[]{(byte) 0xA1, (byte) (4 + data.length), (byte) status, (byte) cls, (byte) cmd,
                (byte) data.length}, data);
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts)
            out.write(p, 0, p.length);
        return out.toByteArray();
    }
}
