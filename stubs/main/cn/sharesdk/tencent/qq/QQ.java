/*
 * Stand-in for one of the share SDK's platform classes (not served here): its platform name,
 * as the app passes it to OnekeyShare.setPlatform.
 */
package cn.sharesdk.tencent.qq;

public class QQ {
	public static final String NAME = "QQ";
}
