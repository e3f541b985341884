/*
 * Holds the display and behaviour options of a single push message. parse fills the fields from a
 * Bundle: msg_id and msg come from bundle keys, default title and icons come from SSPush settings
 * or the app itself, and most options come from a JSON string under "sspush_json". When that JSON
 * is missing or malformed, parse returns false and falls back to a plain text notification titled
 * with the app name. Text that starts with the color header is rewritten by convertColorCodeTag.
 * create wraps raw values in a Bundle and runs parse, and convertToBundle writes the fields out
 * under snake_case keys.
 */
package kr.co.sysavan.sspush;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SSPushExtInfo {
	/**
	 * Prefix that marks a message, ticker or big message as holding "[rrggbb]text[-]" color tags.
	 */
	final static String COLOR_TEXT_HEADER = "#colortxt#";
	public final static String ASSET_IMG_URI_PREFIX = "file:///android_asset/";
	
	public String msg_id = "";
	public int badge_cnt = 0;
	public boolean wake_on = true;
	public boolean is_html = false;
	public int largeIconResId = 0;
	public int smallIconResId = 0;
	public int smallIconCircleColor = Color.WHITE;
	public String style = Style.txt;
	/**
	 * parse passes null as the fallback for img_url, so after a successful JSON parse without
	 * "img_url" this field is null rather than "def".
	 */
	public String img_url = Option.def;
	public String ticker = "";
	public String title = "";
	public String msg = "";
	public String bigTitle = "";
	public String bigMsg = "";
	public String sound = Option.sys;
	public String vibrate = Option.sys;
	public String vibratePatterns = "";
	public String light = Option.sys;
	public String uid = "";
	public boolean ignoreIfEqual = false;
	public String expiredDate = "";
	public String includeCountries = "";
	public String excludeCountries = "";
	public String meta = "";
	public String touchEvt = Option.def;
	public String touchEvtData = "";
	public String minimumAppVersion = "";
	public String campaign_id = "";
	public int max_show_cnt = 0;
	public String linkedPopupEventIdPrefix = "";
	
	public Bundle convertToBundle()
	{
		Bundle bd = new Bundle();
		
		bd.putString("msg_id", msg_id);
		bd.putInt("badge_cnt", badge_cnt);
		bd.putBoolean("wake_on", wake_on);
		bd.putInt("large_icon_resid", largeIconResId);
		bd.putInt("small_icon_resid", smallIconResId);
		bd.putInt("small_icon_color_value", smallIconCircleColor);
		bd.putString("style", style);
		bd.putString("img_url", img_url);
		bd.putString("ticker", ticker);
		bd.putString("title", title);
		bd.putString("msg", msg);
		bd.putString("big_title", bigTitle);
		bd.putString("big_msg", bigMsg);
		bd.putString("sound", sound);
		bd.putString("vibrate", vibrate);
		bd.putString("vibrate_patterns", vibratePatterns);
		bd.putString("light", light);
		bd.putString("uid", uid);
		bd.putBoolean("ignore_if_equal", ignoreIfEqual);
		bd.putString("expired_date", expiredDate);
		bd.putString("include_countries", includeCountries);
		bd.putString("exclude_countries", excludeCountries);
		bd.putString("meta", meta);
		bd.putString("touch_evt", touchEvt);
		bd.putString("touch_evt_data", touchEvtData);
		bd.putString("minimum_appversion", minimumAppVersion);
		bd.putString("campaign_id", campaign_id);
		bd.putInt("max_show_cnt", max_show_cnt);
		bd.putString("linked_popup_event_id_prefix", linkedPopupEventIdPrefix);
		
		return bd;
	}
	
	/**
	 * The keys match the ones parse reads, so extraJson must be the JSON options string; a null
	 * extraJson makes parse take its plain text fallback.
	 */
	public static SSPushExtInfo create(Context ctx, String msgId, String title, String message, String extraJson) {
		SSPushExtInfo extInfo = new SSPushExtInfo();
		Bundle data = new Bundle();
		data.putString("msg_id", msgId);
		data.putString("title", title);
		data.putString("msg", message);
		data.putString("sspush_json", extraJson);
		extInfo.parse(ctx, data);
		return extInfo;
	}
	
	public boolean parse(Context ctx, Bundle data)
	{
		boolean ret = true;
		final PackageManager pm = ctx.getPackageManager();
		// Missing keys are turned into "" so later startsWith and trim calls cannot fail on null.
		msg_id = data.getString("msg_id");
		if(msg_id == null) msg_id = "";
		msg = data.getString("msg");
		if(msg == null) msg = "";

		final String defaultTitle = SSPush.getAppName(ctx);
		// An empty SSPush app name falls back to the application label; the result is the default
		// title.
		final String appName = (TextUtils.isEmpty(defaultTitle) ? (String)pm.getApplicationLabel(ctx.getApplicationInfo()) : defaultTitle);
		int iconResId = SSPush.getIconResVal(ctx);
		// A stored icon value of 0 or -1 counts as unset, and the app's own icon is used instead.
		largeIconResId = (iconResId == -1 || iconResId == 0) ? ctx.getApplicationInfo().icon : iconResId;
		smallIconResId = SSPush.getSmallIconResVal(ctx);
		smallIconCircleColor = SSPush.getIconCircleColorVal(ctx);
		
		try {
			// A non-numeric "badge" string is ignored and badge_cnt keeps its previous value, 0 on
			// a fresh object.
			final String sBadgeCount = data.getString("badge");
			if(sBadgeCount != null && sBadgeCount.length() > 0) {
				badge_cnt = Integer.parseInt(sBadgeCount);
			}
		} catch(Exception e) { }
		
		// The bundle's wake_on only serves as the JSON default; without JSON the field keeps its
		// initial true.
		boolean wakeOn = data.getBoolean("wake_on", true);
		final String json = data.getString("sspush_json");
		if(json != null) {
			try {
				JSONObject item = new JSONObject(json);
				// A JSON badge_cnt overrides the bundle's "badge" value.
				badge_cnt = item.optInt("badge_cnt", badge_cnt);
				wake_on = item.optBoolean("wake_on", wakeOn);
				style = item.optString("style", Style.txt).trim();
				img_url = item.optString("img_url", null);
				// Order matters here: msg is set before ticker and big_msg default to it, and
				// title is set before big_title defaults to it. For example, JSON with only
				// {"msg":"Hi"} gives ticker "Hi", bigMsg "Hi" and title equal to the app name.
				title = item.optString("title", appName);
				msg = item.optString("msg", msg);
				ticker = item.optString("ticker", msg).trim();
				bigTitle = item.optString("big_title", title).trim();
				bigMsg = item.optString("big_msg", msg).trim();
				sound = item.optString("sound", Option.sys).trim();
				vibrate = item.optString("vibrate", Option.sys).trim();
				vibratePatterns = item.optString("vibrate_patterns", "").trim();
				light = item.optString("light", Option.sys).trim();
				uid = item.optString("uid", "").trim();
				ignoreIfEqual = item.optBoolean("ignore_if_equal", false);
				expiredDate = item.optString("expired_date", "").trim();
				includeCountries = item.optString("include_countries", "").trim();
				excludeCountries = item.optString("exclude_countries", "").trim();
				meta = item.optString("meta", "").trim();
				touchEvt = item.optString("touch_evt", Option.def);
				touchEvtData = item.optString("touch_evt_data", "");
				minimumAppVersion = item.optString("minimum_appversion", "");
				campaign_id = item.optString("campaign_id", "").trim();
				max_show_cnt = item.optInt("max_show_cnt", 0);
				linkedPopupEventIdPrefix = item.optString("linked_popup_event_id_prefix", "");
			} catch(JSONException e) {
				ret = false;
			}
		} else {
			ret = false;
		}
		
		// Conversion happens before the fallback, so in fallback mode ticker and bigMsg copy the
		// already converted msg.
		is_html = msg.startsWith(COLOR_TEXT_HEADER);
		if(is_html) msg = convertColorCodeTag(msg);
		if(ticker.startsWith(COLOR_TEXT_HEADER)) ticker = convertColorCodeTag(ticker);
		if(bigMsg.startsWith(COLOR_TEXT_HEADER)) bigMsg = convertColorCodeTag(bigMsg);
		
		// Plain text fallback for missing or broken JSON: the app name becomes the title and the
		// message fills every text slot.
		if(!ret) {
			style = Style.txt;
			title = appName;
			ticker = bigMsg = msg; 
			bigTitle = title;
		}
		
		// The title is trimmed here rather than when read, so the trim also covers the app name
		// used in fallback mode.
		title = title.trim();
		return ret;
	}
	
	// Turns "[rrggbb]text[-]" color tags into HTML font tags (or strips them before API 24).
	private String convertColorCodeTag(String msg)
	{
		// The header is removed first; tags are then handled from the last "[-]" backwards, so
		// each rewrite only changes text at or after ss and the earlier indices stay valid.
		msg = msg.substring(COLOR_TEXT_HEADER.length());
		int ss, se;
		int ee = msg.lastIndexOf("[-]");
		while(ee > -1) {
			se = msg.lastIndexOf(']', ee);
			ss = msg.lastIndexOf('[', se);
			// A tag counts only as '[' plus six characters plus ']'. For example, in "Hi
			// [ff0000]red[-]!" ee=14, se=10, ss=3 and se-ss=7. On N and later this becomes "Hi
			// <font color=#ff0000>red</font>!", and before N it becomes "Hi red!".
			if(ss > -1 && se > -1 && (se - ss) == 7) {
				StringBuilder sb = new StringBuilder();
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					sb.append(msg, 0, ss);
					sb.append("<font color=#");
					sb.append(msg, ss + 1, se);
					sb.append(">");
					sb.append(msg, se + 1, ee);
					sb.append("</font>");
					// The tail after "[-]" is copied only when text follows it.
					if(msg.length() > ee + 3) sb.append(msg, ee + 3, msg.length());
				} else {
					sb.append(msg, 0, ss);
					sb.append(msg, se + 1, ee);
					if(msg.length() > ee + 3) sb.append(msg, ee + 3, msg.length());
				}
				msg = sb.toString();
			}
			// The search goes on before ss. A "[-]" without a valid tag is left as it is, and
			// ss=-1 makes lastIndexOf return -1, which ends the loop.
			ee = msg.lastIndexOf("[-]", ss);
		}
		return msg;
	}
	
	/**
	 * Values accepted for the style field; parse falls back to txt when no JSON is present.
	 */
	public class Style {
		public final static String txt			= "txt";
		public final static String bigTxt		= "bigtxt";
		public final static String bigPic		= "bigpic";
	}
	/**
	 * Values shared by sound, vibrate, light, img_url and touchEvt, whose defaults are sys or def.
	 */
	public class Option {
		public final static String none			= "none"; 
		public final static String def			= "def";
		public final static String custom		= "custom";
		
		@Deprecated
		public final static String market		= "market";
		
		public final static String sys			= "sys"; 
		public final static String web			= "web"; 
		
		@Deprecated
		public final static String run_app		= "run_app"; 
	}
}
