/*
 * Tests the scheduled update. Ticking auto-update on the preferences screen arms a repeating alarm
 * whose interval follows the spinner. Each ring fetches posts into the provider and updates the
 * unread count, the home-screen widget and notification 100, unless the device is offline, or on
 * mobile data while Wi-Fi only is set. The notification's title, lines and defaults follow the
 * number of new posts and the sound and notification switches, and an unreachable site gives an
 * error title.
 */
package com.quasara.android.receivers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.quasara.android.AppTest;
import com.quasara.android.R;
import com.quasara.android.activities.MainActivity;
import com.quasara.android.activities.PreferencesActivity;
import com.quasara.android.data.QuasaraProvider;
import com.quasara.android.widget.QuasaraWidget;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

public class UpdateReceiverTest extends AppTest {

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The system rings the armed alarm: its PendingIntent is sent. */
    private void ring() {
        // Fires whichever alarm is next scheduled, so a test must arm one through autoUpdateOn()
        // before calling this.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        idle();
    }

    private static void tapRow(Activity screen, int checkbox) {
        ((View) screen.findViewById(checkbox).getParent()).performClick();
        idleFor(1000);
    }

    private PreferencesActivity autoUpdateOn() {
        PreferencesActivity screen = launch(PreferencesActivity.class);
        tapRow(screen, R.id.cb_update);
        return screen;
    }

    private static String title(Notification notification) {
        // Reads the title from the notification extras, where Notification.Builder stores it.
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void tickingAutoUpdateArmsTheAlarmWhoseRingStoresNewArticlesAndNotifies() {
        setOnline(true);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidget(QuasaraWidget.class, R.layout.widget);
        PreferencesActivity screen = autoUpdateOn();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.to_hide_1).getVisibility());
        // The default interval is 90 minutes: 90 × 60 × 1000 = 5,400,000 ms.
        assertEquals(90 * 60 * 1000L, alarms().peekNextScheduledAlarm().interval);
        ((Spinner) screen.findViewById(R.id.sp_space)).setSelection(4);
        idle();
        // Picking another interval re-arms the alarm rather than adding one: there is still one
        // alarm, now 120 minutes, or 7,200,000 ms.
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(120 * 60 * 1000L, alarms().peekNextScheduledAlarm().interval);

        ring();
        // NewsData holds 40 posts, but the ring stores 15. The same 15 shows as unread, on the
        // widget counter, and in the plural notification title, with one inbox line per post,
        // newest first.
        assertEquals(15, storedPostCount());
        assertEquals(15, prefs().getUnread());
        assertEquals("15", ((TextView) widgets.getViewFor(widget).findViewById(R.id.tv_widget_count)).getText().toString());
        Notification news = notifications().getNotification(100);
        assertEquals("Novas publicações: 15", title(news));
        CharSequence[] lines = news.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals(15, lines.length);
        assertEquals("Artigo 140 sobre mercado", lines[0].toString());
        Intent tap = shadowOf(news.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        tapRow(screen, R.id.cb_update);
        assertEquals(View.GONE, screen.findViewById(R.id.to_hide_1).getVisibility());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void noConnectionOrMobileDataWithWifiOnlySkipsItAndTheNotificationFollowsNewsSoundAndSwitches() {
        PreferencesActivity screen = autoUpdateOn();
        setOnline(false);
        // Neither having no connection nor having a mobile connection with Wi-Fi only in force
        // stores anything or notifies.
        ring();
        assertEquals(0, storedPostCount());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
                        true, NetworkInfo.State.CONNECTED));
        ring();
        assertEquals(0, storedPostCount());
        assertEquals(0, notifications().size());

        // Clearing Wi-Fi only lets the mobile connection fetch, and tapping the alert row leaves
        // lights as the notification's only default.
        tapRow(screen, R.id.cb_wifi);
        tapRow(screen, R.id.cb_alert);
        ring();
        assertEquals(15, storedPostCount());
        assertEquals(Notification.DEFAULT_LIGHTS, notifications().getNotification(100).defaults);

        prefs().setUnread(0);
        // With post 140 removed and unread at 0, the next ring finds exactly one new post, giving
        // a singular title and a single inbox line.
        app.getContentResolver().delete(QuasaraProvider.CONTENT_URI, "_id = 140", null);
        ring();
        Notification one = notifications().getNotification(100);
        assertEquals("Nova publicação: 1", title(one));
        assertArrayEquals(new CharSequence[] {"Artigo 140 sobre mercado"},
                one.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));

        prefs().setUnread(0);
        // A ring with nothing new still posts notification 100, titled as an update notice.
        ring();
        assertEquals("Aplicação actualizada", title(notifications().getNotification(100)));

        // With the notification switch off, the ring still counts the refetched post 139 as unread
        // but shows nothing.
        tapRow(screen, R.id.cb_notification);
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        prefs().setUnread(0);
        app.getContentResolver().delete(QuasaraProvider.CONTENT_URI, "_id = 139", null);
        ring();
        assertEquals(1, prefs().getUnread());
        assertEquals(0, notifications().size());
    }

    @Test
    public void anUpdateThatCannotReachTheSiteSaysSoRatherThanUpToDate() {
        autoUpdateOn();
        setOnline(true);
        unreachable(this::ring);
        assertEquals(0, storedPostCount());
        // When the site cannot be reached, notification 100 takes the connection error string as
        // its title and no post is stored.
        assertEquals(app.getString(R.string.error_connection), title(notifications().getNotification(100)));
    }
}
