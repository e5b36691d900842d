/*
 * Resolves a list of video links into Video entries holding a title, the link and a thumbnail by
 * querying a video metadata feed once per link, adding each result to the shared Quasara instance.
 * onPreExecute broadcasts LOAD_STARTS and calls startVideos before any addVideo runs, and
 * onPostExecute broadcasts LOAD_FINISH unless cancelled. Per-link failures are caught inside the
 * loop, so a bad link yields no entry and the next one is still tried.
 */
package com.quasara.android.dao;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.quasara.android.Quasara;
import com.quasara.android.activities.MoviesActivity;
import com.quasara.android.data.entities.Video;
import com.quasara.android.util.NetUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class MoviesDao extends AsyncTask<Void, Void, Void> {

	private Activity mContext;
	private ArrayList<String> mUrls;

	public MoviesDao(Activity ctx, ArrayList<String> urls) {
		mContext = ctx;
		mUrls = urls;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		mContext.sendBroadcast(new Intent(MoviesActivity.LOAD_STARTS));
		Quasara.getInstance().startVideos();
	}

	@Override
	protected Void doInBackground(Void... params) {
		for (int i = 0; i < mUrls.size(); i++) {
			String url_ = mUrls.get(i);
			// URLs without a scheme are rebuilt from the YouTube host (with its "www." if any) onwards
			if (!url_.startsWith("http") && !url_.startsWith("https"))
				url_ = "http://" + url_.substring(url_.indexOf(
						url_.contains("www.youtube.com") ? "www.youtube.com" : "youtube.com"));

			Uri url = Uri.parse(url_);

			try {
				String json = NetUtil
						.getJSON("https://gdata.youtube.com/feeds/api/videos/"
								+ url.getLastPathSegment() + "?v=2&alt=jsonc");

				JSONObject object;
				try {
					object = new JSONObject(json);

					JSONObject data = object.getJSONObject("data");
					String title = data.getString("title");
					String thumb = data.getJSONObject("thumbnail").getString("sqDefault");

					// The Video keeps the normalised link url_, not the entry as given.
					Quasara.getInstance().addVideo(new Video(title, url_, thumb));

				} catch (JSONException e1) {
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	public void detach() {
		this.mContext = null;
	}

	public void attach(Activity activity) {
		this.mContext = activity;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Void result) {

		if (!this.isCancelled()) {
			Intent i = new Intent(MoviesActivity.LOAD_FINISH);
			mContext.sendBroadcast(i);
		}

		super.onPostExecute(result);
	}
}
