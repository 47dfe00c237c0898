/*
 * Stand-in for the share SDK's cn.sharesdk.onekeyshare.OnekeyShare (not served here): collects a
 * share's text, title and links, lets the customize callback change them for the chosen platform,
 * then hands the text to Android's share intent (ACTION_SEND, text/plain).
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;

import cn.sharesdk.framework.Platform;

public class OnekeyShare {

	private String text, title, titleUrl, imagePath, imageUrl, url, platform;
	private ShareContentCustomizeCallback callback;

	/** Single sign-on does not apply to a share intent. */
	public void disableSSOWhenAuthorize() {
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleUrl(String titleUrl) {
		this.titleUrl = titleUrl;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
		this.callback = callback;
	}

	/** Starts the share intent; its text is the share's text, or else its link. */
	public void show(Context context) {
		Platform.ShareParams params = new Platform.ShareParams();
		params.setText(text);
		params.setTitle(title);
		params.setTitleUrl(titleUrl);
		params.setImagePath(imagePath != null ? imagePath : imageUrl);
		if (callback != null) {
			callback.onShare(new Platform(platform), params);
		}
		String shareText = params.getText();
		if (shareText == null) {
			shareText = params.getTitleUrl() != null ? params.getTitleUrl() : url;
		}
		// Only the text and the subject go into this intent, so the image and the chosen platform
		// are dropped. The SDK's OnekeyShare instead shares to that platform, image included.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		if (params.getTitle() != null) {
			intent.putExtra(Intent.EXTRA_SUBJECT, params.getTitle());
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
