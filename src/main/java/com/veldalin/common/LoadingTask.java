package com.veldalin.common;

import android.content.Context;
import android.os.AsyncTask;

/**
 * An AsyncTask that can outlive its activity: the activity detaches it in onDestroy and the next
 * instance attaches itself again. getContext() is null while detached, so callbacks check it.
 * Static subclasses may keep their own reference instead and use the no-argument constructor.
 */
public abstract class LoadingTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private Context mContext;

    public LoadingTask() {
    }

    public LoadingTask(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void attachContext(Context context) {
        mContext = context;
    }

    public void detachContext() {
        mContext = null;
    }
}
