/*
 * Holds the WeChat app ID and merchant number that the payment code reads.
 */
package cn.lantara.mobile;

public class Constants {
	public static final String APP_ID = "YOUR_WECHAT_APP_ID"; //AppID
	public static final String MCH_ID = "YOUR_WECHAT_MCH_ID"; //商户号
}
