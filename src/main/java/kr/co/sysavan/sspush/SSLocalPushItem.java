/*
 * Holds one scheduled local notification and converts it to and from the JSON form that
 * SSLocalPush stores. firetime is written as a 14-digit yyyyMMddHHmmss string in GMT.
 */
package kr.co.sysavan.sspush;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import kr.co.sysavan.sspatcher.SSLog;

import org.json.JSONObject;

public class SSLocalPushItem
{
	public static final String TAG = "SSLocalPushItem";
	/**
	 * Shared by all instances; each constructor sets its zone to GMT, so stored times do not
	 * depend on the device time zone.
	 */
	public static final SimpleDateFormat DateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US); 
	public static final String DateFormatPattern = "yyyyMMddHHmmss"; 
	
	public int reqcode = 0;
	public Calendar firetime = null;
	public String msg = "";
	public String data = "";
	public String pictureUri = "";
	public String title = "";
	public boolean silentMode = false;
	public int noti_id = 0;
	
	public SSLocalPushItem(int reqcode, Calendar firetime, String msg, String data
			, boolean silentMode, String title) {
		DateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		this.reqcode = reqcode;
		this.firetime = firetime;
		this.msg = msg;
		this.data = data;
		this.silentMode = silentMode;
		this.title = title;
	}
	
	public SSLocalPushItem(JSONObject jobj) {
		try {
			DateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			// reqcode and firetime are required, and getInt and getString throw when they are
			// missing; the other fields fall back to defaults.
			this.reqcode = jobj.getInt("reqcode");
			firetime = Calendar.getInstance();
			firetime.setTime(DateFormat.parse(jobj.getString("firetime")));
			this.msg = jobj.optString("msg", "");
			this.data = jobj.optString("data", "");
			this.pictureUri = jobj.optString("picturepath", "");
			this.silentMode = jobj.optBoolean("silentmode", false);
			this.noti_id = jobj.optInt("noti_id", 0);
			// A missing title is read as null, not as the empty string.
			this.title = jobj.optString("title", null);
		} catch (Exception e) {
			SSLog.e(TAG, "", e);
			// Any failure is rethrown as IllegalArgumentException, which getFromDb catches so it
			// can delete the bad entry.
			throw new IllegalArgumentException(e);
		}
	}

	public SSLocalPushItem(int reqcode, Calendar firetime, String msg, String data
			, boolean silentMode) {
		this(reqcode, firetime, msg, data, silentMode, "");
	}

	public SSLocalPushItem(int reqcode, Calendar firetime, String msg, String data
			, String picturePath, boolean silentMode
			) {
		// This overload leaves title null.
		this(reqcode, firetime, msg, data, silentMode, null);
		this.pictureUri = picturePath;
	}

	public SSLocalPushItem(int reqcode, Calendar firetime, String msg, String data
			, String picturePath, boolean silentMode, String title
			) {
		this(reqcode, firetime, msg, data, silentMode, title);
		this.pictureUri = picturePath;
	}

	public static String picUriFromAsset(String assetPath) {
		if (assetPath.startsWith("/")) assetPath = assetPath.substring(1);
		return "file:///android_asset/" + assetPath;
	}
	
	public static String picUriFromFile(File file) {
		return file.toURI().toString();
	}
	
	public JSONObject toJsonObject() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("reqcode", reqcode);
			obj.put("firetime", DateFormat.format(firetime.getTime()));
			obj.put("msg", msg);
			obj.put("data", data);
			// The picture goes under "picturepath", the key the JSON constructor reads back into
			// pictureUri.
			obj.put("picturepath", pictureUri);
			obj.put("silentmode", silentMode);
			obj.put("noti_id", noti_id);
			// org.json drops a key that is put with a null value, so a null title is left out and
			// reads back as null.
			obj.put("title", title);
		} catch (Exception e) {
		}
		return obj;
	}

}
