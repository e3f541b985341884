/*
 * Runs submitted tasks one at a time, in FIFO order, on a single worker thread fed by an unbounded
 * queue. Each thread factory records the thread it creates, so setThreadPriority can adjust the
 * live worker and getThread can return it.
 */
package kr.co.sysavan.sspatcher;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SSOneThreadExecutor extends ThreadPoolExecutor {
  private static final int CORE_POOL_SIZE = 1;
  private static final int MAXIMUM_POOL_SIZE = 1;
  private static final int KEEP_ALIVE = 10;

  private Thread mSingleThread = null;
  private int mPriority = Thread.NORM_PRIORITY;

  public SSOneThreadExecutor() {
    super(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    setThreadFactory(new ThreadFactory() {
      private final AtomicInteger mCount = new AtomicInteger(1);

      public Thread newThread(Runnable r) {
        // Numbering starts at 1 and grows when the pool replaces a worker, e.g. after a task
        // throws; each new thread overwrites mSingleThread.
        mSingleThread = new Thread(r, "SSOneThreadExecutor #" + mCount.getAndIncrement());
        mSingleThread.setPriority(mPriority);
        return mSingleThread;
      }
    });
  }

  /**
   * @param threadName - The name of thread which created by thread factory
   */
  public SSOneThreadExecutor(String threadName) {
    super(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    initThreadFactory(threadName);
  }

  private void initThreadFactory(final String executorName) {
    setThreadFactory(new ThreadFactory() {
      public Thread newThread(Runnable r) {
        // Every worker created here, including replacements, gets the same name.
        mSingleThread = new Thread(r, executorName);
        mSingleThread.setPriority(mPriority);
        return mSingleThread;
      }
    });
  }

  public void setThreadPriority(int priority) {
    mPriority = priority;
    // Null until the first task starts the worker; until then the priority is only stored and the
    // factory applies it.
    if (mSingleThread != null) {
      mSingleThread.setPriority(mPriority);
    }
  }

  /**
   * Returns null before any task has run.
   */
  public Thread getThread() {
    return mSingleThread;
  }

}
