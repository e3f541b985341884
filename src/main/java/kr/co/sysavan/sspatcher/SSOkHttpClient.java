/*
 * Keeps one OkHttpClient for the whole process; the two-argument getter builds a new client from
 * it with millisecond connect and read timeouts, sharing its connection pool.
 */
package kr.co.sysavan.sspatcher;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class SSOkHttpClient {
  private static OkHttpClient gHttpClient = new OkHttpClient();

  public static OkHttpClient getSharedHttpClient() {
    return gHttpClient;
  }

  public static OkHttpClient getSharedHttpClient(long connTimeout, long readTimeout) {
    return gHttpClient.newBuilder().connectTimeout(connTimeout, TimeUnit.MILLISECONDS).readTimeout(readTimeout, TimeUnit.MILLISECONDS).build();
  }
}
