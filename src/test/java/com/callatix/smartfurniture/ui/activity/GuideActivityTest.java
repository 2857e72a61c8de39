/*
 * Robolectric tests for the start screen's Bluetooth gate. With the adapter enabled, the screen
 * moves on to LoginActivity after a delay; when the system's enable request is cancelled, it
 * finishes itself.
 */
package com.callatix.smartfurniture.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.callatix.smartfurniture.AppTestSupport;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
    }

    @Test
    public void bluetoothOnOpensLoginAfterDelay() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // The login screen is started from a delayed task, so looper time must move forward, here
        // 600 ms, before the intent exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void refusedBluetoothClosesGuide() {
        // Bluetooth is not enabled after reset, so the guide asks the system to enable it with a
        // request for result.
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        Intent request = shadowOf(guide).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // Answering that request with RESULT_CANCELED plays the user refusing, and the guide then
        // finishes.
        shadowOf(guide).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(guide.isFinishing());
    }
}
