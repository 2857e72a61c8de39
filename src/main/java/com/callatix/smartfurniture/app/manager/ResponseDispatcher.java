/*
 * Turns raw server replies into typed beans and hands them to screens. onResponse looks up the
 * request path in a route table filled once in the constructor and parses the JSON into that
 * route's bean class. Successful replies have their token, user and reader data stored by keep,
 * and then the bean is posted under the route's event name through EventDispatcher. Failed replies
 * are logged but still posted, so listeners must check mode themselves.
 */
package com.callatix.smartfurniture.app.manager;

import com.callatix.smartfurniture.app.AppManager;
import com.callatix.smartfurniture.bean.BaseBean;
import com.callatix.smartfurniture.bean.RCardAuth;
import com.callatix.smartfurniture.bean.RCheckVersion;
import com.callatix.smartfurniture.bean.RGetProductInfo;
import com.callatix.smartfurniture.bean.RLogin;
import com.callatix.smartfurniture.bean.RTagBaseAuth;
import com.callatix.smartfurniture.bean.RTagDataAuth;
import com.callatix.smartfurniture.bean.RToken;
import com.callatix.smartfurniture.database.DeviceInfo;
import com.callatix.smartfurniture.util.EventDispatcher;
import com.callatix.smartfurniture.util.JsonUtil;
import com.callatix.smartfurniture.util.Logger;
import com.callatix.smartfurniture.util.PreferenceStore;

import java.util.HashMap;
import java.util.Map;

/**
 * 服务器应答分发：按请求路径解析应答，保存后续请求要用的数据，再发出界面登记的事件
 */
public class ResponseDispatcher {
    private static ResponseDispatcher instance;

    /** 路径 -> (应答类, 事件名); 事件名为 null 的路径只解析不发事件 */
    private final Map<String, Route> routes = new HashMap<String, Route>();

    public static ResponseDispatcher getInstance() {
        if (instance == null) {
            instance = new ResponseDispatcher();
        }
        return instance;
    }

    private ResponseDispatcher() {
        route("/checkversion", RCheckVersion.class, "CHECK_VERSION");
        route("/authorize", RToken.class, "GET_TOKEN");
        route("/login", RLogin.class, "LOGIN");
        // Parsed and logged on failure only; no screen is notified for this path.
        route("/loginOff", BaseBean.class, null);
        route("/user/saveAccount", BaseBean.class, "SAVE_ACCOUNT");
        route("/product/info", RGetProductInfo.class, "GET_PRODUCT_INFO");
        route("/card/auth", RCardAuth.class, "CARD_AUTH");
        // Two paths share RTagBaseAuth but post different events, so listeners tell them apart by
        // event name.
        route("/tag/baseAuth", RTagBaseAuth.class, "TAG_BASE_AUTH");
        route("/tag/lincense2Auth", RTagBaseAuth.class, "TAG_LICENSE2_AUTH");
        route("/tag/dataAuth", RTagDataAuth.class, "TAG_DATA_AUTH");
    }

    /**
     * A repeated path replaces the earlier route.
     */
    private void route(String path, Class<? extends BaseBean> bean, String event) {
        routes.put(path, new Route(bean, event));
    }

    public void onResponse(String content, String path) {
        Route route = routes.get(path);
        // Unknown paths are logged and dropped without parsing.
        if (route == null) {
            Logger.log("http接收", "未知路径:" + path);
            return;
        }
        BaseBean<?> bean = JsonUtil.fromJson(content, route.bean);
        if (bean.mode() == BaseBean.OK) {
            keep(bean);
        } else {
            Logger.log("http接收", path + " 失败:" + bean.getError());
        }
        if (route.event != null) {
            EventDispatcher.getInstance().post(route.event, bean);
        }
    }

    /**
     * 保存后续请求读取的数据：token、登录用户及其读卡器
     */
    private void keep(BaseBean<?> bean) {
        // A token reply goes to SessionManager. A login reply replaces both reader slots with the
        // returned device, saves it, and stores its MAC under deviceAddress.
        if (bean instanceof RToken) {
            SessionManager.getInstance().saveToken(((RToken) bean).getData());
        } else if (bean instanceof RLogin) {
            RLogin.Data data = ((RLogin) bean).getData();
            SessionManager.getInstance().saveUser(data.getUser());
            DeviceInfo device = data.getDevice();
            DeviceInfoStore store = DeviceInfoStore.getInstance();
            // Both fields now point at the login's device object, so the bound reader and the
            // reader being connected are the same record after login.
            store.deviceInfo = device;
            store.currentDevice = device;
            device.saveThrows();
            PreferenceStore.putString(AppManager.getContext(), "deviceAddress", device.getMac());
        }
    }

    /**
     * Immutable pair of bean class and event name for one path.
     */
    private static final class Route {
        final Class<? extends BaseBean> bean;
        final String event;

        Route(Class<? extends BaseBean> bean, String event) {
            this.bean = bean;
            this.event = event;
        }
    }
}
