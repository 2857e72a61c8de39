/*
 * Shows one furniture product's details after the caller passes a product uid in the intent
 * extras. onCreate wires things up in a fixed order: it schedules a loading job for that uid,
 * binds views, builds three media fragments in a ViewPager, and registers for the GET_PRODUCT_INFO
 * event. When that event arrives, getProductInfo Base64-decodes and decrypts the payload with the
 * session password, parses it into a ProductInfo, fills the text views, and stores the media
 * domain and file list. The fragments are then refreshed, and they can read that stored data
 * through getMediaDomain and getFileVos. Tab clicks and scrolling decide which fragment shows and
 * whether the video is displayed.
 */
package com.callatix.smartfurniture.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callatix.smartfurniture.R;
import com.callatix.smartfurniture.bean.BaseBean;
import com.callatix.smartfurniture.bean.Notification;
import com.callatix.smartfurniture.bean.ProductInfo;
import com.callatix.smartfurniture.bean.RGetProductInfo;
import com.callatix.smartfurniture.app.AppManager;
import com.callatix.smartfurniture.app.manager.ProductFileUrls;
import com.callatix.smartfurniture.app.manager.SessionManager;
import com.callatix.smartfurniture.callback.ScrollViewListener;
import com.callatix.smartfurniture.ui.adapter.FragmentAdapter;
import com.callatix.smartfurniture.ui.fragment.DetailPhotoFragment;
import com.callatix.smartfurniture.ui.fragment.PhotoFragment;
import com.callatix.smartfurniture.ui.fragment.VideoFragment;
import com.callatix.smartfurniture.ui.widget.NavBarLayout;
import com.callatix.smartfurniture.ui.widget.NoScrollViewPager;
import com.callatix.smartfurniture.ui.widget.ObservableScrollView;
import com.callatix.smartfurniture.util.ActivityNavigator;
import com.callatix.smartfurniture.util.Analytics;
import com.callatix.smartfurniture.util.CryptoUtil;
import com.callatix.smartfurniture.util.EventDispatcher;
import com.callatix.smartfurniture.util.JsonUtil;
import com.callatix.smartfurniture.util.LoadingDialog;
import com.callatix.smartfurniture.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class FurnitureInfoActivity extends FragmentActivity implements View.OnClickListener, ScrollViewListener {
    private NavBarLayout layout_nav;
    private RelativeLayout rl_photo, rl_detail_photo, rl_video;
    private TextView tv_photo, tv_detail_photo, tv_video;
    private View line_photo, line_detail_photo, line_video;
    private NoScrollViewPager vp_produce_info;
    private ObservableScrollView sv_product_info;
    private TextView tv_produce_name, tv_produce_price_unit, tv_produce_price,
            tv_produce_material,tv_produce_locality,tv_produce_texture,tv_produce_surveyor,
            tv_produce_size,tv_produce_size_unit,
            tv_produce_weight,tv_produce_weight_unit,
            tv_produce_style1,tv_produce_style2,
            tv_produce_maker1,tv_produce_maker2,
            tv_produce_years1,tv_produce_years2,
            tv_produce_introduce;

    /**
     * Page order is fixed: index 0 photo, 1 detail photo, 2 video. setLayout's setCurrentItem
     * indices depend on this order.
     */
    private List<Fragment> fragmentList;
    private PhotoFragment photoFragment;
    private DetailPhotoFragment detailPhotoFragment;
    private VideoFragment videoFragment;
    /**
     * Starts as "photo", matching the first ViewPager page shown.
     */
    private String currentLayout = "photo";
    private String photo = "photo", detailPhoto = "detailPhoto", video = "video";
    /**
     * Null until the product info has been decrypted; getMediaDomain maps null to "".
     */
    private String mediaDomain;
    /**
     * Null until the product info has been decrypted; getFileVos maps null to an empty list.
     */
    private List<ProductInfo.FileVo> fileVos;  //商品媒体文件数据
    SessionManager userManage;  //用户登录信息管理类
    private ProductFileUrls productManage; //产品信息管理类

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen awake for as long as this window is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_furniture_info);
        AppManager.setCurrentActivity(this);
        // The order matters. initDataView creates the fragments and fetches userManage, and
        // getProductInfo uses both. Registering the event in initEvent last means no product event
        // is handled before they exist.
        initData();
        initView();
        initDataView();
        initEvent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        com.c.a.b.b(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        com.c.a.b.a(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sets this activity as current again when it returns to the foreground, not only when it
        // is first created.
        AppManager.setCurrentActivity(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back does not simply return to the previous screen: it also navigates to MainActivity
        // with the "tagAuth" action, like the top-left button.
        intentMainActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the job scheduled in initData, so its callback cannot run for a destroyed
        // activity, and stops event delivery to this instance.
        LoadingDialog.cancel();
        EventDispatcher.getInstance().unregister(this);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        Bundle bundle = getIntent().getExtras();
        // Without extras nothing is scheduled, so the loading animation started in initDataView is
        // never dismissed by getProductInfo.
        if (null != bundle) {
            String uid = bundle.getString("uid");
            // Schedules ProductCacheCallback for the given uid, using 5000 ms for both timing
            // arguments. getProductInfo cancels it once data arrives.
            LoadingDialog.schedule(this, 5000L, 5000L , new ProductCacheCallback(this, uid));
        }
    }

    /**
     * 初始化视图
     */
    private void initView() {
        layout_nav = findViewById(R.id.layout_nav);
        rl_photo = findViewById(R.id.rl_photo);
        rl_detail_photo = findViewById(R.id.rl_detail_photo);
        rl_video = findViewById(R.id.rl_video);
        tv_photo = findViewById(R.id.tv_photo);
        tv_detail_photo = findViewById(R.id.tv_detail_photo);
        tv_video = findViewById(R.id.tv_video);
        line_photo = findViewById(R.id.line_photo);
        line_detail_photo = findViewById(R.id.line_detail_photo);
        line_video = findViewById(R.id.line_video);
        vp_produce_info = findViewById(R.id.vp_produce_info);
        sv_product_info = findViewById(R.id.sv_product_info);

        tv_produce_name = findViewById(R.id.tv_produce_name);  //商品名称
        tv_produce_price_unit = findViewById(R.id.tv_produce_price_unit);  //商品计价单位
        tv_produce_price = findViewById(R.id.tv_produce_price);  //商品价格
        tv_produce_material = findViewById(R.id.tv_produce_material);  //商品材质
        tv_produce_locality = findViewById(R.id.tv_produce_locality);  //商品产地
        tv_produce_texture = findViewById(R.id.tv_produce_texture);  //商品质地
        tv_produce_surveyor = findViewById(R.id.tv_produce_surveyor);  //测量人
        tv_produce_size = findViewById(R.id.tv_produce_size);  //商品规格
        tv_produce_size_unit = findViewById(R.id.tv_produce_size_unit);  //商品规格单位
        tv_produce_weight = findViewById(R.id.tv_produce_weight);  //商品重量
        tv_produce_weight_unit = findViewById(R.id.tv_produce_weight_unit);  //商品重量单位
        tv_produce_style1 = findViewById(R.id.tv_produce_style1);  //款式1
        tv_produce_style2 = findViewById(R.id.tv_produce_style2);  //款式2
        tv_produce_maker1 = findViewById(R.id.tv_produce_maker1);  //生产商1
        tv_produce_maker2 = findViewById(R.id.tv_produce_maker2);  //生产商2
        tv_produce_years1 = findViewById(R.id.tv_produce_years1);  //年代1
        tv_produce_years2 = findViewById(R.id.tv_produce_years2);  //年代2
        tv_produce_introduce = findViewById(R.id.tv_produce_introduce);  //商品介绍

        // The nav bar's left and right buttons report to onClick with ids iv_top_left_button and
        // iv_top_right_button.
        layout_nav.setLeftButtonClick(this);
        layout_nav.setRightButtonClick(this);
        rl_photo.setOnClickListener(this);
        rl_detail_photo.setOnClickListener(this);
        rl_video.setOnClickListener(this);
        sv_product_info.setScrollViewListener(this);
    }

    /**
     * 初始化页面内容
     */
    private void initDataView() {
        layout_nav.setTittle("制品详细信息");
        layout_nav.setLeftButtonImage(R.drawable.sel_btn_back);
        layout_nav.setRightButtonImage(R.drawable.sel_btn_success);

        // Stays up until getProductInfo calls Analytics.dismiss.
        Analytics.showLoading(this, "加载中...", false);  //显示加载动画

        userManage = SessionManager.getInstance();  //获取用户登录信息管理类
        productManage = ProductFileUrls.getInstance();  //获取产品信息管理类

        photoFragment = new PhotoFragment();
        detailPhotoFragment = new DetailPhotoFragment();
        videoFragment = new VideoFragment();

        fragmentList = new ArrayList<Fragment>();
        fragmentList.add(photoFragment);
        fragmentList.add(detailPhotoFragment);
        fragmentList.add(videoFragment);

        vp_produce_info.setAdapter(new FragmentAdapter(getSupportFragmentManager(), fragmentList));
        // With only three pages, a limit of 3 keeps every fragment alive. Switching tabs therefore
        // keeps a fragment's state, and all three exist when getProductInfo refreshes them.
        vp_produce_info.setOffscreenPageLimit(3);
    }

    /**
     * 初始化事件
     */
    private void initEvent() {
        // The handler is named by the string "getProductInfo", so renaming the private method
        // below requires changing this string too.
        EventDispatcher.getInstance().register(this, "GET_PRODUCT_INFO", "getProductInfo");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_photo:  //照片
                setLayout(photo);
                break;
            case R.id.rl_detail_photo:  //细节照片
                setLayout(detailPhoto);
                break;
            case R.id.rl_video:   //视频
                setLayout(video);
                break;
            case R.id.iv_top_left_button:   //返回
                intentMainActivity();
                break;
            case R.id.iv_top_right_button:  //注销
                // Asks for confirmation first; the logout itself is left to LogoutClickListener.
                Analytics.showConfirmDialog(this, "", new LogoutClickListener(this));
                break;
        }
    }

    @Override
    public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
        // Any scroll, even a tiny one, hides the video's media controller before the display
        // check.
        videoFragment.hideMediaController();
        // The threshold is strict. For example, y = 251 hides the video, while y = 250 or less
        // shows it again.
        if(y > 250) {
            videoFragment.setVideoDisplay(false);
        } else {
            videoFragment.setVideoDisplay(true);
        }
    }

    /**
     * 设置布局
     */
    private void setLayout(String layout) {
        // Each case highlights its own tab text in btn_blue, greys the other two, and shows only
        // its own underline before paging.
        switch (layout) {
            case "photo":
                currentLayout = photo;
                tv_photo.setTextColor(getResources().getColor(R.color.btn_blue));
                tv_detail_photo.setTextColor(getResources().getColor(R.color.text_gray_light));
                tv_video.setTextColor(getResources().getColor(R.color.text_gray_light));
                line_photo.setVisibility(View.VISIBLE);
                line_detail_photo.setVisibility(View.INVISIBLE);
                line_video.setVisibility(View.INVISIBLE);
                vp_produce_info.setCurrentItem(0);
                // Leaving the video tab pauses playback so it does not keep playing off-screen.
                // The detail photo case does the same, and the video case never pauses.
                videoFragment.pauseVideo();
                break;
            case "detailPhoto":
                currentLayout = detailPhoto;
                tv_photo.setTextColor(getResources().getColor(R.color.text_gray_light));
                tv_detail_photo.setTextColor(getResources().getColor(R.color.btn_blue));
                tv_video.setTextColor(getResources().getColor(R.color.text_gray_light));
                line_photo.setVisibility(View.INVISIBLE);
                line_detail_photo.setVisibility(View.VISIBLE);
                line_video.setVisibility(View.INVISIBLE);
                vp_produce_info.setCurrentItem(1);
                videoFragment.pauseVideo();
                break;
            case "video":
                currentLayout = video;
                tv_photo.setTextColor(getResources().getColor(R.color.text_gray_light));
                tv_detail_photo.setTextColor(getResources().getColor(R.color.text_gray_light));
                tv_video.setTextColor(getResources().getColor(R.color.btn_blue));
                line_photo.setVisibility(View.INVISIBLE);
                line_detail_photo.setVisibility(View.INVISIBLE);
                line_video.setVisibility(View.VISIBLE);
                vp_produce_info.setCurrentItem(2);
                break;
        }
    }

    /**
     * 返回主页面
     */
    private void intentMainActivity () {
        Bundle data = new Bundle();
        data.putString("action", "tagAuth");
        // Passes the "tagAuth" action to MainActivity. Both the back key and the top-left button
        // use this path.
        ActivityNavigator.navigate(this, MainActivity.class, data, 0L, true);
    }

    /**
     * 获取产品信息
     */
    private void getProductInfo(Notification event) {
        // Any GET_PRODUCT_INFO event, success or not, cancels the scheduled job and closes the
        // loading animation.
        LoadingDialog.cancel();
        Analytics.dismiss();
        // A null event or a mode other than BaseBean.OK leaves the views at their layout defaults
        // and the fragments unrefreshed.
        if (null != event) {
            RGetProductInfo rGetProductInfo = (RGetProductInfo) event.arg;
            if (rGetProductInfo.mode() == BaseBean.OK) {
                String data = rGetProductInfo.getData().getProduct();  //获取到的信息加密数据
                //解密数据
                byte[] encData = Base64.decode(data, Base64.DEFAULT);  //Base64解码
                String password = userManage.derivePassword();  //读取解密密钥
                ProductInfo productInfo = JsonUtil.fromJson(CryptoUtil.decrypt(password, encData, -1), ProductInfo.class);
                // setProductInfo must run first, because it sets mediaDomain and fileVos before
                // the fragments are refreshed below.
                setProductInfo(productInfo);  //产品信息填入
                Logger.log("产品信息", productInfo.toString());
                //调用单独的刷新方法
                photoFragment.updateView();
                detailPhotoFragment.updateView();
                videoFragment.initData();
            }
        }
    }

    /**
     * 产品信息填入
     */
    private void setProductInfo(ProductInfo productInfo) {
        // Every field is read up front. A view is written only when its value is non-empty, so
        // null or "" leaves the layout's default text in place.
        String name = productInfo.getName();
        String judgeUnit = productInfo.getJudgeUnit();
        String judge = productInfo.getJudge();
        String material = productInfo.getMaterial();
        String orginPlace = productInfo.getOrginPlace();
        String texture = productInfo.getTexture();
        String surveyor = productInfo.getSurveyor();
        String size = productInfo.getPformat();
        String sizeUnit = productInfo.getFormatUnit();
        String weight = productInfo.getPweight();
        String weightUnit = productInfo.getWeightUnit();
        String style1 = productInfo.getStyle1();
        String style2 = productInfo.getStyle2();
        String maker1 = productInfo.getMaker1();
        String maker2 = productInfo.getMaker2();
        String years1 = productInfo.getYears1();
        String years2 = productInfo.getYears2();
        String introduce = productInfo.getIntroduce();
        // Stored even when null; the public getters below substitute "" or an empty list for null.
        mediaDomain = productInfo.getMediaDomain();
        fileVos = productInfo.getFileVos();

        if (!TextUtils.isEmpty(name)) {
            tv_produce_name.setText(name); // 商品名称
        }
        if (!TextUtils.isEmpty(judge)) {  //商品价格
            tv_produce_price.setText(judge);
            // A unit is shown only together with its value. A unit without a price leaves both
            // views unchanged; the size and weight blocks follow the same rule.
            if (!TextUtils.isEmpty(judgeUnit)) {  //商品计价单位
                tv_produce_price_unit.setText(judgeUnit);
            }
        }
        if (!TextUtils.isEmpty(material)) {  //商品材质
            tv_produce_material.setText(material);
        }
        if (!TextUtils.isEmpty(orginPlace)) {  //商品产地
            tv_produce_locality.setText(orginPlace);
        }
        if (!TextUtils.isEmpty(texture)) {  //商品质地
            tv_produce_texture.setText(texture);
        }
        if (!TextUtils.isEmpty(surveyor)) {  //测量人
            tv_produce_surveyor.setText(surveyor);
        }
        if (!TextUtils.isEmpty(size)) {  //商品规格
            tv_produce_size.setText(size);
            if (!TextUtils.isEmpty(sizeUnit)) { //商品规格单位
                tv_produce_size_unit.setText(sizeUnit);
            }
        }
        if (!TextUtils.isEmpty(weight)) {  //商品重量
            tv_produce_weight.setText(weight);
            if (!TextUtils.isEmpty(weightUnit)) {  //商品重量单位
                tv_produce_weight_unit.setText(weightUnit);
            }
        }
        if (!TextUtils.isEmpty(style1)) {  //款式1
            tv_produce_style1.setText(style1);
        }
        if (!TextUtils.isEmpty(style2)) {  //款式2
            tv_produce_style2.setText(style2);
        }
        if (!TextUtils.isEmpty(maker1)) {  //生产商1
            tv_produce_maker1.setText(maker1);
        }
        if (!TextUtils.isEmpty(maker2)) {  //生产商2
            tv_produce_maker2.setText(maker2);
        }
        if (!TextUtils.isEmpty(years1)) {  //年代1
            tv_produce_years1.setText(years1);
        }
        // "0" is treated as no value and skipped. Any other value gets the 年 suffix, so "1990" is
        // shown as "1990年".
        if (!TextUtils.isEmpty(years2) && !"0".equals(years2)) {  //年代2
            tv_produce_years2.setText(years2 + "年");
        }
        if (!TextUtils.isEmpty(introduce)) {  //商品介绍
            tv_produce_introduce.setText(introduce);
        }
    }

    /**
     * 获取媒体域名
     */
    public String getMediaDomain() {
        // Never returns null, which means callers can concatenate the result without a check.
        // Before product data arrives it is "".
        if (null == mediaDomain) {
            return "";
        } else {
            return mediaDomain;
        }
    }

    /**
     * 获取媒体文件列表
     */
    public List<ProductInfo.FileVo> getFileVos() {
        // Returns a new empty list while no data is loaded. That list is not stored, so anything
        // added to it is lost; once loaded, the stored list itself is returned.
        if (null == fileVos) {
            return new ArrayList<ProductInfo.FileVo>();
        } else {
            return fileVos;
        }
    }
}
