/*
 * Robolectric tests for the main screen's reader connection, reader matching and tag check, driven
 * by CardReaderDevice. That device answers the app's scans and written packets and records each
 * command number. Every test signs in, optionally blanks the stored reader address, builds
 * MainActivity and then pumps the reader until the expected status shows. The expected command
 * lists pin the protocol order: 102, then 97 four times, 96, then 34 for the tag, with 35 and 36
 * when the tag is accepted. tearDown destroys the activity that open built.
 */
package com.callatix.smartfurniture.ui.activity;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.callatix.smartfurniture.AppTestSupport;
import com.callatix.smartfurniture.R;
import com.callatix.smartfurniture.database.DeviceInfo;
import com.callatix.smartfurniture.stub.reader.CardReaderDevice;
import com.callatix.smartfurniture.util.HexUtil;
import com.callatix.smartfurniture.util.PreferenceStore;

import java.time.Duration;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private CardReaderDevice reader;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        reader = CardReaderDevice.load();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private void open(boolean bound) throws Exception {
        Intent intent = AppTestSupport.signIn("zhangsan", "123456");
        // An empty deviceAddress makes the screen treat the reader as unbound.
        if (!bound) {
            PreferenceStore.putString(RuntimeEnvironment.getApplication(), "deviceAddress", "");
        }
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = controller.get();
    }

    /** Opens the main screen with the reader on and waits until the tag check started (34 written). */
    private void matched() throws Exception {
        open(true);
        assertTrue(reader.connect(5000));
        // The wait is bounded at 30 s for the whole matching exchange, while pumpUntil answers
        // each packet as it is written.
        assertTrue(reader.pumpUntil(() -> reader.commands.contains(34), 30000));
    }

    private String shown(int panel, int text) {
        boolean visible = main.findViewById(panel).getVisibility() == View.VISIBLE;
        // A hidden panel reads as empty, so a text check fails both when the text differs and when
        // its panel is not shown.
        return visible ? ((TextView) main.findViewById(text)).getText().toString() : "";
    }

    private String failure() {
        return shown(R.id.ll_check_fail, R.id.tv_check_fail);
    }

    private String checking() {
        return shown(R.id.ll_checking, R.id.tv_checking);
    }

    private Set<BluetoothAdapter.LeScanCallback> scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks();
    }

    private void awaitFailure(String text, long ms) throws Exception {
        // The pump's result is ignored; the assertion that follows reports the actual text if the
        // wait timed out.
        reader.pumpUntil(() -> failure().equals(text), ms);
        assertEquals(text, failure());
    }

    private String productPageUid() throws Exception {
        // Waits for the tag check to start the product page, then consumes that intent, so a later
        // call waits for the next one.
        reader.pumpUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 20000);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(FurnitureInfoActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("uid");
    }

    private void bluetooth(int state) {
        // Broadcasts the adapter state as the system would, then runs the looper so the screen's
        // receiver handles it before the next assertion.
        main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void noBoundReaderShowsUnboundPageWithoutScan() throws Exception {
        open(false);
        // When the reader is unbound, the failure panel says so and no LE scan is registered.
        assertEquals("未绑定读卡器", failure());
        assertTrue(scans().isEmpty());
    }

    @Test
    public void droppedReaderIsRescannedAndTimesOutUntilItReturns() throws Exception {
        open(true);
        assertEquals("连接中", checking());
        assertTrue(reader.connect(5000));
        assertEquals("匹配中", checking());
        // Once the reader is connected, the scan has been stopped.
        assertTrue(scans().isEmpty());
        reader.drop();
        // The drop restarts scanning; after ten seconds of looper time without a reconnect, the
        // reader-off failure shows.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(scans().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("读卡器没有开启\n请打开读卡器", failure());
        assertTrue(reader.connect(5000));
        assertEquals("匹配中", checking());
    }

    @Test
    public void phoneBluetoothOffShowsPageAndOnRescansAfter4s() throws Exception {
        open(true);
        assertTrue(reader.connect(5000));
        // The phone's Bluetooth goes off before the link drops, so the failure names the phone's
        // Bluetooth rather than the reader.
        bluetooth(BluetoothAdapter.STATE_OFF);
        reader.drop();
        assertEquals("手机蓝牙没有开启\n请打开手机蓝牙", failure());
        bluetooth(BluetoothAdapter.STATE_ON);
        // Connecting shows at once but no scan is registered yet; connect(8000) keeps advertising
        // past the delay until the app opens a gatt.
        assertEquals("连接中", checking());
        assertTrue(scans().isEmpty());
        assertTrue(reader.connect(8000));
        assertEquals("匹配中", checking());
    }

    @Test
    public void matchingStoresTheDecryptedCardSession() throws Exception {
        matched();
        // 102 reads the license, four 97 packets send the session to the reader, 96 reads it back,
        // and 34 starts the tag check.
        assertEquals(asList(102, 97, 97, 97, 97, 96, 34), reader.commands);
        DeviceInfo stored = DataSupport.findFirst(DeviceInfo.class);
        // The stored device info belongs to the signed-in user, whose id is 7.
        assertEquals(7, stored.getUserId());
        assertFalse(stored.getCardSession().isEmpty());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_check_success).getVisibility());
    }

    @Test
    public void refusedMatchingShowsFailureAndRetryResends102() throws Exception {
        byte[] own = reader.license;
        reader.license = HexUtil.toBytes("0a3cb346fe652597752b31a9c78269ec");// "READER-0002": unknown to the server
        open(true);
        assertTrue(reader.connect(5000));
        awaitFailure("读卡器匹配失败", 15000);
        reader.license = own;
        // Retry starts over from 102, so the list holds 102 twice and then the full exchange.
        main.findViewById(R.id.btn_check_fail).performClick();
        assertTrue(reader.pumpUntil(() -> reader.commands.contains(34), 20000));
        assertEquals(asList(102, 102, 97, 97, 97, 97, 96, 34), reader.commands);
    }

    @Test
    public void checkedTagOpensItsProductPage() throws Exception {
        reader.layTag("A");
        matched();
        // For tag A, the check runs 34, 35 and 36 and then opens the product page for uid A0001.
        assertEquals("A0001", productPageUid());
        assertEquals(asList(102, 97, 97, 97, 97, 96, 34, 35, 36), reader.commands);
    }

    @Test
    public void tagRefusedByReaderIsUnauthorized() throws Exception {
        reader.layTag("C");
        matched();
        // A tag the reader itself refuses ends on the unauthorized message.
        awaitFailure("此标签未经授权！", 5000);
    }

    @Test
    public void refusedTagStepShowsFailureAndRetryResends96() throws Exception {
        reader.layTag("A");
        matched();
        reader.layTag("B");// swapped after 34: the server refuses B's license2 for tag A
        awaitFailure("校验电子标签失败", 10000);
        main.findViewById(R.id.btn_check_fail).performClick();
        awaitFailure("此标签没有内容！", 15000);
        // Retry resends 96 rather than 102. B's own base and license2 then pass, so the check
        // reaches 36 and ends on the no-content message.
        assertEquals(asList(102, 97, 97, 97, 97, 96, 34, 35, 96, 34, 35, 36), reader.commands);
    }

    @Test
    public void backFromProductPageRechecksTagAfter3s() throws Exception {
        reader.layTag("A");
        matched();
        productPageUid();
        reader.forgetSession();// 34 is answered 5101: matching again
        reader.commands.clear();
        // tagAuth is the action the product page sends back. Nothing is written for 2.5 s, then
        // the tag is checked again.
        controller.newIntent(new Intent().putExtra("action", "tagAuth"));
        assertFalse(reader.pumpUntil(() -> !reader.commands.isEmpty(), 2500));
        assertEquals("A0001", productPageUid());
        // The first 34 is answered 5101, which sends the screen back to matching from 102 before
        // the tag is checked again.
        assertEquals(asList(34, 102, 97, 97, 97, 97, 96, 34, 35, 36), reader.commands);
    }
}
