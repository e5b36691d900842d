/*
 * Shows one post, named by a slug taken from the launching intent's data URI, inside PostFragment.
 * The activity picks the slug, starts or resumes a PostDAO load, and builds the action-bar menu.
 * On a fresh start it posts a task that runs PostDAO when a network is up; with no network it
 * broadcasts INTENT_POST_LOAD_FINISH with result false. On a configuration change the DAO is
 * detached and returned, and the new instance reattaches it and broadcasts that the load
 * continues, or, if there is no DAO, that it has finished. setPostDetails shows the menu items
 * that apply to a given post and binds their actions, while hideOpts hides them all.
 */
package com.quasara.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.quasara.android.Quasara;
import com.quasara.android.QuasaraActivity;
import com.quasara.android.QuasaraMessages;
import com.quasara.android.QuasaraPreferences;
import com.quasara.android.R;
import com.quasara.android.dao.PostDAO;
import com.quasara.android.data.QuasaraDatabase;
import com.quasara.android.data.entities.Post;
import com.quasara.android.fragments.PostFragment;
import com.quasara.android.util.NetUtil;

import java.util.ArrayList;
import java.util.List;

public class PostActivity extends QuasaraActivity {

	private Context mContext;

	/**
	 * Cleared in onRetainCustomNonConfigurationInstance, so in onDestroy a null here means a
	 * configuration change and the retained load is left running.
	 */
	private Activity mActivity;

	/**
	 * These are kept from onCreateOptionsMenu so setPostDetails and hideOpts can change their
	 * visibility and listeners; they stay null until the menu is created.
	 */
	public MenuItem mFavoriteMenuItem;
	public MenuItem mCommentsMenuItem;
	public MenuItem mMoviesMenuItem;
	public MenuItem mGalleryMenuItem;
	public MenuItem mShareMenuItem;
	public MenuItem mSiteMenuItem;
	public MenuItem mListOptOnline;

	private Handler mHandler = null;

	private PostDAO mDao = null;

	// Define the task that will dont load posts
	private Runnable rDontLoad = new Runnable() {
		@Override
		public void run() {
			
			// With no network nothing is fetched, and a finish with result false is broadcast
			// straight away.
			Intent intent = new Intent(QuasaraMessages.INTENT_POST_LOAD_FINISH);
			intent.putExtra("result", false);
			sendBroadcast(intent);
		}
	};
	
	/**
	 * Holds the last path segment of the URI, or the value saved under "slug" once the activity is
	 * recreated.
	 */
	private String mSlug;

	// Define the task that will execute the loading of posts
	private Runnable rStartLoading = new Runnable() {
		@Override
		public void run() {
			// Runs on the main thread through mHandler; it is only posted on a fresh start, so
			// mActivity is this instance.
			mDao = new PostDAO(mActivity, mSlug);
			mDao.execute();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mBar.setDisplayShowTitleEnabled(false);
		mBar.setDisplayHomeAsUpEnabled(true);
		mBar.setHomeButtonEnabled(true);

		// Set the layout
		setContentView(R.layout.activity_post);

		// Set the context
		mContext = this;
		mActivity = this;

		// A trailing "comments-" segment is dropped, so a comments link still resolves to its post
		// slug. For example, /a/my-post/comments-3 gives my-post. A comments segment alone names
		// no post.
		List<String> path = new ArrayList<String>(getIntent().getData().getPathSegments());
		// The segments are copied into an ArrayList above because the list from getPathSegments
		// cannot be changed by remove.
		if (path.size() > 1 || (path.size() == 1 && !path.get(0).contains("comments-"))) {
			if (path.get(path.size() - 1).contains("comments-")) {
				path.remove(path.size() - 1);
			}
			mSlug = path.get(path.size() - 1);

			// Set the handler
			mHandler = new Handler();

			// If the instance is re atributed
			if (savedInstanceState != null) {

				// Get the saved slug
				if (savedInstanceState.containsKey("slug")) {
					// The saved slug takes the place of the one parsed from the URI.
					mSlug = savedInstanceState.getString("slug");
				}
				mDao = (PostDAO) getLastCustomNonConfigurationInstance();
				if (mDao != null) {
					// The retained load is bound to this instance and INTENT_POST_LOAD_CONTINUES
					// is broadcast.
					mDao.attach(mActivity);
					sendBroadcast(new Intent(QuasaraMessages.INTENT_POST_LOAD_CONTINUES));
				} else {
					((PostFragment) getSupportFragmentManager().findFragmentById(R.id.post_fragment)).setStarted(false);
					// With no retained DAO the fragment has been marked not started, and this
					// finish broadcast carries no result extra.
					sendBroadcast(new Intent(QuasaraMessages.INTENT_POST_LOAD_FINISH));
				}
			} else if (NetUtil.isConnected(mContext)) {
				// If connected to a network, get posts from internet
				mHandler.post(rStartLoading);
			} else {
				// Otherwise post the runnables
				mHandler.post(rDontLoad);
			}
			((PostFragment) getSupportFragmentManager().findFragmentById(R.id.post_fragment)).setSlug(mSlug);
		} else {
			// A URI with no path segments (or only a comments one) cannot name a post, so the app
			// goes back to MainActivity instead.
			Intent i = new Intent(mContext, MainActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			overridePendingTransition(0, 0);
			startActivity(i);
			overridePendingTransition(0, 0);
			finish();
		}

		// The tutorial is shown only until the preference marks it as seen, only when online, and
		// not when the activity has just sent the app back to MainActivity.
		if (!isFinishing() && !QuasaraPreferences.getInstance(mContext).isStartedPost()&& NetUtil.isConnected(mContext)) {
			startActivity(new Intent(mContext, TutorialPostActivity.class));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Favourites becomes menu item 0, and the submenu's five items are added in the order that
		// the getItem indexes below depend on; adding or reordering items shifts those lookups.
		MenuItem item = menu.add("Favoritos");
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		item = menu.add("Pesquisar Artigos");
		// The search item keeps its own listener and is neither stored nor hidden later.
		item.setIcon(R.drawable.ic_menu_search).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				onSearchRequested();
				return false;
			}
		});
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		SubMenu ops = menu.addSubMenu("Menu");

		item = ops.add("Coment\u00e1rios");
		item.setIcon(R.drawable.ic_menu_start_conversation).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item = ops.add("Galeria Fotogr\u00e1fica");
		item.setIcon(R.drawable.ic_menu_gallery).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		item = ops.add("V\u00eddeos (Youtube)");
		item.setIcon(R.drawable.ic_menu_slideshow).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		item = ops.add("Partilhar");
		item.setIcon(R.drawable.ic_menu_share).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		item = ops.add("Ver no site");
		item.setIcon(R.drawable.ic_menu_website).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		// The submenu's own item is the overflow button, kept as mListOptOnline so it can be
		// hidden along with its contents.
		item = ops.getItem();
		item.setIcon(R.drawable.abs__ic_menu_moreoverflow_holo_dark);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mListOptOnline = item;
		mListOptOnline.setVisible(false);

		// Every stored item starts hidden until setPostDetails decides which ones apply.
		mFavoriteMenuItem = menu.getItem(0);
		mFavoriteMenuItem.setVisible(false);

		mCommentsMenuItem = ops.getItem(0);
		mCommentsMenuItem.setVisible(false);

		mGalleryMenuItem = ops.getItem(1);
		mGalleryMenuItem.setVisible(false);

		mMoviesMenuItem = ops.getItem(2);
		mMoviesMenuItem.setVisible(false);

		mShareMenuItem = ops.getItem(3);
		mShareMenuItem.setVisible(false);

		mSiteMenuItem = ops.getItem(4);
		mSiteMenuItem.setVisible(false);

		return true;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Detaching the DAO and clearing mActivity makes onDestroy, seeing null, leave the
		// retained load running.
		if (mDao != null) {
			mDao.detach();
		}
		mActivity = null;
		return mDao;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("slug", mSlug);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		// Real exit only: the load is cancelled and queued tasks are dropped. mHandler is null
		// when onCreate sent the app back to MainActivity, hence the check.
		if (mActivity != null) {

			if (mDao != null) {
				mDao.cancel(true);
				mDao = null;
			}

			if (mHandler != null) {

				mHandler.removeCallbacks(rStartLoading);

				mHandler.removeCallbacks(rDontLoad);

				mHandler = null;
			}
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(0, 0);
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is routed through onBackPressed, and false is returned for the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
		// The action-bar home button acts like Back; other items are not consumed here.
		case android.R.id.home:
			onBackPressed();
			consumed = true;
			break;
		}
		return consumed;
	}

	/**
	 * The post may be null; then every item is hidden, and the hidden items' listeners are never
	 * called. This method must run after onCreateOptionsMenu, or the menu fields are null.
	 */
	public void setPostDetails(final Post post) {
		mFavoriteMenuItem.setVisible(post != null);
		// Each online item needs a network at the moment of this call; the result is not
		// recomputed if connectivity changes later.
		mCommentsMenuItem.setVisible(NetUtil.isConnected(mContext) && post != null);
		// Gallery needs a non-empty gallery array and Movies a non-empty link list; for example, a
		// post with 2 links and an empty gallery shows Movies but not Gallery.
		mGalleryMenuItem.setVisible(NetUtil.isConnected(mContext) && post != null && post.getGallery().length > 0);
		mMoviesMenuItem.setVisible(NetUtil.isConnected(mContext) && post != null && post.getLinks().size() > 0);
		mShareMenuItem.setVisible(NetUtil.isConnected(mContext) && post != null);
		mSiteMenuItem.setVisible(NetUtil.isConnected(mContext) && post != null);
		mListOptOnline.setVisible(NetUtil.isConnected(mContext) && post != null);
		mFavoriteMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The flag is toggled in memory, written to the database, and then the star icon
				// and toast are chosen from the new value.
				post.setFavorite(!post.isFavorite());
				QuasaraDatabase database = new QuasaraDatabase(mContext);
				database.openToWrite();
				database.setPostFavorite(post.getId(), post.isFavorite());
				database.close();
				item.setIcon(post.isFavorite() ? R.drawable.star_big_on : R.drawable.star_big_off);
				Quasara.getInstance().showToast(mContext, post.isFavorite() ? "Artigo adicionada aos favoritos" : "Artigo removida dos favoritos", Toast.LENGTH_SHORT);
				return false;
			}
		});
		// Sets the initial star icon; a null post gets the off star.
		mFavoriteMenuItem.setIcon(post != null && post.isFavorite() ? R.drawable.star_big_on : R.drawable.star_big_off);
		mCommentsMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The comments, gallery and movies screens each get the post id and title;
				// comments and gallery also get the slug.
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
		mShareMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TITLE, post.getTitle());
				// The text extra wraps the post URL and title in an HTML anchor.
				share.putExtra(Intent.EXTRA_TEXT, "<a href=\"" + post.getUrl() + "\">" + post.getTitle() + "</a>");
				share.putExtra(Intent.EXTRA_SUBJECT, post.getTitle());
				startActivity(Intent.createChooser(share, "Partilhar Artigo via..."));
				return false;
			}
		});
		mSiteMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// One domain suffix in the post URL is swapped for another before the page is
				// opened.
				String url = post.getUrl().replace(".sapo.pt", ".com");
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
				return false;
			}
		});
		mGalleryMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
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
		mMoviesMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Intent i = new Intent(mContext, MoviesActivity.class);
				// MoviesActivity reads these two extras in its onCreate.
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
	 * Hides every stored item including the overflow button, which leaves only the search item
	 * visible.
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
			// Ignore, the menu may not be created yet
		}
	}
}
