/*
 * Robolectric test helpers. reset clears the static state of the app's singletons and the
 * LocalBroadcastManager instance, and sets an ANDROID_ID. idleUntil drives the main looper while
 * waiting for work from other threads. signIn starts FurnitureServer, enables Bluetooth, fills and
 * submits the login form, and returns the intent of the next screen.
 */
package com.callatix.smartfurniture;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import com.callatix.smartfurniture.stub.server.FurnitureServer;
import com.callatix.smartfurniture.ui.activity.LoginActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric keeps static fields between tests: clear the app's singletons and static screen state, and give
 * the device the ANDROID_ID that /authorize signs (Robolectric has none).
 */
public final class AppTestSupport {
    /**
     * Class names relative to the app package. Each listed class has every static, non-final
     * reference field nulled, so its singleton is rebuilt on first use.
     */
    private static final String[] CLASSES = {
        "app.manager.ServerApi", "app.manager.SessionManager", "app.manager.DeviceInfoStore",
        "app.manager.ResponseDispatcher", "app.manager.ProductFileUrls", "app.manager.UartConnector",
        "util.EventDispatcher", "util.LoadingDialog", "util.Analytics"};

    public static void reset() throws Exception {
        // DeviceUtil.getDeviceId reads this value, so every test sees the same non-empty id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "robolectric-device");
        for (String name : CLASSES) {
            clear(Class.forName("com.callatix.smartfurniture." + name));
        }
        // only its instance: Robolectric strips final from its fields, so clear() would null its lock too
        Field broadcasts = Class.forName("android.support.v4.content.LocalBroadcastManager").getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    private static void clear(Class<?> type) throws Exception {
        for (Field field : type.getDeclaredFields()) {
            int mod = field.getModifiers();
            // Skips final fields, such as EventDispatcher's handler and list, and primitives,
            // which cannot hold null. Primitive counters like Analytics.clicks therefore keep
            // their values across tests.
            if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !field.getType().isPrimitive()) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
    }

    /** Runs the main looper in real time until the condition holds (the HTTP answers come from other threads). */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // Checks the condition before each pass and sleeps 10 ms between passes; reaching
        // timeoutMs ends the loop without failing.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle runs tasks queued by the work that met the condition, or left over at
        // timeout.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in on the login screen against the server stand-in; returns the screen it opened. */
    public static Intent signIn(String account, String password) throws Exception {
        FurnitureServer.start();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_account)).setText(account);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        // Waits up to 10 s for the login flow to start an activity. peek leaves the intent queued
        // for the get below.
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null, 10000);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertTrue("no screen after sign-in", next != null);
        return next;
    }
}
