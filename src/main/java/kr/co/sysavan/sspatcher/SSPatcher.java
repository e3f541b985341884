/*
 * Drives an app-start patch sequence and server-configured event popups from one lazily created
 * singleton. startPatch posts a chain of states to a main-thread handler. The chain optionally
 * shows a splash progress dialog, checks connectivity, downloads and caches a version JSON, and
 * fetches or reuses the list data that JSON names. A registered listener then fills a
 * DownloadList, each listed file is downloaded with MD5 verification, and a final version check
 * runs before the completion listener. The version config also carries events whose filters, show
 * counts and history live in a local SQLite table; checkEvents picks the first eligible one and
 * shows it as an alert or an image overlay. setApplication, then setConfig or setConfigWithVariant
 * and setParentActivity, must precede startPatch.
 */
package kr.co.sysavan.sspatcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;

import kr.co.sysavan.sspatcher.LiteFileDownloadManager.OnDownloadCompleteListener;
import kr.co.sysavan.sspatcher.popup.ImagePopupView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SSPatcher {
	/**
	 * Preference key holding the list-data local path recorded by the last successful list step;
	 * StateDownloadList compares it with the new path to load the previous list for diffing.
	 */
	private static final String PrefKey_LatestListDataFile = "info_latest_list_data_file";
	/**
	 * Preference key for the first-launch timestamp in milliseconds, written once by
	 * initFirstLaunchedTimeMillis and read by the kids-for-family hold-back in Event.isAvailable.
	 */
	private static final String PrefKey_FirstLaunchedTimeMillis = "info_first_launched_time_millis";

	/**
	 * Called from StateEnd only when the built-in version check did not block start-up, that is
	 * when processDefaultOnPatchComplete returned true or is disabled.
	 */
	public interface OnPatchCompleteListener {
		public void onComplete();
	}

	/**
	 * Synchronous diff hook run on the main thread during StateDiffList; it gets the latest and
	 * previous list data strings and fills the DownloadList. Its Boolean result is ignored and the
	 * run moves on to the download step right after it returns.
	 */
	public interface OnCheckToBeUpdatedFileListener {
		public Boolean onCheck( String latestListData, String prevListData, DownloadList list);
	}

	/**
	 * Deferred variant of the diff hook: after it is called the run pauses until
	 * resumeOnCheckToBeUpdatedFileByGLThread is invoked, so the implementer must call that once
	 * the list is filled. Its result is ignored.
	 */
	public interface OnCheckToBeUpdatedFileByGLThreadListener {
		public boolean onCheck( String latestListData, String prevListData, DownloadList list );
	}

	/**
	 * Invoked during StateDownloadVersion when version.json has no cached text in private storage,
	 * before the network fetch starts.
	 */
	public interface OnFirstTimeAppInstallListener {
		public void onFirstTime();
	}

	/**
	 * Log tag, also used as the SharedPreferences file name in getSharedPreferences.
	 */
	final static String TAG = "sspatcher";

	/**
	 * Created by inst() on its first call; later calls return the same instance.
	 */
	private static SSPatcher mInst = null;
	/**
	 * Private-storage file holding the last version JSON that parsed successfully;
	 * StateDownloadVersion and StateEnd read it as the fallback when the network fetch fails.
	 */
	final private String VersionConfigLocalFileName	= "version.json";

	/**
	 * Version JSON endpoint, either set directly or derived in setConfigWithVariant; startPatch
	 * refuses to run while it is null.
	 */
	private String mVersionUrl 									= null;
	/**
	 * Last state passed to commandDispatcher; written after that state's work is posted, not after
	 * it has run.
	 */
	private PatchState mCurrState 								= PatchState.StateNone;
	private Application mApplication 							= null;
	private Activity mParentActivity							= null;
	private String mCmsId 										= null;
	private String mAppStoreId 									= null;
	/**
	 * Bound to the main looper, so every state body and the end-of-download executor shutdown run
	 * on the UI thread whichever thread dispatched them.
	 */
	private Handler mHandler									= new Handler(Looper.getMainLooper());
	/**
	 * Parsed version config, null when none is usable. StateDownloadVersion first sets it to the
	 * cached copy, then to the downloaded copy; StateEnd reloads it from disk if it is still null.
	 */
	private VersionConfig mLatestVerConfig 						= null;
	/**
	 * List data from before this run, passed to the diff listeners as prevListData; it is the
	 * empty string when no valid cached list existed.
	 */
	private ListConfig mPrevListConfig 							= null;
	/**
	 * List data matching the current version config, passed to the diff listeners and returned by
	 * getListConfig.
	 */
	private ListConfig mLatestListConfig 						= null;
	private OnPatchCompleteListener mPatchCompleteListener 		= null;
	private OnCheckToBeUpdatedFileListener mCheckToBeUpdatedFileListener = null;
	private OnFirstTimeAppInstallListener mFirstTimeAppInstallListener = null;
	private OnDownloadStatusListener mDownloadStatusListener 	= null;
	private OnCustomCheckEventListener mCustomCheckEventListener = null;
	private OnEventPopupClosedListener mEventPopupClosedListener = null;
	private OnCheckToBeUpdatedFileByGLThreadListener mCheckToBeUpdatedFileByGLThreadListener = null;
	/**
	 * Per-run work list recreated by startPatch; it must exist before StateDiffList clears and
	 * fills it.
	 */
	private DownloadList mDownloadList			 				= null;
	/**
	 * When false the cached list file is trusted if it merely exists; files in
	 * StateCheckFileAndDownload are MD5-checked whatever this says.
	 */
	private boolean mChecksumEnabled = true;
	private boolean mShowSplashWindow = true;
	/**
	 * Splash dialog created in StateBegin when mShowSplashWindow is set, then dismissed and
	 * cleared in StateEnd.
	 */
	private ProgressDialog mUpdateDialog = null;
	/**
	 * Installed app version as a double, parsed from versionName in setConfigWithVariant; 0 when
	 * the name cannot be parsed.
	 */
	private double mLocalAppVersion = 0;
	/**
	 * Created in setApplication; event-history reads and writes and resetEventHistory all go
	 * through it.
	 */
	private SSPatcherDBHelper mDB = null;
	/**
	 * When true, StateEnd skips the fatal connection dialog even if no version config could be
	 * obtained.
	 */
	private boolean mStartableWithoutVersionInfo = false;
	private boolean mProcessDefaultOnPatchComplete = true;
	/**
	 * Set true only when processDefaultOnPatchComplete shows the blocking update dialog;
	 * startPatch resets it.
	 */
	private boolean shownPopup = false;
	private SplashWindowType mSplashWindowType = SplashWindowType.ProgressBarType;
	/**
	 * When on, and the API level is at least Ice Cream Sandwich, file downloads use a fresh
	 * SSThreadExecutor per run that is shut down after the last file, instead of the shared
	 * network executor.
	 */
	private boolean mBoostDownloadMode = true;
	private OnCheckToBeUpdatedFileUnityListener mCheckToBeUpdatedFileUnityListener = null;
	/**
	 * Selects the mUnityMode path in StateDiffList, where this class dispatches no download step
	 * after the listener call.
	 */
	private boolean mUnityMode = false;
	/**
	 * First-launch time in ms, loaded or created by initFirstLaunchedTimeMillis on each
	 * startPatch.
	 */
	private long mFirstLaunchedTimeMillis = 0;
	/**
	 * Turns on the six-hour hold-back on external event links after first launch in
	 * Event.isAvailable.
	 */
	private boolean mIsKidsForFamilyMode = false;
	private long mPatchStartTime = System.currentTimeMillis();

	public boolean isShownPopup() {
		return shownPopup;
	}

	/**
	 * How often an event may reappear; isAvailable and onShow read the history row's _data value
	 * differently for each type.
	 */
	enum EventExposeType {
		Times,
		Period,
		UntilOk
	}

	/**
	 * States handled by commandDispatcher, in the order the normal path visits them; failures jump
	 * straight to StateEnd.
	 */
	enum PatchState {
		StateNone,
		StateBegin,
		StateCheckAirplainMode,
		StateCheckNetwork,
		StateDownloadVersion,
		StateDownloadList,
		StateDiffList,
		StateCheckFileAndDownload,

		StateEnd,
	}

	/**
	 * Holds the "data" string of a list JSON file; what that string contains is left to the diff
	 * listeners.
	 */
	public class ListConfig{

		public static final String FieldData		= "data";

		public String data							= "";
	}

	/**
	 * Fields parsed from the version JSON: where the list data lives and its MD5, the latest app
	 * version and update policy, and the filtered event list.
	 */
	public class VersionConfig{
		public static final String FieldListData	= "listdata";
		public static final String FieldUrl			= "url";
		public static final String FieldChecksum	= "checksum";
		public static final String FieldLocalPath	= "localpath";

		public static final String FieldAppInfo		= "app_info";
		public static final String FieldVersion		= "version";
		public static final String FieldForceUpdate	= "force_update";
		public static final String FieldNotice		= "notice";

		public static final String FieldEvent 		= "event";

		public String listDataUrl 					= "";
		/**
		 * Expected MD5 of the list file, compared ignoring case after trimming.
		 */
		public String listDataHash 					= "";
		/**
		 * Path of the list file in private storage; it is also the value stored under
		 * PrefKey_LatestListDataFile.
		 */
		public String listDataLocalPath 			= "";

		/**
		 * Stays -1 when app_info has no version, so any installed version counts as up to date in
		 * the ×1000 comparison.
		 */
		public double appInfoVer 					= -1;
		public Boolean appInfoforceUpdate 			= false;
		public String appInfoNotice 				= "";

		/**
		 * Null when the JSON has no event array; otherwise it holds only the events that passed
		 * the timezone, language and country filters.
		 */
		public ArrayList<Event> eventList 			= null;
	}

	/**
	 * App property naming an event id prefix to force-show once; LinkedEvent.unset clears it once
	 * a match is found or it has expired.
	 */
	public static final String APP_PROPERTY_LINKED_POPUP_EVENT_ID_PREFIX = "sspatcher_linked_popup_event_id_prefix";
	/**
	 * App property holding the linked-popup expiry in ms; the default "0" makes any linked popup
	 * count as expired.
	 */
	public static final String APP_PROPERTY_LINKED_POPUP_EVENT_EXPIRED_TIME = "sspatcher_linked_popup_expired_time";

	/**
	 * One server-defined popup with its display window, filters, dialog description and expose
	 * rule; show history is stored per eventId in the event history table.
	 */
	public static class Event {
		public static final String FieldEventId			= "event_id";
		public static final String FieldStartDate		= "start_date";
		public static final String FieldEndDate			= "end_date";
		public static final String FieldUrl				= "url";
		public static final String FieldUrlInApp		= "url_in_app";
		public static final String FieldCondition		= "condition";
		public static final String FieldCondition_CheckScheme		= "check_scheme";
		public static final String FieldCondition_CheckSchemeInstalled = "installed";
		public static final String FieldCondition_RunInstalledApp = "run_installed_app";
		public static final String FieldCondition_Paid = "paid";
		public static final String FieldCondition_RestrictedCountry = "restricted_country";
		public static final String FieldCondition_AllowedCountry = "allowed_country";
		public static final String FieldDialog			= "dialog";
		public static final String FieldDialogType		= "type";
		public static final String FieldDialogTypeAlert	= "alert";
		public static final String FieldDialogTypeImage	= "image";
		public static final String FieldokBtn			= "ok_btn";
		public static final String FieldCloseBtn		= "close_btn";

		public static final String FieldDialogOkBtn		= "ok_btn";
		public static final String FieldDialogCloseBtn	= "close_btn";
		public static final String FieldDialogOkRect	= "ok_rect";
		public static final String FieldDialogCloseRect	= "close_rect";
		public static final String FieldTitle			= "title";
		public static final String FieldMessage			= "message";

		public static final String FieldExpose			= "expose";
		public static final String FieldExposeType		= "type";
		public static final String FieldExposeTypePeriod	= "period";
		public static final String FieldExposeTypeTimes		= "times";
		public static final String FieldExposeTypeUntilOk	= "until_ok";
		public static final String FieldExposeValue		= "value";
		public static final String FieldLanguage 		= "language";
		public static final String FieldTimeZone 		= "timezone";

		/**
		 * Key of the history row, so events sharing an id share their counters and timestamps.
		 */
		public String eventId							= null;
		public String startDate							= null; // yyyyMMddHHmmss value.
		public String endDate							= null; // yyyyMMddHHmmss value.
		public String url								= null;
		public Boolean urlInApp							= null;
		public EventExposeType exposeType				= null;
		/**
		 * For Times this is the number of shows, for Period the hours between shows; UntilOk
		 * ignores it.
		 */
		public int exposeValue							= 0;

		// conditions
		public String conditionCheckScheme				= null;
		/**
		 * "installed" requires the checked scheme to resolve, "both" ignores it, and any other
		 * value requires it not to resolve; the parser defaults to "not".
		 */
		public String conditionCheckSchemeInstalled		= null;
		/**
		 * "paid" shows the event only to paid users, "both" to everyone, and any other value only
		 * to users who are not paid.
		 */
		public String conditionPaid						= null;
		/**
		 * When set and the scheme resolves, isAvailable replaces url with the scheme so the OK
		 * action opens the installed app.
		 */
		public boolean conditionRunInstalledApp			= false;

		// dialog
		public EventDialog dialog 						= null;

		/**
		 * True when an ACTION_VIEW intent for the URL, limited to this app's package, resolves to
		 * at least one activity of this package; any exception is logged and yields false.
		 */
		private static boolean isMyUrlScheme(String urlstr) {
			try {
				Context ctx = SSSharedAppContext.sharedInstance();
				String myPackageName = ctx.getPackageName();
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlstr));
				i.setPackage(myPackageName);
				List<ResolveInfo> infos = ctx.getPackageManager().queryIntentActivities(i, 0);
				for ( ResolveInfo info : infos ) {
					String packageName = info.activityInfo.packageName;
					if (myPackageName.equals(packageName)) {
						return true;
					}
				}
			} catch ( Exception e ) {
				SSLog.e(TAG, "", e);
			}
			return false;
		}

		// check available event
		public boolean isAvailable(long nowMillis, boolean ignoreExposeType) {
			// Can be null before SSSharedAppContext is initialized, in which case the scheme check
			// is skipped.
			Context ctx = SSSharedAppContext.sharedInstance();

			// check url scheme if set
			boolean installed = false;
			if ( !TextUtils.isEmpty ( conditionCheckScheme ) && ctx != null ) {
				try {
					// A scheme counts as installed when any activity on the device answers an
					// ACTION_VIEW intent for it.
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse( conditionCheckScheme ));
					installed = !ctx.getPackageManager().queryIntentActivities(i, 0).isEmpty();
					SSLog.d(TAG, "CheckUrlScheme : " + conditionCheckScheme + " -> installed : " + installed);
					// Example: with conditionCheckSchemeInstalled "not" and the scheme resolving,
					// the event is rejected; with "installed" it passes this check.
					if ( !"both".equalsIgnoreCase( conditionCheckSchemeInstalled )) {
						if ( "installed".equalsIgnoreCase ( conditionCheckSchemeInstalled )) {
							if ( installed == false ) return false;
						}
						else {
							if ( installed == true ) return false;
						}
					}

					// Changes this event's url in place, so onClickOk and later isAvailable calls
					// see the scheme as the target.
					if ( installed && conditionRunInstalledApp ) {
						url = conditionCheckScheme;
					}
				} catch ( Exception e ) {
					SSLog.e(TAG, "CheckUrlScheme Exception", e);
				}
			}

			// check paid or free
			if ( ! TextUtils.isEmpty ( conditionPaid )) {
				// Paid status comes from SSAppProperty; see conditionPaid for the accepted values.
				if ( ! "both".equalsIgnoreCase ( conditionPaid )) {
					boolean isPaidUser = SSAppProperty.isPaidUser(ctx);
					if ( "paid".equalsIgnoreCase ( conditionPaid )) {
						if ( isPaidUser == false ) {
							return false;
						}
					}
					else {
						if ( isPaidUser == true ) {
							return false;
						}
					}
				}
			}

			// check time
			Calendar cal = Calendar.getInstance();
			// Current local time as a 14-digit yyyyMMddHHmmss number; numeric order then equals
			// time order, so it compares directly with startDate and endDate.
			String nowTimeDateStr = String.format(Locale.US, "%04d%02d%02d%02d%02d%02d"
					, cal.get( Calendar.YEAR )
					, cal.get( Calendar.MONTH ) + 1
					, cal.get( Calendar.DATE )
					, cal.get( Calendar.HOUR_OF_DAY )
					, cal.get( Calendar.MINUTE )
					, cal.get( Calendar.SECOND )
					);
			long nowTime = Long.parseLong( nowTimeDateStr );
			// Both bounds are inclusive; startDate and endDate must be numeric strings, otherwise
			// parseLong throws.
			if ( nowTime < Long.parseLong( startDate ) || Long.parseLong( endDate ) < nowTime ) return false;

			// Linked popups and callers that ignore expose rules stop here, after the scheme, paid
			// and time checks but before the kids hold-back and the history checks.
			if ( ignoreExposeType ) {
				return true;
			}

			// in kids-for-family mode, hold back external links for a while after the first launch
			if ( SSPatcher.inst().isKidsForFamilyMode() ) {
				// Six hours is 21,600,000 ms; until then an event with a non-empty url that this
				// app does not handle itself is withheld, while in-app links still show.
				long timeAfterFirstLaunched = System.currentTimeMillis() - SSPatcher.inst().getFirstLaunchedTimeMillis();
				if ( !TextUtils.isEmpty( url ) && ( ! isMyUrlScheme(url) && timeAfterFirstLaunched < 6 * 60 * 60 * 1000 ) ) {
					return false;
				}
			}

			// check already shown with expose value & type
			String sql = String.format("SELECT _event_id, _data, _attime FROM %s WHERE _event_id=?", SSPatcherDBHelper.getEventHistoryTableName());
			// History row layout: _data holds the remaining show count or next-allowed time, and
			// _attime the ms timestamp of the last write.
			SQLiteDatabase db = SSPatcher.inst().getSSPatcherDB(true);
			Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(eventId) });
			String dataStr = null; // exposeCount or exposePeriodTime
			String updateDateStr = null;
			long data = 0;
			long updateDate = 0;
			if ( cursor.getCount() != 0 ) { // already inserted
				cursor.moveToFirst();
				dataStr = cursor.getString(1);
				updateDateStr = cursor.getString(2);
			}
			cursor.close();
			db.close();

			// Long.parseLong(null) throws NumberFormatException, so a missing row leaves data and
			// updateDate at 0.
			try {
				data = Long.parseLong(dataStr);
				updateDate = Long.parseLong(updateDateStr);
			} catch ( NumberFormatException ignore ) {
				data = 0;
			}

			// never shown before
			if ( dataStr == null && updateDateStr == null ) {
				return true;
			}

			// only show once per 1 hour
			final long ONE_HOUR = 1 * 60 * 60 * 1000;
			// _attime is refreshed by each onShow and onClickOk write, so the hour counts from the
			// latest one. Example: last write at T ms; at T + 3,600,000 the event is still
			// rejected, and one ms later it passes.
			if (updateDate + ONE_HOUR >= nowMillis ) {
				return false;
			}

			// Times example: exposeValue 3 makes onShow write 2, then 1, then 0 on successive
			// shows, and the next check sees 0 and rejects, giving three shows. Period waits until
			// now passes the stored time; UntilOk passes only while _data is 0.
			switch ( exposeType ) {
				case Times: {
					// STEP 1: Expose n times ONLY
					if ( data <= 0 ) return false;
					break;
				}
				case Period: {
					// STEP 2: Expose again once the PERIOD has passed
					if ( nowTime <= data ) return false;
					break;
				}
				case UntilOk: {
					// STEP 3: Expose until button OK clicked
					if ( data != 0 ) return false;
					break;
				}
			}
			return true;
		}

		/**
		 * Records a show in the history according to exposeType.
		 */
		public void onShow() {
			onShow(true);
		}

		/**
		 * shouldUpdate false leaves the history untouched; LinkedEvent passes false so a forced
		 * popup does not use up the event's own quota.
		 */
		void onShow(boolean shouldUpdate) {
			if( shouldUpdate == false ) {
				return;
			}

			String data = null;
			switch ( exposeType ) {
				case Times: {
					// Times lowers the stored counter by one, starting from exposeValue - 1 when
					// there is no row yet.
					String sql = String.format("SELECT _event_id, _data, _attime FROM %s WHERE _event_id=?", SSPatcherDBHelper.getEventHistoryTableName());
					SQLiteDatabase db = SSPatcher.inst().getSSPatcherDB(true);
					Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(eventId) });
					if ( cursor.getCount() != 0 ) { // already inserted
						cursor.moveToFirst();
						data = cursor.getString(1);
					}
					cursor.close();
					db.close();
					if ( data == null ) {
						data = String.valueOf( exposeValue - 1 );
					}
					else {
						data = String.valueOf( Long.parseLong( data ) - 1 );
					}
					break;
				}
				case Period: {
					Calendar cal = Calendar.getInstance();
					// Period stores now plus exposeValue hours in the yyyyMMddHHmmss form that
					// isAvailable compares against; for example exposeValue 24 allows the next
					// show one day later.
					cal.add( Calendar.HOUR_OF_DAY, exposeValue );
					data = String.format(Locale.US, "%04d%02d%02d%02d%02d%02d"
							, cal.get( Calendar.YEAR )
							, cal.get( Calendar.MONTH ) + 1
							, cal.get( Calendar.DATE )
							, cal.get( Calendar.HOUR_OF_DAY )
							, cal.get( Calendar.MINUTE )
							, cal.get( Calendar.SECOND )
							);
					break;
				}
				case UntilOk: {
					// UntilOk marks the event as shown but not confirmed; onClickOk writes 1 to
					// stop further shows.
					data = "0";
					break;
				}
			}
			updateData(data);
		}

		/**
		 * Logs the click, and for UntilOk also writes 1 so isAvailable rejects the event from then
		 * on. The logged type is "scheme" when url was replaced by the check scheme.
		 */
		public void onClickOk() {
			if ( exposeType == EventExposeType.UntilOk ) {
				updateData("1");
			}

			SSWebLog.inst().addEventLog("patcher_event", "event_id", eventId, "button", "ok");
			if ( url.equalsIgnoreCase( conditionCheckScheme ) ) {
				SSWebLog.inst().addEventLog("patcher_event_ok", "event_id", eventId, "type", "scheme");
			}
			else {
				SSWebLog.inst().addEventLog("patcher_event_ok", "event_id", eventId, "type", "url");
			}
		}

		public void onClose() {
			SSWebLog.inst().addEventLog("patcher_event", "event_id", eventId, "button", "close");
		}

		Event() {};

		/**
		 * Copies every field; dialog is assigned by reference, so both events share one
		 * EventDialog.
		 */
		Event(Event other) {
			this.eventId = other.eventId;
			this.startDate = other.startDate;
			this.endDate = other.endDate;
			this.url = other.url;
			this.exposeType = other.exposeType;
			this.exposeValue = other.exposeValue;
			this.urlInApp = other.urlInApp;
			this.dialog = other.dialog;
			this.conditionCheckScheme = other.conditionCheckScheme;
			this.conditionCheckSchemeInstalled = other.conditionCheckSchemeInstalled;
			this.conditionPaid = other.conditionPaid;
			this.conditionRunInstalledApp = other.conditionRunInstalledApp;
		}

		/**
		 * Upserts this event's history row: it checks whether eventId has a row, then runs UPDATE
		 * or INSERT with _attime set to the current ms, and closes the writable database
		 * afterwards.
		 */
		private void updateData( String data ) {
			long currentDate = System.currentTimeMillis();

			boolean isIn = false;

			String sql = String.format("SELECT _event_id, _data, _attime FROM %s WHERE _event_id=?", SSPatcherDBHelper.getEventHistoryTableName());
			SQLiteDatabase db = SSPatcher.inst().getSSPatcherDB(false);

			Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(eventId) });
			isIn = ( cursor.getCount() != 0 ) ? true : false; // already inserted
			cursor.close();

			Object[] bindArgs;
			if ( isIn ) {
				sql = String.format(Locale.US, "UPDATE %s SET _data = ?, _attime = ? WHERE _event_id=?"
						, SSPatcherDBHelper.getEventHistoryTableName());
				bindArgs = new Object[] { data, String.valueOf(currentDate), String.valueOf(eventId) };
			}
			else {
				sql = String.format(Locale.US, "INSERT INTO %s (_event_id, _data, _attime) VALUES (?, ?, ?)"
						, SSPatcherDBHelper.getEventHistoryTableName());
				bindArgs = new Object[] { String.valueOf(eventId), data, String.valueOf(currentDate) };
			}

			db.execSQL(sql, bindArgs);
			db.close();
		}
	}

	/**
	 * Display description of an event: title, message and button labels for alerts; image file,
	 * MD5, URL and tap rectangles for image popups.
	 */
	public class EventDialog {
		public EventDialogType type						= null;

		// alert dlg info
		public String title								= null;
		public String message							= null;

		// image dlg info
		public String imageLocalPath					= null;
		public String imageChecksum						= null;
		public String imageUrl							= null;

		//common dlg info
		public String okBtn								= null;
		/**
		 * Tap areas in image pixel coordinates, built by the parser from [x, y, width, height]
		 * arrays.
		 */
		public Rect imageOk								= null;
		public String closeBtn							= null;
		public Rect imageClose							= null;
	}

	public enum EventDialogType {
		Alert,
		Image
	}

	/**
	 * Runs event selection with expose rules applied; returns true when a popup was shown or a
	 * custom checker chose to report true.
	 */
	public boolean checkEvents( ViewGroup inRootLayout ) {
		return checkEventsInternal( inRootLayout, false );
	}

	/**
	 * Returns a pending linked popup if one is set, otherwise the first event in JSON order that
	 * passes isAvailable, or null. Requires mLatestVerConfig and its event list to be non-null.
	 */
	public Event getEventToShow(boolean ignoreExposeType) {
		long nowTime = System.currentTimeMillis();
		final ArrayList<Event> eventList = mLatestVerConfig.eventList;
		Event linkedPopupEvent = this.getLinkedPopupEvent(nowTime);
		final ArrayList<Event> targetEventList;
		// A pending linked popup replaces the whole candidate list and skips expose rules.
		if (null != linkedPopupEvent) {
			targetEventList = new ArrayList<Event>(1);
			targetEventList.add(linkedPopupEvent);
			ignoreExposeType = true;
		}
		else {
			targetEventList = eventList;
		}
		final int size = targetEventList.size();
		for (int i = 0; i < size; i++) {
			Event e = targetEventList.get(i);
			if (e.isAvailable(nowTime, ignoreExposeType)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Finds the first event, in list order, whose id starts with the configured prefix; for
	 * example prefix "promo" matches both "promo1" and "promo_x".
	 */
	private Event getLinkedPopupEvent(long nowTime) {
		final String linkedPopupEventIDPrefix = SSAppProperty.getAppProperty(mApplication, APP_PROPERTY_LINKED_POPUP_EVENT_ID_PREFIX, "").trim();
		if (TextUtils.isEmpty(linkedPopupEventIDPrefix)) {
			return null;
		}
		final String expiredTimeString = SSAppProperty.getAppProperty(mApplication, APP_PROPERTY_LINKED_POPUP_EVENT_EXPIRED_TIME, "0").trim();
		// An expiry string that does not parse leaves Long.MAX_VALUE, so the linked popup never
		// expires.
		long expiredTime = Long.MAX_VALUE;
		try {
			expiredTime = Long.parseLong(expiredTimeString);
		}
		catch (NumberFormatException e) {
			SSLog.e(TAG, "", e);
		}
		// With the default "0" any real clock is past expiry, so the properties are cleared and
		// null is returned.
		if (nowTime > expiredTime) {
			LinkedEvent.unset();
			return null;
		}
		final ArrayList<Event> eventList = mLatestVerConfig.eventList;
		final int size = eventList.size();
		for (int i = 0; i < size; i++) {
			Event e = eventList.get(i);
			if (e != null && e.eventId != null && e.eventId.startsWith(linkedPopupEventIDPrefix)) {
				// The properties are cleared before returning, so each setting of the prefix
				// yields the popup at most once.
				LinkedEvent.unset();
				return new LinkedEvent(e);
			}
		}
		return null;
	}

	/**
	 * Copy of a listed event shown outside its expose rules; its onShow writes no history, but
	 * onClickOk still logs and updates UntilOk rows.
	 */
	private static class LinkedEvent extends Event {
		LinkedEvent(Event other) {
			super(other);
		}

		@Override
		public void onShow() {
			super.onShow(false);
		}

		/**
		 * Resets both linked-popup app properties to their empty values.
		 */
		static void unset() {
			Application application = SSPatcher.inst().mApplication;
			SSAppProperty.setAppProperty(application, APP_PROPERTY_LINKED_POPUP_EVENT_ID_PREFIX, "");
			SSAppProperty.setAppProperty(application, APP_PROPERTY_LINKED_POPUP_EVENT_EXPIRED_TIME, "0");
		}
	}

	/**
	 * Shows at most one event popup over the given root, or over the parent activity's decor view
	 * when it is null, after removing any earlier overlay. Requires a parent activity.
	 */
	public boolean checkEventsInternal( ViewGroup inRootLayout, boolean ignoreExposeType ) {
		VersionConfig versionConfig = mLatestVerConfig;
		if ( versionConfig == null ) return false;
		if ( versionConfig.eventList == null ) return false;

		// initialize check root layout
		ViewGroup rootLayout = null;
		if ( inRootLayout == null ) {
			Window window = mParentActivity.getWindow();
			View rootView = window.getDecorView().getRootView();
			rootLayout = (ViewGroup)rootView;
		}
		else {
			rootLayout = inRootLayout;
		}

		// hide event dialog before
		hideEventDialog( rootLayout );

		// check custom event listener
		if ( mCustomCheckEventListener != null ) {
			// A custom checker may take over: when it sets outSkipSSPatcherEvent the built-in
			// selection is skipped and its chosen result returned. Anything it throws is logged
			// and the built-in selection runs.
			try {
				CustomCheckEventParams params = new CustomCheckEventParams();
				params.inActivity = mParentActivity;
				params.inRootLayout = rootLayout;
				mCustomCheckEventListener.onCustomCheckEvent( params );
				if ( params.outSkipSSPatcherEvent ) {
					return params.outCheckEventReturnValueIfSkipped;
				}
			} catch ( Throwable e ) {
				SSLog.e(TAG, "", e);
			}
		}

		Event evtForShow = getEventToShow(ignoreExposeType);
		long nowTime = System.currentTimeMillis();
		// The chosen event is checked again at the current time; linked popups keep skipping
		// expose rules here.
		if (evtForShow != null &&
				evtForShow.isAvailable(nowTime, ignoreExposeType || evtForShow instanceof LinkedEvent)) {
			// Alert events become a system AlertDialog, and history is written right after it is
			// shown.
			if (evtForShow.dialog.type == EventDialogType.Alert) {
				Dialog dlg = createTextPopupDialog(evtForShow);
				dlg.show();
				evtForShow.onShow();
				return true;
			}
			else {
				// Null when the image file is missing or fails to decode; nothing is shown then,
				// no history is written and false is returned.
				ImagePopupView vw = createImagePopupView( evtForShow );
				if ( vw != null ) {
					final Event event = evtForShow;
					final String url = evtForShow.url;
					// The OK area is optional; without it the image only offers the close area.
					if ( evtForShow.dialog.imageOk != null ) {
						final ViewGroup parent = rootLayout;
						vw.addClickArea( evtForShow.dialog.imageOk, new OnClickListener() {
							@Override
							public void onClick( View v ) {
								event.onClickOk();
								hideEventDialog(parent);
								if ( mEventPopupClosedListener != null ) {
									mEventPopupClosedListener.onClosed( true );
								}
								// Opens the event URL in a new task from the application context
								// after the overlay is removed.
								String overridenUrl = urlWithUTMFromEvent(mApplication, url, event);
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse( overridenUrl ));
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								mApplication.startActivity(intent);
							}
						});
					}
					if ( evtForShow.dialog.imageClose != null ) {
						final ViewGroup parent = rootLayout;
						vw.addClickArea( evtForShow.dialog.imageClose, new OnClickListener() {
							@Override
							public void onClick( View v ) {
								event.onClose();
								hideEventDialog(parent);
								if ( mEventPopupClosedListener != null ) {
									mEventPopupClosedListener.onClosed( false );
								}
							}
						});
					}

					// Kept as the overlay's tag so hideEventDialog can return focus to it.
					View prevFocusedView = mParentActivity.getCurrentFocus();

					// show event dialog view
					mEventDialog = new RelativeLayout( mParentActivity );
					// Full-screen dimming layer at alpha 175 of 255 with the image centered; it is
					// added into the root layout, not a separate window.
					mEventDialog.setBackgroundColor( Color.argb( 100 + 75, 0, 0, 0 ) );
					LayoutParams imgParams = (LayoutParams)vw.getLayoutParams();
					imgParams.addRule( RelativeLayout.CENTER_IN_PARENT );
					mEventDialog.addView( vw, imgParams );
					rootLayout.addView( mEventDialog , new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ));

					// Holding focus lets the overlay receive the back key through its
					// OnKeyListener.
					mEventDialog.setFocusableInTouchMode(true);
					mEventDialog.setFocusable(true);
					mEventDialog.requestFocus();
					mEventDialog.setTag( prevFocusedView );

					// disable touch event transfer to under dialog.
					mEventDialog.setOnClickListener( new OnClickListener() {
						@Override
						public void onClick( View v ) {
						}
					});
					final ViewGroup parent = rootLayout;
					mEventDialog.setOnKeyListener( new OnKeyListener() {
						@Override
						public boolean onKey( View v, int keyCode, KeyEvent keyEvent ) {
							// Back is consumed on both key down and key up, but closing happens
							// only on ACTION_UP, so one press closes the popup once.
							if ( keyCode == KeyEvent.KEYCODE_BACK ) {
								if( keyEvent.getAction() == KeyEvent.ACTION_UP ) {
									event.onClose();
									hideEventDialog(parent);
									if ( mEventPopupClosedListener != null ) {
										mEventPopupClosedListener.onClosed( false );
									}
								}
								return true;
							}
							return false;
						}
					});

					evtForShow.onShow();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * For market-scheme details URLs with no referrer parameter, appends an encoded referrer built
	 * from UTM fields: source from the package name, medium "evtpopup", campaign the event id.
	 * Other URLs come back unchanged.
	 */
	static String urlWithUTMFromEvent(Context context, String url, Event evt) {
		if (!url.contains("referrer=") && url.startsWith("market://details?id=")) {
			SSMarket.UTMParams params = new SSMarket.UTMParams();
			params.utmSource = SSMarket.UTMParams.getUtmSourceFromPackageName(context);
			params.utmMedium = "evtpopup";
			params.utmCampaign = evt.eventId;
			url = url + "&referrer=" + Uri.encode(SSMarket.UTMParams.getAsReferrerValue(context, params));
		}
		return url;
	}

	/**
	 * Builds the alert without showing it; OK and close buttons are added only when their labels
	 * are non-empty, and cancelling by back or outside touch counts as close.
	 */
	public Dialog createTextPopupDialog( final Event event ) {
		final String url = event.url;
		Builder builder = new AlertDialog.Builder( mParentActivity );
		builder.setMessage( event.dialog.message );
		builder.setTitle( event.dialog.title );
		if ( ! TextUtils.isEmpty ( event.dialog.okBtn )) {
			builder.setPositiveButton( event.dialog.okBtn, new AlertDialog.OnClickListener() {
				@Override
				public void onClick( DialogInterface dialog, int which ) {
					event.onClickOk();
					if ( mEventPopupClosedListener != null ) {
						mEventPopupClosedListener.onClosed( true );
					}
					String overriddenUrl = urlWithUTMFromEvent(mApplication, url, event);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse( overriddenUrl ));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mApplication.startActivity(intent);
				}
			});
		}
		if ( ! TextUtils.isEmpty ( event.dialog.closeBtn )) {
			builder.setNegativeButton( event.dialog.closeBtn, new AlertDialog.OnClickListener() {
				@Override
				public void onClick( DialogInterface dialog, int which ) {
					SSLog.d(TAG, "close");
					event.onClose();
					if ( mEventPopupClosedListener != null ) {
						mEventPopupClosedListener.onClosed( false );
					}
				}
			});
		}
		builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel( DialogInterface dialog ) {
				SSLog.d(TAG, "cancel");
				event.onClose();
				if ( mEventPopupClosedListener != null ) {
					mEventPopupClosedListener.onClosed( false );
				}
			}
		});
		return builder.create();
	}
	/**
	 * Loads the event image from private storage; returns null when the file is absent or decoding
	 * throws.
	 */
	public ImagePopupView createImagePopupView( Event evt ) {
		File privateFile = SSFileHelper.getPrivateLocalFile( evt.dialog.imageLocalPath );
		if ( privateFile.exists() == false ) return null;

		Bitmap bm;
		try {
			bm = BitmapFactory.decodeFile( privateFile.getAbsolutePath() );
		} catch ( Throwable e ) {
			SSLog.e(TAG, "", e);
			return null;
		}
		return new ImagePopupView( mParentActivity, bm );
	}

	// always remove the BOM (byte order mark) at the head.

	public String readListDataFromFile ( byte[] byteData ) {

		String ret = null;

		// With no bytes given, it reads the list file named by the current version config, so
		// mLatestVerConfig must be set.
		if (byteData != null) {
			// The bytes are decoded with the platform default charset.
			ret = new String(byteData);
		} else {
			ret = readListDataFromLocalFile(mLatestVerConfig.listDataLocalPath);
		}

		if (!TextUtils.isEmpty(ret)) {
			// U+FEFF is the byte order mark as it appears after decoding to Java chars.
			if (ret.charAt(0) == '\ufeff') {
				return ret.substring(1);
			}
		}

		return ret;
	}

	/**
	 * Reads a list file from private storage by its relative path.
	 */
	public String readListDataFromLocalFile( String listDataLocalPath ) {
		return SSFileHelper.readTextFromFile( SSFileHelper.getPrivateLocalFile(listDataLocalPath) );
	}

	// private controls methods

	private SSPatcher(){
		
	}

	public static SSPatcher inst() {
		if (mInst == null) {
			mInst = new SSPatcher();
		}
		return mInst;
	}

	public final ListConfig getListConfig() {
		return mLatestListConfig;
	}

	public final VersionConfig getVersionConfig() {
		return mLatestVerConfig;
	}

	public void setShowSplashWindow( Boolean show ){
		mShowSplashWindow = show;
	}

	public void setSplashWindowType( SplashWindowType type ) {
		mSplashWindowType = type;
	}

	public void setChecksumEnabled( Boolean use ) {
		mChecksumEnabled = use;
	}

	/**
	 * Activity used for dialogs, as the default event root and for process shutdown;
	 * requestKillProcess clears it.
	 */
	public void setParentActivity(Activity parent){
		mParentActivity = parent;
	}

	/**
	 * Must run before the other setup calls: it initializes the shared app context used by Event,
	 * the lifecycle observer and the event-history database helper.
	 */
	public void setApplication( Application application ){
		mApplication = application;
		SSSharedAppContext.initialize(mApplication);
		SSActivityLifeCycleObserver.initialize(mApplication);
		mDB = new SSPatcherDBHelper( mApplication );
	}

	public void setVersionUrl( String url ){
		mVersionUrl = url;
	}

	public final String getVersionUrl() {
		return mVersionUrl;
	}

	/**
	 * Same as setConfigWithVariant with no variant key.
	 */
	public void setConfig( String cmsId, String appStoreId ){
		setConfigWithVariant(cmsId, appStoreId, null);
	}

	/**
	 * Needs setApplication first, since it reads package info and passes the application to the
	 * web logger.
	 */
	public void setConfigWithVariant( String cmsId, String appStoreId, String variantKey ){
		SSLog.d(TAG, String.format("CMSID:%s", cmsId));
		mCmsId = cmsId;
		mAppStoreId = appStoreId;
		SSWebLog.inst().setDefaultInfo( mApplication, mCmsId, mAppStoreId, variantKey );

		String localAppVersionString = "0.0";
		try {
			PackageInfo info = mApplication.getPackageManager().getPackageInfo( mApplication.getPackageName(), 0 );
			localAppVersionString = info.versionName;
		} catch ( NameNotFoundException e ) {
			SSLog.e(TAG, e.getMessage());
		}

		// support version information. ex {1.2, 1,2, 1.2.0, 1.2.0011, ...}
		try {
			// A plain versionName such as "1.5" parses directly to 1.5.
			mLocalAppVersion = Double.valueOf( localAppVersionString );
		} catch (NumberFormatException e) {
			mLocalAppVersion = 0;	
		}

		// Fallback for names Double rejects: commas become dots and every dot after the first is
		// dropped. Example: "1.2.3" becomes "1" + "." + "23" = 1.23, and "1,2" becomes 1.2. A
		// rejected name with no dot, or starting with a dot, stays 0.
		if ( mLocalAppVersion == 0 ) {
			try {
				localAppVersionString = localAppVersionString.replace(",", ".");
				int firstDot = localAppVersionString.indexOf(".");
				int lastDot = localAppVersionString.lastIndexOf(".");
				if ( firstDot > 0 && lastDot > 0 ) {
					// in case of more than one dot.
					if ( firstDot != lastDot ) {
						localAppVersionString = localAppVersionString.substring(0, firstDot) + "." + localAppVersionString.substring(firstDot).replace(".", "");
					}
					mLocalAppVersion = Double.valueOf(localAppVersionString);
				}
			} catch ( Exception e ) {
			}
		}

		if ( mVersionUrl != null ) {
			// a url set beforehand through setVersionUrl stands
		}
		else if ( ! SSTestMode.isActivated(mApplication) ) {

			// The derived path is cmsId and variant joined by an underscore, with "unknown" when
			// no variant is set; test mode switches to a separate host.
			mVersionUrl = String.format("https://fs.versionhost.example/app/version/%s_%s", mCmsId, SSWebLog.inst().getVariant("unknown"));
		}
		else {
			mVersionUrl = String.format("https://app.testhost.example/version/%s_%s", mCmsId, SSWebLog.inst().getVariant("unknown"));
		}
	}

	public void setStartableWithoutVersionInfo( boolean startableWithoutVersionInfo ) {
		mStartableWithoutVersionInfo = startableWithoutVersionInfo;
	}

	/**
	 * When false, StateEnd calls the completion listener without the built-in version check and
	 * update dialogs.
	 */
	public void setProcessDefaultOnPatchComplete( boolean process ) {
		mProcessDefaultOnPatchComplete = process;	
	}

	public void setOnCheckToBeUpdatedFileListener( OnCheckToBeUpdatedFileListener listener ){
		mCheckToBeUpdatedFileListener = listener;
	}

	public void setOnPatchCompleteListener( OnPatchCompleteListener listener ){
		mPatchCompleteListener = listener;
	}

	public void setOnCheckToBeUpdatedFileByGLThreadListener( OnCheckToBeUpdatedFileByGLThreadListener listener ) {
		mCheckToBeUpdatedFileByGLThreadListener = listener;
	}

	public void setOnFirstTimeAppInstallListener( OnFirstTimeAppInstallListener listener ) {
		mFirstTimeAppInstallListener = listener;
	}

	public void setOnDownloadStatusListener( OnDownloadStatusListener listener ){
		mDownloadStatusListener = listener;
	}

	public void setOnCustomCheckEventListener( OnCustomCheckEventListener listener ) {
		mCustomCheckEventListener = listener;
	}

	public void setOnEventPopupClosedListener( OnEventPopupClosedListener listener ) {
		mEventPopupClosedListener = listener;
	}

	public NetworkMode getNetworkMode() {
		return getNetworkMode(mApplication);
	}

	/**
	 * Wi-Fi maps to Wifi, a mobile network with a known subtype to ThreeG, and anything else,
	 * including no active network, to None.
	 */
	public static NetworkMode getNetworkMode(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(null == cm) {
			return NetworkMode.None;
		}

		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) {
			return NetworkMode.None;
		}

		int netType = ni.getType();
		int netSubType = ni.getSubtype();

		if(netType == ConnectivityManager.TYPE_WIFI) {
			return NetworkMode.Wifi;
		}
		else if (netType == ConnectivityManager.TYPE_MOBILE && 
				netSubType != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
			return NetworkMode.ThreeG;
		} else {
			return NetworkMode.None;
		}
	}

	public boolean isNetworkAvailable(){
		return isNetworkAvailable(mApplication);
	}

	/**
	 * True only when there is an active network and it reports connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(null == cm) return false;

		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) return false;

		return ni.isConnected();
	}

	/**
	 * Wraps a JSONObject so each lookup first tries "key.lang" and falls back to "key". Example
	 * with lang "en": get("message") returns message.en when present, otherwise message. Nested
	 * objects keep the same language.
	 */
	class LocalizedJSONObject {

		private JSONObject mJO = null;
		private String mLangCode = null;

		public LocalizedJSONObject( JSONObject jo, String langCode ) {
			mJO = jo;
			mLangCode = langCode;
		}

		public Object get( String key ) throws JSONException {
			String langKey = String.format("%s.%s", key, mLangCode);
			if ( mJO.has(langKey) ) return mJO.get(langKey);
			else return mJO.get(key);
		}

				public boolean getBoolean( String key ) throws JSONException {
			String langKey = String.format("%s.%s", key, mLangCode);
			if ( mJO.has(langKey) ) return mJO.getBoolean(langKey);
			else return mJO.getBoolean(key);
		}

		public double getDouble( String key ) throws JSONException {
			String langKey = String.format("%s.%s", key, mLangCode);
			if ( mJO.has(langKey) ) return mJO.getDouble(langKey);
			else return mJO.getDouble(key);
		}

		public int getInt( String key ) throws JSONException {
			String langKey = String.format("%s.%s", key, mLangCode);
			if ( mJO.has(langKey) ) return mJO.getInt(langKey);
			else return mJO.getInt(key);
		}

		public JSONArray getJSONArray( String key ) throws JSONException {
			String langKey = String.format("%s.%s", key, mLangCode);
			if ( mJO.has(langKey) ) return mJO.getJSONArray(langKey);
			else return mJO.getJSONArray(key);
		}

		public LocalizedJSONObject getJSONObject( String key ) throws JSONException {
			String langKey = String.format("%s.%s", key, mLangCode);
			if ( mJO.has(langKey) ) return new LocalizedJSONObject( mJO.getJSONObject(langKey), mLangCode );
			else return new LocalizedJSONObject( mJO.getJSONObject(key), mLangCode );
		}

		public long getLong( String key ) throws JSONException {
			String langKey = String.format("%s.%s", key, mLangCode);
			if ( mJO.has(langKey) ) return mJO.getLong(langKey);
			else return mJO.getLong(key);
		}

		public String getString( String key ) throws JSONException {
			String langKey = String.format("%s.%s", key, mLangCode);
			if ( mJO.has(langKey) ) return mJO.getString(langKey);
			else return mJO.getString(key);
		}

		public Object opt( String key ) {
			String langKey = String.format("%s.%s", key, mLangCode);
			if ( mJO.has(langKey) ) return mJO.opt(langKey);
			else return mJO.opt(key);
		}

		public boolean optBoolean( String key, boolean fallback ) {
			String langKey = String.format("%s.%s", key, mLangCode);
			if ( mJO.has(langKey) ) return mJO.optBoolean(langKey, fallback);
			else return mJO.optBoolean(key, fallback);
		}

		public double optDouble( String key, double fallback ) {
			String langKey = String.format("%s.%s", key, mLangCode);
			if ( mJO.has(langKey) ) return mJO.optDouble(langKey, fallback);
			else return mJO.optDouble(key, fallback);
		}

		public int optInt( String key, int fallback ) {
			String langKey = String.format("%s.%s", key, mLangCode);
			if ( mJO.has(langKey) ) return mJO.optInt(langKey, fallback);
			else return mJO.optInt(key, fallback);
		}

		public long optLong( String key, long fallback ) {
			String langKey = String.format("%s.%s", key, mLangCode);
			if ( mJO.has(langKey) ) return mJO.optLong(langKey, fallback);
			else return mJO.optLong(key, fallback);
		}

		public String optString( String key, String fallback ) {
			String langKey = String.format("%s.%s", key, mLangCode);
			if ( mJO.has(langKey) ) return mJO.optString(langKey, fallback);
			else return mJO.optString(key, fallback);
		}

		public JSONArray optJSONArray( String key ) {
			String langKey = String.format("%s.%s", key, mLangCode);
			if ( mJO.has(langKey) ) return mJO.optJSONArray(langKey);
			else return mJO.optJSONArray(key);
		}

		/**
		 * Unlike getJSONObject, this returns null instead of throwing when neither key exists.
		 */
		public LocalizedJSONObject optJSONObject( String key ) {
			String langKey = String.format("%s.%s", key, mLangCode);
			if ( mJO.has(langKey) ) return new LocalizedJSONObject( mJO.optJSONObject(langKey), mLangCode );
			if ( mJO.has(key) ) return new LocalizedJSONObject( mJO.optJSONObject(key), mLangCode );
			else return null;
		}

	}

	// get properties from jsondata
	private VersionConfig getVersionInfoFromJSon( String jsonData ) {
		// Parses version JSON into a VersionConfig; any JSONException, including a missing
		// required field in a single event, makes the whole result null.
		VersionConfig config = new VersionConfig();

		Locale locale = Locale.getDefault();
		// Language is lower-cased and country upper-cased to match how the event filters compare
		// them. Java locales report Hebrew as "iw" and Indonesian as "in", so the next lines map
		// them to "he" and "id" to match the JSON's language keys.
		String languageCode = locale.getLanguage().toLowerCase(Locale.US);
		String countryCode = locale.getCountry().toUpperCase(Locale.US);
		// adjust language code.
		if ( "iw".equals(languageCode) ) languageCode = "he";
		else if ( "in".equals(languageCode) ) languageCode = "id";

		// event & product
		TimeZone tz = TimeZone.getDefault();
		// Raw offset in seconds, without daylight saving; a zone nine hours ahead gives 32400,
		// which must appear in an event's timezone array for the event to qualify.
		int tzoffset = tz.getRawOffset() / 1000;

		try {
			JSONObject obj = new JSONObject( jsonData );
			LocalizedJSONObject jsonObj = new LocalizedJSONObject( obj, languageCode );

			// getJSONObject throws when listdata or app_info is missing, which voids the whole
			// config.
			LocalizedJSONObject joListData	= jsonObj.getJSONObject( config.FieldListData );
			if ( joListData != null ) {
				config.listDataUrl			= joListData.optString( config.FieldUrl, "" );
				config.listDataHash			= joListData.optString( config.FieldChecksum, "" );
				config.listDataLocalPath	= joListData.optString( config.FieldLocalPath, "" );
			}

			LocalizedJSONObject jAppInfo	= jsonObj.getJSONObject( config.FieldAppInfo );
			config.appInfoNotice			= jAppInfo.optString( config.FieldNotice, "" );
			config.appInfoVer				= jAppInfo.optDouble( config.FieldVersion, -1 );
			// force_update counts only when it is the integer 1.
			config.appInfoforceUpdate		= jAppInfo.optInt( config.FieldForceUpdate, 0 ) == 1 ? true : false;

			JSONArray eventListArr			= jsonObj.optJSONArray( config.FieldEvent );
			config.eventList = null;

			if ( eventListArr != null ) {
				final ArrayList<Event> eventList = new ArrayList<Event>();

				for ( int i=0; i<eventListArr.length(); i++ ) {
					LocalizedJSONObject eventObj = new LocalizedJSONObject( eventListArr.getJSONObject(i), languageCode );

					Event event = new Event();
					// base condition for event to appear
					JSONArray timelist = eventObj.optJSONArray( Event.FieldTimeZone );
					JSONArray languagelist = eventObj.optJSONArray( Event.FieldLanguage );
					// An event is kept only when all three filters pass: timezone (a missing array
					// passes), language (a missing array passes; compared ignoring case) and
					// country.
					int conditionRank = 0;

					boolean skip = false;
					if ( timelist != null ) {
						skip = true;
						for ( int j=0; j<timelist.length(); j++ ) {
							if ( timelist.getInt(j) == tzoffset ) {
								skip = false;
								break;
							}
						}
					}
					if ( skip == false ) ++conditionRank;

					skip = false;
					if ( languagelist != null ) {
						skip = true;

						for ( int j=0; j<languagelist.length(); j++ ) {
							String lang = languagelist.getString( j );
							if ( lang.compareToIgnoreCase( languageCode ) == 0 ) {
								skip = false;
								break;
							}
						}
					}
					if ( skip == false ) ++conditionRank;

					boolean isPermittedCountry = isPermittedCountry(eventObj, countryCode);
					if (isPermittedCountry == true) {
						++conditionRank;
					}

					// Filtered-out events are left out of eventList, so they never reach
					// isAvailable.
					if ( conditionRank != 3 ) continue;

					// event
					event				= new Event();
					// event_id, start_date and end_date are required; if any is absent the parse
					// throws and the whole config becomes null.
					event.eventId	= eventObj.getString( Event.FieldEventId );
					event.startDate	= eventObj.getString( Event.FieldStartDate );
					event.endDate	= eventObj.getString( Event.FieldEndDate );
					event.url		= eventObj.optString( Event.FieldUrl, "" );
					event.urlInApp	= eventObj.optBoolean( Event.FieldUrlInApp, false );

					// condition
					event.conditionCheckScheme				= null;
					// Defaults for events with no condition object: no scheme check, and no paid
					// filter.
					event.conditionCheckSchemeInstalled		= "not";
					event.conditionRunInstalledApp			= false;
					event.conditionPaid						= "both";

					LocalizedJSONObject conditionObj = eventObj.optJSONObject( Event.FieldCondition );
					if ( conditionObj != null ) {
						event.conditionCheckScheme			= conditionObj.optString( Event.FieldCondition_CheckScheme, null );
						event.conditionCheckSchemeInstalled = conditionObj.optString( Event.FieldCondition_CheckSchemeInstalled, "not" );
						event.conditionRunInstalledApp		= conditionObj.optBoolean( Event.FieldCondition_RunInstalledApp, false );
						event.conditionPaid					= conditionObj.optString( Event.FieldCondition_Paid, "both" );
					}

					// dialog
					LocalizedJSONObject jsonDialogObj	= eventObj.getJSONObject( Event.FieldDialog );
					String type							= jsonDialogObj.getString( Event.FieldDialogType );

					event.dialog						= new EventDialog();
					// Any dialog type other than "image", compared ignoring case, is treated as an
					// alert.
					if ( type.compareToIgnoreCase( Event.FieldDialogTypeImage ) == 0 ) {
						event.dialog.type = EventDialogType.Image;

						LocalizedJSONObject jsonImageObj = jsonDialogObj.getJSONObject( Event.FieldDialogTypeImage );
						event.dialog.imageLocalPath	= jsonImageObj.getString( VersionConfig.FieldLocalPath );
						event.dialog.imageChecksum	= jsonImageObj.getString( VersionConfig.FieldChecksum );
						event.dialog.imageUrl		= jsonImageObj.getString( VersionConfig.FieldUrl );

						JSONArray okRect			= jsonDialogObj.optJSONArray( Event.FieldDialogOkRect );
						// close_rect is required for image dialogs, while ok_rect is optional.
						JSONArray closeRect			= jsonDialogObj.getJSONArray( Event.FieldDialogCloseRect );

						if ( okRect != null ) {
							// Arrays hold [x, y, width, height]; for example [10, 20, 100, 50]
							// becomes Rect(10, 20, 110, 70).
							event.dialog.imageOk	= new Rect( okRect.getInt(0), okRect.getInt(1), okRect.getInt(0) + okRect.getInt(2), okRect.getInt(1) + okRect.getInt(3) );
						}
						event.dialog.imageClose	= new Rect( closeRect.getInt(0), closeRect.getInt(1), closeRect.getInt(0) + closeRect.getInt(2), closeRect.getInt(1) + closeRect.getInt(3) );
					} else {
						event.dialog.type	= EventDialogType.Alert;
						event.dialog.title	= jsonDialogObj.getString( Event.FieldTitle );
						event.dialog.message = jsonDialogObj.getString( Event.FieldMessage );
						event.dialog.okBtn	= jsonDialogObj.optString( Event.FieldDialogOkBtn, "" );
						// Alerts require title, message and close_btn; ok_btn defaults to empty,
						// which leaves out the OK button.
						event.dialog.closeBtn = jsonDialogObj.getString( Event.FieldDialogCloseBtn );
					}

					// expose
					LocalizedJSONObject jsonExposeObj = eventObj.getJSONObject( Event.FieldExpose );
					String exposeType	= jsonExposeObj.getString( Event.FieldExposeType );
					// An unrecognized expose type leaves exposeType null.
					if ( exposeType.compareToIgnoreCase( Event.FieldExposeTypePeriod ) == 0 ) {
						event.exposeType = EventExposeType.Period;
					}
					else if ( exposeType.compareToIgnoreCase( Event.FieldExposeTypeTimes ) == 0 ) {
						event.exposeType = EventExposeType.Times;
					}
					else if ( exposeType.compareToIgnoreCase( Event.FieldExposeTypeUntilOk ) == 0 ) {
						event.exposeType = EventExposeType.UntilOk;
					}

					// expose.value is required for every expose type.
					event.exposeValue = jsonExposeObj.getInt( Event.FieldExposeValue );
					eventList.add(event);
				}
				config.eventList = eventList;
			}
		}
		catch ( JSONException e ) {
			config = null;
		}

		return config;
	}

	/**
	 * A restricted country match rejects; an allowed array that is present but empty rejects every
	 * country; a non-empty allowed array admits only listed countries; with no condition object or
	 * neither array every country passes. Entries are upper-cased before comparison.
	 */
	private boolean isPermittedCountry(LocalizedJSONObject jsonObj, String countryCode)
			throws JSONException
	{
		LocalizedJSONObject conditions = jsonObj.optJSONObject(Event.FieldCondition);
		if (null == conditions) {
			return true;
		}
		JSONArray restrictedArray = conditions.optJSONArray(Event.FieldCondition_RestrictedCountry);
		if (null != restrictedArray && restrictedArray.length() > 0) {
			List<String> restrictedCountries = new ArrayList<String>();
			for (int i=0; i<restrictedArray.length(); i++) {
				restrictedCountries.add(restrictedArray.getString(i).toUpperCase(Locale.US));
			}
			if (restrictedCountries.contains(countryCode)) {
				return false;
			}
		}
		JSONArray allowedArray = conditions.optJSONArray(Event.FieldCondition_AllowedCountry);
		if (null != allowedArray) {
			if (allowedArray.length() == 0) {
				return false;
			}
			else {
				List<String> allowedCountries = new ArrayList<String>();
				for (int i=0; i<allowedArray.length(); i++) {
					allowedCountries.add(allowedArray.getString(i).toUpperCase(Locale.US));
				}
				return allowedCountries.contains(countryCode);
			}
		}
		return true;
	}
	
	/**
	 * Current image overlay, or null when none is shown; only one is tracked at a time.
	 */
	private RelativeLayout mEventDialog = null;

	/**
	 * Returns focus to the view that had it before the overlay, then detaches the overlay from its
	 * parent, or from the given root when it has none, and forgets it. With no overlay it only
	 * clears the field.
	 */
	public void hideEventDialog( ViewGroup rootLayout ) {
		if ( mEventDialog != null ) {
			// restore prev focused view
			Object viewObj = mEventDialog.getTag();
			if ( viewObj != null && viewObj instanceof View ){
				try {
					View v = (View)viewObj;
					v.requestFocus();
				} catch ( Throwable e ) {
					Log.e(TAG, "", e);
				}
			}
			mEventDialog.setVisibility( View.GONE );
			mEventDialog.removeAllViews();
			ViewParent parent = mEventDialog.getParent();
			if ( parent != null ) {
				((ViewGroup)parent).removeView( mEventDialog );
			} else {
				rootLayout.removeView(mEventDialog);
			}
		}
		mEventDialog = null;
	}

	/**
	 * Checks events against the parent activity's decor view.
	 */
	public boolean checkEvents() {
		return checkEvents(null);
	}

	/**
	 * Deletes every history row, so all events count as never shown; does nothing before
	 * setApplication.
	 */
	public void resetEventHistory() {
		if (null == mDB) {
			return;
		}
		SQLiteDatabase db = mDB.getWritableDatabase();
		db.delete(SSPatcherDBHelper.getEventHistoryTableName(), null, null);
		db.close();
	}

	/**
	 * Continuation for OnCheckToBeUpdatedFileByGLThreadListener: queues event images the same way
	 * StateDiffList does, then starts the download step. Call it once per diff, after the listener
	 * has filled the DownloadList; mLatestVerConfig is set whenever StateDiffList has run.
	 */
	public void resumeOnCheckToBeUpdatedFileByGLThread() {
		// check and add event image.
		if ( mLatestVerConfig.eventList != null ) {
			for ( Event event : mLatestVerConfig.eventList ) {
				if ( event.dialog.type == EventDialogType.Image ) {
					if ( event.dialog.imageUrl != null
							&& event.dialog.imageLocalPath != null
							&& event.dialog.imageChecksum != null )
					{
						// addDownloadElement skips repeated url and path pairs, so an image listed
						// twice is fetched once.
						mDownloadList.addDownloadElement( event.dialog.imageUrl, event.dialog.imageChecksum, event.dialog.imageLocalPath, true );
					}
				}
			}
		}

		commandDispatcher(PatchState.StateCheckFileAndDownload);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	////////////// Patch download methods.

	// control method
	public void commandDispatcher( PatchState cmd ){

		// Each handled state posts its work to the main-thread handler and returns; the posted
		// code dispatches the next state, so states run one handler message at a time, in order.
		switch (cmd) {

		// create splah dialog
		case StateBegin: {
			mHandler.post(new Runnable() {
				@Override
				public void run() {

					// The spin type shows an indeterminate dialog; the progress-bar type starts at
					// 0 of 1, is set to 1 when diffing begins and is rescaled to the file count
					// during downloads.
					if( mShowSplashWindow == true ){
						// re-initialize member
						if ( mSplashWindowType == SplashWindowType.SpinType) {
							mUpdateDialog = new ProgressDialog( mParentActivity );
							mUpdateDialog.setMessage(mApplication.getString(R.string.sspatcher_check_update));
						}
						else if ( mSplashWindowType == SplashWindowType.ProgressBarType) {
							mUpdateDialog = new ProgressDialog( mParentActivity );
							mUpdateDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							mUpdateDialog.setMax(1);
							mUpdateDialog.setProgress(0);
							mUpdateDialog.setMessage(mApplication.getString(R.string.sspatcher_check_update));
						}
						mUpdateDialog.setCanceledOnTouchOutside(false);
						mUpdateDialog.show();
					}

					commandDispatcher(PatchState.StateCheckAirplainMode);
				}
			});

			break;
		}

		// check AirPlainModt
		case StateCheckAirplainMode: {
			// Forwards straight to the network check without inspecting any setting.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					commandDispatcher(PatchState.StateCheckNetwork);
				}
			});

			break;
		}

		// check network. if not availble -> goto end
		case StateCheckNetwork: {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// With no connection all downloads are skipped, and StateEnd works from cached
					// files.
					if ( !isNetworkAvailable() ) {
						commandDispatcher(PatchState.StateEnd);
					}
					else {
						commandDispatcher(PatchState.StateDownloadVersion);
					}
				}
			});

			break;
		}

		// download version file
		case StateDownloadVersion: {
			mHandler.post( new Runnable() {
				@Override
				public void run() {
					// The cached copy is parsed first, so mLatestVerConfig holds it while the
					// fetch is in progress.
					File versionFileLocal = SSFileHelper.getPrivateLocalFile( VersionConfigLocalFileName );

					String jsonstr = SSFileHelper.readTextFromFile(versionFileLocal);

					VersionConfig tmpVerConfig = null;
					if(!TextUtils.isEmpty(jsonstr)) {
						tmpVerConfig = getVersionInfoFromJSon( jsonstr );
					}
					else if ( mFirstTimeAppInstallListener != null ) {
						mFirstTimeAppInstallListener.onFirstTime();
					}
					mLatestVerConfig = tmpVerConfig;

					final LiteFileDownloadManager dm = new LiteFileDownloadManager(mVersionUrl);
					SSLog.d(TAG, String.format("StateDownLoadVersion:%s", mVersionUrl));
					dm.setOnDownloadCompleteListener(new OnDownloadCompleteListener() {

						@Override
						public void onComplete(int status, Boolean isDownloaded, Boolean hasTimeout) {
							// On timeout or failure the config is cleared and StateEnd reloads it
							// from version.json.
							if ( hasTimeout == true || isDownloaded == false ) {
								mLatestVerConfig = null;
								commandDispatcher(PatchState.StateEnd);
							}
							else {
								if (isDownloaded == true && status == HttpURLConnection.HTTP_OK) {
									String jsonData = dm.getHttpText();
									VersionConfig tmpVerInfo = getVersionInfoFromJSon(jsonData);

									boolean isSuccess = tmpVerInfo != null;
									// JSON that fails to parse keeps the cached config already in
									// mLatestVerConfig and ends the run.
									if ( isSuccess == false ) {
										commandDispatcher(PatchState.StateEnd);
									}
									else {
										mLatestVerConfig = tmpVerInfo;

										File versionFileLocal = SSFileHelper.getPrivateLocalFile( VersionConfigLocalFileName );
										// The raw text is cached only after it parsed
										// successfully.
										SSFileHelper.writeTextToFile(versionFileLocal, jsonData);

										// Versions compare as integers of value × 1000; for
										// example installed 1.5 (1500) against latest 2.0 (2000)
										// skips the list step and leaves StateEnd to offer the
										// update.
										int localAppVerX1000 = (int)( mLocalAppVersion * 1000 );
										int latestVerX1000 = (int)( tmpVerInfo.appInfoVer * 1000 );
										if ( localAppVerX1000 >= latestVerX1000 ) {
											commandDispatcher(PatchState.StateDownloadList);
										}
										else {
											commandDispatcher(PatchState.StateEnd);
										}
									}
								}
							}
						}
					});
					dm.execute( SSNetworkThreadExecutor.inst(), new Long[0] );
				}
			});
			break;
		}

		// download list file

		case StateDownloadList: {
			mHandler.post(new Runnable() {

				@Override
				public void run() {

					// StateDownloadVersion dispatches this state only after storing a parsed
					// config, so it is non-null on that path.
					if ( mLatestVerConfig != null ) {
						// set List data
						{
							String listDataLocalPath 		= mLatestVerConfig.listDataLocalPath;
							String latestListDataHash		= mLatestVerConfig.listDataHash;
							File localListFile 				= SSFileHelper.getPrivateLocalFile( listDataLocalPath );

							Boolean bExist = false;
							// The cached list file is reused when it exists and its MD5 matches
							// listdata.checksum, or when it merely exists while checksums are
							// disabled.
							if ( localListFile.exists() ) {
								if ( !mChecksumEnabled ) {
									bExist = true;
								} else {
									String md5 = SSFileHelper.getMD5(localListFile);
									bExist = latestListDataHash.trim().toLowerCase(Locale.US).equalsIgnoreCase( md5 );
								}
							}

							boolean isCacheFile = false;
							ListConfig config = new ListConfig();
							if ( bExist ) {
								String listDataJSON 			= readListDataFromFile( null );
								if( !TextUtils.isEmpty(listDataJSON) ){
									try {
										JSONObject listDataObj 			= new JSONObject( listDataJSON );
										config.data						= listDataObj.optString( config.FieldData, "" );
										isCacheFile = true;
									} catch (JSONException e) {
										SSLog.d(TAG, e.toString());
									}
								}
							}

							// Both start as the cached list, or as empty data, so a first download
							// diffs against an empty prevListData.
							mPrevListConfig = config;
							mLatestListConfig = config;

							if( bExist && isCacheFile ){
								// When the last recorded list path differs from the current one,
								// that older file becomes prevListData, so the listener sees what
								// changed between list versions.
								final String prevListDataFilePath = getLatestListDataFile();
								if ( prevListDataFilePath.length() > 0
										&& !prevListDataFilePath.equalsIgnoreCase(mLatestVerConfig.listDataLocalPath) ) {
									config = new ListConfig();
									String listDataJSON = readListDataFromLocalFile( prevListDataFilePath );
									if(!TextUtils.isEmpty(listDataJSON)){
										try {
											JSONObject listDataObj 			= new JSONObject( listDataJSON );
											config.data						= listDataObj.optString( config.FieldData, "" );
											mPrevListConfig = config;
										} catch (JSONException e) {
											SSLog.d(TAG, e.toString());
										}
									}
								}

								// Records the current path for the next run's comparison.
								setLatestListDataFile( mLatestVerConfig.listDataLocalPath );
								commandDispatcher(PatchState.StateDiffList);
							} else if ( !TextUtils.isEmpty(mLatestVerConfig.listDataUrl) ) {
								final LiteFileDownloadManager dm = new LiteFileDownloadManager(mLatestVerConfig.listDataUrl);

								// auto retry.
								dm.setRetryCount(3);
								dm.setOnDownloadCompleteListener(new OnDownloadCompleteListener() {

									@Override
									public void onComplete(int status, Boolean isDownloaded, Boolean hasTimeout) {

										if ( hasTimeout == true || isDownloaded == false ) {
											commandDispatcher(PatchState.StateEnd);
										}
										else {

											if (isDownloaded == true && status == HttpURLConnection.HTTP_OK) {

												ListConfig config = new ListConfig();
												// A leading BOM is stripped from the downloaded
												// bytes before parsing.
												String listDataJSON	= readListDataFromFile( dm.getHttpByte() );

												boolean isSuccess = true;
												try {
													JSONObject listDataObj	= new JSONObject( listDataJSON );
													config.data				= listDataObj.optString( config.FieldData, "" );
												} catch (JSONException e) {
													SSLog.d(TAG, e.toString());
													isSuccess = false;
												}

												if ( isSuccess == false ) {
													Log.d(TAG, "Update files are not found.");
													commandDispatcher(PatchState.StateEnd);
												}
												else if ( config.data.isEmpty() == false ) {
													// Non-empty data is recorded, kept and written to
													// the list path before diffing; empty data ends the
													// run without touching the cached list.
													setLatestListDataFile( mLatestVerConfig.listDataLocalPath );

													mLatestListConfig = config;

													SSFileHelper.writeTextToFile( SSFileHelper.getPrivateLocalFile(mLatestVerConfig.listDataLocalPath), listDataJSON);
													commandDispatcher(PatchState.StateDiffList);
												}
												else {
													commandDispatcher(PatchState.StateEnd);
												}
											}
										}
									}
								});
								dm.execute( SSNetworkThreadExecutor.inst(), new Long[0] );
							} else {
								// With no list URL the diff runs on whatever cached or empty data
								// was loaded.
								commandDispatcher(PatchState.StateDiffList);
							}
						}
					}
				}
			});
			break;
		}

		case StateDiffList: {
			mHandler.post(new Runnable() {

				@Override
				public void run() {

					// Resets the per-run list so listeners always start from an empty one.
					mDownloadList.downloadCnt = 0;
					mDownloadList.list.clear();
					mDownloadList.listDelete.clear();

					// In mUnityMode the matching listener gets both list strings and nothing is
					// dispatched afterwards; event images are not queued on this path.
					if ( mUnityMode ) {
						if ( mCheckToBeUpdatedFileUnityListener != null ) {
							{
								// change stage to data diffing...
								if ( mUpdateDialog != null && mSplashWindowType == SplashWindowType.ProgressBarType )
									mUpdateDialog.setProgress( mSplashWindowType == SplashWindowType.ProgressBarType ? 1 : 0 );
							}

							mCheckToBeUpdatedFileUnityListener.onCheck( mLatestListConfig.data, mPrevListConfig.data);
						}
					}
					else {
						// The deferred listener path also stops here;
						// resumeOnCheckToBeUpdatedFileByGLThread continues it.
						if ( mCheckToBeUpdatedFileByGLThreadListener != null ) {
							{
								// change stage to data diffing...
								if ( mUpdateDialog != null && mSplashWindowType == SplashWindowType.ProgressBarType ) {
									mUpdateDialog.setProgress( mSplashWindowType == SplashWindowType.ProgressBarType ? 1 : 0 );
								}
							}

							mCheckToBeUpdatedFileByGLThreadListener.onCheck(mLatestListConfig.data, mPrevListConfig.data, mDownloadList);
						}
						else {
							// Without a synchronous listener the run still queues event images and
							// downloads them.
							if ( mCheckToBeUpdatedFileListener != null &&
									mLatestListConfig != null &&
									mPrevListConfig != null )
							{
								SSLog.d(TAG, "mLatestListConfig != null && mPrevListConfig != null");
								{
									// change stage to data diffing...
									if ( mUpdateDialog != null && mSplashWindowType == SplashWindowType.ProgressBarType ) {
										mUpdateDialog.setProgress( mSplashWindowType == SplashWindowType.ProgressBarType ? 1 : 0 );
									}
								}

								mCheckToBeUpdatedFileListener.onCheck(mLatestListConfig.data, mPrevListConfig.data, mDownloadList);
							}

							// check and add event image.
							if ( mLatestVerConfig != null && mLatestVerConfig.eventList != null ) {
								for ( Event event : mLatestVerConfig.eventList ) {
									if ( event.dialog.type == EventDialogType.Image ) {
										if ( event.dialog.imageUrl != null
												&& event.dialog.imageLocalPath != null
												&& event.dialog.imageChecksum != null )
										{
											mDownloadList.addDownloadElement( event.dialog.imageUrl, event.dialog.imageChecksum, event.dialog.imageLocalPath, true );
										}
									}
								}
							}

							commandDispatcher(PatchState.StateCheckFileAndDownload);
						}
					}
				}
			});

			break;
		}

		case StateCheckFileAndDownload: {
			mHandler.post(new Runnable() {

				@Override
				public void run() {

					SSLog.d(TAG, String.format(Locale.US, "download list cnt(%d)", mDownloadList.list.size()));

					// first, remove old file.
					// just removes
					for ( String removeFilePath : mDownloadList.listDelete ) {
						SSLog.d(TAG, String.format("remove file(%s)", removeFilePath));
						// Deletions happen before any download, so a path that is both removed and
						// listed is deleted and then fetched again.
						File oldFile = SSFileHelper.getPrivateLocalFile( removeFilePath );
						oldFile.delete();
					}

					changeProgressBarStatus( 0, mDownloadList.list.size() );

					if ( mDownloadStatusListener != null ) {
						mDownloadStatusListener.onDownloadStatus(0, mDownloadList.list.size());
					}

					// The boost executor is created per run, only on API 14 and later; older
					// devices use the shared network executor.
					final boolean boostMode = mBoostDownloadMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
					final ThreadPoolExecutor defExecutor = boostMode ? new SSThreadExecutor() : SSNetworkThreadExecutor.inst();

					// Files whose local MD5 already matches are counted as done without a request;
					// files that differ are deleted first when deleteLocalFileIfInvalid is set.
					for ( final DownloadElement finalDE : mDownloadList.list ) {


						// If already cached file ( a file with same file name and hash ), skip download
						boolean needDownload = true;
						File downloadFilePath = SSFileHelper.getPrivateLocalFile( finalDE.localPath );
						String md5 = SSFileHelper.getMD5( downloadFilePath );
						if ( !TextUtils.isEmpty(md5) ) {
							if( md5.toLowerCase(Locale.US).equals( finalDE.hash.toLowerCase(Locale.US)) ) {
								SSLog.d(TAG, String.format("already downloaded(%s,%s,%s)", finalDE.url, finalDE.localPath, finalDE.hash));
								needDownload = false;
								mDownloadList.downloadCnt++;
								changeProgressBarStatus( mDownloadList.downloadCnt, mDownloadList.list.size() );

								if ( mDownloadStatusListener != null ) {
									mDownloadStatusListener.onDownloadStatus(mDownloadList.downloadCnt, mDownloadList.list.size());
								}
							}
							else {
								// in case of old file.
								if ( finalDE.deleteLocalFileIfInvalid ) {
									SSLog.d(TAG, String.format("old file. delete(%s,%s,%s)", finalDE.url, finalDE.localPath, finalDE.hash));
									downloadFilePath = SSFileHelper.getPrivateLocalFile( finalDE.localPath );
									downloadFilePath.delete();
								}
							}
						}

						if ( needDownload ){
							final LiteFileDownloadManager dm = new LiteFileDownloadManager(finalDE.url);
							dm.setOnDownloadCompleteListener(new OnDownloadCompleteListener() {

								@Override
								public void onComplete(int status, Boolean isDownloaded, Boolean hasTimeout) {

									SSLog.d(TAG, "Result: " + status + " " + isDownloaded + " " + hasTimeout + " "
											+ String.format("download file (%s,%s,%s)", finalDE.url, finalDE.localPath, finalDE.hash) );
									{
										// A downloaded file is kept only if its MD5 matches the
										// expected hash; otherwise it is deleted but still
										// counted, so a bad file does not keep the run from
										// reaching StateEnd.
										if (isDownloaded == true && status == HttpURLConnection.HTTP_OK) {
											File availableLocalFile = SSFileHelper.getPrivateLocalFile( finalDE.localPath );
											byte[] bytes = dm.getHttpByte();
											SSFileHelper.writeBytesToFile(availableLocalFile, bytes);

											String availableMD5 =  SSFileHelper.getMD5( availableLocalFile );
											if ( availableMD5 == null || !availableMD5.equalsIgnoreCase( finalDE.hash ) ) {
												SSLog.d(TAG, String.format("download file but old. delete it (%s,%s,%s)", finalDE.url, finalDE.localPath, finalDE.hash));
												availableLocalFile.delete();
											}
										}
									}

									// Every completion, success or not, advances the count, and
									// the one that reaches the total ends the run.
									mDownloadList.downloadCnt++;
									changeProgressBarStatus( mDownloadList.downloadCnt, mDownloadList.list.size() );

									if ( mDownloadStatusListener != null ) {
										mDownloadStatusListener.onDownloadStatus(mDownloadList.downloadCnt, mDownloadList.list.size());
									}
									if ( mDownloadList.downloadCnt >= mDownloadList.list.size() ) {
										// Shutting down the per-run executor is posted to the main
										// thread instead of being done inside this callback.
										mHandler.post( new Runnable() {
											@Override
											public void run() {
												if ( boostMode ) {
													defExecutor.shutdown();
												}
											}
										});
										SSLog.d(TAG, "download finish");
										commandDispatcher(PatchState.StateEnd);
									}
								}
							});
							dm.execute( defExecutor, new Long[0] );
						}
					}
					// Covers runs where nothing needed downloading, including an empty list: 0 of
					// 0 ends immediately.
					if ( mDownloadList.downloadCnt >= mDownloadList.list.size() ) {
						SSLog.d(TAG, "download finish");
						commandDispatcher(PatchState.StateEnd);
					}
				}
			});

			break;
		}

		case StateEnd:
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					////////////// LATEST VALUES //////////////
					if ( mLatestVerConfig == null ) {
						// get latest version info
						String versionInfoJSON = null;
						// Fallback when the version step failed: reuse the cached version file.
						File versionFileLocal = SSFileHelper.getPrivateLocalFile( VersionConfigLocalFileName );
						versionInfoJSON = SSFileHelper.readTextFromFile( versionFileLocal );
						if(!TextUtils.isEmpty(versionInfoJSON)) {
							mLatestVerConfig = getVersionInfoFromJSon(versionInfoJSON);
						}
					}

					// get latest list data info
					if ( mLatestVerConfig != null && mLatestListConfig == null ) {

						// Reached only when the list step never set a config; loads the list from
						// its cached path, leaving data empty when the file has nothing.
						mLatestListConfig = new ListConfig();
						String listDataJSONData = SSFileHelper.readTextFromFile( SSFileHelper.getPrivateLocalFile(mLatestVerConfig.listDataLocalPath) );
						if(!TextUtils.isEmpty(listDataJSONData)) {

							try {
								JSONObject listDataObj = new JSONObject( listDataJSONData );
								mLatestListConfig.data	= listDataObj.optString( mLatestListConfig.FieldData, "" );
							}
							catch (JSONException e) {
								SSLog.d(TAG, e.toString());
							}
						}
					}

					if ( mUpdateDialog != null ) {
						try {
						mUpdateDialog.dismiss();
						} catch (Exception e) {
							SSLog.e(TAG, "", e);
						}
						mUpdateDialog = null;
					}

					// With no version config, or with a list URL but no list config, start-up
					// stops unless mStartableWithoutVersionInfo is set: the user may retry the
					// whole patch or exit the process.
					if ( ! mStartableWithoutVersionInfo
							&& ( mLatestVerConfig == null
							|| ( !TextUtils.isEmpty(mLatestVerConfig.listDataUrl) && mLatestListConfig == null )) )
					{
						Builder dlgBuilder = new AlertDialog.Builder( mParentActivity );
						dlgBuilder.setMessage(R.string.sspatcher_fatal_failed_to_connect_to_server);
						dlgBuilder.setTitle(R.string.sspatcher_fatal_dlg_title);
						dlgBuilder.setPositiveButton(R.string.sspatcher_dlg_retry, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								SSPatcher.this.startPatch();
							}
						});
						dlgBuilder.setNegativeButton(R.string.sspatcher_dlg_exit, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								requestKillProcess(mParentActivity);
							}
						});
						dlgBuilder.setOnCancelListener(new OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								requestKillProcess(mParentActivity);
							}
						});

						//// log event
						{
							SSWebLog.inst().addEventLog(
									"patcher_error", "msg", "first_connection_failed");
						}

						dlgBuilder.show();
					}
					else {
						// When start-up is allowed without version info and none was found,
						// nothing further runs, including the completion listener.
						if ( mLatestVerConfig != null ) {

							{
								// log event
								boolean isPaidUser = SSAppProperty.isPaidUser( mApplication );
								SSWebLog.inst().addEventLog("start_app", "pu", isPaidUser ? "y" : "n");
								SSWebLog.inst().sendUBID();
								SSWebLog.inst().setActionLogCntPerOnce(1);
							}


							// proceed false means the forced-update dialog is showing, so the
							// completion listener is withheld.
							boolean proceed = true;
							if ( mProcessDefaultOnPatchComplete ) {
								proceed = processDefaultOnPatchComplete( mParentActivity );
							}
							if ( mPatchCompleteListener != null ) {
								if ( proceed ) {
									mPatchCompleteListener.onComplete();
								}
							}
						}
					}
				}
			});

			break;

		default:
			break;
		}

		mCurrState = cmd;
	}

	/**
	 * Compares the installed version with the config's latest. A forced update, or missing list
	 * data, shows a notice whose dismissal kills the process and returns false; an optional update
	 * shows a notice with cancel and returns true; otherwise it returns true.
	 */
	public boolean processDefaultOnPatchComplete( final Activity curActivity ) {

		if( mLatestVerConfig != null ){
			String localAppVersionString = "0.0";

			try {
				PackageInfo info = mApplication.getPackageManager().getPackageInfo( mApplication.getPackageName(), 0 );
				localAppVersionString = info.versionName;
			} catch (Exception e) {
			}

			// version names with several dots fall back to the value parsed in setConfigWithVariant
			double localAppVersion;
			try {
				localAppVersion = Double.valueOf(localAppVersionString);
			} catch (Exception e) {
				localAppVersion = mLocalAppVersion;
			}
			// Same ×1000 integer comparison as StateDownloadVersion, so 1.5 against 2.0 becomes
			// 1500 against 2000.
			int localAppVerX1000 = (int)( localAppVersion * 1000 );
			int latestVerX1000 = (int)( mLatestVerConfig.appInfoVer * 1000 );

			if ( localAppVerX1000 < latestVerX1000 ) {
				if ( mLatestVerConfig.appInfoforceUpdate
						|| ( ! TextUtils.isEmpty(mLatestVerConfig.listDataUrl ) && mLatestListConfig == null )) {
					Builder dlgBuilder = new AlertDialog.Builder(curActivity)
					.setTitle(R.string.sspatcher_notice_dlg_title)
					.setMessage(mLatestVerConfig.appInfoNotice)
					.setPositiveButton(R.string.sspatcher_dlg_update, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							{
								SSWebLog.inst().addEventLog("patcher_update", "button", "ok");
							}

							moveToAppStore();
						}
					})
					.setCancelable(true)
					.setOnCancelListener(new OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							SSWebLog.inst().addEventLog("patcher_update", "button", "cancel");
						}
					});

					final Dialog dlg = dlgBuilder.create();
					// Any dismissal, including the one after the update button opens the store,
					// ends the process.
					dlg.setOnDismissListener(new android.content.DialogInterface.OnDismissListener(){
						@Override
						public void onDismiss(DialogInterface dialog) {
							requestKillProcess(curActivity);
						}
					});
					dlg.show();
					shownPopup = true;
					return false;
				}
				else if( mLatestVerConfig.appInfoforceUpdate == false ) {
					Builder dlgBuilder = new AlertDialog.Builder(curActivity)
					.setTitle(R.string.sspatcher_notice_dlg_title)
					.setMessage(mLatestVerConfig.appInfoNotice)
					.setPositiveButton(R.string.sspatcher_dlg_update, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							{
								SSWebLog.inst().addEventLog("patcher_update", "button", "ok");
							}

							moveToAppStore();
						}
					})
					.setNegativeButton(R.string.sspatcher_dlg_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							{
								SSWebLog.inst().addEventLog("patcher_update", "button", "cancel");
							}
						}
					})
					.setCancelable(true);

					final Dialog dlg = dlgBuilder.create();
					dlg.show();
					shownPopup = false;
				}
			}
		}

		return true;
	}

	/**
	 * Sends the parent activity's task to the back, finishes it, then kills this process.
	 */
	public void requestKillProcess( Context c ){

		Activity activity = mParentActivity;
		if ( activity != null ) {
			activity.moveTaskToBack(true);
			activity.finish();
			mParentActivity = null;
		}
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Opens this app's store page, by package name for four market ids and by mAppStoreId for the
	 * rest; logs an event when no market matches or the launch fails.
	 */
	public void moveToAppStore() {

		boolean ret = false;
		String appID = mApplication.getPackageName();
		int marketId = SSMarket.findMarketFromCMSID(mCmsId);
		if ( marketId != SSMarket.NONE ) {

			// markets 2 to 5 are opened by package name, the rest by app store id
			if (marketId != SSMarket.MARKET_NAVER && marketId != SSMarket.MARKET_GOOGLEPLAY
					&& marketId != SSMarket.MARKET_SAMSUNG && marketId != SSMarket.MARKET_AMAZON) {
				ret = SSMarket.launchMarket(mApplication, marketId, mAppStoreId, true, false);
			}
			else {
				ret = SSMarket.launchMarket(mApplication, marketId, appID, true, false);
			}
		}
		else {
			Log.e(TAG, "moveToAppStore findMarketFromCMSID return NONE");
		}

		if ( ret == false ) {
			SSWebLog.inst().addEventLog("patcher_error", "msg", "update_method_unsupported");

		}
	}

	/**
	 * Entry point; returns without doing anything until setApplication has run and a version URL
	 * is set. Resets per-run state, then starts at StateBegin.
	 */
	public void startPatch () {
		if (null == mApplication) {
			SSLog.d(TAG, "application not set");
			return;
		}
		if (null == mVersionUrl) {
			SSLog.d(TAG, "url not set");
			return;
		}
		if (SSTestMode.isActivated(mApplication)) {
			Toast.makeText(mApplication, "TestMode Activated", Toast.LENGTH_SHORT).show();
		}
		shownPopup = false;
		// A fresh list each run; StateDiffList depends on it being present.
		mDownloadList = new DownloadList();
		mPatchStartTime = System.currentTimeMillis();
		initFirstLaunchedTimeMillis();
		commandDispatcher(PatchState.StateBegin);
	}

	/**
	 * Records the first launch only once; if the "flag_skipped_first_check_event" preference
	 * exists at that moment, the stored time is moved back 24 hours (86,400,000 ms), which already
	 * clears the six-hour kids hold-back.
	 */
	private void initFirstLaunchedTimeMillis() {
		SharedPreferences prefs = getSharedPreferences();
		if ( ! prefs.contains(PrefKey_FirstLaunchedTimeMillis) ) { // first launch
			mFirstLaunchedTimeMillis = System.currentTimeMillis();
			if (prefs.contains("flag_skipped_first_check_event")) {
				mFirstLaunchedTimeMillis -= 24 * 60 * 60 * 1000;
			}
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong(PrefKey_FirstLaunchedTimeMillis, mFirstLaunchedTimeMillis);
			editor.apply();
		}
		else {
			mFirstLaunchedTimeMillis = prefs.getLong(PrefKey_FirstLaunchedTimeMillis, System.currentTimeMillis());
		}
	}

	/**
	 * Empty string when no list path has been recorded yet.
	 */
	private String getLatestListDataFile() {
		return getSharedPreferences().getString(PrefKey_LatestListDataFile, "");
	}

	private void setLatestListDataFile(String filePath) {
		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PrefKey_LatestListDataFile, filePath);
		editor.apply();
	}

	// change stage to downloading images. enable progress update.
	private void changeProgressBarStatus( int cnt, int total ) {
		// Only the progress-bar splash shows counts; for example 3 of 10 sets max 10 and progress
		// 3.
		if ( mUpdateDialog != null && mSplashWindowType == SplashWindowType.ProgressBarType ) {
			mUpdateDialog.setMessage(mApplication.getString(R.string.sspatcher_patcher_updating_now));
			mUpdateDialog.setMax( total );
			mUpdateDialog.setProgress( cnt );
		}
	}

	/**
	 * Fills in configs from cached files when the patch has not provided them, for callers that
	 * need list data without a finished run; an existing but empty list config is reloaded as
	 * well.
	 */
	public void loadLastestVerConfigsAndListConfigForSafe() {

		if ( mLatestVerConfig == null ){
			File versionFileLocal = SSFileHelper.getPrivateLocalFile( VersionConfigLocalFileName );

			String jsonstr = SSFileHelper.readTextFromFile(versionFileLocal);

			if(!TextUtils.isEmpty(jsonstr)) {
				mLatestVerConfig = getVersionInfoFromJSon( jsonstr );
			}
		}

		if( mLatestVerConfig != null && 
				(mLatestListConfig == null || TextUtils.isEmpty(mLatestListConfig.data)) ){
			mLatestListConfig = new ListConfig();
			String jsonstr = SSFileHelper.readTextFromFile(SSFileHelper.getPrivateLocalFile(mLatestVerConfig.listDataLocalPath));
			if(!TextUtils.isEmpty(jsonstr)) {
				try {
					JSONObject listDataObj 				= new JSONObject( jsonstr );
					mLatestListConfig.data				= listDataObj.optString( ListConfig.FieldData, "" );
				} catch (JSONException e) {
					SSLog.d(TAG, e.toString());
				}
			}
		}
	}

	/**
	 * True when version.json parses and the list file it names contains text.
	 */
	public boolean hasLatestDownloadedVersionConfigAndListData(){

		boolean bRet = false;
		String jsonstr = SSFileHelper.readTextFromFile(SSFileHelper.getPrivateLocalFile( VersionConfigLocalFileName ));
		if(!TextUtils.isEmpty(jsonstr)) {

			VersionConfig verConfig = getVersionInfoFromJSon( jsonstr );
			if( verConfig != null ){
				String listdata = SSFileHelper.readTextFromFile(SSFileHelper.getPrivateLocalFile( verConfig.listDataLocalPath ));
				if( !TextUtils.isEmpty( listdata ) ){
					bRet = true;
				}
			}
		}

		return bRet;
	}

	/**
	 * Writes the given version and list text only when no usable cached pair exists; the version
	 * text must parse, since its listdata.localpath names the file the list is written to.
	 */
	public void writeVersionConfigAndListDataForFirstWithoutNetwork( String version, String list ){

		if( hasLatestDownloadedVersionConfigAndListData() == false ){
			File versionFileLocal = SSFileHelper.getPrivateLocalFile( VersionConfigLocalFileName );
			SSFileHelper.writeTextToFile(versionFileLocal, version);

			VersionConfig verConfig = getVersionInfoFromJSon( version );
			SSFileHelper.writeTextToFile( SSFileHelper.getPrivateLocalFile(verConfig.listDataLocalPath), list);
		}
	}

	public void setBoostDownloadMode( boolean useBoostMode ) {
		mBoostDownloadMode = useBoostMode;
	}

	public void setOnCheckToBeUpdatedFileUnityListener( OnCheckToBeUpdatedFileUnityListener listener ) {
		mCheckToBeUpdatedFileUnityListener = listener;
	}

	// set unity mode, disables the download manager.
	public void setUnityMode( boolean mode ) {
		mUnityMode = mode;
	}

	public DownloadList getDownloadList() {
		return mDownloadList;
	}

	/**
	 * Private preferences file named by TAG, holding the recorded list path and the first-launch
	 * time.
	 */
	private SharedPreferences getSharedPreferences() {
		return mApplication.getSharedPreferences(TAG, Context.MODE_PRIVATE);
	}

	/**
	 * Opens a readable or writable handle on each call; callers close it after use.
	 */
	SQLiteDatabase getSSPatcherDB( boolean readOnly ) {
		if ( readOnly ) {
			return mDB.getReadableDatabase();
		}
		return mDB.getWritableDatabase();
	}

	public enum SplashWindowType {
		ProgressBarType,
		SpinType,
	}

	public enum NetworkMode {
		None,
		Airplane,
		Wifi,
		ThreeG,
	}

	/**
	 * Passed to OnCustomCheckEventListener; by default the built-in check runs, and if the checker
	 * skips it without setting a return value, checkEvents reports true.
	 */
	public static class CustomCheckEventParams {
		public Activity inActivity;
		public ViewGroup inRootLayout;

		public boolean outSkipSSPatcherEvent = false;
		public boolean outCheckEventReturnValueIfSkipped = true;
	}

	/**
	 * Work list filled by the diff listeners: files to fetch, paths to delete, and a completion
	 * counter that the download step advances.
	 */
	public class DownloadList {
		public int downloadCnt = 0;
		public ArrayList<DownloadElement> list;
		public ArrayList<String> listDelete;

		public HashSet<String> download_url_localpath_set;

		public DownloadList() {
			downloadCnt = 0;
			list = new ArrayList<DownloadElement>();
			listDelete = new ArrayList<String>();
			download_url_localpath_set = new HashSet<String>();
		}

		/**
		 * An empty localpath falls back to the URL; entries are deduplicated on the URL and path
		 * joined into one string.
		 */
		public void addDownloadElement(String url, String hash, String localpath, Boolean deleteLocalFileIfInvalid){
			if(TextUtils.isEmpty(localpath)) localpath = url;

			String str_check = url+localpath;
			if(download_url_localpath_set.contains(str_check)) return;
			download_url_localpath_set.add(str_check);

			DownloadElement de = new DownloadElement();
			de.url = url;
			de.hash = hash;
			de.localPath = localpath;
			de.deleteLocalFileIfInvalid = deleteLocalFileIfInvalid;
			list.add(de);
		}

		/**
		 * Paths are resolved in private storage and deleted before downloads start.
		 */
		public void addRemoveElement(String localPath){
			listDelete.add(localPath);
		}
	}

	public class DownloadElement {
		public String url 										= "";
		public String hash 										= "";
		public String localPath									= "";
		/**
		 * When true, a local file whose MD5 differs is deleted before it is downloaded again.
		 */
		public Boolean deleteLocalFileIfInvalid 				= true;
	}

	public static interface OnCustomCheckEventListener {
		public void onCustomCheckEvent( CustomCheckEventParams params );
	}

	/**
	 * ok is true only for the OK button or OK area; close buttons, cancel and back report false.
	 */
	public static interface OnEventPopupClosedListener {
		public void onClosed( boolean ok );
	}

	/**
	 * Reported as 0 of the total at the start and again each time a file is counted.
	 */
	public static interface OnDownloadStatusListener {
		public void onDownloadStatus( int currCount, int totalCount );
	}

	public interface OnCheckToBeUpdatedFileUnityListener {
		public boolean onCheck( String latestListData, String prevListData );
	}

	long getFirstLaunchedTimeMillis() {
		return mFirstLaunchedTimeMillis;
	}

	public boolean isKidsForFamilyMode() {
		return mIsKidsForFamilyMode;
	}

	/**
	 * 기본 값은 false.
	 * @param kidsForFamilyMode
	 */
	public void setKidsForFamilyMode(boolean kidsForFamilyMode) {
		mIsKidsForFamilyMode = kidsForFamilyMode;
	}
}
