/*
 * Full-screen pager that shows a list of photo URLs and opens at a chosen index. Both values come
 * from the intent extras "photoUrlList" and "position". initData must run before initView, because
 * the GalleryAdapter is built from the list initData reads.
 */
package com.callatix.smartfurniture.ui.activity;

import android.os.Bundle;

import com.callatix.smartfurniture.R;
import com.callatix.smartfurniture.ui.adapter.GalleryAdapter;
import com.callatix.smartfurniture.ui.widget.ViewPagerFixed;

import java.util.ArrayList;
import java.util.List;

public class GalleryActivity extends BaseActivity  {
    private ViewPagerFixed vp_gallery;
    private List<String> photoUrlList;
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        // Called before initView so that photoUrlList and position are set when the adapter is
        // created.
        initData();
        initView();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Starts as an empty list, so the adapter gets a list when the intent has no extras.
        photoUrlList= new ArrayList<String>();
        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            // Bundle.getInt returns 0 when the key is absent, so the gallery then opens on the
            // first photo.
            position = bundle.getInt("position");  //图片所在的位置
            photoUrlList = bundle.getStringArrayList("photoUrlList");  //图片集的列表
        }
    }

    /**
     * 初始化视图
     */
    private void initView() {
        vp_gallery = findViewById(R.id.vp_gallery);

        GalleryAdapter galleryAdapter = new GalleryAdapter(this, photoUrlList);
        vp_gallery.setAdapter(galleryAdapter);
        // The position is not range-checked here; whatever index was passed is handed to the
        // pager.
        vp_gallery.setCurrentItem(position);
    }
}
