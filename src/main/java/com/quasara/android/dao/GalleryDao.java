/*
 * Saves a list of image URLs into the app's default gallery folder in the background, then asks
 * the media scanner to index that folder. Each file name comes from StorageUtil.getImageName using
 * the shared slug.
 */
package com.quasara.android.dao;

import android.app.Service;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Environment;

import com.quasara.android.Quasara;
import com.quasara.android.util.NetUtil;
import com.quasara.android.util.StorageUtil;

public class GalleryDao extends AsyncTask<Void, Void, Void> {

	private String mSlug;
	private String[] mUrls;
	private Service mService;

	public GalleryDao(Service service, String[] urls, String slug) {
		mService = service;
		mUrls = urls;
		mSlug = slug;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

	}

	@Override
	protected Void doInBackground(Void... params) {
		for (String url : mUrls) {

			// Connectivity and storage are checked again for every URL, so a dropped connection or
			// unmounted storage skips the remaining URLs rather than stopping the loop.
			if (NetUtil.isConnected(mService)
					&& Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {

				String imageFileName = StorageUtil.getImageName(url, mSlug);
				NetUtil.saveImageGallery(url, Quasara.getInstance()
						.getDefaultGalleryFolder().getAbsolutePath(),
						imageFileName);

			}

		}
		return null;
	}

	/**
	 * Runs on the main thread after every URL has been tried, whether or not any image was saved.
	 */
	@Override
	protected void onPostExecute(Void result) {
		// Scans the gallery folder so the saved images show up in the gallery
		MediaScannerConnection.scanFile(mService, new String[] { Quasara.getInstance()
				.getDefaultGalleryFolder().getAbsolutePath() }, null, null);
		super.onPostExecute(result);
	}

}
