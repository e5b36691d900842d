/*
 * Shows the videos linked from one post. It reads the post's video links from the local database,
 * gives them to a MoviesDao that runs in the background, and shows a loading panel until a
 * LOAD_FINISH broadcast arrives; it then fills the list from the video list held by the Quasara
 * singleton. On a configuration change the DAO is detached and handed to the next instance. The
 * isStarted flag, saved in the bundle, tells that instance whether to show the finished list at
 * once or keep waiting. Tapping a row opens the video's URL with an ACTION_VIEW intent.
 */
package com.quasara.android.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.quasara.android.Quasara;
import com.quasara.android.QuasaraActivity;
import com.quasara.android.R;
import com.quasara.android.adapters.MoviesAdapter;
import com.quasara.android.dao.MoviesDao;
import com.quasara.android.data.QuasaraDatabase;
import com.quasara.android.data.entities.Video;

import java.util.ArrayList;

public class MoviesActivity extends QuasaraActivity {

	/**
	 * These are the broadcast actions the receiver handles: LOAD_STARTS shows the loading panel
	 * and LOAD_FINISH fills the list.
	 */
	public static final String LOAD_STARTS = "movie_load_starts";
	public static final String LOAD_FINISH = "movie_load_finish";

	/**
	 * Set to this in onCreate and cleared in onRetainCustomNonConfigurationInstance, so in
	 * onDestroy a null here marks a destroy for a configuration change rather than a real exit.
	 */
	private Activity mActivity;

	private ListView mListView;

	/**
	 * Becomes true when LOAD_FINISH arrives, and is saved under "started" so a recreated instance
	 * knows the load already ended.
	 */
	private boolean isStarted;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(LOAD_STARTS)) {
				onStartLoading();
			} else if (intent.getAction().equals(LOAD_FINISH)) {
				onFinishLoading();
			}

		}
	};

	private MoviesDao mDao = null;

	private MoviesAdapter adapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setSupportProgressBarIndeterminateVisibility(false);

		mBar.setDisplayShowTitleEnabled(true);
		mBar.setDisplayHomeAsUpEnabled(true);
		mBar.setHomeButtonEnabled(true);

		setContentView(R.layout.movies);

		mActivity = this;

		// Call the RECEIVERS
		IntentFilter iff = new IntentFilter();
		iff.addAction(LOAD_STARTS);
		iff.addAction(LOAD_FINISH);
		// Only senders holding Quasara.BROADCAST_PERMISSION reach this receiver; it is
		// unregistered in onDestroy.
		registerReceiver(mReceiver, iff, Quasara.BROADCAST_PERMISSION, null);

		// Set activity title
		setTitle("Vídeos (Youtube)");

		// Get the data/extras by the pushed intent
		Bundle bundle = getIntent().getExtras();
		// The launching intent must carry "id" and "title" extras, as PostActivity's movies menu
		// item puts them.
		long id = bundle.getLong("id");
		String title = bundle.getString("title");

		((TextView) findViewById(R.id.tv_page_title)).setText(title);

		// Query the specified post videos
		QuasaraDatabase database = new QuasaraDatabase(this);
		database.openToRead();
		// The links are read once here. They feed a new MoviesDao on a fresh start or when no DAO
		// was retained; on recreation a retained DAO is reused instead.
		final ArrayList<String> links = database.getPostVideos(id);
		database.close();

		// Setup the list view
		mListView = (ListView) findViewById(android.R.id.list);
		mListView.setEmptyView((LinearLayout) findViewById(android.R.id.empty));

		isStarted = false;

		// If the Activity is revoked
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("started")) {
				isStarted = savedInstanceState.getBoolean("started");
			}

			mDao = (MoviesDao) getLastCustomNonConfigurationInstance();
			if (mDao != null) {
				// The load already finished, so the list is filled straight from the shared video
				// list and the retained DAO is not reattached.
				if (isStarted) {
					populateList();
				} else {
					// Still loading: the retained DAO is bound to this instance and the loading
					// panel is shown again.
					mDao.attach(mActivity);
					onStartLoading();
				}
			} else {
				// No DAO was retained (the process was killed, say), so the shared video list is
				// gone too and the videos are loaded again.
				mDao = new MoviesDao(mActivity, links);
				mDao.execute();
			}
		} else {
			mDao = new MoviesDao(mActivity, links);
			mDao.execute();
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		if (mDao != null) {
			mDao.detach();
		}
		mActivity = null;
		return mDao;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("started", isStarted);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {

		// Only on a real exit is the load cancelled and Quasara.startVideos called; the catch
		// absorbs a null mDao.
		if (mActivity != null) {

			try {
				mDao.cancel(true);
				mDao = null;
			} catch (NullPointerException e) {

			}

			Quasara.getInstance().startVideos();

		}

		try {
			// Unregistering a receiver that is not registered throws IllegalArgumentException,
			// hence the catch.
			unregisterReceiver(mReceiver);
		} catch (Exception e) {

		}

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		finish();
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
		// The action-bar home button acts like Back; any other item is left unconsumed.
		case android.R.id.home:
			onBackPressed();
			consumed = true;
			break;
		}
		return consumed;
	}

	public void onStartLoading() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The list and its empty view are both hidden, so only the loading panel shows.
				mListView.setVisibility(ListView.GONE);
				mListView.getEmptyView().setVisibility(View.GONE);
				((LinearLayout) findViewById(R.id.loading)).setVisibility(View.VISIBLE);
			}
		});
	}

	public void onFinishLoading() {
		// The flag is set before the fill is posted, so a state save that comes first still
		// records the load as finished.
		isStarted = true;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				populateList();
			}
		});
	}

	private void populateList() {
		((LinearLayout) findViewById(R.id.loading)).setVisibility(View.GONE);
		mListView.getEmptyView().setVisibility(View.VISIBLE);
		mListView.setVisibility(ListView.VISIBLE);

		// The adapter is built once over Quasara's video list; later calls only refresh it, so
		// changes to that shared list show up on notifyDataSetChanged.
		if (adapter == null) {
			adapter = new MoviesAdapter(MoviesActivity.this, Quasara.getInstance().getVideos());
			mListView.setAdapter(adapter);
		}
		adapter.notifyDataSetChanged();

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(((Video) adapter.getItem(position)).getUrl()));
				startActivity(i);
			}
		});
	}
}
