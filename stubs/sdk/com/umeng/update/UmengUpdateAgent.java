/* Stand-in for Umeng's update SDK (not served): nothing asks it for an update, so it shows nothing. */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

	public static void setUpdateListener(UmengUpdateListener listener) {
	}

	/**
	 * Shows nothing in this stub, unlike Umeng's agent, which shows the update dialog.
	 */
	public static void showUpdateDialog(Context context, UpdateResponse response) {
	}
}
