/*
 * Bound Android service owning one GATT connection to the reader. connect opens the link to an
 * address, and the callback then broadcasts connection changes, discovers services and switches on
 * TX notifications. Each notification is rebroadcast locally with its bytes as EXTRA_DATA, and
 * writeRXCharacteristic sends a packet by writing the RX characteristic. connect, disconnect,
 * close and the write are synchronized on the service so calls from several threads do not
 * interleave.
 */
package com.callatix.smartfurniture.app.manager;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.callatix.smartfurniture.util.HexUtil;
import com.callatix.smartfurniture.util.Logger;

import java.util.UUID;

/**
 * 蓝牙 UART 服务（Nordic UART）：写 RX 特征发送指令，TX 特征通知读卡器的回复。
 * 连接状态和回复以本地广播发出，由 UartConnector.receiver 转为事件。
 */
public class UartService extends Service {
    public static final String ACTION_GATT_CONNECTED = "com.callatix.smartfurniture.uart.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.callatix.smartfurniture.uart.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_DATA_AVAILABLE = "com.callatix.smartfurniture.uart.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "com.callatix.smartfurniture.uart.EXTRA_DATA";

    private static final UUID UART_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it makes the reader push TX notifications.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothGatt bluetoothGatt;
    private String deviceAddress;
    /**
     * Set in connect before the link is up and cleared on disconnect or close, so duplicate
     * connects are ignored while a connection is still pending.
     */
    private boolean linked;// 正在连接或已连接

    public class LocalBinder extends Binder {
        public UartService getService() {
            return UartService.this;
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast(ACTION_GATT_CONNECTED, null);
                // Characteristics can only be looked up after discovery; until
                // onServicesDiscovered runs, writeRXCharacteristic logs and drops packets.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Cleared so a later connect to the same address opens a new link instead of
                // returning early.
                linked = false;
                broadcast(ACTION_GATT_DISCONNECTED, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // 打开 TX 通知：本地开关加上写 CCCD 描述符
            BluetoothGattCharacteristic tx = characteristic(TX_CHAR_UUID);
            if (tx != null) {
                gatt.setCharacteristicNotification(tx, true);
                BluetoothGattDescriptor descriptor = tx.getDescriptor(CCCD);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Each notification is broadcast as one packet, and UartConnector parses it alone with
            // no reassembly.
            broadcast(ACTION_DATA_AVAILABLE, characteristic.getValue());
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a new binder, and all of them return this same service.
        return new LocalBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Releases the GATT link once all clients have unbound.
        close();
        return super.onUnbind(intent);
    }

    /**
     * 连接读卡器；扫描会多次回报同一地址，正在连接或已连接时不重复连接
     */
    public synchronized void connect(String address) {
        // A different address, or the same one after a disconnect, falls through and replaces the
        // current link.
        if (linked && address.equals(deviceAddress)) {
            return;
        }
        // Releases any previous GATT object so only one connection is held.
        close();
        deviceAddress = address;
        linked = true;
        // autoConnect false asks for a direct connection, and results arrive on gattCallback.
        bluetoothGatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).connectGatt(this, false, gattCallback);
        Logger.log("蓝牙服务", "连接 " + address);
    }

    /**
     * Drops the link but keeps the GATT object; the disconnected callback then clears linked, and
     * close is still needed to release the object.
     */
    public synchronized void disconnect() {
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
    }

    /**
     * Can be called repeatedly. Afterwards characteristic lookups return null and writes are only
     * logged.
     */
    public synchronized void close() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        linked = false;
    }

    /**
     * 向读卡器写一个数据包（RX 特征）
     */
    public synchronized void writeRXCharacteristic(byte[] value) {
        BluetoothGattCharacteristic rx = characteristic(RX_CHAR_UUID);
        if (rx == null) {
            Logger.log("蓝牙服务", "读卡器未连接，未发送:" + HexUtil.toHexString(value, true));
            return;
        }
        rx.setValue(value);
        bluetoothGatt.writeCharacteristic(rx);
    }

    /**
     * UART 服务的特征；未连接或服务未发现时为 null
     */
    private BluetoothGattCharacteristic characteristic(UUID uuid) {
        BluetoothGattService service = bluetoothGatt == null ? null : bluetoothGatt.getService(UART_SERVICE_UUID);
        return service == null ? null : service.getCharacteristic(uuid);
    }

    private void broadcast(String action, byte[] data) {
        // Connection broadcasts carry a null EXTRA_DATA, and only data broadcasts carry bytes.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).putExtra(EXTRA_DATA, data));
    }
}
