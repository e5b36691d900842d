/*
 * Lists one author's posts, fetched page by page from a JSON feed by background tasks, and shows a
 * chosen post either in a side-pane fragment or in PostActivity. The tasks report progress only
 * through broadcasts. mReceiver turns these into loading-view, refresh-indicator and populate
 * calls on the UI thread. populate takes the posts to display from the local database, not from
 * the tasks. A running list or post task is kept across configuration changes through
 * onRetainCustomNonConfigurationInstance and reattached in onCreate. The menu items built in
 * onCreateOptionsMenu stay hidden until setPostDetails shows them for the post on screen.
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

public class AuthorActivity extends QuasaraActivity implements PullToRefreshAttacher.OnRefreshListener{

	/**
	 * getPosts passes this base to OtherPostListDAO together with mId and the page number; the
	 * author id belongs at the end of the query string.
	 */
	private static final String FEED_URL = "http://quasara.sapo.pt/api/get_author_posts/?exclude=attachments,comments,tags,type,status,title_plain,modified,comment_status&author_id=";

	/**
	 * The same object as mContext, handed to the tasks. onRetainCustomNonConfigurationInstance
	 * sets it to null when a task is kept for the next instance.
	 */
	private Activity mActivity;
	/**
	 * These menu fields are null until onCreateOptionsMenu assigns them, so hideOpts catches the
	 * NullPointerException it gets before then.
	 */
	public MenuItem mCommentsMenuItem;
	public MenuItem mGalleryMenuItem;
	public MenuItem mMoviesMenuItem;
	public MenuItem mShareMenuItem;
	public MenuItem mSiteMenuItem;
	public MenuItem mListOptOnline;
	public MenuItem mFavoriteMenuItem;
	/**
	 * A 1-based feed page. populate also uses it to size the database read, as mCurrentPage times
	 * the page length.
	 */
	private int mCurrentPage;
	private Context mContext;
	/**
	 * Null in layouts without a side pane; posts then open in PostActivity instead.
	 */
	private FrameLayout mDetailsFrame;

	/**
	 * Registered with the broadcast permission in onCreate and unregistered in onDestroy; each
	 * branch handles one action from that filter.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {

			if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
				
				try{
				// When the connection comes back and less than one page is shown, page 1 is
				// fetched again. mAdapter is null before the first populate, and the catch skips
				// that case.
				if(mAdapter.getCount()<QuasaraPreferences.getInstance(mContext).getDefaultPostListCount() && NetUtil.isConnected(mContext)) 
					getPosts(1);
				}catch (NullPointerException e) {
				}
				try{
					mPullToRefreshAttacher.setEnabled(NetUtil.isConnected(mContext));
				}catch (NullPointerException e) {
				}
			}else if(intent.getAction().equals(QuasaraMessages.INTENT_POST_LIST_OTHER_STARTS)){
				mPullToRefreshAttacher.setRefreshing(true);
				onLoadingStarts();
			}else if(intent.getAction().equals(QuasaraMessages.INTENT_POST_LIST_OTHER_CONTINUES)){
				onLoadingStarts();
				mPullToRefreshAttacher.setRefreshing(true);
			}else if(intent.getAction().equals(QuasaraMessages.INTENT_POST_LIST_OTHER_CANCEL)){
				// The list task is cancelled and forgotten, so later checks of mDao see no page
				// load running.
				if(mDao!=null){
					mDao.cancel(true);
					mDao = null;
				}
				mPullToRefreshAttacher.setRefreshComplete();
			}else if(intent.getAction().equals(QuasaraMessages.INTENT_POST_OTHER_CANCEL)){
				if(mPostDao!=null){
					mPostDao.cancel(true);
					mPostDao  = null;
				}
			}else if(intent.getAction().equals(QuasaraMessages.INTENT_POST_LIST_OTHER_ERROR)){
				// The error text goes to a toast. curr is 0 when the task sent no such extra.
				String error = intent.getExtras().getString("error");
				int curr = intent.getExtras().getInt("curr", 0);
				onLoadingError(error,curr);
				mPullToRefreshAttacher.setRefreshComplete();
			}else if(intent.getAction().equals(QuasaraMessages.INTENT_POST_LIST_OTHER_FINISH)){
				// A result of false comes from startLoadPost after it cancels the list task.
				// Either value still leads to populate from the database.
				boolean result = intent.getExtras().getBoolean("result", false);
				int curr = intent.getExtras().getInt("curr", 0);
				onLoadingFinish(result,curr);
				mPullToRefreshAttacher.setRefreshComplete();
			}
		}

	};

	private long mId = -1;
	private String mTitle = "";
	private String currentSlug = null;
	private OtherPostListDAO mDao = null;
	private OtherPostDAO mPostDao = null;
	private ListView mLv;
	private PostListAdapter mAdapter = null;
	private ArrayList<Post> mPosts;
	private int mCurrentPost = -1;
	private ActionMode mMode = null;
	private uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher mPullToRefreshAttacher;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBar.setDisplayShowTitleEnabled(true);
		mBar.setDisplayHomeAsUpEnabled(true);
		mBar.setHomeButtonEnabled(true);
		setContentView(R.layout.activity_author);
		mContext = this;
		mActivity = this;
		mId = -1;
		mPosts = new ArrayList<Post>();
		// The starting intent must carry extras; without any, getExtras returns null and the next
		// line throws.
		Bundle bundle = getIntent().getExtras();
		mTitle = bundle.getString("title");
		mId = bundle.getLong("id");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction(QuasaraMessages.INTENT_POST_LIST_OTHER_STARTS);
		intentFilter.addAction(QuasaraMessages.INTENT_POST_LIST_OTHER_CONTINUES);
		intentFilter.addAction(QuasaraMessages.INTENT_POST_LIST_OTHER_ERROR);
		intentFilter.addAction(QuasaraMessages.INTENT_POST_OTHER_CANCEL);
		intentFilter.addAction(QuasaraMessages.INTENT_POST_LIST_OTHER_CANCEL);
		intentFilter.addAction(QuasaraMessages.INTENT_POST_LIST_OTHER_FINISH);
		// The receiver is registered before any task below starts, so the first STARTS or
		// CONTINUES broadcast reaches it.
		registerReceiver(mReceiver, intentFilter, Quasara.BROADCAST_PERMISSION, null);
		mCurrentPage = 1;
		mCurrentPost = -1;
		mLv = (ListView) this.findViewById(android.R.id.list);
		mLv.setEmptyView((LinearLayout)findViewById(android.R.id.empty));
		mLv.setFastScrollEnabled(true);
		// Loads the next page when the list is scrolled to its last row; see
		// EndlessScrollListener.
		mLv.setOnScrollListener(new EndlessScrollListener());
		mLv.setSmoothScrollbarEnabled(true);
		mPullToRefreshAttacher = new uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher(mActivity);
		// Add Pull-To-Refresh
		mPullToRefreshAttacher.setRefreshableView(mLv, this);
		// Refreshing is only enabled while connected
		mPullToRefreshAttacher.setEnabled(NetUtil.isConnected(mContext));
		mDetailsFrame = (FrameLayout) findViewById(R.id.post_other_details);
		mLv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Long-press actions are installed only for single-pane use: either no details frame, or a
		// frame hidden because handset mode is forced.
		if(mDetailsFrame!=null){
			if(QuasaraPreferences.getInstance(mContext).forceHandset()){
				mDetailsFrame.setVisibility(View.GONE);
				setLongClick();
			}
		}else setLongClick();
		// On restore, the saved fields replace the intent extras. No new fetch starts here; a
		// retained task is resumed instead.
		if(savedInstanceState!=null) {
			if(savedInstanceState.containsKey("id")) mId = savedInstanceState.getLong("id");
			if(savedInstanceState.containsKey("page")) mCurrentPage = savedInstanceState.getInt("page",1);
			if(savedInstanceState.containsKey("post")) mCurrentPost = savedInstanceState.getInt("post",-1);
			if(savedInstanceState.containsKey("slug")) currentSlug = savedInstanceState.getString("slug");
			if(savedInstanceState.containsKey("title")) mTitle = savedInstanceState.getString("title");
			// One retained object may be either kind of task. Only a list task is returned when no
			// post task exists, so it is taken as the list task only when it is one.
			mDao = getLastCustomNonConfigurationInstance() instanceof OtherPostListDAO ? (OtherPostListDAO) getLastCustomNonConfigurationInstance() : null;
			if(mDao!=null) {
				mDao.attach(mActivity);
				Intent intent = new Intent(QuasaraMessages.INTENT_POST_LIST_OTHER_CONTINUES);
				sendBroadcast(intent);
			} else {
				// With no list task to resume, this synthetic FINISH broadcast makes the receiver
				// run populate from the database with the restored selection.
				Intent intent = new Intent(QuasaraMessages.INTENT_POST_LIST_OTHER_FINISH);
				intent.putExtra("result", true);
				intent.putExtra("curr", mCurrentPost);
				sendBroadcast(intent);
				// The same retained instance is read a second time, and taken as the post task when
				// it is one.
				mPostDao = getLastCustomNonConfigurationInstance() instanceof OtherPostDAO ? (OtherPostDAO) getLastCustomNonConfigurationInstance() : null;
				if(mPostDao!=null){
					mPostDao.attach(mActivity);
					sendBroadcast(new Intent(QuasaraMessages.INTENT_POST_OTHER_CONTINUES));
				}

			}
		}
		else{
			// On a fresh start mPostDao is still null here, so this cancel broadcast only affects
			// other receivers of the action.
			sendBroadcast(new Intent(QuasaraMessages.INTENT_POST_OTHER_CANCEL));
			mCurrentPost = -1;
			currentSlug = null;
			mPosts = new ArrayList<Post>();
			hideOpts();
			getPosts(mCurrentPage);
		}
		setTitle(mTitle);
	}

	private void setLongClick(){
		mLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(final AdapterView<?> parent, final View view,
					final int position, final long id) {
				// Selection and checked state are set now and again on the next loop pass, so the
				// highlight survives the row rebuild after notifyDataSetChanged.
				mLv.setSelection(position);
				mLv.setItemChecked(position, true);
				mAdapter.notifyDataSetChanged();
				mLv.post(new Runnable() {
					public void run() {
						mLv.setSelection(position);
						mLv.setItemChecked(position, true);
					}
				});
				// mAdapter is set by this point, because rows exist only after populate has
				// created it.
				startMode(mLv,position,(Post) AuthorActivity.this.mAdapter.getItem(position));
				return true;
			}
		});

	}

	public void startMode(ListView lv,int position, final Post post) {
		// mMode keeps the mode so that finishMode can close it after an action or before
		// PostActivity opens.
		mMode = AuthorActivity.this.startActionMode(new ContextMenuActionMode(lv, position, post));
	}

	public void finishMode() {
		// mMode is null until the first long press; the catch turns the call into a no-op then.
		try{
			mMode.finish();
		}catch (NullPointerException e) {
		}

	}

	@Override
	public void onResume(){
		super.onResume();
		try{
			// The list is rebuilt only when a post was selected before, as after a restore.
			// mAdapter is cleared so that populate creates a new adapter and attaches it to mLv.
			if(mCurrentPost!=-1){
				mAdapter = null;
				populate(mCurrentPost);
				mLv.setSelection(mCurrentPost);
				mLv.smoothScrollToPosition(mCurrentPost);
				if(mDetailsFrame!=null && !QuasaraPreferences.getInstance(mContext).forceHandset()) mLv.setItemChecked(mCurrentPost, true);
				// onResume runs on the UI thread, so the Runnable in populate has already run and
				// mAdapter is rebuilt when this line runs.
				mAdapter.notifyDataSetChanged();
				// After 500 ms the check and scroll are applied again, once the new adapter has
				// laid out its rows.
				mLv.postDelayed(new Runnable() {
					public void run() {
						if(mDetailsFrame!=null && !QuasaraPreferences.getInstance(mContext).forceHandset()) mLv.setItemChecked(mCurrentPost, true);
						mLv.setSelection(mCurrentPost);
						mLv.smoothScrollToPosition(mCurrentPost);
					}
				}, 500);
				// force is true because mCurrentPost already equals this position, and showDetails
				// would otherwise skip reopening the pane.
				if(mDetailsFrame!=null && !QuasaraPreferences.getInstance(mContext).forceHandset()) showDetails(mCurrentPost,true);
			}
		}catch(NullPointerException e){
		}
	}


	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		// Item order matters below: menu index 0 is the favourite item, and submenu indexes 0 to 4
		// are comments, gallery, videos, share and site.
		menu.add("Favoritos").setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add("Pesquisar Artigos").setIcon(R.drawable.ic_menu_search).setOnMenuItemClickListener(new com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(com.actionbarsherlock.view.MenuItem item) {
				onSearchRequested();
				// Returning false passes the click on to onOptionsItemSelected, whose default
				// branch also returns false.
				return false;
			}
		}).setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);

		SubMenu submenu1;
		submenu1 = menu.addSubMenu("Menu");
		submenu1.add("Comentários").setIcon(R.drawable.ic_menu_start_conversation).setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
		submenu1.add("Galeria Fotográfica").setIcon(R.drawable.ic_menu_gallery).setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_NEVER);
		submenu1.add("Vídeos (Youtube)").setIcon(R.drawable.ic_menu_slideshow).setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_NEVER);
		submenu1.add("Partilhar").setIcon(R.drawable.ic_menu_share).setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_NEVER);
		submenu1.add("Ver no site").setIcon(R.drawable.ic_menu_website).setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_NEVER);

		MenuItem subMenu1Item = submenu1.getItem();
		subMenu1Item.setIcon(R.drawable.abs__ic_menu_moreoverflow_holo_dark);
		subMenu1Item.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);

		// The overflow submenu is hidden along with its items until setPostDetails makes it
		// visible.
		mListOptOnline = subMenu1Item;
		mListOptOnline.setVisible(false);

		// Activity Menu
		mFavoriteMenuItem = menu.getItem(0);
		mFavoriteMenuItem.setVisible(false);

		// SubMenu
		// Activity: Comments
		mCommentsMenuItem = submenu1.getItem(0);
		mCommentsMenuItem.setVisible(false);
		// Activity: Gallery
		mGalleryMenuItem = submenu1.getItem(1);
		mGalleryMenuItem.setVisible(false);
		// Activity: Movies
		mMoviesMenuItem = submenu1.getItem(2);
		mMoviesMenuItem.setVisible(false);
		// Activity: Share
		mShareMenuItem = submenu1.getItem(3);
		mShareMenuItem.setVisible(false);
		// Activity: Site
		mSiteMenuItem = submenu1.getItem(4);
		mSiteMenuItem.setVisible(false);
		
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// onCreate reads back these same keys. currentSlug may be null and is stored as null.
		outState.putLong("id", mId);
		outState.putString("title", mTitle);
		outState.putString("slug", currentSlug);
		outState.putInt("page", mCurrentPage);
		outState.putInt("post", mCurrentPost);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Every call cancels the task mDao held before, so only one page load runs at a time.
	 */
	private void getPosts(int page) {
		if(mDao!=null) mDao.cancel(true);
		mDao = new OtherPostListDAO(mCurrentPost, mActivity,FEED_URL,mId,page);
		mDao.execute();
	}


	@Override
	protected void onDestroy() {
		// mActivity is null after onRetainCustomNonConfigurationInstance, so a task kept for the
		// next instance is not cancelled here.
		if(mActivity!=null){
			if(mDao!=null){
				mDao.cancel(true);
				mDao = null;
			}
			if(mPostDao!=null){
				mPostDao.cancel(true);
				mPostDao = null;
			}
		}
		try{
			// Unregistering a receiver that is not registered throws IllegalArgumentException, and
			// the catch swallows it.
			unregisterReceiver(mReceiver);
		}catch (Exception ex) {
		}
		try{
			hideOpts();
		}catch (Exception ex) {
		}
		super.onDestroy();
	}

	/**
	 * Updates the slug that onSaveInstanceState stores.
	 */
	public void setSlug(String slug) {
		currentSlug = slug;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// A post task wins: when both tasks exist, only mPostDao is kept. onCreate then finds no
		// list task, replays FINISH and reattaches the post task.
		AsyncTask task = null;
		if(mPostDao!=null){
			try{
				mPostDao.detach();
				mActivity = null;
				task = mPostDao;
			}catch (NullPointerException e) {
			}

		}else{
		// When neither task exists, the result is null but mActivity is still cleared, so
		// onDestroy skips its cancellation block.
		try{
			if(mDao!=null)
				mDao.detach();
			mActivity = null;
			task = mDao;
		}catch (NullPointerException e) {
		}
		}
		return task;
	}

	@Override
	public void onBackPressed() {
		// Turns off the exit animation before the activity finishes.
		overridePendingTransition(0, 0);
		finish();
		super.onBackPressed();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){  
	    // Back is handled here; only other keys are passed to the superclass.
	    if (keyCode == KeyEvent.KEYCODE_BACK){  
	        onBackPressed();
	        return false;
	}  
	    return super.onKeyDown(keyCode, event);  
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Only the up button is handled here. The other items work through listeners attached
			// in onCreateOptionsMenu and setPostDetails.
			case android.R.id.home:
				onBackPressed();
				return true;
	
			default:
				return false;
		}
	}
	
	/**
	 * The long-press action bar for one row offers a favourite toggle always, and site and share
	 * only while connected. onActionItemClicked matches items by title text, so the titles there
	 * must equal those added here.
	 */
	private final class ContextMenuActionMode implements ActionMode.Callback {

		private ListView mLv;
		private int mPosition;
		private Post mPost;

		public ContextMenuActionMode(ListView lv, int position, Post post) {
			this.mLv = lv;
			mPosition = position;
			mPost = post;
		}

		public boolean onCreateActionMode(ActionMode mode, com.actionbarsherlock.view.Menu menu) {

			menu.add("Marcar com estrela")
			.setIcon(mPost.isFavorite() ?R.drawable.star_big_on:R.drawable.star_big_off)
			.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
			if(NetUtil.isConnected(mContext)) {
				menu.add("Ver no site")
				.setIcon(R.drawable.ic_menu_website)
				.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if(NetUtil.isConnected(mContext)) {
				menu.add("Partilhar")
				.setIcon(R.drawable.ic_menu_share)
				.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			return true;
		}

		public boolean onPrepareActionMode(ActionMode mode, com.actionbarsherlock.view.Menu menu) {
			// Returning false reports no change, because the menu is built once in
			// onCreateActionMode.
			return false;
		}

		public boolean onActionItemClicked(ActionMode mode, com.actionbarsherlock.view.MenuItem item) {

			if(item.getTitle().toString().equals("Marcar com estrela")){
				// The flag is flipped on the post in memory and then written to the database, so
				// the row icon and the stored value agree.
				mPost.setFavorite(!mPost.isFavorite());
				QuasaraDatabase database = new QuasaraDatabase(mContext);
				database.openToWrite();
				database.setPostFavorite(mPost.getId(), mPost.isFavorite());
				database.close();
				item.setIcon(mPost.isFavorite() ?R.drawable.star_big_on:R.drawable.star_big_off);
				Quasara.getInstance().showToast(mContext, mPost.isFavorite()?"Artigo adicionada aos favoritos":"Artigo removida dos favoritos", Toast.LENGTH_SHORT);
			}else if(item.getTitle().toString().equals("Partilhar")){

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TITLE, mPost.getTitle());
				// EXTRA_TEXT carries an anchor tag around the post URL and title.
				share.putExtra(Intent.EXTRA_TEXT, "<a href=\""+mPost.getUrl()+"\">"+mPost.getTitle()+"</a>");
				share.putExtra(Intent.EXTRA_SUBJECT, mPost.getTitle());
				startActivity(Intent.createChooser(share,"Partilhar artigo via...")); 
			}else if(item.getTitle().toString().equals("Ver no site")){
				String url = mPost.getUrl();
				// The domain suffix of the post URL is rewritten before the URL opens in a
				// browser.
				url = url.replace(".sapo.pt", ".com");
				Intent intent = new Intent(Intent.ACTION_VIEW, 
						Uri.parse(url));
				startActivity(intent);
			}
			// Every action closes the mode, and onDestroyActionMode then unchecks the row.
			finishMode();
			return true;
		}

		public void onDestroyActionMode(ActionMode mode) {
			mLv.setItemChecked(mPosition, false);
		}

	}

	/**
	 * loading starts true and turns false once the last visible row is one short of the end, so
	 * the load already running at startup triggers no extra fetch. A fetch fires only when the
	 * last row is fully reached and no post task is running.
	 */
	private class EndlessScrollListener implements AbsListView.OnScrollListener {
		private boolean loading = true;
		
		public EndlessScrollListener() {
		}
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (loading) {
				// Example: with 10 rows, 4 visible from index 5 gives 9 == 10 - 1 and arms the
				// listener. Scrolling to index 6 then gives 10 == 10 and asks for the next page.
				if ((firstVisibleItem + visibleItemCount) ==  ((totalItemCount - 1))){
					loading = false;
				}
			}
			else if (!loading &&
					(firstVisibleItem + visibleItemCount) ==  (totalItemCount)) {
				// No page loads while a single-post task runs.
				if(AuthorActivity.this.mPostDao==null){
					// Picks the next page from how many posts are loaded. With a page size of 10,
					// 30 posts gives page 4 (30/10+1). 35 posts gives page 4 too (35/10+1), the
					// partly filled page.
					if(AuthorActivity.this.mPosts.size()%QuasaraPreferences.getInstance(mContext).getDefaultPostListCount()==0)
						AuthorActivity.this.mCurrentPage = 
						(AuthorActivity.this.mPosts.size()/QuasaraPreferences.getInstance(mContext).getDefaultPostListCount())+1;
					else
						AuthorActivity.this.mCurrentPage = 
							(AuthorActivity.this.mPosts.size()/QuasaraPreferences.getInstance(mContext).getDefaultPostListCount())+1;
					if(NetUtil.isConnected(mContext)){
						getPosts(AuthorActivity.this.mCurrentPage);
						loading = true;
					}else{
						// Offline, the next page is read from the database only. loading is set
						// again so the next arming waits for fresh rows.
						loading = true;
						populate(mCurrentPost);
					}
				}

			}
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	}

	/**
	 * Runs on the UI thread and reloads mPosts from the database, capped at mCurrentPage pages;
	 * page 3 at 10 posts per page reads at most 30. Clearing mDao marks the list load as done.
	 * curr is the selection the task reported, and the pane is reopened only when mCurrentPost
	 * differs from it.
	 */
	private void populate(final int curr){
		runOnUiThread(new Runnable() {
			public void run() {
				mDao = null;
				QuasaraDatabase database = new QuasaraDatabase(mContext);
				database.openToRead();
				// mPosts is the same list handed to the adapter when it was created.
				database.getOfflineAuthorPosts(mId,mPosts,mCurrentPage * QuasaraPreferences.getInstance(mContext).getDefaultPostListCount());
				database.close();
				if(mAdapter==null){
					mAdapter = new PostListAdapter(mContext, mPosts);
					SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(mAdapter);
					swingBottomInAnimationAdapter.setAbsListView(mLv);
					mLv.setAdapter(swingBottomInAnimationAdapter);
				}
				mAdapter.notifyDataSetChanged();
				// The listener is replaced on each populate. Clicks call showDetails without
				// force, so tapping the post already in the pane does nothing.
				mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						showDetails(position,false);
					}
				});
				if(mDetailsFrame!=null && !QuasaraPreferences.getInstance(mContext).forceHandset()){
					// With no selection yet, the first post opens in the pane. On an empty list,
					// getItem throws inside showDetails, where the exception is caught.
					if(mCurrentPost == -1) showDetails(0,true);
					else{
						if(curr!=mCurrentPost){
							// showDetails skips a position equal to mCurrentPost, so mCurrentPost
							// is reset and force passed. showDetails sets it back to current
							// before setPostDetails reads it.
							int current = mCurrentPost;
							mCurrentPost = -1;
							showDetails(current,true);
							setPostDetails(mAdapter.getItem(mCurrentPost));
						}
					}
				}
			}
		});
	}

	private void onLoadingFinish(final boolean result,final int curr){
		runOnUiThread(new Runnable() {
			public void run() {

				// The loading view gives way to the list only before the first adapter exists;
				// later pages keep the list on screen.
				if(mAdapter==null){
					mLv.setVisibility(View.VISIBLE);
					((LinearLayout)findViewById(R.id.loading)).setVisibility(View.GONE);
				}
				populate(curr);

			}
		});
	}

	private void onLoadingError(final String error,final int curr){
		runOnUiThread(new Runnable() {
			public void run() {
				// An error still runs populate, so posts already in the database are shown.
				Quasara.getInstance().showToast(mContext, error, Toast.LENGTH_SHORT);
				if(mAdapter==null){
					mLv.setVisibility(View.VISIBLE);
					((LinearLayout)findViewById(R.id.loading)).setVisibility(View.GONE);
				}
				populate(curr);

			}
		});
	}

	private void onLoadingStarts(){
		runOnUiThread(new Runnable() {
			public void run() {
				// Only the first load hides the list behind the loading view; a refresh of a
				// filled list keeps it visible.
				if(mAdapter==null){
					mLv.setVisibility(View.GONE);
					((LinearLayout)findViewById(R.id.loading)).setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * In two-pane use, this replaces the details fragment with one for the post's slug, unless the
	 * position is already shown and force is false. In single-pane use, it closes any action mode
	 * and opens PostActivity with the post URL as data. Both paths end by setting mCurrentPost to
	 * current, even when the pane branch threw.
	 */
	private void showDetails(final int current,final boolean force){
		if(mDetailsFrame!=null && !QuasaraPreferences.getInstance(mContext).forceHandset()){
			// The list task reference is dropped without cancelling the task.
			mDao = null;
			try{
				if(mCurrentPost!=current || force){	
					mLv.setSelection(current);
					mLv.setItemChecked(current, true);
					mLv.smoothScrollToPosition(current);
					mAdapter.notifyDataSetChanged();
					mLv.post(new Runnable() {
						public void run() {
							mLv.setSelection(current);
							mLv.setItemChecked(current, true);
							mLv.smoothScrollToPosition(current);
						}
					});
					mDetailsFrame.setVisibility(View.VISIBLE);
					// currentSlug is saved with the instance state.
					currentSlug = mAdapter.getItem(current).getSlug();
					// The menu items still describe the previous post, so they stay hidden until
					// setPostDetails runs for the new one.
					hideOpts();
					OtherPostFragment frag = OtherPostFragment.newInstance(mAdapter.getItem(current).getSlug());
					FragmentManager fm = getSupportFragmentManager();  
					FragmentTransaction tr = fm.beginTransaction(); 
					// The new fragment replaces the one in the container, whether or not one carries
					// this slug yet, so only one post is shown.
					if(fm.findFragmentByTag(mAdapter.getItem(current).getSlug())==null) tr.replace(
							R.id.post_other_details, 
							frag,
							mAdapter.getItem(current).getSlug());
					else tr.replace(
							R.id.post_other_details, 
							frag,
							mAdapter.getItem(current).getSlug());
					tr.commit();
				}
			}catch (Exception e) {
			}
		}else{
			finishMode();
			Intent i = new Intent(mContext, PostActivity.class);
			Uri data = Uri.parse(mAdapter.getItem(current).getUrl());
			i.setData(data);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			overridePendingTransition(0, 0);
			startActivity(i);
		}
		mCurrentPost = current;
	}
	public void startLoadPost(String slug){
		// A single post and a page list never load together. The list task is cancelled, and a
		// FINISH with result false and no curr extra makes the receiver repopulate with curr 0.
		if(mDao!=null){
			mDao.cancel(true);
			mDao = null;
			Intent intent = new Intent(QuasaraMessages.INTENT_POST_LIST_OTHER_FINISH);
			intent.putExtra("result", false);
			mContext.sendBroadcast(intent);
		}
		// mPostDao stays set until setPostDetails, setPostDAONull or a cancel broadcast clears it.
		// While it is set, scrolling loads no more pages.
		mPostDao = new OtherPostDAO(mActivity,slug);
		mPostDao.execute();
	}

	/**
	 * The first null item ends the call. All seven are assigned together in onCreateOptionsMenu,
	 * so the rest are null at that time as well.
	 */
	public void hideOpts() {
		try{
			mFavoriteMenuItem.setVisible(false);
			mCommentsMenuItem.setVisible(false);
			mGalleryMenuItem.setVisible(false);
			mMoviesMenuItem.setVisible(false);
			mShareMenuItem.setVisible(false);
			mSiteMenuItem.setVisible(false);
			mListOptOnline.setVisible(false);
		}catch (NullPointerException e) {
			
		}
	}
	
	/**
	 * Shows the items that fit the post: the favourite item whenever post is not null, the others
	 * only while connected, gallery only with images and videos only with links. It also clears
	 * mPostDao, which lets page loads resume. post must not be null, because the favourite icon
	 * reads it unconditionally, and the menu must exist, since there is no catch here. The
	 * listeners capture post, so each call rebinds them to the latest post.
	 */
	public void setPostDetails(final Post post){
		mPostDao = null; 
		hideOpts();
		mFavoriteMenuItem.setVisible(post!=null?true:false);
		mCommentsMenuItem.setVisible(NetUtil.isConnected(mContext) && post!=null?true:false);
		mGalleryMenuItem.setVisible(NetUtil.isConnected(mContext) && post != null && post.getGallery().length>0?true:false);
		mMoviesMenuItem.setVisible(NetUtil.isConnected(mContext) && post != null && post.getLinks().size()>0?true:false);
		mShareMenuItem.setVisible(NetUtil.isConnected(mContext) && post!=null?true:false);
		mSiteMenuItem.setVisible(NetUtil.isConnected(mContext) && post!=null?true:false);
		mListOptOnline.setVisible(NetUtil.isConnected(mContext) && post!=null?true:false);
		mFavoriteMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				post.setFavorite(!post.isFavorite());
				QuasaraDatabase database = new QuasaraDatabase(mContext);
				database.openToWrite();
				database.setPostFavorite(post.getId(), post.isFavorite());
				database.close();
				item.setIcon(post.isFavorite() ?R.drawable.star_big_on:R.drawable.star_big_off);
				Quasara.getInstance().showToast(mContext, post.isFavorite()?"Artigo adicionada aos favoritos":"Artigo removida dos favoritos", Toast.LENGTH_SHORT);
				// Returning false passes the click on to onOptionsItemSelected, whose default
				// branch returns false.
				return false;
			}
		}).setIcon(post.isFavorite() ?R.drawable.star_big_on:R.drawable.star_big_off);
		mCommentsMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				Intent i = new Intent(mContext, CommentsActivity.class);
				i.putExtra("id", post.getId());
				i.putExtra("title", post.getTitle());
				i.putExtra("slug", post.getSlug());
				// CLEAR_TOP with SINGLE_TOP reuses an instance of the target activity already on
				// the stack instead of adding another.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				overridePendingTransition(0, 0);
				startActivity(i);
				return false;
			}
		});
		mShareMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TITLE, post.getTitle());
				share.putExtra(Intent.EXTRA_TEXT, "<a href=\""+post.getUrl()+"\">"+post.getTitle()+"</a>");
				share.putExtra(Intent.EXTRA_SUBJECT, post.getTitle());
				startActivity(Intent.createChooser(share,"Partilhar artigo via...")); 
				return false;
			}
		});
		mSiteMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				String url = post.getUrl();
				url = url.replace(".sapo.pt", ".com");
				Intent intent = new Intent(Intent.ACTION_VIEW, 
						Uri.parse(url));
				startActivity(intent);
				return false;
			}
		});
		mGalleryMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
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
				i.putExtra("id", post.getId());
				i.putExtra("title", post.getTitle());
				// Unlike the comments and gallery intents, this one passes no slug.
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
	 * Clears the post task reference without cancelling the task, so scrolling can load pages
	 * again.
	 */
	public void setPostDAONull() {
		mPostDao = null;
	}

	@Override
	public void onRefreshStarted(View view) {
		// Pull-to-refresh always restarts from page 1. getPosts cancels any page load already
		// running.
		getPosts(1);
	}


}
