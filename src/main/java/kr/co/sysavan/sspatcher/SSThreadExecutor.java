/*
 * A fixed pool of three worker threads fed by an unbounded queue. The maximum size equals the core
 * size and the queue never fills, so extra tasks wait in order for a free thread instead of
 * creating more threads. Threads run one step below normal priority.
 */
package kr.co.sysavan.sspatcher;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared threadpool for most background works. This threadpool executor has 3 core threads by default.
 */
public class SSThreadExecutor extends ThreadPoolExecutor {

  private static final int CORE_POOL_SIZE = 3;

  private static final int MAXIMUM_POOL_SIZE = CORE_POOL_SIZE;
  private static final long KEEP_ALIVE = 0;

  private static class DefThreadFactory implements ThreadFactory {
    /**
     * Static, so the numbering is shared by every factory and thread names stay unique across
     * executors: "SSThreadExecutor #1", "#2" and so on.
     */
    private static final AtomicInteger mCount = new AtomicInteger(1);
    private final String mName;

    public DefThreadFactory() {
      this("SSThreadExecutor");
    }

    public DefThreadFactory(String name) {
      mName = name;
    }

    @Override
    public Thread newThread(Runnable r) {
      Thread t = new Thread(r, mName + " #" + mCount.getAndIncrement());
      t.setPriority(Thread.NORM_PRIORITY - 1);
      return t;
    }

  }

  /**
   * Create a SSThreadExecutor with default threadpool configuration.
   */
  public SSThreadExecutor() {
    this(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE);
  }

  /**
   * create a threadpool executor with custom settings.
   */
  public SSThreadExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime) {
    // With an unbounded LinkedBlockingQueue, threads beyond corePoolSize are never created,
    // because the pool only adds them when the queue rejects a task.
    super(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.MILLISECONDS,
        new LinkedBlockingQueue<Runnable>(), new DefThreadFactory());
  }

}
