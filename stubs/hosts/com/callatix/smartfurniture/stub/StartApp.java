package com.callatix.smartfurniture.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.callatix.smartfurniture.stub.server.FurnitureServer;
import com.callatix.smartfurniture.ui.activity.GuideActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command's launcher (not a test): runs the app in its host, Robolectric. It starts the server
 * stand-in, creates the application from the manifest, turns Bluetooth on, launches GuideActivity and
 * follows it to the login screen, printing the app's log to the console.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        FurnitureServer.start();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Activity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent next = shadowOf(guide).getNextStartedActivity();
        System.out.println("GuideActivity started " + next.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        System.out.println("login screen created: " + login.getClass().getName());
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        FurnitureServer.stop();
    }
}
