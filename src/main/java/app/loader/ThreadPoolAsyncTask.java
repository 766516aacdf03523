/*
 * Base for background tasks that run doInBackground on a pool thread and report to hooks through a
 * shared handler. execute uses the default SerialExecutor, which feeds tasks one at a time into a
 * pool sized from the CPU count, while executeOnExecutor accepts any executor, such as
 * THREAD_POOL_EXECUTOR. The worker posts doInBackground's result itself, and the future's done
 * callback posts only if the worker never started, so each run yields at most one result message.
 * On the handler's looper, finish calls onCancelledWithResult or onPostExecute according to
 * isCancelled, then marks the task FINISHED.
 */
package app.loader;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ThreadPoolAsyncTask<Params, Progress, Result> {
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = (CPU_COUNT + 1);
    /**
     * Example: with 4 processors the core pool is 5 threads and the maximum is 9.
     */
    private static final int MAXIMUM_POOL_SIZE = ((CPU_COUNT * 2) + 1);
    public static final Executor SERIAL_EXECUTOR = new SerialExecutor();
    /**
     * Holds up to 128 waiting tasks. Threads beyond the core count are added only when the queue
     * is full, and a submission that arrives with both limits reached is rejected by
     * ThreadPoolExecutor's default policy.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue(128);
    private static final ThreadFactory sThreadFactory = new ThreadFactoryImpl();
    /**
     * Threads beyond the core count end after one idle second.
     */
    public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 1, TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);
    /**
     * Executor used by execute; it starts as SERIAL_EXECUTOR.
     */
    private static volatile Executor sDefaultExecutor = SERIAL_EXECUTOR;
    private static final InternalHandler sHandler = new InternalHandler();
    private final AtomicBoolean mCancelled = new AtomicBoolean();
    private final FutureTask<Result> mFuture;
    /**
     * Set when the worker's call begins; done checks it to learn whether the worker has already
     * taken charge of posting the result.
     */
    private final AtomicBoolean mTaskInvoked = new AtomicBoolean();
    private volatile Status mStatus = Status.PENDING;
    private final WorkerBase<Params, Result> mWorker = new Worker();

    private static class AsyncTaskResult<Data> {
        final Data[] data;
        final ThreadPoolAsyncTask task;

        AsyncTaskResult(ThreadPoolAsyncTask task, Data... data) {
            this.task = task;
            this.data = data;
        }
    }

    class TaskFuture extends FutureTask<Result> {
        TaskFuture(Callable<Result> callable) {
            super(callable);
        }

        @Override
        protected void done() {
            try {
                // On normal completion the worker has already posted, so mTaskInvoked is set and
                // nothing is posted a second time.
                ThreadPoolAsyncTask.this.postResultIfNotInvoked(get());
            } catch (InterruptedException e) {
                Log.w("AsyncTask", e);
            } catch (ExecutionException e) {
                // A failure in doInBackground is rethrown on the thread running done; no result is
                // posted, so the status stays RUNNING.
                throw new RuntimeException("RuntimeException - An error occured while executing doInBackground()", e.getCause());
            } catch (CancellationException e) {
                // Example: cancel before call ever ran leaves mTaskInvoked false, so a null result
                // is posted, and finish routes it to onCancelledWithResult because mCancelled is
                // already set.
                ThreadPoolAsyncTask.this.postResultIfNotInvoked(null);
            }
        }
    }

    private static class InternalHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            AsyncTaskResult result = (AsyncTaskResult) msg.obj;
            switch (msg.what) {
                case 1:
                    // Code 1 finishes the task with a single result and code 2 forwards progress
                    // values; other codes are ignored.
                    result.task.finish(result.data[0]);
                    return;
                case 2:
                    result.task.onProgressUpdate(result.data);
                    return;
                default:
                    return;
            }
        }
    }

    // Runs queued tasks one at a time on the thread pool.
    private static class SerialExecutor implements Executor {
        /**
         * The wrapper now handed to the pool, or null when idle; a new task starts immediately
         * only while this is null.
         */
        Runnable activeRunnable;
        /**
         * Unbounded first-in, first-out queue of wrapped tasks; both methods that touch it are
         * synchronized on the executor.
         */
        final ArrayDeque<Runnable> taskQueue = new ArrayDeque();

        class QueuedRunnable implements Runnable {
            final Runnable runnable;

            QueuedRunnable(Runnable runnable) {
                this.runnable = runnable;
            }

            @Override
            public void run() {
                try {
                    this.runnable.run();
                } finally {
                    // Kept in finally so the next queued task still starts when this one throws.
                    SerialExecutor.this.scheduleNext();
                }
            }
        }

        SerialExecutor() {
        }

        protected synchronized void scheduleNext() {
            this.activeRunnable = this.taskQueue.poll();
            if (this.activeRunnable != null) {
                ThreadPoolAsyncTask.THREAD_POOL_EXECUTOR.execute(this.activeRunnable);
            }
        }

        @Override
        public synchronized void execute(Runnable runnable) {
            // Example: task A arrives while idle, so it is queued and started at once. Task B
            // arrives while A runs and waits. When A's finally block calls scheduleNext, B is
            // polled and handed to the pool.
            this.taskQueue.offer(new QueuedRunnable(runnable));
            if (this.activeRunnable == null) {
                scheduleNext();
            }
        }
    }

    static class ThreadFactoryImpl implements ThreadFactory {
        private final AtomicInteger mCount = new AtomicInteger(1);

        ThreadFactoryImpl() {
        }

        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "AsyncTask #" + this.mCount.getAndIncrement());
        }
    }

    public enum Status {
        PENDING,
        RUNNING,
        FINISHED
    }

    class Worker extends WorkerBase<Params, Result> {
        Worker() {
            super();
        }

        @Override
        public Result call() {
            // The flag is set before doInBackground runs, so a cancel that comes later leaves
            // result delivery to this worker and not to done.
            ThreadPoolAsyncTask.this.mTaskInvoked.set(true);
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            // postResult returns its argument, so the future still completes with the same result.
            return ThreadPoolAsyncTask.this.postResult(ThreadPoolAsyncTask.this.doInBackground(ThreadPoolAsyncTask.this.mWorker.params));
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

    public ThreadPoolAsyncTask() {
        this.mFuture = new TaskFuture(this.mWorker);
    }

    private void finish(Result result) {
        // Example: cancel during doInBackground sets mCancelled, and the result the worker then
        // posts goes to onCancelledWithResult instead of onPostExecute.
        if (isCancelled()) {
            onCancelledWithResult(result);
        } else {
            onPostExecute(result);
        }
        this.mStatus = Status.FINISHED;
    }

    /**
     * By default this forwards to the no-argument onCancelled, so a subclass can override either
     * method.
     */
    protected void onCancelledWithResult(Result result) {
        onCancelled();
    }

    private Result postResult(Result result) {
        sHandler.obtainMessage(1, new AsyncTaskResult(this, result)).sendToTarget();
        return result;
    }

    // Delivers the result only if the worker never ran (e.g. cancelled before start).
    private void postResultIfNotInvoked(Result result) {
        if (!this.mTaskInvoked.get()) {
            postResult(result);
        }
    }

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onPreExecute() {
    }

    public final boolean isCancelled() {
        return this.mCancelled.get();
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        // The flag is set before the future is touched, so isCancelled is already true when any
        // result reaches finish. It stays set even when the future had already completed and
        // cancel returns false.
        this.mCancelled.set(true);
        return this.mFuture.cancel(mayInterruptIfRunning);
    }

    public final ThreadPoolAsyncTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(sDefaultExecutor, params);
    }

    public final ThreadPoolAsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {
        // A task is single-use: execute throws when the status is RUNNING or FINISHED.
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
        // onPreExecute runs on the caller's thread before the task is handed to exec.
        onPreExecute();
        this.mWorker.params = params;
        exec.execute(this.mFuture);
        return this;
    }
}
