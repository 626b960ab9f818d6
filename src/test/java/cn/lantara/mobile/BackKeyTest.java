/*
 * Checks MainActivity's back-key handling on the WebView, page by page. With no history, a first
 * press shows the exit tip and a second finishes the activity. On a pay-result page, back loads
 * the orders page and leaves no history. On the orders page, back clears the history and shows the
 * tip. On other pages, back goes to the previous page.
 */
package cn.lantara.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.webkit.WebView;

import com.lantara.mobile.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The back key, dispatched to the WebView as the device does. */
@RunWith(RobolectricTestRunner.class)
public class BackKeyTest {
	private MainActivity activity;
	private WebView webView;

	@Before
	public void start() {
		activity = Host.start();
		webView = activity.webView;
	}

	private void back() {
		// Both down and up are sent, as a device does, so a handler that acts on only one of them
		// still sees its event.
		webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private void visit(String... pages) {
		for (String page : pages) {
			webView.loadUrl(Host.PAGES + page);
			// Host.finishLoad pushes the page onto the shadow history and runs the client's start
			// and finish callbacks, so canGoBack and getUrl reflect each visit.
			Host.finishLoad(webView);
		}
	}

	@Test
	public void noHistoryTipsThenFinishes() {
		back();
		assertEquals(activity.getString(R.string.exit_tip), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		back();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void payResultGoesToTheOrdersWithoutHistory() {
		visit("order.html", "pay_success.html?orderSerNum=1");
		back();
		assertEquals(Host.PAGES + "order.html", shadowOf(webView).getLastLoadedUrl());
		// Finishing the orders load adds it to the history, and canGoBack is still false, so it is
		// the only entry.
		Host.finishLoad(webView);
		assertFalse(webView.canGoBack());
	}

	@Test
	public void ordersClearHistoryAndTip() {
		visit("weixin_pay.html?orderSerNum=1", "order.html");
		back();
		assertFalse(webView.canGoBack());
		assertEquals(activity.getString(R.string.exit_tip), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void otherPagesGoBack() {
		visit("order.html", "weixin_pay.html?orderSerNum=1");
		back();
		// Going back from the pay page must land on the page visited before it.
		assertEquals(Host.PAGES + "order.html", webView.getUrl());
	}
}
