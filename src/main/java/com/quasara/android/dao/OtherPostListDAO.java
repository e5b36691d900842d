/*
 * Loads one page of a post list on a background thread and stores each post's summary. It reports
 * start, error and finish through broadcasts, and the error and finish broadcasts carry mCurr. The
 * request is mUrl followed by mQuery, the page number and a count taken from preferences. For each
 * post it saves categories and author, picks a thumbnail URL, and inserts or updates the row
 * through the content provider. It also adds a missing search row and may start an image download.
 * The Boolean result tells the finish broadcast whether the load worked.
 */
package com.quasara.android.dao;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Html;
import android.text.SpannableStringBuilder;

import com.quasara.android.QuasaraMessages;
import com.quasara.android.QuasaraPreferences;
import com.quasara.android.R;
import com.quasara.android.data.QuasaraDatabase;
import com.quasara.android.data.QuasaraProvider;
import com.quasara.android.search.SearchDatabase;
import com.quasara.android.util.NetUtil;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtherPostListDAO extends AsyncTask<Void, Void, Boolean>
{
	/**
	 * This value is not interpreted here; it is only echoed in the error and finish broadcasts so
	 * receivers can match them to a request.
	 */
	private int mCurr;
	private Activity mContext;
	private String mUrl;
	private long mQuery;
	private int mPage;

	public OtherPostListDAO(int curr, Activity context, String url, long query)
	{
		this.mCurr = curr;
		this.mContext = context;
		this.mUrl = url;
		this.mQuery = query;
		// Without an explicit page, the first page is loaded.
		this.mPage = 1;
	}
	
	public OtherPostListDAO(int curr, Activity context, String url, long query, int page)
	{
		this.mCurr = curr;
		this.mContext = context;
		this.mUrl = url;
		this.mQuery = query;
		this.mPage = page;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		Intent intent = new Intent(QuasaraMessages.INTENT_POST_LIST_OTHER_STARTS);
		mContext.sendBroadcast(intent);
	}

	@Override
	protected Boolean doInBackground(Void... params)
	{
		QuasaraPreferences prefs = QuasaraPreferences.getInstance(mContext);
		int defaultPostCount = prefs.getDefaultPostListCount();

		try
		{
			// For example, query 7, page 2 and count 10 append "7&page=2&count=10" to mUrl.
			final String jsonResponse = NetUtil.getJSON(mUrl + this.mQuery + "&page=" + mPage + "&count=" + defaultPostCount);
			try
			{
				final JSONObject json = new JSONObject(jsonResponse);
				final JSONArray postArray = json.getJSONArray("posts");

				// At most the preferred count is stored, and fewer when the server returns fewer,
				// e.g. 4 returned with a count of 10 loops 4 times.
				defaultPostCount = Math.min(defaultPostCount, postArray.length());
				final QuasaraDatabase database = new QuasaraDatabase(mContext);
				final SearchDatabase searchDatabase = new SearchDatabase(mContext);
				for (int i = 0; i < defaultPostCount; i++)
				{

					final JSONObject jsonPost = postArray.getJSONObject(i);
					ContentValues values = new ContentValues();
					ContentValues search_values = new ContentValues();

					// Categories and their links to the post id are saved before the post row.
					getCategories(jsonPost.getJSONArray("categories"), jsonPost.getLong("id"));
					values.put("_id", jsonPost.getLong("id")); // GUID
					search_values.put("guid", jsonPost.getString("slug"));

					values.put("slug", jsonPost.getString("slug"));
					values.put("url", jsonPost.getString("url"));
					values.put("title", jsonPost.getString("title")); // Title
					search_values.put("suggest_text_1", Html.fromHtml(jsonPost.getString("title"))
							.toString());

					SpannableStringBuilder ssb = (SpannableStringBuilder) Html.fromHtml(jsonPost
							.getString("excerpt"));
					// The second decode resolves text escaped twice, e.g. "&amp;amp;" becomes "&".
					ssb = (SpannableStringBuilder) Html.fromHtml(ssb.toString());
					// This is a literal replace, so only the exact "[...]" marker is removed.
					values.put("excerpt", ssb.toString().replace("[...]", "")); // Excerpt
					search_values.put("suggest_text_2", ssb.toString().replace("[...]", ""));

					// An empty author name stays empty; otherwise its first character is
					// upper-cased.
					values.put("author", jsonPost.getJSONObject("author").getString("name").length() == 0 ? "" : ("" + Character.toUpperCase(jsonPost.getJSONObject("author")
							.getString("name").charAt(0))) + jsonPost.getJSONObject("author").getString("name").substring(1)); // Author
					values.put("author_id", jsonPost.getJSONObject("author").getLong("id")); // Author

					ContentValues values_author = new ContentValues();
					values_author.put("_id", jsonPost.getJSONObject("author").getLong("id"));
					values_author.put("name", jsonPost.getJSONObject("author").getString("name").length() == 0 ? "" : ("" + Character.toUpperCase(jsonPost.getJSONObject("author")
							.getString("name").charAt(0))) + jsonPost.getJSONObject("author").getString("name").substring(1));
					values_author.put("internal", 1);

					database.openToWrite();
					database.insertAuthor(values_author);
					database.close();

					values.put("date", jsonPost.getString("date")); // Date

					// The thumbnail is taken from the first usable img tag in the excerpt, falling
					// back to the content. No body images or videos are recorded by this list
					// load.
					String imageUrl = getImageUrl(jsonPost.getString("excerpt").replaceAll("oldnews.example", "news.example")); // Image
																																// Url
					if (imageUrl.equals(""))
					{
						imageUrl = getImageUrl(jsonPost.getString("content").replaceAll("oldnews.example",
								"news.example"));
					}

					values.put("n_comments", jsonPost.getLong("comment_count")); // Comment
																						// Count

					database.openToRead();
					// A new post gets empty content and its thumbnail. The update for a stored
					// post sends no content, thumb_url, favorite or internal column, so a list
					// reload does not overwrite a full body stored by the single-post loader.
					if (!database.postExists(jsonPost.getLong("id")))
					{
						database.close();
						values.put("internal", 0);
						values.put("favorite", 0);
						values.put("content", "");
						values.put("thumb_url", imageUrl);
						mContext.getContentResolver().insert(QuasaraProvider.CONTENT_URI, values);
					}
					else
					{
						database.close();
						mContext.getContentResolver().update(QuasaraProvider.CONTENT_URI, values,
								"_id = " + jsonPost.getLong("id"), null);
					}

					// Search rows are keyed by slug and added only when absent.
					if (!searchDatabase.havePost(jsonPost.getString("slug")))
						searchDatabase.insertPostSearch(search_values);

					// Download post image...
					if (QuasaraPreferences.getInstance(mContext).downloadImages())
						new DownloadImageDao(imageUrl, jsonPost.getString("slug")).execute();
				}

			}
			catch (JSONException e)
			{
				// The IOException thrown below is caught by the outer IOException handler, which
				// sends the error broadcast with curr and returns false.
				e.printStackTrace();
				// A response that isn't the expected JSON is a failed load, reported as one.
				throw new IOException(e.toString());
			}
		}
		catch (ClientProtocolException e)
		{
			Intent intent = new Intent(QuasaraMessages.INTENT_POST_LIST_OTHER_ERROR);
			intent.putExtra("error", mContext.getString(R.string.error_connection));
			intent.putExtra("curr", mCurr);
			mContext.sendBroadcast(intent);
			return false;
		}
		catch (NullPointerException e)
		{
			// This path returns false without an error broadcast; only the finish broadcast
			// reports the failure.
			return false;
		}
		catch (IOException e)
		{
			Intent intent = new Intent(QuasaraMessages.INTENT_POST_LIST_OTHER_ERROR);
			intent.putExtra("curr", mCurr);
			intent.putExtra("error", mContext.getString(R.string.error_connection));
			mContext.sendBroadcast(intent);
			return false;
		}

		return true;

	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		// The finish broadcast carries both curr and the result, so it follows any error broadcast
		// on failure.
		if (!isCancelled())
		{
			Intent intent = new Intent(QuasaraMessages.INTENT_POST_LIST_OTHER_FINISH);
			intent.putExtra("curr", mCurr);
			intent.putExtra("result", result);
			mContext.sendBroadcast(intent);
		}
		super.onPostExecute(result);
	}

	/**
	 * Broadcasts, preferences and database access go through mContext, so an Activity must be
	 * attached again before the task reaches them.
	 */
	public void detach()
	{
		this.mContext = null;
	}

	public void attach(Activity context)
	{
		this.mContext = context;
	}

	/**
	 * Upserts each category and links it to the post. A category with a missing field is skipped,
	 * and an empty title is kept as it is.
	 */
	private void getCategories(JSONArray categories, long guid)
	{
		final QuasaraDatabase database = new QuasaraDatabase(mContext);
		for (int j = 0; j < categories.length(); j++)
		{
			try
			{
				JSONObject currentCategory = categories.getJSONObject(j);
				long category_id = currentCategory.getLong("id");
				String category_title = currentCategory.getString("title");
				long category_parent = currentCategory.getLong("parent");
				long category_count = currentCategory.getLong("post_count");

				category_title = category_title.length() == 0 ? category_title : ("" + Character.toUpperCase(category_title.charAt(0)))
						+ category_title.substring(1);
				category_title = category_title.trim();

				ContentValues categoryValues = new ContentValues();
				categoryValues.put("_id", category_id);
				categoryValues.put("title", category_title);
				categoryValues.put("parent", category_parent);
				categoryValues.put("p_count", category_count);
				categoryValues.put("internal", 1);

				database.openToWrite();
				long valueConfirmation = database.insertCategory(categoryValues);
				// A -1 from insertCategory is handled as an existing row and updated instead; the
				// link below is written either way.
				if (valueConfirmation == -1)
				{
					database.updateCategory(categoryValues, category_id);
				}

				database.insertPostCategories(guid, category_id);
				database.close();

			}
			catch (JSONException e)
			{
			}
		}
	}

	private String getImageUrl(String html)
	{
		String imageURL = "";
		// The lazy .*? makes each find stop at the next img tag, so tags are visited in order. The
		// first one outside the two excluded image paths wins, e.g. an excluded icon followed by a
		// photo yields the photo.
		Pattern p = Pattern.compile(".*?<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>",
				Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(html);
		while (m.find())
		{
			if (imageURL.equals("") && !m.group(1).contains("http://news.example/wp-content/images/")
					&& !m.group(1).contains("http://news.example/wp-includes/images/"))
			{
				imageURL = m.group(1);
			}
		}

		return imageURL;
	}
}
