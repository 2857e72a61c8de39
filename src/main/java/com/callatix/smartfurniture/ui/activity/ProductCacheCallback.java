package com.callatix.smartfurniture.ui.activity;

import android.text.TextUtils;

import com.callatix.smartfurniture.callback.CacheClearCallback;
import com.callatix.smartfurniture.app.manager.ServerApi;

/**
 * 重新请求产品信息
 */
class ProductCacheCallback implements CacheClearCallback {

    final FurnitureInfoActivity activity;
    final String uid;

    ProductCacheCallback(FurnitureInfoActivity activity, String uid) {
        this.activity = activity;
        this.uid = uid;
    }

    @Override
    public void clearCache() {
        // A null or empty uid sends no request, so product info is then not requested again.
        if (!TextUtils.isEmpty(uid)) {
            ServerApi.getInstance().requestProductInfo(uid);
        }
    }
}
