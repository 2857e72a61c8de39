/*
 * Click handler whose only action is to record an analytics event through Analytics.record, using
 * nothing from the view.
 */
package com.callatix.smartfurniture.ui.activity;

import android.view.View;

import com.callatix.smartfurniture.util.Analytics;

class LoginClickListener implements View.OnClickListener {

    final LoginActivity activity;

    LoginClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Analytics.record();
    }
}
