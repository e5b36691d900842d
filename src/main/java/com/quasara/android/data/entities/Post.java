/*
 * Holds one post in memory: its identity, author, text, thumbnail, comment count and, optionally,
 * its gallery and links. Two constructors differ only in whether gallery and links are given.
 * Favorite and the comment count are the only fields with setters; every other field is fixed once
 * the object is built.
 */
package com.quasara.android.data.entities;

import java.util.ArrayList;

public class Post {

	private long id;
	private String slug;
	private String url;
	private boolean favorite;
	private long authorid;
	private String date;
	private String author;
	private String title;
	private String excerpt;
	private String content;
	private String thumb;
	private int comments;
	private String[] gallery;
	private ArrayList<String> links;

	/**
	 * Parameter order puts author id before author name and date before title, which differs from
	 * the table's column order, so code that maps cursor columns must follow this order. Gallery
	 * and links stay null here, so their getters return null for posts built this way.
	 */
	public Post(long id, String slug, String url, boolean favorite,
			long authorid, String author, String date, String title,
			String excerpt, String content, String thumb, int comments) {
		super();
		this.id = id;
		this.slug = slug;
		this.url = url;
		this.favorite = favorite;
		this.authorid = authorid;
		this.author = author;
		this.date = date;
		this.title = title;
		this.excerpt = excerpt;
		this.content = content;
		this.thumb = thumb;
		this.comments = comments;
	}

	/**
	 * Stores the given array and list references themselves, so later changes to them through the
	 * caller's references show in this Post.
	 */
	public Post(long id, String slug, String url, boolean favorite,
			long authorid, String author, String date, String title,
			String excerpt, String content, String thumb, int comments,
			String[] gallery, ArrayList<String> links) {
		super();
		this.id = id;
		this.slug = slug;
		this.url = url;
		this.favorite = favorite;
		this.authorid = authorid;
		this.author = author;
		this.date = date;
		this.title = title;
		this.excerpt = excerpt;
		this.content = content;
		this.thumb = thumb;
		this.comments = comments;
		this.gallery = gallery;
		this.links = links;
	}

	public long getId() {
		return id;
	}

	public String getSlug() {
		return slug;
	}

	public String getUrl() {
		return url;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean fav) {
		this.favorite = fav;
	}

	public long getAuthorId() {
		return authorid;
	}

	public String getAuthor() {
		return author;
	}

	public String getDate() {
		return date;
	}

	public String getTitle() {
		return title;
	}

	public String getExcerpt() {
		return excerpt;
	}

	public String getContent() {
		return content;
	}

	public String getThumb() {
		return thumb;
	}

	public String[] getGallery() {
		return gallery;
	}

	/**
	 * Returns the stored list itself, so additions through the result change this Post's links.
	 */
	public ArrayList<String> getLinks() {
		return links;
	}

	public int getComments() {
		return comments;
	}

	public void setComments(int comments) {
		this.comments = comments;
	}
}
