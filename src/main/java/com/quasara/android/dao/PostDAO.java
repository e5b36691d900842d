/*
 * Downloads one post by slug from a JSON API as an AsyncTask, joins its content across any linked
 * pages, and stores it in the local database, the content provider and the search index.
 * onPreExecute broadcasts a start intent. doInBackground does all network and storage work off the
 * main thread. onPostExecute then broadcasts a finish intent unless the task was cancelled, while
 * connection and parse failures broadcast an error intent before that. The full content is fetched
 * first, then scanned with regular expressions for a thumbnail, stored images and YouTube videos
 * before the post row is written. Every helper reads the shared mContext, which detach and attach
 * swap so the task can outlive its Activity.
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

public class PostDAO extends AsyncTask<Void, Void, Void> {
    /**
     * The query ends in slug=, so the slug is appended directly and a page parameter follows it;
     * the excluded fields are ones the parsing below never reads.
     */
    private static final String FEED_URL = "http://news.example/api/get_post/?exclude=attachments,comments,tags,type,status,title_plain,modified,comment_status&slug=";
    private String mSlug;
    /**
     * Used for broadcasts, strings, databases and the content resolver; it is null between detach
     * and attach.
     */
    private Activity mContext;

    public PostDAO(Activity context, String slug) {
        super();
        mContext = context;
        mSlug = slug;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the main thread before doInBackground, so listeners hear of the load before any
        // network request is made.
        Intent intent = new Intent(QuasaraMessages.INTENT_POST_LOAD_STARTS);
        mContext.sendBroadcast(intent);
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // Only page 1 is requested here; later pages, if the content links to them, are
            // fetched through getOnlyDescription and getNextPage.
            String response = NetUtil.getJSON(FEED_URL + mSlug + "&page=1");
            try {
                JSONObject json = new JSONObject(response);
                JSONObject post = json.getJSONObject("post");

                QuasaraDatabase database = new QuasaraDatabase(mContext);
                SearchDatabase searchDatabase = new SearchDatabase(mContext);
                ContentValues values = new ContentValues();
                ContentValues search_values = new ContentValues();
                // Runs before the other fields are read because it may make further network calls;
                // its result feeds the image and video scans and the content column.
                String description = getOnlyDescription(post);
                // Categories and their links to this post are written before the post row itself.
                getCategories(post.getJSONArray("categories"), post.getLong("id"));

                values.put("_id", post.getLong("id"));

                search_values.put("guid", post.getString("slug"));

                values.put("slug", post.getString("slug"));
                values.put("url", post.getString("url"));
                values.put("title", post.getString("title"));
                search_values.put("suggest_text_1", ((SpannableStringBuilder) Html.fromHtml(post.getString("title"))).toString());
                SpannableStringBuilder excerpt = (SpannableStringBuilder) Html.fromHtml(post.getString("excerpt"));

                // Html.fromHtml is applied twice, so markup that the first pass only unescapes is
                // stripped by the second, e.g. "&lt;p&gt;Hi&lt;/p&gt;" becomes "<p>Hi</p>" and
                // then "Hi".
                SpannableStringBuilder content = (SpannableStringBuilder) Html.fromHtml(excerpt.toString());
                // The domain is rewritten before any image or video scan of description, so both
                // the found URLs and the stored content point at news.example.
                description = description.replaceAll("legacy-news.example", "news.example");
                // As a regular expression the three dots match any character, so any bracketed
                // three-character text, such as [...] or [abc], is removed.
                search_values.put("suggest_text_2", content.toString().replaceAll("\\[...\\]", ""));
                // Only the first character is upper-cased, e.g. "john smith" is stored as "John
                // smith".
                values.put("author",
                        Character.toUpperCase(post.getJSONObject("author").getString("name").charAt(0)) + post.getJSONObject("author").getString("name").substring(1));
                values.put("author_id", post.getJSONObject("author").getLong("id"));

                ContentValues values_author = new ContentValues();
                values_author.put("_id", post.getJSONObject("author").getLong("id"));
                values_author.put("name", Character.toUpperCase(post.getJSONObject("author").getString("name").charAt(0)) + post.getJSONObject("author").getString("name").substring(1));
                values_author.put("internal", 1);
                database.openToWrite();
                database.insertAuthor(values_author);
                database.close();

                values.put("date", post.getString("date"));

                // The thumbnail is taken first from the decoded excerpt, and the full description
                // is used only when the excerpt yields no acceptable img src.
                String image = getImageUrl(content.toString().replaceAll("legacy-news.example", "news.example"));
                if (image.equals("")) {
                    image = getImageUrl(description);
                }

                // Each scan replaces image only while it is still empty, so the earliest source
                // that finds a picture wins. The leading dot in each pattern needs one character
                // before the tag, so a tag at the very start of description is not matched.
                image = getDescriptionImageNoSave(description, post.getLong("id"), image, ".<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
                image = getDescriptionImageNoSave(description, post.getLong("id"), image, ".<div [^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");

                // These patterns capture a whole div style value, links whose text is a number,
                // and lightbox links with or without a space after the rel attribute. A capture is
                // used as is whenever it contains an image extension.
                image = getDescriptionImageSave(description, post.getLong("id"), image, ".<div [^>]+style\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
                image = getDescriptionImageSave(description, post.getLong("id"), image, ".<a[^>]+href\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>\\d+</a>");
                image = getDescriptionImageSave(description, post.getLong("id"), image, ".<a[^>]+href\\s*=\\s*['\"]([^'\"]+)['\"] rel=\"lightbox\\[\\d+\\]\" [^>]*>");
                image = getDescriptionImageSave(description, post.getLong("id"), image, ".<a[^>]+href\\s*=\\s*['\"]([^'\"]+)['\"] rel=\"lightbox\\[\\d+\\]\"[^>]*>");

                // Only sources containing youtube.com are stored, whether they come from iframe,
                // embed or param tags.
                getDescriptionVideo(description, post.getLong("id"), ".<iframe[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
                getDescriptionVideo(description, post.getLong("id"), ".<embed [^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
                getDescriptionVideo(description, post.getLong("id"), ".<param [^>]+value\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");

                values.put("content", description);
                values.put("thumb_url", image);

                values.put("n_comments", post.getLong("comment_count"));

                // The update branch leaves favorite, internal and excerpt untouched, so a user's
                // favorite flag survives a reload; only new rows get favorite 0, internal 0 and an
                // excerpt.
                database.openToRead();

                if (!database.postExists(post.getLong("id"))) {
                    database.close();
                    values.put("favorite", 0);
                    values.put("internal", 0);

                    values.put("excerpt", content.toString().replaceAll("\\[...\\]", ""));
                    mContext.getContentResolver().insert(QuasaraProvider.CONTENT_URI, values);
                } else {
                    database.close();
                    mContext.getContentResolver().update(QuasaraProvider.CONTENT_URI, values, "_id = " + post.getLong("id"), null);
                }

                // The search index is keyed by slug and only gets new entries; an existing entry
                // keeps its old title and excerpt.
                if (!searchDatabase.havePost(post.getString("slug"))) {
                    searchDatabase.insertPostSearch(search_values);
                }

                // A download task is started for every load while the preference is on, even when
                // image is empty.
                if (QuasaraPreferences.getInstance(mContext).downloadImages()) {
                    DownloadImageDao downloadTask = new DownloadImageDao(image, post.getString("slug"));
                    downloadTask.execute();
                }
            } catch (JSONException e) {
                Intent intent = new Intent(QuasaraMessages.INTENT_POST_LOAD_ERROR);
                intent.putExtra("error", mContext.getString(R.string.error_connection));
                mContext.sendBroadcast(intent);
            }
        } catch (ClientProtocolException e) {
            Intent intent = new Intent(QuasaraMessages.INTENT_POST_LOAD_ERROR);
            intent.putExtra("error", mContext.getString(R.string.error_connection));
            mContext.sendBroadcast(intent);
        } catch (NullPointerException e) {
        } catch (IOException e) {
            Intent intent = new Intent(QuasaraMessages.INTENT_POST_LOAD_ERROR);
            intent.putExtra("error", mContext.getString(R.string.error_connection));
            mContext.sendBroadcast(intent);
        }

        // Every path, including a silently caught NullPointerException, ends here and reaches
        // onPostExecute.
        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Void result) {
        // This runs after an error broadcast as well, so listeners can receive an error intent
        // followed by a finish intent.
        if (!isCancelled()) {
            Intent intent = new Intent(QuasaraMessages.INTENT_POST_LOAD_FINISH);
            mContext.sendBroadcast(intent);
        }
        super.onPostExecute(result);
    }

    /**
     * Lets the task outlive a destroyed Activity; any use of mContext before attach is called
     * again meets null.
     */
    public void detach() {
        mContext = null;
    }

    public void attach(Activity context) {
        mContext = context;
    }

    /**
     * Returns the content of page 1, followed by the content of later pages when page 1 links to
     * its own URL with 2/ appended. On a JSON error it returns what was read so far, possibly "".
     */
    private String getOnlyDescription(JSONObject post) {
        String description = "";
        try {
            description = post.getString("content");
            if (description.contains(post.getString("url") + "2" + "/")) {
                description = getNextPage(post.getString("url"), post.getString("slug"), 2, description);
            }
        } catch (JSONException e) {
        }
        return description;
    }

    // Appends the content of the given page, and of any page it links to next, to the current content.
    private String getNextPage(String url, String slug, int startPage, String current) {
        String aux = "";
        try {
            // The request is built from FEED_URL and mSlug. The post-increment sends the current
            // page number and leaves startPage one higher for the link check below, e.g. page=2 is
            // requested, then a link ending in 3/ is looked for.
            String response = NetUtil.getJSON(FEED_URL + mSlug + "&page=" + (startPage++));
            JSONObject json = new JSONObject(response);
            JSONObject post = json.getJSONObject("post");
            aux = post.getString("content");
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Recursion stops at the first page without a link to the next one; a failed request
        // leaves aux empty, which also stops it.
        if (aux.contains(url + (startPage) + "/")) {
            aux = getNextPage(url, slug, startPage, aux);
        }

        // Pages are joined with single spaces; a failed fetch adds just the space.
        return current + " " + aux;
    }


    /**
     * Each category is written as its own insert-or-update, then linked to the post; a malformed
     * entry is skipped by the catch and the rest still run.
     */
    private void getCategories(JSONArray categories, long postId) {
        QuasaraDatabase database = new QuasaraDatabase(mContext);
        for (int j = 0; j < categories.length(); j++) {
            try {
                long id = categories.getJSONObject(j).getLong("id");
                String title = categories.getJSONObject(j).getString("title");
                long parent = categories.getJSONObject(j).getLong("parent");
                long count = categories.getJSONObject(j).getLong("post_count");
                // The first letter is upper-cased and surrounding spaces are trimmed, e.g. " news"
                // becomes "News" after the leading space is upper-cased and trimmed.
                title = (Character.toUpperCase(title.charAt(0)) + title.substring(1)).trim();
                ContentValues values = new ContentValues();
                values.put("_id", id);
                values.put("title", title);
                values.put("parent", parent);
                values.put("p_count", count);
                values.put("internal", 1);
                database.openToWrite();
                // When insertCategory returns -1 the same values are written through
                // updateCategory instead, which keeps the title and post count current.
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
     * The greedy .* cannot cross a line break, so each find yields the last img tag on one line,
     * and the first such src outside the two excluded image folders is returned, or "" if there is
     * none.
     */
    private String getImageUrl(String content) {
        String url = "";
        Pattern urlPattern = Pattern.compile(".*<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>", Pattern.CASE_INSENSITIVE);
        final Matcher matcher = urlPattern.matcher(content);
        while (matcher.find()) {
            if (url.equals("") && !matcher.group(1).contains("http://news.example/wp-content/images/") && !matcher.group(1).contains("http://news.example/wp-includes/images/")) {
                url = (matcher.group(1));
            }
        }

        return url;
    }

    // Stores every matched image of the post and returns the first one if no image was found yet.
    private synchronized String getDescriptionImageSave(String description, long id, String current, String pattern) {
        // The database is opened and closed around each stored image rather than once for the
        // whole scan.
        QuasaraDatabase db = new QuasaraDatabase(mContext);
        Pattern urlPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        final Matcher matcher = urlPattern.matcher(description);
        while (matcher.find()) {
            // Only all-lowercase or all-uppercase extensions count, so a mixed case such as .Jpg
            // is passed over.
            if (matcher.group(1).contains(".jpeg") || matcher.group(1).contains(".jpg") || matcher.group(1).contains(".png") || matcher.group(1).contains(".JPG") || matcher.group(1).contains(".PNG") || matcher.group(1).contains(".JPEG")) {
                if (!matcher.group(1).contains("http://news.example/wp-content/images/") && !matcher.group(1).contains("http://news.example/wp-includes/images/")) {
                    String attach = matcher.group(1);
                    if (attach.contains(".php?src=")) {
                        int start = attach.indexOf(".php?src=") + ".php?src=".length();
                        int end = attach.indexOf("&", start);
                        attach = end == -1 ? attach.substring(start) : attach.substring(start, end);
                    }
                    if (current.equals("")) {
                        current = (attach);
                    }
                    db.openToWrite();
                    db.insertImage(attach, id);
                    db.close();
                }
            }
        }

        return current;
    }

    /**
     * Uses the same filtering and src extraction as getDescriptionImageSave but writes nothing, so
     * it can only supply a first image.
     */
    private synchronized String getDescriptionImageNoSave(String description, long id, String current, String pattern) {
        Pattern urlPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        final Matcher matcher = urlPattern.matcher(description);
        while (matcher.find()) {
            if (matcher.group(1).contains(".jpeg") || matcher.group(1).contains(".jpg") || matcher.group(1).contains(".png") || matcher.group(1).contains(".JPG") || matcher.group(1).contains(".PNG") || matcher.group(1).contains(".JPEG")) {
                if (!matcher.group(1).contains("http://news.example/wp-content/images/") && !matcher.group(1).contains("http://news.example/wp-includes/images/")) {
                    String attach = matcher.group(1);
                    if (attach.contains(".php?src=")) {
                        int start = attach.indexOf(".php?src=") + ".php?src=".length();
                        int end = attach.indexOf("&", start);
                        attach = end == -1 ? attach.substring(start) : attach.substring(start, end);
                    }
                    if (current.equals("")) {
                        current = (attach);
                    }
                }
            }
        }

        return current;
    }

    /**
     * Every youtube.com match is written through insertVideo, with one open and close per match.
     */
    private void getDescriptionVideo(String description, long id, String pattern) {
        QuasaraDatabase db = new QuasaraDatabase(mContext);
        Pattern urlPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        final Matcher matcher = urlPattern.matcher(description);
        while (matcher.find()) {
            if (matcher.group(1).contains("youtube.com")) {
                db.openToWrite();
                db.insertVideo(matcher.group(1), id);
                db.close();
            }
        }
    }
}
