/*
 * Opens a board web page through BoardLauncher, using settings built from the caller's arguments
 * and the player name from SSGameIServiceAPI, and reports when that page closes. setActivity and
 * setQueueMessage must be called before a board is shown and closed, because both the launch and
 * the close callback read these static fields. When the page closes, the listener passes the
 * notice through the queue message, then to the Unity handler if one is set, or else to the native
 * callback.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import kr.co.sysavan.ssboard.BoardLauncher;
import kr.co.sysavan.ssboard.BoardConfig;
import kr.co.sysavan.ssboard.BoardListener;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;

public class SSGameBoard {
    public interface SSGameBoardQueueMessage extends CommonGLQueueMessage {

    }

    public interface SSGameBoardUnityHandler {
        public void onClosed();
    }

    /**
     * A Handler built with no Looper argument binds to the Looper of the thread that first loads
     * this class, so posted launches run on that thread; its handleMessage adds nothing to the
     * base behaviour.
     */
    static Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }

    };

    private static Activity mAct = null;
    private static CommonGLQueueMessage mQueueMessage = null;
    private static SSGameBoardUnityHandler mUnityHandler = null;
    /**
     * Shared by every board launched here; if a Unity handler is set, it takes priority over the
     * native callback, and only one of them is called per close.
     */
    private static BoardListener mBoardListener = new BoardListener() {
        @Override
        public void onClose() {
            mQueueMessage.run(new Runnable() {
                @Override
                public void run() {
                    if (mUnityHandler != null) {
                        mUnityHandler.onClosed();
                    } else {
                        onSSGameBoardViewClose();
                    }
                }
            });
        }
    };

    /**
     * Implemented in a native library; this is called only when no Unity handler has been set.
     */
    public static native void onSSGameBoardViewClose();

    public static void setActivity(Activity act) {
        mAct = act;
    }

    public static void setQueueMessage(CommonGLQueueMessage queueMessage) {
        mQueueMessage = queueMessage;
    }

    public static void setUnityHandler(SSGameBoardUnityHandler handler) {
        mUnityHandler = handler;
    }

    /**
     * The board, name and language arguments are passed to the config as given, while the user
     * name, nickname, region and tag are set only when they are non-null and non-empty, so an
     * empty string is treated the same as leaving the setting out.
     */
    public static void showBoardPage(String boardId, String boardName, String language, String tag, boolean isFullscreen,
                                     String userName, String nickname, String region) {
        String baseUrl = "https://board.example";
        String uid = SSGameIServiceAPI.getPlayerName();

        BoardConfig config = new BoardConfig();
        config.setBaseUrl(baseUrl);
        config.setUserId(uid);
        config.setLanguage(language);
        config.setBoardId(boardId);
        config.setBoardName(boardName);
        if (isFullscreen) {
            config.enableFullscreen();
        }
        if (userName != null && userName.length() > 0) {
            config.setUserName(userName);
        }
        if (nickname != null && nickname.length() > 0) {
            config.setNickname(nickname);
        }
        if (region != null && region.length() > 0) {
            config.setRegion(region);
        }
        if (tag != null && tag.length() > 0) {
            config.setTag(tag);
        }

        config.putOption("overview", "true");
        config.putOption("overwriteuseragent", "false");

        config.setListener(mBoardListener);

        // The launch is deferred to mHandler's thread, and mAct is read when the runnable runs
        // rather than when the config is built.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                BoardLauncher.launch(mAct, config);
            }
        });
    }
}
