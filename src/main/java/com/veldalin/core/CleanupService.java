/*
 * Runs Utils.cleanupFiles on the IntentService worker thread each time an intent arrives, logging
 * first; the intent's contents are ignored.
 */
package com.veldalin.core;

import android.app.IntentService;
import android.content.Intent;

import com.veldalin.util.Utils;

public class CleanupService extends IntentService {
	private static final String TAG = "CLEANUP_SERVICE";

	public CleanupService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Utils.printLogInfo(TAG, "Doing cleanup work...");
		Utils.cleanupFiles();
	}
}
