/*
 * Connects the SSPatcher download engine to the game. Static setters store the activity, the
 * application and a GL-thread queue. initPatcher then posts a message so the engine is configured
 * and started on mHandler's thread. Each engine callback is wrapped in a Runnable and handed to
 * the queue, where it calls either the native entry points or, in Unity mode, the registered Unity
 * handler. In the file-check callback the game returns a JSON array of url/checksum entries, which
 * are added to the download list before a ResumePatcher message lets the engine continue.
 * Downloaded files are found again by mapping each URL to a flat local file name.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.MessageDigest;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.sspatcher.SSFileHelper;
import kr.co.sysavan.sspatcher.SSPatcher;
import kr.co.sysavan.sspatcher.SSWebLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SSGamePatcher {
    public interface SSGamePatcherQueueMessage extends CommonGLQueueMessage {
    }
    /**
     * Java-side counterparts of the native callbacks, used instead of them when Unity mode is on.
     * Each method is reached through the static forwarders below, which do nothing while no
     * handler is set.
     */
    public interface SSGamePatcherUnityHandler {
        public void onUnityCheckToBeUpdatedFileUnity(String fJsonData);
        public void onUnityEventPopupClosed(boolean anyEventClicked);
        public void onUnityPatchComplete();
        public void onUnityNotiDownloadStatus(int count, int total);
        public void onUnityFirstTimeAppInstall();
    }

    /**
     * Used by initPatcherInternal only when the log server has no URL yet, so a URL set earlier is
     * kept.
     */
    static final String WebLogUrl = "http://weblog.example/q.php";
    /**
     * Set by initPatcher and passed to the engine's setConfig in initPatcherInternal; empty until
     * then.
     */
    static String mAppId = "";
    static String mCmsId = "";
    static Activity mAct;
    /**
     * Every engine callback is run through this queue, so it must be set before initPatcher.
     * Otherwise the first callback dereferences null.
     */
    static CommonGLQueueMessage mQueueMessage;
    static Application mApp;
    /**
     * Chooses, for each callback, between the Unity handler and the native methods. It is read
     * when each queued Runnable runs, not when it is queued.
     */
    static boolean mUnityMode;
    static SSGamePatcherUnityHandler mUnityHandler;
    /**
     * Keeps the popup-closed listener installed by initPatcherInternal, so showEventsInternal can
     * chain to it after replacing the engine's listener.
     */
    static SSPatcher.OnEventPopupClosedListener mEventPopupClosedListener;
    public static void setActivity(Activity act) {
        mAct = act;
    }
    public static void setApplication(Application app) {
        mApp = app;
        // Handed to the engine at once as well; initPatcherInternal sets it again.
        SSPatcher.inst().setApplication(mApp);
    }
    public static void setQueueMessage(CommonGLQueueMessage msgQ) {
        mQueueMessage = msgQ;
    }

    public static void setUnityMode(boolean val) {
        mUnityMode = val;
        SSPatcher.inst().setUnityMode(val);
    }
    public static void setUnityHandler(SSGamePatcherUnityHandler hdlr) {
        mUnityHandler = hdlr;
    }
    /**
     * Unity forwarder; the call is silently dropped when no handler is registered, as in the four
     * forwarders below.
     */
    public static void onUnityCheckToBeUpdatedFileUnity(String fJsonData) {
        if (mUnityHandler != null) {
            mUnityHandler.onUnityCheckToBeUpdatedFileUnity(fJsonData);
        }
    }
    public static void onUnityEventPopupClosed(boolean anyEventClicked) {
        if (mUnityHandler != null) {
            mUnityHandler.onUnityEventPopupClosed(anyEventClicked);
        }
    }
    public static void onUnityPatchComplete() {
        if (mUnityHandler != null) {
            mUnityHandler.onUnityPatchComplete();
        }
    }
    public static void onUnityNotiDownloadStatus(int count, int total){
        if (mUnityHandler != null) {
            mUnityHandler.onUnityNotiDownloadStatus(count,total);
        }
    }
    public static void onUnityFirstTimeAppInstall() {
        if (mUnityHandler != null) {
            mUnityHandler.onUnityFirstTimeAppInstall();
        }
    }

    /**
     * Implemented in native code and called from the queued Runnables only when Unity mode is off.
     */
    static native public void onFirstTimeAppInstall();
    /**
     * Native code returns the filtered JSON array of files to download; null or an empty string
     * adds nothing.
     */
    static native public String onCheckToBeUpdatedFile(String fJsonData);
    static native public void onPatchComplete();
    static native public void onNotiDownloadStatus(int count, int total);
    static native public void onEventPopupClosed(boolean anyEventClicked);

    static public String convertUrlToLocalPath(String url) {
        if (url.length() <= 0) {
            return "";
        }
        Uri uri = Uri.parse(url);
        String res = uri.getPath();
        res = res.substring(1);
        res = res.replace("/", "_");

        return res;
    }

    /**
     * Runs on mHandler's thread through the InitPatcher message. It sets the log URL if unset,
     * configures the engine with the stored activity, application and ids, and registers every
     * callback before startPatch, so all listeners are in place when the patch begins.
     */
    public static void initPatcherInternal() {
        if (!SSWebLog.inst().isServerUrlSet()) {
            SSWebLog.inst().setServerUrl(WebLogUrl);
        }

        final SSPatcher patcher = SSPatcher.inst();

        patcher.setParentActivity(mAct);
        patcher.setApplication(mApp);
        patcher.setConfig(mCmsId, mAppId);
        patcher.setShowSplashWindow(false);

        // Unity path: the raw JSON goes to the Unity handler on the queue's thread.
        // resumeCheckToBeUpdatedFile offers the same add-and-resume step for a reply that arrives
        // later.
        patcher.setOnCheckToBeUpdatedFileUnityListener(new SSPatcher.OnCheckToBeUpdatedFileUnityListener() {
            @Override
            public boolean onCheck(final String fJsonData, String fDebugJsonData) {
                // In order to for GLRenderer thread to process openGL specific code,
                // We will put this code as Message.
                mQueueMessage.run(new Runnable() {
                    @Override
                    public void run() {
                        SSGamePatcher.onUnityCheckToBeUpdatedFileUnity(fJsonData);
                    }
                });
                return true;
            }
        });

        patcher.setOnCheckToBeUpdatedFileByGLThreadListener(new SSPatcher.OnCheckToBeUpdatedFileByGLThreadListener() {
            @Override
            public boolean onCheck(final String fJsonData, String fDebugJsonData, final SSPatcher.DownloadList fListToUpdate) {
                // In order to for GLRenderer thread to process openGL specific code,
                // We will put this code as Message.
                mQueueMessage.run(new Runnable() {
                    @Override
                    public void run() {
                        String fJsonToBeFiltered = SSGamePatcher.onCheckToBeUpdatedFile(fJsonData);

                        if (fJsonToBeFiltered != null && fJsonToBeFiltered.length() > 0) {
                            try {
                                JSONArray array = new JSONArray(fJsonToBeFiltered);
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject dict = array.getJSONObject(i);
                                    if (dict != null) {
                                        String url = dict.optString("url");
                                        String checksum = dict.optString("checksum");
                                        String localPath = convertUrlToLocalPath(url);

                                        fListToUpdate.addDownloadElement(url, checksum, localPath, true);
                                    }
                                }
                            } catch (JSONException e) {
                                // Entries added before the parse error stay in the list, and the
                                // resume below still runs.
                                e.printStackTrace();
                            }
                        }

                        // Goes back to mHandler's thread to resume the engine. Because onCheck
                        // returned true, the engine waits for this message before it continues.
                        mHandler.sendEmptyMessage(Msg.ResumePatcher.ordinal());
                    }
                });

                // This mean we will do Async task to check to be updated file.
                return true;
            }
        });

        patcher.setOnDownloadStatusListener(new SSPatcher.OnDownloadStatusListener() {
            @Override
            public void onDownloadStatus(final int count, final int total) {
                mQueueMessage.run(new Runnable() {
                    @Override
                    public void run() {
                        if (mUnityMode) {
                            SSGamePatcher.onUnityNotiDownloadStatus(count,total);
                        } else {
                            SSGamePatcher.onNotiDownloadStatus(count,total);
                        }
                    }
                });
            }
        });

        // Stored in mEventPopupClosedListener as well as registered, so the listener that
        // showEventsInternal installs later can forward to it.
        patcher.setOnEventPopupClosedListener(mEventPopupClosedListener = new SSPatcher.OnEventPopupClosedListener() {
            @Override
            public void onClosed(final boolean fAnyEventClicked) {
                mQueueMessage.run(new Runnable() {
                    @Override
                    public void run() {
                        if (mUnityMode) {
                            SSGamePatcher.onUnityEventPopupClosed(fAnyEventClicked);
                        } else {
                            SSGamePatcher.onEventPopupClosed(fAnyEventClicked);
                        }
                    }
                });
            }
        });

        patcher.setOnPatchCompleteListener(new SSPatcher.OnPatchCompleteListener() {
            @Override
            public void onComplete() {
                // The collected log is sent on the callback's own thread before the completion
                // notice is queued.
                SSWebLog.inst().sendLogToServer();

                mQueueMessage.run(new Runnable() {
                    @Override
                    public void run() {
                        if (mUnityMode) {
                            SSGamePatcher.onUnityPatchComplete();
                        } else {
                            SSGamePatcher.onPatchComplete();
                        }
                    }
                });
            }
        });

        patcher.setOnFirstTimeAppInstallListener(new SSPatcher.OnFirstTimeAppInstallListener() {
            @Override
            public void onFirstTime() {
                mQueueMessage.run(new Runnable() {
                    @Override
                    public void run() {
                        if (mUnityMode) {
                            SSGamePatcher.onUnityFirstTimeAppInstall();
                        } else {
                            SSGamePatcher.onFirstTimeAppInstall();
                        }
                    }
                });
            }
        });

        patcher.startPatch();
    }

    /**
     * msg.what carries the ordinal and handleMessage maps it back with values(), so senders and
     * the handler must use this same enum; a value outside its range would throw.
     */
    enum Msg {
        InitPatcher,
        ResumePatcher,
        ShowEvents,
    }

    /**
     * Stores the ids and defers setup to mHandler. The activity, application and queue setters
     * should run first, since initPatcherInternal reads them.
     */
    public static void initPatcher(String cmsId, String appId) {
        mCmsId = cmsId;
        mAppId = appId;

        mHandler.sendEmptyMessage(Msg.InitPatcher.ordinal());
    }

    /**
     * Created when the class is first initialized, so it is bound to the Looper of that thread.
     * Engine setup, resuming and the event overlay all run there.
     */
    static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Msg m = Msg.values()[msg.what];
            switch (m) {
                case InitPatcher:
                    initPatcherInternal();
                    break;
                case ResumePatcher:
                    SSPatcher.inst().resumeOnCheckToBeUpdatedFileByGLThread();
                    break;
                case ShowEvents:
                    showEventsInternal();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Checks for the file under the name convertUrlToLocalPath gives, inside the engine's private
     * storage.
     */
    public static boolean isPatchFileExist(String url) {
        String localFileName = convertUrlToLocalPath(url);
        File f = SSFileHelper.getPrivateLocalFile(localFileName);
        return f.exists();
    }
    public static String getPatchFilePath(String url) {
        String localFileName = convertUrlToLocalPath(url);
        File f = SSFileHelper.getPrivateLocalFile(localFileName);
        return f.getAbsolutePath();
    }
    /**
     * Yields "" instead of null when the file cannot be read.
     */
    public static String getTextDataFromUrl(String url) {
        String localFileName = convertUrlToLocalPath(url);
        File f = SSFileHelper.getPrivateLocalFile(localFileName);
        String res = SSFileHelper.readTextFromFile(f);
        if (res == null) {
            res = "";
        }
        return res;
    }

    public static String getListConfig() {
        return SSPatcher.inst().getListConfig().data;
    }

    /**
     * Adds a full-size RelativeLayout over the activity's content view for the engine to draw
     * event popups into. If checkEvents returns true, the engine's popup-closed listener is
     * replaced by one that first removes the overlay and then calls the listener saved in
     * initPatcherInternal. Otherwise the overlay is removed at once.
     */
    public static void showEventsInternal() {
        final FrameLayout fl = mAct.getWindow().getDecorView().findViewById(android.R.id.content);
        ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        final RelativeLayout rl = new RelativeLayout(mAct);
        rl.setLayoutParams(param);
        fl.addView(rl);

        if (SSPatcher.inst().checkEvents(rl)) {
            SSPatcher.inst().setOnEventPopupClosedListener(new SSPatcher.OnEventPopupClosedListener() {
                @Override
                public void onClosed(boolean fAnyclicked) {
                    fl.removeView(rl);
                    if (mEventPopupClosedListener != null) {
                        mEventPopupClosedListener.onClosed(fAnyclicked);
                    }
                }
            });
        } else {
            fl.removeView(rl);
        }
    }

    /**
     * Posts a message so the view work happens on mHandler's thread, not the caller's.
     */
    public static void showEvents () {
        mHandler.sendEmptyMessage(Msg.ShowEvents.ordinal());
    }

    /**
     * Reads the file in 8 KB chunks through a DigestInputStream and formats the MD5 digest as 32
     * lowercase hex digits. It returns "" if the path is not a readable regular file or any step
     * throws.
     */
    public static String calcMD5(String filePath) {
        String res = "";

        File f = new File(filePath);
        if (f.exists() && f.canRead() && f.isFile()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(filePath);
                MessageDigest md = MessageDigest.getInstance("MD5");

                DigestInputStream dis = new DigestInputStream(fis, md);

                int BUFFER_SIZE = 8192;
                byte[] buffer = new byte[BUFFER_SIZE];
                while (dis.read(buffer) != -1);

                byte[] mdDigest = md.digest() ;
                // BigInteger with signum 1 treats the bytes as unsigned, and %032x zero-pads, so a
                // digest with leading zero bytes still gives 32 digits.
                res = String.format("%032x", new BigInteger(1, mdDigest));
            } catch (Exception e) {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e2) {}
                }
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e2) {}
                }
            }
        }

        return res;
    }

    /**
     * Same add-then-resume step as the native path, for a filtered JSON array supplied later;
     * entries go into the engine's current download list. Null or empty input adds nothing but
     * still resumes the engine.
     */
    public static void resumeCheckToBeUpdatedFile (final String fJsonToBeFiltered) {
        mQueueMessage.run(new Runnable() {
            @Override
            public void run() {
                if (fJsonToBeFiltered != null && fJsonToBeFiltered.length() > 0) {
                    try {
                        SSPatcher.DownloadList fListToUpdate = SSPatcher.inst().getDownloadList();

                        JSONArray array = new JSONArray(fJsonToBeFiltered);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject dict = array.getJSONObject(i);
                            if (dict != null) {
                                String url = dict.optString("url");
                                String checksum = dict.optString("checksum");
                                String localPath = convertUrlToLocalPath(url);

                                fListToUpdate.addDownloadElement(url, checksum, localPath, true);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                mHandler.sendEmptyMessage(Msg.ResumePatcher.ordinal());
            }
        });
    }

    public static void setStartWithoutVersionInfo(boolean flag) {
        SSPatcher.inst().setStartableWithoutVersionInfo(flag);
    }
}
