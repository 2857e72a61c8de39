/*
 * Connects the phone to a card reader through UartService and relays what the service reports.
 * connect registers one receiver for the system Bluetooth on/off broadcast and for the service's
 * local broadcasts. It then either asks an already bound service to connect, or stores the address
 * and binds, in which case onServiceConnected connects. UartReceiver parses data packets with
 * CardReader.parse and posts each one as an event named from its command byte, and connection
 * changes and Bluetooth on/off also become events. uartService is static so CardReader.send can
 * write through it.
 */
package com.callatix.smartfurniture.app.manager;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.callatix.smartfurniture.reader.CardReader;
import com.callatix.smartfurniture.util.EventDispatcher;

/**
 * 读卡器连接管理：绑定 UartService 并连接读卡器，把服务的广播和手机蓝牙开关转为 EventDispatcher 事件。
 */
public class UartConnector {
    private static UartConnector instance;

    public static BroadcastReceiver receiver;
    public static UartService uartService;

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Uses the address saved by connect before binding; a second connect made before
            // binding completes overwrites it, so the latest address wins.
            uartService = ((UartService.LocalBinder) service).getService();
            uartService.connect(address);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so the next connect binds again and CardReader.send stops writing.
            uartService = null;
        }
    };

    // 服务绑定后要连接的读卡器地址
    private String address;

    public static UartConnector getInstance() {
        if (instance == null) {
            instance = new UartConnector();
        }
        return instance;
    }

    // 连接读卡器：服务未绑定时先绑定，绑定后连接 address
    public void connect(String address, Context ctx) {
        // The receiver is static and created once, so the system broadcast is registered only on
        // the first connect.
        if (receiver == null) {
            receiver = new UartReceiver();
            // 手机蓝牙开关是系统广播，登记一次
            ctx.getApplicationContext().registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
        // 本地广播先注销再登记，不重复接收
        IntentFilter filter = new IntentFilter(UartService.ACTION_GATT_CONNECTED);
        filter.addAction(UartService.ACTION_GATT_DISCONNECTED);
        filter.addAction(UartService.ACTION_DATA_AVAILABLE);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(ctx);
        broadcasts.unregisterReceiver(receiver);
        broadcasts.registerReceiver(receiver, filter);
        if (uartService != null) {
            uartService.connect(address);
        } else {
            this.address = address;
            // BIND_AUTO_CREATE starts the service if needed. The connection callback arrives later
            // on the main thread, which is why the address must be stored before this call.
            ctx.bindService(new Intent(ctx, UartService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private static final class UartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            EventDispatcher dispatcher = EventDispatcher.getInstance();
            if (UartService.ACTION_GATT_CONNECTED.equals(action)) {
                dispatcher.post("ACTION_GATT_CONNECTION", null);
            } else if (UartService.ACTION_GATT_DISCONNECTED.equals(action)) {
                dispatcher.post("ACTION_GATT_DISCONNECTION", null);
            } else if (UartService.ACTION_DATA_AVAILABLE.equals(action)) {
                // 读卡器回复的指令 -> 事件；无法解析的包丢弃
                CardReader reply = CardReader.parse(intent.getByteArrayExtra(UartService.EXTRA_DATA));
                if (reply != null) {
                    dispatcher.post(replyEvent(reply.command), reply);
                }
            } else {
                // ERROR is the default when the extra is missing, and it matches neither branch
                // below; intermediate states such as turning on also post nothing.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON) {
                    dispatcher.post("BLUETOOTH_STATE_ON", state);
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    dispatcher.post("BLUETOOTH_STATE_OFF", state);
                }
            }
        }

        /**
         * Maps a reply's command byte to the event name that screens register for; any command not
         * listed gives null.
         */
        private static String replyEvent(byte command) {
            switch (command) {
            case 102: return "READ_CARD_READER_LICENSE";
            case 97: return "DECRYPT_HTTP_DATA";
            case 96: return "READ_CARD_READER_SESSION_ID";
            case 34: return "READ_CARD_BASE_INFO";
            case 35: return "READ_CARD_LICENSE";
            case 36: return "READ_CARD_ENCRYPT_INFO";
            default: return null;
            }
        }
    }
}
