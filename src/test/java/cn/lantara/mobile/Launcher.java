/*
 * Asserts nothing. It boots MainActivity through Host and prints the loaded page and the class
 * behind each of the two bridges, android and FilePicker, for a quick look at start-up.
 */
package cn.lantara.mobile;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app in Robolectric: mvn -q test -Dtest=Launcher */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() {
		MainActivity activity = Host.start();
		ShadowWebView web = shadowOf(activity.webView);
		System.out.println("page loaded: " + web.getLastLoadedUrl());
		for (String name : new String[] { "android", "FilePicker" }) {
			// A name that was never registered gives null here, so the run then fails with a
			// NullPointerException.
			System.out.println("bridge " + name + ": "
			    + web.getJavascriptInterface(name).getClass().getName());
		}
	}
}
