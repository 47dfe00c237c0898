/*
 * Stand-in for the share SDK's cn.sharesdk.framework.Platform (not served here): a share target
 * known by its name, and the ShareParams a share to it carries (text, title, title link, image).
 */
package cn.sharesdk.framework;

public class Platform {

	private final String name;

	public Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** What one share sends; a share-content callback may change it before it goes out. */
	public static class ShareParams {
		private String text, title, titleUrl, imagePath;

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getTitleUrl() {
			return titleUrl;
		}

		public void setTitleUrl(String titleUrl) {
			this.titleUrl = titleUrl;
		}

		/**
		 * Stored but never read back here, since this stub has no getImagePath, unlike the SDK's
		 * ShareParams.
		 */
		public void setImagePath(String imagePath) {
			this.imagePath = imagePath;
		}
	}
}
