/*
 * Checks a cold start through Host. The page index.html is loaded and both bridges are registered
 * with their classes. Long clicks are consumed and the vertical scrollbar is off. The update
 * service is started without force.
 */
package cn.lantara.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.lantara.mobile.update.UpdateService;

import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startLoadsLaunchPageRegistersBridgesAndChecksUpdate() throws Exception {
		MainActivity activity = Host.start();
		ShadowWebView web = shadowOf(activity.webView);
		assertEquals("file:///android_asset/enterprise/index.html", web.getLastLoadedUrl());
		assertTrue(web.getJavascriptInterface("android") instanceof JavaScriptinterface);
		assertTrue(web.getJavascriptInterface("FilePicker") instanceof JSCallFun);
		// Returning true means the long press is consumed by the listener.
		assertTrue(shadowOf(activity.webView).getOnLongClickListener().onLongClick(activity.webView));
		assertFalse(activity.webView.isVerticalScrollBarEnabled());

		Intent service = shadowOf(activity).getNextStartedService();
		assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
		// The default true makes the check fail unless the extra was set to false.
		assertFalse(service.getBooleanExtra(UpdateService.KEY_FORCE, true));

		// no "Application Error": the finished page disarmed Cordova's load timeout
		Object appView = ((SystemWebView) activity.webView).getCordovaWebView();
		// Host.start already ran onPageFinished; the field is read by reflection and must then be
		// 1.
		assertEquals(1, (int) ReflectionHelpers.getField(appView, "loadUrlTimeout"));
	}
}
