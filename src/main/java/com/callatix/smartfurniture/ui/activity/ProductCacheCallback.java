package com.callatix.smartfurniture.ui.activity;

import android.text.TextUtils;

import com.callatix.smartfurniture.callback.CacheClearCallback;
import com.callatix.smartfurniture.app.manager.ServerApi;

/**
 * 重新请求产品信息
 */
class ProductCacheCallback implements CacheClearCallback {

    final FurnitureInfoActivity activity;
    final String url;

    ProductCacheCallback(FurnitureInfoActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void clearCache() {
        // A null or empty url sends no request, so clearing the cache then leaves product info
        // unrefreshed.
        if (!TextUtils.isEmpty(url)) {
            ServerApi.getInstance().requestProductInfo(url);
        }
    }
}
