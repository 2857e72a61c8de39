/*
 * Login screen that checks the app version, validates the input, and runs a two-step server login.
 * Clicking login requires a non-empty account, a non-empty password, and Bluetooth on. It then
 * calls authorize, whose GET_TOKEN reply triggers getToken. getToken sends the account and
 * password, and the LOGIN reply in login picks the next screen from the returned user name. All
 * three replies reach the private handlers through EventDispatcher by method-name strings, so
 * initEvent must stay in step with those method names. The password field is cleared whenever the
 * screen starts or stops.
 */
package com.callatix.smartfurniture.ui.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.callatix.smartfurniture.R;
import com.callatix.smartfurniture.bean.BaseBean;
import com.callatix.smartfurniture.bean.Notification;
import com.callatix.smartfurniture.bean.RCheckVersion;
import com.callatix.smartfurniture.bean.RLogin;
import com.callatix.smartfurniture.bean.RToken;
import com.callatix.smartfurniture.app.AppManager;
import com.callatix.smartfurniture.app.manager.ServerApi;
import com.callatix.smartfurniture.util.ActivityNavigator;
import com.callatix.smartfurniture.util.Analytics;
import com.callatix.smartfurniture.util.CodecUtil;
import com.callatix.smartfurniture.util.EventDispatcher;
import com.callatix.smartfurniture.util.Logger;
import com.callatix.smartfurniture.util.PreferenceStore;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private EditText et_account, et_password;
    private Button btn_login;
    TextView tv_tip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initView();
        initEvent();
        // Runs after initEvent, so the "checkVersion" handler is registered before the request is
        // sent.
        ServerApi.getInstance().checkVersion();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventDispatcher.getInstance().unregister(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Clears the password each time the screen becomes visible, for example when returning
        // from another activity.
        et_password.setText("");
    }

    @Override
    protected void onStop() {
        super.onStop();
        et_password.setText("");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Reached only for touches that no child view consumed. Tapping empty space hides the
        // keyboard for both fields and removes their focus.
        imm.hideSoftInputFromWindow(et_account.getWindowToken(),0);
        imm.hideSoftInputFromWindow(et_password.getWindowToken(),0);
        et_account.clearFocus();
        et_password.clearFocus();
        return super.onTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The login screen is the exit point: leaving it closes the whole app, not just this
        // activity.
        AppManager.exitApp();
    }

    /**
     * 初始化视图
     */
    private void initView() {
        et_account = findViewById(R.id.et_account);
        et_password = findViewById(R.id.et_password);
        tv_tip = findViewById(R.id.tv_tip);
        btn_login = findViewById(R.id.btn_login);
        // Pre-fills the last account saved in onClick; "" means none was saved yet.
        String account = PreferenceStore.getString(this, "account", "");
        if (!TextUtils.isEmpty(account)) {
            et_account.setText(account);
        }

        btn_login.setOnClickListener(this);
        testChangeListener();
    }

    /**
     * 初始化事件
     */
    private void initEvent() {
        // The strings "checkVersion", "getToken" and "login" name the private handlers below, so
        // renaming a handler requires changing its string here.
        EventDispatcher.getInstance().register(this, "CHECK_VERSION", "checkVersion");
        EventDispatcher.getInstance().register(this, "GET_TOKEN", "getToken");
        EventDispatcher.getInstance().register(this, "LOGIN", "login");
    }
    /**
     * 监听输入框输入改变
     */
    private void testChangeListener() {
        et_account.addTextChangedListener(new AccountTextWatcher(this));
        et_password.addTextChangedListener(new PasswordTextWatcher(this));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_login:  //登录
                String account = et_account.getText().toString();
                String password = et_password.getText().toString();
                if (!TextUtils.isEmpty(account)) {
                    if (!TextUtils.isEmpty(password)) {
                        tv_tip.setText("");
                        // With Bluetooth off or absent, the click only writes a log line. No
                        // request is sent and the tip text stays empty.
                        if (null != BluetoothAdapter.getDefaultAdapter()
                                && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                            // Starts the chain: the GET_TOKEN reply calls getToken, which then
                            // sends the login request.
                            ServerApi.getInstance().authorize(this);
                            // The password is stored in its CodecUtil-encoded form, not as typed.
                            PreferenceStore.putString(this, "password", CodecUtil.encode(password));
                            Analytics.showLoading(this, "请稍后...", true);  //弹出框
                        } else {
                            Logger.info("蓝牙已关闭，请打开蓝牙");
                        }

                    } else {
                        tv_tip.setText("请输入密码");
                    }
                    //如果输入框不为空，存储账号
                    PreferenceStore.putString(this, "account", account);
                } else {
                    tv_tip.setText("请输入账号");
                }
                break;
        }
    }

    /**
     * 检测版本
     */
    private void checkVersion(Notification event) {
        if (null != event) {
            RCheckVersion rCheckVersion = (RCheckVersion) event.arg;
            if (rCheckVersion.mode() == BaseBean.OK) {
                int flag = rCheckVersion.getData().getFlag();
                // Flag 0 means the version is usable. Any other value, not only 1, opens the
                // upgrade choice dialog with the download URL.
                if (flag == 0) {  //版本可用
                    Logger.log("版本检测", "版本可用");
                } else { //版本不可用
                    Logger.log("版本检测", "版本不可用");
                    //弹出提示是否升级对话框
                    String downLoadUrl = rCheckVersion.getData().getDownLoadUrl();
                    // Button handling is left to the two listeners. LoginAccountClickListener
                    // receives the download URL for the upgrade choice.
                    Analytics.showChoice(this, "发现新版本，是否升级？", "我知道了", "升级", new LoginClickListener(this), new LoginAccountClickListener(this, downLoadUrl));
                }
            }
        }
    }

    /**
     * 获取Token
     */
    private void getToken(Notification event) {
        if (null != event) {
            RToken rToken = (RToken) event.arg;
            // A failed token reply stops the chain here without clearing the loading dialog,
            // because only login calls Analytics.dismiss.
            if (rToken.mode() == BaseBean.OK) {
                String account = et_account.getText().toString();
                // The credentials are read again from the fields at reply time, not captured when
                // the button was clicked.
                String password = et_password.getText().toString();
                ServerApi.getInstance().login(account, password);
            }
        }
    }

    /**
     * 登录回调方法
     */
    private void login(Notification event) {
        // Dismisses the loading dialog opened by onClick before either outcome is handled.
        Analytics.dismiss();
        if (null != event) {
            RLogin rLogin = (RLogin) event.arg;
            if (rLogin.mode() == BaseBean.OK) {
                // A non-empty user name goes to MainActivity; an empty or null one goes to
                // AlterAccountInfoActivity so the account details can be completed.
                if(!TextUtils.isEmpty(rLogin.getData().getUser().getUserName())) {
                    ActivityNavigator.navigate(this, MainActivity.class, null, 0L, false);
                } else {
                    ActivityNavigator.navigate(this, AlterAccountInfoActivity.class, null, 0L, false);
                }

            } else {
                String error = rLogin.getError();
                // The server's error text is shown only when non-empty; otherwise the tip keeps
                // its previous text.
                if (!TextUtils.isEmpty(error)) {
                    tv_tip.setText(error);
                }
            }
        }
    }
}
