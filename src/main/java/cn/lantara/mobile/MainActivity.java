/*
 * Cordova activity that hosts the web app and links it to native code. onCreate adds two
 * JavaScript bridges, loads the launch page, and installs a custom back-key handler. It also
 * starts the update service, registers a broadcast receiver, and registers the WeChat API, in that
 * order. The receiver sends version and WeChat payment results back to the WebView, either as a
 * JavaScript call or as a local page load through reload. Image-picker results come back in
 * onActivityResult: each image is downscaled, JPEG-encoded and Base64-encoded, then passed to the
 * page as JSON.
 */
package cn.lantara.mobile;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import cn.lantara.mobile.update.UpdateService;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.lantara.mobile.R;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebViewImpl;

public class MainActivity extends CordovaActivity {

	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver receiver;
	private IWXAPI msgApi; // 微信应用注册客户端
	/**
	 * Time of the last back press that showed the exit toast; it starts at 0, so the first press
	 * always shows the toast.
	 */
	private long mExitTime;// 退出时间,在按下退出键后起始时间
	/**
	 * Taken from the Cordova engine in onCreate; the receiver, reload and onActivityResult all use
	 * it.
	 */
	WebView webView;
	/* 选择图片下标 */
	private int PICK_PHOTO = 100;
	/* 微信支付回调值常量 */
	public static final String WEIXIN_PAY_CALLBACK_ACTION = "cn.lantara.mobile.CALLBACK_ACTION";
	/**
	 * Extra keys for the payment broadcast: RESULT is compared with the three callback values
	 * below, and EXTDATA holds the order number.
	 */
	public static final String WEIXIN_PAY_KEY_RESULT = "RESULT";
	public static final String WEIXIN_PAY_KEY_EXTDATA = "EXTDATA";
	public static final String WEIXIN_PAY_CALLBACK_SUCCESS = "SUCCESS";
	public static final String WEIXIN_PAY_CALLBACK_ERROR = "ERROR";
	public static final String WEIXIN_PAY_CALLBACK_CANCEL = "CANCEL";

	/* Call when the view is first created */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i(MainActivity.class.getSimpleName(), "launchUrl =  " + launchUrl);
		// appView must exist before its engine and view can be read below.
		if (appView == null) {
			init();
		}
		// Assumes the Cordova engine's view is a WebView.
		webView = (WebView) appView.getEngine().getView();
		// 选择图片
		webView.addJavascriptInterface(new JSCallFun(this, PICK_PHOTO),
		    "FilePicker");
		// 更新
		webView.addJavascriptInterface(new JavaScriptinterface(this, webView),
		    "android");

		// Loaded after the bridges are added, because added interfaces only become visible to
		// pages loaded afterwards.
		loadUrl(launchUrl);

		/*
		 * 拦截返回键
		 */
		((CordovaWebViewImpl) appView)
				.setKeyListener(new CordovaWebViewImpl.OnCustomerKeyListener() {

					@Override
					public boolean onDispatchKeyEvent(KeyEvent event) {
						// Only the release of the back key is handled here; every other key event
						// returns false and is left to Cordova.
						boolean handle = true;
						int keyCode = event.getKeyCode();
						if (event.getAction() == KeyEvent.ACTION_UP
								&& keyCode == KeyEvent.KEYCODE_BACK) {
							String currentUrl = appView.getEngine().getUrl();
							System.out.println("back url = " + currentUrl);
							// With no history left, the double-press exit rule applies.
							if (!appView.getEngine().canGoBack()) {
								// 如果不能够回退，则判断是否退出
								exitApp();
							} else {

								// From payment result pages, or any page whose URL contains
								// exterfaceAssign, back goes to the order list instead of
								// returning into the payment flow.
								if (currentUrl
										.contains("exterfaceAssign")
										|| currentUrl.contains("pay_error.html")
										|| currentUrl.contains("pay_success.html")) {
									appView.getEngine().loadUrl(
											"file:///android_asset/enterprise/order.html",
											true);
								} else if ((currentUrl
										.endsWith("enterprise/index.html")
										|| currentUrl.endsWith("other/index.html")
										|| currentUrl.endsWith("enterprise/shop.html") || currentUrl
											.endsWith("enterprise/order.html"))
										&& !currentUrl.contains("?")) {
									// 如果是查询界面则不能回退
									appView.getEngine().clearHistory();
									// The history is cleared before exitApp, so these four
									// top-level pages are never left by going back.
									exitApp();
								} else {
									// Other pages return false and fall through to the default
									// back handling.
									return false;
								}
							}
						} else {
							handle = false;
						}
						return handle;
					}
				});

		// 长按不反应
		webView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Returning true consumes every long press, so the WebView's default long-press
				// behaviour never runs.
				return true;
			}
		});

		// 设置不显示
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);

		// 程序启动的时候检查更新
		startUpdateService(false);

		/* 注册广播 用于版本更新回调和微信支付回调 */
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// 最新版本通知
				if (intent.getAction().equals("android.intent.action.LANTARA_VERSION_LATEST")) {
					// A latest-version broadcast calls the same page callback as the Umeng
					// listener, with status 1.
					int result = 1;
					webView.loadUrl("javascript:checkUpdateCallBackFromAndroid("
					    + result + ")");
				} else {
					// 微信支付回调
					String result = intent
					    .getStringExtra(WEIXIN_PAY_KEY_RESULT);
					// Any result other than the three known values does nothing.
					if (result.equals(WEIXIN_PAY_CALLBACK_SUCCESS)) {
						reload("file:///android_asset/enterprise/pay_success.html?orderSerNum="
						    + Uri.encode(intent.getStringExtra(WEIXIN_PAY_KEY_EXTDATA)));
					} else if (result.equals(WEIXIN_PAY_CALLBACK_ERROR)) {
						reload("file:///android_asset/enterprise/pay_error.html?orderSerNum="
						    + Uri.encode(intent.getStringExtra(WEIXIN_PAY_KEY_EXTDATA)));
					} else if (result.equals(WEIXIN_PAY_CALLBACK_CANCEL)) {
						reload("file:///android_asset/enterprise/order.html");
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(WEIXIN_PAY_CALLBACK_ACTION);
		filter.addAction("android.intent.action.LANTARA_VERSION_LATEST");
		// The broadcast permission means only senders that hold it can deliver to this receiver.
		registerReceiver(receiver, filter, "com.lantara.mobile.permission.CALLBACK", null);
		// msgApi stays null until this runs, so getIWXAPI returns null before the end of onCreate.
		initWeixin();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		/* 注销广播 */
		unregisterReceiver(receiver);

	}

	/* 获取appId注册到微信 */
	private void initWeixin() {
		msgApi = WXAPIFactory.createWXAPI(this, Constants.APP_ID, true);
		// 将应用的appId注册到微信
		msgApi.registerApp(Constants.APP_ID);
	}

	/* 退出应用 */
	private void exitApp() {
		// A first back press shows a toast and records the time; a second press within 2000 ms
		// finishes the activity. Presses at 0 ms and 1500 ms finish it; presses at 0 ms and 2500
		// ms only show the toast again.
		if ((System.currentTimeMillis() - mExitTime) > 2000) {
			Toast.makeText(this, R.string.exit_tip, Toast.LENGTH_SHORT).show();
			mExitTime = System.currentTimeMillis();
		} else {
			finish();
		}
	}

	private static final Object methodInvoke(Object obj, String methodName,
	    Class<?>[] paramTypes, Object[] params) {
		try {
			Method method = obj.getClass().getMethod(methodName,
			    boolean.class);
			method.invoke(obj, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Umeng session tracking needs onResume and onPause paired in every resume/pause cycle.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 选择图片回调
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful PICK_PHOTO results are handled here; every other result goes to Cordova.
		if (requestCode == PICK_PHOTO && resultCode == RESULT_OK) {
			ArrayList<ImageData> list = data.getParcelableArrayListExtra(
			    Intent.EXTRA_TEXT);
			ArrayList<ImagePath> lstPath = new ArrayList<ImagePath>();
			for (ImageData id : list) {
				// The content URI is built from the image's media ID.
				String uriPath = "content://media/external/images/media/"
				    + Long.toString(id.getId());
				// Images that fail to decode give null and are skipped, so the list sent to the
				// page can be shorter than the list picked.
				Bitmap bm = resizeImage2(id.getPath(), 1080);
				if (bm != null) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					bm.compress(Bitmap.CompressFormat.JPEG, 50, baos);
					String encodedImage = Base64.encodeToString(baos.toByteArray(),
					    Base64.DEFAULT);
					// Base64.DEFAULT breaks lines, so line breaks are stripped to keep the string
					// on one line inside the JavaScript call.
					encodedImage = encodedImage.replaceAll("[\\t\\n\\r]", "");
					ImagePath oPath = new ImagePath(id.getId(), uriPath, id.getPath(),
					    encodedImage);

					lstPath.add(oPath);
				}
			}
			// Gson needs the TypeToken to know the list's element type, since it is erased at
			// runtime.
			Type typeImagePath = new TypeToken<ArrayList<ImagePath>>() {
			}.getType();
			String sJSON = new Gson().toJson(lstPath, typeImagePath);
			// The JSON is placed directly into the call as a JavaScript literal argument.
			webView.loadUrl("javascript:FilePickerChooseImgResult(" + sJSON
			    + ")");
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	// 图片按比例大小压缩
	public Bitmap resizeImage2(String path, int maxWidth) {
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Only the bounds are decoded here, the pixels are not loaded.
			options.inJustDecodeBounds = true;

			// With inJustDecodeBounds set, only the width and height are read into options.
			BitmapFactory.decodeFile(path, options);

			int imageWidth = options.outWidth;
			int imageHeight = options.outHeight;
			options.inDither = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;

			// 1 keeps full size when the bounds could not be read or maxWidth is 0.
			options.inSampleSize = 1;
			// Check if we have read the width and height
			if (imageWidth != 0 && imageHeight != 0 && maxWidth != 0) {
				// Only the width is used for calculating the sample size
				int widthToUse = imageWidth;
				// Decide the sample size from original image's width and the
				// desired width
				int sampleSize = 1;
				if (widthToUse > maxWidth) {
					// Only images wider than maxWidth are sampled down. A width of 4000 with
					// maxWidth 1080 gives 3.70, which rounds to 4, so the image decodes about 1000
					// px wide. A width of 1500 gives 1.39, which rounds to 1, so the image stays
					// 1500 px wide.
					sampleSize = Math.round((float) widthToUse / (float) maxWidth);
				}

				Log.d("warn", "sampleSize = " + sampleSize);
				options.inSampleSize = sampleSize;
			}

			// we have decided the sampleSize and now we can load the image and
			// resize it to a bitmap.
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(path, options);

		} catch (Exception e) {
			// On an exception the error is reported to Umeng and null is returned.
			MobclickAgent.reportError(this, e);
		}
		return bitmap;

	}

	/**
	 * 刷新
	 * 
	 * @param url
	 */
	public void reload(final String url) {
		// Posts the load to the UI thread, so callers on any thread can use it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(url);
			}
		});
	}

	/**
	 * 对外获取微信实例
	 * 
	 * @return
	 */
	public IWXAPI getIWXAPI() {
		return msgApi;
	}

	/**
	 * *检查更新 </br>
	 * 
	 * @param isForce
	 *          强制更新
	 */
	public void startUpdateService(boolean isForce) {
		Log.i("Main", "startUpdateService start");
		// 如果服务已经启动，不处理，否则启动
		if (!isServiceWorking(UpdateService.class.getName())) {
			Intent service = new Intent(this, UpdateService.class);
			service.putExtra("forceUpdate", isForce);
			startService(service);
		}
	}

	/**
	 * 判断服务是否已经启动
	 * 
	 * @param serviceName
	 * -服务全名
	 * @return false没启动true启动
	 */
	@SuppressWarnings("deprecation")
	private boolean isServiceWorking(String serviceName) {
		boolean isWorking = false;
		ActivityManager myManager = (ActivityManager) this
		    .getApplicationContext().getSystemService(
		        Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> runningService = myManager
		    .getRunningServices(100);
		for (int i = 0; i < runningService.size(); i++) {
			ActivityManager.RunningServiceInfo serviceState = runningService.get(i);

			// 判断服务名(包含包名) 以及所属包是否一致
			if (serviceState.service.getClassName().equals(serviceName)
			    && serviceState.service.getPackageName()
			        .equals(this.getPackageName())) {
				isWorking = true;
				break;
			}
		}
		return isWorking;
	}
}
