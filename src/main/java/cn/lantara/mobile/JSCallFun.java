/*
 * Exposed to page JavaScript. chooseImg starts ImagePickerActivity for a result under the request
 * code given at construction, and the activity's result handling must match that code.
 */
package cn.lantara.mobile;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

/**
 * 选择图片
 * 
 * WEB 调用 window.FilePicker.chooseImg()，结果回调 FilePickerChooseImgResult(list)。
 */
public class JSCallFun {
	private Activity mContext;
	private int requestCode;

	public JSCallFun(Activity c, int requestCode) {
		this.mContext = c;
		this.requestCode = requestCode;
	}

	/**
	 * 打开图片选择
	 */
	@JavascriptInterface
	public void chooseImg() {
		// JavaScript interface calls arrive on a WebView background thread, so starting the
		// activity is posted to the UI thread.
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mContext.startActivityForResult(new Intent(mContext,
				    ImagePickerActivity.class), requestCode);
			}
		});
	}
}
