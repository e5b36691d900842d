/*
 * Shows the results of a search query as a scrolling list of posts and, on layouts with a details
 * pane, shows the selected post beside the list. A search intent starts a background list task
 * (SearchListDAO) that reports back through broadcasts. The receiver switches the loading views
 * and calls populate, which reads the matches from SearchProvider, looks up each post in the local
 * database and appends it to the post list shared through Quasara. Scrolling to the end fetches
 * further pages, pulling the list re-fetches page 1, and a connectivity change retries while the
 * list is short. Choosing a post either opens PostActivity or loads a SearchPostFragment into the
 * pane, after which setPostDetails wires the action bar items for that post. Query, page,
 * selection and slug are kept in the saved bundle, and a running task is passed to the recreated
 * activity.
 */
package com.quasara.android.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.Uri;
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
import com.quasara.android.dao.SearchListDAO;
import com.quasara.android.dao.SearchPostDAO;
import com.quasara.android.data.QuasaraDatabase;
import com.quasara.android.data.entities.Post;
import com.quasara.android.fragments.SearchPostFragment;
import com.quasara.android.search.SearchProvider;
import com.quasara.android.util.NetUtil;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * Implements OnRefreshListener so that a pull gesture on the list calls onRefreshStarted.
 */
public class SearchActivity extends QuasaraActivity implements PullToRefreshAttacher.OnRefreshListener {
    /**
     * Each action string matches exactly one branch. The loading callbacks it calls post their
     * work to the UI thread themselves.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                try {
                    // Retries page 1 only when fewer than one page of results is shown and the
                    // device is online. While mAdapter is still null, getCount throws, and the
                    // catch skips the retry.
                    if(mAdapter.getCount() < QuasaraPreferences.getInstance(mContext).getDefaultPostListCount()) {
                        if (NetUtil.isConnected(mContext)) {
                            getPosts(1);
                        }
                    }
                } catch (NullPointerException e) { }

                // Pull-to-refresh only re-runs the network fetch, so it is enabled only while
                // connected.
                try { mPullToRefreshAttacher.setEnabled(NetUtil.isConnected(mContext)); } catch (NullPointerException e) { }
            }
            else if(intent.getAction().equals(QuasaraMessages.INTENT_POST_LIST_SEARCH_STARTS)) {
                // STARTS and CONTINUES have the same effect. CONTINUES is the one onCreate sends
                // when it reattaches a retained list task.
                mPullToRefreshAttacher.setRefreshing(true);
                onLoadingStarts();
            }
            else if(intent.getAction().equals(QuasaraMessages.INTENT_POST_LIST_SEARCH_CONTINUES)) {
                onLoadingStarts();
                mPullToRefreshAttacher.setRefreshing(true);
            }
            else if(intent.getAction().equals(QuasaraMessages.INTENT_POST_LIST_SEARCH_CANCEL)) {
                // Clearing mDao after the cancel lets later checks, such as the one in
                // startLoadPost, treat no list load as running.
                if(mDao != null) {
                    mDao.cancel(true);
                    mDao = null;
                }
                mPullToRefreshAttacher.setRefreshComplete();
            }
            else if(intent.getAction().equals(QuasaraMessages.INTENT_POST_SEARCH_CANCEL)) {
                // handleIntent sends this before each new search, so a half-loaded post cannot
                // arrive after the results change.
                if(mPostDao != null) {
                    mPostDao.cancel(true);
                    mPostDao = null;
                }
            }
            else if(intent.getAction().equals(QuasaraMessages.INTENT_POST_LIST_SEARCH_ERROR)) {
                // "error" is the message shown in the toast. "curr" is the selection the task
                // started with and defaults to 0 when the extra is absent.
                String error = intent.getExtras().getString("error");
                int curr = intent.getExtras().getInt("curr", 0);
                onLoadingError(error, curr);
                mPullToRefreshAttacher.setRefreshComplete();
            }
            else if(intent.getAction().equals(QuasaraMessages.INTENT_POST_LIST_SEARCH_FINISH)) {
                // The FINISH broadcasts that onCreate sends carry no "curr", so curr is 0 for
                // them, and populate compares that with mCurrentPost.
                boolean result = intent.getExtras().getBoolean("result", false);
                int curr = intent.getExtras().getInt("curr", 0);
                onLoadingFinish(result, curr);
                mPullToRefreshAttacher.setRefreshComplete();
            }
        }
    };

    /**
     * The search text is appended directly after the trailing search= parameter, so it must
     * already be URL-safe, which getPosts partly handles.
     */
    private static final String FEED_URL = "http://news.example/api/get_search_results/?exclude=attachments,comments,tags,type,status,title_plain,modified,comment_status&search=";

    /**
     * Empty means no query has been taken from an intent yet. After getPosts runs, the spaces in
     * it are stored as '+'.
     */
    private String mQuery = "";
    /**
     * Slug of the post in the details pane, saved under "slug" and set by showDetails and setSlug.
     */
    private String currentSlug = null;

    /**
     * Set to null by onRetainCustomNonConfigurationInstance. onDestroy reads that null as a sign
     * that the running task was handed over and must not be cancelled.
     */
    private Activity mActivity;
    private Context mContext;

    /**
     * Null on layouts without a details pane. In that case, selecting a post opens PostActivity.
     */
    private FrameLayout mDetailsFrame;
    private ListView mLv;

    /**
     * Background loads for the result list (mDao) and for a single post (mPostDao). Either may be
     * retained across recreation, and the post task takes priority.
     */
    private SearchListDAO mDao = null;
    private SearchPostDAO mPostDao = null;
    private PostListAdapter mAdapter = null;

    /**
     * Adapter position of the selected post, or -1 when none is selected.
     */
    private int mCurrentPost = -1;
    private ActionMode mMode = null;

    private uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher mPullToRefreshAttacher;

    /**
     * One-based page of results that populate may show. The list is capped at page size times this
     * value.
     */
    private int mCurrentPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBar.setDisplayShowTitleEnabled(true);
        mBar.setDisplayHomeAsUpEnabled(true);
        mBar.setHomeButtonEnabled(true);

        setContentView(R.layout.activity_search);

        mContext = this;
        mActivity = this;

        setTitle("Pesquisa");

        IntentFilter iff = new IntentFilter();
        iff.addAction(QuasaraMessages.INTENT_POST_LIST_SEARCH_STARTS);
        iff.addAction(QuasaraMessages.INTENT_POST_LIST_SEARCH_CONTINUES);
        iff.addAction(QuasaraMessages.INTENT_POST_LIST_SEARCH_ERROR);
        iff.addAction(QuasaraMessages.INTENT_POST_SEARCH_CANCEL);
        iff.addAction(QuasaraMessages.INTENT_POST_LIST_SEARCH_CANCEL);
        iff.addAction(QuasaraMessages.INTENT_POST_LIST_SEARCH_FINISH);
        iff.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver is registered here and unregistered in onDestroy. The failure of that call
        // is ignored if the receiver is already gone. Only senders holding the app's permission
        // reach it.
        registerReceiver(mReceiver, iff, Quasara.BROADCAST_PERMISSION, null);

        // Defaults are set first so that a bundle missing a key still leaves valid values.
        mQuery = "";
        mCurrentPage = 1;
        mCurrentPost = -1;

        mLv = (ListView)findViewById(android.R.id.list);
        mLv.setEmptyView((LinearLayout)findViewById(android.R.id.empty));
        mLv.setFastScrollEnabled(true);
        // Paging is driven by scrolling rather than by a button, and it uses the shared post count
        // to find the next page.
        mLv.setOnScrollListener(new EndlessScrollListener());
        mLv.setSmoothScrollbarEnabled(true);

        mPullToRefreshAttacher = new uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher(mActivity);
        mPullToRefreshAttacher.setRefreshableView(mLv, this);
        mPullToRefreshAttacher.setEnabled(NetUtil.isConnected(mContext));

        mDetailsFrame = (FrameLayout)findViewById(R.id.post_search_details);
        mLv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Long-press actions are wired only when there is no details pane or when handset mode is
        // forced. In that mode the pane is hidden and the screen behaves like the single-pane
        // layout.
        if(mDetailsFrame == null) { setLongClick(); }
        else {
            if(QuasaraPreferences.getInstance(mContext).forceHandset()) {
                mDetailsFrame.setVisibility(View.GONE);
                setLongClick();
            }
        }

        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey("query")) { mQuery = savedInstanceState.getString("query"); }

            if(savedInstanceState.containsKey("page")) { mCurrentPage = savedInstanceState.getInt("page", 1); }

            if(savedInstanceState.containsKey("post")) { mCurrentPost = savedInstanceState.getInt("post", -1); }

            if(savedInstanceState.containsKey("slug")) { currentSlug = savedInstanceState.getString("slug"); }

            // After a configuration change, the task retained by
            // onRetainCustomNonConfigurationInstance is reattached as whichever kind it is. The
            // broadcast then puts the screen back into its loading state.
            mDao = getLastCustomNonConfigurationInstance() instanceof SearchListDAO ? (SearchListDAO)getLastCustomNonConfigurationInstance() : null;
            if(mDao != null) { mDao.attach(mActivity); Intent intent = new Intent(QuasaraMessages.INTENT_POST_LIST_SEARCH_CONTINUES); sendBroadcast(intent); }
            else {
                // With no list task retained, a FINISH with result true makes the receiver rebuild
                // the list through populate from the restored query.
                Intent intent = new Intent(QuasaraMessages.INTENT_POST_LIST_SEARCH_FINISH);
                intent.putExtra("result", true);
                sendBroadcast(intent);

                mPostDao = getLastCustomNonConfigurationInstance() instanceof SearchPostDAO ? (SearchPostDAO)getLastCustomNonConfigurationInstance() : null;
                if(mPostDao != null) { mPostDao.attach(mActivity); sendBroadcast(new Intent(QuasaraMessages.INTENT_POST_SEARCH_CONTINUES)); }
            }
        }
        else {
            // Without saved state, the query and action come from the intent that launched the
            // activity.
            if(mQuery.equals("")) { handleIntent(getIntent()); }
            else {
                Intent intent = new Intent(QuasaraMessages.INTENT_POST_LIST_SEARCH_FINISH);
                intent.putExtra("result", true);
                sendBroadcast(intent);
            }
        }
    }

    /**
     * A long press checks the row and opens the contextual action mode for its post. Selection and
     * check are applied again in a posted Runnable so that they hold after the layout pass that
     * notifyDataSetChanged triggers.
     */
    private void setLongClick() {
        mLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                mLv.setSelection(position);
                mLv.setItemChecked(position, true);
                mAdapter.notifyDataSetChanged();
                mLv.post(new Runnable() {
                    public void run() {
                        mLv.setSelection(position);
                        mLv.setItemChecked(position, true);
                    }});
                startMode(mLv, position, mAdapter.getItem(position));
                return true;
            }
        });
    }

    /**
     * The mode is kept so that finishMode can close it later from showDetails or from the action
     * callback.
     */
    public void startMode(ListView lv, final int position, final Post post) {
        mMode = startActionMode(new ContextMenuActionMode(lv, position, post));
    }

    /**
     * Does nothing if no action mode has been started, because the NullPointerException from the
     * null mMode is caught.
     */
    public void finishMode() {
        try {
            mMode.finish();
        } catch(NullPointerException e) { }
    }

    /**
     * When a post was selected, the adapter is rebuilt from the shared post list. Because onResume
     * runs on the UI thread, populate's runOnUiThread runs at once, so mAdapter is set before
     * notifyDataSetChanged.
     */
    public void onResume() {
        super.onResume();

        try {
            if(mCurrentPost != -1) {
                mAdapter = null;
                populate(mCurrentPost);
                mAdapter.notifyDataSetChanged();
                mLv.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs 500 ms later, once the new adapter has been laid out. For a
                        // selected post at 5, it selects and scrolls to row 4.
                        mLv.setSelection(mCurrentPost - 1);
                        mLv.smoothScrollToPosition(mCurrentPost - 1);
                    }
                }, 500);
            }
        } catch(NullPointerException e) { }
    }

    // Loads the next page of results once the list is scrolled to its end.
    private class EndlessScrollListener implements AbsListView.OnScrollListener {
        /**
         * Starts true so that early scroll events cannot fire a fetch. It is reset once the last
         * row is one position short of visible. For example, with 20 rows, showing rows 0 to 18
         * gives 0 + 19 = 19, which is total minus 1.
         */
        private boolean loading = true;

        public EndlessScrollListener() { }

        public void onScroll(AbsListView view,
                             int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (loading) {
                if (firstVisibleItem + visibleItemCount == totalItemCount - 1) {
                    loading = false;
                }
            }

            else if (!loading && (firstVisibleItem + visibleItemCount == totalItemCount) && mPostDao == null) {
                // Fetches only when the post count is an exact multiple of the page size, because
                // a short page means no more results. With a page size of 10, 20 posts request
                // page 3, 25 posts request nothing, and 0 posts request page 1. The mPostDao check
                // above blocks paging while a single post is loading.
                if(Quasara.getInstance().getPosts().size()%QuasaraPreferences.getInstance(mContext).
                        getDefaultPostListCount() == 0) {
                    mCurrentPage = Quasara.getInstance().getPosts().size()/QuasaraPreferences.getInstance(mContext).
                            getDefaultPostListCount() + 1;
                    if(NetUtil.isConnected(mContext)) {
                        getPosts(mCurrentPage);
                        loading = true;
                    }
                    else { loading = true; populate(mCurrentPost); }
                }
            }
        }

        public void onScrollStateChanged(AbsListView view, int scrollState) { }
    }

    /**
     * All post-related items start hidden and are shown by setPostDetails once a post is
     * displayed. The fields are taken by position, so getItem(0) is "Favoritos" and the submenu
     * indexes follow the order of the add calls. Reordering the adds breaks this mapping. The
     * search item is not stored and stays visible.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("Favoritos").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add("Pesquisar Artigos").setIcon(R.drawable.ic_menu_search).
                setOnMenuItemClickListener(new com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(com.actionbarsherlock.view.MenuItem item) {
                        // Returning false leaves the click unconsumed, so onOptionsItemSelected
                        // also receives it, where it matches nothing.
                        onSearchRequested();
                        return false;
                    }
                }).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        SubMenu subMenu1 = menu.addSubMenu("Menu");
        subMenu1.add("Comentários").setIcon(R.drawable.ic_menu_start_conversation).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        subMenu1.add("Galeria Fotográfica").setIcon(R.drawable.ic_menu_gallery).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        subMenu1.add("Vídeos (Youtube)").setIcon(R.drawable.ic_menu_slideshow).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        subMenu1.add("Partilhar").setIcon(R.drawable.ic_menu_share).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        subMenu1.add("Ver no site").setIcon(R.drawable.ic_menu_website).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        MenuItem subMenu1Item = subMenu1.getItem();
        subMenu1Item.setIcon(R.drawable.abs__ic_menu_moreoverflow_holo_dark);
        subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // mListOptOnline is the overflow submenu item itself, so hiding it hides the whole
        // submenu.
        mListOptOnline = subMenu1Item; mListOptOnline.setVisible(false);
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

    /**
     * Writes the four keys that onCreate reads back when the activity is recreated.
     */
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("query", mQuery);
        outState.putString("slug", currentSlug);
        outState.putInt("page", mCurrentPage);
        outState.putInt("post", mCurrentPost);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // handleIntent reads the query only when mQuery is empty, so it is cleared to take the new
        // intent's query instead of keeping the old one.
        mQuery = "";
        handleIntent(intent);
    }

    /**
     * A view intent has its data URI forwarded to PostActivity, and this screen then closes.
     * Actions other than view and search are ignored.
     */
    private void handleIntent(Intent intent) {
        // Dropping the adapter makes onLoadingStarts show the spinner and makes populate build a
        // new adapter for the new results.
        if(mAdapter != null) { mAdapter = null; }

        if(Intent.ACTION_VIEW.equals(intent.getAction())) {
            Intent wordIntent = new Intent(this, PostActivity.class);
            wordIntent.setData(intent.getData());
            startActivity(wordIntent);
            onBackPressed();
        }
        else if(Intent.ACTION_SEARCH.equals(intent.getAction())) {
            if(mQuery.equals("")) { mQuery = intent.getStringExtra("query"); }
            // A new search cancels any running post load, clears the selection and the shared post
            // list, and then starts fetching from page 1.
            sendBroadcast(new Intent(QuasaraMessages.INTENT_POST_SEARCH_CANCEL));
            mCurrentPage = 1;
            mCurrentPost = -1;
            currentSlug = null;
            hideOpts();
            Quasara.getInstance().startPosts();
            getPosts(mCurrentPage);
        }
    }

    private void getPosts(int page) {
        // Spaces become '+' so the text can follow search= in the URL. For example, "foo bar"
        // becomes "foo+bar". The stored mQuery keeps this form, so populate also passes the '+'
        // version to the provider.
        mQuery = mQuery.replaceAll(" ", "+");
        // Each call cancels the previous task and replaces mDao with a new one. The
        // task receives mCurrentPost so it can pass the selection back through the "curr" extra of
        // its result broadcast.
        if(mDao != null) { mDao.cancel(true); }
        mDao = new SearchListDAO(mCurrentPost, mActivity, FEED_URL, mQuery, page);
        mDao.execute();
    }

    /**
     * When mActivity is null, a task was handed to the next instance and is left running.
     * Otherwise both tasks are cancelled so they cannot report to a dead activity.
     */
    protected void onDestroy() {
        if(mActivity != null) {
            if (mDao != null) {
                mDao.cancel(true);
                mDao = null;
            }

            if(mPostDao != null) {
                mPostDao.cancel(true);
                mPostDao = null;
            }
        }

        try { unregisterReceiver(mReceiver); } catch(Exception e) { }
        super.onDestroy();
    }

    /**
     * Records the slug of the shown post so that it is saved with the instance state.
     */
    public void setSlug(String slug) {
        currentSlug = slug;
    }

    // Hands the running task over to the activity recreated after a configuration change.
    public Object onRetainCustomNonConfigurationInstance() {
        // Returns the post task when there is one, otherwise the list task, which may be null.
        // onCreate tells them apart with instanceof.
        Object o = null;

        if(mPostDao != null) {
            try { mPostDao.detach(); mActivity = null; o = mPostDao; }
            catch(NullPointerException e) { }
        }
        else {
            try {
                if (mDao != null) { mDao.detach(); }
                mActivity = null;
                o = mDao;
            } catch(NullPointerException e) {}
        }

        return o;
    }

    @Override
    public void onBackPressed() {
        // Clears the transition animation before finishing. finish is called explicitly before the
        // default back handling.
        overridePendingTransition(0, 0);
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

        // The back key is routed to onBackPressed but reported as not handled, because result
        // stays false.
        if (keyCode == KeyEvent.KEYCODE_BACK) { onBackPressed(); }
        else { result = super.onKeyDown(keyCode, event); }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home/up item is handled here, and it acts like back.
        switch(item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return false;
    }

    /**
     * Runs on the UI thread and clears mDao, since a list result has arrived. Each provider row's
     * "guid" column is used as a slug, escaped with sqlEscapeString, and looked up in the local
     * database, whose post is appended to the shared list. The database is opened and closed for
     * every row. A null cursor throws and is caught, which leaves the list unchanged.
     */
    private void populate(final int curr) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDao = null;

                Cursor cursor = managedQuery(SearchProvider.CONTENT_URI, null, null, new String[] {mQuery}, null);

                try {
                    QuasaraDatabase database = new QuasaraDatabase(mContext);
                    cursor.moveToFirst();
                    do {
                        database.openToRead();
                        String slug = cursor.getString(cursor.getColumnIndex("guid"));
                        Post _post = database.getPost("slug = " + DatabaseUtils.sqlEscapeString(slug));
                        database.close();
                        Quasara.getInstance().addPost(_post);
                    }
                    // Stops when the rows run out or the shared list reaches page size times
                    // mCurrentPage. For example, a page size of 10 on page 2 allows up to 20
                    // posts.
                    while (cursor.moveToNext() && Quasara.getInstance().getPosts().size() < QuasaraPreferences.getInstance(mContext).
                            getDefaultPostListCount()*mCurrentPage);
                }
                catch(NullPointerException e) { }

                // The adapter is created once over the shared post list and wrapped in the
                // swing-in animation adapter. Later calls only notify it of new items.
                if(mAdapter == null) {
                    mAdapter = new PostListAdapter(mContext, Quasara.getInstance().getPosts());
                    SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(mAdapter);
                    swingBottomInAnimationAdapter.setAbsListView(mLv);
                    mLv.setAdapter(swingBottomInAnimationAdapter);
                }

                mAdapter.notifyDataSetChanged();

                // The click listener is set again on every populate. Clicks go to showDetails,
                // which chooses between the pane and PostActivity.
                mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        showDetails(position);
                    }
                });

                // In two-pane mode the first post is selected automatically when there is no
                // selection. If the selection changed while the task ran (curr differs),
                // mCurrentPost is reset to -1 so that the check in showDetails passes and the pane
                // reloads. Otherwise only the menu is refreshed for the current post.
                if(mDetailsFrame != null && !QuasaraPreferences.getInstance(mContext).forceHandset()) {
                    if(mCurrentPost == -1) { showDetails(0); }
                    else {
                        if(curr != mCurrentPost) {
                            int current = mCurrentPost;
                            mCurrentPost = -1;
                            showDetails(current);
                        }
                        else { setPostDetails(mAdapter.getItem(mCurrentPost)); }
                    }
                }
            }
        });
    }

    /**
     * Swaps the spinner for the list only on the first result, while mAdapter is null. After that,
     * loads keep the list visible and only the pull-to-refresh bar shows progress.
     */
    private void onLoadingFinish(boolean result, final int curr) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mAdapter == null) {
                    mLv.setVisibility(View.VISIBLE);
                    ((LinearLayout)findViewById(R.id.loading)).setVisibility(View.GONE);
                }
                populate(curr);
            }
        });
    }

    /**
     * Same as onLoadingFinish, but it first shows the error text in a toast. Posts already stored
     * are still listed.
     */
    private void onLoadingError(final String error, final int curr) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Quasara.getInstance().showToast(mContext, error, Toast.LENGTH_SHORT);
                if(mAdapter == null) {
                    mLv.setVisibility(View.VISIBLE);
                    ((LinearLayout)findViewById(R.id.loading)).setVisibility(View.GONE);
                }
                populate(curr);
            }
        });
    }

    /**
     * Hides the list behind the loading view only before the first adapter exists.
     */
    private void onLoadingStarts() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mAdapter == null) {
                    mLv.setVisibility(View.GONE);
                    ((LinearLayout)findViewById(R.id.loading)).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Action mode bound to one row and its post. Clicks are matched by title string, so the titles
     * added in onCreateActionMode must match those compared in onActionItemClicked. The mode
     * always finishes after a click, and closing it unchecks the row.
     */
    private final class ContextMenuActionMode implements ActionMode.Callback {
        private ListView mLv;
        private int mPosition;
        private Post mPost;

        public ContextMenuActionMode(ListView lv, int position, Post post) {
            mLv = lv;
            mPosition = position;
            mPost = post;
        }

        @Override
        public boolean onCreateActionMode(com.actionbarsherlock.view.ActionMode mode, com.actionbarsherlock.view.Menu menu) {
            menu.add("Marcar com estrela").setIcon(mPost.isFavorite() ? R.drawable.star_big_on : R.drawable.star_big_off).
                    setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            // The site and share items are added only while connected.
            if(NetUtil.isConnected(mContext)) {
                menu.add("Ver no site").setIcon(R.drawable.ic_menu_website).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if(NetUtil.isConnected(mContext)) {
                menu.add("Partilhar").setIcon(R.drawable.ic_menu_share).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            return true;
        }

        @Override
        public boolean onPrepareActionMode(com.actionbarsherlock.view.ActionMode mode, com.actionbarsherlock.view.Menu menu) {
            // Returning false reports that the menu was not changed during prepare.
            return false;
        }

        @Override
        public boolean onActionItemClicked(com.actionbarsherlock.view.ActionMode actionMode, com.actionbarsherlock.view.MenuItem item) {
            if(item.getTitle().toString().equals("Marcar com estrela")) {
                // The favourite flag is toggled on the in-memory post first and then written to
                // the database, so the list and the stored value agree.
                mPost.setFavorite(!mPost.isFavorite());
                QuasaraDatabase database = new QuasaraDatabase(mContext);
                database.openToWrite();
                database.setPostFavorite(mPost.getId(), mPost.isFavorite());
                database.close();
                item.setIcon(mPost.isFavorite() ? R.drawable.star_big_on : R.drawable.star_big_off);
                Quasara.getInstance().showToast(mContext, mPost.isFavorite() ? "Artigo adicionada aos favoritos" : "Artigo removida dos favoritos", Toast.LENGTH_SHORT);
            }
            else if (item.getTitle().toString().equals("Partilhar")) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TITLE, mPost.getTitle());
                // The shared text is an HTML anchor that wraps the post title in a link to its
                // URL.
                share.putExtra(Intent.EXTRA_TEXT, "<a href=\"" + mPost.getUrl() + "\">" + mPost.getTitle() + "</a>");
                share.putExtra(Intent.EXTRA_SUBJECT, mPost.getTitle());
                startActivity(Intent.createChooser(share, "Partilhar Artigo via..."));
            }
            else if (item.getTitle().toString().equals("Ver no site")) {
                String url = mPost.getUrl().replace(".sapo.pt", ".com");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }

            finishMode();
            return true;
        }

        @Override
        public void onDestroyActionMode(com.actionbarsherlock.view.ActionMode mode) {
            mLv.setItemChecked(mPosition, false);
        }
    }

    /**
     * Single-pane mode launches PostActivity with the post URL, without animation, and closes any
     * action mode. Two-pane mode reloads the pane only when a different row is chosen, so tapping
     * the selected row again does nothing. In both modes mCurrentPost ends as the chosen position,
     * and any exception in the pane update is caught.
     */
    private void showDetails(final int current) {
            if(mDetailsFrame == null || QuasaraPreferences.getInstance(mContext).forceHandset()) {
                finishMode();
                Intent i = new Intent(mContext, PostActivity.class);
                i.setData(Uri.parse(mAdapter.getItem(current).getUrl()));
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                overridePendingTransition(0, 0);
                startActivity(i);
            } else {
                FragmentTransaction tr;
                FragmentManager fm;
                SearchPostFragment fragment;

                mDao = null;

                try {
                    if (mCurrentPost != current) {
                        mLv.setSelection(current);
                        mLv.setItemChecked(current, true);
                        mLv.smoothScrollToPosition(current);

                        mAdapter.notifyDataSetChanged();

                        // Selection, check and scroll are repeated after the layout pass caused by
                        // notifyDataSetChanged.
                        mLv.post(new Runnable() {
                            public void run() {
                                mLv.setSelection(current);
                                mLv.setItemChecked(current, true);
                                mLv.smoothScrollToPosition(current);
                            }
                        });

                        mDetailsFrame.setVisibility(View.VISIBLE);

                        currentSlug = mAdapter.getItem(current).getSlug();
                        // The menu stays hidden until the post's data arrives and setPostDetails
                        // shows the items that apply to it.
                        hideOpts();
                        fragment = SearchPostFragment.newInstance(mAdapter.getItem(current).getSlug());
                        fm = getSupportFragmentManager();
                        tr = fm.beginTransaction();
                        // Fragments are tagged with the post slug. Either way the new one replaces
                        // the one in the container, so the pane never holds two fragments.
                        if(fm.findFragmentByTag(mAdapter.getItem(current).getSlug()) == null) {
                            tr.replace(R.id.post_search_details, fragment, mAdapter.getItem(current).getSlug());
                        }
                        else { tr.replace(R.id.post_search_details, fragment, mAdapter.getItem(current).getSlug()); }
                        tr.commit();
                    }
                } catch (Exception e) {}
            }
        mCurrentPost = current;
    }

    /**
     * A running list task is cancelled, and a FINISH with result false is broadcast so that the
     * receiver lists what is stored and stops the refresh bar. The single-post task then starts.
     * While it runs, the scroll listener fetches no pages.
     */
    public void startLoadPost(String slug) {
        if(mDao != null) {
            mDao.cancel(true);
            mDao = null;
            Intent intent = new Intent(QuasaraMessages.INTENT_POST_LIST_SEARCH_FINISH);
            intent.putExtra("result", false);
            mContext.sendBroadcast(intent);
        }

        mPostDao = new SearchPostDAO(mActivity, slug);
        mPostDao.execute();
    }

    /**
     * These fields are null until onCreateOptionsMenu runs, which is why hideOpts catches
     * NullPointerException.
     */
    public MenuItem mFavoriteMenuItem;
    public MenuItem mCommentsMenuItem;
    public MenuItem mSiteMenuItem;
    public MenuItem mGalleryMenuItem;
    public MenuItem mMoviesMenuItem;
    public MenuItem mShareMenuItem;

    public MenuItem mListOptOnline;

    /**
     * Hides every post-related item. If the menu is not built yet, the first call throws and the
     * catch skips the rest, since all the fields are null.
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
        } catch(NullPointerException e) {}
    }

    /**
     * Clearing mPostDao marks the post load as done and lets the scroll listener page again.
     * Favourites are shown for any post, while the other items need a connection. The gallery also
     * needs at least one image and the videos at least one link. Each listener captures this post,
     * so it acts on the post shown when it was set.
     */
    public void setPostDetails(final Post post) {
        mPostDao = null;
        hideOpts();

        mFavoriteMenuItem.setVisible(post != null);
        mCommentsMenuItem.setVisible(NetUtil.isConnected(mContext) && post != null);
        mGalleryMenuItem.setVisible(NetUtil.isConnected(mContext) && post != null && post.getGallery().length > 0);
        mMoviesMenuItem.setVisible(NetUtil.isConnected(mContext) && post != null && post.getLinks().size() > 0);
        mShareMenuItem.setVisible(NetUtil.isConnected(mContext) && post != null);
        mSiteMenuItem.setVisible(NetUtil.isConnected(mContext) && post != null);
        mListOptOnline.setVisible(NetUtil.isConnected(mContext) && post != null);

        // Toggles the flag in memory, stores it, and swaps the star icon. This mirrors the action
        // in the long-press mode.
        mFavoriteMenuItem.setOnMenuItemClickListener(new com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(com.actionbarsherlock.view.MenuItem item) {
                post.setFavorite(!post.isFavorite());
                QuasaraDatabase database = new QuasaraDatabase(mContext);
                database.openToWrite();
                database.setPostFavorite(post.getId(), post.isFavorite());
                database.close();
                item.setIcon(post.isFavorite() ? R.drawable.star_big_on : R.drawable.star_big_off);
                Quasara.getInstance().showToast(mContext, post.isFavorite() ? "Artigo adicionada aos favoritos" : "Artigo removida dos favoritos", Toast.LENGTH_SHORT);
                return false;
            }
        }).setIcon(post.isFavorite() ? R.drawable.star_big_on : R.drawable.star_big_off);

        mCommentsMenuItem.setOnMenuItemClickListener(new com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(com.actionbarsherlock.view.MenuItem item) {
                Intent i = new Intent(mContext, CommentsActivity.class);
                i.putExtra("id", post.getId());
                i.putExtra("title", post.getTitle());
                i.putExtra("slug", post.getSlug());
                // CLEAR_TOP with SINGLE_TOP brings an existing CommentsActivity forward and
                // delivers the intent to it instead of stacking a second copy.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                overridePendingTransition(0, 0);
                startActivity(i);
                return false;
            }
        });

        mShareMenuItem.setOnMenuItemClickListener(new com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(com.actionbarsherlock.view.MenuItem item) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TITLE, post.getTitle());
                share.putExtra(Intent.EXTRA_TEXT, "<a href=\"" + post.getUrl() + "\">" + post.getTitle() + "</a>");
                share.putExtra(Intent.EXTRA_SUBJECT, post.getTitle());
                startActivity(Intent.createChooser(share, "Partilhar Artigo via..."));
                return false;
            }
        });

        mSiteMenuItem.setOnMenuItemClickListener(new com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(com.actionbarsherlock.view.MenuItem item) {
                String url = post.getUrl().replace(".sapo.pt", ".com");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return false;
            }
        });

        mGalleryMenuItem.setOnMenuItemClickListener(new com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(com.actionbarsherlock.view.MenuItem item) {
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

        mMoviesMenuItem.setOnMenuItemClickListener(new com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(com.actionbarsherlock.view.MenuItem item) {
                // The videos screen receives only id and title, while comments and gallery also
                // get the slug.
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
     * Lets other code mark the post load as finished, which re-enables paging in the scroll
     * listener.
     */
    public void setPostDAONull() {
        mPostDao = null;
    }

    /**
     * Re-fetches page 1 with the current query. It does not reset mCurrentPage or the shared post
     * list.
     */
    @Override
    public void onRefreshStarted(View view) {
        getPosts(1);
    }
}
