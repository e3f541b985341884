/*
 * Collects analytics events as JSON, stores them in a local SQLite table and uploads them to a web
 * server in batches. Events become INSERT statements in a static pending list. sendLogToServer
 * writes that list to the database, reads the oldest rows and marks them 'sending'. It then POSTs
 * them with device details on mExecutor, deleting them on success or resetting them to 'queueing'
 * otherwise. setDefaultInfo must run first, since mDB and mApp are null until then. bSending,
 * guarded by the singleton's monitor, allows one upload in flight. logTTSBegin and logTTSEnd
 * separately measure time while tracked objects are active and log it as 'tts' events.
 */
package kr.co.sysavan.sspatcher;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SSWebLog {

    private final static String TAG = "ssweblog";
    private static SSWebLog mInst;
    /**
     * INSERT statements not yet written to the database; statements that fail stay here and are
     * retried on the next flush.
     */
    private static List<String> sPendingQueries = new ArrayList<String>();
    private Application mApp = null;
    private String mCMSId = "";
    private String mAppId = "";
    private String mUrl = "http://weblog-server.example/q.php";
    private boolean mUrlSet = false;
    /**
     * Minimum number of stored rows needed before an upload starts; 0 disables uploading entirely.
     */
    private int mActionLogCntPerOnce = 1;
    private String mAppVer = "";

    private SSWebLogDBHelper mDB = null;

    private String mDeviceId = "";
    private String mLangCode = "";
    private String mTimeZone = "";
    private String mOs = "";

    private String mOsVer = "";
    private String mDeviceName = "";
    private String mDeviceModelName = "";
    private String mVariant = "";
    private String mCountryCode = "";
    private boolean mIsInvalidVariant = false;

    /**
     * Copy of the device and locale fields filled by setDefaultInfo, returned by getAppInfo.
     */
    WebLogAppInfo mWebLogAppInfo = new WebLogAppInfo();

    /* Tracking의 Unique ID */
    private static String gTrackingID;

    /**
     * Returns the caller's fallback when mIsInvalidVariant is set, otherwise the variant chosen in
     * setDefaultInfo.
     */
    public synchronized String getVariant(String value) {
        return mIsInvalidVariant ? value : mVariant;
    }

    public static SSWebLog inst() {
        if (mInst == null) {
            mInst = new SSWebLog();
        }
        return mInst;
    }

    public static String getStringTime() {
        String t = "";
        try {
            Calendar c = Calendar.getInstance();
            // Local time as yyyy-MM-dd HH:mm:ss. Calendar months start at 0, hence the +1, so
            // month index 2 prints as 03. On failure the empty string is returned.
            t = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d",
                    c.get(Calendar.YEAR),
                    c.get(Calendar.MONTH) + 1,
                    c.get(Calendar.DAY_OF_MONTH),
                    c.get(Calendar.HOUR_OF_DAY),
                    c.get(Calendar.MINUTE),
                    c.get(Calendar.SECOND));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return t;
    }

    public synchronized void setServerUrl(String serverUrl) {
        mUrl = serverUrl;
        mUrlSet = true;
    }

    public synchronized boolean isServerUrlSet() {
        return mUrlSet;
    }

    /**
     * Queues a 'ubid' event once per installation: the flag in the 'ssweblog' preferences is set
     * right after queuing, so later calls do nothing. Needs mApp from setDefaultInfo.
     */
    public synchronized void sendUBID() {
        SharedPreferences p = mApp.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        if (!p.getBoolean("sent_ubid", false)) {
            addEventLog("ubid");
            SharedPreferences.Editor e = p.edit();
            e.putBoolean("sent_ubid", true);
            e.apply();
        }
    }

    /**
     * Builds a JSON object with event and time keys and hands it to addLog; a JSON error only logs
     * a debug message and drops the event.
     */
    public void addEventLog(String eventId) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("event", eventId);
            jo.put("time", getStringTime());
            addLog(jo.toString());
        } catch (JSONException e) {
            SSLog.d(TAG, String.format("invalid json : event_id(%s)", eventId));
        }
    }

    /**
     * Same as the one-argument form plus one extra key; a NaN or infinite double value makes put
     * throw, so the event is dropped.
     */
    public void addEventLog(String eventId, String contentName, Object contentValue) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("event", eventId);
            jo.put("time", getStringTime());
            jo.put(contentName, contentValue);
            addLog(jo.toString());
        } catch (JSONException e) {
            SSLog.d(TAG, String.format("invalid json : event_id(%s)", eventId));
        }
    }

    /**
     * Adds two extra keys; if both names are equal, the second value overwrites the first.
     */
    public void addEventLog(String eventId, String contentNameFir, Object contentValueFir, String contentNameSec, Object contentValueSec) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("event", eventId);
            jo.put("time", getStringTime());
            jo.put(contentNameFir, contentValueFir);
            jo.put(contentNameSec, contentValueSec);
            addLog(jo.toString());
        } catch (JSONException e) {
            SSLog.d(TAG, String.format("invalid json : event_id(%s)", eventId));
        }
    }

    /**
     * Only queues the INSERT in memory, then attempts a flush, so the row reaches the database
     * only once mDB exists. A null log becomes the text null.
     */
    public synchronized void addLog(String aLog) {
        // single quotes are doubled so the log text stays inside the SQL string literal
        String sql = String.format("INSERT INTO %s (_status, _data) VALUES ('queueing', '%s')", SSWebLogDBHelper.getTableName(), String.valueOf(aLog).replace("'", "''"));
        sPendingQueries.add(sql);
        sendLogToServer();
    }

    /**
     * Runs each queued INSERT with its own database open and close. Statements that throw are
     * collected and put back into the list in their original order, so nothing is lost while the
     * database is unavailable.
     */
    public synchronized void processPendingLogs() {
        List<String> jUnprocessedQueries = new ArrayList<String>();
        for (int i = 0; i < sPendingQueries.size(); i++) {
            final String sql = sPendingQueries.get(i);

            SSLog.d(TAG, String.format("insert :%s", sql));
            try {
                SQLiteDatabase jDB = mDB.getWritableDatabase();
                jDB.execSQL(sql);
                jDB.close();
            } catch (SQLiteException e) {
                jUnprocessedQueries.add(sql);
                SSLog.d(TAG, String.format("addLog - SQLiteException : %s", e.getMessage()));
            } catch (Exception e) {
                jUnprocessedQueries.add(sql);
                SSLog.d(TAG, String.format("addLog - Exception : %s", e.getMessage()));
            }
        }

        sPendingQueries.clear();
        sPendingQueries.addAll(jUnprocessedQueries);
    }

    public synchronized void sendLogToServer() {
        // Before setDefaultInfo nothing is flushed; queued statements wait in sPendingQueries.
        if (mDB == null) {
            return;
        }

        // Pending rows are written first so the SELECT below sees every queued event.
        processPendingLogs();

        boolean isNetOn = SSPatcher.isNetworkAvailable(mApp);
        // No upload when disabled, offline or while an earlier batch is still in flight; rows stay
        // stored for a later call.
        if (mActionLogCntPerOnce == 0 || !isNetOn || bSending)
            return;
        bSending = true;

        String sql;
        // Reads at least 50 rows, or mActionLogCntPerOnce if larger, oldest first. With a
        // threshold of 1, up to 50 rows go in one batch; with 100, exactly 100 rows are needed.
        sql = String.format(Locale.US, "SELECT _rowid_, _data FROM %s ORDER BY _rowid_ ASC LIMIT %d", SSWebLogDBHelper.getTableName(), Math.max(50, mActionLogCntPerOnce));

        try {
            final SQLiteDatabase jDB = mDB.getReadableDatabase();
            Cursor log = jDB.rawQuery(sql, null);
            // Too few rows for a batch: clear the flag so a later call can try again.
            if (log.getCount() < mActionLogCntPerOnce) {
                bSending = false;
                log.close();
                jDB.close();
                return;
            }
            log.moveToFirst();

            try {
                JSONObject jo = new JSONObject();
                // putOpt skips null values, so a missing field is left out of the payload rather
                // than written as null.
                jo.putOpt("id", mDeviceId);
                jo.putOpt("cms_id", mCMSId);
                jo.putOpt("app_id", mAppId);
                jo.putOpt("lang", mLangCode);
                jo.putOpt("timezone", mTimeZone);
                jo.putOpt("os", mOs);
                jo.putOpt("device", mDeviceName);
                jo.putOpt("model", mDeviceModelName);
                jo.putOpt("os_ver", mOsVer);
                jo.putOpt("app_ver", mAppVer);
                jo.putOpt("country", mCountryCode);
                jo.putOpt("variant", mVariant);
                JSONArray jsonArray = new JSONArray();
                // Because rows are ordered by rowid, the first and last ids bound the whole batch
                // and are used to update or delete it as a range.
                int fRowId = 0;
                int lRowId = 0;
                for (int i = 0; i < log.getCount(); i++) {
                    // Each stored row must parse as a JSON object; one bad row throws
                    // JSONException and abandons the whole batch before any row is marked.
                    final String data = log.getString(1);

                    /* 첫 로그 기록 */
                    if (i == 0) {
                        fRowId = log.getInt(0);
                    }
                    /* 마지막 로그 기록 */
                    if (i == log.getCount() - 1) {
                        lRowId = log.getInt(0);
                    }
                    /* 로그 추가 */
                    jsonArray.put(new JSONObject(data));
                    /* 다음 로그 참조 */
                    log.moveToNext();
                }
                jo.putOpt("log", jsonArray);

                // Marking the range 'sending' before the request starts records which rows belong
                // to the batch in flight.
                sql = String.format(Locale.US, "UPDATE %s SET _status = 'sending' WHERE _rowid_ >= %d and _rowid_ <= %d", SSWebLogDBHelper.getTableName(), fRowId, lRowId);
                SQLiteDatabase db = mDB.getWritableDatabase();
                db.execSQL(sql);
                db.close();

                final String jFinalString = jo.toString();

                final int finalFRowId = fRowId;
                final int finalLRowId = lRowId;

                // The HTTP call runs off the caller's thread; mUrl is read when the task runs, not
                // when it is scheduled.
                new SSAsyncTask.SSAsyncTaskSimple() {

                    @Override
                    protected void doInBackground() {

                        FormBody formBody = new FormBody.Builder()
                                .add("data", jFinalString)
                                .build();

                        Request request = new Request.Builder()
                                .url(mUrl)
                                .post(formBody)
                                .build();

                        // Any thrown error or a status outside 200–299 leaves success false.
                        boolean success = false;
                        try {
                            Response response = mHttpClient.newCall(request).execute();
                            success = response.isSuccessful();
                            response.close();

                        } catch (Throwable th) {
                            SSLog.e(TAG, "", th);
                        }

                        // Failure resets the rows to 'queueing' so they are resent later; success
                        // deletes exactly the uploaded range.
                        String sql = String.format(Locale.US, "UPDATE %s SET _status = 'queueing' WHERE _rowid_ >= %d and _rowid_ <= %d", SSWebLogDBHelper.getTableName(), finalFRowId, finalLRowId);
                        if (success) {
                            sql = String.format(Locale.US, "DELETE FROM %s WHERE _rowid_ >= %d and _rowid_ <= %d", SSWebLogDBHelper.getTableName(), finalFRowId, finalLRowId);
                        }
                        // Locks the singleton returned by inst(), the same monitor the
                        // synchronized methods hold when called on it, so clearing bSending cannot
                        // interleave with sendLogToServer.
                        synchronized (SSWebLog.inst()) {
                            SQLiteDatabase jDB = mDB.getWritableDatabase();
                            jDB.execSQL(sql);
                            jDB.close();

                            bSending = false;
                        }
                    }
                }.execute(mExecutor);

                log.close();
            } catch (JSONException e) {
                log.close();
                bSending = false;
            }
            jDB.close();
        } catch (SQLiteException e) {
            SSLog.d(TAG, String.format("sqliteexception in sendLogToServer : %s", e.getMessage()));
            bSending = false;
        }
    }

    /**
     * Changing the threshold triggers an immediate flush attempt; 0 stops uploads.
     */
    public synchronized void setActionLogCntPerOnce(int cnt) {
        mActionLogCntPerOnce = cnt;
        sendLogToServer();
    }

    public synchronized void setAppVer(String aAppVer) {
        mAppVer = aAppVer;
    }

    public synchronized void setDefaultInfo(Application aApp, String aCMSId, String aAppId) {
        setDefaultInfo(aApp, aCMSId, aAppId, null);
    }

    /**
     * Collects the app, locale and device details sent with every batch and creates the database
     * helper; logging reaches storage only after this call. A null or empty variant is derived
     * from screen size.
     */
    public synchronized void setDefaultInfo(Application aApp, String aCMSId, String aAppId, String variant) {

        mApp = aApp;
        mCMSId = aCMSId;
        mAppId = aAppId;
        mAppVer = getVersionName(aApp);
        SSSharedAppContext.initialize(mApp);

        mDB = new SSWebLogDBHelper(aApp);

        mDeviceId = SSUDID.getSSUDID(aApp);
        Locale locale = Locale.getDefault();
        // Java's Locale may report the legacy codes 'iw' and 'in'; they are mapped to the current
        // ISO codes 'he' and 'id'.
        mLangCode = locale.getLanguage().toLowerCase(Locale.US);
        if (("iw").equals(mLangCode)) {
            mLangCode = "he";
        } else if (("in").equals(mLangCode)) {
            mLangCode = "id";
        }
        mCountryCode = locale.getCountry().toLowerCase(Locale.US);
        // Raw offset in seconds without daylight saving, e.g. UTC+9 gives 32400 and UTC-5 gives
        // -18000.
        mTimeZone = String.valueOf(java.util.TimeZone.getDefault().getRawOffset() / 1000);
        mOs = "android";
        mOsVer = String.valueOf(Build.VERSION.RELEASE);
        mDeviceName = Build.DEVICE;
        mDeviceModelName = Build.MODEL;
        if(variant == null || variant.equals("")) {
            String curVariant;
            if (isPad(mApp))
                curVariant = "galtab";
            else
                curVariant = "gals";

            // On repeated calls, a different derived variant only triggers a warning; the new
            // value still replaces the old one.
            if(mVariant != null && !mVariant.equals("")) {
                if(!mVariant.equals(curVariant)) {
                    SSLog.w(TAG, String.format("Previous Variant is %s and new Variant is %s. Check it!", mVariant, curVariant));
                }
            }
            mVariant = curVariant;
        } else {
            // 각 앱에서 variant 값을 직접 설정한 경우
            mVariant = variant;
        }

        mWebLogAppInfo.appVer = mAppVer;
        mWebLogAppInfo.countryCode = mCountryCode;
        mWebLogAppInfo.langCode = mLangCode;
        mWebLogAppInfo.os = mOs;
        mWebLogAppInfo.osVer = mOsVer;
        mWebLogAppInfo.timeZone = mTimeZone;
        mWebLogAppInfo.device = mDeviceName;
        mWebLogAppInfo.deviceModel = mDeviceModelName;
    }

    public WebLogAppInfo getAppInfo() {
        return mWebLogAppInfo;
    }

    /**
     * Treats a screen as a tablet when its physical diagonal, from pixels divided by dpi per axis,
     * is at least 6.9 inches. 1600x2560 at 300 dpi gives 5.33 by 8.53 inches, about 10.1 diagonal,
     * so true; 1080x2340 at 400 dpi gives about 6.4, so false.
     */
    public static boolean isPad(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        float widthDpi = metrics.xdpi;
        float heightDpi = metrics.ydpi;
        float widthInches = widthPixels / widthDpi;
        float heightInches = heightPixels / heightDpi;
        float diagonalInches = (float) Math.sqrt(widthInches * widthInches + heightInches * heightInches);
        if (diagonalInches >= 6.9f) {
            return true;
        }
        return false;
    }

    /**
     * Falls back to 0.0 when the package lookup throws; versionName itself may still be null.
     */
    public synchronized static String getVersionName(Context context) {
        String version = "0.0";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (Exception e) {
        }
        return version;
    }

    @Deprecated
    public synchronized static String getUDID(Context context) {
        return SSUDID.getSSUDID(context);
    }

    /**
     * Plain holder of device and locale fields; as an inner class each instance is tied to an
     * SSWebLog instance.
     */
    public class WebLogAppInfo {
        public String appVer = "";
        public String langCode = "";
        public String timeZone = "";
        public String os = "";

        public String osVer = "";
        public String countryCode = "";
        public String device = "";
        public String deviceModel = "";
    }

    /**
     * Executor running upload tasks; bSending already limits them to one at a time.
     */
    private ThreadPoolExecutor mExecutor = new SSOneThreadExecutor("SSWebLog");
    private OkHttpClient mHttpClient = SSOkHttpClient.getSharedHttpClient();

    /**
     * True from the moment a batch is selected until its task updates the database; this class
     * reads and writes it only under the singleton's monitor.
     */
    boolean bSending = false;

    /**
     * Objects currently active for time tracking; weak keys let collected objects drop out without
     * an explicit end.
     */
    private final WeakHashMap<Object, Object> mActivityTTSWeakHashMap = new WeakHashMap<Object, Object>();
    private long mStartTimeTTS = 0;
    private Object mDefaultObjectForTTS = new Object();

    /**
     * Earliest time the next 'tts' event may be sent; spans ending before then are added to
     * mAccumulatedTTSTime.
     */
    private long mNextSendTTSTime = 0;
    private long mAccumulatedTTSTime = 0;
    /**
     * Starts the clock only when the first object becomes active, so overlapping objects count as
     * one continuous span. A null key uses a shared default object.
     */
    public void logTTSBegin(Object key) {
        if (key == null) {
            key = mDefaultObjectForTTS;
        }

        synchronized (mActivityTTSWeakHashMap) {
            if (mActivityTTSWeakHashMap.isEmpty()) {
                mStartTimeTTS = System.currentTimeMillis();
            }
            mActivityTTSWeakHashMap.put(key, null);
        }
    }

    public void logTTSEnd(Object key) {
        if (key == null) {
            key = mDefaultObjectForTTS;
        }

        long current = System.currentTimeMillis();
        // The gap is measured from the start of the current active span.
        long gap = current - mStartTimeTTS;
        boolean send = false;

        synchronized (mActivityTTSWeakHashMap) {
            // Ending an unknown key, or ending one while others are still active, records nothing.
            if (mActivityTTSWeakHashMap.containsKey(key)) {
                mActivityTTSWeakHashMap.remove(key);
                if (mActivityTTSWeakHashMap.isEmpty()) {
                    send = true;
                }
            }

            if (send) {
                mStartTimeTTS = current;

                // At most one event per 15 minutes. For example, a 90-second span ending after the
                // window has passed is sent as stime 90 and opens a new window; a 30-second span 5
                // minutes later is accumulated and added to the next event.
                if (mNextSendTTSTime < current) {
                    mNextSendTTSTime = current + 15l * 60l * 1000l; // 15분
                    long totalSec = (gap + mAccumulatedTTSTime) / 1000l;
                    // Totals of zero seconds, or of a day or more, are discarded, though the
                    // accumulator is still reset.
                    if (0 < totalSec && totalSec < (24l * 60l * 60l)) {
                        addEventLog("tts", "stime", totalSec);
                    }
                    mAccumulatedTTSTime = 0;
                } else {
                    mAccumulatedTTSTime += gap;
                }
            }
        }
    }

}
