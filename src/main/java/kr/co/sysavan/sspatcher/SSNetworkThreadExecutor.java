package kr.co.sysavan.sspatcher;

import android.util.Log;

/**
 * It's singleton thread-pool executor.
 *
 * It guarantee the thread pool to run tasks serially, so the execution order of your tasks is same to the order in which your scheduled in this executor.
 * You can get access to the thread which is used in {@link SSNetworkThreadExecutor} via {@link #getThread()}
 *
 * Of course, this executor can't be shutdown. Calling {@link #shutdown()} only logs an error.
 *
 */
public class SSNetworkThreadExecutor extends SSOneThreadExecutor {

  /**
   * Lazily created under the class lock, so concurrent first calls still share one instance.
   */
  private static SSNetworkThreadExecutor mInst;

  public static synchronized SSNetworkThreadExecutor inst() {
    if (mInst == null) {
      mInst = new SSNetworkThreadExecutor();
    }
    return mInst;
  }

  private SSNetworkThreadExecutor() {
    super();
  }

  @Override
  public void shutdown() {
    Log.e("SSNetworkThreadExecutor", "Don't call SSNetworkThreadExecutor.shutdown()");
  }
}
