/*
 * Downloads the author index as JSON in the background and replaces the locally stored author list
 * with it, reporting progress through broadcasts sent from the hosting activity. onPreExecute
 * announces the start on the main thread, doInBackground fetches, parses and writes the rows, and
 * onPostExecute broadcasts the finish with the success flag. The activity in mContext is used on
 * both threads; detach and attach swap it, and each broadcast step needs one attached at that
 * moment.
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

public class AuthorListDAO extends AsyncTask<Void, Void, Boolean> {

	private static final String URL = "http://news-site.example/api/get_author_index/";
	private Activity mContext;

	public AuthorListDAO(Activity ctx) {
		mContext = ctx;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		Intent i = new Intent(QuasaraMessages.INTENT_AUTHOR_LIST_LOAD_STARTS);
		mContext.sendBroadcast(i);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			String json = NetUtil.getJSON(URL);
			JSONArray arr;
			try {
				arr = new JSONObject(json).getJSONArray("authors");

				QuasaraDatabase db = new QuasaraDatabase(mContext);

				// Old authors are cleared only when the response holds at least one entry, so an
				// empty array leaves the previous list untouched.
				if (arr.length() > 0) {
					db.openToWrite();
					db.cleanAuthors();
					db.close();
				}

				// Each author gets its own open, insert and close cycle, so a JSONException part
				// way through leaves the authors inserted so far, after the clear.
				for (int i = 0; i < arr.length(); i++) {
					JSONObject obj = arr.getJSONObject(i);

					long id = obj.getLong("id");
					String name = obj.getString("name");
					// An empty name stays empty; the capital is applied before trim, so a leading
					// space stays lowercase-safe but unchanged.
					name = name.length() == 0 ? name : Character.toUpperCase(name.charAt(0))
							+ name.substring(1);

					// The capital comes before trim, so "bob" becomes "Bob" but " bob" ends as
					// "bob".
					name = name.trim();

					ContentValues values = new ContentValues();
					values.put("_id", id);
					values.put("name", name);
					// Rows from this feed are always stored with internal set to 0.
					values.put("internal", 0);

					db.openToWrite();
					db.insertAuthor(values);
					db.close();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A response that isn't the expected JSON is a failed load, reported as one.
				throw new IOException(e.toString());
			}
		}

		catch (ClientProtocolException e) {
			Intent i = new Intent(QuasaraMessages.INTENT_AUTHOR_LIST_LOAD_ERROR);
			i.putExtra("error", mContext.getString(R.string.error_connection));
			mContext.sendBroadcast(i);
			return false;

		} catch (NullPointerException e) {
			return false;
		} catch (IOException e) {
			Intent i = new Intent(QuasaraMessages.INTENT_AUTHOR_LIST_LOAD_ERROR);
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
		// The finish broadcast carries the Boolean as extra "result"; a cancelled task sends none.
		if (!this.isCancelled()) {
			Intent i = new Intent(QuasaraMessages.INTENT_AUTHOR_LIST_LOAD_FINISH);
			i.putExtra("result", result);
			mContext.sendBroadcast(i);
		}
		super.onPostExecute(result);
	}

	/**
	 * The task keeps running while detached; reaching a broadcast or string lookup with no
	 * activity attached throws.
	 */
	public void detach() {
		this.mContext = null;
	}

	public void attach(Activity activity) {
		this.mContext = activity;
	}
}
