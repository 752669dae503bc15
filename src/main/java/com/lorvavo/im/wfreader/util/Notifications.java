/*
 * Raises a status-bar notification when a forum page shows the user has notifications and the user
 * has not turned them off. The HTML of the page's notification menu travels in the notification's
 * intent, so tapping it opens WebViewActivity with that markup.
 */
package com.lorvavo.im.wfreader.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.lorvavo.im.wfreader.WebViewActivity;
import com.lorvavo.im.wfreader.dao.Session;
import com.pribelia.forum.forummiatanetvb.R;

import org.jsoup.nodes.Document;

public class Notifications {

	public static void findNotificationAndNotify(Activity activity, Document doc, Session session) {
		if (null == session || null == doc || null == activity) {
			return;
		}

		String notificationsMenuSource;
		// Any match of the resource selector counts as having something new; the prefNotifications
		// preference defaults to on.
		int hasPrivateMessage = doc.select(activity.getString(R.string.prule_notifications_do_user_has_any)).size();
		boolean notificationsEnabled = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(
				"prefNotifications", true);

		if (hasPrivateMessage != 0 && notificationsEnabled) {
			// Only the first matching menu element is used, and its inner HTML is what
			// WebViewActivity receives.
			notificationsMenuSource = (doc.select(activity.getString(R.string.prule_notifications_menu_to_display)).first()).html();

			final NotificationManager mNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
			int icon = R.drawable.icon; // icon from resources
			
			CharSequence tickerText = "New notification in " + activity.getString(R.string.name);
			
			long when = System.currentTimeMillis(); // notification time
			Context context = activity.getApplicationContext(); // application Context
			CharSequence contentTitle = activity.getString(R.string.name); // message title
			CharSequence contentText = "New notification"; // message text

			Intent notificationIntent = new Intent(activity, WebViewActivity.class);
			notificationIntent.putExtra(WebViewActivity.NOTIFICATION_DATA, notificationsMenuSource);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
			// extras, so the newest menu HTML wins.
			PendingIntent contentIntent = PendingIntent.getActivity(activity, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			Notification notification = new Notification(icon, tickerText, when); // the first notification message that appear on notification bar

			// Auto-cancel removes the notification once it is tapped.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
			int SERVER_DATA_RECEIVED = 1;
			// A fixed id of 1 makes each new notification replace the previous one instead of
			// stacking.
			mNotificationManager.notify(SERVER_DATA_RECEIVED, notification);
		}
	}

}
