/*
 * onUpdate and outside callers both go through updateMyWidgets. It reads the newest stored post
 * and the unread count, builds a single RemoteViews, and applies it to every target widget at
 * once.
 */
package com.quasara.android.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.quasara.android.QuasaraPreferences;
import com.quasara.android.R;
import com.quasara.android.activities.LoadingActivity;
import com.quasara.android.data.QuasaraDatabase;
import com.quasara.android.data.entities.Post;

import java.util.ArrayList;

/**
 * Home-screen widget with the unread count and the newest stored article's title; a tap opens
 * the app.
 */
public class QuasaraWidget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		updateMyWidgets(context, appWidgetIds);
	}

	/**
	 * Redraws the given widgets, or every placed one when appWidgetIds is null.
	 */
	public static void updateMyWidgets(Context context, int[] appWidgetIds) {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		if (appWidgetIds == null) {
			appWidgetIds = manager.getAppWidgetIds(new ComponentName(context, QuasaraWidget.class));
		}

		ArrayList<Post> posts = new ArrayList<Post>();
		QuasaraDatabase database = new QuasaraDatabase(context);
		database.openToRead();
		// Called with 1; the first entry gives the title, and an empty list leaves the title
		// blank.
		database.getInternalPostList(posts, 1);
		database.close();

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
		views.setTextViewText(R.id.tv_widget_count, String.valueOf(QuasaraPreferences.getInstance(context).getUnread()));
		views.setTextViewText(R.id.tv_widget_title, posts.isEmpty() ? "" : posts.get(0).getTitle());
		// Request code 0 and flags 0; a tap anywhere on the widget root opens LoadingActivity.
		views.setOnClickPendingIntent(R.id.widget, PendingIntent.getActivity(context, 0,
				new Intent(context, LoadingActivity.class), 0));
		// The same views go to every id, so all placed widgets show identical content.
		manager.updateAppWidget(appWidgetIds, views);
	}
}
