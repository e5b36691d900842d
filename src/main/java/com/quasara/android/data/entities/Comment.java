package com.quasara.android.data.entities;

/**
 * There is no comment table in QuasaraDatatables, so these objects are never stored in the local
 * database.
 */
public class Comment {

	private long id;
	private String author;
	private String date;
	private String comment;
	/**
	 * parent holds another comment's id, so comments can form a reply tree.
	 */
	private long parent;

	public Comment(long id, String author, String date, String comment,
			long parent) {
		this.id = id;
		this.author = author;
		this.date = date;
		this.comment = comment;
		this.parent = parent;
	}

	public long getId() {
		return id;
	}

	public String getAuthor() {
		return author;
	}

	public String getDate() {
		return date;
	}

	public String getComment() {
		return comment;
	}

	public long getParent() {
		return parent;
	}
}
