/*
 * Calls the object registered as window.android directly, as page script would, and checks what
 * each call loads or starts. reload and goTo load pages. gotoWeixinPay and payResult load URLs
 * with the order number percent-encoded. getVersion reports name(code) and printLog writes to the
 * log. checkUpdate starts the update service forced, unless that service is already running.
 */
package cn.lantara.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import cn.lantara.mobile.update.UpdateService;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/** What a page gets from window.android. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
	private MainActivity activity;
	private ShadowWebView web;
	private JavaScriptinterface android;

	@Before
	public void start() {
		activity = Host.start();
		web = shadowOf(activity.webView);
		android = (JavaScriptinterface) web.getJavascriptInterface("android");
	}

	@Test
	public void reloadAndGoToLoadPages() {
		android.reload(Host.PAGES + "pay_success.html");
		assertEquals(Host.PAGES + "pay_success.html", web.getLastLoadedUrl());
		android.goTo("order");
		assertEquals(Host.PAGES + "order.html", web.getLastLoadedUrl());
		// An unknown target such as "shop" loads nothing, so the last URL stays the orders page.
		android.goTo("shop");
		assertEquals(Host.PAGES + "order.html", web.getLastLoadedUrl());
	}

	@Test
	public void getVersionIsTheManifestsNameAndCode() {
		// Expected format is versionName followed by versionCode in parentheses.
		assertEquals("1.0(1)", android.getVersion());
	}

	@Test
	public void printLogWritesTheAndroidLog() {
		android.printLog("page says hi");
		assertEquals("page says hi", ShadowLog.getLogsForTag("Android Info").get(0).msg);
	}

	@Test
	public void gotoWeixinPayLoadsThePayPage() {
		android.gotoWeixinPay("A 1&2");
		// Encoding trace: a space becomes %20 and & becomes %26, so "A 1&2" cannot add a query
		// parameter. appId and mch_id are then appended from Constants.
		assertEquals(Host.PAGES + "weixin_pay.html?orderSerNum=A%201%262&appId="
		    + Constants.APP_ID + "&mch_id=" + Constants.MCH_ID, web.getLastLoadedUrl());
	}

	@Test
	public void payResultLoadsSuccessOrErrorPage() {
		android.payResult(1, "A 1");
		assertEquals(Host.PAGES + "pay_success.html?orderSerNum=A%201", web.getLastLoadedUrl());
		android.payResult(0, "B/2");
		// Status 1 picks the success page and 0 picks the error page; "/" is encoded as %2F.
		assertEquals(Host.PAGES + "pay_error.html?orderSerNum=B%2F2", web.getLastLoadedUrl());
	}

	@Test
	public void checkUpdateForcesTheServiceUnlessItRuns() {
		// Start-up already started the update service once (see StartTest), so that start is
		// cleared before checking.
		shadowOf(activity).clearStartedServices();
		// The call returns -1 here and must have started the service with KEY_FORCE true.
		assertEquals(-1, android.checkUpdate());
		Intent service = shadowOf(activity).getNextStartedService();
		assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
		assertTrue(service.getBooleanExtra(UpdateService.KEY_FORCE, false));

		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(activity, UpdateService.class);
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		// Once UpdateService is listed as running by the ActivityManager, checkUpdate must start
		// nothing.
		shadowOf(am).setServices(Collections.singletonList(running));
		android.checkUpdate();
		assertNull(shadowOf(activity).getNextStartedService());
	}
}
