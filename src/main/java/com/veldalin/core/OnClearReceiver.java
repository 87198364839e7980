/*
 * Handles the dismissal broadcast that NotifService attaches as the notification's delete intent:
 * it cancels that notification and zeroes the saved account and counters.
 */
package com.veldalin.core;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.veldalin.util.Utils;

public class OnClearReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) {
		Utils.printLogInfo("OnClearReceiver", "clear notification!");
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// With the saved account empty, NotifService's next run no longer adds earlier counts,
		// unless the default account id is itself empty.
		nm.cancel(NotifService.TWEET_NOTIF_ID);

		// reset the notification
		sp.edit().putString("notification_account", "")
				.putInt("notification_tweets", 0)
				.putInt("notification_mentions", 0)
				.putInt("notification_dms", 0)
				.commit();
	}
}
