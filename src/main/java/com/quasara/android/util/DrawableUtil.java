package com.quasara.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads list thumbnails in the background. A recycled row shows an image only if it is still
 * bound to the URL that was fetched for it.
 */
public class DrawableUtil {

	public enum Mode {
		CORRECT
	}

	private Mode mMode = Mode.CORRECT;

	public void setMode(Mode mode) {
		mMode = mode;
	}

	public void download(Drawable placeholder, final String url, final ImageView view) {
		view.setImageDrawable(placeholder);
		// The tag records which URL the view now waits for. A later call on the same recycled view
		// overwrites it.
		view.setTag(url);
		new AsyncTask<Void, Void, Bitmap>() {

			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					InputStream in = new URL(url).openStream();
					try {
						return BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (IOException e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// A row rebound to another URL meanwhile keeps its newer image. A failed download
				// leaves the placeholder.
				if (bitmap != null && url.equals(view.getTag())) {
					view.setImageBitmap(bitmap);
				}
			}
		}.execute();
	}
}
