/*
 * Runs the app's main screen: a sliding actions drawer whose entries open other activities or swap
 * the list fragment in the content area, plus an action bar menu whose post options are shown by
 * setPostDetails and hidden by hideOpts. Loads run as one of four DAO tasks held in fields and
 * started by the startRefresh methods or startLoadPost. On a configuration change,
 * onRetainCustomNonConfigurationInstance passes at most one running task to the next instance, and
 * onCreate reattaches it and broadcasts that its load continues. updateContent is the only path
 * that changes the shown list, and it cancels every task when it creates a new fragment.
 */
package com.quasara.android.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.quasara.android.Quasara;
import com.quasara.android.QuasaraActivity;
import com.quasara.android.QuasaraMessages;
import com.quasara.android.QuasaraPreferences;
import com.quasara.android.R;
import com.quasara.android.adapters.ActionsAdapter;
import com.quasara.android.dao.AuthorListDAO;
import com.quasara.android.dao.CategoryListDAO;
import com.quasara.android.dao.PostDAO;
import com.quasara.android.dao.PostListDAO;
import com.quasara.android.data.QuasaraDatabase;
import com.quasara.android.data.entities.Post;
import com.quasara.android.fragments.AuthorListFragment;
import com.quasara.android.fragments.CategoryListFragment;
import com.quasara.android.fragments.FavoriteListFragment;
import com.quasara.android.fragments.MainListFragment;
import com.quasara.android.fragments.SecundaryListFragment;
import com.quasara.android.util.NetUtil;
import com.quasara.android.widget.QuasaraWidget;

import shared.ui.actionscontentview.ActionsContentView;

public class MainActivity extends QuasaraActivity {
	
	/**
	 * Bundle keys for the shown list's URI and fragment tag, written in onSaveInstanceState and
	 * read back in onCreate.
	 */
	private static final String STATE_FRAGMENT_TAG = "state:fragment_tag";
	private static final String STATE_URI = "state:uri";
	
	/**
	 * Set to this activity in onCreate and to null in onRetainCustomNonConfigurationInstance once
	 * a task is handed over; onDestroy checks it to tell whether tasks must be cancelled.
	 */
	private Activity mActivity;
	private Context mContext;
	/**
	 * Created during construction on the main thread, so runnables posted to it run on the UI
	 * thread; onDestroy sets it to null.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * At most one of these four tasks is handed to the next instance on a configuration change;
	 * onRetainCustomNonConfigurationInstance picks the post task first, then the post list,
	 * categories and authors.
	 */
	private PostListDAO mDao = null;
	private PostDAO mPostDao = null;
	private CategoryListDAO mCategoryDao = null;
	private AuthorListDAO mAuthorDao = null;
	
	private ActionsContentView viewActionsContentView;
	
	/**
	 * Time of the last back press that showed the quit toast; 0 means none yet, so the first press
	 * always shows the toast.
	 */
	private long mTimeout = 0;
	private Toast mMessage = null;
	
	/**
	 * Null until the first updateContent call, which uses that to choose add over replace.
	 */
	private String currentContentFragmentTag = null;
	
	/**
	 * Slug of the open post, set through setSlug; setPostDetails shows no post options while it is
	 * null.
	 */
	private String currentPost = null;
	
	/**
	 * Starts on the main list and is only ever set to a URI that updateContent recognises, so it
	 * is never null when saved.
	 */
	private Uri currentUri = MainListFragment.MAIN_LIST_URI;
	
	/**
	 * Filled in onCreateOptionsMenu, so they stay null until the menu has been built; hideOpts
	 * catches the NullPointerException that gives before then.
	 */
	public MenuItem mGalleryMenuItem;
	public MenuItem mMoviesMenuItem;
	public MenuItem mFavoriteMenuItem;
	public MenuItem mCommentsMenuItem;
	public MenuItem mSiteMenuItem;
	public MenuItem mShareMenuItem;
	public MenuItem mListOptOnline;
	
	private ActionMode mMode = null;
	
	private uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher mPullToRefreshAttacher;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.mContext = this;
        this.mActivity = this;
        
        // Counts launches by adding one to the stored start count each time the activity is
        // created, including re-creation after rotation.
        QuasaraPreferences.getInstance(mContext).setStartCount(QuasaraPreferences.getInstance(mContext).getStartCount() + 1);
        
        final float density = getResources().getDisplayMetrics().density;
        // Both widths are scaled by screen density and truncated separately; at density 1.5 this
        // is 150 and the drawer spacing below is 264 + 150 = 414 px.
        final int additionalSpacingWidth = (int) (100 * density);
        // set up the sliding actions view
        viewActionsContentView = (ActionsContentView) findViewById(R.id.actionsContentView);
        viewActionsContentView.setSwipingType(1);
        viewActionsContentView.setSpacingType(1);
        final int width = (int) (176 * density) + additionalSpacingWidth;
        viewActionsContentView.setSpacingWidth(width);
        final ListView viewActionsList = (ListView) findViewById(R.id.actions);
        final ActionsAdapter actionsAdapter = new ActionsAdapter(mContext);
        viewActionsList.setAdapter(actionsAdapter);
        viewActionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Each drawer row maps to a URI; special URIs open other screens, and any other
                // URI falls through to updateContent.
                final Uri uri = actionsAdapter.getItem(position);
                if (PreferencesActivity.PREFERENCES_URI.equals(uri)) {
    				final Intent i = new Intent(mContext, PreferencesActivity.class);
    				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    				// The preferences screen is opened for request code 2, so onActivityResult
    				// calls restartActivity when it returns.
    				overridePendingTransition(0,0);
    				startActivityForResult(i, 2);
                } else if (new Uri.Builder().scheme("quasara").authority("share").build().equals(uri)) {
                	// Closes the drawer first if it is open, so the content is showing when the
                	// user comes back from the chooser.
                	if(viewActionsContentView.isActionsShown()) {
                		viewActionsContentView.showContent();
                	}
                    final Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_TITLE, "Quasara Android");
                    share.putExtra(Intent.EXTRA_TEXT, "<a href=\"https://play.google.com/store/apps/details?id=com.quasara.android\">Experimente já a aplicação Quasara para Android</a>");
                    share.putExtra(Intent.EXTRA_SUBJECT, "Quasara Android");
                    startActivity(Intent.createChooser(share, "Partilhar aplicação via..."));
                } else if (new Uri.Builder().scheme("quasara").authority("comment").build().equals(uri)) {
                	// Only opens the store page when a connection is present; otherwise a toast
                	// reports that there is no Internet and the drawer stays as it is.
                	if(NetUtil.isConnected(mContext)) {
                		if(viewActionsContentView.isActionsShown()) {
                    		viewActionsContentView.showContent();
                    	}
                		final Intent intent = new Intent(Intent.ACTION_VIEW);
                		intent.setData(Uri.parse("market://details?id=com.quasara.android"));
                    	startActivity(intent);
                	} else {
                		Quasara.getInstance().showToast(mContext, "Não está ligado à Internet!", Toast.LENGTH_SHORT);
                	}
                } else if (new Uri.Builder().scheme("quasara").authority("quasara").build().equals(uri)) {
                	if(NetUtil.isConnected(mContext)) {
                		if(viewActionsContentView.isActionsShown()) {
                    		viewActionsContentView.showContent();
                    	}
                		final Intent intent = new Intent(Intent.ACTION_VIEW);
                		intent.setData(Uri.parse("http://www.quasara.com"));
                    	startActivity(intent);
                	} else {
                		Quasara.getInstance().showToast(mContext, "Não está ligado à Internet!", Toast.LENGTH_SHORT);
                	}
                } else if (new Uri.Builder().scheme("quasara").authority("about").build().equals(uri)) {
                	// When the drawer had to be closed, the screen starts 500 ms later; with the
                	// drawer already closed the delay is 0 and it starts at once.
                	long delay = 0;
					if (viewActionsContentView.isActionsShown()) {
						viewActionsContentView.showContent();
						delay = 500;
					}
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							final Intent i = new Intent(mContext, AboutActivity.class);
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							overridePendingTransition(0,0);
							startActivity(i);
						}
					}, delay);
                } else if (new Uri.Builder().scheme("quasara").authority("tutorial").build().equals(uri)) {
                	long delay = 0;
					if (viewActionsContentView.isActionsShown()) {
						viewActionsContentView.showContent();
						delay = 500;
					}
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							final Intent i = new Intent(mContext, TutorialActivity.class);
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							overridePendingTransition(0,0);
							startActivity(i);
						}
					}, delay);
                } else {
    				// Swaps to the chosen list before revealing the content; a URI that
    				// updateContent does not know leaves the list unchanged but still closes the
    				// drawer.
    				updateContent(uri);
    				viewActionsContentView.showContent();
                }
            }
        });
        // restore state
        if (savedInstanceState != null) {
        	// get last update ui
            currentUri = Uri.parse(savedInstanceState.getString(STATE_URI));
            // get current fragment
            currentContentFragmentTag = savedInstanceState.getString(STATE_FRAGMENT_TAG);
            // get current flag slug
            currentPost = savedInstanceState.getString("post");
            // A saved post slug does not tell which DAO was retained: a list may be loading while a
            // post is open. The retained task's own type decides.
            if(!(getLastCustomNonConfigurationInstance() instanceof PostDAO)) {
            	// A retained instance is only one task, so each type is tried in turn, and a task
            	// is only taken by the field of its own type.
            	mDao = getLastCustomNonConfigurationInstance() instanceof PostListDAO ? (PostListDAO) getLastCustomNonConfigurationInstance() : null;
            	// Only one of the three list fields can end up non-null, since the retained object
            	// has a single type; its attach is given the new activity, and the broadcast lets
            	// the matching list know the load is still running.
            	if(mDao != null) {
            		mDao.attach(mActivity);
     	    		Intent in = new Intent(QuasaraMessages.INTENT_POST_LIST_LOAD_CONTINUES);
     	    		sendBroadcast(in);
            	} else {
            		mCategoryDao = getLastCustomNonConfigurationInstance() instanceof CategoryListDAO ? (CategoryListDAO) getLastCustomNonConfigurationInstance() : null;
            		if(mCategoryDao != null) {
            			mCategoryDao.attach(mActivity);
         	    		Intent in = new Intent(QuasaraMessages.INTENT_CATEGORY_LIST_LOAD_CONTINUES);
         	    		sendBroadcast(in);
            		} else {
            			mAuthorDao = getLastCustomNonConfigurationInstance() instanceof AuthorListDAO ? (AuthorListDAO) getLastCustomNonConfigurationInstance() : null;
            			if(mAuthorDao != null) {
            				mAuthorDao.attach(mActivity);
             	    		Intent in = new Intent(QuasaraMessages.INTENT_AUTHOR_LIST_LOAD_CONTINUES);
             	    		sendBroadcast(in);
            			}
            		}
            	}
            } else {
            	// The instanceof check above ensures this cast succeeds; the null check still
            	// matters because nothing may have been retained.
            	mPostDao = (PostDAO) getLastCustomNonConfigurationInstance();
            	if(mPostDao != null) {
            		mPostDao.attach(mActivity);
     	    		Intent in = new Intent(QuasaraMessages.INTENT_POST_LOAD_CONTINUES);
     	    		sendBroadcast(in);
            	}
            }
        }
        // hide post options
        hideOpts();
        // set content view
        updateContent(currentUri);
        // On a run where the started flag is not yet set, the tutorial opens for request code 3,
        // and onActivityResult then chains to the preferences screen.
        if(!QuasaraPreferences.getInstance(mContext).isStarted()) {
        	Intent i = new Intent(mContext, TutorialActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			overridePendingTransition(0,0);
			startActivityForResult(i, 3);
        } else {
        	// Shows the drawer once, 150 ms after creation, the first time the app runs after the
        	// tutorial, so the user sees it exists.
        	if(!QuasaraPreferences.getInstance(mContext).isToggled()) {
    	        QuasaraPreferences.getInstance(mContext).setToggled();
    	        new Handler().postDelayed(new Runnable() {
    				@Override
    				public void run() {
    					viewActionsContentView.showActions();
    				}
    			}, 150);
        	}
        }
        // Opening this screen resets the unread count to zero and refreshes the home-screen
        // widgets so they show it.
        QuasaraPreferences.getInstance(mContext).setUnread(0);
		QuasaraWidget.updateMyWidgets(mContext, null);
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Added first, so menu.getItem(0) below returns this item as mFavoriteMenuItem.
	    final MenuItem favItem = menu.add("Favoritos");
	    favItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    final MenuItem searchItem = menu.add("Pesquisar Artigos");
	    searchItem.setIcon(R.drawable.ic_menu_search);
	    searchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Returns false so the click is not marked as handled here and normal menu
				// processing goes on.
				onSearchRequested();
				return false;
			}
		});
	    searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    // The submenu items are looked up by index below (0 comments, 1 gallery, 2 videos, 3
	    // share, 4 site), so the order of these adds must match those indexes.
	    SubMenu subMenu1 = menu.addSubMenu("Menu");
	    final MenuItem postSubMenuItem1 = subMenu1.add("Comentários");
	    postSubMenuItem1.setIcon(R.drawable.ic_menu_start_conversation);
	    postSubMenuItem1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    final MenuItem postSubMenuItem2 = subMenu1.add("Galeria Fotográfica");
	    postSubMenuItem2.setIcon(R.drawable.ic_menu_gallery);
	    postSubMenuItem2.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	    final MenuItem postSubMenuItem3 = subMenu1.add("Vídeos (Youtube)");
	    postSubMenuItem3.setIcon(R.drawable.ic_menu_slideshow);
	    postSubMenuItem3.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	    final MenuItem postSubMenuItem4 = subMenu1.add("Partilhar");
	    postSubMenuItem4.setIcon(R.drawable.ic_menu_share);
	    postSubMenuItem4.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	    final MenuItem postSubMenuItem5 = subMenu1.add("Ver no site");
	    postSubMenuItem5.setIcon(R.drawable.ic_menu_website);
	    postSubMenuItem5.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	    // The submenu's own action bar item is kept as mListOptOnline, so hiding it hides the
	    // whole overflow of post options.
	    MenuItem subMenu1Item = subMenu1.getItem();
	    subMenu1Item.setIcon(R.drawable.abs__ic_menu_moreoverflow_holo_dark);
	    subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    mListOptOnline = subMenu1Item;
	    // Every item starts hidden; only setPostDetails makes any of them visible.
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
    protected void onResume() {
    	super.onResume();
    	// hideOpts already catches the NullPointerException itself, so this catch is a second
    	// guard around it.
    	try {
    		hideOpts();
    	} catch(NullPointerException e) {
    		
    	}
    	try {
    		// Clears every notification this app has posted whenever the main screen comes to the
    		// front.
    		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	    	nm.cancelAll();
    	} catch(NullPointerException e) {
    		
    	}
    }
    
    @Override
	protected void onSaveInstanceState(Bundle outState) {
        // currentUri is never null, since it starts on the main list and updateContent only
        // assigns a URI it recognised.
        outState.putString(STATE_URI, currentUri.toString());
        outState.putString(STATE_FRAGMENT_TAG, currentContentFragmentTag);
        // A null slug is stored when no post is open.
        outState.putString("post", currentPost);
        super.onSaveInstanceState(outState);
    }
	
	@Override
	public void onBackPressed() {
		if (viewActionsContentView.isActionsShown()) {
			viewActionsContentView.showContent();
		} else {
			// Two back presses within 4 seconds quit; for example, a first press at 10000 ms shows
			// the toast and stores 10000, and a press at 12000 passes the test 10000 < 8000 as
			// false, so it finishes, while a press at 15000 would show the toast again.
			if(mTimeout < System.currentTimeMillis() - 4000) {
				mMessage = Quasara.getInstance().getToast(mContext, getString(R.string.repeat_quit), Toast.LENGTH_SHORT);
				mMessage.show();
				mTimeout = System.currentTimeMillis();
			} else {
				// The pending quit toast is cancelled so it does not stay on screen after the
				// activity has closed.
				if(mMessage != null) {
					mMessage.cancel();
				}
				finish();
				super.onBackPressed();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// check if menu key was pressed and show or hide animated actions view
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The hardware menu key toggles the drawer instead of opening the options menu, and
			// the key is consumed.
			if (viewActionsContentView.isContentShown()) {
				viewActionsContentView.showActions();
			} else {
				viewActionsContentView.showContent();
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is routed to onBackPressed so it closes the drawer or runs the double-press
			// quit rule, and true is returned so the default handling does not also run.
			onBackPressed();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	/** The list fragments' one pull-to-refresh attacher, made when the first of them asks. */
	public uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher getPullToRefreshAttacher() {
		if (mPullToRefreshAttacher == null) {
			mPullToRefreshAttacher = new uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher(this);
		}
		return mPullToRefreshAttacher;
	}
	
	/**
	 * Should property change the content view between the list fragments:
	 * {@link MainListFragment}
	 * {@link FavoriteListFragment}
	 * {@link CategoryListFragment}
	 * {@link AuthorListFragment}
	 * {@link SecundaryListFragment}
	 * 
	 * @param uri URI
	 */
	public void updateContent(final Uri uri) {
		// Creates each list fragment only once per tag; if one with that tag already exists in the
		// fragment manager it is reused and no transaction change is made for it.
		final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction tr = fm.beginTransaction();
        boolean fragmentHasChanged = false;
        // set current content fragment
        SherlockListFragment fragment = null;
        String tag = null;
        
        // Each list type not being switched to gets a load-finished broadcast with result false,
        // so receivers for those lists are told their load has ended.
        if(!MainListFragment.MAIN_LIST_URI.equals(uri)) {
        	Intent in = new Intent(QuasaraMessages.INTENT_POST_LIST_LOAD_FINISH);
     		in.putExtra("result", false);
     		sendBroadcast(in);
        }
        if(!CategoryListFragment.CATEGORY_LIST_URI.equals(uri)) {
        	Intent in = new Intent(QuasaraMessages.INTENT_CATEGORY_LIST_LOAD_FINISH);
     		in.putExtra("result", false);
     		sendBroadcast(in);
        }
        if(!AuthorListFragment.AUTHOR_LIST_URI.equals(uri)) {
        	Intent in = new Intent(QuasaraMessages.INTENT_AUTHOR_LIST_LOAD_FINISH);
     		in.putExtra("result", false);
     		sendBroadcast(in);
        }
        
        if (MainListFragment.MAIN_LIST_URI.equals(uri)) {
        	setTitle("Artigos");
        	// new fragment
        	tag = MainListFragment.TAG;
        	fragment = (SherlockListFragment) fm.findFragmentByTag(tag);
        	if (fragment == null) {
        		fragment = MainListFragment.newInstance();
        		fragmentHasChanged = true;
        	}
        } else if(FavoriteListFragment.FAVORITE_LIST_URI.equals(uri)) {
        	setTitle("Favoritos");
        	// new fragment
        	tag = FavoriteListFragment.TAG;
        	fragment = (SherlockListFragment) fm.findFragmentByTag(tag);
        	if (fragment == null) {
        		fragment = FavoriteListFragment.newInstance();
        		fragmentHasChanged = true;
        	}
        } else if(CategoryListFragment.CATEGORY_LIST_URI.equals(uri)) {
        	setTitle("Categorias");
        	// new fragment
        	tag = CategoryListFragment.TAG;
        	fragment = (SherlockListFragment) fm.findFragmentByTag(tag);
        	if (fragment == null) {
        		hideOpts();
        		fragment = CategoryListFragment.newInstance();
        		fragmentHasChanged = true;
        	}
        } else if(AuthorListFragment.AUTHOR_LIST_URI.equals(uri)) {
        	setTitle("Editores");
        	// new fragment
        	tag = AuthorListFragment.TAG;
        	fragment = (SherlockListFragment) fm.findFragmentByTag(tag);
        	if (fragment == null) {
        		hideOpts();
        		fragment = AuthorListFragment.newInstance();
        		fragmentHasChanged = true;
        	}
        } else if(SecundaryListFragment.SECUNDARY_LIST_URI.equals(uri)) {
        	setTitle("Importadas");
        	// new fragment
        	tag = SecundaryListFragment.TAG;
        	fragment = (SherlockListFragment) fm.findFragmentByTag(tag);
        	if (fragment == null) {
        		fragment = SecundaryListFragment.newInstance();
        		fragmentHasChanged = true;
        	}
        } else {
        	// An unrecognised URI returns before any commit and leaves currentUri and the tag
        	// unchanged.
        	return;
        }
        
        // A newly created fragment ends any action mode, hides post options and cancels all four
        // tasks, so no load started for the old list reaches the new one.
        if(fragmentHasChanged) {
			finishMode();
			hideOpts();
        	// clean daos if content change and not a post
        	setAuthorsDAONull();
        	setCategoriesDAONull();
        	setPostDAONull();
        	setPostsDAONull();
        }
        
        // The first call adds the fragment to R.id.content; later calls replace it only when a new
        // one was made, so reselecting the shown list changes nothing.
        if (currentContentFragmentTag == null) {
        	tr.add(R.id.content, fragment, tag);
        } else {
        	if(fragmentHasChanged) {
        		tr.replace(R.id.content, fragment, tag);
        	}
        }
        
        // Committed even when nothing was added, which commits an empty transaction.
        tr.commit();
		
		currentUri = uri;
		currentContentFragmentTag = tag;
	}
    
    // keep the running task across configuration changes
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	// Hands on at most one task, chosen in the order post, post list, categories, authors; the
    	// others are not returned and are not cancelled here either.
    	AsyncTask task = null;
    	if(mPostDao != null) {
    		try {
    			// Detaches the task from this activity before it outlives it; clearing mActivity
    			// then makes onDestroy skip cancelling the task that is being handed on.
    			mPostDao.detach();
    			mActivity = null;
    			task = mPostDao;
    		} catch(NullPointerException e) {
    			// If detach throws a NullPointerException, nothing is retained and mActivity keeps
    			// its value, so onDestroy still cancels the tasks.
    			task = null;
    		}
    	} else if(mDao != null) {
    		try {
	    		mDao.detach();
	    		mActivity = null;
	    		task = mDao;
	    	} catch(NullPointerException e) {
	    		task = null;
	    	}
    	} else if(mCategoryDao != null) {
    		try {
	    		mCategoryDao.detach();
	    		mActivity = null;
	    		task = mCategoryDao;
	    	} catch(NullPointerException e) {
	    		task = null;
	    	}
    	} else if(mAuthorDao != null) {
    		try {
	    		mAuthorDao.detach();
	    		mActivity = null;
	    		task = mAuthorDao;
	    	} catch(NullPointerException e) {
	    		task = null;
	    	}
    	}
    	return task;
    }
    
    /**
     * Handler for a view click that always reloads the first page of the post list.
     */
    public void refresh(View view) {
		startRefresh(1);
	}
	
	public void startRefresh(final int page) {
		// Posted to mHandler so the task is created and executed on the UI thread, which AsyncTask
		// requires; each call replaces mDao with a new task for the given page.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mDao = new PostListDAO(mActivity, "http://quasara.sapo.pt/api/get_recent_posts/?exclude=attachments,comments,tags,type,status,title_plain,modified,comment_status", page);
				mDao.execute();
			}
		});
	}
	
	public void startRefreshCategories() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Each call replaces mCategoryDao with a new task created with the current
				// mActivity.
				mCategoryDao = new CategoryListDAO(mActivity);
				mCategoryDao.execute();
			}
		});
	}
	
	public void startRefreshAuthors() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Each call replaces mAuthorDao with a new task created with the current
				// mActivity.
				mAuthorDao = new AuthorListDAO(mActivity);
				mAuthorDao.execute();
			}
		});
	}
	
	public void onLoadingStarts() {
		runOnUiThread(rLoading);
	}
	
	public void onLoadingFinish(boolean result) {
		// Chooses which runnable to post from the result; both are posted to mHandler and run on
		// the UI thread.
		if (!result) {
			mHandler.post(rDontLoad);
		} else {
			mHandler.post(rLoaded);
		}
	}
	
	public void onLoadingError(final String error) {
		// Runs on the UI thread because a toast is shown with the error text.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Quasara.getInstance().showToast(mContext, error, Toast.LENGTH_SHORT);
			}
		});
	}
	
	private Runnable rDontLoad = new Runnable() {
		@Override
		public void run() {
			
		}
	};
	
	private Runnable rLoaded = new Runnable() {
		@Override
		public void run() {
			
		}
	};
	
	private Runnable rLoading = new Runnable() {
		@Override
		public void run() {
			
		}
	};
    
	@Override
	protected void onDestroy() {
		// When a task was handed to the next instance, mActivity is null here and nothing is
		// cancelled, so the load keeps running after rotation; on a real finish every task is
		// cancelled with interruption.
		if(mActivity != null) {
    		if(mDao != null) {
    			mDao.cancel(true);
    			mDao = null;
    		}
    		if(mPostDao != null) {
    			mPostDao.cancel(true);
    			mPostDao = null;
    		}
    		if(mCategoryDao != null) {
    			mCategoryDao.cancel(true);
    			mCategoryDao = null;
    		}
    		if(mAuthorDao != null) {
    			mAuthorDao.cancel(true);
    			mAuthorDao = null;
    		}
    		// Drops any pending loading runnables before the handler reference is cleared.
    		mHandler.removeCallbacks(rLoading);
        	mHandler.removeCallbacks(rDontLoad);
        	mHandler.removeCallbacks(rLoaded);
        	mHandler = null;
    	}
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// 2: preferences, 3: tutorial
		if(requestCode == 2) {
			restartActivity();
		} else if(requestCode == 3) {
			// After the tutorial the preferences screen opens with code 2, so a first run goes
			// tutorial, then preferences, then restartActivity.
			final Intent i = new Intent(mContext, PreferencesActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			overridePendingTransition(0,0);
			startActivityForResult(i, 2);
		}
	}
	
	/**
	 * Unlike the other three reset methods, this one also hides the post options, since they
	 * describe the post this task loads.
	 */
	public void setPostDAONull() {
    	if(mPostDao != null) {
    		mPostDao.cancel(true);
    		mPostDao = null;
    	}
    	hideOpts();
    }
    
    public void setPostsDAONull() {
    	if(mDao != null) {
    		mDao.cancel(true);
    		mDao = null;
    	}
    }
    
    public void setCategoriesDAONull() {
    	if(mCategoryDao != null) {
    		mCategoryDao.cancel(true);
    		mCategoryDao = null;
    	}
    }
    
    public void setAuthorsDAONull() {
    	if(mAuthorDao != null) {
    		mAuthorDao.cancel(true);
    		mAuthorDao = null;
    	}
    }
    
    public void startLoadPost(String slug) {
    	// Cancels a running list load and broadcasts that it finished with result false before
    	// starting the post load.
    	if(mDao != null) {
	    	mDao.cancel(true);
	    	mDao = null;
	    	Intent in = new Intent(QuasaraMessages.INTENT_POST_LIST_LOAD_FINISH);
     		in.putExtra("result", false);
     		mContext.sendBroadcast(in);
    	}
    	// The existing mPostDao is replaced without being cancelled.
    	mPostDao = new PostDAO(mActivity, slug);
		mPostDao.execute();
    }
    
    public void setSlug(String slug) {
    	this.currentPost = slug;
    }
    
    public void hideOpts() {
    	// Does nothing before onCreateOptionsMenu has run, because the null items throw and the
    	// exception is swallowed.
    	try {
    		mFavoriteMenuItem.setVisible(false);
    		mCommentsMenuItem.setVisible(false);
    		mGalleryMenuItem.setVisible(false);
    		mMoviesMenuItem.setVisible(false);
    		mShareMenuItem.setVisible(false);
    		mSiteMenuItem.setVisible(false);
    		mListOptOnline.setVisible(false);
    	} catch(NullPointerException n) {
    		
    	}
    }
    
    public void setPostDetails(Post post, int position) {
    	hideOpts();
    	// Options always start hidden; they stay hidden with no slug set or while the category or
    	// author list is shown.
    	if(currentPost == null || CategoryListFragment.CATEGORY_LIST_URI.equals(currentUri) || AuthorListFragment.AUTHOR_LIST_URI.equals(currentUri)) {
    		return;
    	}
    	
    	// Favourite needs only a post; every other option also needs a connection, and gallery and
    	// videos need a non-empty gallery array or links list.
    	mFavoriteMenuItem.setVisible((post != null));
		mCommentsMenuItem.setVisible((NetUtil.isConnected(mContext) && post != null));
		mGalleryMenuItem.setVisible((NetUtil.isConnected(mContext) && post != null && post.getGallery().length > 0));
		mMoviesMenuItem.setVisible((NetUtil.isConnected(mContext) && post != null && post.getLinks().size() > 0));
		mShareMenuItem.setVisible((NetUtil.isConnected(mContext) && post != null));
		mSiteMenuItem.setVisible((NetUtil.isConnected(mContext) && post != null));
		mListOptOnline.setVisible((NetUtil.isConnected(mContext) && post != null));
		
		// no post, nothing to bind
		if(post == null) {
			return;
		}
		
		// Listeners are bound again on each call, replacing the previous ones, so each one acts on
		// the latest post and list position.
		mFavoriteMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// update favorite
				post.setFavorite(!post.isFavorite());

				// save favorite state in database
				QuasaraDatabase database = new QuasaraDatabase(mContext);
				database.openToWrite();
				database.setPostFavorite(post.getId(), post.isFavorite());
				database.close();
				// update icon
				item.setIcon(post.isFavorite() ? R.drawable.star_big_on : R.drawable.star_big_off);
				// refresh favorites list
				if (FavoriteListFragment.FAVORITE_LIST_URI.equals(currentUri)) {
		            final Intent intent = new Intent(FavoriteListFragment.INTENT_REFRESH);
		            intent.putExtra("position", position);
				    sendBroadcast(intent);
				}
				// show toast
				Quasara.getInstance().showToast(mContext, post.isFavorite() ? "Artigo adicionada aos favoritos" : "Artigo removida dos favoritos", Toast.LENGTH_SHORT);
				return false;
			}
		}).setIcon(post.isFavorite() ? R.drawable.star_big_on : R.drawable.star_big_off);
		
		mCommentsMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				final Intent i = new Intent(mContext, CommentsActivity.class);
				i.putExtra("id", post.getId());
				i.putExtra("title", post.getTitle());
				i.putExtra("slug", post.getSlug());
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				overridePendingTransition(0,0);
				startActivity(i);
				return false;
			}
		});
		
		mShareMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				final Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TITLE, post.getTitle());
				share.putExtra(Intent.EXTRA_TEXT, "<a href=\"" + post.getUrl() + "\">" + post.getTitle() + "</a>");
				share.putExtra(Intent.EXTRA_SUBJECT, post.getTitle());
				startActivity(Intent.createChooser(share, "Partilhar artigo via..."));
				return false;
			}
		});
		mSiteMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// String.replace changes every occurrence of the host suffix in the post URL
				// before the link is opened.
				String replacedUrl = post.getUrl().replace(".sapo.pt", ".com");
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(replacedUrl));
				startActivity(intent);
				return false;
			}
		});
		mGalleryMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				final Intent i = new Intent(mContext, GalleryActivity.class);
				i.putExtra("id", post.getId());
				i.putExtra("title", post.getTitle());
				i.putExtra("slug", post.getSlug());
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				overridePendingTransition(0,0);
				startActivity(i);
				return false;
			}
		});
		mMoviesMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				final Intent i = new Intent(mContext, MoviesActivity.class);
				i.putExtra("id", post.getId());
				i.putExtra("title", post.getTitle());
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				overridePendingTransition(0,0);
				startActivity(i);
				return false;
			}
		});
    }
    
    public void startMode(ListView lv, int position, Post post) {
		// The mode is kept so finishMode can end it later.
		mMode = startActionMode(new ContextMenuActionMode(lv, position, post));
	}
	
	public void finishMode() {
		// Catches the NullPointerException thrown when no action mode has been started yet.
		try {
			mMode.finish();
		} catch(NullPointerException n) {
			
		}
	}

	/**
	 * Action mode for one long-pressed list row; it keeps the row's list, position and post so
	 * that the row can be unchecked when the mode ends.
	 */
	private final class ContextMenuActionMode implements ActionMode.Callback {
		
		private int mPosition;
		private ListView mLv;
		private Post mPost;
		
		public ContextMenuActionMode(ListView lv, int position, Post post) {
			mLv = lv;
			mPosition = position;
			mPost = post;
		}
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			final MenuItem favItem = menu.add("Marcar com estrela");
			favItem.setIcon(mPost.isFavorite() ? R.drawable.star_big_on : R.drawable.star_big_off);
          	favItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          	// Website and share are added only if a connection exists when the mode opens; the
          	// favourite item is always present.
          	if(NetUtil.isConnected(mContext)) {
	          	final MenuItem websiteItem = menu.add("Ver no site");
	          	websiteItem.setIcon(R.drawable.ic_menu_website);
	          	websiteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          	}
          	if(NetUtil.isConnected(mContext)) {
          		final MenuItem shareItem = menu.add("Partilhar");
          		shareItem.setIcon(R.drawable.ic_menu_share);
          		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          	}
            return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returns false because the menu is built once in onCreateActionMode and never
			// changes.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Items are told apart by title text, so these strings must match the titles given in
			// onCreateActionMode exactly.
			if(item.getTitle().toString().equals("Marcar com estrela")) {
				// update favorite
				mPost.setFavorite(!mPost.isFavorite());

				// save favorite state in database
				QuasaraDatabase database = new QuasaraDatabase(mContext);
				database.openToWrite();
				database.setPostFavorite(mPost.getId(), mPost.isFavorite());
				database.close();
				// update icon
				item.setIcon(mPost.isFavorite() ? R.drawable.star_big_on : R.drawable.star_big_off);
				// refresh favorites list
				if (FavoriteListFragment.FAVORITE_LIST_URI.equals(currentUri)) {
		            // The favourites list is only refreshed when it is the shown list, using the
		            // row position given to startMode.
		            final Intent intent = new Intent(FavoriteListFragment.INTENT_REFRESH);
		            intent.putExtra("position", mPosition);
				    sendBroadcast(intent);
				}
				// show toast
				Quasara.getInstance().showToast(mContext, mPost.isFavorite() ? "Artigo adicionada aos favoritos" : "Artigo removida dos favoritos", Toast.LENGTH_SHORT);
			} else if(item.getTitle().toString().equals("Partilhar")) {
				final Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TITLE, mPost.getTitle());
				share.putExtra(Intent.EXTRA_TEXT, "<a href=\"" + mPost.getUrl() + "\">" + mPost.getTitle() + "</a>");
				share.putExtra(Intent.EXTRA_SUBJECT, mPost.getTitle());
				startActivity(Intent.createChooser(share, "Partilhar artigo via..."));
			} else if(item.getTitle().toString().equals("Ver no site")) {
				String replacedUrl = mPost.getUrl().replace(".sapo.pt", ".com");
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(replacedUrl));
				startActivity(intent);
			}
			// Every action closes the mode, which calls onDestroyActionMode and unchecks the row.
			finishMode();
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clears the checked state at the stored position so the row no longer looks selected
			// once the mode ends.
			mLv.setItemChecked(mPosition, false);
		}
		
	}

}
