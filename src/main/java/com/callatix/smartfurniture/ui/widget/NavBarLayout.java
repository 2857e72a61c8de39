/*
 * A top navigation bar inflated from layout_nav_bar into this RelativeLayout. It exposes a title
 * setter and two image buttons whose icon and click listener are set separately.
 */
package com.callatix.smartfurniture.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callatix.smartfurniture.R;

/**
 * 顶部导航栏：标题 + 左右图片按钮（设置图片后才显示）
 */
public class NavBarLayout extends RelativeLayout {
    private ImageView iv_top_left_button, iv_top_right_button;
    private TextView tv_top_title;

    public NavBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot true puts the layout's children directly into this view, so the
        // findViewById calls below search them.
        LayoutInflater.from(context).inflate(R.layout.layout_nav_bar, this, true);
        iv_top_left_button = findViewById(R.id.iv_top_left_button);
        iv_top_right_button = findViewById(R.id.iv_top_right_button);
        tv_top_title = findViewById(R.id.tv_top_title);
    }

    /**
     * 设置标题
     */
    public void setTittle(String title) {
        tv_top_title.setText(title);
    }

    /**
     * Setting an image also turns the button VISIBLE; nothing in this class hides it again.
     */
    public void setLeftButtonImage(int resId) {
        iv_top_left_button.setImageResource(resId);
        iv_top_left_button.setVisibility(View.VISIBLE);
    }

    public void setRightButtonImage(int resId) {
        iv_top_right_button.setImageResource(resId);
        iv_top_right_button.setVisibility(View.VISIBLE);
    }

    /**
     * Only attaches the listener and leaves visibility unchanged, so setLeftButtonImage is also
     * needed for a button that can be seen and tapped.
     */
    public void setLeftButtonClick(View.OnClickListener listener) {
        iv_top_left_button.setOnClickListener(listener);
    }

    public void setRightButtonClick(View.OnClickListener listener) {
        iv_top_right_button.setOnClickListener(listener);
    }
}
