/*
 * Runs as a background job that fetches new home-timeline tweets, mentions and received direct
 * messages for the default account, counts how many arrived, and posts or updates one status-bar
 * notification summarizing them. doWork checks preferences, the account and connectivity, then
 * calls getNew once per type in a fixed order. getNew queries the local store before and after
 * asking TwitterServiceManager to fetch, and writes the shared body field when exactly one item of
 * its type arrived. Counts and body are saved in default SharedPreferences per account, so
 * successive runs add up until OnClearReceiver, fired when the notification is dismissed, resets
 * them.
 */
package com.veldalin.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.veldalin.R;
import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;
import com.veldalin.ui.Space;
import com.veldalin.util.ConnectionException;
import com.veldalin.util.Utils;

public class NotifService extends BetterIntentService {
	public static final String TAG = "NOTIF_SERVICE";

	/**
	 * Id under which the notification is posted; OnClearReceiver cancels by this same id, so the
	 * two must match.
	 */
	public static final int TWEET_NOTIF_ID = 1;

	/**
	 * These values double as the tab index sent to Space in the tap intent, so the notification
	 * opens the matching tab.
	 */
	private static final int TYPE_TIMELINE = 0;
	private static final int TYPE_REPLIES = 1;
	private static final int TYPE_DMS = 2;

	/**
	 * Page size for timeline fetches, parsed from preferences in doWork; a non-numeric stored
	 * value makes Integer.parseInt throw.
	 */
	private int howMany;

	private TwitterServiceManager srvManager;

	private SharedPreferences sharedPrefs;

	private String defaultAccountId;

	private static final String TWEETS_PROJECTION[] = {
			"tweet_id",
			"message",
			"screen_name"
	};

	private static final String DM_PROJECTION[] = {
			"my_dm_id",
			"screen_name"
	};

	/**
	 * Notification text shared with getNew: seeded from the last saved body, overwritten by getNew
	 * when exactly one item of a type arrives, then saved back.
	 */
	private String body;

	public NotifService() {
		super(TAG);
	}

	@Override
	protected void doWork(Intent intent) {

		Utils.printLogInfo(TAG, "start notification service...");

		Context ctx = getApplicationContext();

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		boolean updates = sharedPrefs.getBoolean(getString(R.string.bkg_updates_key), true);
		if (!updates) {
			return;
		}

		defaultAccountId = AccountManager.getDefaultAccountId();

		if (defaultAccountId == null) {
			Utils.printLogInfo(TAG, "going out of notification service...");
			return;
		}

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Exits when there is no active network or background data is turned off; nothing is
		// fetched or counted then.
		if (info == null || !cm.getBackgroundDataSetting()) {
			Utils.printLogInfo(TAG, "no connection, or background data disabled...");
			return;
		}

		srvManager = TwitterServiceManager.getInstance();
		int newTweets, newReplies, newDMs;

		body = sharedPrefs.getString("notification_body", "");
		howMany = Integer.parseInt(sharedPrefs.getString(getString(R.string.nb_tweets_key), "50"));

		boolean notifTweets = sharedPrefs.getBoolean(getString(R.string.tweets_key), false);
		boolean notifReplies = sharedPrefs.getBoolean(getString(R.string.replies_key), false);
		boolean notifDMs = sharedPrefs.getBoolean(getString(R.string.dms_key), false);

		// Order matters: each getNew call may overwrite body, kept only when notifications for
		// that type are on, so a single new DM wins over a single reply, and a reply over a tweet.
		String prevBody = body;
		newTweets = getNew(TYPE_TIMELINE);
		if (!notifTweets) body = prevBody;
		Utils.printLogInfo(TAG, "new tweets:" + newTweets);
		prevBody = body;
		newReplies = getNew(TYPE_REPLIES);
		if (!notifReplies) body = prevBody;
		Utils.printLogInfo(TAG, "new replies:" + newReplies);
		prevBody = body;
		newDMs = getNew(TYPE_DMS);
		if (!notifDMs) body = prevBody;
		Utils.printLogInfo(TAG, "new dms:" + newDMs);

		// With background notifications off, items were still fetched, but counts are neither
		// saved nor shown.
		boolean notif = sharedPrefs.getBoolean(getString(R.string.bkg_notifications_key), true);
		if (!notif) return;
		
		// Fetching above ran even with all three types off, so stored data is refreshed; only the
		// notification is skipped.
		if (!notifTweets && !notifReplies && !notifDMs) return;

		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Intent spaceIntent = new Intent(this, Space.class);
		spaceIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		spaceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Notification notification = new Notification(R.drawable.ic_notification,
				getText(R.string.service_notification_new_updates), System.currentTimeMillis());

		// Hide the notification after it's selected
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags &= ~0x100;
		notification.number = 0;

		Intent onClear = new Intent(ctx,OnClearReceiver.class);
		
		// Dismissing the notification broadcasts to OnClearReceiver, which zeroes the saved
		// counters so counting restarts.
		notification.deleteIntent = PendingIntent.getBroadcast(ctx, 0, onClear, 0);

		StringBuilder sb = new StringBuilder();

		int tab = TYPE_TIMELINE;

		String account;
		// Older saved values may be a long rather than a string; getString then throws
		// ClassCastException, handled below by rewriting the key as a string.
		try {
			account = sharedPrefs.getString("notification_account", null);
		} catch (ClassCastException cce) {
			// the value is stored as a long: convert it to a string
			account = "0#" + sharedPrefs.getLong("notification_account", -1);
			sharedPrefs.edit().remove("notification_account").putString("notification_account", account).commit();
		}
		// An unset key or the converted default -1 counts as no account, so for a non-empty
		// default account the saved counts are not added to the new ones.
		if (account == null || account.equals("0#-1")) account = "";

		boolean registered = false;
		if (notifTweets) {
			if (newTweets > 0) registered = true;
			// Accumulates across runs while the saved account matches: e.g. 3 tweets saved plus 2
			// new gives 5, which is shown and saved back; a different account starts again from
			// the new count.
			newTweets += account.equals(defaultAccountId) ? sharedPrefs.getInt("notification_tweets", 0) : 0;
			sharedPrefs.edit().putString("notification_account", defaultAccountId)
					.putInt("notification_tweets", newTweets)
					.putString("notification_body", body)
					.commit();
		} else {
			newTweets = 0;
		}
		if (notifReplies) {
			if (newReplies > 0) registered = true;
			newReplies += account.equals(defaultAccountId) ? sharedPrefs.getInt("notification_mentions", 0) : 0;
			sharedPrefs.edit().putString("notification_account", defaultAccountId)
					.putInt("notification_mentions", newReplies)
					.putString("notification_body", body)
					.commit();
		} else  {
			newReplies = 0;
		}
		if (notifDMs) {
			if (newDMs > 0) registered = true;
			newDMs += account.equals(defaultAccountId) ? sharedPrefs.getInt("notification_dms", 0) : 0;
			sharedPrefs.edit().putString("notification_account", defaultAccountId)
					.putInt("notification_dms", newDMs)
					.putString("notification_body", body)
					.commit();
		} else {
			newDMs = 0;
		}
		// registered is set only by items fetched in this run, so counts carried over from earlier
		// runs alone do not repost the notification.
		if (!registered) {
			return;
		}

		CharSequence contentTitle;

		// Exactly one item of one type shows that item's body as text and ticker; any other mix
		// shows a count badge and a summary.
		if (newTweets == 1 && newReplies == 0 && newDMs == 0) {
			sb.append(body);
			contentTitle = getText(R.string.service_notification_new_update);
			notification.tickerText = body;
		} else if (newTweets == 0 && newReplies == 1 && newDMs == 0) {
			sb.append(body);
			contentTitle = getText(R.string.service_notification_new_reply);
			tab = TYPE_REPLIES;
			notification.tickerText = body;
		} else if (newTweets == 0 && newReplies == 0 && newDMs == 1) {
			sb.append(body);
			contentTitle = getText(R.string.service_notification_new_dm);
			tab = TYPE_DMS;
			notification.tickerText = body;
		} else {
			notification.number = newTweets + newReplies + newDMs;
			if (newTweets > 1 && newReplies == 0 && newDMs == 0) {
				contentTitle = newTweets + " " + getText(R.string.service_notification_new_updates);
				sb.append(getText(R.string.service_notification_multi_tweets));
				notification.tickerText = getText(R.string.service_notification_new_updates);
			} else if (newTweets == 0 && newReplies > 1 && newDMs == 0) {
				contentTitle = newReplies + " " + getText(R.string.service_notification_new_replies);
				sb.append(getText(R.string.service_notification_multi_replies));
				tab = TYPE_REPLIES;
				notification.tickerText = getText(R.string.service_notification_new_replies);
			} else if (newTweets == 0 && newReplies == 0 && newDMs > 1) {
				contentTitle = newDMs + " " + getText(R.string.service_notification_new_dms);
				sb.append(getText(R.string.service_notification_multi_dms));
				tab = TYPE_DMS;
				notification.tickerText = getText(R.string.service_notification_new_dms);
			} else {
				// Mixed types, e.g. 2 tweets and 1 reply, build a comma-separated list such as "2
				// <tweets label>, 1 <reply label>", with singular or plural labels.
				contentTitle = getText(R.string.service_notification_new_updates);
				if (newTweets > 0) {
					sb.append(newTweets).append(' ');
					sb.append(newTweets == 1 ?
							getText(R.string.service_notification_new_tweet) :
							getText(R.string.service_notification_new_tweets));
				}
				if (newReplies > 0) {
					sb.append(sb.length() > 0 ? ", " : "");
					sb.append(newReplies).append(' ');
					sb.append(newReplies == 1 ?
							getText(R.string.service_notification_new_reply) :
							getText(R.string.service_notification_new_replies));
				}
				if (newDMs > 0) {
					sb.append(sb.length() > 0 ? ", " : "");
					sb.append(newDMs).append(' ');
					sb.append(newDMs == 1 ?
							getText(R.string.service_notification_new_dm) :
							getText(R.string.service_notification_new_dms));
				}
			}
		}

		if ((newTweets > 0 && notifTweets) ||
				(newReplies > 0 && notifReplies) ||
				(newDMs > 0 && notifDMs)) {

			boolean ringtone = sharedPrefs.getBoolean(getString(R.string.ringtone_key), false);
			boolean vibrate = sharedPrefs.getBoolean(getString(R.string.vibrate_key), false);
			boolean flash_led = sharedPrefs.getBoolean(getString(R.string.flashing_led_key), false);
			String ringtone_uri = sharedPrefs.getString(getString(R.string.selected_ringtone_key), null);

			if (ringtone && ringtone_uri != null) {
				notification.sound = Uri.parse(ringtone_uri);
			}

			// vibrate if needed
			if (vibrate) {
				// Android vibration pattern: start at once, vibrate 500 ms, pause 300 ms, vibrate
				// 500 ms.
				notification.vibrate = new long[] {0, 500, 300, 500};
			}

			if (flash_led) {
				notification.ledARGB = Color.BLUE;
				// Blue LED on for 500 ms and off for 1000 ms; FLAG_SHOW_LIGHTS is needed for these
				// fields to take effect.
				notification.ledOnMS = 500;
				notification.ledOffMS = 1000;
				notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			} else {
				notification.flags &= ~Notification.FLAG_ONGOING_EVENT;
			}
			
			spaceIntent.putExtra("com.veldalin.ui.space.tab", tab);

			// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
			// the tab extra set just above is the one delivered.
			PendingIntent appIntent = PendingIntent.getActivity(ctx, 0, spaceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.when = System.currentTimeMillis();
			notification.setLatestEventInfo(ctx, contentTitle, sb, appIntent);

			// Posting under the same id replaces any earlier notification instead of adding
			// another.
			nm.notify(TWEET_NOTIF_ID, notification);
		}

		Utils.printLogInfo(TAG, "ending notification service...");
	}


	/**
	 * Returns how many new items of the given type the fetch brought in, or 0 on a connection
	 * failure or when the store held none of that type before fetching. Timeline and mentions take
	 * the count reported by getTimeline; DMs compare row counts before and after the fetch.
	 */
	private int getNew(int type) {
		Cursor cursor = null;
		StringBuilder where = new StringBuilder();

		long userId = AccountManager.getTwitterID(defaultAccountId);
		switch (type) {
			case TYPE_TIMELINE:
				where.append("timeline").append('=').append(DB.Twitter.Timelines.TYPE_HOME_TIMELINE)
						.append(" AND ");
				where.append("timelines").append('.').append("account_id").append("=\'").append(defaultAccountId).append("\' AND ");
				where.append("owner_id").append('=').append(userId).append(" AND ");
				where.append("sender_id").append("<>").append(userId);

				// Rows come newest first, so the first row gives the highest known id and, after
				// requery, the newest tweet.
				cursor = DbProvider.contentResolver.query(DB.Twitter.Timelines.URI, TWEETS_PROJECTION, where.toString(), null, "tweet_id DESC");
				long sinceId;
				if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
					sinceId = cursor.getLong(cursor.getColumnIndex("tweet_id"));
					// The fetch starts just below the newest stored id, e.g. a stored maximum of
					// 1000 gives sinceId 999; -2 is passed when none are stored.
					sinceId--;
				} else {
					sinceId = -2;
				}
				// number of stored tweets before fetching
				int countAll = cursor.getCount();
				// Deactivated rather than closed so that requery can reload it after the fetch
				// inserts rows.
				cursor.deactivate();
				int nbTweets;
				try {
					// The count of fetched tweets is the second element of the returned array.
					nbTweets = (Integer) srvManager.getTimeline(defaultAccountId,
							DB.Twitter.Timelines.TYPE_HOME_TIMELINE, -1, sinceId, howMany, true, null)[1];
				} catch (ConnectionException e) {
					if (cursor != null && !cursor.isClosed()) cursor.close();
					return 0;
				}

				// With no stored tweets before this fetch, the fetched ones are not reported as
				// new, so the very first sync raises no notification.
				if (countAll == 0) {
					if (cursor != null && !cursor.isClosed()) cursor.close();
					return 0;
				}

				// With exactly one new tweet, the newest row after requery is that tweet, and its
				// sender and text become body.
				if (nbTweets == 1) {
					cursor.requery();
					if (cursor.moveToFirst()) {
						body = "@" + cursor.getString(cursor.getColumnIndex("screen_name"))
								+ ": " + cursor.getString(cursor.getColumnIndex("message"));
					}
				}

				if (cursor != null && !cursor.isClosed()) cursor.close();
				return nbTweets;

			// Same steps as the timeline case, applied to the mentions timeline.
			case TYPE_REPLIES:
				where.append("timeline").append('=').append(DB.Twitter.Timelines.TYPE_MENTIONS)
						.append(" AND ");
				where.append("timelines").append('.').append("account_id").append("=\'").append(defaultAccountId).append("\' AND ");
				where.append("owner_id").append('=').append(userId).append(" AND ");
				where.append("sender_id").append("<>").append(userId);

				cursor = DbProvider.contentResolver.query(DB.Twitter.Timelines.URI, TWEETS_PROJECTION, where.toString(), null, "tweet_id DESC");
				if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
					sinceId = cursor.getLong(cursor.getColumnIndex("tweet_id"));
					sinceId--;
				} else {
					sinceId = -2;
				}
				countAll = cursor.getCount();
				cursor.deactivate();
				int nbReplies;
				try {
					nbReplies = (Integer) srvManager.getTimeline(defaultAccountId,
							DB.Twitter.Timelines.TYPE_MENTIONS, -1, sinceId, howMany, true, null)[1];
				} catch (ConnectionException e) {
					if (cursor != null && !cursor.isClosed()) cursor.close();
					return 0;
				}

				if (countAll == 0) {
					if (cursor != null && !cursor.isClosed()) cursor.close();
					return 0;
				}

				if (nbReplies == 1) {
					cursor.requery();
					if (cursor.moveToFirst()) {
						body = "@" + cursor.getString(cursor.getColumnIndex("screen_name"))
								+ ": " + cursor.getString(cursor.getColumnIndex("message"));
					}
				}

				if (cursor != null && !cursor.isClosed()) cursor.close();
				return nbReplies;

			case TYPE_DMS:
				where.append("account_id").append("=\'").append(defaultAccountId).append("\' AND ");
				where.append("dm_type").append('=').append(DB.Twitter.DirectMessages.TYPE_RECEIVED)
						.append(" AND ");
				where.append("sender_id").append("<>").append(userId);

				cursor = DbProvider.contentResolver.query(DB.Twitter.DirectMessages.URI, DM_PROJECTION, where.toString(), null, "my_dm_id DESC");
				if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
					sinceId = cursor.getLong(cursor.getColumnIndex("my_dm_id"));
					sinceId--;
				} else {
					sinceId = -2;
				}
				int nbDMs = cursor.getCount();
				cursor.deactivate();
				try {
					// The return value of this fetch is unused; new DMs are counted from the store
					// instead.
					srvManager.getDirectMessages(defaultAccountId, sinceId, 200);
				} catch (ConnectionException e) {
					if (cursor != null && !cursor.isClosed()) cursor.close();
					return 0;
				}

				if (nbDMs == 0) {
					if (cursor != null && !cursor.isClosed()) cursor.close();
					return 0;
				}

				cursor.requery();
				// e.g. 5 received DMs stored before the fetch and 7 after gives 2.
				nbDMs = cursor.getCount() - nbDMs;
				if (nbDMs == 1) {
					if (cursor.moveToFirst()) {
						// A single new DM sets body to a "from @name" text only, not the message
						// content.
						body = getText(R.string.service_notification_from) + " @" + cursor.getString(cursor.getColumnIndex("screen_name"));
					}
				}

				if (cursor != null && !cursor.isClosed()) cursor.close();
				return nbDMs;

			default: break;
		}
		if (cursor != null && !cursor.isClosed()) cursor.close();
		return 0;
	}
}
