/*
 * Builds the parameters for each server call and hands them to HttpApi, which sends them
 * asynchronously. Replies go to ResponseDispatcher, not back to these methods, so none of them
 * returns a result. Most calls read the user's session id and a re-encrypted cookie from
 * SessionManager and the card session from DeviceInfoStore, so a session must already be restored
 * or saved. The license and command methods instead go to the card reader through CardReader,
 * either directly or through LicenseSendThread.
 */
package com.callatix.smartfurniture.app.manager;

import android.content.Context;
import android.util.Base64;

import com.callatix.smartfurniture.app.AppManager;
import com.callatix.smartfurniture.reader.CardReader;
import com.callatix.smartfurniture.session.HttpApi;
import com.callatix.smartfurniture.util.AppVersionUtil;
import com.callatix.smartfurniture.util.CodecUtil;
import com.callatix.smartfurniture.util.CryptoUtil;
import com.callatix.smartfurniture.util.DeviceUtil;
import com.callatix.smartfurniture.util.HexUtil;
import com.callatix.smartfurniture.util.Logger;
import com.loopj.android.http.RequestParams;

public class ServerApi {
    /**
     * Created lazily by getInstance. The public constructor still allows more instances, but each
     * one binds to the same SessionManager and DeviceInfoStore singletons.
     */
    private static ServerApi instance;

    private SessionManager session;
    private DeviceInfoStore device;

    /**
     * Both values go into request signatures: authorize uses key+uid+secret and login uses
     * token+username+password+secret.
     */
    private String appKey = "aaa";
    private String appSecret = "aaa";

    public static ServerApi getInstance() {
        if (instance==null) {
            instance = new ServerApi();
        }
        return instance;
    }

    public ServerApi() {
        session = SessionManager.getInstance();
        device = DeviceInfoStore.getInstance();
    }

    public void authorize(Context context) {
        RequestParams params = new RequestParams();

        String uid = DeviceUtil.getDeviceId(context);
        // sign is the CodecUtil digest of appKey, device id and appSecret joined in that order.
        // Changing the order or any of the parts changes every signature.
        String sign = CodecUtil.digest(appKey + uid + appSecret);
        params.put("key", appKey);
        params.put("uid", uid);
        params.put("sign", sign);

        HttpApi.post("/authorize", params);
    }

    /**
     * Decodes both Base64 strings and returns as soon as the thread is started, before anything is
     * sent. For an odd length the second half gets the extra byte: 7 bytes give buf1 bytes 0..2
     * and buf2 bytes 3..6. Empty content gives two empty halves.
     */
    public void sendLicenseInChunks(Byte command, String fcontentBase64, String viKeyBase64) {
        byte[] content = Base64.decode(fcontentBase64, Base64.DEFAULT);
        byte[] viKey = Base64.decode(viKeyBase64, Base64.DEFAULT);

        // The content is split into two halves that are sent as separate packets
        byte[] buf1 = new byte[content.length/2];
        System.arraycopy(content, 0, buf1, 0, content.length/2);
        byte[] buf2 = new byte[content.length - content.length/2];
        System.arraycopy(content, content.length/2, buf2, 0, buf2.length);

        new LicenseSendThread(buf1, buf2, viKey, command).start();
    }

    /**
     * Sends one packet synchronously on the caller's thread. With null data, CardReader keeps
     * whatever data it was constructed with, and type is never set here.
     */
    public void sendCommand(Byte command, byte[] data) {
        CardReader cardReader = new CardReader();
        if (data!=null) {
            cardReader.data = data;
        }
        cardReader.command = command;
        cardReader.send();
    }

    public void requestProductInfo(String uid) {
        String token = session.getUser().getUserSessionId();
        String cardSession = device.getDeviceInfo().getCardSession();
        String cookie = session.getCookieValue();

        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("cardsession", cardSession);
        params.put("cookie", cookie);
        params.put("uid", uid);

        HttpApi.post("/product/info", params);
    }

    public void login(String username, String password) {
        // login signs with the stored TokenInfo token, not with the user session id that the tag
        // and card calls send.
        String token = session.getToken().getToken();
        // The password is encoded, converted to hex, then encoded again. The sign below covers
        // token, username, this encoded password and appSecret, in that order.
        String passCrypted = CodecUtil.encode(HexUtil.toHexString(CodecUtil.encode(password)));

        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("userName", username);
        params.put("password", passCrypted);
        params.put("loginIp", "");
        params.put("sign", CodecUtil.digest(token + username + passCrypted + appSecret));

        HttpApi.post("/login", params);
    }

    /**
     * baseAuth, licenseAuth and dataAuth share one shape: session id, card session and cookie plus
     * the given bytes in Base64, sent as a PUT. They differ only in the path and in the parameter
     * name used for the bytes.
     */
    public void baseAuth(byte[] license) {
        String token = session.getUser().getUserSessionId();
        String cardSession = device.getDeviceInfo().getCardSession();
        String cookie = session.getCookieValue();
        String cardRandom = Base64.encodeToString(license, Base64.DEFAULT);
        Logger.log("标签基本认证", "cardsession:" + cardSession + "___license:" + HexUtil.toHexString(license, true));

        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("cardsession", cardSession);
        params.put("license", cardRandom);
        params.put("cookie", cookie);

        HttpApi.put("/tag/baseAuth", params);
    }

    public void licenseAuth(byte[] license2) {
        String token = session.getUser().getUserSessionId();
        String cardSession = device.getDeviceInfo().getCardSession();
        String cookie = session.getCookieValue();
        String cardRandom = Base64.encodeToString(license2, Base64.DEFAULT);
        Logger.log("标签授权数据认证", "获取读license2指令:cardsession:" + cardSession + "__cardRandom:" + HexUtil.toHexString(license2, true));

        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("cardsession", cardSession);
        // The bytes passed in as license2 are sent under cardRandom, while dataAuth sends its
        // bytes under license2.
        params.put("cardRandom", cardRandom);
        params.put("cookie", cookie);

        HttpApi.put("/tag/lincense2Auth", params);
    }

    public void dataAuth(byte[] authData) {
        String token = session.getUser().getUserSessionId();
        String cardSession = device.getDeviceInfo().getCardSession();
        String cookie = session.getCookieValue();
        String authDataBase64 = Base64.encodeToString(authData, Base64.DEFAULT);
        Logger.log("标签授权数据认证", "cardsession:" + cardSession + "___license:" + HexUtil.toHexString(authData, true));

        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("cardsession", cardSession);
        params.put("license2", authDataBase64);
        params.put("cookie", cookie);

        HttpApi.put("/tag/dataAuth", params);
    }

    /**
     * Two crypto steps. First, the device MAC as hex is encoded into a key that CryptoUtil.crypt
     * applies to authData with keyIndex. That result is then encrypted with derivePassword before
     * Base64 encoding. Unlike the tag calls, no card session is sent.
     */
    public void cardAuth(byte[] authData, int keyIndex) {
        String key = CodecUtil.encode(HexUtil.toHexString(device.deviceInfo.getMac()));
        byte[] license = CryptoUtil.crypt(key, authData, keyIndex);

        String token = session.getUser().getUserSessionId();
        String cookie = session.getCookieValue();
        String derivedPassword = session.derivePassword();
        String licenseBase64 = Base64.encodeToString(CryptoUtil.encrypt(derivedPassword, license), Base64.DEFAULT);
        Logger.log("读卡器认证", "license:" + HexUtil.toHexString(license, true));

        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("cookie", cookie);
        params.put("license", licenseBase64);

        HttpApi.put("/card/auth", params);
    }

    /**
     * SessionManager.logout calls this before clearing its user, so userId is still the logged-out
     * user's. The parameters are built synchronously here.
     */
    public void logoff() {
        // Goes through getInstance instead of the cached session field; both are the same object
        // unless SessionManager was constructed directly.
        String token = SessionManager.getInstance().getToken().getToken();
        int userId = session.getUser().getUserId();

        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("userId", userId);

        HttpApi.post("/loginOff", params);
    }

    public void checkVersion() {
        String version = AppVersionUtil.getVersionName(AppManager.getContext());

        RequestParams params = new RequestParams();
        // type is the fixed value 1 and is sent with the installed version name.
        params.put("type", 1);
        params.put("version", version);

        HttpApi.post("/checkversion", params);
    }

    public void saveAccount(String username, String password) {
        String token = session.getToken().getToken();
        int userId = session.getUser().getUserId();
        // Unlike login, the password is encoded only once, without hex conversion or a second
        // encode, and no sign is added.
        String passwordEncoded = CodecUtil.encode(password);

        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("userId", userId);
        params.put("account", username);
        params.put("password", passwordEncoded);

        HttpApi.put("/user/saveAccount", params);
    }
}
