/*
 * Stand-in for the share SDK's cn.sharesdk.onekeyshare.ShareContentCustomizeCallback (not served
 * here): lets the caller change a share's parameters for the platform it goes to.
 */
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback {
	void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
