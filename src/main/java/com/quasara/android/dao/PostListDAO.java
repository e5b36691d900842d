/*
 * Fetches one page of the post list as an AsyncTask and writes each post's summary fields, author,
 * categories and search entry to local storage, reporting progress through start, error and finish
 * broadcasts. doInBackground builds the request from mUrl, mPage and the preferred count, then
 * walks the returned posts in order. For each post the category and author rows are written before
 * the post row. Only the excerpt is stored as text, and new rows get an empty content column.
 * detach and attach swap the shared mContext so the task can outlive its Activity.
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

/**
 * This task loads one page of posts into the provider and returns false on connection, response or
 * null-context failures.
 */
public class PostListDAO extends AsyncTask<Void, Void, Boolean> {
    /**
     * Page and count are appended with &, so this URL has to carry a query string already.
     */
    private String mUrl;
    private Activity mContext;
    /**
     * Page number sent to the API; the two-argument constructor uses 1.
     */
    private int mPage;

    public PostListDAO(Activity context, String url) {
        mContext = context;
        mUrl = url;
        mPage = 1;
    }

    public PostListDAO(Activity context, String url, int page) {
        mContext = context;
        mUrl = url;
        mPage = page;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Intent intent = new Intent(QuasaraMessages.INTENT_POST_LIST_LOAD_STARTS);
        mContext.sendBroadcast(intent);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Serves as both the requested page size and the loop limit, e.g. with 10 and mPage 2 the
        // URL ends in &page=2&count=10.
        int count = QuasaraPreferences.getInstance(mContext).getDefaultPostListCount();
        try {
            String response = NetUtil.getJSON(mUrl + "&page=" + mPage + "&count=" + count);

            try {
                JSONObject json = new JSONObject(response);
                JSONArray posts = json.getJSONArray("posts");
                QuasaraDatabase database = new QuasaraDatabase(mContext);
                SearchDatabase searchDatabase = new SearchDatabase(mContext);
                ContentValues values;
                ContentValues search_values;
                JSONObject post;
                // The loop stops at count or at the end of a shorter page, whichever comes first.
                for (int i = 0; i < count && i < posts.length(); i++) {
                    post = posts.getJSONObject(i);

                    values = new ContentValues();
                    search_values = new ContentValues();

                    getCategories(post.getJSONArray("categories"), post.getLong("id"));

                    values.put("_id", post.getLong("id"));
                    search_values.put("guid", post.getString("slug"));
                    values.put("slug", post.getString("slug"));
                    values.put("url", post.getString("url"));
                    // Every row written here, new or updated, is marked internal 1.
                    values.put("internal", 1);
                    values.put("title", post.getString("title"));
                    search_values.put("suggest_text_1", ((SpannableStringBuilder) Html.fromHtml(post.getString("title"))).toString());
                    SpannableStringBuilder excerpt = (SpannableStringBuilder) Html.fromHtml(post.getString("excerpt"));

                    // The second fromHtml pass strips markup that the first pass only unescaped
                    // from the excerpt.
                    SpannableStringBuilder content = (SpannableStringBuilder) Html.fromHtml(excerpt.toString());
                    // Unlike a regular expression, replace removes only the literal text [...].
                    values.put("excerpt", content.toString().replace("[...]", ""));
                    search_values.put("suggest_text_2", content.toString().replace("[...]", ""));
                    // An empty author name is stored as "", otherwise only the first letter is
                    // upper-cased, e.g. "ann" becomes "Ann".
                    values.put("author", post.getJSONObject("author").getString("name").length() == 0 ? "" : Character.toUpperCase(post.getJSONObject("author").getString("name").charAt(0)) + post.getJSONObject("author").getString("name").substring(1));
                    values.put("author_id", post.getJSONObject("author").getLong("id"));

                    ContentValues values_author = new ContentValues();
                    values_author.put("_id", post.getJSONObject("author").getLong("id"));
                    values_author.put("name", post.getJSONObject("author").getString("name").length() == 0 ? "" : Character.toUpperCase(post.getJSONObject("author").getString("name").charAt(0)) + post.getJSONObject("author").getString("name").substring(1));
                    values_author.put("internal", 1);
                    database.openToWrite();
                    database.insertAuthor(values_author);
                    database.close();

                    values.put("date", post.getString("date"));

                    // The thumbnail is searched in the raw excerpt HTML after the domain rewrite,
                    // and the raw content is searched only when the excerpt has none.
                    String imageUrl = getImageUrl(post.getString("excerpt").replaceAll("legacy-news.example", "news.example"));
                    if (imageUrl.equals("")) {
                        imageUrl = getImageUrl(post.getString("content").replaceAll("legacy-news.example", "news.example"));
                    }

                    values.put("n_comments", post.getLong("comment_count"));

                    // The update branch leaves favorite, content and thumb_url as they were, so a
                    // full body stored by a single-post load is not wiped by a list refresh.
                    database.openToRead();
                    if (!database.postExists(post.getLong("id"))) {
                        database.close();
                        values.put("favorite", 0);
                        values.put("content", "");
                        values.put("thumb_url", imageUrl);
                        mContext.getContentResolver().insert(QuasaraProvider.CONTENT_URI, values);
                    } else {
                        database.close();
                        mContext.getContentResolver().update(QuasaraProvider.CONTENT_URI, values, "_id = " + post.getLong("id"), null);
                    }
                    if (!searchDatabase.havePost(post.getString("slug"))) {
                        searchDatabase.insertPostSearch(search_values);
                    }
                    // The download task gets the freshly found imageUrl even when the stored row
                    // keeps an older thumb_url.
                    if (QuasaraPreferences.getInstance(mContext).downloadImages()) {
                        DownloadImageDao downloadTask = new DownloadImageDao(imageUrl, post.getString("slug"));
                        downloadTask.execute();
                    }
                }
            } catch (JSONException e) {
                // After a parse error, the posts already written stay in place and the load is
                // reported as failed.
                e.printStackTrace();
                // Rethrowing as IOException routes the error to the IOException handler below,
                // which broadcasts the error intent and returns false.
                throw new IOException(e.toString());
            }
        } catch (ClientProtocolException e) {
            Intent intent = new Intent(QuasaraMessages.INTENT_POST_LIST_LOAD_ERROR);
            intent.putExtra("error", mContext.getString(R.string.error_connection));
            mContext.sendBroadcast(intent);
            return false;
        } catch (NullPointerException e) {
            // A NullPointerException, for example from a cleared mContext, returns false without
            // an error broadcast.
            return false;
        } catch (IOException e) {
            Intent intent = new Intent(QuasaraMessages.INTENT_POST_LIST_LOAD_ERROR);
            intent.putExtra("error", mContext.getString(R.string.error_connection));
            mContext.sendBroadcast(intent);
            return false;
        }
        return true;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The finish intent carries the Boolean result, so listeners can tell a failed load from a
        // full one even after an error broadcast.
        if (!isCancelled()) {
            Intent intent = new Intent(QuasaraMessages.INTENT_POST_LIST_LOAD_FINISH);
            intent.putExtra("result", result);
            mContext.sendBroadcast(intent);
        }
        super.onPostExecute(result);
    }

    /**
     * Any use of mContext between this call and attach meets null.
     */
    public void detach() {
        mContext = null;
    }

    public void attach(Activity context) {
        mContext = context;
    }

    /**
     * Each category is written as an insert-or-update and linked to the post; a malformed entry is
     * skipped and the rest still run.
     */
    private void getCategories(JSONArray categories, long postId) {
        QuasaraDatabase database = new QuasaraDatabase(mContext);
        for (int j = 0; j < categories.length(); j++) {
            try {
                long id = categories.getJSONObject(j).getLong("id");
                String title = categories.getJSONObject(j).getString("title");
                long parent = categories.getJSONObject(j).getLong("parent");
                long count = categories.getJSONObject(j).getLong("post_count");
                // An empty title is kept as is; otherwise the first letter is upper-cased and the
                // result trimmed.
                title = title.length() == 0 ? title : (Character.toUpperCase(title.charAt(0)) + title.substring(1)).trim();
                ContentValues values = new ContentValues();
                values.put("_id", id);
                values.put("title", title);
                values.put("parent", parent);
                values.put("p_count", count);
                values.put("internal", 1);
                database.openToWrite();
                // When insertCategory returns -1 the same values go through updateCategory,
                // keeping the title and post count current.
                if (database.insertCategory(values) == -1) {
                    database.updateCategory(values, id);
                }
                database.insertPostCategories(postId, id);
                database.close();
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Returns the first img src that lies outside the two excluded image folders, or "" when no
     * tag qualifies.
     */
    private String getImageUrl(String content) {
        String url = "";
        // The lazy ".*?" makes each match the next img tag, and the first acceptable one is kept.
        Pattern urlPattern = Pattern.compile(".*?<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>", Pattern.CASE_INSENSITIVE);
        final Matcher matcher = urlPattern.matcher(content);
        while (matcher.find()) {
            if (url.equals("") && !matcher.group(1).contains("http://news.example/wp-content/images/") && !matcher.group(1).contains("http://news.example/wp-includes/images/")) {
                url = (matcher.group(1));
            }
        }

        return url;
    }
}
