/*
 * FCM implementation of ISSPushClient. Initialization checks Google Play services and then fetches
 * the instance-ID token. On success the token is stored, and a changed token sets the dirty flag
 * and sends a local TOKEN_CHANGED broadcast. onRegistered then recomputes topic subscriptions,
 * sets the analytics consent property and sends the token to the push server when dirty. Topics
 * come from locale, time zone, consent and paid status, and are diffed against the comma-separated
 * fcm_registered_topics preference, which each callback updates only after its own task succeeds.
 * When push consent is on, a paid_user property change fetches the token again.
 */
package kr.co.sysavan.sspush;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;

import kr.co.sysavan.sspatcher.SSAppProperty;
import kr.co.sysavan.sspatcher.SSLog;

public class SSPush_FCM implements ISSPushClient {

  private static final String tag = SSPush.TAG + "_Google";

  private static boolean isGooglePlayAvailable(Context context) {
    return (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS);
  }

  /**
   * synchronized only covers issuing the request; the listener runs later, after this method has
   * returned.
   */
  private synchronized void fetchToken(final Context context) {
    FirebaseInstanceId.getInstance().getInstanceId()
        .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
          @Override
          public void onComplete(@NonNull Task<InstanceIdResult> task) {
            if (!task.isSuccessful()) {
              Log.w(tag, "getInstanceId failed", task.getException());
              return;
            }

            // Get new Instance ID token
            String token = task.getResult().getToken();
            SSLog.d(tag, "InstanceID(Registration ID=" + token);

            if (TextUtils.isEmpty(token)) {
              return;
            }

            // The boolean from setPref decides whether the token counts as new. dirty is set
            // before onRegistered so that its dirty check sends the token to the server, and the
            // broadcast follows afterwards.
            boolean needToSend = SSPushPref.setPref(context, "fcm_device_token", token);
            if (needToSend) {
              SSPushPref.setPrefBool(context, "dirty", true);
            }

            // Runs on every successful fetch, even with an unchanged token, so topics, the user
            // property and the counter are refreshed each time.
            onRegistered(context);
            if (needToSend) {
              LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("kr.co.sysavan.sspush.intent.TOKEN_CHANGED"));
            }
          }
        });
  }

  private void updateTopics(final Context context) {
    Locale locale = Locale.getDefault();
    if (locale == null) {
      locale = context.getResources().getConfiguration().locale;
    }

    TreeSet<String> newTopics = new TreeSet<String>();

    TimeZone tz = TimeZone.getDefault();
    // Java's Locale reports Hebrew and Indonesian with the legacy codes iw and in; they are mapped
    // to he and id so topic names use the current codes.
    String lang = locale.getLanguage().toLowerCase(Locale.US);
    if ("iw".equals(lang)) {
      lang = "he";
    } else if ("in".equals(lang)) {
      lang = "id";
    }
    String country = locale.getCountry().toUpperCase(Locale.US);
    // The raw offset ignores daylight saving, and integer division truncates toward zero. For
    // example, +5:30 (19800 s) gives 5, and -3:30 (-12600 s) gives -3, i.e. topic ss_tz_-3.
    int tzsec = tz.getRawOffset() / 1000;
    int tzhours = tzsec / 3600;

    newTopics.add(String.format(Locale.US, "ss_tz_%d", tzhours));

    //lang
    //lang-country
    newTopics.add(String.format(Locale.US, "ss_lang_%s", lang));

    // 기타언어 : 아래 언어 제외한 모든 언어
    String langs = "zh,ko,de,ru,ms,es,en,vi,pt,ar,hi,id,ja,th,nl,fr,it,el";
    // A language outside this list gets ss_lang_etc in addition to its own ss_lang_ topic.
    if (!langs.contains(lang)) {
      newTopics.add("ss_lang_etc");
    }

    //ko,ja,zh : CJK
    if ("zh,ko,ja".contains(lang)) {
      newTopics.add("ss_lang_cjk");
    }

    //'en','zh','es','pt' : 언어-국가
    if ("en,zh,es,pt".contains(lang)) {
      // For en, zh, es and pt a language-country topic is added; for example en with US gives
      // ss_lang_en-US.
      newTopics.add(String.format(Locale.US, "ss_lang_%s-%s", lang, country));
    }

    //zh-Hans, zh-Hant
    // zh-CN
    // zh-SG - Hans
    // zh-HK - Hant

    if ("zh".equals(lang)) {
      // Only CN and SG map to Simplified; every other country, including an empty one, maps to
      // Traditional.
      if (country.equals("CN") || country.equals("SG")) {
        newTopics.add("ss_lang_zh-Hans");    // 간체
      } else {
        newTopics.add("ss_lang_zh-Hant");    // 번체
      }
    }

    // "TW","KR","DE","RU","MY","MX","US","VN","BR","ES","AE","GB","IN","ID","JP","CN","TH","HK","NL","FR","IT","GR"
    newTopics.add(String.format(Locale.US, "ss_country_%s", country));
    // An empty country still yields the topic ss_country_ and additionally ss_country_etc.
    if (country.isEmpty() || ! "TW,KR,DE,RU,MY,MX,US,VN,BR,ES,AE,GB,IN,ID,JP,CN,TH,HK,NL,FR,IT,GR".contains(country)) {
      newTopics.add("ss_country_etc");
    }

    if (SSPush.isRemotePushNotiEnabled(context)) {
      newTopics.add("ss_appid_" + context.getPackageName());
    }
    if (SSAppProperty.isPaidUser(context)) {
      newTopics.add("ss_paid_user");
    }

    Log.i(tag, "Topics for FCM : " + TextUtils.join(",", newTopics));


    // 현재 구독중인 토픽들 가져옴
    String registered_topics = SSPushPref.getPref(context, "fcm_registered_topics");
    // The stored value is comma-joined. Splitting an empty string gives one empty element, which
    // is removed next, so nothing stored means an empty previous set.
    HashSet<String> prevTopics = new HashSet<String>( Arrays.asList( registered_topics.split(",") ) );
    prevTopics.removeAll( Arrays.asList("", null) );

    // 필요한 토픽 리스트를 나눔. 이전 값에는 해제하고 새 토픽에는 구독해야하는 리스트...
    HashSet<String> topicsToDelete = new HashSet<String>(prevTopics);
    // Topics both stored and still wanted appear in neither diff set and are left untouched.
    topicsToDelete.removeAll(newTopics);

    HashSet<String> topicsToAdd = new HashSet<String>(newTopics);
    topicsToAdd.removeAll(prevTopics);

    // The lock is local to this call. It serializes the read-modify-write of the preference among
    // the callbacks created by this call.
    final Object lock = new Object();

    // 지울 토픽 먼저
    for (final String topic : topicsToDelete) {
      try {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
            .addOnCompleteListener(new OnCompleteListener<Void>() {
              @Override
              public void onComplete(@NonNull Task<Void> task) {
                if (!task.isSuccessful()) {
                  Log.e(tag, "Unsubscribe Topic failed : " + topic);
                  return;
                }

                // The preference is re-read inside the lock rather than reusing prevTopics,
                // because other callbacks may already have changed it. Removing only this topic
                // keeps the stored set equal to the confirmed subscriptions.
                synchronized (lock) {
                  String registered_topics = SSPushPref.getPref(context, "fcm_registered_topics");
                  HashSet<String> prevTopics = new HashSet<String>( Arrays.asList( registered_topics.split(",")) );
                  prevTopics.removeAll( Arrays.asList("", null) );
                  prevTopics.remove(topic);
                  SSPushPref.setPref(context,"fcm_registered_topics", TextUtils.join(",", prevTopics) );
                }

                Log.d(tag, "Unsubscribe Topic succ: " + topic);
              }
            });
      } catch (Exception e) {
        Log.e(tag, "", e);
      }
    }

    // 추가할 토픽
    for (final String topic : topicsToAdd) {
      try {
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
            .addOnCompleteListener(new OnCompleteListener<Void>() {
              @Override
              public void onComplete(@NonNull Task<Void> task) {
                // A failed subscription is not written to the preference, so the next updateTopics
                // puts it in topicsToAdd again.
                if (!task.isSuccessful()) {
                  Log.e(tag, "Subscribe Topic failed : " + topic);
                  return;
                }

                synchronized (lock) {
                  String registered_topics = SSPushPref.getPref(context, "fcm_registered_topics");
                  HashSet<String> prevTopics = new HashSet<String>( Arrays.asList( registered_topics.split(",")) );
                  prevTopics.removeAll( Arrays.asList("", null) );
                  prevTopics.add(topic);
                  SSPushPref.setPref(context,"fcm_registered_topics", TextUtils.join(",", prevTopics) );
                }

                Log.d(tag, "Subscribe Topic succ: " + topic);
              }
            });
      } catch (Exception e) {
        Log.e(tag, "", e);
      }
    }
  }



  private void updateUserProperty(final Context context) {
    // Written as the string "true" or "false" because Analytics user properties are string values.
    String sspush_agreed = SSPush.isRemotePushNotiEnabled(context) ? "true" : "false";
    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    firebaseAnalytics.setUserProperty("sspush_agreed", sspush_agreed);
  }



  @Override
  public void registerPushService(Context context) {
    if (isGooglePlayAvailable(context)) {
      fetchToken(context);
    } else {
      Log.i(tag, "No valid Google Play Services APK found.");
    }
  }

  @Override
  public void initialize_sspush(Context context,
      SSPushConfig sspushConfig
      ) {
    // From here on, asynchronous callbacks and the stored client class name use the application
    // context instead of the caller's.
    context = context.getApplicationContext();
    // The class name is recorded before the Play services check, so it is saved even when
    // initialization stops below.
    SSPush.setPushClientClassName(context, SSPush_FCM.class.getName());

    if (!isGooglePlayAvailable(context)) {
      SSLog.e(tag, "Google Play Service not available");
      return;
    }

    // Both branches reach fetchToken when Play services are available; the only difference is that
    // the paid-user listener is attached just with consent.
    if (SSPush.isRemotePushNotiEnabled(context)) {
      // 푸시 동의 했으면, 유료여부 변경 시 토큰을 다시 가져오도록 리스너 부착
      SSAppProperty.addSSAppPropertyOnChangeListener(paidUserListener);

      registerPushService(context);
    } else {
      registerDevice( context );
    }
  }

  public void registerDevice( Context context ) {
    if (isGooglePlayAvailable(context)) {
      fetchToken(context);
    } else {
      Log.i(tag, "No valid Google Play Services APK found.");
    }
  }

  @Override
  public void registerToSSPushServer(Context context) {
    SSPushRegisterTask.sendToSSPushServer(context, "fcm", "fcm_device_token");
  }

  @Override
  public void unregisterPushService(Context context) {
    // Only the consent flag is cleared here; topics are recomputed on the next onRegistered, where
    // the ss_appid_ topic then drops out.
    SSPush.setRemotePushNotiEnabled(context, false);
  }

  public void onRegistered(Context context) {
    // 현재 필요한 토픽 구독
    updateTopics(context);

    // 현재 유저 속성 [푸시 동의 여부] 업데이트
    updateUserProperty(context);

    // register_cnt2
    int cnt = SSPushPref.getPrefInt(context, "register_cnt2", -1) + 1;
    SSPushPref.setPrefInt(context, "register_cnt2", cnt);
    if (cnt % 10 == 0) {
      SSPushPref.setPrefBool(context, "dirty", true);
    }

    // The dirty flag is not cleared in this class.
    if (SSPushPref.getPrefBool(context, "dirty", false)) {
      SSPushRegisterTask.sendToSSPushServer(context, "fcm", "fcm_device_token");
    }
  }

  private
  SSAppProperty.SSAppPropertyOnChangeListener paidUserListener =
      new SSAppProperty.SSAppPropertyOnChangeListener()
      {
          @Override
          public void onChangedSSAppPropertyValue(Context context, String key, String newValue, String oldValue) {
              // The key is matched case-insensitively. The refetch runs onRegistered again, which
              // adds or removes the ss_paid_user topic.
              if ( "paid_user".equalsIgnoreCase(key) ) {
                  fetchToken(context);
              }
          }
      };
}
