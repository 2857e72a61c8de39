/*
 * Shows the product's main pictures, built by ProductFileUrls.buildFileUrls with argument 1, in a
 * ViewPager with a "current/total" counter. While there are none, a default image is shown
 * instead. The files and media domain come from the host FurnitureInfoActivity. Setup runs in
 * onCreateView, and updateView repeats it, with a log line, until a non-empty list has been shown.
 * The start page is placed near the middle of the int range and reduced modulo the count.
 */
package com.callatix.smartfurniture.ui.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.callatix.smartfurniture.R;
import com.callatix.smartfurniture.bean.ProductInfo.FileVo;
import com.callatix.smartfurniture.app.manager.ProductFileUrls;
import com.callatix.smartfurniture.ui.activity.FurnitureInfoActivity;
import com.callatix.smartfurniture.ui.adapter.PhotoAdapter;
import com.callatix.smartfurniture.util.Logger;

import java.util.List;

/**
 * 产品图片
 * 
 */
public class PhotoFragment extends BaseFragment {
    
    /**
     * Views filled by initView; the default image is hidden and the frame shown once any pictures
     * exist.
     */
    private FrameLayout fl_photo;
    private ViewPager vp_produce_photo;
    private ImageView iv_photo_default;
    TextView tv_photo_position;
    /**
     * 产品文件管理
     */
    private ProductFileUrls productManage;
    
	private List<String> photoThumbUrlList;
	private List<String> photoUrlList;
	private PhotoAdapter photoAdapter;

	/**
	 * 是否需要切换页面时更新
	 */
	private boolean isUpdate = true;
    
    /**
     * The views must be found before initDataView reads or changes them, so initView is called
     * first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.product_photo_main, container, false);
        initView(view);
        initDataView();
        return view;
    }
    
    private void initView(View view) {
    	iv_photo_default = view.findViewById(R.id.iv_photo_default);
    	fl_photo = view.findViewById(R.id.fl_photo);
		vp_produce_photo = view.findViewById(R.id.vp_produce_photo);
		tv_photo_position = view.findViewById(R.id.tv_photo_position);
		iv_photo_default.setScaleType(ScaleType.FIT_XY);
    }
    
    private void initDataView() {
	productManage = ProductFileUrls.getInstance();
	// When the fragment is not attached, the lists keep their previous values, null the first
	// time, so the default image remains.
	if (null != getActivity()) {
	    List<FileVo> fileVos = ((FurnitureInfoActivity) getActivity()).getFileVos();
	    String mediaDomain = ((FurnitureInfoActivity) getActivity()).getMediaDomain();
		// The true call fills the thumb list and the false call fills the full list, and the
		// adapter takes both.
		photoThumbUrlList = productManage.buildFileUrls(fileVos, mediaDomain, 1, true);
		photoUrlList = productManage.buildFileUrls(fileVos, mediaDomain, 1, false);
	}
	// Both the counter total and the start page depend on the thumb list size, so the full list is
	// expected to have the same length.
	if (null != photoThumbUrlList && !photoThumbUrlList.isEmpty()) {
		// Once pictures are shown, isUpdate stays false, and later updateView calls neither log
		// nor rebuild the adapter.
		isUpdate = false;
		iv_photo_default.setVisibility(View.GONE);
		fl_photo.setVisibility(View.VISIBLE);
		photoAdapter = new PhotoAdapter(getActivity(), photoThumbUrlList, photoUrlList);
		vp_produce_photo.setAdapter(photoAdapter);
		// 从中间位置开始，以便左右循环滑动
		int n = Integer.MAX_VALUE / 2;
		// With 5 pictures, n is 1073741823 and n % 5 is 3, so itemPosition is 1073741820, which is
		// 0 modulo 5; this makes the first page the first picture.
		int itemPosition = n - (n % photoThumbUrlList.size());
		vp_produce_photo.setCurrentItem(itemPosition);
		final int count = photoThumbUrlList.size();
		// The counter starts at 1 to match that index 0 start, because onPageSelected runs only on
		// later page changes.
		tv_photo_position.setText("1/" + count);
		vp_produce_photo.setOnPageChangeListener(new PhotoPageChangeListener(count));
	}
    }
    /**
     * Holds the count fixed at setup time, so the counter total does not follow later list
     * changes.
     */
    class PhotoPageChangeListener implements OnPageChangeListener{
    	private final int count;

		PhotoPageChangeListener(int count){
    		this.count = count;
    	}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
		@Override
		public void onPageScrollStateChanged(int state) {}
		@Override
		public void onPageSelected(int position) {
			// With 5 pictures, position 1073741822 gives 1073741822 % 5 = 2, so the counter reads
			// "3/5".
			tv_photo_position.setText(((position % count) + 1) + "/" + count);
		}
    }

	/**
	 * Does nothing after a non-empty list has been shown. It needs onCreateView to have run first,
	 * because a non-empty result touches the views found there.
	 */
	public void updateView() {
		if (isUpdate) {
			Logger.log("产品照片", "刷新界面");
			initDataView();
		}
	}
}
