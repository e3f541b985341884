/*
 * A ContextWrapper that can be created before the application context is known. Instances made
 * early are kept in a weak map and get the application context as their base when initialize first
 * succeeds; later instances attach in the constructor. The class also holds one main-looper
 * Handler for posting work to the main thread.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import java.util.WeakHashMap;

public class SSSharedAppContext extends ContextWrapper {

  private static SSSharedAppContext gSharedAppContextInstance;
  /**
   * Weak keys let pending instances be garbage collected without waiting for initialize.
   */
  private static final WeakHashMap<SSSharedAppContext, Void> gNotAttachedInstances = new WeakHashMap<SSSharedAppContext, Void>();
  private static Context gAppBaseContext = null;

  /**
   * Only the first call with a non-null context that is not itself an SSSharedAppContext has an
   * effect. Later calls are ignored, so the base context cannot change once set.
   */
  public static void initialize(Context ctx) {
    synchronized(gNotAttachedInstances) {
      if (ctx != null) {
        if (gAppBaseContext == null) {
          if (!(ctx instanceof SSSharedAppContext)) {
            gAppBaseContext = ctx.getApplicationContext();
            for (SSSharedAppContext instance : gNotAttachedInstances.keySet()) {
              if (instance != null) {
                instance.attachBaseContext(gAppBaseContext);
              }
            }
            gNotAttachedInstances.clear();
          }
        }
      }
    }
  }

  public static synchronized SSSharedAppContext sharedInstance() {
    if (gSharedAppContextInstance == null) {
      gSharedAppContextInstance = new SSSharedAppContext();
    }
    return gSharedAppContextInstance;
  }

  public SSSharedAppContext() {
    super(null);

    // Uses the same lock as initialize, so an instance is either attached here or registered
    // before initialize drains the map, and is never missed.
    synchronized(gNotAttachedInstances) {
      if (gAppBaseContext != null) {
        attachBaseContext(gAppBaseContext);
      } else {
        gNotAttachedInstances.put(this, null);
      }
    }
  }

  private static Handler gHandlerOnMainThread = new Handler(Looper.getMainLooper());

  public static Handler getMainThreadHandler2() {
    return gHandlerOnMainThread;
  }

  /** Run runnable on next runLoop in main-loop */
  public static void runOnMainThreadQueue(Runnable r) {
    gHandlerOnMainThread.post(r);
  }

  /** Run runnable, immediately if current thread is main thread. or after done all scheduled tasks before the invoke time */
  public static void runOnMainThread(Runnable r) {
    // On the main thread r runs synchronously, ahead of anything already posted to the queue.
    if (Looper.getMainLooper() == Looper.myLooper()) {
      // run on main thread immediately because current thread is main thread
      r.run();
    } else {
      // queued to main-loop
      runOnMainThreadQueue(r);
    }
  }

}
