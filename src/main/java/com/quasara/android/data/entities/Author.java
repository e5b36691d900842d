/*
 * Holds an author's id, name and offline post count, set only by the constructor and read through
 * getters.
 */
package com.quasara.android.data.entities;

public class Author {

	private long id;
	private String name;
	private long p_countOffline;

	public Author(long id, String name, long p_count) {
		this.id = id;
		this.name = name;
		this.p_countOffline = p_count;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}
	
	public long getPostCountOffline() {
		return p_countOffline;
	}
}
