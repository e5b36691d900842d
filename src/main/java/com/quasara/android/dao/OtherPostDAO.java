/*
 * Loads one post by slug from the site's JSON API on a background thread and stores it locally. It
 * reports start, error and finish through broadcasts sent on the given Activity. doInBackground
 * fetches page 1 and joins any later pages into one body, then saves the post's categories and
 * author. It picks a thumbnail from the excerpt and the body, and records body images and YouTube
 * links in QuasaraDatabase. The post row is inserted or updated through the content provider, a
 * search row is added only when missing, and an image download may start.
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

public class OtherPostDAO extends AsyncTask<Void, Void, Void>
{
	private Activity mContext;
	/**
	 * The slug and a page number are appended to build each request, e.g. slug abc gives a URL
	 * ending in "&slug=abc&page=1". The exclude list drops fields that this class never reads.
	 */
	private static final String FEED_URL = "http://news.example/api/get_post/?exclude=attachments,comments,tags,type,status,title_plain,modified,comment_status&slug=";
	private String mSlug;

	public OtherPostDAO(Activity context, String slug)
	{
		mContext = context;
		mSlug = slug;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		// Sent before any background work, so receivers see it before any error or finish
		// broadcast.
		Intent intent = new Intent(QuasaraMessages.INTENT_POST_OTHER_STARTS);
		mContext.sendBroadcast(intent);
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		try
		{
			// Only page 1 is fetched here; getOnlyDescription fetches any further pages of a split
			// post.
			final String jsonResponse = NetUtil.getJSON(FEED_URL + mSlug + "&page=1");
			try
			{
				final JSONObject json = new JSONObject(jsonResponse);
				final JSONObject post = json.getJSONObject("post");

				final QuasaraDatabase database = new QuasaraDatabase(mContext);
				final SearchDatabase searchDatabase = new SearchDatabase(mContext);

				ContentValues values = new ContentValues();
				ContentValues search_values = new ContentValues();
				// The full multi-page body feeds the stored content and all of the image and video
				// scans below.
				String description = getOnlyDescription(post);

				// Categories and their links to this post id are written before the post row
				// itself.
				getCategories(post.getJSONArray("categories"), post.getLong("id"));

				values.put("_id", post.getLong("id")); // GUID
				search_values.put("guid", post.getString("slug"));

				values.put("slug", post.getString("slug"));
				values.put("url", post.getString("url"));
				values.put("title", post.getString("title")); // Title
				search_values.put("suggest_text_1",
						Html.fromHtml(post.getString("title")).toString());
				// Html.fromHtml is applied twice so that text escaped twice is fully decoded, e.g.
				// "&amp;amp;" becomes "&amp;" and then "&".
				SpannableStringBuilder ssb = (SpannableStringBuilder) Html.fromHtml(post.getString("excerpt"));
				ssb = (SpannableStringBuilder) Html.fromHtml(ssb.toString());
				// The host-name swap changes the body that is stored and scanned; the excerpt is
				// swapped separately, only where it is scanned for an image.
				description = description.replaceAll("oldnews.example", "news.example");
				// Because replaceAll takes a regex, this removes any bracketed run of three
				// characters, which includes the "[...]" marker.
				search_values.put("suggest_text_2", ssb.toString().replaceAll("\\[...\\]", ""));

				// The author name is stored with its first character upper-cased, e.g. "editor"
				// becomes "Editor"; the author table row below gets the same form.
				values.put("author", ("" + Character.toUpperCase(post.getJSONObject("author").getString("name")
						.charAt(0))) + post.getJSONObject("author").getString("name").substring(1)); // Author
				values.put("author_id", post.getJSONObject("author").getLong("id")); // Author

				ContentValues values_author = new ContentValues();
				values_author.put("_id", post.getJSONObject("author").getLong("id"));
				values_author.put("name", ("" + Character.toUpperCase(post.getJSONObject("author")
						.getString("name").charAt(0))) + post.getJSONObject("author").getString("name").substring(1));
				values_author.put("internal", 1);

				// Each database step opens the connection for one call and closes it right after;
				// the same pattern repeats throughout this class.
				database.openToWrite();
				database.insertAuthor(values_author);
				database.close();

				values.put("date", post.getString("date")); // Date

				// The thumbnail comes first from an img tag in the excerpt, then from the body.
				// Each later pass only fills imageUrl while it is still empty, so earlier sources
				// take priority.
				String imageUrl = getImageUrl(ssb.toString().replaceAll("oldnews.example", "news.example")); // Image
																											// Url

				if (imageUrl.equals(""))
				{
					imageUrl = getImageUrl(description);
				}

				// The NoSave passes only offer a candidate from img or div src attributes that
				// name a .jpg, .jpeg or .png file; they write nothing to the database.
				imageUrl = getDescriptionImageNoSave(
						description,
						post.getLong("id"),
						imageUrl,
						".<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
				
				imageUrl = getDescriptionImageNoSave(
						description,
						post.getLong("id"),
						imageUrl,
						".<div [^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
				
				// The Save passes record every qualifying image against the post id, even when
				// imageUrl is already set. This stores body images whether or not one becomes the
				// thumbnail.
				imageUrl = getDescriptionImageSave(
						description,
						post.getLong("id"),
						imageUrl,
						".<div [^>]+style\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
				
				imageUrl = getDescriptionImageSave(
						description,
						post.getLong("id"),
						imageUrl,
						".<a[^>]+href\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>\\d+</a>");
				
				// This pattern and the next differ only in the space after the lightbox rel
				// attribute, so links are matched both with and without that space.
				imageUrl = getDescriptionImageSave(
						description,
						post.getLong("id"),
						imageUrl,
						".<a[^>]+href\\s*=\\s*['\"]([^'\"]+)['\"] rel=\"lightbox\\[\\d+\\]\" [^>]*>");
				imageUrl = getDescriptionImageSave(
						description,
						post.getLong("id"),
						imageUrl,
						".<a[^>]+href\\s*=\\s*['\"]([^'\"]+)['\"] rel=\"lightbox\\[\\d+\\]\"[^>]*>");

				// Only sources containing youtube.com in iframe, embed or param tags are recorded
				// as the post's videos; these passes leave imageUrl unchanged.
				getDescriptionVideo(description, post.getLong("id"),
						".<iframe[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
				getDescriptionVideo(description, post.getLong("id"),
						".<embed [^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
				getDescriptionVideo(description, post.getLong("id"),
						".<param [^>]+value\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");

				values.put("content", description);// Description
				values.put("thumb_url", imageUrl);
				values.put("n_comments", post.getLong("comment_count")); // Comment
																				// Count

				database.openToRead();
				// Only the insert for a new post sets favorite, internal and excerpt. The update
				// for a stored post sends none of these three columns.
				if (!database.postExists(post.getLong("id")))
				{
					database.close();
					values.put("favorite", 0);
					values.put("internal", 0);
					values.put("excerpt", ssb.toString().replaceAll("\\[...\\]", "")); // Excerpt

					mContext.getContentResolver().insert(QuasaraProvider.CONTENT_URI, values);

				}
				else
				{
					database.close();
					mContext.getContentResolver().update(QuasaraProvider.CONTENT_URI, values,
							"_id = " + post.getLong("id"), null);
				}

				// Search rows are keyed by slug and added only when the slug is absent; an
				// existing search row is not changed here.
				if (!searchDatabase.havePost(post.getString("slug")))
					searchDatabase.insertPostSearch(search_values);

				// Download post image...
				QuasaraPreferences prefs = QuasaraPreferences.getInstance(mContext);
				if (prefs.downloadImages())
				{
					// The download runs as its own task keyed by slug, and it starts even when no
					// image was found and imageUrl is empty.
					new DownloadImageDao(imageUrl, post.getString("slug")).execute();
				}
			}
			catch (JSONException e)
			{
				// A response that is not the expected JSON is reported with the same connection
				// error text as a network failure.
				Intent intent = new Intent(QuasaraMessages.INTENT_POST_OTHER_ERROR);
				intent.putExtra("error", mContext.getString(R.string.error_connection));
				mContext.sendBroadcast(intent);
			}
		}
		catch (ClientProtocolException e)
		{
			Intent intent = new Intent(QuasaraMessages.INTENT_POST_OTHER_ERROR);
			intent.putExtra("error", mContext.getString(R.string.error_connection));
			mContext.sendBroadcast(intent);
		}
		catch (NullPointerException e)
		{
		}
		catch (IOException e)
		{
			Intent intent = new Intent(QuasaraMessages.INTENT_POST_OTHER_ERROR);
			intent.putExtra("error", mContext.getString(R.string.error_connection));
			mContext.sendBroadcast(intent);
		}
		// After an error broadcast, onPostExecute still sends the finish broadcast. A
		// NullPointerException sends no error broadcast, so receivers see only the finish.
		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		// The finish broadcast is skipped for a cancelled task.
		if (!isCancelled())
		{
			Intent intent = new Intent(QuasaraMessages.INTENT_POST_OTHER_FINISH);
			mContext.sendBroadcast(intent);
		}
		super.onPostExecute(result);
	}

	/**
	 * Broadcasts and all database access go through mContext, so attach must supply an Activity
	 * again before the task reaches any of them.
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
	 * Returns page 1's content, extended with later pages when it links to page 2. If a field is
	 * missing, the result is the text read so far, or "".
	 */
	private String getOnlyDescription(JSONObject post)
	{
		String description = "";

		try
		{
			description = post.getString("content");
			// The link test joins url, the number and a slash, e.g. url "p/" gives "p/2/".
			if (description.contains(post.getString("url") + 2 + "/"))
			{
				description = getNextPage(post.getString("url"), post.getString("slug"), 2, description);
			}
		}
		catch (JSONException e)
		{
		}
		return description;
	}

	/**
	 * Fetches page n and recurses while a page links to page n+1, so three pages give "p1 p2 p3".
	 * A failed fetch leaves aux empty, which adds only a space and ends the recursion.
	 */
	private String getNextPage(String url, String slug, int page, String description)
	{
		String aux = "";
		final String jsonResponse;
		try
		{
			jsonResponse = NetUtil.getJSON(FEED_URL + mSlug + "&page=" + page);
			final JSONObject json = new JSONObject(jsonResponse);
			final JSONObject post = json.getJSONObject("post");
			aux = post.getString("content");
		}
		catch (ClientProtocolException e)
		{
			e.printStackTrace();
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		// Only the page just fetched is checked for a link to the next page.
		if (aux.contains(url + (page + 1) + "/"))
		{
			aux = getNextPage(url, slug, page + 1, aux);
		}
		description = description + " " + aux;
		return description;
	}

	/**
	 * Upserts each category and links it to the post. A category with a missing field is skipped,
	 * and the loop goes on to the next one.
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

				// The first character of the title is upper-cased before trimming.
				category_title = ("" + Character.toUpperCase(category_title.charAt(0))) + category_title.substring(1);
				category_title = category_title.trim();

				ContentValues categoryValues = new ContentValues();
				categoryValues.put("_id", category_id);
				categoryValues.put("title", category_title);
				categoryValues.put("parent", category_parent);
				categoryValues.put("p_count", category_count);
				categoryValues.put("internal", 1);

				database.openToWrite();
				long valueConfirmation = database.insertCategory(categoryValues);
				// A -1 from insertCategory is handled as an existing row, which is then updated
				// with the same values.
				if (valueConfirmation == -1)
				{
					database.updateCategory(categoryValues, category_id);
				}

				// The post-category link is written whether the category was inserted or updated.
				database.insertPostCategories(guid, category_id);
				database.close();

			}
			catch (JSONException e)
			{
			}
		}
	}

	/**
	 * Because the leading .* is greedy and . does not cross line breaks, each find lands on the
	 * last img tag of a line. The result is the first such tag that lies outside the two excluded
	 * site image paths.
	 */
	private String getImageUrl(String html)
	{
		String imageURL = "";
		Pattern p = Pattern.compile(".*<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>",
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

	/**
	 * Scans html with regex, keeps group 1 when it names a .jpg, .jpeg or .png file outside the
	 * excluded paths, and records each one for parentId. It returns imageURL unchanged unless that
	 * was empty.
	 */
	private synchronized String getDescriptionImageSave(String html, long parentId, String imageURL, String regex)
	{
		final QuasaraDatabase database = new QuasaraDatabase(mContext);
		Pattern p = Pattern.compile(regex,
				Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(html);
		while (m.find())
		{
			if (m.group(1).contains(".jpeg") || m.group(1).contains(".jpg") || m.group(1).contains(".png")
					|| m.group(1).contains(".JPG") || m.group(1).contains(".PNG") || m.group(1).contains(".JPEG"))
			{
				if (!m.group(1).contains("http://news.example/wp-content/images/")
						&& !m.group(1).contains("http://news.example/wp-includes/images/"))
				{
					String attachment = m.group(1);
					if (attachment.contains(".php?src="))
					{
						// Unwraps a resizer link to the file it wraps, e.g.
						// "resize.php?src=pic.jpg&w=90" gives "pic.jpg"; without "&", everything
						// after "src=" is kept.
						int start = attachment.indexOf(".php?src=") + ".php?src=".length();
						int end = attachment.indexOf("&", start);
						attachment = end == -1 ? attachment.substring(start) : attachment.substring(start, end);
					}
					// Only the first qualifying match fills an empty imageURL; later matches are
					// still recorded.
					if (imageURL.equals(""))
					{
						imageURL = attachment;
					}
					database.openToWrite();
					database.insertImage(attachment, parentId);
					database.close();

				}
			}
		}

		return imageURL;
	}

	/**
	 * Uses the same matching and unwrapping as getDescriptionImageSave but never writes, so it
	 * only supplies a candidate thumbnail.
	 */
	private synchronized String getDescriptionImageNoSave(String html, long parentId, String imageURL, String regex)
	{

		Pattern p = Pattern.compile(regex,
				Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(html);
		while (m.find())
		{
			if (m.group(1).contains(".jpeg") || m.group(1).contains(".jpg") || m.group(1).contains(".png")
					|| m.group(1).contains(".JPG") || m.group(1).contains(".PNG") || m.group(1).contains(".JPEG"))
			{
				if (!m.group(1).contains("http://news.example/wp-content/images/")
						&& !m.group(1).contains("http://news.example/wp-includes/images/"))
				{
					String attachment = m.group(1);
					if (attachment.contains(".php?src="))
					{
						int start = attachment.indexOf(".php?src=") + ".php?src=".length();
						int end = attachment.indexOf("&", start);
						attachment = end == -1 ? attachment.substring(start) : attachment.substring(start, end);
					}
					if (imageURL.equals(""))
					{
						imageURL = attachment;
					}

				}
			}
		}

		return imageURL;
	}

	/**
	 * Records every group-1 match that contains youtube.com as a video of parentId; repeated
	 * matches are each inserted.
	 */
	private void getDescriptionVideo(String html, long parentId, String regex)
	{
		final QuasaraDatabase database = new QuasaraDatabase(mContext);
		Pattern p = Pattern.compile(regex,
				Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(html);
		while (m.find())
		{
			if (m.group(1).contains("youtube.com"))
			{
				database.openToWrite();
				database.insertVideo(m.group(1), parentId);
				database.close();
			}
		}
	}

}
