/*
 * Runs one page of a search in the background and stores each result locally. It broadcasts a
 * start, then fetches a JSON list of posts. The request is built from the given URL, the quoted
 * query, the page number and the preferred page size. Each post's categories, author, post row and
 * search suggestion are written, an image download may start, and the stored row is read back and
 * handed to the Quasara singleton. The finish broadcast carries mCurr and the Boolean result;
 * network and parse failures first send an error broadcast with mCurr.
 */
package com.quasara.android.dao;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Html;
import android.text.SpannableStringBuilder;

import com.quasara.android.Quasara;
import com.quasara.android.QuasaraMessages;
import com.quasara.android.QuasaraPreferences;
import com.quasara.android.R;
import com.quasara.android.data.QuasaraDatabase;
import com.quasara.android.data.QuasaraProvider;
import com.quasara.android.data.entities.Post;
import com.quasara.android.search.SearchDatabase;
import com.quasara.android.util.NetUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchListDAO extends AsyncTask<Void, Void, Boolean> {

	/**
	 * Used for broadcasts, preferences, databases and the content resolver. detach sets it to null
	 * and attach replaces it, so an Activity must be attached whenever a callback or background
	 * step reads it.
	 */
	private Activity mContext;
	/**
	 * Passed back unchanged as the "curr" extra of the error and finish broadcasts.
	 */
	private int mCurr;
	private String mUrl;
	private String mQuery;
	private int mPage;
	
	public SearchListDAO(int curr, Activity context, String url, String query){
		mCurr = curr;
		mContext = context;
		mUrl = url;
		// The query is wrapped in single quotes before it is encoded. For example, a+b becomes
		// 'a+b', then 'a b' after the plus replacement, and is sent as %27a+b%27.
		mQuery = "'" + query + "'";
		// This constructor always requests page 1; the other one takes the page explicitly.
		mPage = 1;
	}
	
	public SearchListDAO(int curr, Activity context, String url, String query, int page){
		mCurr = curr;
		mContext = context;
		mUrl = url;
		mQuery = "'" + query + "'";
		mPage = page;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		Intent intent = new Intent(QuasaraMessages.INTENT_POST_LIST_SEARCH_STARTS);
		mContext.sendBroadcast(intent);
	}	

	@Override
	protected Boolean doInBackground(Void... params) {
		// count starts as the preferred page size and is later lowered to the number of posts
		// actually returned.
		int count = QuasaraPreferences.getInstance(mContext).getDefaultPostListCount();
		try {
			
			// The caller sends spaces as '+', so a '+' is a space here too.
			String response = NetUtil.getJSON(mUrl + URLEncoder.encode(mQuery.replace('+', ' '), "UTF-8") + "&page=" + mPage + "&count=" + count);
		
			try {
	            JSONObject json  = new JSONObject(response);
	            JSONArray posts  = json.getJSONArray("posts");  
	            // Only the first count posts are stored. With a preference of 10 and 7 posts
	            // returned the loop runs 7 times; with 12 returned it runs 10.
	            count = (count > posts.length())? posts.length() : count;  
	            
	            QuasaraDatabase database = new QuasaraDatabase(mContext);
	            SearchDatabase searchDatabase = new SearchDatabase(mContext);
	            
	            for (int i=0; i<count; i++) {
	            	
	                JSONObject post = posts.getJSONObject(i);
	                ContentValues values = new ContentValues();
	                ContentValues search_values = new ContentValues();
	                
	                // Categories and their links to the post are written before the post row
	                // itself, each in its own open and close of the database.
	                getCategories(post.getJSONArray("categories"), post.getLong("id"));
	                
	                values.put("_id", post.getLong("id"));
	                search_values.put("guid", post.getString("slug"));
	                values.put("slug", post.getString("slug"));
	                values.put("url", post.getString("url"));
	                values.put("title", post.getString("title"));
	                // Html.fromHtml turns the title's markup and entities into plain text for the
	                // suggestion row. The cast assumes fromHtml returns a SpannableStringBuilder.
	                search_values.put("suggest_text_1", ((SpannableStringBuilder) Html.fromHtml(post.getString("title"))).toString());
	                SpannableStringBuilder string_desc = ((SpannableStringBuilder) Html.fromHtml(post.getString("excerpt")));
	                // The excerpt is decoded twice so that entities left over after the first
	                // pass, for example "&amp;amp;" becoming "&", end up as plain text.
	                string_desc = ((SpannableStringBuilder) Html.fromHtml(string_desc.toString()));
	                // Only the literal "[...]" marker is removed.
	                values.put("excerpt", string_desc.toString().replace("[...]", ""));
	                search_values.put("suggest_text_2", string_desc.toString().replace("[...]", ""));
	                // The first character of the author name is upper-cased, so "editor" becomes
	                // "Editor". An empty name stays empty instead of reaching charAt(0).
	                values.put("author", post.getJSONObject("author").getString("name").length() == 0 ? "" : Character.toUpperCase(post.getJSONObject("author").getString("name").charAt(0)) + post.getJSONObject("author").getString("name").substring(1));
	                values.put("author_id", post.getJSONObject("author").getLong("id"));
	                ContentValues values_author = new ContentValues();
	                values_author.put("_id", post.getJSONObject("author").getLong("id"));
	                values_author.put("name", post.getJSONObject("author").getString("name").length() == 0 ? "" : Character.toUpperCase(post.getJSONObject("author").getString("name").charAt(0)) + post.getJSONObject("author").getString("name").substring(1));
	                values_author.put("internal", 1);
	                // The author row is written for every post, so an author shared by several
	                // posts reaches insertAuthor once per post.
	                database.openToWrite();
	                database.insertAuthor(values_author);
	                database.close();
	                values.put("date", post.getString("date"));
	                // The thumbnail is searched for in the excerpt first and in the full content
	                // only when the excerpt yields none. In both, one host name is rewritten to
	                // another before matching.
	                String thumb_url = getImageUrl(post.getString("excerpt").replaceAll("oldblog.example", "blog.example"));
	                if (thumb_url.equals(""))
	                	thumb_url = getImageUrl(post.getString("content").replaceAll("oldblog.example", "blog.example"));
	                values.put("n_comments", post.getLong("comment_count"));
	                database.openToRead();
	                // New posts also get internal, favorite, an empty content and the thumbnail.
	                // An update writes only the fields set above, so those four columns keep their
	                // stored values.
	                if (!database.postExists(post.getLong("id"))){
	                	database.close();
	                	
	                	values.put("internal", 0);
	                	values.put("favorite", 0);
	                	values.put("content", "");
	                	values.put("thumb_url", thumb_url);
	                	
	                	mContext.getContentResolver().insert(QuasaraProvider.CONTENT_URI, values);
	                }
	                else{
	                	database.close();
	                	mContext.getContentResolver().update(QuasaraProvider.CONTENT_URI, values, "_id = " + post.getLong("id"), null);
	                }
	                
	                // The suggestion row is keyed by slug and added only when no row with that
	                // slug exists yet.
	                if (!searchDatabase.havePost(post.getString("slug")))
	                	searchDatabase.insertPostSearch(search_values);
	                
	                // When the preference allows, the thumbnail is downloaded by a separate task
	                // keyed by the post's slug.
	                if (QuasaraPreferences.getInstance(mContext).downloadImages())
	                	(new DownloadImageDao(thumb_url, post.getString("slug"))).execute();

	                database.openToWrite();
	                // The row is read back after the write, so the Post given to Quasara holds the
	                // merged values, such as content kept from an earlier full fetch.
	                Post _post = database.getPost("_id = " + post.getLong("id"));
	                database.close();
					
	                Quasara.getInstance().addPost(_post);
	            }
	        } catch (JSONException e) {
	            e.printStackTrace();
	            // A response that isn't the expected JSON is a failed load, reported as one.
	            throw new IOException(e.toString());
	        }
		} catch (ClientProtocolException e) {
			Intent intent = new Intent(QuasaraMessages.INTENT_POST_LIST_SEARCH_ERROR);
			intent.putExtra("error", mContext.getString(R.string.error_connection));
			intent.putExtra("curr", mCurr);
			mContext.sendBroadcast(intent);
			// ClientProtocolException is a subclass of IOException, so its clause has to come
			// before the IOException clause. Both clauses send the same error.
			return false;
		} catch (NullPointerException e) {
			// A NullPointerException, for example from a detached context, ends the task with
			// false and sends no error broadcast.
			return false;
		} catch (IOException e) {
			Intent intent = new Intent(QuasaraMessages.INTENT_POST_LIST_SEARCH_ERROR);
			intent.putExtra("curr", mCurr);
			intent.putExtra("error", mContext.getString(R.string.error_connection));
			mContext.sendBroadcast(intent);
			return false;
		}
		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		if (!isCancelled()){
			Intent intent = new Intent(QuasaraMessages.INTENT_POST_LIST_SEARCH_FINISH);
			intent.putExtra("curr", mCurr);
			// Receivers get the same "curr" as any earlier error broadcast, plus the Boolean
			// outcome.
			intent.putExtra("result", result);
			mContext.sendBroadcast(intent);
		}
		
		super.onPostExecute(result);
	}
	
	public void detach(){
		// Drops the Activity reference. attach must supply a new one before any callback or
		// background step uses mContext.
		mContext = null;
	}
	
	public void attach(Activity context){
		mContext = context;
	}
	
	// Stores the post's categories and links them to the post
	private void getCategories(JSONArray array, long post_id){
		// One database object is reused for every category, and it is opened and closed around
		// each one.
		QuasaraDatabase database = new QuasaraDatabase(mContext);
        for (int i = 0; i < array.length(); i ++){
            // A category with a missing or mistyped field is skipped by the empty catch, and the
            // remaining categories are still processed.
            try {
                JSONObject category = array.getJSONObject(i);
                long id = category.getLong("id");
                String title = category.getString("title");
                long parent = category.getLong("parent");
                long count = category.getLong("post_count");
                
                // The first character is upper-cased and surrounding whitespace is then removed.
                // An empty title is left as it is.
                title = title.length() == 0 ? title : Character.toUpperCase(title.charAt(0)) + title.substring(1);
                title = title.trim();
                
                ContentValues values = new ContentValues();
                values.put("_id", id);
                values.put("title", title);
                values.put("parent", parent);
                values.put("p_count", count);
                values.put("internal", 1);
                database.openToWrite();
                // A -1 from insertCategory is taken to mean the row already exists, so the
                // category is updated instead. The post link is inserted in either case.
                if (database.insertCategory(values) == -1)
                	database.updateCategory(values, id);
                database.insertPostCategories(post_id, id);
                database.close();
                
            } catch (JSONException e) {
            }
        }
	}
	
	// Returns the first image URL in the HTML that isn't one of the site's own theme images
	private String getImageUrl(String description){
	    String url = "";

	    // The leading ".*?" is lazy, so each find() stops at the next <img> tag.
	    Pattern pat = Pattern.compile(
	        ".*?<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>",
	        Pattern.CASE_INSENSITIVE);
	    Matcher mat = pat.matcher(description);
	    while (mat.find()) {
	    	// url is set only by the first qualifying match. Later matches are still scanned but
	    	// ignored.
	    	if (url.equals(""))
	    		if (!mat.group(1).contains("http://blog.example/wp-content/images/"))
	    			if (!mat.group(1).contains("http://blog.example/wp-includes/images/"))
	    				url = mat.group(1);
	    }
	    return url;
	}
}
