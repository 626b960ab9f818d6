/*
 * Stand-in for the WeChat SDK (not served, and a billing service, so not rebuilt).
 * Its API answers each PayReq as WeChat would, by starting the app's
 * wxapi.WXPayEntryActivity with a PayResp: unpaid (ERR_COMM), unless a test's
 * own call to setPayAnswer sets the next answer.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {
	private static final String KEY_ERR_CODE = "_wxapi_errcode";
	private static final String KEY_EXT_DATA = "_wxapi_extdata";
	private static int payAnswer = BaseResp.ErrCode.ERR_COMM;
	private static BaseReq lastReq;

	/* for tests only: the answer to the next PayReq */
	public static void setPayAnswer(int errCode) {
		payAnswer = errCode;
	}

	/* for tests only: the last request sent */
	public static BaseReq getLastReq() {
		return lastReq;
	}

	public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {

			@Override
			public boolean registerApp(String appId) {
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				lastReq = req;
				Intent intent = new Intent();
				intent.setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(KEY_ERR_CODE, payAnswer);
				// Any request other than a PayReq throws ClassCastException in this stub, though
				// the WeChat SDK sends other request types too.
				intent.putExtra(KEY_EXT_DATA, ((PayReq) req).extData);
				payAnswer = BaseResp.ErrCode.ERR_COMM;
				context.startActivity(intent);
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (!intent.hasExtra(KEY_ERR_CODE)) {
					return false;
				}
				PayResp resp = new PayResp();
				resp.errCode = intent.getIntExtra(KEY_ERR_CODE, BaseResp.ErrCode.ERR_COMM);
				resp.extData = intent.getStringExtra(KEY_EXT_DATA);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
