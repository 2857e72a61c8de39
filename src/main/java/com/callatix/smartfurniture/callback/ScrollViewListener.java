/*
 * Callback receiving an ObservableScrollView's new and previous scroll offsets on each change.
 */
package com.callatix.smartfurniture.callback;

import com.callatix.smartfurniture.ui.widget.ObservableScrollView;

/**
 * ScrollView 滚动监听
 */
public interface ScrollViewListener {
    void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
}
