/*
 * An endless ViewPager carousel of product thumbnails. Every page position is folded onto a
 * thumbnail index, and tapping a page opens GalleryActivity with that index and the full-size URL
 * list.
 */
package com.callatix.smartfurniture.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.callatix.smartfurniture.R;
import com.callatix.smartfurniture.ui.activity.GalleryActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 产品图片无限轮播适配器：显示缩略图，点击打开大图浏览
 */
public class PhotoAdapter extends PagerAdapter implements View.OnClickListener {
    private Context context;
    private List<String> thumbUrls;  //缩略图
    /**
     * Full-size URLs handed to GalleryActivity. The index taken from thumbUrls is sent with this
     * list, so both lists are read by the same position.
     */
    private List<String> urls;  //原图

    public PhotoAdapter(Context context, List<String> thumbUrls, List<String> urls) {
        this.context = context;
        this.thumbUrls = thumbUrls;
        this.urls = urls;
    }

    @Override
    public int getCount() {
        // Integer.MAX_VALUE lets the pager scroll with no practical end; instantiateItem wraps
        // each position back onto the thumbnails.
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Wraps the page position onto the list: with 3 thumbnails, position 7 gives index 1. An
        // empty list makes the modulo throw ArithmeticException.
        int index = position % thumbUrls.size();
        ImageView imageView = (ImageView) LayoutInflater.from(context).inflate(R.layout.item_photo_page, container, false);
        GalleryAdapter.loadImage(imageView, thumbUrls.get(index));
        // The tag carries the list index to onClick, which sends it as the gallery start position.
        imageView.setTag(index);
        imageView.setOnClickListener(this);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(context, GalleryActivity.class);
        intent.putExtra("position", (Integer) view.getTag());
        intent.putStringArrayListExtra("photoUrlList", new ArrayList<String>(urls));
        // A non-Activity context has no task to start into, so Android requires
        // FLAG_ACTIVITY_NEW_TASK there.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
