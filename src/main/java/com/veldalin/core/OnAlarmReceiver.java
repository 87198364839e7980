/*
 * Dispatches alarm broadcasts by action: one starts CleanupService, the other queues NotifService
 * work; null intents and other actions are ignored.
 */
package com.veldalin.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veldalin.util.Utils;

public class OnAlarmReceiver extends BroadcastReceiver {
		
	@Override
	public void onReceive(Context ctx, Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			// start cleanup service
			if (action != null && action.equals("com.veldalin.core.intent.action.START_CLEANUP_SERVICE")) {
				ctx.startService(new Intent(ctx, CleanupService.class));
				Utils.printLogInfo("AlarmReceiver", "Waking the CleanupService to do its job!");
				
				// Schedules the next cleanup alarm right after starting this one, so cleanup keeps
				// recurring; the notification branch reschedules nothing here.
				Utils.scheduleCleanup(ctx);
			}
			// start notification service
			else if (action != null && action.equals("com.veldalin.core.intent.action.START_NOTIFICATION_SERVICE")) {
				BetterIntentService.sendWork(ctx, NotifService.class);
				Utils.printLogInfo("AlarmReceiver", "Waking the NotifService to do its job!");
			}
		}
	}
}
