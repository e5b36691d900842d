package com.quasara.android.listeners;

/**
 * Progress of a comment sent by PostCommentDao; onPostError may come from the background thread.
 */
public interface IPostComment {

	void onPostStart();

	/**
	 * Implementations must move to the UI thread themselves before touching views.
	 */
	void onPostError(String message);

	void onPostFinish(boolean sent);
}
