package com.callatix.smartfurniture.ui.activity;

import android.text.TextUtils;
import android.view.View;

import com.callatix.smartfurniture.session.HttpApi;
import com.callatix.smartfurniture.util.Analytics;

class LoginAccountClickListener implements View.OnClickListener {

    final LoginActivity activity;
    final String account;

    LoginAccountClickListener(LoginActivity activity, String account) {
        this.activity = activity;
        this.account = account;
    }

    @Override
    public void onClick(View v) {
        Analytics.record();

        // The event is recorded even when account is null or empty; only a non-empty account
        // starts the download.
        if (!TextUtils.isEmpty(account)) {
            HttpApi.downloadApk(activity, account);
        }
    }
}
