/*
 * Single-method callback that a timed task invokes when it fires.
 */
package com.callatix.smartfurniture.callback;

/**
 * 定时任务到时后的回调
 */
public interface CacheClearCallback {
    void clearCache();
}
