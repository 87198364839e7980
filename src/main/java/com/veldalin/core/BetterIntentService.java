package com.veldalin.core;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService whose work runs under a partial wake lock. sendWork takes the lock before
 * starting the service and onHandleIntent lets it go once doWork has returned, so a device woken
 * by an alarm stays awake until the work is done.
 */
public abstract class BetterIntentService extends IntentService {

    private static final String LOCK_NAME = "com.veldalin.core.BetterIntentService";
    private static final String EXTRA_LOCK_TAKEN = LOCK_NAME + ".LOCK_TAKEN";

    /** One lock for all services, counted: one acquire per sendWork, one release per intent. */
    private static PowerManager.WakeLock lockStatic;

    public BetterIntentService(String name) {
        super(name);
    }

    protected abstract void doWork(Intent intent);

    public static void sendWork(Context ctx, Class<?> clsService) {
        getLock(ctx).acquire();
        ctx.startService(new Intent(ctx, clsService).putExtra(EXTRA_LOCK_TAKEN, true));
    }

    private static synchronized PowerManager.WakeLock getLock(Context ctx) {
        if (lockStatic == null) {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            lockStatic = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
            lockStatic.setReferenceCounted(true);
        }
        return lockStatic;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            doWork(intent);
        } finally {
            // An intent that did not come through sendWork holds no lock of its own.
            PowerManager.WakeLock lock = getLock(getApplicationContext());
            if (intent != null && intent.getBooleanExtra(EXTRA_LOCK_TAKEN, false) && lock.isHeld()) {
                lock.release();
            }
        }
    }
}
