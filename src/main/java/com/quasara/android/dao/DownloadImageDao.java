/*
 * Downloads one image into local storage in the background, then shows the stored file in an
 * optional ImageView, with the placeholder drawable displayed before the download and whenever no
 * bitmap can be decoded. The url and slug together locate the file: the same pair goes to
 * NetUtil.downloadImage and StorageUtil.getImageFilePath.
 */
package com.quasara.android.dao;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ImageView;

import com.quasara.android.util.NetUtil;
import com.quasara.android.util.StorageUtil;

import java.io.File;

public class DownloadImageDao extends AsyncTask<Void, Void, Void> {

	private String mSlug;
	private String mUrl;
	private ImageView mImage;
	private Drawable mEmpty;

	public DownloadImageDao(String url, String slug) {
		super();
		mUrl = url;
		mSlug = slug;

		mImage = null;
		mEmpty = null;
	}

	/**
	 * Only this constructor sets a view; the two-argument form downloads without displaying
	 * anything.
	 */
	public DownloadImageDao(String url, String slug, ImageView image,
			Drawable empty) {
		super();
		mUrl = url;
		mSlug = slug;

		mImage = image;
		mEmpty = empty;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// With no view set, the swallowed NullPointerException makes this step a no-op.
		try {
			mImage.setImageDrawable(mEmpty);
		} catch (NullPointerException e) {
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		// The download is skipped unless external storage is mounted; the post step still decodes
		// any file already on disk.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED))
			NetUtil.downloadImage(mUrl, mSlug);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		try {
			String file = StorageUtil.getImageFilePath(mUrl, mSlug);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A sample size above 1 makes the decoder return a smaller bitmap than the stored
			// image.
			options.inSampleSize = 3;
			File f = new File(file);

			Bitmap bitmap = null;

			if (f != null && f.exists() && f.isFile())
				bitmap = BitmapFactory.decodeFile(file, options);

			if (bitmap != null) {
				mImage.setImageBitmap(bitmap);
			} else {
				mImage.setImageDrawable(mEmpty);
			}
		} catch (NullPointerException e) {
		}

		super.onPostExecute(result);
	}

}
