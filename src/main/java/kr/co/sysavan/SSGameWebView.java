/*
 * Starts SSWebViewActivity with the given URL as an intent extra, posting the start through
 * mHandler. setActivity must be called first.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.sswebview.SSWebViewActivity;

public class SSGameWebView {
	public interface SSGameWebViewQueueMessage extends CommonGLQueueMessage {

	}

	/**
	 * Binds to the looper of the thread that initializes this class.
	 */
	static Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

		}

	};

	private static Activity mAct = null;
	private static CommonGLQueueMessage mQueueMessage = null;

	public static native void onSSGameWebtoonClose();

	public static void setActivity(Activity act) {
		mAct = act;
	}

	public static void setQueueMessage(CommonGLQueueMessage queueMessage) {
		mQueueMessage = queueMessage;
	}

	public static void showWebView(final String receivedUrl) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				// mAct is read when the runnable runs; the URL is passed under the extra key
				// "receivedUrl".
				Intent intent = new Intent(mAct, SSWebViewActivity.class);
				intent.putExtra("receivedUrl", receivedUrl);
				mAct.startActivity(intent);
			}

		});
	}
}
