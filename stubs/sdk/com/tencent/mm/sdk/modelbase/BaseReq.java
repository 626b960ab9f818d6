/* Stand-in for the WeChat SDK (not served): see openapi/WXAPIFactory. */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
