package cn.lantara.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The host's part in the tests: starting the app and finishing page loads. */
public class Host {
	static final String PAGES = "file:///android_asset/enterprise/";

	/* starts MainActivity as the launcher does and finishes its page load */
	static MainActivity start() {
		// Starting through the package's launch intent exercises the manifest's launcher entry.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
		    .getLaunchIntentForPackage("com.lantara.mobile");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		finishLoad(activity.webView);
		return activity;
	}

	/* the WebView's part: the last loaded page enters the history, starts and finishes */
	static void finishLoad(WebView webView) {
		WebViewClient client = shadowOf(webView).getWebViewClient();
		String url = shadowOf(webView).getLastLoadedUrl();
		// Robolectric's WebView loads nothing, so the URL is pushed to the history and the client
		// is called by hand, started before finished.
		shadowOf(webView).pushEntryToHistory(url);
		client.onPageStarted(webView, url, null);
		client.onPageFinished(webView, url);
	}
}
