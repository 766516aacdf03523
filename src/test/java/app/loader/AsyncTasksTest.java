/*
 * Checks that LegacyAsyncTask and ThreadPoolAsyncTask behave alike. A task whose work does not
 * block delivers "result" to onPostExecute on the main looper, and a task cancelled while its work
 * is blocked calls onCancelled instead. The blocking waits on a latch shared by the test.
 * Callbacks posted to the main looper run only when Robolectric idles it, so awaitEvent polls and
 * idles until an event appears.
 */
package app.loader;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AsyncTasksTest {
    private final List<String> events = new ArrayList<>();
    /**
     * Count 1: only the pooled cancel test counts it down; in the legacy cancel test it is never
     * released.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    private void awaitEvent() throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s, stopping at the first event. On timeout it returns
        // quietly and the assertion fails on the empty list.
        for (int i = 0; i < 500 && events.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String work(boolean block) {
        try {
            if (block) {
                release.await();
            }
        } catch (InterruptedException e) {
            // Returns a value instead of throwing; the cancel tests expect only "cancelled", so
            // this value never reaches an event.
            return "interrupted";
        }
        return "result";
    }

    private LegacyAsyncTask<Boolean, Void, String> legacy() {
        return new LegacyAsyncTask<Boolean, Void, String>() {
            protected String doInBackground(Boolean... block) {
                return work(block[0]);
            }
            protected void onPostExecute(String result) {
                // The event is "post " plus the result plus true or false for the main looper,
                // hence "post resulttrue".
                events.add("post " + result + (Looper.myLooper() == Looper.getMainLooper()));
            }
            protected void onCancelled() {
                events.add("cancelled");
            }
        };
    }

    private ThreadPoolAsyncTask<Boolean, Void, String> pooled() {
        return new ThreadPoolAsyncTask<Boolean, Void, String>() {
            protected String doInBackground(Boolean... block) {
                return work(block[0]);
            }
            protected void onPostExecute(String result) {
                events.add("post " + result + (Looper.myLooper() == Looper.getMainLooper()));
            }
            protected void onCancelled() {
                events.add("cancelled");
            }
        };
    }

    @Test
    public void legacyTaskDeliversResultOnMainThread() throws Exception {
        legacy().execute(false);
        awaitEvent();
        assertEquals("[post resulttrue]", events.toString());
    }

    @Test
    public void legacyTaskCancelledCallsOnCancelled() throws Exception {
        // cancel(true) right after start, while the work waits on the never-released latch.
        legacy().execute(true).cancel(true);
        awaitEvent();
        assertEquals("[cancelled]", events.toString());
    }

    @Test
    public void pooledTaskDeliversResultOnMainThread() throws Exception {
        pooled().execute(false);
        awaitEvent();
        assertEquals("[post resulttrue]", events.toString());
    }

    @Test
    public void pooledTaskCancelledCallsOnCancelled() throws Exception {
        ThreadPoolAsyncTask<Boolean, Void, String> task = pooled().execute(true);
        // cancel(false) is followed by releasing the latch so doInBackground can return; the task
        // must still report onCancelled and not onPostExecute.
        task.cancel(false);
        release.countDown();
        awaitEvent();
        assertEquals("[cancelled]", events.toString());
    }
}
