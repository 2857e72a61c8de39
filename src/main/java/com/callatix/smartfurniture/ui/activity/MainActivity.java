/*
 * Runs the screen that connects to a previously bound Bluetooth card reader, takes it through
 * reader authorization and then electronic tag verification, and opens the furniture details
 * screen once a tag checks out. Events from the reader and the server reach the private handlers
 * through EventDispatcher. Most handlers dismiss the loading dialog, pass the payload to ServerApi
 * or send the next reader command, and call startTimer to arm a new timeout. operateType holds the
 * stage last started, so the retry button knows what to resend. The flags isBluetoothOn,
 * isBluetoothConnect and isCardReaderRunning decide whether to reconnect and which failure panel
 * setLayout shows. Scanning starts from initData, after a disconnect, or from a task scheduled
 * when phone Bluetooth comes back; onLeScan connects when the saved address appears, and finishApp
 * tears all of this down in onDestroy.
 */
package com.callatix.smartfurniture.ui.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callatix.smartfurniture.R;
import com.callatix.smartfurniture.reader.CardReader;
import com.callatix.smartfurniture.bean.BaseBean;
import com.callatix.smartfurniture.bean.Notification;
import com.callatix.smartfurniture.bean.RCardAuth;
import com.callatix.smartfurniture.bean.RTagBaseAuth;
import com.callatix.smartfurniture.bean.RTagDataAuth;
import com.callatix.smartfurniture.app.AppManager;
import com.callatix.smartfurniture.app.manager.DeviceInfoStore;
import com.callatix.smartfurniture.app.manager.ServerApi;
import com.callatix.smartfurniture.app.manager.SessionManager;
import com.callatix.smartfurniture.app.manager.UartConnector;
import com.callatix.smartfurniture.d.a.Encryptor;
import com.callatix.smartfurniture.database.DeviceInfo;
import com.callatix.smartfurniture.util.ActivityNavigator;
import com.callatix.smartfurniture.util.Analytics;
import com.callatix.smartfurniture.util.AnimationUtil;
import com.callatix.smartfurniture.util.CodecUtil;
import com.callatix.smartfurniture.util.CryptoUtil;
import com.callatix.smartfurniture.util.EventDispatcher;
import com.callatix.smartfurniture.util.HexUtil;
import com.callatix.smartfurniture.util.LoadingDialog;
import com.callatix.smartfurniture.util.Logger;
import com.callatix.smartfurniture.util.PreferenceStore;
import com.callatix.smartfurniture.util.StringUtil;
import com.callatix.smartfurniture.ui.widget.NavBarLayout;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The activity itself is the LE scan callback, so every startLeScan and stopLeScan call in this
 * class passes this same instance.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, BluetoothAdapter.LeScanCallback {

	private EventDispatcher notificationManager;
	private LinearLayout ll_checking, ll_check_success, ll_check_fail;
	private Button btn_check_fail;
	private TextView tv_checking, tv_checking_tip, tv_check_success, tv_check_fail;
	private ImageView iv_checking;
	private NavBarLayout layout_nav;
	/**
	 * Holds one of the layout constants below and is read only by onClick. It stays empty when no
	 * reader is bound, so a retry in that state matches no branch.
	 */
	String operateType = "";// 错误类型
	BluetoothAdapter bluetoothAdapter;// 蓝牙适配器
	private UartConnector bluetoothConnectionManage;
	ServerApi sendMessageManage;
	SessionManager userManage;
	private DeviceInfoStore deviceManage;// 设备管理
	/**
	 * Pool for the delayed tasks scheduled in gattConnection, bluetoothStateOn and onNewIntent;
	 * shutdownNow in finishApp drops any that have not run yet.
	 */
	private ScheduledExecutorService scheduledExecutorService;// 定时任务线程池

	// 蓝牙地址
	private String deviceAddress;
	// layout常量
	private final String connBluetooth = "connBluetooth";
	/**
	 * These final fields with literal values are compile-time constants, which lets setLayout use
	 * them as switch case labels; removing final or computing their values would break that
	 * switch. They also serve as operateType values, and tagAuth is compared against the "action"
	 * extra in onNewIntent.
	 */
	private final String cardAuth = "cardAuth";
	private final String tagAuth = "tagAuth";
	private final String unbindCardReader = "unbindCardReader";
	private final String tagUnAuthorized = "tagUnAuthorized";
	private final String tagNoContent = "tagNoContent";
	private final String bluetoothStateOff = "bluetoothStateOff";
	/**
	 * 网络请求标志
	 */
	private String decryptType = "";
	/**
	 * Marker value that cardAuth copies into decryptType on success; decryptHttpData acts only
	 * while the two match, so a decrypt result that arrives before any successful reader
	 * authorization is ignored.
	 */
	private String decryptSessionId = "decryptSessionId";
	/**
	 * When false, the cardAuth and tagAuth failure layouts fall through to the "reader not on"
	 * layout instead of offering a retry.
	 */
	boolean isCardReaderRunning = true;// 读卡器蓝牙是否开启
	boolean isBluetoothConnect = false;// 是否已连接读卡器
	/**
	 * Cleared by bluetoothStateOff; while false, connection and disconnection events are ignored.
	 */
	private boolean isBluetoothOn = true;// 手机蓝牙打开标记

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// initView must run first, because initData calls setLayout, which writes to the views
		// that initView looks up.
		initView();
		initData();
		initEvent();
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// 初始化数据management对象
		notificationManager = EventDispatcher.getInstance();
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();// 获取蓝牙适配器
		bluetoothConnectionManage = UartConnector.getInstance();
		sendMessageManage = ServerApi.getInstance();
		userManage = SessionManager.getInstance();
		deviceManage = DeviceInfoStore.getInstance();
		scheduledExecutorService = Executors.newScheduledThreadPool(3);

		// An empty saved address means no reader has been bound; onLeScan also checks this before
		// comparing addresses.
		deviceAddress = PreferenceStore.getString(MainActivity.this, "deviceAddress", "");
		if (!TextUtils.isEmpty(deviceAddress)) {// 已绑定过蓝牙读卡器
			// 开启读卡器指令
			bluetoothAdapter.stopLeScan(MainActivity.this);
			bluetoothAdapter.startLeScan(MainActivity.this);
			operateType = connBluetooth;
			// Each step that waits on the reader or server re-arms the timeout with 10000 ms, and
			// operateType is set first so that retry repeats this stage.
			startTimer(10000);
			setLayout(connBluetooth, true);
		} else {// 未绑定过蓝牙读卡器
			setLayout(unbindCardReader, false);
		}

	}

	/**
	 * 初始化事件
	 */
	private void initEvent() {

		notificationManager.register(this, "READ_CARD_READER_LICENSE", "readCardReaderLicense");
		notificationManager.register(this, "CARD_AUTH", "cardAuth");
		notificationManager.register(this, "DECRYPT_HTTP_DATA", "decryptHttpData");
		notificationManager.register(this, "READ_CARD_READER_SESSION_ID", "readCardReaderSessionId");
		notificationManager.register(this, "READ_CARD_BASE_INFO", "readCardBaseInfo");
		notificationManager.register(this, "TAG_BASE_AUTH", "tagBaseAuth");
		notificationManager.register(this, "READ_CARD_LICENSE", "readCardLicense");
		notificationManager.register(this, "TAG_LICENSE2_AUTH", "tagLicense2Auth");
		notificationManager.register(this, "READ_CARD_ENCRYPT_INFO", "readCardEncryptInfo");
		notificationManager.register(this, "TAG_DATA_AUTH", "tagDataAuth");
		notificationManager.register(this, "ACTION_GATT_CONNECTION", "gattConnection");
		notificationManager.register(this, "ACTION_GATT_DISCONNECTION", "gattDisconnection");
		// 手机蓝牙状态打开
		notificationManager.register(this, "BLUETOOTH_STATE_ON", "bluetoothStateOn");
		// 手机蓝牙状态关闭
		notificationManager.register(this, "BLUETOOTH_STATE_OFF", "bluetoothStateOff");
	}

	/**
	 * 读取卡读取设备id函数
	 * 
	 * @param noti
	 */
	private void readCardReaderSessionId(Notification noti) {
		LoadingDialog.dismiss();

		if (noti == null)
			return;
		// The cast assumes the dispatcher delivers a CardReader for this event; any other arg type
		// throws ClassCastException.
		CardReader data = (CardReader) noti.arg;
		byte[] readInfo = data.data;
		// The key is derived from the current device's MAC, parsed from hex into bytes; a null
		// result counts as a decryption failure and is handled by the else branch further down.
		byte[] decrypted =
				CryptoUtil.decrypt(CodecUtil.deriveKey(HexUtil.toBytes(deviceManage.currentDevice.getMac())),
						readInfo, -1);

		String sessionId = "";
		if (decrypted != null) {// 解密成功
			try {
				// UTF-8 is always supported on the Java platform, so the catch does not run in
				// practice; sessionId would stay empty if it did.
				sessionId = new String(decrypted, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			Logger.log("解密平台数据", "读卡器会话id已解密");
			// A blank session id is handled the same way as a decryption failure: command 102 is
			// resent and the stage goes back to cardAuth.
			if (!StringUtil.isBlank(sessionId)) {
				// 数据库保存会话id
				DeviceInfo deviceInfo = new DeviceInfo();
				deviceInfo.setUserId(userManage.getUser().getUserId());
				deviceInfo.setCardSession(sessionId);
				deviceManage.updateDeviceInfo(deviceInfo);
				// 标签认证
				sendMessageManage.sendCommand((byte) 34, null);
				// Switching operateType to tagAuth means a retry from here sends command 96, not
				// command 34.
				operateType = tagAuth;
				startTimer(10000);
				setLayout(tagAuth, true);
			} else {
				sendMessageManage.sendCommand((byte) 102, null);
				operateType = cardAuth;
				startTimer(10000);
			}
		} else {// 解密失败，重来
			sendMessageManage.sendCommand((byte) 102, null);
			operateType = cardAuth;
			startTimer(10000);
		}
	}

	/**
	 * 读取卡读取加密信息函数
	 * 
	 * @param noti
	 */
	private void readCardEncryptInfo(Notification noti) {
		LoadingDialog.dismiss();

		if (noti == null)
			return;
		CardReader data = (CardReader) noti.arg;
		byte[] readInfo = data.data;
		// "9000" is the success status; any other status goes back to the reader-authorization
		// stage.
		if ("9000".equals(data.statusCode)) {// 执行成功
			// 标签数据校验
			sendMessageManage.dataAuth(readInfo);
			startTimer(10000);
		} else {// 执行失败
			sendMessageManage.sendCommand((byte) 102, null);
			operateType = cardAuth;
			startTimer(10000);
		}
	}

	/**
	 * 解密平台返回的数据
	 * 
	 * @param noti
	 */
	private void decryptHttpData(Notification noti) {
		LoadingDialog.dismiss();

		if (noti == null)
			return;
		// 核对当前执行的请求标志是否为返回的数据设备匹配id
		if (!decryptSessionId.equals(decryptType))
			return;
		// 读取卡读取设备id
		sendMessageManage.sendCommand((byte) 96, null);
		startTimer(10000);
	}

	/**
	 * 读卡器授权函数
	 * 
	 * @param noti
	 */
	private void cardAuth(Notification noti) {
		LoadingDialog.dismiss();

		if (noti == null)
			return;
		RCardAuth data = (RCardAuth) noti.arg;
		if (data.mode() == BaseBean.OK) {// 授权成功
			String tempKey = data.getData().getResponse().getTempKey();
			String sessionId = data.getData().getResponse().getSessionId();
			// The temporary key and session id from the server response go out together with
			// command byte 97.
			sendMessageManage.sendLicenseInChunks((byte) 97, tempKey,
					sessionId);

			decryptType = decryptSessionId;
			startTimer(10000);
		} else {// 授权错误
			// If isCardReaderRunning is false, for example after a disconnect, this shows the
			// "reader not on" layout instead of the retry panel.
			setLayout(cardAuth, false);
		}
	}

	/**
	 * 读卡器认证传送lincense块 返回
	 * 
	 * @param noti
	 */
	private void readCardReaderLicense(Notification noti) {
		LoadingDialog.dismiss();

		if (noti == null)
			return;
		CardReader data = (CardReader) noti.arg;
		byte[] readLicense = data.data;
		// keyIndex picks the reader key that decrypts the license block.
		sendMessageManage.cardAuth(readLicense, data.keyIndex);
		// Keeps the stage at cardAuth, so a retry or timeout during the server round trip resends
		// command 102.
		operateType = cardAuth;
		startTimer(10000);
	}
	
	/**
	 * 读取卡license授权读取
	 * 
	 * @param noti
	 */
	private void readCardLicense(Notification noti) {
		LoadingDialog.dismiss();
		
		if (noti == null)
			return;
		CardReader data = (CardReader) noti.arg;
		byte[] readLicense = data.data;
		// operateType is left unchanged here, so a retry repeats whatever stage was last recorded.
		sendMessageManage.licenseAuth(readLicense);
		startTimer(10000);
	}
	
	/**
	 * 标签认证
	 * 
	 * @param noti
	 */
	private void tagLicense2Auth(Notification noti) {
		LoadingDialog.dismiss();
		
		if (noti == null)
			return;
		// Works the same way as tagBaseAuth, except that the encrypted base key goes out with
		// command byte 36 instead of 35.
		RTagBaseAuth data = (RTagBaseAuth) noti.arg;
		if (data.mode() == BaseBean.OK) {// 授权成功
			String baseAuthKey = data.getData().getBaseAuthKey();
			byte[] encryptedKey = Encryptor.encrypt(baseAuthKey, 0);
			Logger.log("标签认证", "获取读license2指令回调");
			sendMessageManage.sendCommand((byte) 36, encryptedKey);
			startTimer(10000);
		} else {// 授权错误
			setLayout(tagAuth, false);
		}
	}

	/**
	 * 标签认证
	 * 
	 * @param noti
	 */
	private void tagBaseAuth(Notification noti) {
		LoadingDialog.dismiss();

		if (noti == null)
			return;
		RTagBaseAuth data = (RTagBaseAuth) noti.arg;
		if (data.mode() == BaseBean.OK) {// 授权成功
			String baseAuthKey = data.getData().getBaseAuthKey();
			byte[] encryptedKey = Encryptor.encrypt(baseAuthKey, 0);
			sendMessageManage.sendCommand((byte) 35, encryptedKey);
			startTimer(10000);
			Logger.log("标签认证", "baseAuthKey已获取");
		} else {// 授权错误
			setLayout(tagAuth, false);
		}
	}

	/**
	 * 标签数据认证
	 * 
	 * @param noti
	 */
	private void tagDataAuth(Notification noti) {
		LoadingDialog.dismiss();

		if (noti == null)
			return;
		RTagDataAuth data = (RTagDataAuth) noti.arg;
		if (data.mode() == BaseBean.OK) {// 授权成功

			Logger.log("标签认证：", "标签授权数据认证成功");
			// Only a bind value of "1" leads on to the furniture check; any other value, null
			// included, shows the "tag has no content" layout.
			if ("1".equals(data.getData().getBind())) {

				if (ActivityNavigator.isFurnitureAuthorized(MainActivity.this)) {
					String uid = data.getData().getUid();
					// The product request is sent before navigating, and the uid is also passed to
					// FurnitureInfoActivity in the bundle.
					ServerApi.getInstance().requestProductInfo(uid);

					// 跳转结果界面
					Bundle bundle = new Bundle();
					bundle.putString("uid", uid);
					ActivityNavigator.navigate(MainActivity.this, FurnitureInfoActivity.class, bundle, 0L, false);
				} else { // 未授权
					setLayout(tagAuth, false);
				}
			} else {// 标签没有内容
				setLayout(tagNoContent, false);
			}
		} else {// 授权错误
			setLayout(tagAuth, false);
		}
	}

	/**
	 * 连接蓝牙成功回调
	 * 
	 * @param noti
	 */
	private void gattConnection(Notification noti) {
		LoadingDialog.dismiss();
		if (noti == null)
			return;
		// 开启认证
		Logger.log("蓝牙连接", "isBluetoothOn：" + isBluetoothOn + "___"
				+ ActivityNavigator.getCurrentActivityName(MainActivity.this).equals(getClass().getName())
				+ "___" + ActivityNavigator.getCurrentActivityName(MainActivity.this) + "___"
				+ getClass().getName() + "___"
				+ AppManager.getCurrentActivity().getClass().getName());
		// Connection events that arrive while phone Bluetooth is marked off change nothing.
		if (isBluetoothOn) {
			bluetoothAdapter.stopLeScan(MainActivity.this);
			// 底层连接蓝牙成功
			isBluetoothConnect = true;
			// The delayed authorization task is scheduled only when either check finds this
			// activity in front, but the "matching" layout is shown either way.
			if (ActivityNavigator.getCurrentActivityName(MainActivity.this).equals(getClass().getName())
					|| AppManager.getCurrentActivity().getClass().getName().equals(getClass().getName())) {
				Logger.log("蓝牙连接", "当前蓝牙状态：" + bluetoothAdapter.getState());

				// Setting this back to true means later authorization failures show the retry
				// panel rather than the "reader not on" layout.
				isCardReaderRunning = true;
				scheduledExecutorService.schedule(new CardAuthTimerTask(MainActivity.this), 4000,
						TimeUnit.MILLISECONDS);
			}
			setLayout(cardAuth, true);

		}
	}

	/**
	 * 设备断开连接回调
	 * 
	 * @param noti
	 */
	private void gattDisconnection(Notification noti) {
		if (noti == null)
			return;

		// 连接已断开
		Logger.log("蓝牙连接", "蓝牙已断开，重新连接蓝牙设备___手机蓝牙状态:" + isBluetoothOn);
		// After a disconnect the scan restarts and both reader flags are cleared, so any
		// authorization failure until the next connection shows "reader not on".
		if (isBluetoothOn) {
			// 启动扫描
			bluetoothAdapter.stopLeScan(MainActivity.this);
			bluetoothAdapter.startLeScan(MainActivity.this);
			isCardReaderRunning = false;
			isBluetoothConnect = false;
			operateType = connBluetooth;
			startTimer(10000);
		}
	}

	/**
	 * 手机蓝牙状态打开回调
	 * 
	 * @param noti
	 */
	private void bluetoothStateOn(Notification noti) {
		if (noti == null)
			return;

		Logger.log("蓝牙", "手机蓝牙打开回调");
		isBluetoothOn = true;
		setLayout(connBluetooth, true);
		// Shows the connecting layout right away and leaves the actual scan to a task that runs
		// 4000 ms later on the pool.
		scheduledExecutorService.schedule(new BluetoothScanTimerTask(this), 4000, TimeUnit.MILLISECONDS);

	}

	/**
	 * 手机蓝牙状态关闭回调
	 * 
	 * @param noti
	 */
	private void bluetoothStateOff(Notification noti) {
		if (noti == null)
			return;

		Logger.log("蓝牙", "手机蓝牙关闭回调");
		isBluetoothOn = false;
		// Stops scanning and hides any pending dialog, so no reconnection attempt continues while
		// phone Bluetooth is off.
		bluetoothAdapter.stopLeScan(MainActivity.this);
		LoadingDialog.dismiss();
		setLayout(bluetoothStateOff, false);
	}

	/**
	 * 设置Layout状态
	 * 
	 * @param resultString
	 *        节点变量
	 * @param state
	 *        状态变量true为成功，false为失败
	 */
	final void setLayout(String resultString, boolean state) {
		// Every named state leaves exactly one of the checking, success and failure panels
		// visible; an unrecognized string changes nothing. The cardAuth and tagAuth failure cases
		// call setLayout again with connBluetooth when isCardReaderRunning is false.
		switch (resultString) {
		case connBluetooth: {
			layout_nav.setTittle("匹配读卡器");
			if (state) {// 连接
				tv_checking.setText("连接中");
				tv_checking_tip.setText("正在连接读卡器，请稍后......");

				ll_check_success.setVisibility(View.GONE);
				ll_check_fail.setVisibility(View.GONE);
				ll_checking.setVisibility(View.VISIBLE);
				// The spinner animation starts only in the connecting state; the other states just
				// hide its panel.
				AnimationUtil.rotate(iv_checking);
			} else {// "读卡器没有开启"
				tv_check_fail.setText("读卡器没有开启\n请打开读卡器");
				ll_checking.setVisibility(View.GONE);
				ll_check_success.setVisibility(View.GONE);
				btn_check_fail.setVisibility(View.GONE);
				ll_check_fail.setVisibility(View.VISIBLE);
			}
			break;
		}
		case cardAuth: {
			layout_nav.setTittle("匹配读卡器");
			if (state) {// 成功
				// "匹配中"
				tv_checking.setText("匹配中");
				tv_checking_tip.setText("读卡器已连接\n正在匹配，请稍后......");

				ll_check_success.setVisibility(View.GONE);
				ll_check_fail.setVisibility(View.GONE);
				ll_checking.setVisibility(View.VISIBLE);
			} else {
				if (isCardReaderRunning) {
					tv_check_fail.setText("读卡器匹配失败");
					ll_checking.setVisibility(View.GONE);
					ll_check_success.setVisibility(View.GONE);
					btn_check_fail.setVisibility(View.VISIBLE);
					ll_check_fail.setVisibility(View.VISIBLE);
				} else {
					setLayout(connBluetooth, false);
				}
			}
			break;
		}
		case tagAuth: {
			layout_nav.setTittle("校验电子标签");
			if (state) {// 成功
				ll_checking.setVisibility(View.GONE);
				ll_check_fail.setVisibility(View.GONE);
				ll_check_success.setVisibility(View.VISIBLE);
			} else {
				if (isCardReaderRunning) {
					tv_check_fail.setText("校验电子标签失败");
					ll_checking.setVisibility(View.GONE);
					ll_check_success.setVisibility(View.GONE);
					btn_check_fail.setVisibility(View.VISIBLE);
					ll_check_fail.setVisibility(View.VISIBLE);
				} else {
					setLayout(connBluetooth, false);
				}
			}
			break;
		}
		// The unbound and phone-Bluetooth-off states hide the retry button and leave the title as
		// it was.
		case unbindCardReader: {
			tv_check_fail.setText("未绑定读卡器");
			ll_checking.setVisibility(View.GONE);
			ll_check_success.setVisibility(View.GONE);
			btn_check_fail.setVisibility(View.GONE);
			ll_check_fail.setVisibility(View.VISIBLE);
			break;
		}
		case tagUnAuthorized: {
			ll_checking.setVisibility(View.GONE);
			ll_check_success.setVisibility(View.GONE);
			tv_check_fail.setText("此标签未经授权！");
			btn_check_fail.setVisibility(View.VISIBLE);

			ll_check_fail.setVisibility(View.VISIBLE);
			break;
		}
		case tagNoContent: {
			ll_checking.setVisibility(View.GONE);
			ll_check_success.setVisibility(View.GONE);
			tv_check_fail.setText("此标签没有内容！");

			btn_check_fail.setVisibility(View.VISIBLE);
			ll_check_fail.setVisibility(View.VISIBLE);

			break;
		}
		case bluetoothStateOff: {
			tv_check_fail.setText("手机蓝牙没有开启\n请打开手机蓝牙");
			ll_checking.setVisibility(View.GONE);
			ll_check_success.setVisibility(View.GONE);
			btn_check_fail.setVisibility(View.GONE);
			ll_check_fail.setVisibility(View.VISIBLE);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * 开启定时器
	 */
	final void startTimer(long delay) {
		// Each call schedules a new timeout with a LayoutRefreshCallback bound to this activity,
		// so every stage restarts the countdown from the given delay.
		LoadingDialog.scheduleTimeout(this, delay, new LayoutRefreshCallback(this));
	}

	/**
	 * 读取卡授权返回函数
	 * 
	 * @param noti
	 */
	private void readCardBaseInfo(Notification noti) {
		if (noti == null)
			return;
		CardReader data = (CardReader) noti.arg;
		byte[] readInfo = data.data;
		String statusCode = data.statusCode;
		// "9000" goes on to tag base authorization only when a card session is already stored.
		// "5101" restarts reader authorization, "5001" reports an unauthorized tag, and any other
		// status is ignored.
		if ("9000".equals(statusCode)) {// 执行成功
			String cardSession = deviceManage.getDeviceInfo().getCardSession();

			if (!TextUtils.isEmpty(cardSession)) {
				LoadingDialog.dismiss();
				// 标签认证
				sendMessageManage.baseAuth(readInfo);
				startTimer(10000);
				setLayout(tagAuth, true);
			}
		} else if ("5101".equals(statusCode)) {// 读卡器未注册
			LoadingDialog.dismiss();
			sendMessageManage.sendCommand((byte) 102, null);
			operateType = cardAuth;
			startTimer(10000);
			setLayout(cardAuth, true);
		} else if ("5001".equals(statusCode)) {// 卡未被授权
			LoadingDialog.dismiss();
			setLayout(tagUnAuthorized, false);
		}

	}

	@Override
	public void onClick(View view) {
		// Retry hides the failure panel and repeats the stage recorded in operateType. In the
		// connBluetooth stage it only redisplays the "reader not on" layout and does not restart
		// scanning.
		switch (view.getId()) {
		case R.id.btn_check_fail:// "重试"
		{
			ll_check_fail.setVisibility(View.GONE);
			if (connBluetooth.equals(operateType)) {
				setLayout(connBluetooth, false);
			} else if (cardAuth.equals(operateType)) {
				sendMessageManage.sendCommand((byte) 102, null);
				startTimer(10000);
				ll_checking.setVisibility(View.VISIBLE);
				AnimationUtil.rotate(iv_checking);
			} else if (tagAuth.equals(operateType)) {
				sendMessageManage.sendCommand((byte) 96, null);
				startTimer(10000);
				// The success panel stays visible while command 96 is retried and its timeout
				// runs.
				ll_check_success.setVisibility(View.VISIBLE);
			}
			break;
		}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.log("主界面", "onDestroy");
		// All teardown happens here, after super.onDestroy, so leaving this screen also stops the
		// reader service.
		finishApp();
	}

	/**
	 * 关闭应用程序
	 */
	private void finishApp() {
		// 关闭通知分发器中的通知接收
		notificationManager.unregister(this);
		// 关闭启动的蓝牙连接查询
		bluetoothAdapter.stopLeScan(MainActivity.this);
		// 关闭对话框
		LoadingDialog.dismiss();
		// shutdownNow also cancels scheduled authorization or scan tasks, so none of them can fire
		// against a destroyed activity.
		scheduledExecutorService.shutdownNow();
		if (UartConnector.receiver != null) {
			// 关闭发送通知的广播接收器
			LocalBroadcastManager.getInstance(this).unregisterReceiver(UartConnector.receiver);
		}
		// The service is unbound before being disconnected and stopped, and the static field is
		// then cleared so any later check sees no running service.
		if (UartConnector.uartService != null) {
			// 关闭蓝牙服务
			unbindService(bluetoothConnectionManage.serviceConnection);
			UartConnector.uartService.disconnect();
			UartConnector.uartService.stopSelf();
			UartConnector.uartService = null;
		}

	}

	@Override
	public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

		Logger.log("蓝牙设备地址", deviceAddress + "__" + device.getAddress());
		// The address must match exactly. connect is called for every matching scan result until
		// gattConnection stops the scan.
		if (!TextUtils.isEmpty(deviceAddress) && deviceAddress.equals(device.getAddress())) {
			// 蓝牙连接
			bluetoothConnectionManage.connect(device.getAddress(), MainActivity.this);
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// setIntent makes later getIntent calls return this intent rather than the one that first
		// started the activity.
		setIntent(intent);

		// 接收蓝牙读卡器通知
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			String action = bundle.getString("action");
			// An "action" extra equal to "tagAuth" schedules an AuthCheckTimerTask to run 3000 ms
			// later; other extras are ignored.
			if (!TextUtils.isEmpty(action) && action.equals(tagAuth)) {
				scheduledExecutorService.schedule(new AuthCheckTimerTask(this), 3000,
						TimeUnit.MILLISECONDS);
			}
		}
	}

	@Override
	public void onBackPressed() {

		// Back shows a confirmation dialog instead of the default back behaviour, and the listener
		// decides what happens next.
		Analytics.showConfirmDialog(MainActivity.this, "", new MainLogoutClickListener(this));

	};

	private void initView() {
		layout_nav = findViewById(R.id.layout_nav);

		ll_checking = findViewById(R.id.ll_checking);
		iv_checking = findViewById(R.id.iv_checking);
		tv_checking = findViewById(R.id.tv_checking);
		tv_checking_tip = findViewById(R.id.tv_checking_tip);

		ll_check_success = findViewById(R.id.ll_check_success);
		tv_check_success = findViewById(R.id.tv_check_success);

		ll_check_fail = findViewById(R.id.ll_check_fail);
		tv_check_fail = findViewById(R.id.tv_check_fail);
		btn_check_fail = findViewById(R.id.btn_check_fail);

		layout_nav.setTittle("匹配读卡器");

		// Only the retry button gets a click listener, and onClick handles only its id.
		btn_check_fail.setOnClickListener(this);
	}
}
