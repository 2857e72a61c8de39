/*
 * Clears the login screen's tip whenever the account field changes, so an old message does not
 * stay after the user edits.
 */
package com.callatix.smartfurniture.ui.activity;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * 账号输入改变时清除登录提示
 */
class AccountTextWatcher implements TextWatcher {

    final LoginActivity activity;

    AccountTextWatcher(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // 只在内容改变后处理
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every change, including text set by code.
        activity.tv_tip.setText("");
    }

    @Override
    public void afterTextChanged(Editable s) {
        // 只在内容改变时处理
    }
}
