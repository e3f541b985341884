/*
 * Tests SSAsyncTask's callback order and threads with Robolectric. A Task subclass records each
 * callback into the shared calls list, together with whether it ran on the main Looper. The first
 * test runs the task on a single-thread executor and pumps the main Looper until all four
 * callbacks have arrived. The second test cancels the task while its background step is blocked.
 * It then checks that onCancelled runs, that the progress onCancelled publishes is still
 * delivered, and that onPostExecute never runs.
 */
package kr.co.sysavan.sspatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SSAsyncTaskTest {

    /**
     * Written from both the background thread and the main thread. JUnit creates a new test
     * instance for each test method, so each test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<String>();

    private class Task extends SSAsyncTask<Integer, Integer, Integer> {
        /**
         * Holds doInBackground until the test counts it down, or for up to 5 seconds. The cancel
         * test never releases it, so cancellation happens while it is waiting.
         */
        final CountDownLatch release = new CountDownLatch(1);

        @Override
        protected void onPreExecute() {
            calls.add("pre:" + (Looper.myLooper() == Looper.getMainLooper()));
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            calls.add("background:" + (Looper.myLooper() == Looper.getMainLooper()));
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return -1;
            }
            publishProgress(params[0]);
            return params[0] * 2;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            calls.add("progress:" + values[0] + ":" + (Looper.myLooper() == Looper.getMainLooper()));
        }

        @Override
        protected void onPostExecute(Integer result) {
            calls.add("post:" + result + ":" + (Looper.myLooper() == Looper.getMainLooper()));
        }

        @Override
        protected void onCancelled() {
            // Published from inside onCancelled, so the second test can check that progress sent
            // during cancellation still reaches onProgressUpdate on the main thread.
            publishProgress(-1);
            calls.add("cancelled");
        }
    }

    @Test
    public void callbacksRunOnTheMainThreadInOrder() throws Exception {
        Task task = new Task();
        Executor executor = Executors.newSingleThreadExecutor();
        task.execute(executor, 21);
        task.release.countDown();
        // get waits up to 5 seconds for the result, and doInBackground returns 21 * 2 = 42.
        assertEquals(42, (int) task.get(5, TimeUnit.SECONDS));
        // The main-thread callbacks wait on Robolectric's main Looper, so the loop idles it every
        // 20 ms until 4 calls are recorded. It gives up after at most 100 rounds, about 2 seconds.
        for (int i = 0; i < 100 && calls.size() < 4; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[pre:true, background:false, progress:21:true, post:42:true]", calls.toString());
    }

    @Test
    public void cancelCallsOnCancelledAndItsProgressStillArrives() throws Exception {
        Task task = new Task();
        task.execute(Executors.newSingleThreadExecutor(), 1);
        assertTrue(task.cancel(true));
        assertTrue(task.isCancelled());
        // Runs the queued main-thread work, which is where onCancelled and the progress it posted
        // are expected to land.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.toString(), calls.contains("cancelled"));
        assertTrue(calls.toString(), calls.contains("progress:-1:true"));
        assertTrue(!calls.toString().contains("post:"));
    }
}
