package com.quasara.android.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.quasara.android.Quasara;
import com.quasara.android.QuasaraMessages;
import com.quasara.android.R;
import com.quasara.android.dao.PostListDAO;
import com.quasara.android.util.NetUtil;

/**
 * Splash screen that loads the recent post list through a PostListDAO, then opens MainActivity.
 * Progress is reported back through the three post_list_load broadcasts registered in onCreate.
 */
public class LoadingActivity extends SherlockFragmentActivity {

	public static final String FEED_URL = "http://news.example/api/get_recent_posts/?exclude=" + "attachments,comments,tags,type,status,title_plain,modified,comment_status";

	private Context mContext;

	private Activity mActivity;

	private ProgressBar mProgressBar;

	private static final int DELAY = 425;
	private static final String KEY_PROGRESS_VISIBILITY = "progress_visibility";

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(QuasaraMessages.INTENT_POST_LIST_LOAD_STARTS)) {
				onLoadingStarts();
			} else if (intent.getAction().equals(QuasaraMessages.INTENT_POST_LIST_LOAD_ERROR)) {
				String error = intent.getExtras().getString("error");
				onLoadingError(error);
			} else if (intent.getAction().equals(QuasaraMessages.INTENT_POST_LIST_LOAD_FINISH)) {
				boolean result = intent.getExtras().getBoolean("result", false);
				onLoadingFinish(result);
			}

		}
	};
	private long mTimeout = 0;
	private Toast mMessage = null;

	private Handler mHandler = null;

	private PostListDAO mDao = null;

	// Define the task that will close the loading screen
	private Runnable rQuitApplication = new Runnable() {
		@Override
		public void run() {
			overridePendingTransition(0, 0);
			finish();
		}
	};

	/**
	 * The flags reuse an existing MainActivity and suppress animations; overridePendingTransition
	 * is called around startActivity to keep the change instant.
	 */
	private Runnable rStartApplication = new Runnable() {
		@Override
		public void run() {
			Intent i = new Intent(mContext, MainActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			overridePendingTransition(0, 0);
			startActivity(i);
			overridePendingTransition(0, 0);
			finish();
		}
	};

	// Define the task that will dont load posts
	private Runnable rDontLoad = new Runnable() {
		@Override
		public void run() {
			mProgressBar.setVisibility(View.INVISIBLE);
		}
	};

	// Define the task that will hide the progress bar once loaded
	private Runnable rLoaded = new Runnable() {
		@Override
		public void run() {
			mProgressBar.setVisibility(View.INVISIBLE);
		}
	};

	// Define the task that will show loading the progress bar
	private Runnable rLoading = new Runnable() {
		@Override
		public void run() {
			mProgressBar.setVisibility(View.VISIBLE);
		}
	};

	// Define the task that will execute the loading of posts
	private Runnable rStartLoading = new Runnable() {
		@Override
		public void run() {
			mDao = new PostListDAO(mActivity, FEED_URL);
			mDao.execute();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Preserve the activity
		super.onCreate(savedInstanceState);

		// Inflate the loading layout
		setContentView(R.layout.activity_loading);

		// Set the context
		mContext = this;
		mActivity = this;

		// Set the handler
		mHandler = new Handler();

		// Call the RECEIVERS
		IntentFilter iff = new IntentFilter();
		iff.addAction(QuasaraMessages.INTENT_POST_LIST_LOAD_STARTS);
		iff.addAction(QuasaraMessages.INTENT_POST_LIST_LOAD_ERROR);
		iff.addAction(QuasaraMessages.INTENT_POST_LIST_LOAD_FINISH);
		// The receiver is registered before any load is posted, so the first broadcast from the
		// DAO cannot be missed.
		registerReceiver(mReceiver, iff, Quasara.BROADCAST_PERMISSION, null);

		// Get must important elements
		mProgressBar = (ProgressBar) findViewById(R.id.pb_loading);

		// If exists saved instance
		if (savedInstanceState != null) {

			// If exists save visibility of the progress bar, set it
			if (savedInstanceState.containsKey(KEY_PROGRESS_VISIBILITY)) {
				mProgressBar.setVisibility(savedInstanceState.getInt(KEY_PROGRESS_VISIBILITY));
			}

			// After a configuration change the running DAO is taken back instead of started again.
			// Without attach it would still point at the destroyed activity.
			mDao = (PostListDAO) getLastCustomNonConfigurationInstance();
			if (mDao != null) {
				mDao.attach(mActivity);
			}
			// With no load left to finish, this instance opens MainActivity in place of the old one.
			if (mDao == null || mDao.getStatus() == AsyncTask.Status.FINISHED) {
				mHandler.postDelayed(rStartApplication, DELAY);
			}

		} else if (NetUtil.isConnected(mContext)) {
			// If connected to a network, get posts from internet
			mHandler.post(rStartLoading);
		} else {
			// Otherwise post the runnables
			mHandler.post(rDontLoad);
			// With no network the splash is still shown for DELAY (425 ms) before MainActivity
			// starts.
			mHandler.postDelayed(rStartApplication, DELAY);
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		if (mDao != null) {
			mDao.detach();
		}
		// A pending start of MainActivity would run on this destroyed instance; the new one posts
		// its own.
		mHandler.removeCallbacks(rStartApplication);
		// Clearing mActivity tells onDestroy that this destroy is a configuration change, so the
		// retained DAO is not cancelled and the other queued tasks are not removed.
		mActivity = null;
		return mDao;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save the visibility of the progress bar
		outState.putInt(KEY_PROGRESS_VISIBILITY, mProgressBar.getVisibility());
	}

	@Override
	protected void onDestroy() {
		try {
			unregisterReceiver(mReceiver);
		} catch (NullPointerException e) {
			// Ignore
		}

		// Only reached on a real finish, since a retained instance has already cleared mActivity.
		if (mActivity != null) {
			if (mDao != null) {
				mDao.cancel(true);
				mDao = null;
			}
			// Remove the handler tasks
			mHandler.removeCallbacks(rStartApplication);

			mHandler.removeCallbacks(rQuitApplication);

			mHandler.removeCallbacks(rStartLoading);

			mHandler.removeCallbacks(rLoading);

			mHandler.removeCallbacks(rDontLoad);

			mHandler.removeCallbacks(rLoaded);

			// After this, any later handler call in this instance would throw, which is why
			// callbacks are removed first.
			mHandler = null;
		}
		super.onDestroy();
	}

	private void onLoadingStarts() {
		runOnUiThread(rLoading);
	}

	private void onLoadingFinish(boolean result) {
		// If there are no posts
		if (!result) {
			mHandler.post(rDontLoad);
		} else {
			mHandler.post(rLoaded);
		}
		// MainActivity starts DELAY ms after loading finishes, whether posts arrived or not.
		mHandler.postDelayed(rStartApplication, DELAY);
	}

	private void onLoadingError(final String error) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Quasara.getInstance().showToast(mContext, error, Toast.LENGTH_SHORT);
			}

		});
	}

	@Override
	public void onBackPressed() {
		// Handle the time out between back pressed
		if (mTimeout < (System.currentTimeMillis() - 4000)) {
			mMessage = Quasara.getInstance().getToast(mContext, getString(R.string.repeat_cancel), Toast.LENGTH_SHORT);
			mMessage.show();
			mTimeout = System.currentTimeMillis();
		} else {
			// Cancel any toast message
			if (mMessage != null) {
				mMessage.cancel();
			}

			// Run the quit application runnable
			mHandler.post(rQuitApplication);

			super.onBackPressed();
		}
	}

}
