/*
 * Shows a product's detail pictures in a ViewPager with a "current/total" counter, or a default
 * image while there are none. The URLs come from ProductFileUrls.buildFileUrls with argument 2,
 * using the files and media domain of the host FurnitureInfoActivity. onCreateView inflates the
 * layout, initView finds the views and initDataView fills them. The pager starts near the middle
 * of the int range, so the page index is reduced modulo the picture count. updateView repeats the
 * filling only until a non-empty list has been shown once.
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
import com.callatix.smartfurniture.ui.adapter.DetailPhotoAdapter;

import java.util.List;

/**
 * 产品详细图片
 * 
 */
public class DetailPhotoFragment extends BaseFragment {
    
    /**
     * These views are found in initView; the frame is made visible and the default image hidden
     * once any pictures exist.
     */
    private FrameLayout fl_detail_photo;
    private ViewPager vp_produce_detail_photo;
    private ImageView iv_detail_photo_default;
    TextView tv_detail_photo_position;
    /**
     * 产品文件管理
     */
    private ProductFileUrls productManage;
    
	private List<String> detailPhotoThumbUrlList;
	private List<String> detailPhotoUrlList;
	private DetailPhotoAdapter detailPhotoAdapter;
    
	/**
	 * 是否需要切换页面时更新
	 */
	private boolean isUpdate = true;
    
    /**
     * initView must run before initDataView, because initDataView changes the views that initView
     * finds.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.product_detailphoto_main, container, false);
        initView(view);
        initDataView();
        return view;
    }
    
    private void initView(View view) {
    	iv_detail_photo_default = view.findViewById(R.id.iv_detail_photo_default);
    	fl_detail_photo = view.findViewById(R.id.fl_detail_photo);
		vp_produce_detail_photo = view.findViewById(R.id.vp_produce_detail_photo);
		tv_detail_photo_position = view.findViewById(R.id.tv_detail_photo_position);
		iv_detail_photo_default.setScaleType(ScaleType.FIT_XY);
    }
    
    private void initDataView() {
	productManage = ProductFileUrls.getInstance();
	// Without a host activity the lists keep their earlier values, which are null on the first
	// call, so the default image stays visible.
	if (null != getActivity()) {
	    List<FileVo> fileVos = ((FurnitureInfoActivity) getActivity()).getFileVos();
	    String mediaDomain = ((FurnitureInfoActivity) getActivity()).getMediaDomain();
		// Both lists come from the same files and domain: the true call fills the thumb list and
		// the false call fills the full list, and the adapter receives both.
		detailPhotoThumbUrlList = productManage.buildFileUrls(fileVos, mediaDomain, 2, true);
		detailPhotoUrlList = productManage.buildFileUrls(fileVos, mediaDomain, 2, false);
	}
	// The count and start position use the thumb list size, so the full list is expected to match
	// it index for index.
	if (null != detailPhotoThumbUrlList && !detailPhotoThumbUrlList.isEmpty()) {
		// Clearing isUpdate here turns later updateView calls into no-ops, so the adapter and
		// start page are set up only once.
		isUpdate = false;
		iv_detail_photo_default.setVisibility(View.GONE);
		fl_detail_photo.setVisibility(View.VISIBLE);
		detailPhotoAdapter = new DetailPhotoAdapter(getActivity(), detailPhotoThumbUrlList, detailPhotoUrlList);
		vp_produce_detail_photo.setAdapter(detailPhotoAdapter);
		// 从中间位置开始，以便左右循环滑动
		int n = Integer.MAX_VALUE / 2;
		// Rounds the midpoint down to a multiple of the size so the first page maps to index 0:
		// with 4 pictures, n is 1073741823, n % 4 is 3, itemPosition is 1073741820 and 1073741820
		// % 4 is 0.
		int itemPosition = n - (n % detailPhotoThumbUrlList.size());
		vp_produce_detail_photo.setCurrentItem(itemPosition);
		final int count = detailPhotoThumbUrlList.size();
		// The counter is set directly to 1 because the start position maps to index 0, and the
		// listener updates it only on later page changes.
		tv_detail_photo_position.setText("1/" + count);
		vp_produce_detail_photo.setOnPageChangeListener(new DetailPhotoPageChangeListener(count));
	}
    }

    /**
     * Keeps the picture count passed in when it was created, so the counter uses the list size
     * from that setup.
     */
    class DetailPhotoPageChangeListener implements OnPageChangeListener{
    	private final int count;

		DetailPhotoPageChangeListener(int count){
    		this.count = count;
    	}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
		@Override
		public void onPageScrollStateChanged(int state) {}
		@Override
		public void onPageSelected(int position) {
			// Converts the pager position to a 1-based index: with 4 pictures, position 1073741821
			// gives 1073741821 % 4 = 1, shown as "2/4".
			tv_detail_photo_position.setText(((position % count) + 1) + "/" + count);
		}
    }
    
	/**
	 * Retries filling only while no non-empty list has been shown yet. It needs onCreateView to
	 * have run first, because a non-empty list touches the views found there.
	 */
	public void updateView() {
		if (isUpdate) {
			initDataView();
		}
	}
}
