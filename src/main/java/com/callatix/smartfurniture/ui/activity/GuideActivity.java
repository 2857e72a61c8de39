/*
 * Startup screen that makes sure Bluetooth is usable before moving on to LoginActivity. With no
 * adapter it finishes at once. With Bluetooth disabled it asks the system to enable it and waits
 * for onActivityResult. With Bluetooth already on, or once the user enables it, initData navigates
 * to the login screen, so the login screen is reached only with Bluetooth on.
 */
package com.callatix.smartfurniture.ui.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;

import com.callatix.smartfurniture.R;
import com.callatix.smartfurniture.util.ActivityNavigator;
import com.callatix.smartfurniture.util.Logger;

/**
 * 启动引导界面
 */
public class GuideActivity extends BaseActivity {

    /**
     * Must match the request code passed to startActivityForResult so onActivityResult can
     * recognise the reply.
     */
    private static final int REQUEST_ENABLE_BT=1;  //开启蓝牙的请求码

    private BluetoothAdapter bluetoothAdapter; //蓝牙连接适配器
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        initBluetooth();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only REQUEST_ENABLE_BT is handled; results for any other request code are ignored.
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                // RESULT_OK means the user agreed and Bluetooth is now on. Any other result,
                // including a cancel, closes this screen.
                if (resultCode == RESULT_OK) {
                    Logger.info("蓝牙已打开");
                    //蓝牙打开则进入登陆界面
                    initData();
                } else {
                    Logger.info("蓝牙打开失败");
                    //蓝牙打开失败则关闭
                    finish();
                }
        }
    }

    private void initBluetooth() {
        //判断蓝牙是否可用
        //Initializes Bluetooth adapter.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on devices without Bluetooth, and this app does not
        // continue without it.
        if (bluetoothAdapter == null) {
            Logger.info("蓝牙不可用");
            finish();
            return;
        } else {
            if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            } else {
                initData();
            }
        }
    }

    private void initData() {
        // Opens LoginActivity with no extras; 600L and false are passed through unchanged to
        // ActivityNavigator.
        ActivityNavigator.navigate(this, LoginActivity.class, null, 600L, false);
    }
}
