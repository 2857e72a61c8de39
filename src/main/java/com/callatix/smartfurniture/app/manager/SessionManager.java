/*
 * Keeps the current user and token in memory, backed by LitePal UserInfo and TokenInfo rows and by
 * a preference that holds the last user id. The first getInstance call restores the session: a
 * stored id loads that user row and the first token row, otherwise blank objects are used.
 * saveUser and saveToken write to both the database and memory. getCookieValue and derivePassword
 * combine the password preference with the user's encrypted fields to produce values that
 * ServerApi sends.
 */
package com.callatix.smartfurniture.app.manager;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Base64;

import com.callatix.smartfurniture.app.AppManager;
import com.callatix.smartfurniture.database.DeviceInfo;
import com.callatix.smartfurniture.database.TokenInfo;
import com.callatix.smartfurniture.database.UserInfo;
import com.callatix.smartfurniture.util.CodecUtil;
import com.callatix.smartfurniture.util.CryptoUtil;
import com.callatix.smartfurniture.util.HexUtil;
import com.callatix.smartfurniture.util.Logger;
import com.callatix.smartfurniture.util.PreferenceStore;

import java.util.List;

import org.litepal.crud.DataSupport;

public class SessionManager {
    private static SessionManager instance;

    private UserInfo user;
    private TokenInfo token;

    public SessionManager() {
        restoreSession();
    }

    public static SessionManager getInstance() {
        if(instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    private void restoreSession() {
        String lastLoginUser = PreferenceStore.getString(AppManager.getContext(), "userId", "");
        Logger.log("上一次登录的用户id:", lastLoginUser);
        if (!TextUtils.isEmpty(lastLoginUser)) {
            // If the preference outlives the user row, user becomes null and getUser hands out a
            // fresh blank UserInfo on every call.
            this.user = findUserById(lastLoginUser);
            this.token = findToken();
        } else {
            this.user = new UserInfo();
            this.token = new TokenInfo();
        }
    }

    public UserInfo findUserById(String uid) {
        List<UserInfo> result = DataSupport.where("userId = ?", uid).find(UserInfo.class);
        return (result!=null && !result.isEmpty())  ?  result.get(0)  :  null;
    }

    /**
     * Any existing token rows are all deleted before the new one is saved, so findToken then
     * returns this token.
     */
    public void saveToken(TokenInfo token) {
        if (null != findToken()) {
            deleteTokens();
        }
        token.save();
        token.saveThrows();
        this.token = token;
    }

    /**
     * For a known user id, the stored row becomes the cached user and updateUser copies only the
     * non-empty fields onto it. The preference is written in both branches so the next
     * restoreSession finds this user.
     */
    public void saveUser(UserInfo userInfo) {
        UserInfo stored = findUserById(""+userInfo.getUserId());
        if (null == stored) {
            userInfo.save();
            userInfo.saveThrows();
            this.user = userInfo;
        }  else {
            this.user = stored;
            updateUser(userInfo);
        }
        PreferenceStore.putString(AppManager.getContext(), "userId", "" + userInfo.getUserId());
    }

    public UserInfo getUser() {
        return this.user==null? new UserInfo() : this.user;
    }

    /**
     * Null or empty fields leave both the row and the cached user unchanged. The row is chosen by
     * userInfo's id while the edits go to the cached user, so both must be the same user.
     */
    public void updateUser(UserInfo userInfo) {
        ContentValues values = new ContentValues();
        if (!TextUtils.isEmpty(userInfo.getLocalName())) {
            values.put("localName", userInfo.getLocalName());
            user.setLocalName(userInfo.getLocalName());
        }
        if (!TextUtils.isEmpty(userInfo.getUserName())) {
            values.put("userName", userInfo.getUserName());
            user.setUserName(userInfo.getUserName());
        }
        if (!TextUtils.isEmpty(userInfo.getUserSessionId())) {
            values.put("userSessionId", userInfo.getUserSessionId());
            user.setUserSessionId(userInfo.getUserSessionId());
        }
        if (!TextUtils.isEmpty(userInfo.getCookie())) {
            values.put("cookie", userInfo.getCookie());
            user.setCookie(userInfo.getCookie());
        }
        if (!TextUtils.isEmpty(userInfo.getTempKey())) {
            values.put("tempKey", userInfo.getTempKey());
            user.setTempKey(userInfo.getTempKey());
        }

        DataSupport.updateAll(UserInfo.class, values, "userId = ?",  userInfo.getUserId() + "");
    }

    public TokenInfo getToken() {
        return this.token==null? new TokenInfo() : this.token;
    }

    /**
     * Only the user and device info are reset; the token stays in memory and in the database.
     */
    public void logout() {
        ServerApi.getInstance().logoff();
        PreferenceStore.putString(AppManager.getContext(), "userId", "");
        this.user = new UserInfo();
        DeviceInfoStore.getInstance().deviceInfo = new DeviceInfo();
    }

    public void deleteTokens() {
        DataSupport.deleteAll(TokenInfo.class);
    }

    public TokenInfo findToken() {
        return DataSupport.findFirst(TokenInfo.class);
    }

    /**
     * The stored cookie is decrypted with the password preference and then encrypted under
     * derivePassword. What is sent therefore changes whenever the password or tempKey changes.
     */
    public String getCookieValue() {
        String password = PreferenceStore.getString(AppManager.getContext(), "password", "");
        String cookie = CryptoUtil.decrypt(password, Base64.decode(user.getCookie(), Base64.DEFAULT), -1);
        return Base64.encodeToString(CryptoUtil.encrypt(derivePassword(), cookie), Base64.DEFAULT);
    }

    /**
     * Joins the stored password with the decrypted tempKey, converts that to hex and encodes it.
     * ServerApi uses the result for cookies and cardAuth.
     */
    public String derivePassword() {
        String password = PreferenceStore.getString(AppManager.getContext(), "password", "");
        return CodecUtil.encode(HexUtil.toHexString(password
                + CryptoUtil.decrypt(password, Base64.decode(user.getTempKey(), Base64.DEFAULT), -1)));
    }
}
