/*
 * Pulls the newest blog posts as JSON on a background thread and stores them locally, then reports
 * the result in a status-bar notification. onPreExecute posts an "updating" notification.
 * doInBackground downloads the feed and, for each post, writes categories via getCategories, an
 * author row, a post row through QuasaraProvider and a search entry. It picks a thumbnail with
 * getImageUrl. doInBackground fills mTitle and mUpdated, which AsyncTask hands to onPostExecute on
 * the UI thread. onPostExecute uses them to raise the unread counter, refresh the widget and
 * replace the notification with a summary.
 */
package com.quasara.android.dao;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.SpannableStringBuilder;

import com.quasara.android.QuasaraPreferences;
import com.quasara.android.R;
import com.quasara.android.activities.MainActivity;
import com.quasara.android.data.QuasaraDatabase;
import com.quasara.android.data.QuasaraProvider;
import com.quasara.android.search.SearchDatabase;
import com.quasara.android.util.NetUtil;
import com.quasara.android.widget.QuasaraWidget;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All three type parameters are Void: results travel through the databases, preferences and
 * notifications, not through the task's return value.
 */
public class UpdateListDAO extends AsyncTask<Void, Void, Void> {
	/**
	 * The query asks for page 1 with several fields excluded; doInBackground appends "&count="
	 * before fetching.
	 */
	private static final String FEED_URL = "http://blog.example/api/get_recent_posts/?exclude=attachments,comments,tags,type,status,title_plain,modified,comment_status&page=1";
	/**
	 * One shared id, so the result notification in onPostExecute replaces the "updating" one from
	 * onPreExecute.
	 */
	private static final int LIST_UPDATE_NOTIFICATION = 100;
	
	private Context mContext;
	/**
	 * When true, notifications are shown even if the notifyApp preference is off.
	 */
	private boolean isShow;
	/**
	 * Plain-text titles of posts that were not yet in the database; its size is added to the
	 * unread counter and each entry becomes an inbox line.
	 */
	private ArrayList<String> mTitle;
	/**
	 * Set only after the whole post loop finishes without an exception; it picks between the
	 * "updated" title and the connection-error string.
	 */
	private boolean mUpdated;

	public UpdateListDAO(Context context, boolean show) {
		mContext = context;
		mTitle = new ArrayList<String>();
		isShow = show;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The same condition guards the result notification, so the two notifications are always
		// shown or skipped together.
		if(QuasaraPreferences.getInstance(mContext).notifyApp() || isShow) {

			NotificationManager notificationManager = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// cancelAll removes every notification this app has posted, not only the update one.
			notificationManager.cancelAll();

			String contentTicker = "[Quasara] A actualizar";
			String contentTitle = "A actualizar aplicação.";
			String contentText = "Aguarde por favor.";

			// This Intent names no component, unlike the result notifications, which open
			// MainActivity.
			Intent notificationIntent = new Intent();
			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
					notificationIntent, 0);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					mContext);
			builder.setContentIntent(contentIntent)
			.setSmallIcon(R.drawable.ic_notification_mini)
			.setLargeIcon(
					BitmapFactory.decodeResource(mContext.getResources(),
							R.drawable.ic_notification)).setTicker(contentTicker)
							.setDefaults(QuasaraPreferences.getInstance(mContext).vibrateUpdate() ? Notification.DEFAULT_ALL
									: Notification.DEFAULT_LIGHTS)
									.setWhen(System.currentTimeMillis())
									.setAutoCancel(true).setContentTitle(contentTitle)
									.setContentText(contentText);

			notificationManager.notify(LIST_UPDATE_NOTIFICATION,
					builder.getNotification());
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		// The count bounds both the size of the server request and the number of posts the loop
		// handles.
		int count = QuasaraPreferences.getInstance(mContext).getDefaultPostListCount();
		
		String jString = null;
		// Network, parse and null failures are all swallowed, leaving mUpdated false. Posts stored
		// before the failure stay stored, and their titles stay in mTitle.
		try {
			jString = NetUtil
					.getJSON(FEED_URL+"&count=" + count);
			try {
				JSONObject feed = new JSONObject(jString);
				JSONArray posts = feed.getJSONArray("posts");
				
				String excerpt_post;
				String thumb_url;

				JSONObject post;
				
				QuasaraDatabase app_db = new QuasaraDatabase(mContext);
				SearchDatabase search_db = new SearchDatabase(mContext);
				// looping through posts
				for (int i = 0; i < count && i < posts.length(); i++) {
					post = posts.getJSONObject(i);
					
					//download separated values
					ContentValues thisPost = new ContentValues();
					ContentValues thisPostSearch = new ContentValues();
					
					//download and insert categories and posts_categories
					getCategories(post.getJSONArray("categories"), post.getLong("id"));
					
					// POST DESCRIPTION

					// id
					thisPost.put("_id", post.getLong("id"));
					
					//slug
					thisPostSearch.put("guid", post.getString("slug"));
					thisPost.put("slug", post.getString("slug"));

					// url
					thisPost.put("url", post.getString("url"));

					// internal
					thisPost.put("internal", 1);

					// title
					thisPost.put("title", post.getString("title"));
					// Html.fromHtml turns the HTML title into plain text for the search
					// suggestion, while the post row keeps the raw title.
					thisPostSearch.put("suggest_text_1", ((SpannableStringBuilder) Html.fromHtml(post.getString("title"))).toString());
					
					// excerpt (decoded twice)
					excerpt_post = ((SpannableStringBuilder) Html.fromHtml(post.getString("excerpt"))).toString();
					excerpt_post = ((SpannableStringBuilder) Html.fromHtml(excerpt_post)).toString().replace("[...]", "");
					thisPost.put("excerpt", excerpt_post);
					thisPostSearch.put("suggest_text_2", excerpt_post);
	
					// author
					thisPost.put("author", post.getJSONObject("author").getString("name").length() == 0 ? "" : Character.toUpperCase(post.getJSONObject("author").getString("name")
							.charAt(0))
							+ post.getJSONObject("author").getString("name").substring(1)
							);

					// author id
					thisPost.put("author_id", post.getJSONObject("author").getLong("id"));

					//write on authors
					ContentValues author_self = new ContentValues();
					// An author row is written for every post, even when the same author appeared
					// earlier in the loop. The database is opened and closed around each insert.
					author_self.put("_id", post.getJSONObject("author").getLong("id"));
					author_self.put("name", post.getJSONObject("author").getString("name").length() == 0 ? "" : Character.toUpperCase(post.getJSONObject("author").getString("name")
							.charAt(0))
							+ post.getJSONObject("author").getString("name").substring(1)
							);
					author_self.put("internal", 1);
					app_db.openToWrite();
					app_db.insertAuthor(author_self);
					app_db.close();
					
					// date
					thisPost.put("date", post.getString("date"));

					// thumb_url
					thumb_url = getImageUrl(post.getString("excerpt").replaceAll("oldblog.example", "blog.example"));
					if(thumb_url.equals("")) {
						thumb_url = getImageUrl(post.getString("content").replaceAll("oldblog.example", "blog.example"));
					}

					// n_comments
					thisPost.put("n_comments", post.getLong("comment_count"));

					// This existence check decides between insert and update. On update, thisPost
					// lacks favorite, content and thumb_url, so those stored columns keep their
					// values.
					app_db.openToRead();
					if(!app_db.postExists(post.getLong("id"))) {
						app_db.close();
						thisPost.put("favorite", 0);
						thisPost.put("content", "");
						// Only posts inserted in this run add a title, so updated posts don't
						// count as unread.
						mTitle.add(((SpannableStringBuilder) Html.fromHtml(post.getString("title"))).toString());
						thisPost.put("thumb_url", thumb_url);
						mContext.getContentResolver().insert(QuasaraProvider.CONTENT_URI, thisPost);
					}else {
						app_db.close();
						// The selection is built from the numeric id, so no selection arguments
						// are needed.
						mContext.getContentResolver().update(QuasaraProvider.CONTENT_URI, thisPost, "_id = " + post.getLong("id"), null);
					}
					
					//on search database
					if(!search_db.havePost(post.getString("slug"))) {
						search_db.insertPostSearch(thisPostSearch);
					}

					// Each download runs as its own task, started from this background thread; it
					// is not awaited, so images may arrive after onPostExecute.
					if(QuasaraPreferences.getInstance(mContext).downloadImages()) {
						//downloads and cache the thumb image
						DownloadImageDao downloader = new DownloadImageDao(thumb_url, post.getString("slug"));
						downloader.execute();
					}
				}
				mUpdated = true;
			} catch (JSONException e) {
			}
		} catch (ClientProtocolException e) {
		} catch (NullPointerException e) {
		} catch (IOException e) {

		}
		return null;
	}

	@Override
	protected void onCancelled() {		
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Void result) {
		// A cancelled task leaves the counter, widget and notifications untouched, although posts
		// already written stay in the database.
		if (!isCancelled()) {
			// Unread counts accumulate across runs. For example, 2 unread plus 3 new titles stores
			// 5.
			QuasaraPreferences.getInstance(mContext).setUnread(QuasaraPreferences.getInstance(mContext).getUnread() + mTitle.size());		
			QuasaraWidget.updateMyWidgets(mContext, null);
			
			if(QuasaraPreferences.getInstance(mContext).notifyApp() || isShow) {

				NotificationManager notificationManager = (NotificationManager) mContext
						.getSystemService(Context.NOTIFICATION_SERVICE);

				notificationManager.cancelAll();
				// The stored counter is tested, not this run's titles, so a run with no new posts
				// still shows the summary while earlier posts remain unread; its inbox then has no
				// lines.
				if(QuasaraPreferences.getInstance(mContext).getUnread() > 0) {
					String contentTicker = "[Quasara] Existem novidades";
					// The singular form is used for exactly 1; any other count takes the plural
					// form with the number appended.
					String contentTitle = QuasaraPreferences.getInstance(mContext).getUnread()==1?"Nova publicação: 1":"Novas publicações: "+QuasaraPreferences.getInstance(mContext).getUnread();
					String contentText = "Iniciar aplicação";

					NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
					inboxStyle.setSummaryText(contentText).setBigContentTitle(QuasaraPreferences.getInstance(mContext).getUnread()==1?"Nova publicação: 1":"Novas publicações: "+QuasaraPreferences.getInstance(mContext).getUnread());
					// Only titles gathered in this run are listed, even when the unread count is
					// larger.
					for(int i=0;i<mTitle.size();i++) {
						inboxStyle.addLine(mTitle.get(i));
					}

					Intent notificationIntent = new Intent(mContext,
							MainActivity.class);
					// CLEAR_TOP with NEW_TASK brings an existing MainActivity to the front instead
					// of stacking a new copy.
					notificationIntent
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_NO_ANIMATION);
					PendingIntent contentIntent = PendingIntent.getActivity(
							mContext, 0, notificationIntent, 0);
					NotificationCompat.Builder builder = new NotificationCompat.Builder(
							mContext);
					builder.setContentIntent(contentIntent)
					.setSmallIcon(R.drawable.ic_notification_mini)
					.setLargeIcon(
							BitmapFactory.decodeResource(mContext.getResources(),
									R.drawable.ic_notification))
									.setTicker(contentTicker)
									.setStyle(inboxStyle)
									.setDefaults(QuasaraPreferences.getInstance(mContext).vibrateUpdate() ? Notification.DEFAULT_ALL
											: Notification.DEFAULT_LIGHTS)
											.setWhen(System.currentTimeMillis()).setAutoCancel(true)
											.setContentTitle(contentTitle).setContentText(contentText);

					notificationManager.notify(LIST_UPDATE_NOTIFICATION, builder.getNotification());

				}else {
					String contentTicker = "[Quasara] Não existem novidades";
					// With nothing unread, a failed run shows the connection-error string and a
					// completed run shows the "updated" title.
					String contentTitle = mUpdated ? "Aplicação actualizada" : mContext.getString(R.string.error_connection);
					String contentText = "Iniciar aplicação";

					Intent notificationIntent = new Intent(mContext,
							MainActivity.class);
					notificationIntent
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_NO_ANIMATION);
					PendingIntent contentIntent = PendingIntent.getActivity(
							mContext, 0, notificationIntent, 0);
					NotificationCompat.Builder builder = new NotificationCompat.Builder(
							mContext);
					builder.setContentIntent(contentIntent)
					.setSmallIcon(R.drawable.ic_notification_mini)
					.setLargeIcon(
							BitmapFactory.decodeResource(mContext.getResources(),
									R.drawable.ic_notification))
									.setTicker(contentTicker)
									.setWhen(System.currentTimeMillis())
									.setDefaults(QuasaraPreferences.getInstance(mContext).vibrateUpdate() ? Notification.DEFAULT_ALL
											: Notification.DEFAULT_LIGHTS)
											.setAutoCancel(true).setContentTitle(contentTitle)
											.setContentText(contentText);

					notificationManager.notify(LIST_UPDATE_NOTIFICATION, builder.getNotification());
				}				
			}
		}

		super.onPostExecute(result);
	}

	/*
	 * Categories
	 */
	private void getCategories(JSONArray categories, long post_id) {
		QuasaraDatabase db = new QuasaraDatabase(mContext);
		ContentValues thisCategory;
		JSONObject category;
		long category_id;
		long insert_it;
		String category_name;
		long category_parent;
		long category_post_count;
		for(int i=0; i<categories.length(); i++) {
			try {
				category = categories.getJSONObject(i);
				category_id = category.getLong("id");
				category_name = category.getString("title");
				category_parent = category.getLong("parent");
				category_post_count = category.getLong("post_count");

				// The first letter is upper-cased and the result trimmed, so "news " becomes
				// "News"; an empty title is kept as is.
				category_name = category_name.length() == 0 ? category_name : (Character.toUpperCase(category_name
						.charAt(0))
						+ category_name.substring(1)).trim();

				thisCategory = new ContentValues();
				thisCategory.put("_id", category_id);
				thisCategory.put("title", category_name);
				thisCategory.put("parent", category_parent);
				thisCategory.put("p_count", category_post_count);
				thisCategory.put("internal", 1);

				// Each category opens and closes the database on its own, so a failing category
				// leaves no open handle behind.
				db.openToWrite();
				insert_it = db.insertCategory(thisCategory);
				if(insert_it == -1) {
					db.updateCategory(thisCategory, category_id);
				}
				// The link row is written whether the category was inserted or updated.
				db.insertPostCategories(post_id, category_id);
				db.close();
			} catch(JSONException e) {
			}				
		}
	}

	/**
	 * Returns the src of the first img tag whose URL is outside the blog's wp-content/images and
	 * wp-includes/images folders, or "" when there is none. If a post starts with an icon from
	 * wp-includes/images followed by a photo, the photo's URL is returned.
	 */
	private String getImageUrl(String content) {
		String imageUrl = "";
		Pattern pattern = Pattern.compile(
				".*?<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>",
				Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(content);
		// The loop scans every match, but the empty-string test keeps the first qualifying URL
		// from being overwritten.
		while (matcher.find()) {
			if (imageUrl.equals("")
					&& (!matcher.group(1).contains(
							"http://blog.example/wp-content/images/")) && (!matcher.group(1).contains(
									"http://blog.example/wp-includes/images/"))) {
				imageUrl = matcher.group(1);
			}
		}
		return imageUrl;
	}
}
