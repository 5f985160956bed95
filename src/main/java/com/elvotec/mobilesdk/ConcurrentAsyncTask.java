package com.elvotec.mobilesdk;

import android.os.AsyncTask;

/**
 * An AsyncTask that runs on the thread pool, so tasks don't wait for each other.
 */
public abstract class ConcurrentAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> concurrentExecute(Params... params) {
        return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
    }
}
