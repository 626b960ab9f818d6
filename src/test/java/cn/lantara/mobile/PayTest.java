/*
 * Follows a payment from the page to the result page. pay calls android.weixinPay, takes the
 * activity started in answer, runs WXPayEntryActivity on it and returns the URL the WebView loaded
 * after the broadcast is delivered. The answer code is set beforehand with setPayAnswer, and the
 * unpaid test leaves it unset and ends on the error page. The last test checks that a broadcast
 * sent from another package's context changes nothing.
 */
package cn.lantara.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.lantara.mobile.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** android.weixinPay through WeChat's answer to the page MainActivity loads. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
	private MainActivity activity;

	@Before
	public void start() {
		activity = Host.start();
	}

	/* the page pays; the host starts the activity WeChat answers with */
	private String pay(String orderSerNum) {
		// Eight arguments in weixinPay order: app id, partner, prepay id, package, nonce,
		// timestamp, sign, order number.
		JavaScriptinterface android = (JavaScriptinterface) shadowOf(activity.webView)
		    .getJavascriptInterface("android");
		android.weixinPay("app", "mch", "prepay", "Sign=WXPay", "nonce", "1700000000", "sig",
		    orderSerNum);
		// The next started activity is the answer Intent, and it must target WXPayEntryActivity.
		Intent answer = shadowOf(activity).getNextStartedActivity();
		assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
		Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup();
		// MainActivity's receiver gets the broadcast only when the main looper runs, so the looper
		// is idled before reading the URL.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity.webView).getLastLoadedUrl();
	}

	@Test
	public void unpaidEndsOnTheErrorPage() {
		assertEquals(Host.PAGES + "pay_error.html?orderSerNum=A%201", pay("A 1"));
		PayReq req = (PayReq) WXAPIFactory.getLastReq();
		// Each argument must land in its request field in order; the order number rides in extData
		// so it comes back with the response.
		assertEquals("app|mch|prepay|Sign=WXPay|nonce|1700000000|sig|A 1", req.appId + "|"
		    + req.partnerId + "|" + req.prepayId + "|" + req.packageValue + "|" + req.nonceStr
		    + "|" + req.timeStamp + "|" + req.sign + "|" + req.extData);
	}

	@Test
	public void paidEndsOnTheSuccessPage() {
		WXAPIFactory.setPayAnswer(BaseResp.ErrCode.ERR_OK);
		assertEquals(Host.PAGES + "pay_success.html?orderSerNum=A%201", pay("A 1"));
	}

	@Test
	public void cancelledEndsOnTheOrders() {
		WXAPIFactory.setPayAnswer(BaseResp.ErrCode.ERR_USER_CANCEL);
		// Cancel goes to the orders page, which carries no order number.
		assertEquals(Host.PAGES + "order.html", pay("A 1"));
	}

	@Test
	public void otherAppsCannotAnswer() throws Exception {
		PackageInfo other = new PackageInfo();
		other.packageName = "org.example.other";
		shadowOf(activity.getPackageManager()).installPackage(other);
		// The broadcast is sent from another installed package's context; the WebView must still
		// show index.html from start-up.
		activity.createPackageContext(other.packageName, 0).sendBroadcast(
		    new Intent(MainActivity.WEIXIN_PAY_CALLBACK_ACTION)
		        .putExtra(MainActivity.WEIXIN_PAY_KEY_RESULT, MainActivity.WEIXIN_PAY_CALLBACK_SUCCESS)
		        .putExtra(MainActivity.WEIXIN_PAY_KEY_EXTDATA, "A 1"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Host.PAGES + "index.html", shadowOf(activity.webView).getLastLoadedUrl());
	}
}
