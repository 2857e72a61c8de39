/*
 * Full-size image pager. Each page inflates an ImageView, adds it to the container and starts
 * loadImage, which downloads the bitmap on a new thread and sets it on the main thread. Pages are
 * removed when the pager destroys them, and a failed download only logs, leaving the view empty.
 */
package com.callatix.smartfurniture.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.callatix.smartfurniture.R;
import com.callatix.smartfurniture.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * 大图浏览适配器
 */
public class GalleryAdapter extends PagerAdapter {
    private Context context;
    private List<String> urls;

    public GalleryAdapter(Context context, List<String> urls) {
        this.context = context;
        this.urls = urls;
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are the ImageViews themselves, so an identity comparison is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = (ImageView) LayoutInflater.from(context).inflate(R.layout.item_gallery_page, container, false);
        loadImage(imageView, urls.get(position));
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * 后台线程下载图片，主线程显示
     */
    static void loadImage(final ImageView imageView, final String url) {
        // Bound to the main looper, so posts reach the UI thread whichever thread calls this.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // One thread per page instantiation with no cache, so returning to a page downloads its
        // image again.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(url);
                // Null covers both network errors and data that BitmapFactory cannot decode.
                if (null != bitmap) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        }).start();
    }

    private static Bitmap download(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Ten seconds each for connecting and reading, so a stalled server ends the thread
            // with an IOException.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            InputStream in = conn.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                // Closed in finally so the stream is released even if decoding throws.
                in.close();
            }
        } catch (IOException e) {
            Logger.log("图片加载", url + " " + e.getMessage());
            return null;
        } finally {
            if (null != conn) {
                // Runs on every path, including after a failed open.
                conn.disconnect();
            }
        }
    }
}
