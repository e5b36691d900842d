/*
 * Shows one post, found by slug in the local database, as an HTML page in a WebView once the
 * hosting search activity has loaded it. A broadcast receiver follows connectivity changes and
 * post-search start, continue, error and finish messages. The first run asks SearchActivity to
 * load the slug, and the finish message then calls show(). show() reads the post, builds the page
 * from a header, a body and footer scripts, and loads it. The started flag is saved with the slug
 * and decides whether a restored fragment renders at once or asks for a new load. Tapped links and
 * page-script callbacks are routed to other activities or an external viewer.
 */
package com.quasara.android.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.quasara.android.Quasara;
import com.quasara.android.QuasaraMessages;
import com.quasara.android.QuasaraPreferences;
import com.quasara.android.R;
import com.quasara.android.activities.AuthorActivity;
import com.quasara.android.activities.CommentsActivity;
import com.quasara.android.activities.GalleryActivity;
import com.quasara.android.activities.MoviesActivity;
import com.quasara.android.activities.PostActivity;
import com.quasara.android.activities.SearchActivity;
import com.quasara.android.data.QuasaraDatabase;
import com.quasara.android.data.entities.Post;
import com.quasara.android.util.NetUtil;
import com.quasara.android.util.StrUtil;

public class SearchPostFragment extends SherlockFragment {
	/**
	 * Key of the post row. It is set by newInstance or setSlug and restored from saved state.
	 */
	private String mSlug;
	private Post mPost;
	private LinearLayout mLoadLayout;
	private ScrollView mPostLayout;
	private WebView mPostView;
	/**
	 * Set to true once show() has run. It lets connectivity changes re-render the page and stops
	 * the finish message from rendering it twice.
	 */
	private boolean started;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				try {
					// Only a page already shown is rebuilt, so the online and offline variants
					// (description text, comments link) follow the connection. A
					// NullPointerException, such as one raised when views or the activity are
					// gone, is ignored.
					if (started) {
						show();
					}
				} catch (NullPointerException e) {
				}
			} else if (intent.getAction().equals(QuasaraMessages.INTENT_POST_SEARCH_STARTS)) {
				// Search start and continue messages are handled the same way: the activity
				// options are hidden and the loading panel replaces the post panel.
				getSherlockActivity().runOnUiThread(new Runnable() {
					public void run() {
						if (getSherlockActivity() instanceof SearchActivity) {
							((SearchActivity) getSherlockActivity()).hideOpts();
						}
						mLoadLayout.setVisibility(View.VISIBLE);
						mPostLayout.setVisibility(View.GONE);
					}
				});
			} else if (intent.getAction().equals(QuasaraMessages.INTENT_POST_SEARCH_CONTINUES)) {
				getSherlockActivity().runOnUiThread(new Runnable() {
					public void run() {
						if (getSherlockActivity() instanceof SearchActivity) {
							((SearchActivity) getSherlockActivity()).hideOpts();
						}
						mLoadLayout.setVisibility(View.VISIBLE);
						mPostLayout.setVisibility(View.GONE);
					}
				});
			} else if (intent.getAction().equals(QuasaraMessages.INTENT_POST_SEARCH_ERROR)) {
				// The message text is read from the "error" extra and shown as a short toast.
				final String error = intent.getExtras().getString("error");
				getSherlockActivity().runOnUiThread(new Runnable() {
					public void run() {
						Quasara.getInstance().showToast(getSherlockActivity(), error, Toast.LENGTH_SHORT);
					}
				});
			} else if (intent.getAction().equals(QuasaraMessages.INTENT_POST_SEARCH_FINISH)) {
				getSherlockActivity().runOnUiThread(new Runnable() {
					public void run() {
						// The page is rendered only if it was not rendered before. The activity is
						// then told to drop its post DAO.
						if (!started) {
							show();
						}
						if (getSherlockActivity() instanceof SearchActivity) {
							((SearchActivity) getSherlockActivity()).setPostDAONull();
						}
					}
				});
			}
		}
	};

	/**
	 * The slug is written straight to the field rather than to fragment arguments, so it comes
	 * back after recreation only through onSaveInstanceState.
	 */
	public static SearchPostFragment newInstance(String slug) {
		SearchPostFragment frag = new SearchPostFragment();
		frag.mSlug = slug;
		frag.started = false;
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_post, container, false);
		mLoadLayout = (LinearLayout) v.findViewById(R.id.loading);
		mPostLayout = (ScrollView) v.findViewById(R.id.sv_post);
		mPostView = (WebView) v.findViewById(R.id.wv_post);
		// The light theme gets a light grey WebView background and every other theme gets
		// near-black. This avoids a flash of the wrong colour before the page loads.
		mPostView.setBackgroundColor(QuasaraPreferences.getInstance(getSherlockActivity()).getDefaultTheme() == R.style.Theme_Quasara_light ? 0xFFDDDDDD : 0xFF010101);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		IntentFilter iff = new IntentFilter();
		iff.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		iff.addAction(QuasaraMessages.INTENT_POST_SEARCH_STARTS);
		iff.addAction(QuasaraMessages.INTENT_POST_SEARCH_CONTINUES);
		iff.addAction(QuasaraMessages.INTENT_POST_SEARCH_ERROR);
		iff.addAction(QuasaraMessages.INTENT_POST_SEARCH_FINISH);
		// Registering with a broadcast permission means only senders that hold it reach this
		// receiver. The receiver is unregistered in onDestroy.
		getSherlockActivity().registerReceiver(mReceiver, iff, Quasara.BROADCAST_PERMISSION, null);

		// Restored values replace those set by newInstance.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("slug_post")) {
				mSlug = savedInstanceState.getString("slug_post");
			}
			if (savedInstanceState.containsKey("started_post")) {
				started = savedInstanceState.getBoolean("started_post");
			}
		}

		// A fragment restored with started true renders straight from the database and does not
		// ask the activity to load the post again.
		if (started) {
			show();
		} else {
			// start the loading process
			if (getSherlockActivity() instanceof SearchActivity) {
				((SearchActivity) getSherlockActivity()).startLoadPost(mSlug);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("slug_post", mSlug);
		outState.putBoolean("started_post", started);
	}

	@Override
	public void onDestroy() {
		// Any exception from unregistering, for example when the activity is gone, is ignored so
		// destruction still completes.
		try {
			getSherlockActivity().unregisterReceiver(mReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	public void setSlug(String slug) {
		this.mSlug = slug;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint({ "DefaultLocale", "SetJavaScriptEnabled" })
	private void show() {
		// The flag is set before the lookup, so it is true even when no post is found and the
		// screen is closed.
		started = true;

		QuasaraDatabase database = new QuasaraDatabase(getSherlockActivity());
		database.openToRead();
		// sqlEscapeString quotes the slug and doubles any single quotes, so a slug such as it's
		// becomes the literal 'it''s' in the where clause.
		mPost = database.getPost("slug = " + DatabaseUtils.sqlEscapeString(mSlug));
		database.close();

		// With no stored post for the slug, the screen is closed by simulating a back press.
		if (mPost != null) {
			// Start loading webview content
			mPostView.clearCache(true);
			mPostView.setWebViewClient(new WebViewClient() {
				// When the page finishes loading, the spinner is hidden, the post panel is shown
				// and the post is handed to the activity. NullPointerExceptions from a detached
				// fragment are ignored.
				public void onPageFinished(WebView view, String url) {
					try {
						getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
						mLoadLayout.setVisibility(View.GONE);
						mPostLayout.setVisibility(View.VISIBLE);
					} catch (NullPointerException e) {
					}
					try {
						getOptions();
					} catch (NullPointerException e) {
					}
				}

				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					String gotoUrl = url;

					// If scheme not found, then append http://
					if (!gotoUrl.startsWith("http://") && !gotoUrl.startsWith("https://") && !gotoUrl.startsWith("ftp://"))
						gotoUrl = "http://" + gotoUrl;

					// If scheme is ftp, replace ftp with http
					if (gotoUrl.startsWith("ftp://"))
						gotoUrl = gotoUrl.replace("ftp://", "http://");

					if (url.startsWith("../")) {
						String domain = Uri.parse(mPost.getUrl()).getScheme() + "://" + Uri.parse(mPost.getUrl()).getAuthority() + "/";
						gotoUrl = domain + url.substring(3);
					}

					// In case of double entry
					if (gotoUrl.contains("quasara.sapo.pt/quasara.sapo.pt")) {
						gotoUrl = gotoUrl.replaceFirst("quasara.sapo.pt/", "");
					}
					if (gotoUrl.contains("quasara.com/quasara.com")) {
						gotoUrl = gotoUrl.replaceFirst("quasara.com/", "");
					}

					// Image links are not opened
					if (!Uri.parse(gotoUrl).getHost().equals(mPost.getUrl()) && !Uri.parse(gotoUrl).toString().toLowerCase().endsWith(".jpg")
							&& !Uri.parse(gotoUrl).toString().toLowerCase().endsWith(".png") && !Uri.parse(gotoUrl).toString().toLowerCase().endsWith(".jpeg")) {
						Intent intent;
						Uri uri = Uri.parse(gotoUrl);
						// Site links with at least one path segment open in PostActivity inside
						// the app, after a broadcast cancels the post list search. A bare site
						// host and any other link go to an external viewer.
						if ((gotoUrl.contains("quasara.sapo.pt") || gotoUrl.contains("quasara.com")) && uri.getPathSegments().size() > 0) {
							getSherlockActivity().sendBroadcast(new Intent(QuasaraMessages.INTENT_POST_LIST_SEARCH_CANCEL));
							intent = new Intent(getSherlockActivity(), PostActivity.class);
							intent.setData(uri);
						} else {
							// Other links go to an external viewer, with the older quasara.sapo.pt
							// host rewritten to quasara.com.
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse(gotoUrl.replace("quasara.sapo.pt", "quasara.com")));
						}
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						getSherlockActivity().overridePendingTransition(0, 0);
						startActivity(intent);
					}
					// Returning true means the WebView itself never navigates. Every tap is
					// handled or dropped here.
					return true;
				}
			});
			mPostView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
			// JavaScript must be on for the footer functions and the bridge below to work.
			mPostView.getSettings().setJavaScriptEnabled(true);
			// Exposes WebAppInterface to page scripts as the global "Quasara". The footer scripts
			// call it from the author, comments, images and movies links.
			mPostView.addJavascriptInterface(new WebAppInterface(getSherlockActivity()), "Quasara");
			mPostView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			mPostView.getSettings().setAppCacheEnabled(false);

			// Posts with empty content show their excerpt, formatted for online or offline use.
			// Otherwise the content is processed by StrUtil, and offline pages end with a local
			// error logo image.
			String description;
			if (mPost.getContent().equals("")) {
				if (NetUtil.isConnected(getSherlockActivity())) {
					description = StrUtil.getExcerptOnline(mPost.getExcerpt());
				} else {
					description = StrUtil.getExcerptOffline(mPost.getExcerpt());
				}
			} else {
				description = mPost.getContent();

				if (NetUtil.isConnected(getSherlockActivity())) {
					description = StrUtil.getNoPubDescription(getSherlockActivity(), description, mPost.getUrl(), mPost.getGallery().length > 0);
				} else {
					description = StrUtil.getOfflineDescription(description, mPost.getUrl()) + "<p style=\"clear:both;\"><center><img src=\'file:///android_asset/css/logo_error_gradient_320px.png\' alt=\'error\' style=\"max-width:280px;\"/></center></p>";
				}
			}

			String header;
			// The dark theme loads the dark stylesheets from assets. Every other theme gets the
			// light set.
			if (QuasaraPreferences.getInstance(getSherlockActivity()).getDefaultTheme() == R.style.Theme_Quasara_dark) {
				header = "<link rel=\"stylesheet\" href=\"file:///android_asset/css/style_dark.css\" type=\"text/css\" media=\"screen\" /><link rel=\"stylesheet\" href=\"file:///android_asset/css/mycss_dark.css\" type=\"text/css\" media=\"screen\" /><link rel=\"stylesheet\" href=\"file:///android_asset/css/shortcodes_dark.css\" type=\"text/css\" media=\"screen\" />";
			} else {
				header = "<link rel=\"stylesheet\" href=\"file:///android_asset/css/style_light.css\" type=\"text/css\" media=\"screen\" /><link rel=\"stylesheet\" href=\"file:///android_asset/css/mycss_light.css\" type=\"text/css\" media=\"screen\" /><link rel=\"stylesheet\" href=\"file:///android_asset/css/shortcodes_light.css\" type=\"text/css\" media=\"screen\" />";
			}
			header = "<!DOCTYPE html><html><head><meta charset=\"uft-8\"><meta content=\"minimum-scale=1.0, width=device-width, maximum-scale=0.6667, user-scalable=no\" name=\"viewport\" /><link href=\'file:///android_asset/css/css.css\' rel=\'stylesheet\' type=\'text/css\' />" + header;
			// The body font size comes from preferences. The title and author are HTML-encoded,
			// while the date and comment count are inserted as they are. The author span calls
			// showAuthor() when clicked.
			header += "</head>" +
					"<body style=\"font-size:" + QuasaraPreferences.getInstance(getSherlockActivity()).getDefaultTextSize() + "px;\">" +
					"<h2 class=\"title\" style=\"text-align:left;\">" + TextUtils.htmlEncode(String.valueOf(mPost.getTitle())) + "</h2>" +
					"<p class=\"post-meta\" style=\"text-align:left;\">" + mPost.getDate() +
					" | "
					+ "<span style=\"text-decoration:underline;color:#22a4d4;\" onClick='showAuthor()'>" + TextUtils.htmlEncode(String.valueOf(mPost.getAuthor())) + "</span>";
			// The comments link appears only when connected. This is one reason connectivity
			// changes re-run show().
			if (NetUtil.isConnected(getSherlockActivity())) {
				header += " | <span style=\"text-decoration:underline;color:#22a4d4;\" onClick='showComments()'>" + mPost.getComments() + " coment&aacute;rio(s)</span>";
			}
			header += "</p>";
			// Defines global script functions that forward to the bridge methods of the same
			// names. Markup in the header or description can call them.
			String footer = "<script type=\"text/javascript\">function showMovies() {Quasara.showMovies();}</script><script type=\"text/javascript\">function showImages() {Quasara.showImages();}</script><script type=\"text/javascript\">function showComments() {Quasara.showComments();}</script><script type=\"text/javascript\">function showAuthor() {Quasara.showAuthor();}</script></body></html>";

			mPostView.loadDataWithBaseURL(null, header + description + footer, "text/html", "UTF-8", null);
		} else {
			getSherlockActivity().onBackPressed();
		}
	}

	/**
	 * Passes the loaded post to SearchActivity, the only host type handled here, after the page
	 * has finished loading.
	 */
	private void getOptions() {
		if (getSherlockActivity() instanceof SearchActivity) {
			((SearchActivity) getSherlockActivity()).setPostDetails(mPost);
		}
	}

	/**
	 * Bridge object exposed to page scripts. Each method reads mPost at call time and opens a
	 * screen with no transition animation. Clear-top and single-top flags reuse an existing
	 * instance of that screen.
	 */
	public class WebAppInterface {
		Context mContext;

		/** Instantiate the interface and set the context */
		WebAppInterface(Context c) {
			mContext = c;
		}

		/** Show the gallery of post */
		@JavascriptInterface
		public void showImages() {
			// The gallery receives the post id, title and slug. The movies screen receives only
			// the id and title.
			Intent i = new Intent(mContext, GalleryActivity.class);
			i.putExtra("id", mPost.getId());
			i.putExtra("title", mPost.getTitle());
			i.putExtra("slug", mPost.getSlug());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			getSherlockActivity().overridePendingTransition(0, 0);
			startActivity(i);
		}

		/** Show the movies of post */
		@JavascriptInterface
		public void showMovies() {
			Intent i = new Intent(mContext, MoviesActivity.class);
			i.putExtra("id", mPost.getId());
			i.putExtra("title", mPost.getTitle());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			getSherlockActivity().overridePendingTransition(0, 0);
			startActivity(i);
		}

		/** Show the comments of post */
		@JavascriptInterface
		public void showComments() {
			Intent i = new Intent(mContext, CommentsActivity.class);
			i.putExtra("id", mPost.getId());
			i.putExtra("title", mPost.getTitle());
			i.putExtra("slug", mPost.getSlug());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			getSherlockActivity().overridePendingTransition(0, 0);
			startActivity(i);
		}

		/** Show the author of post */
		@JavascriptInterface
		public void showAuthor() {
			// The author screen gets the author id under "id" and the author name under "title".
			Intent i = new Intent(mContext, AuthorActivity.class);
			i.putExtra("id", mPost.getAuthorId());
			i.putExtra("title", mPost.getAuthor());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			getSherlockActivity().overridePendingTransition(0, 0);
			startActivity(i);
		}
	}
}
