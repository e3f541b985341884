/*
 * Fetches one URL's body into memory on a background task, with an optional gzip request and gzip
 * decoding, per-attempt timing, and a bounded retry loop. The caller sets the URL, timeouts, retry
 * count and listener before execution; doInBackground repeats attempts until one succeeds or the
 * retry budget runs out, and stores the last attempt's response code, success flag and timeout
 * flag in fields. onPostExecute passes those values to the listener, after which getHttpByte,
 * getHttpText and getTimingInfo expose the result. The attempt counter is set to zero only in the
 * constructor.
 */
package kr.co.sysavan.sspatcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class LiteFileDownloadManager extends SSAsyncTask<Long, Long, Long> {

    public static final int TimeOutInfinite = 0;
    public static final int TimeOutConnect = 10 * 1000;
    public static final int TimeOutRead = 10 * 1000;
    public static final int DefaultRetryCount = 1;

    private String mURL;
    private int mConnectTimeoutInMS;
    private int mReadTimeoutInMS;
    private OnDownloadCompleteListener mDownloadCompleteListener;
    private int mResponseCode;
    private boolean mDownloaded;
    private boolean mTimeout;
    private byte[] mByte;
    private boolean mUseGzipRequest;

    /**
     * Number of retries after the first attempt, so the default of 1 allows up to two attempts in
     * total.
     */
    private int mMaxRetryCount;
    /**
     * Attempts made so far, including the first; compared against mMaxRetryCount after each
     * attempt.
     */
    private int mCurrentRetryCount;

    public static class TimingInfo {
        public long responseTime; //ms      time to make connect + parsing response (exclude receive body byte)
        public long downloadTime; //ms      time to download body data from server

        public TimingInfo() {
            responseTime = 0;
            downloadTime = 0;
        }

        public long getTotalTime() {
            return responseTime + downloadTime;
        }
    }

    /**
     * responseTime is rewritten by each attempt that gets a response, while downloadTime is
     * written only by a successful attempt.
     */
    private TimingInfo mTimingInfo;

    public TimingInfo getTimingInfo() {
        return mTimingInfo;
    }

    public LiteFileDownloadManager() {
        mURL = null;
        mConnectTimeoutInMS = TimeOutConnect;
        mReadTimeoutInMS = TimeOutRead;
        mDownloadCompleteListener = null;
        // -1 stays as the reported code when no HTTP response arrives, such as on a connect
        // failure or timeout.
        mResponseCode = -1;
        mDownloaded = false;
        mTimeout = false;
        mByte = null;
        mUseGzipRequest = false;
        mMaxRetryCount = DefaultRetryCount;
        mCurrentRetryCount = 0;

        mTimingInfo = new TimingInfo();
    }

    public LiteFileDownloadManager(String url) {
        this();
        this.init(url);
    }

    /**
     * Gzip is switched on here, so the URL constructor and each setConfig overload re-enable it;
     * to turn it off, call useGzipRequest(false) after setConfig.
     */
    private void init(String url) {
        mURL = url;
        useGzipRequest(true);
    }

    public void setConfig(String url) {
        this.init(url);
    }

    @Deprecated
    public void setConfig(String url, int connectTimeoutInMS, int readTimeoutInMS) {
        setConfig(url, connectTimeoutInMS, readTimeoutInMS, DefaultRetryCount);
    }

    /**
     * Calls init, setTimeouts and setRetryCount in that order, which the non-deprecated methods
     * can do directly.
     */
    @Deprecated
    public void setConfig(String url, int connectTimeoutInMS, int readTimeoutInMS, int retryCount) {
        this.init(url);
        this.setTimeouts(connectTimeoutInMS, readTimeoutInMS);
        this.setRetryCount(retryCount);
    }

    public void setTimeouts(int connectTimeoutInMS, int readTimeoutInMS) {
        mConnectTimeoutInMS = connectTimeoutInMS;
        mReadTimeoutInMS = readTimeoutInMS;
    }

    public void setRetryCount(int count) {
        mMaxRetryCount = count;
    }

    public void useGzipRequest(boolean isUse) {
        mUseGzipRequest = isUse;
    }

    public byte[] getHttpByte() {
        return mByte;
    }

    /**
     * Decodes with the platform default charset and returns an empty string when no body was
     * stored.
     */
    public String getHttpText() {
        if (null != mByte) {
            return new String(mByte);
        } else {
            return "";
        }
    }

    public interface OnDownloadCompleteListener {
        void onComplete(int responseCode, Boolean isDownloaded, Boolean hasTimeout);
    }

    public void setOnDownloadCompleteListener(OnDownloadCompleteListener listener) {
        mDownloadCompleteListener = listener;
    }

    /**
     * Reads in 4 KB chunks until end of stream and keeps the whole body in memory; an empty stream
     * yields a zero-length array.
     */
    byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte buffer[] = new byte[4 * 1024];
        while (true) {
            int bytesRead = in.read(buffer);
            if (bytesRead == -1) {
                break;
            }
            baos.write(buffer, 0, bytesRead);
        }
        return baos.toByteArray();
    }

    /**
     * Built once at class load for the default timeouts; custom timeouts fetch a different client
     * per attempt.
     */
    private static final OkHttpClient gDefaultTimeoutHttpClient = SSOkHttpClient.getSharedHttpClient(TimeOutConnect, TimeOutRead);

    @Override
    protected Long doInBackground(Long... datas) {
        for (; ; ) {
            boolean complete = false;
            boolean timeout = false;
            int responseCode = -1;
            Response response = null;
            ResponseBody responseBody = null;
            InputStream is = null;
            try {
                long startTimeInMilli = System.currentTimeMillis();
                OkHttpClient client = gDefaultTimeoutHttpClient;
                // A different client is requested only when either timeout differs from its
                // default.
                if (mConnectTimeoutInMS != TimeOutConnect
                        || mReadTimeoutInMS != TimeOutRead) {
                    client = SSOkHttpClient.getSharedHttpClient(mConnectTimeoutInMS, mReadTimeoutInMS);
                }
                final Request.Builder builder = new Request.Builder()
                        .url(mURL)
                        .cacheControl(CacheControl.FORCE_NETWORK);
                if (mUseGzipRequest) {
                    // When the caller sets Accept-Encoding itself, OkHttp does not decompress the
                    // body transparently, which is why the gzip stream is wrapped by hand below.
                    builder.addHeader("Accept-Encoding", "gzip");
                }
                Call call = client.newCall(builder.build());
                response = call.execute();
                responseCode = response.code();
                mTimingInfo.responseTime = System.currentTimeMillis() - startTimeInMilli;

                // A non-2xx reply leaves complete false but keeps its code, so a 404, for example,
                // is retried and is then reported with isDownloaded false.
                if (response.isSuccessful()) {
                    long downloadStartTimeInMilli = System.currentTimeMillis();

                    responseBody = response.body();
                    is = responseBody.byteStream();

                    String contentEncoding = response.header("Content-Encoding");
                    if (null != contentEncoding
                            && contentEncoding.equalsIgnoreCase("gzip")) {
                        try {
                            is = new GZIPInputStream(is);
                        } catch (Exception e) {
                            //예외 발생 시 로그를 찍고 실패로 처리한다.
                            SSLog.e("sspatcher", "", e);
                            // Rethrown so that the outer catch treats this attempt as a failure.
                            throw e;
                        }
                    }
                    mByte = readFully(is);

                    mTimingInfo.downloadTime = System.currentTimeMillis() - downloadStartTimeInMilli;
                    complete = true;
                }
            } catch (SocketTimeoutException e) {
                // Timeouts only set the flag and are not logged, unlike other exceptions.
                timeout = true;
            } catch (Exception e) {
                SSLog.e("sspatcher", "", e);
            } finally {
                // Closes the decoding stream first, then the body, then the response, so each
                // attempt releases its connection before any retry.
                if (null != is) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        SSLog.e("sspatcher", "", e);
                    }
                    is = null;
                }
                if (null != responseBody) {
                    try {
                        responseBody.close();
                    } catch (Exception e) {
                        SSLog.e("sspatcher", "", e);
                    }
                    responseBody = null;
                }
                if (null != response) {
                    response.close();
                }
            }
            // With mMaxRetryCount 1: the first failure makes this 1, and 1 <= 1 retries; the
            // second failure makes it 2, and 2 > 1 stops.
            mCurrentRetryCount++;
            // These fields hold only the last attempt's outcome, since each pass overwrites them.
            mDownloaded = complete;
            mTimeout = timeout;
            mResponseCode = responseCode;
            if (!mDownloaded) {
                // failed. retry.

                if (mCurrentRetryCount > mMaxRetryCount) {
                    // will not retry.
                } else {
                    SSLog.e("sspatcher", String.format((java.util.Locale.US),
                            "Retry donwload. (%d/%d) url: %s",
                            mCurrentRetryCount, mMaxRetryCount, mURL));
                }
            }

            if (!mDownloaded
                    && mCurrentRetryCount <= mMaxRetryCount) {
                // retry.
            } else {
                // The return value is always null; callers read results from the fields through
                // onPostExecute and the getters.
                return null;
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // The exception is thrown after the superclass handler runs, so cancelling the task ends
        // in this exception.
        throw new IllegalStateException("Don't use cancel! Yet implemented ");
    }

    @Override
    protected void onPostExecute(Long result) {
        super.onPostExecute(result);
        // The listener receives the outcome of the final attempt only, not that of earlier failed
        // attempts.
        if (mDownloadCompleteListener != null) {
            mDownloadCompleteListener.onComplete(mResponseCode, mDownloaded, mTimeout);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Long... datas) {
        super.onProgressUpdate(datas);
    }
}
