/*
 * Screen where a user sets an account and password. The save button checks that both fields are
 * filled, sends them through ServerApi and shows a loading dialog. The SAVE_ACCOUNT event then
 * reaches saveAccount, which hides the dialog and either opens MainActivity or shows the server's
 * error. Registering in onCreate and unregistering in onDestroy keep the handler bound only while
 * the screen exists.
 */
package com.callatix.smartfurniture.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.callatix.smartfurniture.R;
import com.callatix.smartfurniture.app.manager.ServerApi;
import com.callatix.smartfurniture.bean.BaseBean;
import com.callatix.smartfurniture.bean.Notification;
import com.callatix.smartfurniture.util.ActivityNavigator;
import com.callatix.smartfurniture.util.Analytics;
import com.callatix.smartfurniture.util.EventDispatcher;

/**
 * 首次登录设置账号和密码
 */
public class AlterAccountInfoActivity extends BaseActivity implements View.OnClickListener {
    private EditText et_account, et_password;
    private Button btn_save;
    private TextView tv_tip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alter_account_info);
        et_account = findViewById(R.id.et_account);
        et_password = findViewById(R.id.et_password);
        tv_tip = findViewById(R.id.tv_tip);
        btn_save = findViewById(R.id.btn_save);
        btn_save.setOnClickListener(this);
        // The handler is given as a method-name string, so it must stay equal to saveAccount's
        // name.
        EventDispatcher.getInstance().register(this, "SAVE_ACCOUNT", "saveAccount");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate.
        EventDispatcher.getInstance().unregister(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_save:  //保存
                String account = et_account.getText().toString();
                String password = et_password.getText().toString();
                // The account is checked first, so when both fields are empty only the account
                // prompt shows.
                if (TextUtils.isEmpty(account)) {
                    tv_tip.setText("请输入账号");
                } else if (TextUtils.isEmpty(password)) {
                    tv_tip.setText("请输入密码");
                } else {
                    // Clears any earlier prompt before the request goes out.
                    tv_tip.setText("");
                    ServerApi.getInstance().saveAccount(account, password);
                    // Dismissed in saveAccount when the reply event arrives.
                    Analytics.showLoading(this, "请稍后...", true);
                }
                break;
        }
    }

    /**
     * 保存账号回调
     */
    private void saveAccount(Notification event) {
        Analytics.dismiss();
        // A null event is ignored once the dialog is hidden.
        if (null != event) {
            BaseBean<?> bean = (BaseBean<?>) event.arg;
            if (bean.mode() == BaseBean.OK) {
                ActivityNavigator.navigate(this, MainActivity.class, null, 0L, true);
            } else {
                String error = bean.getError();
                // An empty server error leaves the current tip unchanged.
                if (!TextUtils.isEmpty(error)) {
                    tv_tip.setText(error);
                }
            }
        }
    }
}
