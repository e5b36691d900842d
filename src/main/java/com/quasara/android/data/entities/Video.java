package com.quasara.android.data.entities;

/**
 * A YouTube video of a post, with the title and thumbnail read from its metadata.
 */
public class Video {

	private String title;
	private String url;
	private String thumbUrl;

	public Video(String title, String url, String thumbUrl) {
		this.title = title;
		this.url = url;
		this.thumbUrl = thumbUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}
}
