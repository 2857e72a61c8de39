/*
 * Reuses AccountTextWatcher unchanged, clearing the login tip on password edits.
 */
package com.callatix.smartfurniture.ui.activity;

/**
 * 密码输入改变时清除登录提示，与账号相同
 */
class PasswordTextWatcher extends AccountTextWatcher {

    PasswordTextWatcher(LoginActivity activity) {
        super(activity);
    }
}
