package com.quasara.android.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.quasara.android.dao.GalleryDao;

/**
 * Saves the gallery it is given (extras "urls" and "slug") through GalleryDao, then stops.
 */
public class GalleryService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		new GalleryDao(this, intent.getStringArrayExtra("urls"), intent.getStringExtra("slug")) {
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// stopSelf(startId) stops only when no later start has come in, so a gallery
				// started meanwhile keeps the service alive.
				stopSelf(startId);
			}
		}.execute();
		// Not restarted if the process is killed, so an unfinished save is dropped.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
