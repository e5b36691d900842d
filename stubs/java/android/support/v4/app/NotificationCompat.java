/*
 * Stand-in for support-v4's NotificationCompat: the only served support-v4 (r7) lacks
 * Builder.setStyle and InboxStyle. It holds just the members the app calls and hands each one
 * to the platform's Notification.Builder and Notification.InboxStyle. The build compiles it with
 * the app, so it takes precedence over r7's class.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class NotificationCompat {

	public static class Builder {
		private final Notification.Builder mBuilder;

		public Builder(Context context) {
			// Unlike the library's Builder, which also works below API 11, this one always needs
			// the platform Notification.Builder, added in API 11.
			mBuilder = new Notification.Builder(context);
		}

		public Builder setContentIntent(PendingIntent intent) {
			mBuilder.setContentIntent(intent);
			return this;
		}

		public Builder setSmallIcon(int icon) {
			mBuilder.setSmallIcon(icon);
			return this;
		}

		public Builder setLargeIcon(Bitmap icon) {
			mBuilder.setLargeIcon(icon);
			return this;
		}

		public Builder setTicker(CharSequence ticker) {
			mBuilder.setTicker(ticker);
			return this;
		}

		public Builder setDefaults(int defaults) {
			mBuilder.setDefaults(defaults);
			return this;
		}

		public Builder setWhen(long when) {
			mBuilder.setWhen(when);
			return this;
		}

		public Builder setAutoCancel(boolean autoCancel) {
			mBuilder.setAutoCancel(autoCancel);
			return this;
		}

		public Builder setContentTitle(CharSequence title) {
			mBuilder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			mBuilder.setContentText(text);
			return this;
		}

		public Builder setStyle(InboxStyle style) {
			mBuilder.setStyle(style.mStyle);
			return this;
		}

		public Notification getNotification() {
			return mBuilder.build();
		}
	}

	public static class InboxStyle {
		final Notification.InboxStyle mStyle = new Notification.InboxStyle();

		public InboxStyle setBigContentTitle(CharSequence title) {
			mStyle.setBigContentTitle(title);
			return this;
		}

		public InboxStyle setSummaryText(CharSequence text) {
			mStyle.setSummaryText(text);
			return this;
		}

		public InboxStyle addLine(CharSequence line) {
			mStyle.addLine(line);
			return this;
		}
	}
}
