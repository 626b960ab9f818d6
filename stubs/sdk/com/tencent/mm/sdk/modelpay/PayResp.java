/* Stand-in for the WeChat SDK (not served): see openapi/WXAPIFactory. */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {
	public String extData;
}
