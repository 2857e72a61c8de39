/*
 * PhotoAdapter subclass with no changes, taking thumbnail and full-size URL lists for the
 * detail-photo carousel.
 */
package com.callatix.smartfurniture.ui.adapter;

import android.content.Context;

import java.util.List;

/**
 * 产品细节图片轮播适配器，与 PhotoAdapter 相同
 */
public class DetailPhotoAdapter extends PhotoAdapter {

    public DetailPhotoAdapter(Context context, List<String> thumbUrls, List<String> urls) {
        super(context, thumbUrls, urls);
    }
}
