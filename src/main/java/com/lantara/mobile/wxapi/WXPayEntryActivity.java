/*
 * Receives the pay SDK's answer Intent and maps its error code to one of three result strings. It
 * then broadcasts that result under MainActivity's action and keys, together with the request's
 * extData. onCreate hands its own Intent to handleIntent, which calls back onResp, and then
 * finishes, because the activity has no layout of its own.
 */
package com.lantara.mobile.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.lantara.mobile.Constants;
import cn.lantara.mobile.MainActivity;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信支付结果回调，广播给 MainActivity
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WXAPIFactory.createWXAPI(this, Constants.APP_ID, true).handleIntent(
		    getIntent(), this);
		finish();
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Any code other than OK or user cancel, such as ERR_COMM (-1), keeps the error result.
		String result = MainActivity.WEIXIN_PAY_CALLBACK_ERROR;
		if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
			result = MainActivity.WEIXIN_PAY_CALLBACK_SUCCESS;
		} else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
			result = MainActivity.WEIXIN_PAY_CALLBACK_CANCEL;
		}
		Intent intent = new Intent(MainActivity.WEIXIN_PAY_CALLBACK_ACTION);
		intent.putExtra(MainActivity.WEIXIN_PAY_KEY_RESULT, result);
		// extData is the value the pay request carried; PayTest sends the order number there and
		// expects it back to build the result page URL.
		intent.putExtra(MainActivity.WEIXIN_PAY_KEY_EXTDATA, ((PayResp) resp).extData);
		sendBroadcast(intent);
	}
}
