/*
 * Robolectric tests for sign-in, the upgrade prompt, account setup, session restore and logout,
 * run against FurnitureServer, which is started before and stopped after each test. Most checks
 * match fragments of the app's log through ShadowLog, because the log is the only trace of server
 * replies and download progress. The helpers fill the account and password fields and press the
 * screen's button, read the tip line, and open a login screen whose upgrade dialog is answered
 * with a chosen button. Bluetooth is switched on for every test; only refusedSignIns turns it off.
 */
package com.callatix.smartfurniture.ui.activity;

import static com.callatix.smartfurniture.AppTestSupport.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.*;

import com.callatix.smartfurniture.R;
import com.callatix.smartfurniture.app.manager.*;
import com.callatix.smartfurniture.bean.*;
import com.callatix.smartfurniture.database.*;
import com.callatix.smartfurniture.stub.server.FurnitureServer;
import com.callatix.smartfurniture.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Reader address expected to be stored, in preferences and in the device info, after the first
     * account signs in.
     */
    private static final String MAC = "00:11:22:33:AA:BB";
    /**
     * Last CARD_AUTH payload, set by answered and read only by restartRestoresSession.
     */
    private BaseBean<?> answer;

    @Before
    public void setUp() throws Exception {
        reset();
        FurnitureServer.start();
        bluetooth(true);
    }

    @After
    public void tearDown() {
        FurnitureServer.stop();  // the next start() reloads changed data
    }

    @Test
    public void olderAppIsOfferedUpgrade() throws Exception {
        // With the server's default version, the reply logs flag 0 and no upgrade dialog appears.
        var current = Robolectric.buildActivity(LoginActivity.class).setup();
        idleUntil(() -> logged("\"flag\":0"), 5000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The first screen is destroyed before upgradeChoice raises the server version and opens a
        // second one.
        current.destroy();
        Activity login = upgradeChoice(AlertDialog.BUTTON_NEGATIVE);  // 我知道了
        // A condition that never holds just idles for 300 ms, giving any download time to log
        // before the check.
        idleUntil(() -> false, 300);
        assertTrue(logged("点击次数") && !logged("文件下载"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void upgradeInstallsNoUnsignedDownload() throws Exception {
        Activity login = upgradeChoice(AlertDialog.BUTTON_POSITIVE);  // 升级
        // The download completes, logging progress 100 and success, yet the final step logs a
        // failure and no activity is started for the file.
        idleUntil(() -> logged("文件下载: 文件下载失败"), 10000);
        assertTrue(logged("progress：100") && logged("文件下载成功") && logged("文件下载: 文件下载失败"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void failedDownloadClosesProgress() throws Exception {
        FurnitureServer.setDownLoadUrl("http://server.example:10008/download/missing.apk");  // answers 404
        upgradeChoice(AlertDialog.BUTTON_POSITIVE);
        idleUntil(() -> logged("文件下载: 文件下载失败"), 10000);
        assertTrue(logged("progress：100") && !logged("文件下载成功"));
        // The latest dialog is the download progress dialog, and it must be dismissed after the
        // failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void refusedSignIns() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Empty account is checked before empty password, and each tip is already set when the
        // click returns, with no idling.
        assertEquals("请输入账号", tip(fill(login, "", "123456")));
        assertEquals("请输入密码", tip(fill(login, "zhangsan", "")));
        // With Bluetooth off, the click must not reach the server: a full second passes with no
        // token in the log.
        bluetooth(false);
        fill(login, "zhangsan", "123456");
        idleUntil(() -> logged("token"), 1000);
        assertFalse(logged("token"));
        bluetooth(true);
        // A wrong password is refused by the server, so that tip arrives asynchronously and the
        // screen does not move on.
        fill(login, "zhangsan", "000000");
        idleUntil(() -> !tip(login).isEmpty(), 5000);
        assertEquals("账号或密码错误", tip(login));
        assertNull(shadowOf(login).getNextStartedActivity());
        // A new login screen pre-fills the last account name typed, even after a failed sign-in.
        assertEquals("zhangsan", text(Robolectric.buildActivity(LoginActivity.class).setup().get(), R.id.et_account));
    }

    @Test
    public void signInKeepsTokenAndReader() throws Exception {
        assertOpens(MainActivity.class, signIn("zhangsan", "123456"));
        // The token held in memory equals the first stored TokenInfo row, so it was persisted.
        assertEquals(DataSupport.findFirst(TokenInfo.class).getToken(), SessionManager.getInstance().getToken().getToken());
        assertEquals(MAC, PreferenceStore.getString(RuntimeEnvironment.getApplication(), "deviceAddress", ""));
        assertEquals(MAC, DeviceInfoStore.getInstance().getDeviceInfo().getMac());
    }

    @Test
    public void userWithoutNameSetsUpAccount() throws Exception {
        // This account is sent to AlterAccountInfoActivity instead of the main screen, using the
        // same intent the login screen started.
        Intent next = signIn("lisi", "654321");
        assertOpens(AlterAccountInfoActivity.class, next);
        Activity setup = Robolectric.buildActivity(AlterAccountInfoActivity.class, next).setup().get();
        assertEquals("请输入账号", tip(fill(setup, "", "abc")));
        assertEquals("请输入密码", tip(fill(setup, "lisi2", "")));
        // Renaming to an account that already exists is refused by the server.
        fill(setup, "zhangsan", "abc");
        idleUntil(() -> !tip(setup).isEmpty(), 5000);
        assertEquals("账号已存在", tip(setup));
        fill(setup, "lisi2", "abc");
        idleUntil(() -> shadowOf(setup).peekNextStartedActivity() != null, 5000);
        assertOpens(MainActivity.class, shadowOf(setup).getNextStartedActivity());
        // Signing in with the new name and password succeeds, showing that the change reached the
        // server.
        assertOpens(MainActivity.class, signIn("lisi2", "abc"));
    }

    @Test
    public void restartRestoresSession() throws Exception {
        signIn("zhangsan", "123456");
        // A SessionManager built anew from storage must match the live one in session id, token
        // and cookie.
        SessionManager live = SessionManager.getInstance(), restored = new SessionManager();
        assertEquals(live.getUser().getUserSessionId(), restored.getUser().getUserSessionId());
        assertEquals(live.getToken().getToken(), restored.getToken().getToken());
        assertEquals(live.getCookieValue(), restored.getCookieValue());
        // Builds the reader auth request the way the app does. The key is derived from the encoded
        // hex form of MAC, and the key at index 3 of it encrypts the license text, sent with key
        // index 3. An OK answer shows the restored session is accepted.
        byte[] key = CodecUtil.deriveKey(CodecUtil.encode(HexUtil.toHexString(MAC)).getBytes(UTF_8));
        EventDispatcher.getInstance().register(this, "CARD_AUTH", "answered");
        ServerApi.getInstance().cardAuth(CryptoUtil.encrypt(CryptoUtil.keyAt(key, 3), "READER-0001".getBytes(UTF_8)), 3);
        idleUntil(() -> answer != null, 5000);
        assertEquals(BaseBean.OK, answer.mode());
    }

    @Test
    public void backOnMainScreenLogsOut() throws Exception {
        for (int i = 0; i < 2; i++) {  // the second time as the stored user
            var main = Robolectric.buildActivity(MainActivity.class, signIn("zhangsan", "123456")).setup();
            main.get().onBackPressed();
            confirmLogout(main.get());
            main.destroy();
        }
    }

    @Test
    public void productPageNavButtonLogsOut() throws Exception {
        signIn("zhangsan", "123456");
        Activity product = Robolectric.buildActivity(FurnitureInfoActivity.class).setup().get();
        // The product page's top-right button leads to the same logout confirmation as back on the
        // main screen.
        product.findViewById(R.id.iv_top_right_button).performClick();
        confirmLogout(product);
    }

    /**
     * Receives CARD_AUTH by the name registered in restartRestoresSession.
     */
    private void answered(Notification n) {
        answer = (BaseBean<?>) n.arg;
    }

    /** the server accepts /loginOff only with the signed-in token and user id */
    private static void confirmLogout(Activity screen) throws Exception {
        String accepted = "返回内容:{\"code\":1,\"error\":\"\"}";
        // The log is cleared first, so a success line from an earlier logout in the same test
        // cannot satisfy this wait.
        ShadowLog.clear();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> logged(accepted), 5000);
        assertTrue(logged(accepted));
        // The default ? makes this check fail if the key is missing: logout must leave an empty
        // userId stored, not remove it.
        assertEquals("", PreferenceStore.getString(screen, "userId", "?"));
        assertOpens(LoginActivity.class, shadowOf(screen).getNextStartedActivity());
    }

    private static Activity upgradeChoice(int button) throws Exception {
        // Raising the server's latest version makes the new login screen show the upgrade dialog.
        FurnitureServer.setLatestVersion("2.0");
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        return login;
    }

    private static Activity fill(Activity screen, String account, String password) {
        ((EditText) screen.findViewById(R.id.et_account)).setText(account);
        ((EditText) screen.findViewById(R.id.et_password)).setText(password);
        // The same helper serves the account setup screen, whose button is btn_save; any screen
        // other than LoginActivity is expected to have it.
        screen.findViewById(screen instanceof LoginActivity ? R.id.btn_login : R.id.btn_save).performClick();
        return screen;
    }

    private static void bluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    private static String tip(Activity screen) {
        return text(screen, R.id.tv_tip);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean logged(String text) {
        // Substring match over every message logged since the last clear, whatever its tag.
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(text));
    }

    private static void assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }
}
