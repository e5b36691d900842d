/*
 * Shows the locally stored posts in a list and opens a tapped post either in a side details pane
 * or in a separate PostActivity. Loading from the network is handed to the hosting MainActivity
 * through startRefresh. This fragment tracks the page number, how many rows to read back from the
 * database (mCurrentPosts) and the selected row (mCurrentPost). A broadcast receiver follows load
 * progress and connectivity, and refills the list from the database through populate. onCreateView
 * sets up the views, onActivityCreated registers the receiver and restores state, and onDestroy
 * unregisters it.
 */
package com.quasara.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.quasara.android.Quasara;
import com.quasara.android.QuasaraMessages;
import com.quasara.android.QuasaraPreferences;
import com.quasara.android.R;
import com.quasara.android.activities.MainActivity;
import com.quasara.android.activities.PostActivity;
import com.quasara.android.adapters.PostListAdapter;
import com.quasara.android.data.QuasaraDatabase;
import com.quasara.android.data.entities.Post;
import com.quasara.android.util.NetUtil;

import java.util.ArrayList;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * Main list fragment
 */
public class MainListFragment extends SherlockListFragment implements PullToRefreshAttacher.OnRefreshListener {

	public static final String TAG = MainListFragment.class.getSimpleName();
	private static final String MAIN_LIST_AUTHORITY = "main_list";
	private static final String MAIN_LIST_SCHEME = "filter";
	public static final Uri MAIN_LIST_URI = new Uri.Builder()
			.scheme(MAIN_LIST_SCHEME).authority(MAIN_LIST_AUTHORITY).build();
	private ListView mLv;
	private uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher mPullToRefreshAttacher;
	private View mDetailsFrame;

    /**
     * Picks its reaction from the intent action: it updates the shared refresh indicator and
     * forwards each load state to MainActivity.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(
                    ConnectivityManager.CONNECTIVITY_ACTION)) {
                // A NullPointerException here is swallowed, so the refresh control keeps its
                // previous enabled state.
                try {
                    mPullToRefreshAttacher.setEnabled(NetUtil
                            .isConnected(getSherlockActivity()));
                } catch (NullPointerException e) {
                }
            } else if (intent.getAction().equals(
                    QuasaraMessages.INTENT_POST_LIST_LOAD_STARTS)) {
                mPullToRefreshAttacher.setRefreshing(true);
                ((MainActivity) getSherlockActivity())
                        .onLoadingStarts();
            } else if (intent.getAction().equals(
                    QuasaraMessages.INTENT_POST_LIST_LOAD_CONTINUES)) {
                mPullToRefreshAttacher.setRefreshing(true);
            } else if (intent.getAction().equals(
                    QuasaraMessages.INTENT_POST_LIST_LOAD_ERROR)) {
                // The list is still repopulated after an error, so whatever the database already
                // holds stays visible.
                String error = intent.getExtras().getString("error");
                ((MainActivity) getSherlockActivity())
                        .onLoadingError(error);
                mPullToRefreshAttacher.setRefreshComplete();
                populate();
            } else if (intent.getAction().equals(
                    QuasaraMessages.INTENT_POST_LIST_LOAD_FINISH)) {
                // A missing "result" extra counts as failure, and then the list is not reloaded.
                boolean result = intent.getExtras().getBoolean("result", false);
                ((MainActivity) getSherlockActivity())
                        .onLoadingFinish(result);
                mPullToRefreshAttacher.setRefreshComplete();
                if (result) {
                    populate();
                }

            }
        }

    };

	private PostListAdapter mAdapter = null;

	private ArrayList<Post> mPosts = new ArrayList<Post>();
	/**
	 * One-based page number last requested from MainActivity.
	 */
	private int mCurrentPage = 1;
	/**
	 * Number of rows read from the database; it stays -1 until onActivityCreated sets it to one
	 * page's worth.
	 */
	private int mCurrentPosts = -1;
	/**
	 * Position of the selected row, or -1 when none is selected.
	 */
	private int mCurrentPost = -1;

	public static SherlockListFragment newInstance() {
		return new MainListFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_main_list, container, false);

		mLv = (ListView) v.findViewById(android.R.id.list);
		mLv.setFastScrollEnabled(true);
		mLv.setSmoothScrollbarEnabled(true);
		mLv.setOnScrollListener(new EndlessScrollListener());

		// The attacher belongs to the activity and is shared, so pull-to-refresh is only enabled
		// while a connection exists.
		mPullToRefreshAttacher = ((MainActivity) getSherlockActivity()).getPullToRefreshAttacher();
		mPullToRefreshAttacher.setRefreshableView(mLv, this);
		mPullToRefreshAttacher.setEnabled(NetUtil
				.isConnected(getSherlockActivity()));

		mDetailsFrame = v.findViewById(R.id.post_details);

		mLv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// Long-press mode is wired only for the single-pane layout: either there is no details
		// frame, or the frame is hidden because handset mode is forced.
		if (mDetailsFrame != null) {
			if (QuasaraPreferences.getInstance(getSherlockActivity())
					.forceHandset()) {
				mDetailsFrame.setVisibility(View.GONE);

				setLongClick();
			}
		} else {
			setLongClick();
		}

		return v;
	}

	private void setLongClick() {
		mLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {

				mLv.setSelection(position);
				mLv.setItemChecked(position, true);
				mAdapter.notifyDataSetChanged();

				// The check is applied again after the queued data-set change, so the highlighted
				// row survives the list being redrawn.
				mLv.post(new Runnable() {

					@Override
					public void run() {
						mLv.setSelection(position);
						mLv.setItemChecked(position, true);
					}
				});

				((MainActivity) getSherlockActivity()).startMode(mLv,
						position, mAdapter.getItem(position));

				return true;
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mCurrentPage = 1;
		// With a default count of 20, page 1 gives mCurrentPosts = 20.
		mCurrentPosts = mCurrentPage
				* QuasaraPreferences.getInstance(getSherlockActivity())
						.getDefaultPostListCount();
		mCurrentPost = -1;

        IntentFilter iff = new IntentFilter();
        iff.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        iff.addAction(QuasaraMessages.INTENT_POST_LIST_LOAD_STARTS);
        iff.addAction(QuasaraMessages.INTENT_POST_LIST_LOAD_CONTINUES);
        iff.addAction(QuasaraMessages.INTENT_POST_LIST_LOAD_ERROR);
        iff.addAction(QuasaraMessages.INTENT_POST_LIST_LOAD_FINISH);
        // The permission argument means only senders holding Quasara.BROADCAST_PERMISSION reach
        // this receiver.
        getSherlockActivity().registerReceiver(mReceiver, iff, Quasara.BROADCAST_PERMISSION, null);

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("page")) {
				mCurrentPage = savedInstanceState.getInt("page", 1);
			}

			if (savedInstanceState.containsKey("posts")) {
				// If the key held no usable int, this falls back to the default count times the
				// restored page, so page 3 with a count of 20 gives 60.
				mCurrentPosts = savedInstanceState
						.getInt(
								"posts",
								QuasaraPreferences.getInstance(
										getSherlockActivity())
										.getDefaultPostListCount()
										* mCurrentPage);
			}

			if (savedInstanceState.containsKey("post")) {
				mCurrentPost = savedInstanceState.getInt("post", -1);
			}
		}

		populate();

		// In the dual-pane layout, opens the first post when nothing was selected, or else the
		// restored post.
		if (mPosts.size() > 0
				&& mDetailsFrame != null
				&& !QuasaraPreferences.getInstance(getSherlockActivity())
						.forceHandset()) {
			if (mCurrentPost == -1) {
				showDetails(0);
			} else {
				int current = mCurrentPost;
				// Reset first, because showDetails does nothing in the pane when the position
				// already equals mCurrentPost.
				mCurrentPost = -1;
				showDetails(current);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			// Dropping the adapter makes populate build a new one and wrap it again in the
			// swing-in animation adapter.
			mAdapter = null;
			populate();
			mLv.setSelection(mCurrentPost);
			mLv.smoothScrollToPosition(mCurrentPost);
			if (mDetailsFrame != null
					&& !QuasaraPreferences.getInstance(getSherlockActivity())
							.forceHandset()) {

				mLv.setItemChecked(mCurrentPost, true);
			}
			mAdapter.notifyDataSetChanged();

			// Reapplies the scroll position and check after 500 ms, once the new adapter has laid
			// out its rows. Any NullPointerException in this block is swallowed, and the rest of
			// the restore is skipped.
			mLv.postDelayed(new Runnable() {

				@Override
				public void run() {
					mLv.setSelection(mCurrentPost);
					mLv.smoothScrollToPosition(mCurrentPost);
					if (mDetailsFrame != null
							&& !QuasaraPreferences.getInstance(
									getSherlockActivity()).forceHandset()) {

						mLv.setItemChecked(mCurrentPost, true);
					}
				}
			}, 500);
		} catch (NullPointerException e) {
		}
	}

	/**
	 * Passes mPosts and mCurrentPosts to the database to fill the list. The adapter is created
	 * over mPosts only once, and later calls just notify it.
	 */
	private void populate() {
		((MainActivity) getSherlockActivity()).setPostsDAONull();

		QuasaraDatabase database = new QuasaraDatabase(getSherlockActivity());
		database.openToRead();
		database.getInternalPostList(mPosts, mCurrentPosts);
		database.close();

		if (mAdapter == null) {
			mAdapter = new PostListAdapter(getSherlockActivity(), mPosts);

			SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(
					mAdapter);
			swingBottomInAnimationAdapter.setAbsListView(mLv);

			mLv.setAdapter(swingBottomInAnimationAdapter);
		}

		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Pull-to-refresh always asks for page 1.
	 */
	@Override
	public void onRefreshStarted(View view) {
		((MainActivity) getSherlockActivity()).startRefresh(1);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// These keys match the ones read back in onActivityCreated.
		outState.putInt("page", mCurrentPage);
		outState.putInt("posts", mCurrentPosts);
		outState.putInt("post", mCurrentPost);
	}

    @Override
    public void onDestroy() {
        try {
            // Any exception from unregistering is ignored, for example when the receiver was never
            // registered.
            getSherlockActivity().unregisterReceiver(mReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		showDetails(position);
	}

	/**
	 * In single-pane mode this launches PostActivity with the post URL as data. In dual-pane mode
	 * it checks the row and swaps a PostFragment into the details pane, but only when the
	 * selection changes. In both modes mCurrentPost is updated at the end.
	 */
	private void showDetails(final int current) {
		((MainActivity) getSherlockActivity()).setSlug(null);

		if (mDetailsFrame == null
				|| QuasaraPreferences.getInstance(getSherlockActivity())
						.forceHandset()) {
			((MainActivity) getSherlockActivity()).finishMode();

			Intent i = new Intent(getSherlockActivity(), PostActivity.class);
			i.setData(Uri.parse(mAdapter.getItem(current).getUrl()));
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			// Passing zero for both animations turns off the transition, together with
			// FLAG_ACTIVITY_NO_ANIMATION.
			getSherlockActivity().overridePendingTransition(0, 0);
			startActivity(i);
		} else {
			if (mCurrentPost != current) {
				((MainActivity) getSherlockActivity()).setPostDAONull();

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

				PostFragment fragment = PostFragment.newInstance(
						mAdapter.getItem(current).getSlug(), current);
				final FragmentManager fm = getSherlockActivity()
						.getSupportFragmentManager();
				FragmentTransaction tr = fm.beginTransaction();

				// The fragment is tagged with the post slug and replaces whatever the details pane
				// shows.
				if (fm.findFragmentByTag(mAdapter.getItem(current).getSlug()) == null) {
					// Both branches replace the pane and tag the fragment with the slug, so any
					// earlier fragment is discarded.
					tr.replace(R.id.post_details, fragment, mAdapter.getItem(
							current).getSlug());
				} else {
					tr.replace(R.id.post_details, fragment, mAdapter.getItem(
							current).getSlug());
				}

				((MainActivity) getSherlockActivity())
						.setSlug(mAdapter.getItem(current).getSlug());

				tr.commit();
			}
		}

		mCurrentPost = current;
	}

	/**
	 * Loads the next page of posts when the list is scrolled to its end.
	 */
	private class EndlessScrollListener implements AbsListView.OnScrollListener {

		/**
		 * Set to true after each trigger. It is cleared once the visible range ends one row short
		 * of the last row, and only then can the next trigger fire.
		 */
		private boolean loading = true;

		public EndlessScrollListener() {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (loading) {
				// Example: first 10, visible 9, total 20 gives 19, which equals 20 - 1 and clears
				// the flag; scrolling on to first 11 then gives 20, which triggers a load.
				if (firstVisibleItem + visibleItemCount == totalItemCount - 1) {
					loading = false;
				}
			} else if (!loading
					&& (firstVisibleItem + visibleItemCount) == totalItemCount) {
				if (NetUtil.isConnected(getSherlockActivity())) {
					mPullToRefreshAttacher.setRefreshing(true);

					// The page is recomputed from the row count by integer division: 40 rows with
					// a count of 20 gives page 2, which becomes 3 and asks for page 3, and
					// mCurrentPosts becomes 60.
					mCurrentPage = mCurrentPosts
							/ QuasaraPreferences.getInstance(
									getSherlockActivity())
									.getDefaultPostListCount();
					mCurrentPage++;
					((MainActivity) getSherlockActivity())
							.startRefresh(mCurrentPage);

					mCurrentPosts = mCurrentPage
							* QuasaraPreferences.getInstance(
									getSherlockActivity())
									.getDefaultPostListCount();
				} else {
					// When offline, the window just grows by one page from what is shown, for
					// example 37 + 20 = 57 rows, and is read again from the local database.
					mCurrentPosts = mAdapter.getCount()
							+ QuasaraPreferences.getInstance(
									getSherlockActivity())
									.getDefaultPostListCount();
					populate();
				}

				loading = true;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

	}
}
