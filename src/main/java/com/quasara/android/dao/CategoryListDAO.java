/*
 * Fetches the category index as JSON in the background and rewrites the local category table from
 * it, announcing start, error and finish through broadcasts on the hosting activity. The
 * main-thread callbacks bracket the background work: a start broadcast before it and a finish
 * broadcast carrying the success flag after it. mContext serves both threads, and detach and
 * attach let a caller replace it while the task runs.
 */
package com.quasara.android.dao;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;

import com.quasara.android.QuasaraMessages;
import com.quasara.android.R;
import com.quasara.android.data.QuasaraDatabase;
import com.quasara.android.util.NetUtil;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryListDAO extends AsyncTask<Void, Void, Boolean> {

	private static final String URL = "http://news-site.example/api/get_category_index/";
	private Activity mContext;

	public CategoryListDAO(Activity ctx) {
		mContext = ctx;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		Intent i = new Intent(QuasaraMessages.INTENT_CATEGORY_LIST_LOAD_STARTS);
		mContext.sendBroadcast(i);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			String json = NetUtil.getJSON(URL);
			JSONObject object;
			JSONArray arr;
			try {
				object = new JSONObject(json);
				arr = object.getJSONArray("categories");

				QuasaraDatabase db = new QuasaraDatabase(mContext);

				// The table is wiped only when the feed returns at least one category; an empty
				// array keeps what was stored.
				if (arr.length() > 0) {
					db.openToWrite();
					db.cleanCategories();
					db.close();
				}

				for (int i = 0; i < arr.length(); i++) {
					JSONObject obj = arr.getJSONObject(i);

					long id = obj.getLong("id");
					String title = obj.getString("title");
					// Each category keeps its parent id and its post count, the latter stored
					// under the column p_count; a missing key raises JSONException and fails the
					// whole load.
					long parent = obj.getLong("parent");
					long p_count = obj.getLong("post_count");

					title = title.length() == 0 ? title : Character.toUpperCase(title.charAt(0))
							+ title.substring(1);

					// Capitalising before trimming means a title with a leading space keeps a
					// lowercase first letter once trimmed.
					title = title.trim();

					ContentValues values = new ContentValues();
					values.put("_id", id);
					values.put("title", title);
					values.put("parent", parent);
					values.put("p_count", p_count);
					values.put("internal", 0);

					// One open, insert and close per row; rows inserted before a parse error stay
					// in the emptied table.
					db.openToWrite();
					db.insertCategory(values);
					db.close();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A response that isn't the expected JSON is a failed load, reported as one.
				throw new IOException(e.toString());
			}
		}

		catch (ClientProtocolException e) {
			Intent i = new Intent(QuasaraMessages.INTENT_CATEGORY_LIST_LOAD_ERROR);
			i.putExtra("error", mContext.getString(R.string.error_connection));
			mContext.sendBroadcast(i);
			return false;

		} catch (NullPointerException e) {
			// Ends the load with false and, unlike the other failures, broadcasts no error.
			return false;
		} catch (IOException e) {
			Intent i = new Intent(QuasaraMessages.INTENT_CATEGORY_LIST_LOAD_ERROR);
			i.putExtra("error", mContext.getString(R.string.error_connection));
			mContext.sendBroadcast(i);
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
		// No finish broadcast is sent for a cancelled task.
		if (!this.isCancelled()) {
			Intent i = new Intent(QuasaraMessages.INTENT_CATEGORY_LIST_LOAD_FINISH);
			i.putExtra("result", result);
			mContext.sendBroadcast(i);
		}
		super.onPostExecute(result);
	}

	public void detach() {
		this.mContext = null;
	}

	public void attach(Activity activity) {
		this.mContext = activity;
	}
}
