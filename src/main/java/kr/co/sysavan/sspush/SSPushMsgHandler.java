/*
 * Turns incoming push payloads into Android notifications. onMessage and the handleMessage
 * overloads all funnel into onMessageDetail, which runs filters in this order: paused state,
 * repeated msg_id, campaign show count, minimum app version, expiry, country, repeated uid. It
 * then builds the notification's icons, text and tap intent and picks a big-text or big-picture
 * style. nofifyPush posts the notification, sets the badge and briefly wakes the screen. Shared
 * state lives in SSPushPref under "msg_id", and in the SSInterProcessDataProvider key
 * "sspush_history_log", which other app processes can also read.
 */
package kr.co.sysavan.sspush;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationCompat.BigPictureStyle;
import androidx.core.app.NotificationCompat.BigTextStyle;
import androidx.core.app.NotificationCompat.Style;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;

import kr.co.sysavan.sspatcher.LiteFileDownloadManager;
import kr.co.sysavan.sspatcher.SSActivityLifeCycleObserver;
import kr.co.sysavan.sspatcher.SSAppProperty;
import kr.co.sysavan.sspatcher.SSAsyncTask;
import kr.co.sysavan.sspatcher.SSFileHelper;
import kr.co.sysavan.sspatcher.SSInterProcessDataProvider;
import kr.co.sysavan.sspatcher.SSInterProcessDataProvider.QueryResultItem;
import kr.co.sysavan.sspatcher.SSLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class SSPushMsgHandler {

	/**
	 * Longest suffix after the final dot that getExtension accepts as an extension, such as "jpeg"
	 * (4 characters).
	 */
	private static final int MAX_EXTENSION_LENGTH = 4;
	static final String TAG = SSPush.TAG;

	/**
	 * Copies each key recursively, so a nested JSONObject becomes a nested Bundle. Long, Integer,
	 * Float and Double keep their types, and every other value is stored through String.valueOf: a
	 * Boolean becomes "true" or "false", and a JSONArray becomes its JSON text. If an exception
	 * occurs partway, it is logged and the keys copied so far are returned.
	 */
	private static Bundle convertJsonToBundle(JSONObject json) {
		Bundle bundle = new Bundle();
		try {
			for (Iterator<?> iter = json.keys(); iter.hasNext();) {
				String key = (String)iter.next();
				Object obj = json.get(key);
				if (obj instanceof JSONObject) {
					bundle.putBundle(key, convertJsonToBundle((JSONObject)obj));
				} else if (obj instanceof Long) {
					bundle.putLong(key, (Long)obj);
				} else if (obj instanceof Integer) {
					bundle.putInt(key, (Integer)obj);
				} else if (obj instanceof Float) {
					bundle.putFloat(key, (Float)obj);
				} else if (obj instanceof Double) {
					bundle.putDouble(key, (Double)obj);
				} else {
					bundle.putString(key, String.valueOf(obj));
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
		return bundle;
	}
	
	/**
	 * Returns an empty Bundle instead of throwing when jsonStr is not a valid JSON object, so
	 * callers never receive null.
	 */
	public static Bundle convertJsonStringToBundle(String jsonStr) {
		try {
			JSONObject json = new JSONObject(jsonStr);
			return convertJsonToBundle(json);
		} catch (Exception e) {
			Log.e(TAG, "", e);
			return new Bundle();
		}
	}
	
	/**
	 * Uses a random notification id, which may be negative. If it matches an id still on screen,
	 * NotificationManager.notify replaces that notification.
	 */
	public static void handleMessage(Context context, SSPushExtInfo pei, String pushSource) {
		int noti_id = new Random().nextInt();
		handleMessage(context, pei, noti_id, null, pushSource);
	}
	
	/**
	 * Passes straight through to onMessageDetail. It is kept as a separate entry point so callers
	 * can choose the notification id and add extras to the tap intent.
	 */
	public static void handleMessage(Context context, SSPushExtInfo pei, int noti_id, Bundle extraBundleForIntent, String pushSource) {
		onMessageDetail(context, pei, noti_id, extraBundleForIntent, pushSource);
	}
	
	/**
	 * Entry for a raw push bundle: it checks the pause flag, emptiness and a repeated msg_id, then
	 * parses the bundle into SSPushExtInfo and hands it to onMessageDetail.
	 */
	public static void onMessage(final Context context, Bundle bundle, String pushSource) {
	    if (SSPush.isPushNotiPaused(context)) {
            return;
        }
	    
		if (bundle == null || bundle.isEmpty()) {
			return;
		}

		// 동일한 메시지 중복 체크
		String msgId = bundle.getString("msg_id");
		// Only the single most recent msg_id is stored, so this check catches an immediate
		// redelivery but not an older message that comes back later.
		String lastReceivedMsgId = SSPushPref.getPref(context, "msg_id");
		if (!TextUtils.isEmpty(lastReceivedMsgId) && lastReceivedMsgId.equalsIgnoreCase(msgId)) {
			return;
		}
		SSPushPref.setPref(context, "msg_id", msgId);

		SSPushExtInfo pei = new SSPushExtInfo();
		pei.parse(context, bundle);

		onMessageDetail(context, pei, new Random().nextInt(), null, pushSource);
	}
	
	/**
	 * Each early return below drops the message silently. Only after every filter passes does it
	 * build the notification, either right away or, for an http image that is not cached, after a
	 * background download that posts the result back to SSPush.gMainHandler.
	 */
	public static void onMessageDetail(final Context context, SSPushExtInfo pei, int noti_id, Bundle extraBundleForIntent, String pushSource) {
		
		if (SSPush.isPushNotiPaused(context)) {
		    return;
		}
        
		if (pei == null) {
			return;
		}

		// 동일한 메시지 중복 체크
		final String lastReceivedMsgId = SSPushPref.getPref(context, "msg_id");
		if (!TextUtils.isEmpty(lastReceivedMsgId) && lastReceivedMsgId.equalsIgnoreCase(pei.msg_id)) {
			return;
		}
		// This is written before the filters below run, so a message that a later filter drops is
		// still recorded, and a redelivery of it stops at the check above.
		SSPushPref.setPref(context, "msg_id", pei.msg_id);
		
		// The show-count limit applies only when the message has both a campaign id and a positive
		// max_show_cnt. Note that the helper also appends the campaign id to the shared history as
		// it checks.
		if (!TextUtils.isEmpty(pei.campaign_id) && pei.max_show_cnt > 0) {
		    if (!_checkUnderMaxShowCountCondition(context, pei)) {
		        // max show count 에 도달하면 메시지 표시하지 않음
		        return;
		    }
		}
		
		if (!TextUtils.isEmpty(pei.minimumAppVersion)) {
		    String currentAppVersion = SSPushPref.getPref(context, "app_version");
		    float currentVersion = 0f;
		    float minimumVersion = 0f;
		    boolean isParsingSuccess = false;
		    try {
		        // Versions are compared as floats. For example, a minimum of "2.5" against a
		        // stored app_version of "2.4" gives 2.5 > 2.4, so the message is dropped. A
		        // missing or non-numeric value on either side skips the filter.
		        minimumVersion = Float.parseFloat(pei.minimumAppVersion);
                currentVersion = Float.parseFloat(currentAppVersion);
                isParsingSuccess = true;
		    } catch (Exception e) {
		        
		    }
		    
		    // 숫자로 파싱되지 않는 버전 명(베타 버전 등)은 필터 처리 하지 않는다.
		    if (isParsingSuccess) {
		        // 만약 최소 실행 버전이 현재보다 높다면 알림을 띄우지 않음.
		        if (minimumVersion > currentVersion) {
	                return;
	            }
		    }
		}

		boolean isStillAvailable = true;

		if (!TextUtils.isEmpty(pei.expiredDate)) {
			String expiredDateTimeStr = pei.expiredDate;
			// Pads a shorter expiry string with zeros on the right, so a "yyyyMMdd" value of 8
			// digits gets 6 zeros and means midnight at the start of that day. An expiry string
			// that cannot be parsed is ignored, and the message is kept.
			while (expiredDateTimeStr.length() < 14) {
				expiredDateTimeStr += "0";
			}
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
			try {
				Date date = format.parse(expiredDateTimeStr);
				Date now = new Date(System.currentTimeMillis());
				// The message counts as expired at the exact expiry instant, not only after it.
				// The date is read in the device's default time zone.
				if (now.compareTo(date) >= 0) {
					isStillAvailable = false;
				}
			} catch (ParseException e) {
			}
		}

		if (!isStillAvailable) {
			return;
		}

		boolean isTargetCountry = false;
		// The locale country code, such as "KR", is lowercased to "kr", and the list entries are
		// trimmed and compared ignoring case, so " KR" in either list still matches.
		String currentCounftryCode = Locale.getDefault().getCountry().toLowerCase(Locale.US);
		// An include list overrides any exclude list. When only an exclude list is given, every
		// country not on it passes. When neither list is given, every country passes.
		if (TextUtils.isEmpty(pei.includeCountries)) {
			if (!TextUtils.isEmpty(pei.excludeCountries)) {
				isTargetCountry = true;
				String arr[] = pei.excludeCountries.split(",");
				for (String val : arr) {
					if (val.trim().equalsIgnoreCase(currentCounftryCode)) {
						isTargetCountry = false;
						break;
					}
				}
			} else {
				isTargetCountry = true;
			}
		} else {
			String arr[] = pei.includeCountries.split(",");
			for (String val : arr) {
				if (val.trim().equalsIgnoreCase(currentCounftryCode)) {
					isTargetCountry = true;
					break;
				}
			}
		}

		if (!isTargetCountry) {
			return;
		}

		// When ignoreIfEqual is set, a uid already seen in this process or in any other process
		// suppresses the message. A match in this process's own history returns immediately
		// without rewriting the history.
		if (!TextUtils.isEmpty(pei.uid) && pei.ignoreIfEqual) {
			String currentUid = pei.uid.toLowerCase(Locale.US).trim();

			ArrayList<String> historyUidList = new ArrayList<String>();
			boolean isProceedValidation = true;
			
			// 현재 프로세스에서 접근
			try {
				// The list is stored as a JSON array of lowercase uid strings, and "[]" is the
				// default when nothing has been saved yet. A parse failure is logged, and the list
				// so far is kept.
				String historyUidListStr = SSInterProcessDataProvider.getSharedValue(context, "sspush_history_log", "[]");
				JSONArray arr = new JSONArray(historyUidListStr);
				for (int i  = 0; i < arr.length(); i++) {
					String itemUid = arr.getString(i).toLowerCase(Locale.US);
					if (currentUid.equals(itemUid)) {
						return;
					}
					historyUidList.add(itemUid);
				}
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
			
			if (isProceedValidation) {
				// 앱프로세스 사이에서 이루어지는 접근
				for (QueryResultItem item : SSInterProcessDataProvider.queryByKey(context, "sspush_history_log")) {
					// The outer loop checks the flag itself because the break below only leaves
					// the inner loop over one process's array.
					if (!isProceedValidation) break;
					try {
						JSONArray uidArr = new JSONArray(item.value);
						for (int i  = 0; i < uidArr.length(); i++) {
							String checkedUid = uidArr.getString(i).toLowerCase(Locale.US);
							if (currentUid.equals(checkedUid)) {
								isProceedValidation = false;
								break;
							}
						}
					} catch (Exception e) {
						Log.e(TAG, "", e);
					}
				}
			}
			// The current uid is appended even when another process already showed it, so this
			// process's history also records it.
			historyUidList.add(currentUid);
			
			// uid 히스토리 리스트는 20 개까지만 남겨둔다.
			while (historyUidList.size() > 20) {
				// Drops the oldest entries first. For example, 20 stored uids plus the new one
				// makes 21, and index 0 is removed, leaving 20.
				historyUidList.remove(0);
			}
			
			try {
				String updatedValue = new JSONArray(historyUidList).toString();
				SSInterProcessDataProvider.setSharedValue(context, "sspush_history_log", updatedValue);
			} catch (Exception e) {
				Log.e(TAG, "", e);
			} 
			 
			if (!isProceedValidation) {
				return;
			}
		}

		// The builder is final because the download callback below reuses it after this method has
		// returned.
		final String strId = context.getString(R.string.sspush_default_notification_channel_id);

		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, strId);

		
		boolean isUseLargeIconOnly = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// A resource id of -1 or 0 means no small icon was supplied, so the large icon is used
			// in both slots.
			if (pei.smallIconResId == -1 || pei.smallIconResId == 0) {
				isUseLargeIconOnly = true;
			}
			
			if (isUseLargeIconOnly) {
				Bitmap largeIconBmp = BitmapFactory.decodeResource(context.getResources(), pei.largeIconResId);
				if (largeIconBmp != null) {
					builder.setLargeIcon(largeIconBmp);
				}
				builder.setSmallIcon(pei.largeIconResId);
			} else {
				if (SSPush.getUseLargeAndSmallIconBoth(context)) {
					Bitmap largeIconBmp = BitmapFactory.decodeResource(context.getResources(), pei.largeIconResId);
					if (largeIconBmp != null) {
						builder.setLargeIcon(largeIconBmp);
					}
				}
				builder.setSmallIcon(pei.smallIconResId);
				// The tint color applies only on this branch, which uses a dedicated small icon.
				builder.setColor(pei.smallIconCircleColor);
			}
		} else {
			builder.setSmallIcon(pei.largeIconResId);
		}
		
		
		builder.setAutoCancel(true);

		builder.setContentTitle(pei.title);
		
        boolean isHTMLPush = pei.is_html;
        
        if (isHTMLPush) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setContentText(Html.fromHtml(pei.msg, Html.FROM_HTML_MODE_COMPACT));
            } else {
                builder.setContentText(Html.fromHtml(pei.msg));
            }
        } else {
            builder.setContentText(pei.msg);
        }
		
		
		builder.setTicker(pei.ticker);

		boolean isVibrateAvailable = context.checkCallingOrSelfPermission(android.Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED;
		// DEFAULT_ALL includes vibration, which needs the VIBRATE permission, so without it only
		// lights and sound are requested.
		builder.setDefaults(isVibrateAvailable ? Notification.DEFAULT_ALL : Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND);

		String intentClass = SSPush.getIntentClass(context);

		// Takes the package's launcher intent to get the default activity class. The component
		// class name is read right after, so this intent needs a component.
		Intent mainIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		mainIntent.setAction("android.intent.action.MAIN");
		String defaultIntentClass = mainIntent.getComponent().getClassName();
		if (TextUtils.isEmpty(intentClass)) {
			intentClass = defaultIntentClass;
		}

		// intentClass 를 찾지 못하면 기본 런처 액티비티로 대체한다.
		Intent intent = mainIntent;
		// Tries the configured class first, then the launcher class. If both lookups fail, intent
		// stays as the launcher intent itself.
		try {
			intent = new Intent(context, Class.forName(intentClass));
		} catch (ClassNotFoundException e) {
			try {
			    intentClass = defaultIntentClass;
                intent = new Intent(context, Class.forName(intentClass));
            } catch (ClassNotFoundException e2) {
                Log.e(TAG, "", e2);
            }
		}

		// A final copy is needed because intentClass may be reassigned above, and the anonymous
		// Runnable in the download path can only capture a final value.
		final String fClsName = intentClass;
		
		// NEW_TASK is needed when starting from a non-activity context. CLEAR_TOP together with
		// SINGLE_TOP brings an existing instance of the target activity forward instead of
		// stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		if (extraBundleForIntent != null) {
			intent.putExtras(extraBundleForIntent);
		}
		
		// Stores the linked popup prefix with an expiry of now plus 86,400,000 ms (24 × 60 × 60 ×
		// 1000).
		if (!TextUtils.isEmpty(pei.linkedPopupEventIdPrefix)) {
			SSAppProperty.setAppProperty(context, "sspatcher_linked_popup_event_id_prefix", pei.linkedPopupEventIdPrefix);
			
			// 현재 시각에 하루를 더해 그때까지만 app property 값이 유효하도록 한다.
			SSAppProperty.setAppProperty(context, "sspatcher_linked_popup_expired_time", String.valueOf((System.currentTimeMillis() + 24L * 60 * 60 * 1000 )));
		}
		
		builder.setAutoCancel(true);

		if (!TextUtils.isEmpty(pei.title)) {
			builder.setContentTitle(pei.title);
		}

		// Resets plain text. For HTML pushes, this skips the call so the styled text set earlier
		// stays in place.
		if (!isHTMLPush) {
			builder.setContentText(pei.msg);
		}

		// Using noti_id as the request code gives each notification its own PendingIntent, so one
		// notification's extras do not overwrite another's.
		final PendingIntent contentIntent = PendingIntent.getActivity(context, noti_id, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);

		builder.setContentIntent(contentIntent);

		// BigPicturePush 처리
		if (!TextUtils.isEmpty(pei.img_url)) {
			// http 주소의 경우 (URL)
			if (pei.img_url.startsWith("http")) {
			    
			    // 캐시에서..
			    File cachePath = getCachePathFromUrl(context, pei.img_url);
			    // A cached image skips the download. If decoding or building throws, the cache
			    // file is deleted and the code falls through to download the image again.
			    if (cachePath.exists()) {
			        try {
      			        Bitmap resourceBitmap = BitmapFactory.decodeFile(cachePath.getAbsolutePath());
			            
                        BigPictureStyle bigPictureTStyle = new BigPictureStyle(builder);
                        if (!TextUtils.isEmpty(pei.title)) {
                            bigPictureTStyle.setBigContentTitle(pei.title);
                        }
                        setNotificationText(bigPictureTStyle, pei);
                        bigPictureTStyle.bigPicture(resourceBitmap);
                        
                        nofifyPush(bigPictureTStyle.build(), noti_id, context, intentClass, pei);
                        SSLog.d(TAG, "notify from cached image");
                        return;
			        } catch (Throwable e) {
			            SSLog.e(TAG, "", e);
			            cachePath.delete();
                    }
			    }
			    
				// The download runs on SSPush.sPushThreadExecutor, so this method returns before
				// the notification is posted.
				final LiteFileDownloadManager dm = new LiteFileDownloadManager(pei.img_url);

				dm.setOnDownloadCompleteListener(new LiteFileDownloadManager.OnDownloadCompleteListener() {

					@Override
					public void onComplete(final int httpStatusCode, final Boolean requestResult, Boolean isStatusCodeOK200) {

						new SSAsyncTask.SSAsyncTaskSimple() {

							@Override
							protected void doInBackground() {
								// 파일로 저장.
								Bitmap resourceBitmap = null;
								// The image is decoded and cached only on a successful request
								// with HTTP 200. Any other outcome leaves the bitmap null, and a
								// plain notification is shown.
								if (requestResult && httpStatusCode == HttpURLConnection.HTTP_OK) {
									byte bytes[] = dm.getHttpByte();
									try {
										resourceBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
										SSFileHelper.writeBytesToFile(cachePath, bytes);
									} catch (Throwable e3) {
									    SSLog.e(TAG, "", e3);
									}
								}

								final Bitmap fbm = resourceBitmap;
								// Posting to the main handler returns the notification building to
								// the main thread after the background decode.
								SSPush.gMainHandler.post(new Runnable() {

									@Override
									public void run() {
										if (fbm != null) {
											SSLog.i(TAG, "BigPicturePush Bitmap success");

											BigPictureStyle bigPictureTStyle = new BigPictureStyle(builder);
                                            if (!TextUtils.isEmpty(pei.title)) {
                                                bigPictureTStyle.setBigContentTitle(pei.title);
                                            }
                                			setNotificationText(bigPictureTStyle, pei);
                                            bigPictureTStyle.bigPicture(fbm);
                                            
                                            nofifyPush(bigPictureTStyle.build(), noti_id, context, fClsName, pei);
										} else {
											SSLog.i(TAG, "BigPicturePush Bitmap failed");
											// If the image fails, the notification still appears,
											// without a picture and without a big-text style.
											nofifyPush(builder.build(), noti_id, context, fClsName, pei);
										}
									}
								});
							}
						}.execute(SSPush.sPushThreadExecutor);
					}
				});

				dm.execute(SSPush.sPushThreadExecutor);
			} else {
				// Any non-http value is treated as an asset path or a content or file Uri and is
				// decoded synchronously on the calling thread.
				Bitmap resourceBitmap = createBitmapFromUri(context, pei.img_url);
				if (resourceBitmap != null) {
					
					BigPictureStyle bigPictureTStyle = new BigPictureStyle(builder);
                    if (!TextUtils.isEmpty(pei.title)) {
                        bigPictureTStyle.setBigContentTitle(pei.title);
                    }
        			setNotificationText(bigPictureTStyle, pei);
                    bigPictureTStyle.bigPicture(resourceBitmap);
                    
                    nofifyPush(bigPictureTStyle.build(), noti_id, context, intentClass, pei);
					
				} else {
					nofifyPush(builder.build(), noti_id, context, intentClass, pei);
				}
			}
		} else {
	        // Without an image URL, the big-text style lets a long message expand beyond one line.
	        BigTextStyle bigTextStyle = new BigTextStyle(builder);
	        if (!TextUtils.isEmpty(pei.title)) {
	            bigTextStyle.setBigContentTitle(pei.title);
	        }
	        setNotificationText(bigTextStyle, pei);
	        nofifyPush(bigTextStyle.build(), noti_id, context, intentClass, pei);
		}
	}
	
	/**
	 * Returns false when the campaign id is already in this process's history, or when the matches
	 * across all queried processes reach max_show_cnt. For example, with a limit of 3, three
	 * matching entries stop the message. Unless this process's history already held the id, it
	 * also appends the id to that history, capped at 20 entries.
	 */
	private static boolean _checkUnderMaxShowCountCondition(Context context, SSPushExtInfo pei) {
	    int maxShowCount = pei.max_show_cnt;
	    if (maxShowCount <= 0) {
	        // 최대 표시 회수가 없으면 항상 표시하도록 무한대로 설정
	        maxShowCount = Integer.MAX_VALUE;
	    }
	    
	    // Campaign ids share the "sspush_history_log" list with message uids and are normalized
	    // the same way, by lowercasing and trimming.
	    String currentUid = pei.campaign_id.toLowerCase(Locale.US).trim();

        ArrayList<String> historyUidList = new ArrayList<String>();
        boolean isProceedValidation = true;
        
        // 현재 프로세스에서 접근
        try {
            String historyUidListStr = SSInterProcessDataProvider.getSharedValue(context, "sspush_history_log", "[]");
            JSONArray arr = new JSONArray(historyUidListStr);
            for (int i  = 0; i < arr.length(); i++) {
                String itemUid = arr.getString(i).toLowerCase(Locale.US);
                
                if (currentUid.equals(itemUid)) {
                    // 현재 프로세스 히스토리에 이미 있으면 해당 push는 표시하지 않음
                    isProceedValidation = false;
                    // Returns before the history is rewritten, so a match found here leaves the
                    // stored list unchanged.
                    return isProceedValidation;
                }
                
                historyUidList.add(itemUid);
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        
        if (isProceedValidation) {
            // 앱프로세스간 일치하는 UID 개수
            int totalTrueUidCount = 0;
            
            // 앱프로세스 사이에서 이루어지는 접근
            for (QueryResultItem item : SSInterProcessDataProvider.queryByKey(context, "sspush_history_log")) {
                if (!isProceedValidation) break;
                try {
                    JSONArray uidArr = new JSONArray(item.value);
                    for (int i  = 0; i < uidArr.length(); i++) {
                        String checkedUid = uidArr.getString(i).toLowerCase(Locale.US);
                        if (currentUid.equals(checkedUid)) {
                            totalTrueUidCount++;
                            // Counts each matching entry from every process's list, including this
                            // process if the query returns it, and stops once the limit is
                            // reached.
                            if (totalTrueUidCount >= maxShowCount) {
                                // 최대 표시회수까지 도달하면
                                isProceedValidation = false;
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                }
            }
        }
        
        historyUidList.add(currentUid);
        
        // uid 히스토리 리스트는 20 개까지만 남겨둔다.
        while (historyUidList.size() > 20) {
            historyUidList.remove(0);
        }
        
        try {
            String updatedValue = new JSONArray(historyUidList).toString();
            SSInterProcessDataProvider.setSharedValue(context, "sspush_history_log", updatedValue);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        } 
        
	    return isProceedValidation;
	}
	
	private static final String CACHE_FILE_NAME_PREFIX = "sspush_";
	
    /**
     * Returns "" when there is no dot after the last slash, or when the text after it is longer
     * than MAX_EXTENSION_LENGTH. For "x/p.jpeg", the dot is at index 3, and 3 + 2 + 4 = 9 > 8 (the
     * length), so the method returns "jpeg".
     */
    private static String getExtension(String uri) {
        String extension = "";

        // 마지막 '/' 뒤에 있는 '.' 이고 확장자가 MAX_EXTENSION_LENGTH 이하일 때만 사용
        int i = uri.lastIndexOf('.');
        // The condition i + 2 + MAX_EXTENSION_LENGTH > length is the same as saying the suffix has
        // at most MAX_EXTENSION_LENGTH characters.
        if (i != -1 && i > uri.lastIndexOf('/') && i + 2 + MAX_EXTENSION_LENGTH > uri.length()) {
            extension = uri.substring(i + 1, uri.length());
        }

        return extension;
    }
    
    /**
     * Derives a stable cache file for a URL: "sspush_" plus 32 lowercase hex characters from the
     * 16-byte MD5 digest of the URL, then ".ext" when getExtension finds one. The same URL always
     * maps to the same file in the app's cache directory.
     */
    private static File getCachePathFromUrl(Context context, String url) {
        final String extension = getExtension(url);
        
        String uriEncoded;
        try {
            // getBytes uses the platform default charset, so the name depends on that encoding for
            // non-ASCII URLs.
            byte[] array = MessageDigest.getInstance("MD5").digest(url.getBytes());
            StringBuffer str = new StringBuffer();
            for (byte b : array) {
                str.append(String.format("%02x", b));
            }
            uriEncoded = str.toString();
        } catch (NoSuchAlgorithmException e) {
            // Error in the encoding, should never happen.
            throw new IllegalStateException(e);
        }
        
        StringBuilder builder = new StringBuilder(CACHE_FILE_NAME_PREFIX);
        if (!TextUtils.isEmpty(extension)) {
            uriEncoded += "." + extension;
        }
        builder.append(uriEncoded);
        final String filename = builder.toString();
        
        return new File(context.getCacheDir(), filename).getAbsoluteFile();
    }
    
    /**
     * A notification is posted only when foreground display is enabled or no activity is in the
     * foreground. Otherwise it is dropped, with no badge or wake-up.
     */
    protected static void nofifyPush(Notification notification, int noti_id, Context context, String intentClass, SSPushExtInfo pei) {
		
		if (SSPush.mShowPushOnForeground || !SSActivityLifeCycleObserver.isActivityRunningOnForeground()) {
			NotificationManager notiManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notiManager != null) {
				notiManager.notify(noti_id, notification);
				setBadge(context, pei, intentClass);
				wakeOnDevice(context, pei);
			}
		}
	}
    
	/**
	 * Only positive counts change the badge, so 0 leaves the current badge as it is. Exceptions
	 * from SSPush.setBadgeCount are ignored.
	 */
	protected static void setBadge(Context context, SSPushExtInfo pei, String intentClass) {
		// badge_cnt 처리
		try {
			if (pei.badge_cnt > 0) {
				SSPush.setBadgeCount(context, pei.badge_cnt);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Turns the screen on dimly for 5000 ms. The release runs on SSPush.gMainHandler, and it does
	 * nothing when the lock could not be acquired, for example when the WAKE_LOCK permission is
	 * missing.
	 */
	protected static void wakeOnDevice(Context context, SSPushExtInfo pei) {
		// 잠시 기기를 깨운 뒤 5초 후 해제
		PowerManager pManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		final WakeLock wakeLock;
		WakeLock wakeLockTemp = null;
		if (pManager != null) {
		    // ACQUIRE_CAUSES_WAKEUP makes acquiring the lock turn the screen on, rather than only
		    // keeping it on.
		    WakeLock newWakeLock = pManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, context.getPackageName() + ":sspush");
			if (newWakeLock != null) {
			    try {
                    newWakeLock.acquire();
                    wakeLockTemp = newWakeLock;
                } catch (SecurityException e) {
                    SSLog.e(TAG, "WAKE_LOCK permission missed", e);
                } catch (Throwable e2) {
                    SSLog.e(TAG, "WAKE_LOCK exception", e2);
                    try  {
                        newWakeLock.release();
                    } catch (Throwable e3) {}
                }
			}
		}
		
		// The lock is copied into a final variable so the delayed Runnable can capture it.
		wakeLock = wakeLockTemp;
		
		SSPush.gMainHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					if (wakeLock != null) {
						wakeLock.release();
					}
				} catch (Throwable e) {
				}
			}
		}, 5000);
	}
	
	/**
	 * Returns null on any failure. The stream is closed in finally, whether opening or decoding
	 * failed.
	 */
	private static Bitmap createBitmapFromUri(Context context, String uriStr){
		Bitmap bitmap = null;
		InputStream in = null;
		try {
			if(uriStr.startsWith("file:///android_asset/")) {
				uriStr = uriStr.substring(22);
				in = context.getAssets().open(uriStr);
			} else {
				Uri uri = Uri.parse(uriStr);
				
				in = context.getContentResolver().openInputStream(uri);
			}

			bitmap = BitmapFactory.decodeStream(in);

		} catch (Throwable e) {
		    SSLog.e(TAG, "", e);
		} finally {
			if (in != null){
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
		return bitmap;
	}
	
	/**
	 * Puts the message into the expanded area. BigTextStyle receives it as bigText, and
	 * BigPictureStyle receives it as the summary line shown under the picture. HTML goes through
	 * the same fromHtml choice as the collapsed text.
	 */
	private static void setNotificationText(Style style, SSPushExtInfo pei) {
        boolean isHTML = pei.is_html;
        if (style instanceof BigTextStyle) {
            BigTextStyle bigTextStyle = (BigTextStyle) style;
            if (isHTML) {  
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    bigTextStyle.bigText(Html.fromHtml(pei.msg, Html.FROM_HTML_MODE_COMPACT));
                } else {
                    bigTextStyle.bigText(Html.fromHtml(pei.msg));
                }
            } else {
                bigTextStyle.bigText(pei.msg);
            }
        } else if (style instanceof BigPictureStyle) {
            BigPictureStyle bigPictureStyle = (BigPictureStyle) style;
            if (isHTML) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    bigPictureStyle.setSummaryText(Html.fromHtml(pei.msg, Html.FROM_HTML_MODE_COMPACT));
                } else {
                    bigPictureStyle.setSummaryText(Html.fromHtml(pei.msg));
                }
            } else {
                bigPictureStyle.setSummaryText(pei.msg);
            }
        }
        
    }
	
	/**
	 * Registered as a lifecycle callback, it reads push extras from the intent that created each
	 * activity. Only onActivityCreated does any work.
	 */
	static class LaunchCheckerFromNoti implements Application.ActivityLifecycleCallbacks {

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			Intent launchedIntent = activity.getIntent();
			if (launchedIntent != null) {
				Bundle extra = launchedIntent.getExtras();
				
				// The "SSPushHandled" marker is set on the intent after processing, so the same
				// intent object is not processed a second time.
				boolean isCheckedThisIntent = launchedIntent.getBooleanExtra("SSPushHandled", false);
				if (extra != null && !isCheckedThisIntent) {
					SSPushExtInfo info = new SSPushExtInfo();
					try {
						if (info.parse(activity, extra)) {
							if (!TextUtils.isEmpty(info.linkedPopupEventIdPrefix)) {
								Log.d(TAG, "Set LinkedPopupEventIdPrefix = " + info.linkedPopupEventIdPrefix);
								SSAppProperty.setAppProperty(activity, "sspatcher_linked_popup_event_id_prefix", info.linkedPopupEventIdPrefix);

								// 현재 시각에 하루를 더해 그때까지만 app property 값이 유효하도록 한다.
								SSAppProperty.setAppProperty(activity, "sspatcher_linked_popup_expired_time", String.valueOf((System.currentTimeMillis() + 24L * 60 * 60 * 1000 )));
							}
						}

						// The marker is set whether or not parsing succeeded, as long as no
						// exception was thrown.
						launchedIntent.putExtra("SSPushHandled", true);
					} catch (Exception e) {
						Log.e(TAG, "", e);
					}
				}
			}
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityResumed(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}

	}
	
	static void checkLaunchedDataExtra() {
	}
}
