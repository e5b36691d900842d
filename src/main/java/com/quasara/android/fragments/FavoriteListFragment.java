/*
 * Lists favorite posts from the local database. In two-pane mode, which means a post_details frame
 * is present and forceHandset is off, the chosen post is shown beside the list in a PostFragment.
 * Otherwise a tap opens PostActivity and a long press starts a mode in MainActivity. mCurrentPost
 * is the selected position, with -1 meaning none, and it is shared by the receiver, populate,
 * showDetails and the saved state. populate posts a delayed showDetails through mHandler, and
 * onPause cancels it.
 */
package com.quasara.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.quasara.android.Quasara;
import com.quasara.android.QuasaraPreferences;
import com.quasara.android.R;
import com.quasara.android.activities.MainActivity;
import com.quasara.android.activities.PostActivity;
import com.quasara.android.adapters.FavoriteListAdapter;
import com.quasara.android.data.QuasaraDatabase;
import com.quasara.android.data.entities.Post;

import java.util.ArrayList;

public class FavoriteListFragment extends SherlockListFragment {

	public static final String TAG = FavoriteListFragment.class.getSimpleName();
	/**
	 * Action handled by the receiver below; the sender names the removed row in the "position"
	 * extra.
	 */
	public static final String INTENT_REFRESH = "refresh_list";
	
	private static final String FAVORITE_LIST_SCHEME = "filter";
	private static final String FAVORITE_LIST_AUTHORITY = "favorite_list";
	public static final Uri FAVORITE_LIST_URI = new Uri.Builder().scheme(FAVORITE_LIST_SCHEME).authority(FAVORITE_LIST_AUTHORITY).build();

	private ListView mLv;
	private View mDetailsFrame;
	/**
	 * Position currently shown in the detail pane, or -1. It is saved and restored under the
	 * "post" key.
	 */
	private int mCurrentPost = -1;
	
	private ArrayList<Post> mPosts;
	/**
	 * Created in the constructor, so it posts to that thread's looper. populate queues delayed
	 * detail loads on it.
	 */
	private Handler mHandler;

	/**
	 * While null, populate builds a new adapter, which is why onResume clears it.
	 */
	private FavoriteListAdapter mAdapter = null;
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(FavoriteListFragment.INTENT_REFRESH)) {
				// A NullPointerException, for instance one raised before the adapter exists, is
				// swallowed.
				try {
					mAdapter.notifyDataSetChanged();
					
					// A missing "position" extra falls back to row 0.
					int position = intent.getIntExtra("position", 0);
					
					mAdapter.remove(mAdapter.getItem(position));
					
					((MainActivity) getSherlockActivity())
							.hideOpts();
					
					// In two-pane mode the selection follows the removal. If the shown row went
					// away, mCurrentPost is reset so showDetails does not skip it, and the same
					// index is shown, clamped to the new last row. For example, removing row 4 of
					// 5 shows row min(4, 3) = 3. If an earlier row went away, the checked index
					// moves up by one.
					if (mAdapter.getCount() > 0) {
						
						if (mDetailsFrame != null && !QuasaraPreferences.getInstance(getSherlockActivity()).forceHandset()) {
						
							if (position == mCurrentPost) {
								mCurrentPost = -1;
								showDetails(Math.min(position, mAdapter.getCount() - 1));
							} else if (position < mCurrentPost) {
								mLv.setItemChecked(--mCurrentPost, true);
							}
						}
					}
				} catch (NullPointerException e) {}
			} 
		}
	};

	public static SherlockListFragment newInstance() {
		return (new FavoriteListFragment());
	}

	public FavoriteListFragment() {

		mPosts = new ArrayList<Post>();
		
		mHandler = new Handler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v;

		v = inflater.inflate(R.layout.fragment_favorite_list, container, false);

		mLv = (ListView) v.findViewById(android.R.id.list);

		mLv.setFastScrollEnabled(true);
		mLv.setSmoothScrollbarEnabled(true);
		mDetailsFrame = v.findViewById(R.id.post_details);

        // Single choice lets setItemChecked highlight one row as the current post.
        mLv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		// Long press is wired only in single-pane layouts, meaning there is no detail frame, or
		// the frame exists but is hidden because forceHandset is on.
		if (mDetailsFrame != null) {
			if (QuasaraPreferences.getInstance(getSherlockActivity()).forceHandset()) {
				mDetailsFrame.setVisibility(View.GONE);
				setLongClick();
			}
		} else {
			setLongClick();
		}

		return (v);
	}
	
	private void setLongClick() {
		mLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

	        @Override
	        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
	                mLv.setSelection(position);
	                mLv.setItemChecked(position, true);
	                mAdapter.notifyDataSetChanged();
	                
	                // The selection is applied again after the list redraws from
	                // notifyDataSetChanged, so the row stays checked.
	                mLv.post(new Runnable() {
	                    @Override
	                    public void run() {
	                        mLv.setSelection(position);
	                        mLv.setItemChecked(position, true);
	                    }
	                });
	                ((MainActivity) getSherlockActivity())
						.startMode(mLv, position, mAdapter.getItem(position));
	                // Returning true consumes the press, so no item click follows it.
	                return true;
	        }
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		IntentFilter iff;

		super.onActivityCreated(savedInstanceState);

		iff = new IntentFilter();

		iff.addAction(INTENT_REFRESH);

		getSherlockActivity().registerReceiver(mReceiver, iff, Quasara.BROADCAST_PERMISSION, null);
		
		// Resets to -1 first, so a fresh start or a bundle without "post" begins with nothing
		// shown.
		mCurrentPost = -1;
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("post")) {
				mCurrentPost = savedInstanceState.getInt("post", -1);
			}
		}

		populate();
		
	}

	@Override
	public void onResume() {
		
		super.onResume();
		
        try {
        	
        	// Clearing the adapter makes populate install a new one with the current favorites.
        	mAdapter = null;
        	
			populate();
			
			mLv.setSelection(mCurrentPost);
			mLv.smoothScrollToPosition(mCurrentPost);
	        
			if (mDetailsFrame != null && !QuasaraPreferences.getInstance(getSherlockActivity()).forceHandset()) {
				
				mLv.setItemChecked(mCurrentPost, true);
			}
			
			mAdapter.notifyDataSetChanged();
			// Selection and scroll are repeated after 500 ms so they apply once the new rows have
			// been laid out.
			mLv.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					
					mLv.setSelection(mCurrentPost);
					mLv.smoothScrollToPosition(mCurrentPost);
					
					if (mDetailsFrame != null && !QuasaraPreferences.getInstance(getSherlockActivity()).forceHandset()) {
						
						mLv.setItemChecked(mCurrentPost, true);
					}
				}
			}, 500);
			
        } catch (NullPointerException e) {}
	}
	
	@Override
	public void onPause() {
		// Drops any pending delayed showDetails so it cannot run while the fragment is paused.
		mHandler.removeCallbacksAndMessages(null);
		super.onPause();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		
		outState.putInt("post", mCurrentPost);
	}

	/**
	 * The adapter is built only when null. It is wrapped in SwingBottomInAnimationAdapter, which
	 * animates rows in and needs the list view through setAbsListView.
	 */
	private void populate() {
		QuasaraDatabase database = new QuasaraDatabase(
				(getSherlockActivity()));

		database.openToRead();

		mPosts = database.getFavoritesPostList();

		database.close();

		if (mAdapter == null) {
			mAdapter = new FavoriteListAdapter(getSherlockActivity(), mPosts);
			SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(mAdapter);
			swingBottomInAnimationAdapter.setAbsListView(mLv);
			mLv.setAdapter(swingBottomInAnimationAdapter);
		}
		
		mAdapter.notifyDataSetChanged();

		if (mPosts.size() > 0) {
			
			if (mDetailsFrame != null && !QuasaraPreferences.getInstance(getSherlockActivity()).forceHandset()) {

				// After 500 ms, the first post is shown if nothing is selected; otherwise the
				// stored position is shown again. Setting mCurrentPost to -1 first gets past the
				// check in showDetails that skips the already-shown post, so the pane is rebuilt.
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (mCurrentPost == -1) {
							showDetails(0);
						} else {
							int current = mCurrentPost;
							mCurrentPost = -1;
							showDetails(current);
						}

					}
				}, 500);
			}
		}
	}

	@Override
	public void onDestroy() {
		try {
			getSherlockActivity().unregisterReceiver(mReceiver);
		} catch (Exception e) {
		}

		super.onDestroy();
	}

	/**
	 * Clears the activity's slug, then takes one of two paths. In two-pane mode, if the position
	 * differs from mCurrentPost, it checks the row and swaps a new PostFragment into post_details,
	 * tagged with the post slug, and passes that slug back to the activity. Otherwise it ends the
	 * activity's mode and opens PostActivity. On every path mCurrentPost becomes current.
	 */
	private void showDetails(final int current) {
		
        ((MainActivity) getSherlockActivity()).setSlug(null);
			
		if (mDetailsFrame != null && !QuasaraPreferences.getInstance(getSherlockActivity()).forceHandset()) {

			if (mCurrentPost != current) {

				mLv.setSelection(current);
				mLv.setItemChecked(current, true);
				mLv.smoothScrollToPosition(current);
				mAdapter.notifyDataSetChanged();
				
                // Selection is reapplied after the redraw triggered by notifyDataSetChanged.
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
				FragmentManager fm = getSherlockActivity().getSupportFragmentManager();

				FragmentTransaction tr = fm.beginTransaction();

				if (fm.findFragmentByTag(mAdapter.getItem(current).getSlug()) == null) {
					tr.replace(R.id.post_details, fragment, mAdapter.getItem(current).getSlug());
				} else {
					tr.replace(R.id.post_details, fragment, mAdapter.getItem(current).getSlug());
				}
				
                ((MainActivity) getSherlockActivity()).setSlug(mAdapter.getItem(current).getSlug());
                
				// commit only schedules the replacement; the fragment swap happens later on the
				// main thread.
				tr.commit();
			}
		} else {
			
			((MainActivity) getSherlockActivity())
			.finishMode();
			
			Intent i = new Intent(getSherlockActivity(),
					PostActivity.class);

			// The post URL is sent as the intent data rather than as an extra.
			i.setData(Uri.parse(mAdapter.getItem(current).getUrl()));
	        
	        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	        getSherlockActivity().overridePendingTransition(0, 0);
			
			startActivity(i);
		}

		mCurrentPost = current;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		super.onListItemClick(l, v, position, id);

		// Clicks go through showDetails, which decides between the detail pane and a new activity.
		showDetails(position);
	}
}
