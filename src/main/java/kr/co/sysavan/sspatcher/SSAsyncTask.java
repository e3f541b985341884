/*
 * Lets a subclass put its work in doInBackground while execute runs it once on a caller-chosen
 * executor inside a FutureTask. onPreExecute runs on the main thread before the work starts. When
 * the future finishes, its done hook posts onPostExecute or onCancelled to the main thread, chosen
 * by the cancel flag when that posted runnable runs. publishProgress posts onProgressUpdate the
 * same way, and a failure in doInBackground is logged and delivered as a null result.
 */
package kr.co.sysavan.sspatcher;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/** Runs doInBackground on the given executor and its callbacks on the main thread, as android.os.AsyncTask does. */
public abstract class SSAsyncTask<Params, Progress, Result> {

    /**
     * Bound to the main looper at class load, so the callbacks below run on the main thread
     * whichever thread finishes the work.
     */
    private static final Handler gMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set by cancel before the future is cancelled, so done and the posted callback already see
     * it.
     */
    private final AtomicBoolean mCancelled = new AtomicBoolean(false);
    /**
     * Guards execute so a task runs at most once.
     */
    private final AtomicBoolean mStarted = new AtomicBoolean(false);
    private Params[] mParams;
    /**
     * FutureTask calls done after a normal result, a thrown exception or a cancel, on the thread
     * that finished or cancelled it.
     */
    private final FutureTask<Result> mFuture = new FutureTask<Result>(new Callable<Result>() {
        @Override
        public Result call() {
            return doInBackground(mParams);
        }
    }) {
        @Override
        protected void done() {
            Result result = null;
            // get throws CancellationException after a cancel and ExecutionException after a
            // failure; only failures of a task not cancelled are logged, and either way the result
            // stays null.
            try {
                result = get();
            } catch (Throwable th) {
                if (!isCancelled()) {
                    SSLog.e("SSAsyncTask", "doInBackground failed", th);
                }
            }
            final Result finalResult = result;
            gMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The flag is read here on the main thread, so a cancel after the work ended
                    // but before this runs still gives onCancelled, with the finished result.
                    if (SSAsyncTask.this.isCancelled()) {
                        onCancelled(finalResult);
                    } else {
                        onPostExecute(finalResult);
                    }
                }
            });
        }
    };

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    /**
     * By default forwards to the no-argument onCancelled, so a subclass may override either one.
     */
    protected void onCancelled(Result result) {
        onCancelled();
    }

    protected void onCancelled() {
    }

    @SafeVarargs
    public final SSAsyncTask<Params, Progress, Result> execute(final Executor executor, final Params... params) {
        // A second execute throws even if the first run was cancelled.
        if (!mStarted.compareAndSet(false, true)) {
            throw new IllegalStateException("Cannot execute task: the task has already been executed");
        }
        mParams = params;
        // Off the main thread, onPreExecute and the hand-off to the executor are posted together,
        // so the work never starts before onPreExecute.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            onPreExecute();
            executor.execute(mFuture);
        } else {
            gMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onPreExecute();
                    executor.execute(mFuture);
                }
            });
        }
        return this;
    }

    @SafeVarargs
    protected final void publishProgress(final Progress... values) {
        gMainHandler.post(new Runnable() {
            @Override
            public void run() {
                onProgressUpdate(values);
            }
        });
    }

    public final boolean isCancelled() {
        return mCancelled.get();
    }

    /**
     * A cancel before the future runs keeps doInBackground from running at all;
     * mayInterruptIfRunning only decides whether a running worker thread is interrupted.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        mCancelled.set(true);
        return mFuture.cancel(mayInterruptIfRunning);
    }

    /**
     * Blocks until the work is done, and throws CancellationException after a cancel.
     */
    public final Result get() throws InterruptedException, ExecutionException {
        return mFuture.get();
    }

    public final Result get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return mFuture.get(timeout, unit);
    }

    /**
     * Variant with no params, progress or result: subclasses implement the no-argument
     * doInBackground and call execute with only an executor.
     */
    public static abstract class SSAsyncTaskSimple extends SSAsyncTask<Void, Void, Void> {
        protected abstract void doInBackground();

        @Override
        protected final Void doInBackground(Void... params) {
            doInBackground();
            return null;
        }

        public final void execute(Executor executor) {
            super.execute(executor);
        }
    }
}
