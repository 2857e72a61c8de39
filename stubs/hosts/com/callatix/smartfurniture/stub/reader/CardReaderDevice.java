/*
 * Stand-in for the Bluetooth card reader device (a Nordic UART peripheral), for the app running under
 * Robolectric. It holds data, not keys: its MAC, keyIndex, license block and the tags it can read come from
 * card-reader.json beside this file. The license block was computed once with the app's util classes:
 * CryptoUtil.encrypt(CryptoUtil.keyAt(CodecUtil.deriveKey(utf8(CodecUtil.encode(HexUtil.toHexString(mac)))), 3),
 * utf8("READER-0001")).
 *
 * Under Robolectric: advertise() hands its MAC to the scanning activity's LeScanCallback; attach() offers the
 * UART service on the gatt the app opened for its MAC and connects it; pump() answers every packet the app
 * wrote since the last pump (writes may come from any thread, e.g. LicenseSendThread); pumpUntil() idles the
 * main looper and pumps until a condition holds. Packets use the app's CardReader format both ways.
 * Own code.
 */
package com.callatix.smartfurniture.stub.reader;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import com.callatix.smartfurniture.reader.CardReader;
import com.callatix.smartfurniture.util.HexUtil;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class CardReaderDevice {
    public static final UUID UART_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final String OK = "9000";
    /** The reader holds no session (34/35/36 before matching, 96 with nothing stored) */
    public static final String NO_SESSION = "5101";
    /** The laid tag is refused */
    public static final String REFUSED = "5001";
    /** No tag is laid on the reader */
    public static final String NO_TAG = "6A82";

    private static final byte LICENSE = 102, STORE = 97, SESSION = 96, BASE = 34, LICENSE2 = 35, INFO = 36;
    private static final int RSSI = -50;

    private final Data data;
    private final byte[] licenseBlock;

    private boolean on = true;
    private Tag tag;
    private String tagId;
    // 97 packets: type 1 starts, type 2 appends, type 3 keeps part1 + part2 as the session ciphertext
    private ByteArrayOutputStream storing;
    private byte[] sessionCipher;
    private byte[] sessionKey;

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic tx;
    private final List<BluetoothGatt> usedGatts = new ArrayList<BluetoothGatt>();
    private final ConcurrentLinkedQueue<byte[]> written = new ConcurrentLinkedQueue<byte[]>();
    private final List<CardReader> received = new ArrayList<CardReader>();

    private CardReaderDevice(Data data) {
        this.data = data;
        this.licenseBlock = HexUtil.toBytes(data.licenseBlock);
    }

    /** The agreed reader of card-reader.json (switched on, no tag laid, no session). */
    public static CardReaderDevice load() {
        InputStream stream = CardReaderDevice.class.getResourceAsStream("card-reader.json");
        if (stream == null) {
            throw new IllegalStateException("card-reader.json is not on the test class path");
        }
        try (Reader in = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return new CardReaderDevice(new Gson().fromJson(in, Data.class));
        } catch (IOException e) {
            throw new IllegalStateException("card-reader.json", e);
        }
    }

    public String getMac() {
        return data.mac;
    }

    public int getKeyIndex() {
        return data.keyIndex;
    }

    // ---- the reader's own state ----

    /** Lays tag "A", "B" or "C" (of card-reader.json) on the reader; null lifts it. */
    public void layTag(String id) {
        if (id == null) {
            tag = null;
            tagId = null;
            return;
        }
        Tag t = data.tags.get(id);
        if (t == null) {
            throw new IllegalArgumentException("no tag " + id + " in card-reader.json");
        }
        tag = t;
        tagId = id;
    }

    public String getLaidTag() {
        return tagId;
    }

    /** Switched off: it neither advertises nor answers, and forgets its session. The link stays until drop(). */
    public void switchOff() {
        on = false;
        storing = null;
        sessionCipher = null;
        sessionKey = null;
    }

    public void switchOn() {
        on = true;
    }

    public boolean isOn() {
        return on;
    }

    /** True once the four 97 packets were stored (until switched off). */
    public boolean holdsSession() {
        return sessionCipher != null;
    }

    /** The stored session ciphertext (part1 + part2 of the 97 packets), what 96 returns; null without a session. */
    public byte[] getSessionCipher() {
        return sessionCipher == null ? null : sessionCipher.clone();
    }

    /** The type-3 97 packet's data; null without a session. */
    public byte[] getSessionKey() {
        return sessionKey == null ? null : sessionKey.clone();
    }

    // ---- Bluetooth under Robolectric ----

    private BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    private BluetoothDevice device() {
        return adapter().getRemoteDevice(data.mac);
    }

    /** Hands its MAC to every recorded LeScanCallback (when on); returns how many callbacks got it. */
    public int advertise() {
        if (!on) {
            return 0;
        }
        List<BluetoothAdapter.LeScanCallback> callbacks =
                new ArrayList<BluetoothAdapter.LeScanCallback>(shadowOf(adapter()).getLeScanCallbacks());
        for (BluetoothAdapter.LeScanCallback callback : callbacks) {
            callback.onLeScan(device(), RSSI, new byte[0]);
        }
        return callbacks.size();
    }

    /**
     * Accepts the newest gatt the app opened for its MAC and has not used before: offers the UART service
     * (RX write, TX notify + CCCD), watches the app's writes, and connects it. True when connected.
     */
    public boolean attach() {
        if (!on) {
            return false;
        }
        if (isConnected()) {
            return true;
        }
        BluetoothGatt fresh = null;
        for (BluetoothGatt g : shadowOf(device()).getBluetoothGatts()) {
            if (!shadowOf(g).isClosed() && !usedGatts.contains(g)) {
                fresh = g;
            }
        }
        if (fresh == null) {
            return false;
        }
        BluetoothGattService service = new BluetoothGattService(UART_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(TX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(notify);

        ShadowBluetoothGatt shadow = shadowOf(fresh);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        shadow.setGattCallback(new WriteTap(shadow.getGattCallback(), written));
        usedGatts.add(fresh);
        gatt = fresh;
        tx = notify;
        shadow.notifyConnection(data.mac);
        return true;
    }

    /** Connected to the app's current gatt. */
    public boolean isConnected() {
        return gatt != null && !shadowOf(gatt).isClosed() && shadowOf(gatt).isConnected();
    }

    /** The link is lost: the app's gatt reports STATE_DISCONNECTED. */
    public void drop() {
        if (isConnected()) {
            shadowOf(gatt).notifyDisconnection(data.mac);
        }
    }

    /**
     * Advertises and waits (idling the main looper) until the app opened a gatt and it is attached;
     * advertises again every 500 ms while no gatt is there. False on timeout.
     */
    public boolean connect(long timeoutMs) {
        final long[] lastAdvert = {System.currentTimeMillis()};
        advertise();
        return pumpUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                if (attach()) {
                    return true;
                }
                if (System.currentTimeMillis() - lastAdvert[0] >= 500) {
                    lastAdvert[0] = System.currentTimeMillis();
                    advertise();
                }
                return false;
            }
        }, timeoutMs);
    }

    /** Every packet the app wrote so far (read back with CardReader.parse; malformed ones as null), oldest first. */
    public List<CardReader> received() {
        return new ArrayList<CardReader>(received);
    }

    /** The commands of received(), oldest first. */
    public List<Integer> receivedCommands() {
        List<Integer> commands = new ArrayList<Integer>();
        for (CardReader packet : received) {
            commands.add(packet == null ? null : Integer.valueOf(packet.command.intValue()));
        }
        return commands;
    }

    /**
     * Answers every packet written since the last pump (nothing while switched off or without a link).
     * Call it on the main (test) thread. Returns how many answers were notified.
     */
    public int pump() {
        int answered = 0;
        byte[] packet;
        while ((packet = written.poll()) != null) {
            CardReader request = CardReader.parse(packet);
            received.add(request);
            if (!on || request == null) {
                continue;
            }
            CardReader reply = answer(request);
            if (reply != null && notifyApp(reply)) {
                answered++;
            }
        }
        return answered;
    }

    /** Idles the main looper and pumps, every 10 ms, until done holds or timeoutMs passed (real time). */
    public boolean pumpUntil(BooleanSupplier done, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            pump();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() >= deadline) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return done.getAsBoolean();
            }
        }
    }

    /** Idles and pumps for millis of real time (e.g. to let LicenseSendThread's 1 s sleeps pass). */
    public void pumpFor(long millis) {
        pumpUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return false;
            }
        }, millis);
    }

    // ---- the reader's firmware ----

    private CardReader answer(CardReader request) {
        switch (request.command.byteValue()) {
        case LICENSE:
            return reply(LICENSE, OK, licenseBlock, data.keyIndex);
        case STORE:
            return store(request);
        case SESSION:
            return sessionCipher == null ? reply(SESSION, NO_SESSION, null, 0) : reply(SESSION, OK, sessionCipher, 0);
        case BASE:
            return tagReply(BASE, tag == null ? null : tag.base);
        case LICENSE2:
            return tagReply(LICENSE2, tag == null ? null : tag.license2);
        case INFO:
            return tagReply(INFO, tag == null ? null : tag.info);
        default:
            return null;// unknown command: no answer
        }
    }

    /** 97: type 1 starts, type 2 appends its data, type 3 keeps the session and answers. */
    private CardReader store(CardReader request) {
        if (request.type == 1) {
            storing = new ByteArrayOutputStream();
            return null;
        }
        if (storing == null) {
            return null;// no type-1 packet first: ignored
        }
        if (request.type == 2) {
            if (request.data != null) {
                storing.write(request.data, 0, request.data.length);
            }
            return null;
        }
        if (request.type == 3) {
            sessionCipher = storing.toByteArray();
            sessionKey = request.data == null ? new byte[0] : request.data.clone();
            storing = null;
            return reply(STORE, OK, null, 0);
        }
        return null;
    }

    private CardReader tagReply(byte command, String text) {
        if (sessionCipher == null) {
            return reply(command, NO_SESSION, null, 0);
        }
        if (tag == null) {
            return reply(command, NO_TAG, null, 0);
        }
        if (tag.refused) {
            return reply(command, REFUSED, null, 0);
        }
        return reply(command, OK, text == null ? null : text.getBytes(StandardCharsets.UTF_8), 0);
    }

    private static CardReader reply(byte command, String status, byte[] bytes, int keyIndex) {
        CardReader reply = new CardReader();
        reply.command = Byte.valueOf(command);
        reply.statusCode = status;
        reply.data = bytes;
        reply.keyIndex = keyIndex;
        return reply;
    }

    /** Notifies the TX characteristic, if linked and the app enabled notifications (CCCD). */
    @SuppressWarnings("deprecation")
    private boolean notifyApp(CardReader reply) {
        if (!isConnected()) {
            return false;
        }
        BluetoothGattDescriptor cccd = tx.getDescriptor(CCCD);
        if (!Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccd.getValue())) {
            return false;
        }
        tx.setValue(reply.toBytes());
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx);
        return true;
    }

    /** The app's gatt callback, seeing each RX write first (on the writer's thread). */
    private static final class WriteTap extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final ConcurrentLinkedQueue<byte[]> written;

        WriteTap(BluetoothGattCallback app, ConcurrentLinkedQueue<byte[]> written) {
            this.app = app;
            this.written = written;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (RX.equals(c.getUuid()) && c.getValue() != null) {
                written.add(c.getValue().clone());
            }
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorRead(g, d, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] value) {
            app.onDescriptorRead(g, d, status, value);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            app.onCharacteristicChanged(g, c, value);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }
    }

    private static final class Data {
        String mac;
        int keyIndex;
        String licenseBlock;
        Map<String, Tag> tags;
    }

    private static final class Tag {
        String base, license2, info;
        boolean refused;
    }
}
