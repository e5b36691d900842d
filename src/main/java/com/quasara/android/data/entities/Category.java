/*
 * Holds one category's id, title, parent id and two post counts, online and offline, set only by
 * the constructor and read through getters. The category table stores a single count column.
 */
package com.quasara.android.data.entities;

public class Category {

	private long id;
	private String title;
	private long parent;
	private long p_countOnline;
	private long p_countOffline;

	public Category(long id, String title, long parent, long p_countOnline,
			long p_countOffline) {
		this.id = id;
		this.title = title;
		this.parent = parent;
		this.p_countOnline = p_countOnline;
		this.p_countOffline = p_countOffline;
	}

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public long getParent() {
		return parent;
	}

	public long getPostCountOnline() {
		return p_countOnline;
	}
	
	public long getPostCountOffline() {
		return p_countOffline;
	}
}
