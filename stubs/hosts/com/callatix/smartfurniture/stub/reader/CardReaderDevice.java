/*
 * Stand-in for the Bluetooth card reader device (a Nordic UART peripheral), for the app under Robolectric.
 * It holds data, not keys: MAC, keyIndex, license block (computed once with the app's util classes) and tags
 * come from card-reader.json. It advertises to the recorded LeScanCallbacks, offers the UART service on the
 * gatt the app opened for its MAC and answers each packet the app writes (CardReader format). Own code.
 */
package com.callatix.smartfurniture.stub.reader;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import com.callatix.smartfurniture.reader.CardReader;
import com.callatix.smartfurniture.util.HexUtil;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

public class CardReaderDevice {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final String OK = "9000";

    private Data data;
    /** What 102 answers (a test may swap it). */
    public byte[] license;
    /** The commands the app wrote, oldest first. */
    public final List<Integer> commands = new ArrayList<>();
    private Tag tag;
    // 97: type 1 starts, type 2 appends, type 3 keeps the session ciphertext (what 96 answers)
    private ByteArrayOutputStream storing;
    private byte[] session;

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic tx;
    private final Queue<byte[]> written = new ConcurrentLinkedQueue<>();

    public static CardReaderDevice load() throws IOException {
        CardReaderDevice reader = new CardReaderDevice();
        try (Reader in = new InputStreamReader(CardReaderDevice.class.getResourceAsStream("card-reader.json"), UTF_8)) {
            reader.data = new Gson().fromJson(in, Data.class);
        }
        reader.license = HexUtil.toBytes(reader.data.licenseBlock);
        return reader;
    }

    /** Lays tag "A", "B" or "C" on the reader. */
    public void layTag(String id) {
        tag = data.tags.get(id);
    }

    /** The reader loses its session; the link stays. */
    public void forgetSession() {
        session = null;
    }

    /** The link is lost (the app's gatt reports it). */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(data.mac);
    }

    /** Advertises until the app opens a new gatt for its MAC, then connects it. */
    public boolean connect(long timeoutMs) throws InterruptedException {
        boolean attached = pumpUntil(this::attach, timeoutMs);
        shadowOf(Looper.getMainLooper()).idle();
        return attached;
    }

    private static UUID uart(int n) {
        return UUID.fromString("6e40000" + n + "-b5a3-f393-e0a9-e50e24dcca9e");
    }

    private boolean attach() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(data.mac);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        BluetoothGatt fresh = gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
        if (fresh == null || fresh == gatt || shadowOf(fresh).isClosed()) {
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                // Every scan callback gets a fixed RSSI of -50 and an empty scan record, whereas
                // on a device Android passes the measured signal strength and the peripheral's
                // advertising data.
                callback.onLeScan(device, -50, new byte[0]);
            }
            return false;
        }
        BluetoothGattService service = new BluetoothGattService(uart(1), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // sees each packet the app puts on RX (from any thread)
        service.addCharacteristic(new BluetoothGattCharacteristic(uart(2), BluetoothGattCharacteristic.PROPERTY_WRITE, 0) {
            @Override
            public boolean setValue(byte[] value) {
                written.add(value);
                return super.setValue(value);
            }
        });
        tx = new BluetoothGattCharacteristic(uart(3), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        gatt = fresh;
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(data.mac);
        return true;
    }

    /** Idles the main looper and answers the app's packets until done holds or timeoutMs passed. */
    public boolean pumpUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        for (;; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (byte[] packet; (packet = written.poll()) != null; ) {
                CardReader request = CardReader.parse(packet);
                commands.add(request.command.intValue());
                CardReader reply = answer(request);
                // only over a live link, once the app enabled notifications (CCCD)
                if (reply != null && shadowOf(gatt).isConnected()
                        && Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, tx.getDescriptor(CCCD).getValue())) {
                    tx.setValue(reply.toBytes());
                    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            boolean ok = done.getAsBoolean();
            if (ok || System.currentTimeMillis() > end) {
                return ok;
            }
        }
    }

    private CardReader answer(CardReader request) {
        CardReader reply = new CardReader();
        reply.command = request.command;
        reply.statusCode = session == null ? "5101" : OK;
        switch (request.command) {
        case 102:
            reply.statusCode = OK;
            reply.data = license;
            reply.keyIndex = data.keyIndex;
            return reply;
        case 97:
            if (request.type == 1) {
                storing = new ByteArrayOutputStream();
                return null;
            } else if (request.type == 2) {
                storing.write(request.data, 0, request.data.length);
                return null;
            }
            session = storing.toByteArray();
            reply.statusCode = OK;
            return reply;
        case 96:
            reply.data = session;
            return reply;
        default:// 34, 35, 36: the laid tag's base, license2, info; "6A82" without a tag
            if (session != null && (tag == null || tag.refused)) {
                reply.statusCode = tag == null ? "6A82" : "5001";
            } else if (session != null) {
                reply.data = (request.command == 34 ? tag.base : request.command == 35 ? tag.license2 : tag.info).getBytes(UTF_8);
            }
            return reply;
        }
    }

    private static final class Data {
        String mac, licenseBlock;
        int keyIndex;
        Map<String, Tag> tags;
    }

    private static final class Tag {
        String base, license2, info;
        boolean refused;
    }
}
