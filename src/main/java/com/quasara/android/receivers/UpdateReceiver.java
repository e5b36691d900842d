/*
 * Schedules and cancels a repeating alarm whose PendingIntent targets this receiver. Each
 * broadcast checks the preferences and the network before starting UpdateListDAO. Scheduling and
 * cancelling build an equal PendingIntent, so cancel removes the alarm that was set.
 */
package com.quasara.android.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import com.quasara.android.QuasaraPreferences;
import com.quasara.android.dao.UpdateListDAO;
import com.quasara.android.util.NetUtil;

/**
 * The automatic update: a repeating alarm every getDefaultSpace() minutes broadcasts here, and
 * each broadcast runs UpdateListDAO when auto update is on and the connection suits.
 */
public class UpdateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		QuasaraPreferences preferences = QuasaraPreferences.getInstance(context);
		// isConnected runs first and fails on a missing active network, so isWifi only reads
		// network info that was present at that check.
		if (preferences.autoUpdate() && NetUtil.isConnected(context)
				&& (!preferences.wifiUpdate() || isWifi(context))) {
			new UpdateListDAO(context, false).execute();
		}
	}

	private static boolean isWifi(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		return info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static void setRecurringAlarm(Context context) {
		// Converts minutes to milliseconds, with 1000L making the product a long; for example, 30
		// minutes gives 1,800,000 ms. The first run comes one interval from now.
		long interval = QuasaraPreferences.getInstance(context).getDefaultSpace() * 60 * 1000L;
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME does not wake the device; a broadcast that falls due during sleep
		// arrives when the device next wakes.
		alarms.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval,
				interval, getUpdateIntent(context));
	}

	public static void cancelRecurringAlarm(Context context) {
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarms.cancel(getUpdateIntent(context));
	}

	private static PendingIntent getUpdateIntent(Context context) {
		// Same component, request code 0 and flags 0 on each call, so repeated scheduling replaces
		// the alarm instead of adding another.
		return PendingIntent.getBroadcast(context, 0, new Intent(context, UpdateReceiver.class), 0);
	}
}
