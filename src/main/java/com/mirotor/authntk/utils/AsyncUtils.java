/*
 * Adapts AsyncTask to two callbacks: OnBackground computes a result on a worker thread, and
 * OnCompletion receives it through onPostExecute on the main thread. performAsyncTask builds the
 * task with createAsyncTask and starts it on the shared thread pool, so tasks run concurrently
 * rather than one at a time.
 */
package com.mirotor.authntk.utils;

import android.os.AsyncTask;

public class AsyncUtils {
    private static String LOG_TAG = AsyncUtils.class.getSimpleName();

    public static AsyncTask createAsyncTask(final OnBackground onBackground, final OnCompletion onCompletion) {
        return new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                return onBackground.trigger(this);
            }

            @Override
            protected void onPostExecute(Object result) {
                if(onCompletion != null) {
                    onCompletion.trigger(this, result);
                }
            }
        };
    }

    /**
     * The wrapper handed to createAsyncTask is never null, so its null check always passes and
     * onCompletion is invoked directly.
     */
    public static AsyncTask performAsyncTask(OnBackground onBackground, final OnCompletion onCompletion) {
        AsyncTask task = createAsyncTask(onBackground, new OnCompletion() {
            @Override
            public void trigger(AsyncTask task, Object result) {
                onCompletion.trigger(task, result);
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    public interface OnBackground {
        Object trigger(AsyncTask task);
    }

    public interface OnCompletion {
        void trigger(AsyncTask task, Object result);
    }
}
