/*
 * Fills a comment form with the post title, the name, email and website saved in
 * QuasaraPreferences, and any "original" text. sendComment builds a PostCommentDao from the
 * trimmed fields, the subscribe box, the post id and the parent id. The activity is also that
 * DAO's listener: onPostStart shows the indeterminate spinner, and onPostError hides it and toasts
 * the message. onPostFinish hides it and closes the screen only when the comment was sent.
 */
package com.quasara.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.quasara.android.Quasara;
import com.quasara.android.QuasaraActivity;
import com.quasara.android.QuasaraPreferences;
import com.quasara.android.R;
import com.quasara.android.dao.PostCommentDao;
import com.quasara.android.listeners.IPostComment;

/**
 * Writes a new comment, or an answer to one, on a post (extras "id", "title", "author", "parent"
 * and "original") and sends it through PostCommentDao.
 */
public class NewCommentActivity extends QuasaraActivity implements IPostComment {

	private long mId;
	/**
	 * 0 means a top-level comment titled "Novo Comentário"; any other value is the comment being
	 * answered, and its author goes into the title. Bundle.getLong gives 0 when "parent" is
	 * absent.
	 */
	private long mParent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBar.setDisplayHomeAsUpEnabled(true);
		mBar.setHomeButtonEnabled(true);
		setContentView(R.layout.activity_new_comment);

		Bundle extras = getIntent().getExtras();
		mId = extras.getLong("id");
		mParent = extras.getLong("parent");
		String author = extras.getString("author");
		setTitle(mParent == 0 ? "Novo Comentário" : "Responder a " + author);
		((TextView) findViewById(R.id.tv_page_title)).setText(extras.getString("title"));

		QuasaraPreferences preferences = QuasaraPreferences.getInstance(this);
		((EditText) findViewById(R.id.et_comment_name)).setText(preferences.getName());
		((EditText) findViewById(R.id.et_comment_email)).setText(preferences.getEmail());
		((EditText) findViewById(R.id.et_comment_website)).setText(preferences.getWebsite());
		((EditText) findViewById(R.id.et_comment)).setText(extras.getString("original"));
	}

	/**
	 * Sends the form; an empty comment is not sent.
	 */
	public void sendComment(View view) {
		// getField trims, so a comment made only of spaces counts as empty and stops here with a
		// toast.
		String comment = getField(R.id.et_comment);
		if (comment.length() == 0) {
			Quasara.getInstance().showToast(this, "Escreva o seu comentário.", Toast.LENGTH_SHORT);
			return;
		}
		// The subscribe box is read at send time; mId and mParent come unchanged from the
		// launching extras.
		new PostCommentDao(this, this, getField(R.id.et_comment_name), getField(R.id.et_comment_email),
				getField(R.id.et_comment_website), comment,
				((CheckBox) findViewById(R.id.cb_subscribe)).isChecked(), mId, mParent).execute();
	}

	private String getField(int id) {
		return ((EditText) findViewById(id)).getText().toString().trim();
	}

	@Override
	public void onPostStart() {
		setSupportProgressBarIndeterminateVisibility(true);
	}

	@Override
	public void onPostError(final String message) {
		// View and toast changes must run on the main thread, so the work is posted there whatever
		// thread called.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				setSupportProgressBarIndeterminateVisibility(false);
				Quasara.getInstance().showToast(NewCommentActivity.this, message, Toast.LENGTH_SHORT);
			}
		});
	}

	@Override
	public void onPostFinish(boolean sent) {
		// The spinner is hidden in both outcomes; when nothing was sent, the form stays open with
		// its text so the user can send again.
		setSupportProgressBarIndeterminateVisibility(false);
		if (sent) {
			Quasara.getInstance().showToast(this, "Comentário enviado com sucesso!", Toast.LENGTH_SHORT);
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return false;
	}
}
