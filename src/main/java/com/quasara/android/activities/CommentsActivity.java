/*
 * Shows the comment thread of one post, identified by the title, id and slug in the intent extras.
 * A CreateView task fetches the post as JSON from a URL built from the slug and hands its comment
 * array to the shared Quasara instance to store and build. Afterwards onLoading walks the stored
 * tree from parent 0 and inflates one indented row per comment. The menu, the pull-to-refresh
 * gesture and refreshComments each start a new task in mDao. On recreation a running task is
 * detached, passed on as the non-configuration instance and reattached; if none was running, rows
 * are rebuilt from the stored comments.
 */
package com.quasara.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.quasara.android.Quasara;
import com.quasara.android.QuasaraActivity;
import com.quasara.android.R;
import com.quasara.android.data.entities.Comment;
import com.quasara.android.util.NetUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class CommentsActivity extends QuasaraActivity implements PullToRefreshAttacher.OnRefreshListener {

	private ScrollView mScrollView;
	private LinearLayout view;

	private uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher mPullToRefreshAttacher;

	/**
	 * Ratio of screen dpi to the 160 dpi baseline, used to turn dp into pixels; at 320 dpi it is
	 * 2.0, so 10 dp of padding becomes 20 px.
	 */
	private float mDensity;

	private String mUrl;

	private Context mContext;
	private Activity mActivity;

	/**
	 * The load task in progress, or null once onLoading has run, which is how a recreated instance
	 * knows whether a load is still pending.
	 */
	private CreateView mDao = null;
	private long mId;
	private String mTitle;
	/**
	 * Null until the options menu is created, which is why onChangeLoading catches a
	 * NullPointerException.
	 */
	private MenuItem mRefreshMenuItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBar.setDisplayShowTitleEnabled(true);
		mBar.setDisplayHomeAsUpEnabled(true);
		mBar.setHomeButtonEnabled(true);

		// set content view and progress bars
		setContentView(R.layout.activity_comments);
		setSupportProgressBarIndeterminateVisibility(false);
		setTitle("Comentários");

		// initialize values
		mContext = this;
		mActivity = this;
		// Expects the extras "title", "id" and "slug" from the launching intent.
		Bundle extras = getIntent().getExtras();
		mTitle = extras.getString("title");
		mId = extras.getLong("id");
		String slug = extras.getString("slug");
		// The slug selects the post, and the exclude list leaves out the post fields other than
		// its comments, which are all doInBackground reads.
		mUrl = "http://www.blog.example/api/get_post/?exclude=attachments,author,categories,tags,content,id,type,excerpt,slug,url,status,title,title_plain,date,comment_count,comment_status,modified&slug="
				+ slug;
		((TextView) findViewById(R.id.tv_page_title)).setText(mTitle);
		view = (LinearLayout) findViewById(R.id.ll_comments);
		mScrollView = (ScrollView) findViewById(R.id.list_comments);

		// add scroll listener to listener
		mPullToRefreshAttacher = new uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher
				(mActivity);
		mPullToRefreshAttacher.setRefreshableView(mScrollView, this);

		// get scale to be able to indent comments
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		mDensity = (float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
		// No saved state means a first launch, so the comments are fetched once here.
		if (savedInstanceState == null) {
			// one time load comments
			mDao = new CreateView(mActivity);
			mDao.execute();
		} else {
			// check if activity is being recreated
			mDao = (CreateView) getLastCustomNonConfigurationInstance();
			// A retained task means a load was still running, so it is reattached and the loading
			// state is shown. Null means the last load had finished, so rows are rebuilt from the
			// comments already stored, without a network call.
			if (mDao != null) {
				mDao.attach(mActivity);
				mPullToRefreshAttacher.setRefreshing(true);
				onChangeLoading(true);
			} else {
				mPullToRefreshAttacher.setRefreshing(false);
				mPullToRefreshAttacher.setRefreshComplete();
				onChangeLoading(false);
				onLoading();
			}
		}
	}

	/**
	 * Called when a refresh is requested. It starts a fresh {@link CreateView}.
	 *
	 * @param v
	 */
	public void refreshComments(View v) {
		// load comments again
		mDao = new CreateView(mActivity);
		mDao.execute();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// what happens to the instance that is being recreated.
		// on first create, it enters on #onCreate
		if (mDao != null) {
			// Drops the task's reference to this instance and clears mActivity, which also stops
			// onDestroy from cancelling the task being handed to the new instance.
			mDao.detach();
		}
		mActivity = null;
		return mDao;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("Atualizar").setIcon(R.drawable.ic_menu_refresh)
				.setOnMenuItemClickListener(
						new MenuItem.OnMenuItemClickListener() {

							@Override
							public boolean onMenuItemClick(MenuItem item) {
								// load comments again
								mDao = new CreateView(mActivity);
								mDao.execute();
								return false;
							}
						}).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add("Novo Comentário").setIcon(R.drawable.ic_menu_compose)
				.setOnMenuItemClickListener(
						new MenuItem.OnMenuItemClickListener() {

							@Override
							public boolean onMenuItemClick(MenuItem item) {
								newComment(0, "", "");
								return false;
							}
						}).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// Index 0 is the refresh item, because it is added first; onChangeLoading hides it while
		// loading.
		mRefreshMenuItem = menu.getItem(0);
		return true;
	}

	/**
	 * Gets all {@link Comment} for a parent.
	 * 
	 * @param parent
	 * @param view
	 * @param tag
	 * @param current
	 */
	private void getChildComments(final long parent, final LinearLayout view,
			String tag, final int current) {
		// Recurses depth-first: each comment's row is queued, then its replies are processed with
		// its id as parent and depth plus one, so a reply appears right below its parent.
		ArrayList<Comment> comments = Quasara.getInstance().getComments(parent);
		for (final Comment comment : comments) {
			// Called from UI-thread paths, so runOnUiThread runs each block immediately and rows
			// are added in traversal order.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					final LinearLayout child = (LinearLayout) LayoutInflater
							.from(CommentsActivity.this).inflate(
									R.layout.comment_list_item, null);
					// Left padding grows with depth: a top-level comment (depth 1) gets 10 dp, a
					// reply to it 20 dp.
					child.setPadding((int) (current * 10 * mDensity),
							(int) (10 * mDensity), (int) (15 * mDensity), 0);
					((TextView) child.findViewById(R.id.tv_author))
							.setText(comment.getAuthor());
					String date = comment.getDate();
					// Expects the date to start with year-month-day hour:minute at fixed positions
					// (at least 16 characters) and rearranges it to day/month/year às hour:minute;
					// a shorter string throws StringIndexOutOfBoundsException.
					date = date.substring(8, 10) + "/" + date.substring(5, 7)
							+ "/" + date.substring(0, 4) + " às "
							+ date.substring(11, 13) + ":"
							+ date.substring(14, 16);
					((TextView) child.findViewById(R.id.tv_date))
							.setText("Em " + date);

					// Image tags are stripped before the HTML is turned into plain text for
					// display.
					final String com1 = comment.getComment().replaceAll(
							"<img.*?/>", "").trim();
					((TextView) child.findViewById(R.id.tv_comment))
							.setText(Html.fromHtml(com1).toString());
					SpannableString sAnswer = new SpannableString("Responder");
					sAnswer.setSpan(new UnderlineSpan(), 0, sAnswer.length(), 0);
					((TextView) child.findViewById(R.id.tv_answer))
							.setText(sAnswer);
					((TextView) child.findViewById(R.id.tv_answer))
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// check for connectivity
									if (NetUtil.isConnected(mContext)) {
										// answer to a comment
										newComment(comment.getId(), Html
												.fromHtml(
														com1 + "<b>Resposta:</b>")
												.toString(), comment
												.getAuthor());
									} else {
										Quasara.getInstance().showToast(
												mContext,
												"Não está ligado à Internet!",
												Toast.LENGTH_SHORT);
									}
								}
							});
					view.addView(child);
				}

			});
			String tagSeparator = "";
			for (int i = 0; i < current; i++) {
				tagSeparator += "\t";
			}
			if (current != 0) {
				tagSeparator = "\n" + tagSeparator;
			}
			// recreate comment's tree
			getChildComments(comment.getId(), view,
					tag + tagSeparator + "RE: " + comment.getAuthor(),
					current + 1);

		}
	}

	/**
	 * Cancels Download thread if it's still running.
	 */
	@Override
	public void onDestroy() {
		// mActivity is null only after the instance was retained for recreation, so the task is
		// cancelled only when the activity is finally going away.
		if (mActivity != null) {
			if (mDao != null) {
				mDao.cancel(true);
				mDao = null;
			}
		}
		super.onDestroy();
	}

	/**
	 * Shows write new comment activity.
	 */
	private void newComment(long parent, String original, String originalAuthor) {
		// A parent of 0 means a top-level comment, matching the root parent that onLoading starts
		// from.
		Intent i = new Intent(this, NewCommentActivity.class);
		i.putExtra("id", mId);
		i.putExtra("title", mTitle);
		i.putExtra("author", originalAuthor);
		i.putExtra("parent", parent);
		i.putExtra("original", original);
		// Clear-top and single-top reuse an existing NewCommentActivity in the task instead of
		// stacking a second one.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		overridePendingTransition(0, 0);
		startActivity(i);
	}

	/**
	 * @param item The MenuItem that was selected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				this.onBackPressed();
				return true;
			default:
				return false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBackPressed() {
		this.finish();
		super.onBackPressed();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.onBackPressed();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Toggles both loading layout state and comments layout.
	 *
	 * @param onLoading
	 */
	public void onChangeLoading(boolean onLoading) {
		((LinearLayout) findViewById(R.id.loading))
				.setVisibility(onLoading ? View.VISIBLE : View.GONE);
		// The loading layout and the comment list are always shown one at a time.
		mScrollView.setVisibility(onLoading ? View.GONE : View.VISIBLE);
		try {
			mRefreshMenuItem.setVisible(onLoading ? false : true);
		} catch (NullPointerException e) {
			// menu not created yet
		}
	}

	/**
	 * Loads comments for the current post and adds them to ScrollView layout.
	 * The layout is built according to each comment hierarchy
	 */
	public void onLoading() {
		// Clearing mDao marks the load as finished; removing the old rows keeps a refresh from
		// duplicating them.
		mDao = null;
		view.removeAllViews();
		// With stored comments the tree is built and a spacer row is added after it; otherwise a
		// clickable placeholder opens a new top-level comment.
		if (Quasara.getInstance().getCommentsSize() > 0) {
			getChildComments(0l, view, "", 1);

			// add a last comment to act as space
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					LinearLayout child = (LinearLayout) LayoutInflater.from(
							CommentsActivity.this).inflate(
							R.layout.comment_refresh_item, null);
					view.addView(child);
				}

			});
		} else {
			// show an action to allow user to write a new comment
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					LinearLayout child = (LinearLayout) LayoutInflater.from(
							CommentsActivity.this).inflate(
							R.layout.comment_list_empty, null);
					child.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							newComment(0, "", "");
						}

					});
					view.addView(child);
				}

			});
		}
	}

	@Override
	public void onRefreshStarted(View view) {
		// called when a thread refresh is triggered
		mDao = new CreateView(mActivity);
		mDao.execute();
	}

	/**
	 * {@link AsyncTask} class to load all the comments for the current post
	 */
	private class CreateView extends AsyncTask<Void, Void, Void> {

		/**
		 * The activity this task reports to; detach and attach swap it when the activity is
		 * recreated, and onPreExecute and onPostExecute cast it to CommentsActivity.
		 */
		private Activity mContext;

		private CreateView(Activity context) {
			mContext = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the fetch, resetting the shared store through
			// initComments and showing the loading state.
			Quasara.getInstance().initComments();
			((CommentsActivity) mContext).onChangeLoading(true);

		}

		@Override
		protected Void doInBackground(Void... none) {
			// check for connectivity
			if (NetUtil.isConnected(mContext)) {
				String result;
				try {
					result = NetUtil.getJSON(mUrl);
					try {
						// creates or local comments object containing all
						// comments for this post
						JSONObject json = new JSONObject(result)
								.getJSONObject("post");
						// Stores the raw array first, then buildComments works on it, so later
						// getComments calls by parent read the result.
						Quasara.getInstance().createComments(
								json.getJSONArray("comments"));
						Quasara.getInstance().buildComments();
					} catch (JSONException e) {
						// There's been a problem in creating JSONArray
					}
				} catch (ClientProtocolException e) {
				} catch (NullPointerException | IOException e) {
					// No connectivity
				}
			}
			return null;
		}

		/**
		 * Removes references to the activity
		 */
		public void detach() {
			mContext = null;
		}

		/**
		 * Attaches to a new activity
		 */
		public void attach(Activity context) {
			mContext = context;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A cancelled task leaves the UI alone; otherwise it depends on having been reattached
			// to the current activity before this runs.
			if (!isCancelled()) {
				((CommentsActivity) mContext).mPullToRefreshAttacher.setRefreshComplete();
				((CommentsActivity) mContext).onChangeLoading(false);
				((CommentsActivity) mContext).onLoading();
			}
		}
	}
}
