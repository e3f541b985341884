/*
 * Schedules one-shot local notifications with AlarmManager and delivers them when the alarm
 * broadcast arrives. Each item is stored as JSON in a private SharedPreferences file, keyed by the
 * decimal string of its reqcode, and that reqcode is also the PendingIntent request code and the
 * intent action. registerLocalPush stores the item and sets the alarm. onReceive turns the action
 * back into a reqcode, reloads the item, forwards it to SSPushMsgHandler and deletes the entry.
 */
package kr.co.sysavan.sspush;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import kr.co.sysavan.sspatcher.SSLog;

import org.json.JSONException;
import org.json.JSONObject;

public class SSLocalPush extends BroadcastReceiver {
	/**
	 * Held by the public register, unregister and list methods so their preference reads and
	 * writes do not interleave.
	 */
	static final Object gSync = new Object();
	public static final String TAG = "SSLocalPush";
	public static final String PrefName = "localpushdb";
	public static final String INTENT_EXTRA_DATA_KEY = "localpushinfo";

	static void addToDb(Context context, SSLocalPushItem item) {
		if (item != null) {
			SharedPreferences pref = context.getSharedPreferences(PrefName, Context.MODE_PRIVATE);
			try {
				SharedPreferences.Editor edit = pref.edit();
				// The key is just the number, so reqcode 7 is stored under "7" and a later item
				// with the same reqcode overwrites it.
				edit.putString("" + item.reqcode, item.toJsonObject().toString());
				edit.commit();
			} catch (Exception e) {
				SSLog.e(TAG, "addToDb error", e);
			}
		}
	}

	static void removeFromDb(Context context, int reqcode) {
		SharedPreferences pref = context.getSharedPreferences(PrefName, Context.MODE_PRIVATE);
		try {
			SharedPreferences.Editor edit = pref.edit();
			edit.remove("" + reqcode);
			edit.commit();
		} catch (Exception e) {
			SSLog.e(TAG, "removeFromDb error", e);
		}		
	}
	
	static SSLocalPushItem getFromDb(Context context, int reqcode) {
		SharedPreferences pref = context.getSharedPreferences(PrefName, Context.MODE_PRIVATE);
		String itemJson = pref.getString("" + reqcode, null);
		if (itemJson != null) {
			try {
				return new SSLocalPushItem(new JSONObject(itemJson));
			} catch (Exception e) {
				SSLog.e(TAG, "getFromDb parsing error");
				// A stored entry that no longer parses is deleted, so later lookups return null
				// instead of failing again.
				removeFromDb(context, reqcode);
			}
		}
		return null;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		int reqcode = -1;
		String action = intent.getAction();
		try {
			// The action was set to the reqcode at registration; a non-numeric action leaves
			// reqcode at -1, which only matches an entry stored under "-1".
			reqcode = Integer.parseInt(action);
		} catch (Exception e) {
		}
		
		// The item is read from preferences rather than from the intent extra, so an alarm whose
		// entry was already removed delivers nothing.
		SSLocalPushItem item = getFromDb(context, reqcode);
		if (item != null) {
			Log.i(TAG, "onReceive " + item.toJsonObject().toString());
			
			// item 정보를 SSPush method 로 전송을 위한 추가 정보
			SSPushExtInfo extInfo = convertLocalPushItemToSSPushExtInfo(context, item);
			Bundle optExtra = new Bundle();
			optExtra.putString(INTENT_EXTRA_DATA_KEY, item.toJsonObject().toString());
			SSPushMsgHandler.handleMessage(context, extInfo, item.noti_id, optExtra, "localpush");
		}
		else
			Log.i(TAG, "onReceive item = null");
		
		// Runs whether or not an item was found, so the entry is gone once its alarm has fired.
		removeFromDb(context, reqcode);
	}
	
	private static SSPushExtInfo convertLocalPushItemToSSPushExtInfo(Context context, SSLocalPushItem item) {
		JSONObject extJson = new JSONObject();
		try {
			if (!TextUtils.isEmpty(item.pictureUri)) {
				String imgUrl = item.pictureUri;
				// An absolute path becomes a file URI, e.g. "/sdcard/a.png" becomes
				// "file:/sdcard/a.png"; values already in URI form pass unchanged.
				if (imgUrl.startsWith("/")) imgUrl = (new File(imgUrl)).toURI().toString();
				extJson.put("img_url", imgUrl);
			}
		} catch (JSONException e) {
			SSLog.e(TAG, "", e);
		}
		// The item's data field is not passed here; it reaches the handler through the optExtra
		// bundle built in onReceive.
		return SSPushExtInfo.create(context
				, ""
				, item.title
				, item.msg
				, extJson.toString());
	}
	
	public static ArrayList<SSLocalPushItem> getRegisteredLocalPushes(Context context) {
		ArrayList<SSLocalPushItem> ret = new ArrayList<SSLocalPushItem>();
		synchronized (gSync) {
			SharedPreferences pref = context.getSharedPreferences(PrefName, Context.MODE_PRIVATE);
			Map<String, ?> items = pref.getAll();
			for(Map.Entry<String, ?> item : items.entrySet()) {
				// Values are cast to String because addToDb writes them that way; entries that
				// fail to parse are logged and skipped but, unlike in getFromDb, not removed.
				String json = (String) item.getValue();
				try {
					ret.add(new SSLocalPushItem(new JSONObject(json)));
				} catch (Exception e) {
					SSLog.e(TAG, "Parsing error", e);
				}
			}
			return ret;
		}
	}
	
	@SuppressLint("NewApi")
	public static void registerLocalPush(Context context, SSLocalPushItem item) {
		synchronized (gSync) {
			int reqcode = item.reqcode;
			Intent intent = new Intent(context, SSLocalPush.class);
			intent.putExtra(INTENT_EXTRA_DATA_KEY, item.toJsonObject().toString());
			intent.setAction(""+reqcode);
			// FLAG_UPDATE_CURRENT reuses the existing PendingIntent for the same reqcode with the
			// new extras, so the alarm set below replaces the earlier one rather than adding a
			// second.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, reqcode,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			addToDb(context, item);
			AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// Below Android 6.0 plain set is used; from 6.0 setExactAndAllowWhileIdle lets the
			// alarm fire at firetime even in Doze idle.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                manager.set(AlarmManager.RTC_WAKEUP, item.firetime.getTimeInMillis(), pendingIntent);
            } else {
                manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, item.firetime.getTimeInMillis(), pendingIntent);
            }
		}
	}
	
	public static void registerLocalPush(Context context, int reqcode, Calendar firetime, String msg, String data
			, boolean silentMode) {
		registerLocalPush(context, new SSLocalPushItem(reqcode, firetime, msg, data, silentMode));
	}

	public static void registerLocalPush(Context context, int reqcode, Calendar firetime, String msg, String data) {
		registerLocalPush(context, reqcode, firetime, msg, data, false);
	}

	public static void unregisterLocalPush(Context context, int reqcode) {
		synchronized (gSync) {
			SSLocalPushItem item = getFromDb(context, reqcode);
			if (item != null) {
				// Rebuilds the registration intent with the same class, action and request code,
				// which is what PendingIntent matching compares, so cancel finds the scheduled
				// alarm without the extras.
				Intent intent = new Intent(context, SSLocalPush.class);
				intent.setAction(""+reqcode);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, reqcode,
						intent, 0);
				AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	
				manager.cancel(pendingIntent);
				removeFromDb(context, reqcode);
			}
		}
	}
}
