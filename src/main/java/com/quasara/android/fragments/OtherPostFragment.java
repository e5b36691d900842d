/*
 * Shows one post, found by its slug, in a WebView inside a category or author screen. A broadcast
 * receiver follows connectivity changes and the host's post-loading messages. While the host
 * loads, a loading layout is shown; once it broadcasts that loading is finished, show() reads the
 * post from the local database, wraps its content in an HTML page and loads it. A JavaScript
 * bridge lets the page open the gallery, movies, comments and author screens, and a WebViewClient
 * sends clicked links to a PostActivity or an external viewer. The slug and the started flag are
 * saved across recreation and decide whether a restored fragment renders at once or asks the host
 * to load again.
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
import com.quasara.android.activities.CategoryActivity;
import com.quasara.android.activities.CommentsActivity;
import com.quasara.android.activities.GalleryActivity;
import com.quasara.android.activities.MoviesActivity;
import com.quasara.android.activities.PostActivity;
import com.quasara.android.data.QuasaraDatabase;
import com.quasara.android.data.entities.Post;
import com.quasara.android.util.NetUtil;
import com.quasara.android.util.StrUtil;

public class OtherPostFragment extends SherlockFragment {
	
	/**
	 * Post read in show(); the bridge methods and the link handler dereference it, so they rely on
	 * show() having found a post.
	 */
	private Post mPost;
	
	private WebView mPostView;
	
	/**
	 * Shown while the host loads the post; it is swapped with mPostLayout, which holds the web
	 * view.
	 */
	private LinearLayout mLoadLayout;
	private ScrollView mPostLayout;
	
	/**
	 * Slug used as the database key in show().
	 */
	private String mSlug;
	
	/**
	 * True once show() has run; it decides whether a connectivity change re-renders and whether
	 * the finish broadcast renders.
	 */
	private boolean started;

	/**
	 * Fields are set directly rather than through an arguments Bundle, so after the system
	 * recreates the fragment they come back only from the state written in onSaveInstanceState.
	 */
	public static OtherPostFragment newInstance(String slug) {
		OtherPostFragment frag = new OtherPostFragment();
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
		// The light theme, matched by its style resource, gets a light grey background; any other
		// theme gets near-black.
		mPostView.setBackgroundColor(QuasaraPreferences.getInstance(getSherlockActivity()).getDefaultTheme() == R.style.Theme_Quasara_light ? 0xFFDDDDDD : 0xFF010101);
        
        return v;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		IntentFilter iff = new IntentFilter();
		iff.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		iff.addAction(QuasaraMessages.INTENT_POST_OTHER_STARTS);
		iff.addAction(QuasaraMessages.INTENT_POST_OTHER_CONTINUES);
		iff.addAction(QuasaraMessages.INTENT_POST_OTHER_ERROR);
		iff.addAction(QuasaraMessages.INTENT_POST_OTHER_FINISH);
		// Registered with a broadcast permission, so only senders holding it reach the receiver;
		// it is unregistered in onDestroy.
		getSherlockActivity().registerReceiver(mReceiver, iff, Quasara.BROADCAST_PERMISSION, null);
		
		// Saved values override whatever newInstance set, which matters because a recreated
		// fragment starts with a null slug.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("slug_post"))
				mSlug = savedInstanceState.getString("slug_post");
			
			if (savedInstanceState.containsKey("started_post"))
				started = savedInstanceState.getBoolean("started_post");
		}
		
		// If the post was already rendered, its row is in the database, so it is shown directly;
		// otherwise the host is asked to fetch it, and its finish broadcast later calls show().
		// Hosts of any other type get no request.
		if (started)
			show();
		else {
			if (getSherlockActivity() instanceof CategoryActivity) ((CategoryActivity) getSherlockActivity()).startLoadPost(mSlug);
			else if (getSherlockActivity() instanceof AuthorActivity) ((AuthorActivity) getSherlockActivity()).startLoadPost(mSlug);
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
		// unregisterReceiver throws IllegalArgumentException when the receiver was never
		// registered, for example if onActivityCreated did not run; that exception is ignored
		// here.
		try {
			getSherlockActivity().unregisterReceiver(mReceiver);
		} catch (Exception e) {
			
		}
		
		super.onDestroy();
	}
	
	/**
	 * Exposed to the page as "Quasara" in show() and called from the footer's script functions.
	 * Each method builds an intent from mPost; CLEAR_TOP with SINGLE_TOP reuses an existing
	 * instance of the screen, and NO_ANIMATION with overridePendingTransition(0, 0) removes the
	 * transition.
	 */
	public class WebAppInterface {
	    Context mContext;

	    WebAppInterface(Context context) {
	        mContext = context;
	    }
	    
	    @JavascriptInterface
		public void showImages() {
			Intent i = new Intent(mContext, GalleryActivity.class);
			// Gallery and comments receive id, title and slug; the movies screen gets only id and
			// title.
			i.putExtra("id", mPost.getId());
			i.putExtra("title", mPost.getTitle());
			i.putExtra("slug", mPost.getSlug());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			getSherlockActivity().overridePendingTransition(0, 0);
			startActivity(i);
		}
	    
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
	    
	    @JavascriptInterface
	    public void showAuthor() {
	    	Intent i = new Intent(mContext, AuthorActivity.class);
			// The author's id and name go under the same "id" and "title" extras the other screens
			// use.
			i.putExtra("id", mPost.getAuthorId());
			i.putExtra("title", mPost.getAuthor());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			getSherlockActivity().overridePendingTransition(0, 0);
			startActivity(i);
	    }
	}
	
	/**
	 * Changes the slug without re-rendering; the next show() call uses it.
	 */
	public void setSlug(String slug) {
		mSlug = slug;
	}
	
	@SuppressLint({ "DefaultLocale", "SetJavaScriptEnabled" })
	private void show() {
		// Set before the database read, so later connectivity broadcasts re-render even if this
		// call ends early.
		started = true;
		
		QuasaraDatabase database = new QuasaraDatabase(getSherlockActivity());
		database.openToRead();
		// sqlEscapeString turns the slug into a quoted SQL literal, so a slug such as o'neil
		// becomes 'o''neil' rather than breaking the where clause.
		mPost = database.getPost("slug = " + DatabaseUtils.sqlEscapeString(mSlug));
		database.close();
		
		if (mPost != null) {
			// Cache cleared here, and caching disabled below, so each render reflects the current
			// content.
			mPostView.clearCache(true);
			mPostView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					// The page can finish loading after the fragment is detached, when
					// getSherlockActivity() returns null; the NullPointerException from that case
					// is caught and ignored.
					try {
						getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
						mLoadLayout.setVisibility(View.GONE);
						mPostLayout.setVisibility(View.VISIBLE);
					} catch (NullPointerException e) {
						
					}
					
					try {
						// Hands the loaded post to the host only after the page is visible.
						getOptions();
					} catch (NullPointerException e) {
						
					}
				}
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					String gotoUrl = url;
					if (!gotoUrl.startsWith("http://") && !gotoUrl.startsWith("https://") && !gotoUrl.startsWith("ftp://"))
						gotoUrl = "http://" + gotoUrl;
					if (gotoUrl.startsWith("ftp://")) gotoUrl = gotoUrl.replace("ftp://", "http://");
					if (url.startsWith("../")) {
						String domain = Uri.parse(mPost.getUrl()).getScheme() + "://" + Uri.parse(mPost.getUrl()).getAuthority() + "/";
						gotoUrl = domain + url.substring(3);
					}
					if (gotoUrl.contains("quasara.sapo.pt/quasara.sapo.pt")) gotoUrl = gotoUrl.replaceFirst("quasara.sapo.pt/", "");
					if (gotoUrl.contains("quasara.com/quasara.com")) gotoUrl = gotoUrl.replaceFirst("quasara.com/", "");
					// Only links passing this test start an activity; those ending in .jpg, .png
					// or .jpeg, checked case-insensitively, open nothing.
					if (!Uri.parse(gotoUrl).getHost().equals(mPost.getUrl())
							&& !Uri.parse(gotoUrl).toString().toLowerCase().endsWith(".jpg")
							&& !Uri.parse(gotoUrl).toString().toLowerCase().endsWith(".png")
							&& !Uri.parse(gotoUrl).toString().toLowerCase().endsWith(".jpeg")) {
						Intent intent;
						Uri uri = Uri.parse(gotoUrl);
						// A link to the site with at least one path segment cancels the other post
						// list's loading and opens in PostActivity; any other link goes to an
						// external viewer, with the older host rewritten to the newer one.
						if ((gotoUrl.contains("quasara.sapo.pt") || gotoUrl.contains("quasara.com")) && uri.getPathSegments().size() > 0) {
							getSherlockActivity().sendBroadcast(new Intent(QuasaraMessages.INTENT_POST_LIST_OTHER_CANCEL));
							intent = new Intent(getSherlockActivity(), PostActivity.class);
							intent.setData(uri);
						}
						else {
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse(gotoUrl.replace("quasara.sapo.pt", "quasara.com")));
						}
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						getSherlockActivity().overridePendingTransition(0, 0);
						startActivity(intent);
					}
					// Returning true in every case stops the WebView from navigating on its own.
					return true;
				}
			});
			mPostView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
			mPostView.getSettings().setJavaScriptEnabled(true);
			// The name "Quasara" must match the object the footer's script functions call.
			mPostView.addJavascriptInterface(new WebAppInterface(getSherlockActivity()), "Quasara");

			mPostView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			mPostView.getSettings().setAppCacheEnabled(false);

			// Posts without content show their excerpt. With content, the online version gets a
			// flag saying whether the post has gallery images, and the offline version gets an
			// error image appended.
			String description = "";
			if (mPost.getContent().equals("")) {
				if (NetUtil.isConnected(getSherlockActivity())) description = StrUtil.getExcerptOnline(mPost.getExcerpt());
				else description = StrUtil.getExcerptOffline(mPost.getExcerpt());
			}
			else {
				description = mPost.getContent();
				if (NetUtil.isConnected(getSherlockActivity())) description = StrUtil.getNoPubDescription(getSherlockActivity(), description, mPost.getUrl(), mPost.getGallery().length > 0 ? true : false);
				else {
					description = StrUtil.getOfflineDescription(description, mPost.getUrl());
					description += "<p style=\"clear:both;\"><center><img src='file:///android_asset/css/logo_error_gradient_320px.png' alt='error' style=\"max-width:280px;\"/></center></p>";
				}
			}
			
			// Theme stylesheets come from the app assets, using the same theme test as the
			// background colour.
			String header = "";
			if (QuasaraPreferences.getInstance(getSherlockActivity()).getDefaultTheme() == R.style.Theme_Quasara_dark)
				header += "<link rel=\"stylesheet\" href=\"file:///android_asset/css/style_dark.css\" type=\"text/css\" media=\"screen\" />"
						+ "<link rel=\"stylesheet\" href=\"file:///android_asset/css/mycss_dark.css\" type=\"text/css\" media=\"screen\" />"
						+ "<link rel=\"stylesheet\" href=\"file:///android_asset/css/shortcodes_dark.css\" type=\"text/css\" media=\"screen\" />";
			else
				header += "<link rel=\"stylesheet\" href=\"file:///android_asset/css/style_light.css\" type=\"text/css\" media=\"screen\" />"
						+ "<link rel=\"stylesheet\" href=\"file:///android_asset/css/mycss_light.css\" type=\"text/css\" media=\"screen\" />"
						+ "<link rel=\"stylesheet\" href=\"file:///android_asset/css/shortcodes_light.css\" type=\"text/css\" media=\"screen\" />";
			// Wraps the stylesheets into the page head, then sets the body font size from
			// preferences and adds the title, the date and an author link that calls showAuthor().
			header = "<!DOCTYPE html>"
				+	"<html>"
					+	"<head>"
						+		"<meta charset=\"uft-8\">"
						+		"<meta content=\"minimum-scale=1.0, width=device-width, maximum-scale=0.6667, user-scalable=no\" name=\"viewport\" />"
						+ 		"<link href='file:///android_asset/css/css.css' rel='stylesheet' type='text/css' />"
						+		header
					+	"</head>"
					+ 	"<body style=\"font-size:" + QuasaraPreferences.getInstance(getSherlockActivity()).getDefaultTextSize() + "px;\">"
						+	"<h2 class=\"title\" style=\"text-align:left;\">" + mPost.getTitle() + "</h2>"
						+	"<p class=\"post-meta\" style=\"text-align:left;\">" + mPost.getDate() + " | <span style=\"text-decoration:underline;color:#22a4d4;\" onClick='showAuthor()'>" + mPost.getAuthor() + "</span>";
			// The comment count and its link appear only while connected.
			if (NetUtil.isConnected(getSherlockActivity()))
				header += " | <span style=\"text-decoration:underline;color:#22a4d4;\" onClick='showComments()'>" + mPost.getComments() + " coment&aacute;rio(s)</span>";
			header += "</p>";
			
			// Defines the four global functions the page's onClick handlers call, each forwarding
			// to the bridge.
			String footer = "<script type=\"text/javascript\">"
					+	"function showMovies() {Quasara.showMovies();}"
					+ "</script>"
					+ "<script type=\"text/javascript\">"
					+ 	"function showImages() {Quasara.showImages();}"
					+ "</script>"
					+ "<script type=\"text/javascript\">"
					+	"function showComments() {Quasara.showComments();}"
					+ "</script>"
					+ "<script type=\"text/javascript\">"
					+	"function showAuthor() {Quasara.showAuthor();}"
					+ "</script>"
					+"</body>"
				+ "</html>";
			mPostView.loadDataWithBaseURL(null, header + description + footer, "text/html", "UTF-8", null);
		}
		else {
			// With no matching row there is nothing to show, so the fragment backs out of the
			// screen.
			getSherlockActivity().onBackPressed();
		}
	}
	
	/**
	 * Gives the post to whichever host type is present; other hosts receive nothing.
	 */
	private void getOptions() {
		if (getSherlockActivity() instanceof CategoryActivity) ((CategoryActivity) getSherlockActivity()).setPostDetails(mPost);
		else if (getSherlockActivity() instanceof AuthorActivity) ((AuthorActivity) getSherlockActivity()).setPostDetails(mPost);
	}
	
	/**
	 * Connectivity changes re-render a shown post so the online and offline variants switch. The
	 * start and continue messages hide the host's options and show the loading layout, errors show
	 * a toast, and the finish message renders once and then tells the host to clear its loader.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				try {
					if (started) show();
				} catch (NullPointerException e) {
					
				}
			}
			else if (intent.getAction().equals(QuasaraMessages.INTENT_POST_OTHER_STARTS)) {
				getSherlockActivity().runOnUiThread(new Runnable() {
					public void run() {
						if (getSherlockActivity() instanceof CategoryActivity) ((CategoryActivity) getSherlockActivity()).hideOpts();
						else if (getSherlockActivity() instanceof AuthorActivity) ((AuthorActivity) getSherlockActivity()).hideOpts();
						mLoadLayout.setVisibility(View.VISIBLE);
						mPostLayout.setVisibility(View.GONE);
					}
				});
			}
			else if (intent.getAction().equals(QuasaraMessages.INTENT_POST_OTHER_CONTINUES)) {
				getSherlockActivity().runOnUiThread(new Runnable() {
					public void run() {
						if (getSherlockActivity() instanceof CategoryActivity) ((CategoryActivity) getSherlockActivity()).hideOpts();
						else if (getSherlockActivity() instanceof AuthorActivity) ((AuthorActivity) getSherlockActivity()).hideOpts();
						mLoadLayout.setVisibility(View.VISIBLE);
						mPostLayout.setVisibility(View.GONE);
					}
				});
			}
			else if (intent.getAction().equals(QuasaraMessages.INTENT_POST_OTHER_ERROR)) {
				// The error text is read before posting, so the runnable captures a final copy.
				final String error = intent.getExtras().getString("error");
				getSherlockActivity().runOnUiThread(new Runnable() {
					public void run() {
						Quasara.getInstance().showToast(getSherlockActivity(), error, Toast.LENGTH_SHORT);
					}
				});
			}
			else if (intent.getAction().equals(QuasaraMessages.INTENT_POST_OTHER_FINISH)) {
				getSherlockActivity().runOnUiThread(new Runnable() {
					public void run() {
						// The started check keeps a repeated finish broadcast from rendering
						// twice.
						if (!started) show();
						
						if (getSherlockActivity() instanceof CategoryActivity) ((CategoryActivity) getSherlockActivity()).setPostDAONull();
						else if (getSherlockActivity() instanceof AuthorActivity) ((AuthorActivity) getSherlockActivity()).setPostDAONull();
					}
				});
			}
		}
	};

}
