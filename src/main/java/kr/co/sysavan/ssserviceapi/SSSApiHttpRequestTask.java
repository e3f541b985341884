/*
 * Runs one HTTP request off the main thread and reports the outcome to a ResponseHandler. setParam
 * supplies the URL, an optional body and the handler before execute. doInBackground sends a POST
 * when a body is set and a GET otherwise. The handler gets true with the full body text only for a
 * 2xx reply, and false with null for any failure.
 */
package kr.co.sysavan.ssserviceapi;

import android.content.Context;

import java.io.IOException;

import kr.co.sysavan.sspatcher.SSAsyncTask;
import kr.co.sysavan.sspatcher.SSLog;
import kr.co.sysavan.sspatcher.SSPatcher;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class SSSApiHttpRequestTask extends SSAsyncTask<Long, Long, Long> {

    public interface ResponseHandler {
        void handleResponse(boolean result, String content);
    }

    private RequestBody mBodyData = null;
    private String mUrl = "";
    private ResponseHandler mRes = null;
    private OkHttpClient mHttpClient = null;
    private Context mContext = null;

    public SSSApiHttpRequestTask(Context context, OkHttpClient httpClient) {
        mContext = context;
        mHttpClient = httpClient;
    }

    public void setParam(String url, RequestBody postData, ResponseHandler res) {
        mBodyData = postData;
        mUrl = url;
        mRes = res;
    }

    @Override
    protected Long doInBackground(Long... params) {
        try {
            // The network check is skipped when no context was given. When the check fails,
            // nothing is sent.
            if (mContext != null && !SSPatcher.isNetworkAvailable(mContext)) {
                throw new IllegalStateException("Network is not available");
            }

            Request.Builder builder = new Request.Builder().url(mUrl);
            if (mBodyData != null) {
                builder.post(mBodyData);
            }

            Request request = builder.build();
            Response response = mHttpClient.newCall(request).execute();

            // A non-2xx reply is closed and turned into an exception, so the handler sees it like
            // a network error, with no status code.
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("Unexpected HTTP response: " + response.code() + " " + response.message());
            }

            // string() reads the whole body. If it or the handler throws, the handler is called
            // again with false.
            mRes.handleResponse(true, response.body().string());
        } catch (Exception e) {
            SSLog.d("ssapi", String.format("httpRequest exception : %s", e.getMessage()));
            try {
                mRes.handleResponse(false, null);
            } catch (Exception e2) {
            }
        }
        return null;
    }
}
