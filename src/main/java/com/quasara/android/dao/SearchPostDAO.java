/*
 * Fetches one post by slug in the background and stores it in full, between start and finish
 * broadcasts. The content is gathered across all of the post's pages and then scanned with several
 * patterns. Image patterns choose a thumbnail, some of them also store every image found, and
 * video patterns store YouTube links, all against the post id. The post row is inserted or updated
 * through the content provider along with its author, categories and a search suggestion row, and
 * an image download may follow. Failures send an error broadcast except a NullPointerException,
 * which is ignored; the finish broadcast follows in either case.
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

public class SearchPostDAO extends AsyncTask<Void, Void, Void>{

	private Activity mContext;
	/**
	 * Appended as is to FEED_URL, both for the first page and for later pages.
	 */
	private String mSlug;
	
	/**
	 * Request prefix that excludes fields this task does not read. The slug and a page number are
	 * appended after it.
	 */
	private static final String FEED_URL = "http://blog.example/api/get_post/?exclude=attachments,comments,tags,type,status,title_plain,modified,comment_status&slug=";
	
	public SearchPostDAO(Activity context, String slug){
		mContext = context;
		mSlug = slug;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		Intent intent = new Intent(QuasaraMessages.INTENT_POST_SEARCH_STARTS);
		mContext.sendBroadcast(intent);
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			
			// Page 1 is the post's first page; any further pages are fetched by getNextPage.
			String response = NetUtil.getJSON(FEED_URL + mSlug + "&page=1");
			
			try {
            	JSONObject post  = new JSONObject(response).getJSONObject("post");
				
            	QuasaraDatabase database = new QuasaraDatabase(mContext);
                SearchDatabase searchDatabase = new SearchDatabase(mContext);
                
                ContentValues values = new ContentValues();
                ContentValues search_values = new ContentValues();
                // Gathering the content may trigger one more network fetch per extra page, all
                // before anything is stored.
                String description = getOnlyDescription(post);
                
                getCategories(post.getJSONArray("categories"), post.getLong("id"));
                
                values.put("_id", post.getLong("id"));
                search_values.put("guid", post.getString("slug"));
                values.put("slug", post.getString("slug"));
                values.put("url", post.getString("url"));
                values.put("title", post.getString("title"));
                search_values.put("suggest_text_1", ((SpannableStringBuilder) Html.fromHtml(post.getString("title"))).toString());
                SpannableStringBuilder string_desc = ((SpannableStringBuilder) Html.fromHtml(post.getString("excerpt")));
                // The excerpt is decoded twice, so entities that were escaped twice end up as
                // plain text.
                string_desc = ((SpannableStringBuilder) Html.fromHtml(string_desc.toString()));
                // The host rewrite is applied to the content before any image or video scanning,
                // so the stored content and the URLs taken from it use the replacement host.
                description = description.replaceAll("oldblog.example", "blog.example");
                search_values.put("suggest_text_2", string_desc.toString().replaceAll("\\[...\\]", ""));
                // The first character of the author name is upper-cased, so "editor" becomes
                // "Editor".
                values.put("author", Character.toUpperCase(post.getJSONObject("author").getString("name").charAt(0)) + post.getJSONObject("author").getString("name").substring(1));
                values.put("author_id", post.getJSONObject("author").getLong("id"));
                ContentValues values_author = new ContentValues();
                values_author.put("_id", post.getJSONObject("author").getLong("id"));
                values_author.put("name", Character.toUpperCase(post.getJSONObject("author").getString("name").charAt(0)) + post.getJSONObject("author").getString("name").substring(1));
                values_author.put("internal", 1);
                database.openToWrite();
                database.insertAuthor(values_author);
                database.close();
                values.put("date", post.getString("date"));
                // The first candidate comes from the decoded excerpt text, and the rewritten
                // content is used as a fallback.
                String thumb_url = getImageUrl(string_desc.toString().replaceAll("oldblog.example", "blog.example"));
                if (thumb_url.equals(""))
                	thumb_url = getImageUrl(description);
                
                // Each later pattern fills thumb_url only while it is still empty, so sources
                // earlier in this order win. Every pattern starts with ".", so a tag must have at
                // least one character before it to match. The Save variants record every matching
                // image even when the thumbnail is already set.
                thumb_url = getDescriptionImageNoSave(description, post.getLong("id"), thumb_url, ".<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
                thumb_url = getDescriptionImageNoSave(description, post.getLong("id"), thumb_url, ".<div [^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
                thumb_url = getDescriptionImageSave(description, post.getLong("id"), thumb_url, ".<div [^>]+style\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
                thumb_url = getDescriptionImageSave(description, post.getLong("id"), thumb_url, ".<a[^>]+href\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>\\d+</a>");
                thumb_url = getDescriptionImageSave(description, post.getLong("id"), thumb_url, ".<a[^>]+href\\s*=\\s*['\"]([^'\"]+)['\"] rel=\"lightbox\\[\\d+\\]\" [^>]*>");
                thumb_url = getDescriptionImageSave(description, post.getLong("id"), thumb_url, ".<a[^>]+href\\s*=\\s*['\"]([^'\"]+)['\"] rel=\"lightbox\\[\\d+\\]\"[^>]*>");
                // Video sources are taken from iframe, embed and param tags.
                getDescriptionVideo(description, post.getLong("id"), ".<iframe[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
                getDescriptionVideo(description, post.getLong("id"), ".<embed [^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
                getDescriptionVideo(description, post.getLong("id"), ".<param [^>]+value\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
                
                // Unlike excerpt, favorite and internal, content and thumb_url are also written on
                // update, replacing whatever the list search stored.
                values.put("content", description);
                values.put("thumb_url", thumb_url);
                values.put("n_comments", post.getLong("comment_count"));
                database.openToRead();
                // New rows get favorite 0, internal 0 and the cleaned excerpt; an update leaves
                // those columns untouched.
                if (!database.postExists(post.getLong("id"))){
                	database.close();
                	
                	values.put("favorite", 0);
                	values.put("internal", 0);
                	values.put("excerpt", string_desc.toString().replaceAll("\\[...\\]", ""));
                	
                	mContext.getContentResolver().insert(QuasaraProvider.CONTENT_URI, values);
                }
                else{
                	database.close();
                	mContext.getContentResolver().update(QuasaraProvider.CONTENT_URI, values, "_id = " + post.getLong("id"), null);
                }
                
                if (!searchDatabase.havePost(post.getString("slug")))
                	searchDatabase.insertPostSearch(search_values);
                
                if (QuasaraPreferences.getInstance(mContext).downloadImages())
                	(new DownloadImageDao(thumb_url, post.getString("slug"))).execute();
				
			} catch (JSONException e) {
				// A response that is not the expected JSON is reported with the same message as a
				// connection error.
				Intent intent = new Intent(QuasaraMessages.INTENT_POST_SEARCH_ERROR);
				intent.putExtra("error", mContext.getString(R.string.error_connection));
				mContext.sendBroadcast(intent);
	        }        	
		} catch (ClientProtocolException e) {
			Intent intent = new Intent(QuasaraMessages.INTENT_POST_SEARCH_ERROR);
			intent.putExtra("error", mContext.getString(R.string.error_connection));
			mContext.sendBroadcast(intent);
		} catch (NullPointerException e) {
		} catch (IOException e) {
			Intent intent = new Intent(QuasaraMessages.INTENT_POST_SEARCH_ERROR);
			intent.putExtra("error", mContext.getString(R.string.error_connection));
			mContext.sendBroadcast(intent);
		}
		
		// The task always returns null; failure is signalled only by the error broadcast.
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		if (!isCancelled()){
			Intent intent = new Intent(QuasaraMessages.INTENT_POST_SEARCH_FINISH);
			// The finish broadcast carries no extras, and on failure it follows the error
			// broadcast.
			mContext.sendBroadcast(intent);
		}
		
		super.onPostExecute(result);
	}
	
	public void detach(){
		mContext = null;
	}
	
	public void attach(Activity context){
		mContext = context;
	}
	
	// Returns the post content, including the following pages when the post is split
	private String getOnlyDescription(JSONObject post){
		String description = "";
		
		try{
			description = post.getString("content");
			// A link to the post URL followed by "2/" marks a split post. For example, a URL
			// ending in "/my-post/" with a link ending in "/my-post/2/" starts the fetch of page
			// 2.
			if (description.contains(post.getString("url") +  "2/"))
				description = getNextPage(post.getString("url"), post.getString("slug"), 2, description);
		}
		catch(JSONException e){}
		
		return description;
	}
	
	// Fetches the given page and appends it, recursing while a link to the next page is found
	private String getNextPage(String url, String slug, int page, String current){
		// aux stays empty if the fetch or the parse fails. A failed page then adds only a space,
		// and recursion stops because an empty string contains no next-page link.
		String aux = "";
		
		try {
			String response = NetUtil.getJSON(FEED_URL + mSlug + "&page=" + page);
			
			JSONObject post  = new JSONObject(response).getJSONObject("post");
			aux = post.getString("content");
			
        } catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		catch(JSONException e){
			e.printStackTrace();
		}
		
		// Recursion continues while each page links to the next one. If pages 2 and 3 are fetched
		// and page 3 has no link, the result is current + " " + (page2 + " " + page3).
		if (aux.contains(url +  (page + 1) + "/"))
			aux = getNextPage(url, slug, page + 1, aux);
		
		return current + " " + aux;
    }
	
	// Stores the post's categories and links them to the post
	private void getCategories(JSONArray array, long post_id){
		// One database object is reused for every category, and it is opened and closed around
		// each one.
		QuasaraDatabase database = new QuasaraDatabase(mContext);
        for (int i = 0; i < array.length(); i ++){
            try {
                JSONObject category = array.getJSONObject(i);
                long id = category.getLong("id");
                String title = category.getString("title");
                long parent = category.getLong("parent");
                long count = category.getLong("post_count");
                
                // The first character is upper-cased and whitespace is then trimmed. A category
                // with a missing field is skipped by the catch below.
                title = Character.toUpperCase(title.charAt(0)) + title.substring(1);
                title = title.trim();
                ContentValues values = new ContentValues();
                values.put("_id", id);
                values.put("title", title);
                values.put("parent", parent);
                values.put("p_count", count);
                values.put("internal", 1);
                database.openToWrite();
                // A -1 from insertCategory is treated as an existing row, so the category is
                // updated instead; the post link is inserted either way.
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

	    // The leading ".*" is greedy, so a match runs to the last <img> tag on its line, because
	    // "." does not cross line breaks.
	    Pattern pat = Pattern.compile(
	        ".*<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>",
	        Pattern.CASE_INSENSITIVE);
	    Matcher mat = pat.matcher(description);
	    while (mat.find()) {
	    	if (url.equals(""))
	    		if (!mat.group(1).contains("http://blog.example/wp-content/images/"))
	    			if (!mat.group(1).contains("http://blog.example/wp-includes/images/"))
	    				url = mat.group(1);
	    }
	    return url;
	}
	
	// Stores every image matched by the pattern and returns the thumbnail, set to the first one if still empty
	private synchronized String getDescriptionImageSave(String description, long post_id, String thumb_url, String pattern){
		// Every qualifying match is passed to insertImage, each with its own open and close, while
		// only the first one can become the thumbnail.
		QuasaraDatabase database = new QuasaraDatabase(mContext);
        Pattern pat = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher mat = pat.matcher(description);
        while (mat.find()) {
        	// Only the listed all-lower and all-upper extensions pass this check, so a URL ending
        	// in ".Jpg" is rejected.
        	if (mat.group(1).contains(".jpeg") || mat.group(1).contains(".jpg") || mat.group(1).contains(".png") 
        			|| mat.group(1).contains(".JPG") || mat.group(1).contains(".PNG") || mat.group(1).contains(".JPEG")){
        		if (!mat.group(1).contains("http://blog.example/wp-content/images/")){
            		if (!mat.group(1).contains("http://blog.example/wp-includes/images/")){
            			String str = mat.group(1);
            			// For resizer URLs like "x.php?src=IMG&w=100" only IMG is kept; with no '&'
            			// after src= the rest of the URL is kept.
            			if (str.contains(".php?src=")) {
            				int start = str.indexOf(".php?src=") + ".php?src=".length();
            				int end = str.indexOf("&", start);
            				str = end == -1 ? str.substring(start) : str.substring(start, end);
            			}
				        // thumb_url changes only while it is empty, so a thumbnail passed in from
				        // an earlier pattern is kept.
				        if (thumb_url.equals(""))
				        	thumb_url = str;
				        database.openToWrite();
			        	database.insertImage(str, post_id);
			        	database.close();
            		}
            	}
        	}
        }
        return thumb_url;
	}
	
	// Returns the thumbnail, set to the first image matched by the pattern if still empty
	private synchronized String getDescriptionImageNoSave(String description, long post_id, String thumb_url, String pattern){
        // Applies the same filtering and resizer unwrapping as getDescriptionImageSave, but writes
        // nothing to the database.
        Pattern pat = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher mat = pat.matcher(description);
        while (mat.find()) {
        	if (mat.group(1).contains(".jpeg") || mat.group(1).contains(".jpg") || mat.group(1).contains(".png") 
        			|| mat.group(1).contains(".JPG") || mat.group(1).contains(".PNG") || mat.group(1).contains(".JPEG")){
        		if (!mat.group(1).contains("http://blog.example/wp-content/images/")){
            		if (!mat.group(1).contains("http://blog.example/wp-includes/images/")){
            			String str = mat.group(1);
            			if (str.contains(".php?src=")) {
            				int start = str.indexOf(".php?src=") + ".php?src=".length();
            				int end = str.indexOf("&", start);
            				str = end == -1 ? str.substring(start) : str.substring(start, end);
            			}
				        // Only the first qualifying match fills an empty thumbnail; later matches
				        // have no effect.
				        if (thumb_url.equals(""))
				        	thumb_url = str;
            		}
            	}
        	}
        }
        return thumb_url;
	}
	
	// Stores every YouTube video matched by the pattern
    private void getDescriptionVideo(String description, long post_id, String pattern){
    	// One database object is reused for every insert, and it is opened and closed around each
    	// one.
    	QuasaraDatabase database = new QuasaraDatabase(mContext);
        Pattern pat = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher mat = pat.matcher(description);
        while (mat.find()) {
        	// The tag pattern ignores case, but this check does not, so only URLs containing
        	// "youtube.com" in lower case are stored.
        	if (mat.group(1).contains("youtube.com")){
	        	database.openToWrite();
	        	database.insertVideo(mat.group(1), post_id);
	        	database.close();
        	}
        }
	}
}
