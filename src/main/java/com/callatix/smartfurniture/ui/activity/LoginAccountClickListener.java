package com.callatix.smartfurniture.ui.activity;

import android.text.TextUtils;
import android.view.View;

import com.callatix.smartfurniture.session.HttpApi;
import com.callatix.smartfurniture.util.Analytics;

class LoginAccountClickListener implements View.OnClickListener {

    final LoginActivity activity;
    final String downLoadUrl;

    LoginAccountClickListener(LoginActivity activity, String downLoadUrl) {
        this.activity = activity;
        this.downLoadUrl = downLoadUrl;
    }

    @Override
    public void onClick(View v) {
        Analytics.record();

        // The event is recorded even when downLoadUrl is null or empty; only a non-empty url
        // starts the download.
        if (!TextUtils.isEmpty(downLoadUrl)) {
            HttpApi.downloadApk(activity, downLoadUrl);
        }
    }
}
