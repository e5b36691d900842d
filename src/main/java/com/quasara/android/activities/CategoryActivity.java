/*
 * Shows the posts of one category as an endless list and, when the layout has a detail pane, the
 * chosen post beside it. getPosts starts an OtherPostListDAO, and its progress returns as
 * broadcasts that mReceiver turns into onLoadingStarts, onLoadingError or onLoadingFinish; the
 * last two end in populate, which reads the cached posts for the category from QuasaraDatabase
 * into mPosts and binds the adapter. Scrolling to the end asks for the next page, and pulling down
 * reloads page 1. Across a configuration change, at most one task (the post task in preference to
 * the list task) is handed over and reattached in onCreate. setPostDetails reveals the action bar
 * items that onCreateOptionsMenu created hidden, so the menu must exist before it runs.
 */
package com.quasara.android.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.quasara.android.Quasara;
import com.quasara.android.QuasaraActivity;
import com.quasara.android.QuasaraMessages;
import com.quasara.android.QuasaraPreferences;
import com.quasara.android.R;
import com.quasara.android.adapters.PostListAdapter;
import com.quasara.android.dao.OtherPostDAO;
import com.quasara.android.dao.OtherPostListDAO;
import com.quasara.android.data.QuasaraDatabase;
import com.quasara.android.data.entities.Post;
import com.quasara.android.fragments.OtherPostFragment;
import com.quasara.android.util.NetUtil;

import java.util.ArrayList;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * Shared state: mCurrentPost is the list position shown in the detail pane, or -1 when none is
 * chosen, and mDao and mPostDao are the running list and post tasks, or null when idle.
 */
public class CategoryActivity extends QuasaraActivity implements PullToRefreshAttacher.OnRefreshListener {

	/**
	 * The address ends in an open category_id parameter. The category id and the page number are
	 * passed to OtherPostListDAO alongside it rather than joined here.
	 */
	private static final String FEED_URL = "http://quasara.sapo.pt/api/get_category_posts/?exclude=attachments,comments,tags,type,status,title_plain,modified,comment_status&category_id=";
	private Context mContext;
	private Activity mActivity;
	private FrameLayout mDetailsFrame;

	/**
	 * One receiver handles both connectivity changes and the list task's progress broadcasts,
	 * dispatching on the action string. It was registered with a permission, so only senders
	 * holding that permission reach it.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				try {
					// Reloads page 1 when connectivity changes, the network is up and the list
					// holds less than one page of posts. The catch absorbs the case where mAdapter
					// is still null because populate has not yet run.
					if (mAdapter.getCount() < QuasaraPreferences.getInstance(mContext)
							.getDefaultPostListCount()
							&& NetUtil.isConnected(mContext))
						getPosts(1);
				} catch (NullPointerException e) {
				}

				try {
					// Pull to refresh is offered only while a connection exists, and it is
					// re-evaluated on every connectivity change.
					mPullToRefreshAttacher.setEnabled(NetUtil.isConnected(mContext));
				} catch (NullPointerException e) {
				}
			} else if (intent.getAction().equals(QuasaraMessages.INTENT_POST_LIST_OTHER_STARTS)) {
				mPullToRefreshAttacher.setRefreshing(true);
				onLoadingStarts();
			} else if (intent.getAction().equals(QuasaraMessages.INTENT_POST_LIST_OTHER_CONTINUES)) {
				// Sent by onCreate when a retained list task is reattached, so the loading state
				// is restored just as when a fresh load starts.
				onLoadingStarts();
				mPullToRefreshAttacher.setRefreshing(true);
			} else if (intent.getAction().equals(QuasaraMessages.INTENT_POST_LIST_OTHER_CANCEL)) {
				// Cancels the list task and drops the reference, so neither getPosts nor
				// onRetainCustomNonConfigurationInstance later deals with a dead task.
				if (mDao != null) {
					mDao.cancel(true);
					mDao = null;
				}
				mPullToRefreshAttacher.setRefreshComplete();
			} else if (intent.getAction().equals(QuasaraMessages.INTENT_POST_OTHER_CANCEL)) {
				if (mPostDao != null) {
					mPostDao.cancel(true);
					mPostDao = null;
				}
			} else if (intent.getAction().equals(QuasaraMessages.INTENT_POST_LIST_OTHER_ERROR)) {
				String error = intent.getExtras().getString("error");
				// "curr" is the selected position carried by the broadcast. It defaults to 0 when
				// absent, as in the finish broadcast sent by startLoadPost.
				int curr = intent.getExtras().getInt("curr", 0);
				onLoadingError(error, curr);
				mPullToRefreshAttacher.setRefreshComplete();
			} else if (intent.getAction().equals(QuasaraMessages.INTENT_POST_LIST_OTHER_FINISH)) {
				boolean result = intent.getExtras().getBoolean("result", false);
				int curr = intent.getExtras().getInt("curr", 0);
				onLoadingFinish(result, curr);
				mPullToRefreshAttacher.setRefreshComplete();
			}
		}
	};

	/**
	 * Category id taken from the launching intent's extras, or from saved state after a restart.
	 */
	private long mId = -1;
	private String mTitle = "";
	private ListView mLv;
	private String currentSlug = null;
	private OtherPostListDAO mDao = null;
	private OtherPostDAO mPostDao = null;
	private PostListAdapter mAdapter = null;
	private int mCurrentPage, mCurrentPost = -1;
	/**
	 * The list that populate fills from the database; the same instance is given to
	 * PostListAdapter, so the adapter sees every change after notifyDataSetChanged.
	 */
	private ArrayList<Post> mPosts;
	/**
	 * Contextual action mode started by a long press; it stays null until the first long press.
	 */
	private ActionMode mMode = null;
	private uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher mPullToRefreshAttacher;

	/**
	 * Created in onCreateOptionsMenu and null until then. hideOpts tolerates that, while
	 * setPostDetails needs them to exist.
	 */
	public MenuItem mFavoriteMenuItem, mCommentsMenuItem, mGalleryMenuItem,
			mMoviesMenuItem, mShareMenuItem, mSiteMenuItem, mListOptOnline;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mBar.setDisplayShowTitleEnabled(true);
		mBar.setDisplayHomeAsUpEnabled(true);
		mBar.setHomeButtonEnabled(true);

		setContentView(R.layout.activity_category);

		mContext = this;
		mActivity = this;

		mId = -1;

		mPosts = new ArrayList<Post>();

		// The launching intent must carry extras with "title" and "id". Saved state read below
		// overrides both.
		Bundle bundle = getIntent().getExtras();

		mTitle = bundle.getString("title");
		mId = bundle.getLong("id");

		// Register for changes in connectivity
		IntentFilter iff = new IntentFilter();
		iff.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		iff.addAction(QuasaraMessages.INTENT_POST_LIST_OTHER_STARTS);
		iff.addAction(QuasaraMessages.INTENT_POST_LIST_OTHER_CONTINUES);
		iff.addAction(QuasaraMessages.INTENT_POST_LIST_OTHER_ERROR);
		iff.addAction(QuasaraMessages.INTENT_POST_OTHER_CANCEL);
		iff.addAction(QuasaraMessages.INTENT_POST_LIST_OTHER_CANCEL);
		iff.addAction(QuasaraMessages.INTENT_POST_LIST_OTHER_FINISH);
		// Unregistered in onDestroy. Every action this activity broadcasts to itself is in this
		// filter.
		registerReceiver(mReceiver, iff, Quasara.BROADCAST_PERMISSION, null);

		mCurrentPage = 1;
		mCurrentPost = -1;

		mLv = (ListView) findViewById(android.R.id.list);
		// The list shows the android.R.id.empty layout while the adapter is empty.
		mLv.setEmptyView((LinearLayout) findViewById(android.R.id.empty));
		mLv.setFastScrollEnabled(true);
		mLv.setOnScrollListener(new EndlessScrollListener());
		mLv.setSmoothScrollbarEnabled(true);

		mPullToRefreshAttacher = new uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher(mActivity);
		mPullToRefreshAttacher.setRefreshableView(mLv, this);
		mPullToRefreshAttacher.setEnabled(NetUtil.isConnected(mContext));

		// Two-pane mode means the layout has the post_other_details frame and the forceHandset
		// preference is off. Every later detail-pane check repeats this test. Otherwise the frame
		// is hidden or absent, long press opens the action mode, and taps start PostActivity.
		mDetailsFrame = (FrameLayout) findViewById(R.id.post_other_details);
		mLv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		if (mDetailsFrame != null) {
			if (QuasaraPreferences.getInstance(mContext).forceHandset()) {
				mDetailsFrame.setVisibility(View.GONE);
				setLongClick();
			}
		} else {
			setLongClick();
		}

		// Restoring after a recreate: the saved keys written by onSaveInstanceState override the
		// intent values, and no network fetch is started here.
		if (savedInstanceState != null) {

			if (savedInstanceState.containsKey("id"))
				mId = savedInstanceState.getLong("id");

			if (savedInstanceState.containsKey("page"))
				mCurrentPage = savedInstanceState.getInt("page", 1);

			if (savedInstanceState.containsKey("post"))
				mCurrentPost = savedInstanceState.getInt("post", -1);

			if (savedInstanceState.containsKey("slug"))
				currentSlug = savedInstanceState.getString("slug");

			if (savedInstanceState.containsKey("title"))
				mTitle = savedInstanceState.getString("title");

			// Only one task survives a configuration change: either the list task or the post
			// task, as chosen in onRetainCustomNonConfigurationInstance. Its type decides which
			// one it is.
			mDao = getLastCustomNonConfigurationInstance() instanceof OtherPostListDAO ? (OtherPostListDAO) getLastCustomNonConfigurationInstance() : null;

			if (mDao != null) {
				mDao.attach(mActivity);
				Intent intent = new Intent(QuasaraMessages.INTENT_POST_LIST_OTHER_CONTINUES);
				sendBroadcast(intent);
			} else {
				// With no list task to resume, a finish broadcast with result true and the saved
				// position makes the receiver call onLoadingFinish, so the list is rebuilt from
				// the database alone.
				Intent intent = new Intent(QuasaraMessages.INTENT_POST_LIST_OTHER_FINISH);
				intent.putExtra("result", true);
				intent.putExtra("curr", mCurrentPost);
				sendBroadcast(intent);
				// The same retained object is read again, and taken as the post task when it is
				// one.
				mPostDao = getLastCustomNonConfigurationInstance() instanceof OtherPostDAO ? (OtherPostDAO) getLastCustomNonConfigurationInstance() : null;
				if (mPostDao != null) {
					mPostDao.attach(mActivity);
					Intent postIntent = new Intent(QuasaraMessages.INTENT_POST_OTHER_CONTINUES);
					sendBroadcast(postIntent);
				}
			}
		} else {
			// Fresh start: any post task is told to cancel, the selection is cleared, and page 1
			// is requested, since mCurrentPage was just set to 1.
			Intent intent = new Intent(QuasaraMessages.INTENT_POST_OTHER_CANCEL);
			sendBroadcast(intent);
			mCurrentPost = -1;
			currentSlug = null;
			mPosts = new ArrayList<Post>();
			hideOpts();
			getPosts(mCurrentPage);
		}

		setTitle(mTitle);
	}

	/**
	 * Only used in single-pane mode. Returning true consumes the long press, so no item click
	 * follows it.
	 */
	private void setLongClick() {
		mLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {

				mLv.setSelection(position);
				mLv.setItemChecked(position, true);
				mAdapter.notifyDataSetChanged();

				// Selection and check are applied again after the posted data change is processed,
				// so the redrawn row stays checked.
				mLv.post(new Runnable() {
					@Override
					public void run() {
						mLv.setSelection(position);
						mLv.setItemChecked(position, true);
					}
				});

				startMode(mLv, position,
						(Post) mAdapter.getItem(position));
				return true;
			}
		});
	}

	/**
	 * Contextual actions for one long-pressed post. Items are matched by their title text in
	 * onActionItemClicked, so titles added in onCreateActionMode must stay identical there. The
	 * site and share items exist only while connected.
	 */
	private final class ContextMenuActionMode implements ActionMode.Callback {
		private ListView mLv;
		private Post mPost;
		private int mPosition;

		public ContextMenuActionMode(ListView lv, int position, Post post) {
			mLv = lv;
			mPosition = position;
			mPost = post;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			menu.add("Marcar com estrela")
					.setIcon(
							mPost.isFavorite() ? R.drawable.star_big_on
									: R.drawable.star_big_off).setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);

			if (NetUtil.isConnected(mContext)) {
				menu.add("Ver no site").setIcon(R.drawable.ic_menu_website)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (NetUtil.isConnected(mContext)) {
				menu.add("Partilhar").setIcon(R.drawable.ic_menu_share)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returns false because the menu is never changed after creation; the star icon is
			// updated directly on the clicked item instead.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			if (item.getTitle().toString().equals("Marcar com estrela")) {
				// The favourite flag is toggled on the in-memory post and then written to the
				// database, so the list row and the stored post agree.
				mPost.setFavorite(!mPost.isFavorite());
				QuasaraDatabase database = new QuasaraDatabase(mContext);
				database.openToWrite();
				database.setPostFavorite(mPost.getId(), mPost.isFavorite());
				database.close();
				item.setIcon(mPost.isFavorite() ? R.drawable.star_big_on
						: R.drawable.star_big_off);
				Quasara.getInstance().showToast(mContext,
						mPost.isFavorite() ? "Artigo adicionada aos favoritos"
								: "Artigo removida dos favoritos",
						Toast.LENGTH_SHORT);

			} else if (item.getTitle().toString().equals("Partilhar")) {
				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(android.content.Intent.EXTRA_TITLE,
						mPost.getTitle());
				// Shared as plain text whose body is an HTML link built from the post URL and
				// title.
				share.putExtra(android.content.Intent.EXTRA_TEXT,
						"<a href=\"" + mPost.getUrl() + "\">"
								+ mPost.getTitle() + "</a>");
				share.putExtra(android.content.Intent.EXTRA_SUBJECT,
						mPost.getTitle());
				startActivity(Intent.createChooser(share,
						"Partilhar artigo via..."));

			} else if (item.getTitle().toString().equals("Ver no site")) {
				String url = mPost.getUrl();
				// Rewrites a domain suffix of the post URL before opening it in a browser.
				url = url.replace(".sapo.pt", ".com");
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}

			// Every action ends the mode, and onDestroyActionMode then unchecks the row.
			finishMode();

			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mLv.setItemChecked(mPosition, false);
		}
	}

	/**
	 * The loading flag arms and fires requests. While it is true, reaching one row short of the
	 * end (first + visible == total - 1) arms it by setting it false. Once armed, showing the last
	 * row fires a request and sets it true again. With 20 rows and 5 visible, first = 14 arms and
	 * first = 15 fires. Both tests use exact equality, and no page is requested while a post task
	 * runs.
	 */
	private class EndlessScrollListener implements AbsListView.OnScrollListener {
		private boolean loading = true;

		public EndlessScrollListener() {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (loading) {
				if ((firstVisibleItem + visibleItemCount) == (totalItemCount - 1)) {
					loading = false;
				}
			}

			else if (!loading
					&& (firstVisibleItem + visibleItemCount) == (totalItemCount)
					&& mPostDao == null) {

				// Next page number from the cached post count, with the page size from
				// preferences. With a page size of 10: 20 posts gives page 3 (20 / 10 + 1), and 25
				// posts gives page 3 too (25 / 10 + 1), the partly filled page. A page size of 0
				// would throw ArithmeticException here.
				if (mPosts.size()
						% QuasaraPreferences.getInstance(mContext)
								.getDefaultPostListCount() == 0)
					mCurrentPage = (mPosts.size() / QuasaraPreferences
							.getInstance(mContext).getDefaultPostListCount()) + 1;
				else
					mCurrentPage = (mPosts.size() / QuasaraPreferences
							.getInstance(mContext).getDefaultPostListCount()) + 1;

				// Offline, the next page is not fetched; populate reads the cached posts up to the
				// new page size instead.
				if (NetUtil.isConnected(mContext)) {
					getPosts(mCurrentPage);
					loading = true;
				} else {
					loading = true;
					populate(mCurrentPost);
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	}

	public void startMode(ListView lv, int position, Post post) {
		mMode = startActionMode(new ContextMenuActionMode(lv, position, post));
	}

	/**
	 * mMode is null before any long press; the catch absorbs that case.
	 */
	public void finishMode() {
		try {
			mMode.finish();
		} catch (NullPointerException e) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			if (mCurrentPost != -1) {
				mAdapter = null;
				populate(mCurrentPost);
				mLv.setSelection(mCurrentPost);
				if (mDetailsFrame != null
						&& !QuasaraPreferences.getInstance(mContext)
								.forceHandset())
					mLv.setItemChecked(mCurrentPost, true);
				mAdapter.notifyDataSetChanged();
				// After 500 ms the list has been laid out, so the check and scroll to the selected
				// row are applied again.
				mLv.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (mDetailsFrame != null
								&& !QuasaraPreferences
										.getInstance(mContext).forceHandset())
							mLv.setItemChecked(mCurrentPost, true);
						mLv.setSelection(mCurrentPost);
						mLv.smoothScrollToPosition(mCurrentPost);
					}
				}, 500);
				// byPass true reloads the detail fragment even though mCurrentPost already equals
				// the position.
				if (mDetailsFrame != null
						&& !QuasaraPreferences.getInstance(mContext)
								.forceHandset())
					showDetails(mCurrentPost, true);
			}
		} catch (NullPointerException e) {
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("Favoritos").setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu
				.add("Pesquisar Artigos")
				.setIcon(R.drawable.ic_menu_search)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						onSearchRequested();
						// Returning false leaves the click unconsumed after the search is
						// requested.
						return false;
					}
				}).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		SubMenu subMenu1 = menu.addSubMenu("Menu");
		subMenu1.add("Comentários")
				.setIcon(R.drawable.ic_menu_start_conversation)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		subMenu1.add("Galeria Fotográfica")
				.setIcon(R.drawable.ic_menu_gallery)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		subMenu1.add("Vídeos (Youtube)")
				.setIcon(R.drawable.ic_menu_slideshow)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		subMenu1.add("Partilhar")
				.setIcon(R.drawable.ic_menu_share)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		subMenu1.add("Ver no site")
				.setIcon(R.drawable.ic_menu_website)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		MenuItem subMenu1Item = subMenu1.getItem();
		subMenu1Item.setIcon(R.drawable.abs__ic_menu_moreoverflow_holo_dark);
		subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		mListOptOnline = subMenu1Item;
		mListOptOnline.setVisible(false);

		mFavoriteMenuItem = menu.getItem(0);
		mFavoriteMenuItem.setVisible(false);

		mCommentsMenuItem = subMenu1.getItem(0);
		mCommentsMenuItem.setVisible(false);

		mGalleryMenuItem = subMenu1.getItem(1);
		mGalleryMenuItem.setVisible(false);

		mMoviesMenuItem = subMenu1.getItem(2);
		mMoviesMenuItem.setVisible(false);

		mShareMenuItem = subMenu1.getItem(3);
		mShareMenuItem.setVisible(false);

		mSiteMenuItem = subMenu1.getItem(4);
		mSiteMenuItem.setVisible(false);
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putLong("id", mId);
		outState.putString("title", mTitle);
		outState.putString("slug", currentSlug);
		outState.putInt("page", mCurrentPage);
		outState.putInt("post", mCurrentPost);
		super.onSaveInstanceState(outState);
	}

	private void getPosts(int page) {
		// Every call replaces mDao. An earlier task that is still running is cancelled first.
		if (mDao != null)
			mDao.cancel(true);
		mDao = new OtherPostListDAO(mCurrentPost, mActivity, FEED_URL, mId,
				page);
		mDao.execute();
	}

	@Override
	protected void onDestroy() {
		if (mActivity != null) {
			if (mDao != null) {
				mDao.cancel(true);
				mDao = null;
			}
			if (mPostDao != null) {
				mPostDao.cancel(true);
				mPostDao = null;
			}
		}

		try {
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
		}
		try {
			hideOpts();
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	public void setSlug(String slug) {
		currentSlug = slug;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		AsyncTask task = null;

		if (mPostDao != null) {
			try {
				mPostDao.detach();
				mActivity = null;
				task = mPostDao;
			} catch (NullPointerException e) {
			}
		} else {
			try {
				if (mDao != null)
					mDao.detach();
				mActivity = null;
				task = mDao;
			} catch (NullPointerException e) {
			}
		}

		return task;
	}

	@Override
	public void onBackPressed() {
		// Leaves without a transition animation.
		overridePendingTransition(0, 0);
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The default key handling runs only for keys other than back, in the default branch.
		boolean ret;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
			ret = false;
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			ret = true;
			break;
		default:
			ret = false;
		}

		return ret;
	}

	/**
	 * Runs on the UI thread and treats the list task as finished by clearing mDao. It asks the
	 * database for at most mCurrentPage times the page size posts of this category; page 2 with a
	 * page size of 10 gives 20. The adapter is built once, wrapped in the swing-in animation
	 * adapter; later calls only notify it of the change.
	 */
	private void populate(final int curr) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mDao = null;

				QuasaraDatabase database = new QuasaraDatabase(mContext);
				database.openToRead();
				database.getOfflineCategoryPosts(mId, mPosts, mCurrentPage
						* QuasaraPreferences.getInstance(mContext)
								.getDefaultPostListCount());
				database.close();

				if (mAdapter == null) {
					mAdapter = new PostListAdapter(mContext, mPosts);

					SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(
							mAdapter);
					swingBottomInAnimationAdapter.setAbsListView(mLv);

					mLv.setAdapter(swingBottomInAnimationAdapter);
				}
				mAdapter.notifyDataSetChanged();

				mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						showDetails(position, false);
					}
				});

				// In two-pane mode the first post is shown when nothing is selected. When the
				// broadcast position differs from mCurrentPost, mCurrentPost is reset to -1 so
				// showDetails reloads the stored selection, then restored by it, and that post's
				// menu items are shown. With curr = 0 and mCurrentPost = 3, post 3 is shown. Equal
				// positions change nothing.
				if (mDetailsFrame != null
						&& !QuasaraPreferences.getInstance(mContext)
								.forceHandset()) {
					if (mCurrentPost == -1)
						showDetails(0, true);
					else {
						if (curr != mCurrentPost) {
							int current = mCurrentPost;
							mCurrentPost = -1;
							showDetails(current, true);
							setPostDetails(mAdapter.getItem(mCurrentPost));
						}
					}
				}
			}
		});
	}

	private void onLoadingFinish(final boolean result, final int curr) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only the first load swaps the loading layout for the list; later loads keep the
				// list visible.
				if (mAdapter == null) {
					mLv.setVisibility(View.VISIBLE);
					((LinearLayout) findViewById(R.id.loading))
							.setVisibility(View.GONE);
				}
				populate(curr);
			}
		});
	}

	private void onLoadingError(final String error, final int curr) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The error is shown, but the list is still filled from the database, so cached
				// posts appear even when the fetch failed.
				Quasara.getInstance().showToast(mContext, error,
						Toast.LENGTH_SHORT);
				if (mAdapter == null) {
					mLv.setVisibility(View.VISIBLE);
					((LinearLayout) findViewById(R.id.loading))
							.setVisibility(View.GONE);
				}
				populate(curr);
			}
		});
	}

	private void onLoadingStarts() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The full-screen loading layout is used only before any adapter exists; later
				// loads show just the pull-to-refresh indicator.
				if (mAdapter == null) {
					mLv.setVisibility(View.GONE);
					((LinearLayout) findViewById(R.id.loading))
							.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * In two-pane mode the post at current is loaded into the detail fragment, unless it is
	 * already shown and byPass is false. In single-pane mode the action mode ends and PostActivity
	 * opens with the post URL as data. Both paths record current in mCurrentPost. Clearing mDao
	 * only drops the reference; the list task is not cancelled. The catch absorbs any failure,
	 * such as a position outside the adapter, and leaves the pane as it was.
	 */
	private void showDetails(final int current, boolean byPass) {
		if (mDetailsFrame != null
				&& !QuasaraPreferences.getInstance(mContext).forceHandset()) {
			mDao = null;
			try {

				if (mCurrentPost != current || byPass) {
					mLv.setSelection(current);
					mLv.setItemChecked(current, true);
					mLv.smoothScrollToPosition(current);
					mAdapter.notifyDataSetChanged();

					mLv.post(new Runnable() {
						@Override
						public void run() {
							mLv.setSelection(current);
							mLv.setItemChecked(current, true);
							mLv.smoothScrollToPosition(current);
						}
					});

					mDetailsFrame.setVisibility(View.VISIBLE);
					// currentSlug is kept for onSaveInstanceState.
					currentSlug = mAdapter.getItem(current).getSlug();
					// The previous post's menu items are hidden until setPostDetails runs for the
					// new one.
					hideOpts();
					OtherPostFragment fragment = OtherPostFragment
							.newInstance(mAdapter.getItem(current).getSlug());
					FragmentManager fm = getSupportFragmentManager();
					FragmentTransaction tr = fm.beginTransaction();
					// The fragment is tagged with the post slug. It replaces the one in the
					// container either way, so fragments are never stacked.
					if (fm.findFragmentByTag(mAdapter.getItem(current)
							.getSlug()) == null)
						tr.replace(R.id.post_other_details, fragment, mAdapter
								.getItem(current).getSlug());
					else
						tr.replace(R.id.post_other_details, fragment, mAdapter
								.getItem(current).getSlug());
					tr.commit();
				}
			} catch (Exception e) {
			}
		} else {
			finishMode();
			Intent i = new Intent(mContext, PostActivity.class);
			i.setData(Uri.parse(mAdapter.getItem(current).getUrl()));
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			overridePendingTransition(0, 0);
			startActivity(i);
		}

		mCurrentPost = current;
	}

	/**
	 * A running list task is cancelled first. The finish broadcast without "curr" reaches
	 * onLoadingFinish with position 0, so the list is refilled from the database. The post task
	 * then starts for the slug.
	 */
	public void startLoadPost(String slug) {
		if (mDao != null) {
			mDao.cancel(true);
			mDao = null;
			Intent intent = new Intent(QuasaraMessages.INTENT_POST_LIST_OTHER_FINISH);
			intent.putExtra("result", false);
			mContext.sendBroadcast(intent);
		}

		mPostDao = new OtherPostDAO(mActivity, slug);
		mPostDao.execute();
	}

	/**
	 * Runs from onCreate before onCreateOptionsMenu has built the items; the catch absorbs the
	 * null fields in that case.
	 */
	public void hideOpts() {

		try {
			mFavoriteMenuItem.setVisible(false);
			mCommentsMenuItem.setVisible(false);
			mGalleryMenuItem.setVisible(false);
			mMoviesMenuItem.setVisible(false);
			mShareMenuItem.setVisible(false);
			mSiteMenuItem.setVisible(false);
			mListOptOnline.setVisible(false);
		} catch (NullPointerException e) {
		}
	}

	/**
	 * Treats the post task as done by clearing mPostDao. The favourite item shows for any non-null
	 * post. Every other item also needs a connection; gallery needs a non-empty gallery array and
	 * videos need at least one link. mListOptOnline is the overflow submenu that holds them. The
	 * listeners capture this post.
	 */
	public void setPostDetails(final Post post) {
		mPostDao = null;
		hideOpts();

		mFavoriteMenuItem.setVisible(post != null);

		mCommentsMenuItem.setVisible(NetUtil.isConnected(mContext)
				&& post != null);

		mGalleryMenuItem.setVisible(NetUtil.isConnected(mContext)
				&& post != null && post.getGallery().length > 0);
		mMoviesMenuItem.setVisible(NetUtil.isConnected(mContext)
				&& post != null && post.getLinks().size() > 0);
		mShareMenuItem.setVisible(NetUtil.isConnected(mContext)
				&& post != null);
		mSiteMenuItem.setVisible(NetUtil.isConnected(mContext)
				&& post != null);
		mListOptOnline.setVisible(NetUtil.isConnected(mContext)
				&& post != null);
		mFavoriteMenuItem
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					//显示加入收藏的提示信息
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Toggles the favourite flag, persists it and updates the icon, as the
						// action mode's star item does.
						post.setFavorite(!post.isFavorite());
						QuasaraDatabase database = new QuasaraDatabase(mContext);
						database.openToWrite();
						database.setPostFavorite(post.getId(),
								post.isFavorite());
						database.close();
						item
								.setIcon(post.isFavorite() ? R.drawable.star_big_on
										: R.drawable.star_big_off);
						Quasara.getInstance().showToast(mContext,
								post.isFavorite() ? "Artigo adicionada aos favoritos"
										: "Artigo removida dos favoritos",
								Toast.LENGTH_SHORT);
						return false;
					}
				})
				.setIcon(
						post.isFavorite() ? R.drawable.star_big_on
								: R.drawable.star_big_off);

		// 点击评论响应事件，调转到评论Activity
		mCommentsMenuItem
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// CLEAR_TOP with SINGLE_TOP reuses an existing CommentsActivity in the
						// task instead of stacking another one.
						Intent i = new Intent(mContext, CommentsActivity.class);
						i.putExtra("id", post.getId());
						i.putExtra("title", post.getTitle());
						i.putExtra("slug", post.getSlug());
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						overridePendingTransition(0, 0);
						startActivity(i);
						return false;
					}
				});

		// 文章分享
		mShareMenuItem
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						Intent share = new Intent(
								android.content.Intent.ACTION_SEND);
						share.setType("text/plain");
						share.putExtra(android.content.Intent.EXTRA_TITLE,
								post.getTitle());
						share.putExtra(android.content.Intent.EXTRA_TEXT,
								"<a href=\"" + post.getUrl() + "\">"
										+ post.getTitle() + "</a>");
						share.putExtra(android.content.Intent.EXTRA_SUBJECT,
								post.getTitle());
						startActivity(Intent.createChooser(share,
								"Partilhar artigo via..."));
						return false;
					}
				});

		// 访问网站
		mSiteMenuItem
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						String url = post.getUrl();
						url = url.replace(".sapo.pt", ".com");
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri
								.parse(url));
						startActivity(intent);
						return false;
					}
				});

		mGalleryMenuItem
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						Intent i = new Intent(mContext, GalleryActivity.class);
						i.putExtra("id", post.getId());
						i.putExtra("title", post.getTitle());
						i.putExtra("slug", post.getSlug());
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						overridePendingTransition(0, 0);
						startActivity(i);

						return false;
					}
				});

		mMoviesMenuItem
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Unlike comments and gallery, videos receive no slug, only the id and
						// title.
						Intent i = new Intent(mContext, MoviesActivity.class);
						i.putExtra("id", post.getId());
						i.putExtra("title", post.getTitle());
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						overridePendingTransition(0, 0);
						startActivity(i);
						return false;
					}
				});
	}

	/**
	 * Clearing the post task lets the endless scroll listener request pages again, since it waits
	 * for mPostDao to be null.
	 */
	public void setPostDAONull() {
		mPostDao = null;
	}

	/**
	 * A pull always reloads page 1, whatever page the list has reached.
	 */
	@Override
	public void onRefreshStarted(View view) {
		getPosts(1);
	}
}
