/*
 * Bridge that a page loaded in the WebView calls as window.android to switch pages, check for
 * updates, read the app version, log, and run a WeChat payment. Every page switch goes through
 * reload, which moves the WebView call onto the UI thread. Update results reach the page two ways:
 * the Umeng listener calls the page's checkUpdateCallBackFromAndroid, and checkUpdate returns the
 * last stored status. The payment flow first opens a local page carrying the IDs from Constants,
 * then sends a PayReq through MainActivity's WeChat API. The constructor replaces Umeng's update
 * listener, so only the most recently built instance receives update results.
 */
package cn.lantara.mobile;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

/**
 * 所有JS调用Java的函数
 * 
 * WEB 调用 Java 函数请使用 window.android.xxx(xxxx) 可以直接调用。
 * 
 */
public class JavaScriptinterface {
	private Activity mContext;
	private WebView webView;
	/**
	 * Last Umeng update status stored by the listener; -1 until the listener has stored one.
	 */
	private int versionControl = -1;

	public JavaScriptinterface(Activity c, WebView v) {
		this.mContext = c;
		this.webView = v;

		/* 友盟检查更新 */
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus,
			    UpdateResponse updateInfo) {
				// Statuses 1 and 3 are only stored; every other status opens Umeng's update
				// dialog, and none of these is stored.
				switch (updateStatus) {
				case 1:
					versionControl = updateStatus;
					break;
				case 3:
					versionControl = updateStatus;
					break;
				default:
					UmengUpdateAgent.showUpdateDialog(mContext, updateInfo);
					break;
				}
				// Every status, whichever branch ran, is also passed to the page.
				webView.loadUrl("javascript:checkUpdateCallBackFromAndroid("
				    + updateStatus + ")");
			}
		});
	}

	/**
	 * 在UI线程加载指定地址
	 * 
	 * @param url
	 */
	@JavascriptInterface
	public void reload(final String url) {
		// Bridge methods are not called on the UI thread, but the WebView must be driven from it,
		// so the load is posted there.
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(url);
			}
		});
	}

	/**
	 * 跳转
	 * 
	 * @param where
	 */
	@JavascriptInterface
	public void goTo(String where) {
		// Only the value "order" leads anywhere; other values are ignored.
		if (where.equals("order")) {
			reload("file:///android_asset/enterprise/order.html");
		}
	}

	/**
	 * 检查更新
	 */
	@JavascriptInterface
	public int checkUpdate() {
		Log.i("JavaScriptinterface", "checkUpdate");
		((MainActivity) mContext).startUpdateService(true);
		 // startUpdateService starts the service asynchronously, so the value returned comes from
		 // an earlier listener call, or -1 if none has arrived yet.
		 return versionControl;
	}

	/**
	 * 获取当前版本信息
	 * 
	 * @return
	 */
	@JavascriptInterface
	public String getVersion() {
		String version = "";
		try {
			PackageManager manager = mContext.getPackageManager();
			PackageInfo info = manager.getPackageInfo(mContext.getPackageName(),
			    0);
			// Gives the form name(code), for example "1.2(5)"; if the lookup throws, the empty
			// string is returned.
			version = info.versionName + "(" + info.versionCode + ")";
			Log.i("getVersion", "getVersion = " + version);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return version;
	}

	/**
	 * 前往微信支付
	 * 
	 * @param orderSerNum
	 */
	@JavascriptInterface
	public void gotoWeixinPay(String orderSerNum) {
		// Only the order number is URL-encoded; the app ID and merchant number are appended as
		// they are.
		String url = "file:///android_asset/enterprise/weixin_pay.html?" + "orderSerNum="
		    + Uri.encode(orderSerNum) + "&appId=" + Constants.APP_ID + "&mch_id="
		    + Constants.MCH_ID + "";
		Log.i("JavascriptInterface", url);
		reload(url);
	}


	/**
	 * 微信支付
	 * 
	 * @param appId
	 * @param partnerId
	 *          商户号
	 * @param prepayId
	 *          预付值
	 * @param packageValue
	 *          包含的信息
	 * @param nonceStr
	 *          随机串
	 * @param timeStamp
	 *          时间戳
	 * @param sign
	 *          签名
	 */
	@JavascriptInterface
	public void weixinPay(String appId, String partnerId, String prepayId,
	    String packageValue, String nonceStr, String timeStamp, String sign, String orderSerNum) {
		Log.i("JavascriptInterface", "appId =" + appId
		    + "&partnerId =" + partnerId);
		Log.i("JavascriptInterface", "packageValue ="
		    + packageValue + "&prepayId =" + prepayId);
		Log.i("JavascriptInterface", "nonceStr =" + nonceStr
		    + "&timeStamp =" + timeStamp);
		Log.i("JavascriptInterface", "sign =" + sign + "&orderSerNum="+orderSerNum);
		// The fields are copied one to one from the page's arguments; extData carries the order
		// number with the request.
		PayReq request = new PayReq();
		request.appId = appId;
		request.partnerId = partnerId;
		request.prepayId = prepayId;
		request.packageValue = packageValue;
		request.nonceStr = nonceStr;
		request.timeStamp = timeStamp;
		request.sign = sign;
		request.extData = orderSerNum;
		// Requires mContext to be a MainActivity whose WeChat API is already registered; the
		// boolean result of sendReq is only logged.
		Log.i("JavascriptInterface","sendReq = " + ((MainActivity) mContext).getIWXAPI()
		    .sendReq(request));
		// 回退
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Steps the WebView back once after the request is sent.
				webView.goBack();
			}
		});
	}

	/**
	 * 打印Log
	 * 
	 * @param info
	 */
	@JavascriptInterface
	public void printLog(String info) {
		Log.e("Android Info", info);
	}

	/**
	 * 支付结果
	 * 
	 * @param reslut
	 */
	@JavascriptInterface
	public void payResult(int reslut, String orderSerNum) {
		Log.i(JavaScriptinterface.class.getSimpleName(), "In payResult");
		// 1 opens the success page and 0 opens the error page; any other value does nothing.
		if (reslut == 1) {
			reload("file:///android_asset/enterprise/pay_success.html?orderSerNum="
			    + Uri.encode(orderSerNum));
		} else if (reslut == 0) {
			reload("file:///android_asset/enterprise/pay_error.html?orderSerNum="
			    + Uri.encode(orderSerNum));
		}
	}
}
