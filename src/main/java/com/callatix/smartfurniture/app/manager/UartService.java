package com.callatix.smartfurniture.app.manager;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.callatix.smartfurniture.util.HexUtil;
import com.callatix.smartfurniture.util.Logger;

import java.util.UUID;

/**
 * 蓝牙 UART 服务（Nordic UART）：连接读卡器，写 RX 特征发送指令，TX 特征通知读卡器的回复。
 * 状态和数据以本地广播发出，由 UartConnector.receiver 转为事件。
 */
public class UartService extends Service {
    public static final String ACTION_GATT_CONNECTED = "com.callatix.smartfurniture.uart.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.callatix.smartfurniture.uart.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.callatix.smartfurniture.uart.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.callatix.smartfurniture.uart.ACTION_DATA_AVAILABLE";
    /** 读卡器回复的字节 (byte[]) */
    public static final String EXTRA_DATA = "com.callatix.smartfurniture.uart.EXTRA_DATA";
    /** 读卡器地址 (String) */
    public static final String EXTRA_ADDRESS = "com.callatix.smartfurniture.uart.EXTRA_ADDRESS";

    public static final UUID UART_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter bluetoothAdapter;
    private volatile BluetoothGatt bluetoothGatt;
    private String deviceAddress;
    private int connectionState = BluetoothProfile.STATE_DISCONNECTED;

    public class LocalBinder extends Binder {
        public UartService getService() {
            return UartService.this;
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (gatt != bluetoothGatt) {
                return;// 已关闭的旧连接
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectionState = BluetoothProfile.STATE_CONNECTED;
                Logger.log("蓝牙服务", "已连接 " + deviceAddress);
                broadcast(ACTION_GATT_CONNECTED, null);
                // 连接后查找服务
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                Logger.log("蓝牙服务", "已断开 " + deviceAddress + " status:" + status);
                broadcast(ACTION_GATT_DISCONNECTED, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (gatt != bluetoothGatt) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                enableTXNotification();
                broadcast(ACTION_GATT_SERVICES_DISCOVERED, null);
            } else {
                Logger.log("蓝牙服务", "查找服务失败 status:" + status);
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (gatt != bluetoothGatt || !TX_CHAR_UUID.equals(characteristic.getUuid())) {
                return;
            }
            byte[] value = characteristic.getValue();
            Logger.log("蓝牙服务", "收到:" + HexUtil.toHexString(value, true));
            broadcast(ACTION_DATA_AVAILABLE, value == null ? null : value.clone());
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // 解绑后释放连接
        close();
        return super.onUnbind(intent);
    }

    /**
     * 取得蓝牙适配器
     */
    private boolean initialize() {
        if (bluetoothAdapter == null) {
            BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager != null) {
                bluetoothAdapter = manager.getAdapter();
            }
        }
        return bluetoothAdapter != null;
    }

    /**
     * 连接读卡器；正在连接或已连接同一地址时不重复连接
     */
    public synchronized boolean connect(String address) {
        if (address == null || !initialize()) {
            Logger.log("蓝牙服务", "无法连接:" + address);
            return false;
        }
        if (bluetoothGatt != null) {
            if (address.equals(deviceAddress) && connectionState != BluetoothProfile.STATE_DISCONNECTED) {
                return true;
            }
            // 旧连接已断开或地址不同：关闭后重新连接
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        deviceAddress = address;
        connectionState = BluetoothProfile.STATE_CONNECTING;
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        Logger.log("蓝牙服务", "连接 " + address);
        return bluetoothGatt != null;
    }

    /**
     * 断开连接（结果由 onConnectionStateChange 广播）
     */
    public synchronized void disconnect() {
        if (bluetoothGatt == null) {
            Logger.log("蓝牙服务", "没有连接可断开");
            return;
        }
        bluetoothGatt.disconnect();
    }

    /**
     * 关闭连接，释放资源
     */
    public synchronized void close() {
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.close();
        bluetoothGatt = null;
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
    }

    /**
     * 打开 TX 特征的通知：本地开关加上写 CCCD 描述符
     */
    private void enableTXNotification() {
        BluetoothGattCharacteristic tx = uartCharacteristic(TX_CHAR_UUID);
        if (tx == null) {
            return;
        }
        bluetoothGatt.setCharacteristicNotification(tx, true);
        BluetoothGattDescriptor descriptor = tx.getDescriptor(CCCD);
        if (descriptor == null) {
            Logger.log("蓝牙服务", "TX 特征没有 CCCD 描述符");
            return;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        bluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * 向读卡器写一个数据包（RX 特征）
     */
    @SuppressWarnings("deprecation")
    public synchronized boolean writeRXCharacteristic(byte[] value) {
        BluetoothGattCharacteristic rx = uartCharacteristic(RX_CHAR_UUID);
        if (rx == null) {
            return false;
        }
        rx.setValue(value);
        boolean written = bluetoothGatt.writeCharacteristic(rx);
        Logger.log("蓝牙服务", "发送:" + HexUtil.toHexString(value, true) + " 结果:" + written);
        return written;
    }

    private BluetoothGattCharacteristic uartCharacteristic(UUID uuid) {
        if (bluetoothGatt == null) {
            Logger.log("蓝牙服务", "未连接读卡器");
            return null;
        }
        BluetoothGattService service = bluetoothGatt.getService(UART_SERVICE_UUID);
        if (service == null) {
            Logger.log("蓝牙服务", "读卡器没有 UART 服务");
            return null;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
        if (characteristic == null) {
            Logger.log("蓝牙服务", "读卡器没有特征 " + uuid);
        }
        return characteristic;
    }

    private void broadcast(String action, byte[] data) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_ADDRESS, deviceAddress);
        if (data != null) {
            intent.putExtra(EXTRA_DATA, data);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
