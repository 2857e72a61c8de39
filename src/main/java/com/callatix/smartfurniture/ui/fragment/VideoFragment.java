/*
 * Shows the product video for the hosting FurnitureInfoActivity. Once the view is built, it
 * attaches a MediaController and loads the first matching file URL. The host can later pause
 * playback, hide the controller or toggle visibility. initData is public and does nothing until
 * onCreateView has set the VideoView and the fragment is attached.
 */
package com.callatix.smartfurniture.ui.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.callatix.smartfurniture.R;
import com.callatix.smartfurniture.app.manager.ProductFileUrls;
import com.callatix.smartfurniture.ui.activity.FurnitureInfoActivity;

import java.util.List;

/**
 * 产品视频
 */
public class VideoFragment extends BaseFragment {
    private VideoView vv_produce_video;
    private MediaController mediaController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.product_video_main, container, false);
        vv_produce_video = view.findViewById(R.id.vv_produce_video);
        mediaController = new MediaController(getActivity());
        vv_produce_video.setMediaController(mediaController);
        // Runs after the VideoView and controller are set, so the guard in initData passes on this
        // call.
        initData();
        return view;
    }

    /**
     * 设置产品视频（第一个类型为3的媒体文件）；视图未创建或没有视频时不处理
     */
    public void initData() {
        // A null activity means the fragment is not attached; a null VideoView means onCreateView
        // has not run yet.
        if (null == vv_produce_video || null == getActivity()) {
            return;
        }
        // The cast requires the host to be FurnitureInfoActivity; any other host throws
        // ClassCastException.
        FurnitureInfoActivity activity = (FurnitureInfoActivity) getActivity();
        // Asks for non-thumbnail files of type 3, joined to the host's media domain. Only the
        // first result is played.
        List<String> videoUrls = ProductFileUrls.getInstance().buildFileUrls(activity.getFileVos(), activity.getMediaDomain(), 3, false);
        // With no matching file, the VideoView is left without a URI and nothing plays.
        if (null != videoUrls && !videoUrls.isEmpty()) {
            vv_produce_video.setVideoURI(Uri.parse(videoUrls.get(0)));
        }
    }

    /**
     * 暂停播放
     */
    public void pauseVideo() {
        if (null != vv_produce_video && vv_produce_video.isPlaying()) {
            vv_produce_video.pause();
        }
    }

    /**
     * 隐藏播放控制条
     */
    public void hideMediaController() {
        if (null != mediaController) {
            mediaController.hide();
        }
    }

    /**
     * 显示/隐藏视频
     */
    public void setVideoDisplay(boolean display) {
        if (null != vv_produce_video) {
            vv_produce_video.setVisibility(display ? View.VISIBLE : View.GONE);
        }
    }
}
