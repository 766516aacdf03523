/*
 * Runs each task's doInBackground once on a shared pool of at most ten threads and delivers the
 * outcome through a shared handler. execute moves the status from PENDING to RUNNING, calls
 * onPreExecute on the caller's thread, stores the params and submits the future. When the future
 * completes, done posts either the result (code 1) or a cancellation (code 3) to the handler. The
 * handler then calls finish, which runs onPostExecute and marks the task FINISHED, or it calls
 * onCancelled, which leaves the status at RUNNING. The no-argument Handler constructor binds that
 * handler to the looper of the thread that first loads the class.
 */
package app.loader;

import android.os.Handler;
import android.os.Message;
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

public abstract class LegacyAsyncTask<Params, Progress, Result> {
    /**
     * Holds at most ten waiting tasks; once all ten threads are busy and the queue is full,
     * ThreadPoolExecutor's default policy rejects further submissions with
     * RejectedExecutionException.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue(10);
    private static final InternalHandler sHandler = new InternalHandler();
    private static final ThreadFactory sThreadFactory = new ThreadFactoryImpl();
    /**
     * Starts with one core thread. Extra threads, up to ten in all, are created only when the
     * queue is full, and idle extra threads end after ten seconds.
     */
    private static final ThreadPoolExecutor sThreadPoolExecutor = new ThreadPoolExecutor(1, 10, 10, TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);
    private final FutureTask<Result> mFuture;
    private volatile Status mStatus = Status.PENDING;
    private final WorkerBase<Params, Result> mWorker = new WorkerTask();

    private static class InternalHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            TaskResult result = (TaskResult) msg.obj;
            // Code 1 delivers a single result, code 2 delivers progress values and code 3 delivers
            // a cancellation; other codes are ignored.
            switch (msg.what) {
                case 1:
                    result.task.finish(result.data[0]);
                    return;
                case 2:
                    result.task.onProgressUpdate(result.data);
                    return;
                case 3:
                    result.task.onCancelled();
                    return;
                default:
                    return;
            }
        }
    }

    static class ThreadFactoryImpl implements ThreadFactory {
        private final AtomicInteger mCount = new AtomicInteger(1);

        ThreadFactoryImpl() {
        }

        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "MyAsyncTask #" + mCount.getAndIncrement());
        }
    }

    public enum Status {
        PENDING,
        RUNNING,
        FINISHED
    }

    class WorkerTask extends WorkerBase<Params, Result> {
        WorkerTask() {
            super();
        }

        @Override
        public Result call() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            // Reads the params that execute stored before submitting the future; the executor's
            // hand-off makes that write visible on this thread.
            return LegacyAsyncTask.this.doInBackground(LegacyAsyncTask.this.mWorker.params);
        }
    }

    private static class TaskResult<Data> {
        final LegacyAsyncTask task;
        final Data[] data;

        TaskResult(LegacyAsyncTask task, Data... data) {
            this.task = task;
            this.data = data;
        }
    }

    private abstract static class WorkerBase<Params, Result> implements Callable<Result> {
        Params[] params;

        private WorkerBase() {
        }
    }

    protected void onCancelled() {
    }

    protected abstract Result doInBackground(Params... params);

    public LegacyAsyncTask() {
        this.mFuture = new FutureTask<Result>(this.mWorker) {
            @Override
            protected void done() {
                // result stays null if get is interrupted, so an interruption reaches
                // onPostExecute as a null result.
                Object result = null;
                try {
                    result = get();
                } catch (InterruptedException e) {
                    Log.w("MyAsyncTask", e);
                } catch (ExecutionException e) {
                    // A failure inside doInBackground is rethrown from done on the worker thread,
                    // so onPostExecute never runs and the status stays RUNNING.
                    throw new RuntimeException("RuntimeException - An error occured while executing doInBackground()", e.getCause());
                } catch (CancellationException e) {
                    // The payload array is null here; handling for code 3 reads only the task.
                    Message message2 = LegacyAsyncTask.sHandler.obtainMessage(3, new TaskResult(LegacyAsyncTask.this, null));
                    message2.sendToTarget();
                    return;
                } catch (Throwable th) {
                    new RuntimeException("RuntimeException - An error occured while executing doInBackground()", th);
                }
                Message message = LegacyAsyncTask.sHandler.obtainMessage(1, new TaskResult(LegacyAsyncTask.this, result));
                message.sendToTarget();
            }
        };
    }

    public final Status getStatus() {
        return this.mStatus;
    }

    private void finish(Result result) {
        onPostExecute(result);
        // The status becomes FINISHED only after onPostExecute returns, so getStatus still reports
        // RUNNING while the hook runs.
        this.mStatus = Status.FINISHED;
    }

    protected void onPostExecute(Result result) {
    }

    protected void onPreExecute() {
    }

    /**
     * Only the future is cancelled; no flag is kept, so cancellation surfaces solely as the code 3
     * message that done posts.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        return this.mFuture.cancel(mayInterruptIfRunning);
    }

    public final LegacyAsyncTask<Params, Progress, Result> execute(Params... params) {
        // A task is single-use. A second execute throws while the status is RUNNING, which also
        // covers a cancelled task, and throws again once it is FINISHED.
        if (this.mStatus != Status.PENDING) {
            switch (this.mStatus) {
                case RUNNING:
                    throw new IllegalStateException("IllegalStateException - Cannot execute task: the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("IllegalStateException - Cannot execute task: the task has already been executed (a task can be executed only once)");
                default:
                    break;
            }
        }
        this.mStatus = Status.RUNNING;
        onPreExecute();
        // params are stored before submission so that the worker finds them when call runs.
        this.mWorker.params = params;
        sThreadPoolExecutor.execute(this.mFuture);
        return this;
    }

    protected void onProgressUpdate(Progress... values) {
    }
}
