/*
 * Stand-in for one of the share SDK's platform classes (not served here): its platform name,
 * as the app passes it to OnekeyShare.setPlatform.
 */
package cn.sharesdk.wechat.friends;

public class Wechat {
	public static final String NAME = "Wechat";
}
