/*
 * Runs doInBackground on a static thread pool shared by every subclass instance, then reports back
 * through one handler bound to the main looper. execute switches status from PENDING to RUNNING,
 * calls onPreExecute on the calling thread, stores the params in the worker and submits the
 * FutureTask. When the future completes, done() posts either a result message or a cancel message.
 * The handler turns these into finish, which calls onPostExecute and sets FINISHED, or into
 * onCancelled; it also dispatches progress messages to onProgressUpdate.
 */
package com.nordaza.ads.commonlib.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs doInBackground on a shared pool and delivers every callback (onPreExecute excepted) on the
 * main thread; each instance can be executed once.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    private static final int MESSAGE_POST_RESULT = 1;
    private static final int MESSAGE_POST_PROGRESS = 2;
    private static final int MESSAGE_POST_CANCEL = 3;

    /**
     * The queue holds at most 10 waiting tasks. With 5 core threads busy, new tasks queue until it
     * is full, then threads grow toward 128. Past that, execute throws RejectedExecutionException.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(10);
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "AsyncTask #" + mCount.getAndIncrement());
        }
    };
    /**
     * Threads above the 5 core threads exit after 10 idle seconds.
     */
    private static final ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(5, 128, 10, TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);
    /**
     * Built on the main looper, so callbacks land on the main thread whichever thread first loads
     * the class.
     */
    private static final InternalHandler mainHandler = new InternalHandler(Looper.getMainLooper());
    private final WorkerCallable<Params, Result> worker = new WorkerCallable<Params, Result>() {
        @Override
        public Result call() {
            // Lowers the pool thread's priority to background before user code runs.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            return doInBackground(params);
        }
    };
    private final FutureTask<Result> future = new FutureTask<Result>(worker) {
        @Override
        protected void done() {
            Result result = null;
            try {
                // The future has already completed inside done(), so get() returns at once or
                // rethrows how the task ended.
                result = get();
            } catch (InterruptedException e) {
                Log.w("StatSevice", e);
            } catch (ExecutionException e) {
                // An exception from doInBackground leaves this worker thread wrapped; no result
                // or cancel message is posted.
                throw new RuntimeException("An error occured while executing doInBackground()", e.getCause());
            } catch (CancellationException e) {
                // A cancelled task posts only MESSAGE_POST_CANCEL, so onCancelled runs and
                // onPostExecute does not. Status stays RUNNING, because only finish sets FINISHED.
                mainHandler.obtainMessage(MESSAGE_POST_CANCEL, new TaskResult<Result>(BackgroundTask.this, (Result[]) null)).sendToTarget();
                return;
            } catch (Throwable t) {
                throw new RuntimeException("An error occured while executing doInBackground()", t);
            }

            // After an InterruptedException, result is still null and a result message is posted
            // with that null.
            mainHandler.obtainMessage(MESSAGE_POST_RESULT, new TaskResult<Result>(BackgroundTask.this, result)).sendToTarget();
        }
    };
    private Context context = null;
    /**
     * volatile because execute may run on any thread, while finish writes FINISHED on the main
     * thread.
     */
    private volatile Status status = Status.PENDING;

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onCancelled() {
    }

    /**
     * True once cancel succeeds, even if doInBackground keeps running.
     */
    public final boolean isCancelled() {
        return future.isCancelled();
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        // With mayInterruptIfRunning true the worker thread is interrupted. doInBackground has to
        // check for that itself to stop early.
        return future.cancel(mayInterruptIfRunning);
    }

    public final BackgroundTask<Params, Progress, Result> execute(Params... params) {
        // RUNNING also covers a task that was cancelled, since such a task never reaches FINISHED.
        // Executing it again therefore throws too.
        if (status != Status.PENDING) {
            switch (status) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task:" + " the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task:" + " the task has already been executed "
                            + "(a task can be executed only once)");
                default:
                    break;
            }
        }

        // Status is set before onPreExecute, so calling execute again from inside onPreExecute
        // throws.
        status = Status.RUNNING;

        onPreExecute();

        // params must be stored before submission, because call() reads them on a pool thread.
        // Handing the task to the executor makes this write visible there.
        worker.params = params;
        mExecutor.execute(future);

        return this;
    }

    private void finish(Result result) {
        // Passes null instead of the result when the future reports cancellation.
        onPostExecute(isCancelled() ? null : result);
        status = Status.FINISHED;
    }

    public enum Status {
        PENDING, RUNNING, FINISHED,
    }

    private static class InternalHandler extends Handler {

        public InternalHandler(Looper looper) {
            super(looper);
        }

        @SuppressWarnings({"unchecked", "RawUseOfParameterizedType"})
        @Override
        public void handleMessage(Message msg) {
            // msg.obj is always a TaskResult. data[0] is the single result. For a cancel, data is
            // a null array and only task is used.
            TaskResult result = (TaskResult) msg.obj;
            switch (msg.what) {
                case MESSAGE_POST_RESULT:
                    result.task.finish(result.data[0]);
                    break;
                case MESSAGE_POST_PROGRESS:
                    result.task.onProgressUpdate(result.data);
                    break;
                case MESSAGE_POST_CANCEL:
                    result.task.onCancelled();
                    break;
            }
        }
    }

    private static abstract class WorkerCallable<Params, Result> implements Callable<Result> {
        /**
         * Written by execute just before submission and read by call() on the pool thread.
         */
        Params[] params;
    }


    private static class TaskResult<Data> {
        @SuppressWarnings("rawtypes")
        final BackgroundTask task;
        final Data[] data;

        /**
         * Through varargs, a single result is wrapped in a one-element array, while an explicit
         * (Result[]) null stores a null array.
         */
        TaskResult(@SuppressWarnings("rawtypes") BackgroundTask task, Data... data) {
            this.task = task;
            this.data = data;
        }
    }

}
