/*
 * Shows the author list read from the local database, with pull-to-refresh driven by the hosting
 * MainActivity. A pull calls onRefreshStarted, which asks the activity to start a refresh.
 * Progress then comes back as broadcasts, which the receiver turns into indicator changes and
 * reloads. populate rebuilds the list and adapter on each call and writes into mLv, so it can only
 * run after onCreateView.
 */
package com.quasara.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.quasara.android.Quasara;
import com.quasara.android.QuasaraMessages;
import com.quasara.android.R;
import com.quasara.android.activities.AuthorActivity;
import com.quasara.android.activities.MainActivity;
import com.quasara.android.adapters.AuthorListAdapter;
import com.quasara.android.data.QuasaraDatabase;
import com.quasara.android.data.entities.Author;
import com.quasara.android.util.NetUtil;

import java.util.ArrayList;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class AuthorListFragment extends SherlockListFragment implements
		PullToRefreshAttacher.OnRefreshListener {

	public static final String TAG = AuthorListFragment.class.getSimpleName();

	private static final String AUTHOR_LIST_SCHEME = "filter";
	private static final String AUTHOR_LIST_AUTHORITY = "author_list";
	public static final Uri AUTHOR_LIST_URI = new Uri.Builder().scheme(AUTHOR_LIST_SCHEME).authority(AUTHOR_LIST_AUTHORITY).build();

	private ArrayList<Author> mAuthors;
	private ListView mLv;
	private AuthorListAdapter mAdapter;
	/**
	 * Owned by MainActivity and fetched in onCreateView; it stays null until then.
	 */
	private uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher mPullToRefreshAttacher;
	
	/**
	 * Connectivity broadcasts decide whether pulling is allowed. Start and continue broadcasts
	 * show the refresh indicator, and error and finish broadcasts stop it. The receiver is
	 * registered with Quasara.BROADCAST_PERMISSION, so only senders holding that permission reach
	 * it.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					ConnectivityManager.CONNECTIVITY_ACTION)) {
				// A NullPointerException here is swallowed, for example when no attacher or
				// activity is present yet.
				try {
					mPullToRefreshAttacher.setEnabled(NetUtil.isConnected(getSherlockActivity()));
				} catch (NullPointerException e) {
				}

			} else if (intent.getAction().equals(
					QuasaraMessages.INTENT_AUTHOR_LIST_LOAD_STARTS)) {
				
				mPullToRefreshAttacher.setRefreshing(true);
				
			} else if (intent.getAction().equals(
					QuasaraMessages.INTENT_AUTHOR_LIST_LOAD_CONTINUES)) {
				
				mPullToRefreshAttacher.setRefreshing(true);
				
			} else if (intent.getAction().equals(
					QuasaraMessages.INTENT_AUTHOR_LIST_LOAD_ERROR)) {
				String error;

				// The error text goes to MainActivity.onLoadingError. The list is still reloaded,
				// so it shows whatever the database already holds.
				error = intent.getExtras().getString("error");
				
                ((MainActivity) getSherlockActivity())
				.onLoadingError(error);
                
                mPullToRefreshAttacher.setRefreshComplete();
	                
	            populate();
	            
			} else if (intent.getAction().equals(
					QuasaraMessages.INTENT_AUTHOR_LIST_LOAD_FINISH)) {
				boolean result;

				// The result defaults to false when the extra is absent. In that case the
				// indicator stops but the current list is kept.
				result = intent.getExtras().getBoolean("result", false);
				
                mPullToRefreshAttacher.setRefreshComplete();
				
				if (result) {

					populate();
				} 
			}
		}
	};

	public static SherlockListFragment newInstance() {
		return (new AuthorListFragment());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v;

		v = inflater.inflate(R.layout.fragment_author_list, container, false);

		mLv = (ListView) v.findViewById(android.R.id.list);

		mLv.setFastScrollEnabled(true);
		
		// The host must be a MainActivity, or the cast throws ClassCastException.
		mPullToRefreshAttacher = ((MainActivity) getSherlockActivity()).getPullToRefreshAttacher();
		
		mPullToRefreshAttacher.setRefreshableView(mLv, this);
		
		// Pulling starts enabled only if NetUtil reports a connection. After that, the receiver
		// keeps it in step.
		mPullToRefreshAttacher.setEnabled(NetUtil.isConnected(getSherlockActivity()));

		return (v);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		IntentFilter iff;

		super.onActivityCreated(savedInstanceState);

		iff = new IntentFilter();

		iff.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		iff.addAction(QuasaraMessages.INTENT_AUTHOR_LIST_LOAD_STARTS);
		iff.addAction(QuasaraMessages.INTENT_AUTHOR_LIST_LOAD_CONTINUES);
		iff.addAction(QuasaraMessages.INTENT_AUTHOR_LIST_LOAD_ERROR);
		iff.addAction(QuasaraMessages.INTENT_AUTHOR_LIST_LOAD_FINISH);

		// The receiver is registered on the activity, so onDestroy unregisters it from the same
		// activity.
		getSherlockActivity().registerReceiver(mReceiver, iff, Quasara.BROADCAST_PERMISSION, null);

		populate();
	}

	/**
	 * Asks the activity to drop its authors DAO, then opens the database with openToRead. It takes
	 * the list from getOnlineAuthors and closes the database before handing the list to a
	 * brand-new adapter.
	 */
	private void populate() {
		((MainActivity) getSherlockActivity()).setAuthorsDAONull();
        QuasaraDatabase database = new QuasaraDatabase((getSherlockActivity()));
        database.openToRead();
        mAuthors = null;
        mAuthors = new ArrayList<Author>();
        mAuthors = database.getOnlineAuthors();
        database.close();
        mAdapter = new AuthorListAdapter(getSherlockActivity(), mAuthors);
        mLv.setAdapter(mAdapter);
	}

	/**
	 * The actual refresh runs in MainActivity, and its progress arrives as the broadcasts handled
	 * above.
	 */
	@Override
	public void onRefreshStarted(View view) {
		((MainActivity) getSherlockActivity()).startRefreshAuthors();
	}

	@Override
	public void onResume() {
		super.onResume();
		
        // The list is reloaded on every resume. A NullPointerException, such as one caused by
        // having no activity, is swallowed.
        try {
	        ((MainActivity) getSherlockActivity())
					.hideOpts();
			populate();
        } catch (NullPointerException e) {}
	}

	@Override
	public void onDestroy() {
		// Any exception is ignored, so unregistering a receiver that is not registered does not
		// stop destruction.
		try {
			getSherlockActivity().unregisterReceiver(mReceiver);
		} catch (Exception e) {
		}

		super.onDestroy();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		super.onListItemClick(l, v, position, id);
		
		Intent i = new Intent(getSherlockActivity(),
				AuthorActivity.class);
	
		// The clicked author's id and name travel as the "id" and "title" extras.
		i.putExtra("id", mAdapter.getItem(position).getId());
		i.putExtra("title",
				mAdapter.getItem(position).getName());
		
        // CLEAR_TOP together with SINGLE_TOP reuses an AuthorActivity already on the stack instead
        // of adding another. NO_ANIMATION and overridePendingTransition(0, 0) remove the
        // transition.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getSherlockActivity().overridePendingTransition(0, 0);
        
		startActivity(i);
	}
}
