package com.callatix.smartfurniture.app.manager;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.callatix.smartfurniture.reader.CardReader;
import com.callatix.smartfurniture.util.EventDispatcher;
import com.callatix.smartfurniture.util.HexUtil;
import com.callatix.smartfurniture.util.Logger;

/**
 * 读卡器连接管理：绑定 UartService 并连接读卡器，把服务的广播和手机蓝牙开关转为 EventDispatcher 事件。
 */
public class UartConnector {
    private static UartConnector instance;

    /** 接收 UartService 的本地广播和手机蓝牙开关广播（MainActivity.finishApp 注销本地广播） */
    public static BroadcastReceiver receiver;
    /** 已绑定的 UART 服务，未绑定时为 null */
    public static UartService uartService;

    public ServiceConnection serviceConnection = new UartServiceConnection();

    // 服务绑定完成后要连接的读卡器地址
    private String pendingAddress;
    // 已调用 bindService，等待 onServiceConnected
    private boolean binding;
    // 已登记手机蓝牙开关广播的 context 和接收器
    private Context stateContext;
    private BroadcastReceiver stateReceiver;

    public static UartConnector getInstance() {
        if (instance == null) {
            instance = new UartConnector();
        }
        return instance;
    }

    /**
     * 连接读卡器：服务未绑定时先绑定，绑定完成后连接 address
     */
    public synchronized void connect(String address, Context ctx) {
        if (receiver == null) {
            receiver = new UartReceiver();
        }
        registerReceivers(ctx);
        if (uartService != null) {
            uartService.connect(address);
            return;
        }
        pendingAddress = address;
        if (!binding) {
            binding = ctx.bindService(new Intent(ctx, UartService.class), serviceConnection,
                    Context.BIND_AUTO_CREATE);
            Logger.log("读卡器连接", "绑定蓝牙服务:" + binding);
        }
    }

    /**
     * 登记广播接收器；本地广播先注销再登记，避免重复接收
     */
    private void registerReceivers(Context ctx) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(ctx);
        broadcastManager.unregisterReceiver(receiver);
        IntentFilter gattFilter = new IntentFilter();
        gattFilter.addAction(UartService.ACTION_GATT_CONNECTED);
        gattFilter.addAction(UartService.ACTION_GATT_DISCONNECTED);
        gattFilter.addAction(UartService.ACTION_GATT_SERVICES_DISCOVERED);
        gattFilter.addAction(UartService.ACTION_DATA_AVAILABLE);
        broadcastManager.registerReceiver(receiver, gattFilter);

        // 手机蓝牙开关是系统广播，登记在应用 context 上，每个应用 context 和接收器登记一次
        Context appContext = ctx.getApplicationContext();
        if (appContext == stateContext && receiver == stateReceiver) {
            return;
        }
        IntentFilter stateFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        if (Build.VERSION.SDK_INT >= 33) {
            appContext.registerReceiver(receiver, stateFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(receiver, stateFilter);
        }
        stateContext = appContext;
        stateReceiver = receiver;
    }

    /**
     * 读卡器回复的指令 -> 事件名
     */
    private static String replyEvent(byte command) {
        switch (command) {
        case 102:
            return "READ_CARD_READER_LICENSE";
        case 97:
            return "DECRYPT_HTTP_DATA";
        case 96:
            return "READ_CARD_READER_SESSION_ID";
        case 34:
            return "READ_CARD_BASE_INFO";
        case 35:
            return "READ_CARD_LICENSE";
        case 36:
            return "READ_CARD_ENCRYPT_INFO";
        default:
            return null;
        }
    }

    private final class UartServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            String address;
            synchronized (UartConnector.this) {
                binding = false;
                if (!(service instanceof UartService.LocalBinder)) {
                    Logger.log("读卡器连接", "蓝牙服务绑定失败:" + service);
                    return;
                }
                uartService = ((UartService.LocalBinder) service).getService();
                address = pendingAddress;
                pendingAddress = null;
            }
            Logger.log("读卡器连接", "蓝牙服务已绑定，连接 " + address);
            if (address != null) {
                uartService.connect(address);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (UartConnector.this) {
                binding = false;
                uartService = null;
            }
            Logger.log("读卡器连接", "蓝牙服务已断开");
        }
    }

    private static final class UartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            EventDispatcher dispatcher = EventDispatcher.getInstance();
            if (UartService.ACTION_GATT_CONNECTED.equals(action)) {
                dispatcher.post("ACTION_GATT_CONNECTION", intent.getStringExtra(UartService.EXTRA_ADDRESS));
            } else if (UartService.ACTION_GATT_DISCONNECTED.equals(action)) {
                dispatcher.post("ACTION_GATT_DISCONNECTION", intent.getStringExtra(UartService.EXTRA_ADDRESS));
            } else if (UartService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                Logger.log("读卡器连接", "UART 服务已就绪");
            } else if (UartService.ACTION_DATA_AVAILABLE.equals(action)) {
                byte[] bytes = intent.getByteArrayExtra(UartService.EXTRA_DATA);
                CardReader reply = CardReader.parse(bytes);
                if (reply == null) {
                    Logger.log("读卡器", "无法解析的回复:" + HexUtil.toHexString(bytes, true));
                    return;
                }
                String event = replyEvent(reply.command.byteValue());
                if (event == null) {
                    Logger.log("读卡器", "未知指令的回复:" + reply.command);
                    return;
                }
                dispatcher.post(event, reply);
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON) {
                    dispatcher.post("BLUETOOTH_STATE_ON", Integer.valueOf(state));
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    dispatcher.post("BLUETOOTH_STATE_OFF", Integer.valueOf(state));
                }
            }
        }
    }
}
