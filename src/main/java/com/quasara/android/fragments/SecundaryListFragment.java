/*
 * Lists the imported posts read from the local database and opens the one the user taps. In a
 * two-pane layout, meaning the details frame exists and handset mode is not forced, a PostFragment
 * is swapped into that frame. Otherwise PostActivity is started with the post URL. mCurrentPost
 * holds the selected index, survives state saving and is reapplied on resume. Long press starts a
 * MainActivity mode for the item, and it is wired only in single-pane use.
 */
package com.quasara.android.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.quasara.android.QuasaraPreferences;
import com.quasara.android.R;
import com.quasara.android.activities.MainActivity;
import com.quasara.android.activities.PostActivity;
import com.quasara.android.adapters.PostListAdapter;
import com.quasara.android.data.QuasaraDatabase;
import com.quasara.android.data.entities.Post;

import java.util.ArrayList;

public class SecundaryListFragment extends SherlockListFragment {
	public static final String TAG = SecundaryListFragment.class.getSimpleName();

	private static final String SECUNDARY_LIST_SCHEME = "filter";
	private static final String SECUNDARY_LIST_AUTHORITY = "secundary_list";
	public static final Uri SECUNDARY_LIST_URI = new Uri.Builder().scheme(SECUNDARY_LIST_SCHEME).authority(SECUNDARY_LIST_AUTHORITY).build();

	/**
	 * An index into the list, where -1 means nothing is selected. showDetails ignores a tap on the
	 * index already stored here.
	 */
	private int mCurrentPost = -1;
	private View mDetailsFrame;
	private ListView mLv;
	private PostListAdapter mAdapter = null;
	private ArrayList<Post> mPosts = new ArrayList<Post>();

	public static SherlockListFragment newInstance() {
		return new SecundaryListFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_secundary_list, container, false);
		mLv = (ListView) v.findViewById(android.R.id.list);
		mLv.setFastScrollEnabled(true);
		mLv.setSmoothScrollbarEnabled(true);
		mDetailsFrame = v.findViewById(R.id.post_details);
		mLv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// Forced handset mode hides the details frame, so both branches that call setLongClick are
		// single-pane.
		if (mDetailsFrame != null) { // tablet ui - 2 pane
			if (QuasaraPreferences.getInstance(getSherlockActivity()).forceHandset()) {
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
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				// Selection and checked state are set now and again in a posted runnable. This
				// applies them after the list handles the data-change notification.
				mLv.setSelection(position);
				mLv.setItemChecked(position, true);
				mAdapter.notifyDataSetChanged();
				mLv.post(new Runnable() {
					public void run() {
						mLv.setSelection(position);
						mLv.setItemChecked(position, true);
					}
				});
				((MainActivity) getSherlockActivity()).startMode(mLv, position, mAdapter.getItem(position));
				return true;
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mCurrentPost = -1;

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("post"))
				mCurrentPost = savedInstanceState.getInt("post", -1);
		}

		populate();

		if (mPosts.size() > 0) {
			if (mDetailsFrame != null) {// tablet ui - 2 pane
				if (!QuasaraPreferences.getInstance(getSherlockActivity()).forceHandset()) {
					// With no saved index the first post is shown. A restored index, say 3, is
					// copied out and mCurrentPost is reset to -1 first, because showDetails(3)
					// would otherwise see 3 == 3 and skip the replacement.
					if (mCurrentPost == -1) {
						showDetails(0);
					} else {
						int position = mCurrentPost;
						mCurrentPost = -1;
						showDetails(position);
					}
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("post", mCurrentPost);
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// Clearing the adapter makes populate build a new one over the freshly read list,
			// since populate creates an adapter only when none exists. NullPointerExceptions, for
			// example from a list that is not yet created, are ignored.
			mAdapter = null;
			populate();
			mLv.setSelection(mCurrentPost);
			mLv.smoothScrollToPosition(mCurrentPost);
			if (mDetailsFrame != null) { // tablet ui - 2 pane
				if (!QuasaraPreferences.getInstance(getSherlockActivity()).forceHandset()) {
					mLv.setItemChecked(mCurrentPost, true);
				}
			}
			mAdapter.notifyDataSetChanged();
			// The same selection, scroll and check are repeated 500 ms later so they hold after
			// the list has laid out again.
			mLv.postDelayed(new Runnable() {
				@Override
				public void run() {
					mLv.setSelection(mCurrentPost);
					mLv.smoothScrollToPosition(mCurrentPost);
					if (mDetailsFrame != null) { // tablet ui - 2 pane
						if (!QuasaraPreferences.getInstance(getSherlockActivity()).forceHandset()) {
							mLv.setItemChecked(mCurrentPost, true);
						}
					}
				}
			}, 500);
		} catch (NullPointerException e) {
			// Do nothing
		}
	}

	private void populate() {
		QuasaraDatabase database = new QuasaraDatabase(getSherlockActivity());
		database.openToRead();
		mPosts = database.getImportedPostList();
		database.close();
		// The adapter is wrapped in the swing-in animation adapter, which must be bound to the
		// ListView before it is set.
		if (mAdapter == null) {
			mAdapter = new PostListAdapter(getSherlockActivity(), mPosts);
			SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(mAdapter);
			swingBottomInAnimationAdapter.setAbsListView(mLv);
			mLv.setAdapter(swingBottomInAnimationAdapter);
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		showDetails(position);
	}

	private void showDetails(final int current) {
		((MainActivity) getSherlockActivity()).setSlug(null);
		// Two-pane branch. Tapping the already-selected index does nothing.
		if (mDetailsFrame != null && !QuasaraPreferences.getInstance(getSherlockActivity()).forceHandset()) { // tablet ui - 2 pane
			if (mCurrentPost != current) {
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

				// The details fragment is created with the post slug and its list position.
				PostFragment fragment = PostFragment.newInstance(mAdapter.getItem(current).getSlug(), current);
				FragmentManager fm = getSherlockActivity().getSupportFragmentManager();
				FragmentTransaction tr = fm.beginTransaction();
				// The fragment tag is the post slug. It replaces whatever the post_details container
				// shows.
				if (fm.findFragmentByTag(mAdapter.getItem(current).getSlug()) == null)
					tr.replace(R.id.post_details, fragment, mAdapter.getItem(current).getSlug());
				else
					tr.replace(R.id.post_details, fragment, mAdapter.getItem(current).getSlug());
				((MainActivity) getSherlockActivity()).setSlug(mAdapter.getItem(current).getSlug());
				tr.commit();
			}
		} else { // phone ui
			((MainActivity) getSherlockActivity()).finishMode();

			Intent i = new Intent(getSherlockActivity(), PostActivity.class);
			i.setData(Uri.parse(mAdapter.getItem(current).getUrl()));
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			getSherlockActivity().overridePendingTransition(0, 0);
			startActivity(i);
		}
		// The index is recorded after either branch, so the next tap on the same row in two-pane
		// mode is ignored.
		mCurrentPost = current;
	}
}
