/*
 * Connects a Unity game to the ssserviceapi player, event and counter services through static
 * state. setQueueMessage and setUnityHandler choose where answers go, and a register call or
 * setPlayer picks the realm player that later calls use. Each request builds a listener that turns
 * the service's result into one handler callback and hands it to answer, which runs it through the
 * queue message. Most requests call that same listener at once with failure when no usable player
 * is set, so the game hears back either way. Metas read, set or cleared successfully are mirrored
 * in mLocalMeta for reads that need no request.
 */
package kr.co.sysavan;

import android.app.Activity;

import java.net.HttpURLConnection;
import java.util.Hashtable;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.ssserviceapi.JSONVar;
import kr.co.sysavan.ssserviceapi.SSSApiCounter;
import kr.co.sysavan.ssserviceapi.SSSApiEvent;
import kr.co.sysavan.ssserviceapi.SSSApiPlayer;
import kr.co.sysavan.ssserviceapi.SSServiceApi;

import org.json.JSONArray;
import org.json.JSONObject;

public class SSGameIServiceAPI {
    /**
     * Callbacks Unity receives; each request's listener ends in one of these, called through
     * answer and only while a handler is set.
     */
    public interface SSGameIServiceAPIUnityHandler {
        void onPlayerRegisterToRealm(boolean isSucceeded, boolean isRealmNew);
        void onPlayerGetMetaByKey(boolean isSucceeded, String meta);
        void onPlayerSetMetaByKey(boolean isSucceeded);
        void onPlayerSetMetaExtensionByKey(boolean isSucceeded, String message, String responseBody);
        void onPlayerClearMetaByKey(boolean isSucceeded, String responseBody);
        void onCounter(boolean isSucceeded, String responseBodyStr, int responseCode);
        void onPlayerRegisterToKakao(boolean isSucceeded, boolean isRealmNew);
        void onPlayerGetMetaByKakaoId(boolean isSucceeded, String meta, String responseBodyStr);
        void onSendPaymentToKakao(boolean isSucceeded);
        void onPlayerRegisterToFacebook(boolean isSucceeded, boolean isRealmNew);
        void onPlayerGetMetaByFacebookId(boolean isSucceeded, String meta, String responseBodyStr);
        void onEventList(boolean isSucceeded, String meta);
        void onEventApply(boolean isSucceeded, int eventId, int count);
    }

    static Activity mAct;
    /**
     * Must be set before the first answer: answer calls it with no null check, even for the
     * immediate failure answers.
     */
    static CommonGLQueueMessage mQueueMessage;
    static SSGameIServiceAPIUnityHandler mUnityHandler;
    // the player of the realm last set or registered to (null until then); calls that send its keys
    // answer failure while it holds none
    static SSSApiPlayer mPlayer;
    // metas this client got or set, by key
    static Hashtable<String, String> mLocalMeta = new Hashtable<String, String>();

    public static void setActivity(Activity act) {
        mAct = act;
        SSServiceApi.initialize(act);
    }
    public static void setQueueMessage(CommonGLQueueMessage msg) {
        mQueueMessage = msg;
    }
    public static void setUnityHandler(SSGameIServiceAPIUnityHandler handler) {
        mUnityHandler = handler;
    }

    // runs the answer on the queue (ssserviceapi listeners run on its executor thread)
    interface Answer {
        void to(SSGameIServiceAPIUnityHandler handler);
    }
    /**
     * The handler is read when the queued runnable runs, not when answer is called, so a handler
     * replaced or cleared in between gets or drops the answer.
     */
    static void answer(final Answer a) {
        mQueueMessage.run(new Runnable() {
            @Override
            public void run() {
                if (mUnityHandler != null) {
                    a.to(mUnityHandler);
                }
            }
        });
    }

    // SSApi.setPlayer(realm, privateKey, publicKey, playerName): SSSApiPlayer keeps the keys and
    // the name it saved per realm, so only the realm is taken.
    public static void setPlayer(String playerId, String playerName, String hash, String saveLocation) {
        mPlayer = SSServiceApi.playerInstance(playerId);
    }

    /**
     * kind picks the callback: 0 gives onPlayerRegisterToRealm, 1 gives
     * onPlayerRegisterToFacebook, and any other value (2 here) gives onPlayerRegisterToKakao.
     */
    static SSSApiPlayer.OnSSSApiPlayerRegisterListener registerListener(final int kind) {
        return new SSSApiPlayer.OnSSSApiPlayerRegisterListener() {
            @Override
            public void onSSSApiPlayerRegistered(final boolean success, final boolean isNew) {
                answer(new Answer() {
                    public void to(SSGameIServiceAPIUnityHandler h) {
                        if (kind == 0) {
                            h.onPlayerRegisterToRealm(success, isNew);
                        } else if (kind == 1) {
                            h.onPlayerRegisterToFacebook(success, isNew);
                        } else {
                            h.onPlayerRegisterToKakao(success, isNew);
                        }
                    }
                });
            }
        };
    }

    /**
     * mPlayer is replaced before registering, so later keyed calls use this realm's player even if
     * registration fails; the Facebook and Kakao variants below do the same with their token or
     * code as the realm.
     */
    public static void playerRegisterToRealm(String token) {
        mPlayer = SSServiceApi.playerInstance(token);
        mPlayer.playerRegister(registerListener(0));
    }

    public static void playerRegisterToFacebook(String token, String productId, String type, String desc) {
        mPlayer = SSServiceApi.playerInstance(token);
        mPlayer.playerRegisterToFacebook(productId, type, desc, registerListener(1));
    }

    public static void playerRegisterToKakao(String code, String productId, String type, String title, String desc) {
        mPlayer = SSServiceApi.playerInstance(code);
        mPlayer.playerRegisterToKakao(productId, type, title, desc, registerListener(2));
    }

    /**
     * On success the meta's JSON text is cached under metaKey before the answer is queued, so
     * playerGetLocalMetaByKey already returns it when Unity hears of it; a failure leaves any
     * earlier cached value in place.
     */
    public static void playerGetMetaByKey(final String metaKey) {
        final SSSApiPlayer.OnSSSApiPlayerGetMetaListener listener = new SSSApiPlayer.OnSSSApiPlayerGetMetaListener() {
            @Override
            public void onSSSApiPlayerGetMeta(final boolean success, JSONVar jsonVar) {
                // jsonVar is only read on success; the not-logged-in path passes null together
                // with false.
                final String meta = success ? jsonVar.getJsonString() : null;
                if (success) {
                    mLocalMeta.put(metaKey, meta);
                }
                answer(new Answer() {
                    public void to(SSGameIServiceAPIUnityHandler h) {
                        h.onPlayerGetMetaByKey(success, meta);
                    }
                });
            }
        };
        if (!isLoggedIn()) {
            listener.onSSSApiPlayerGetMeta(false, null);
            return;
        }
        mPlayer.playerGetMeta(metaKey, listener);
    }

    /**
     * Shared by the Facebook and Kakao lookups: kakao picks the callback, and the service's tag
     * becomes the third argument. These results are not cached in mLocalMeta.
     */
    static SSSApiPlayer.OnSSSApiPlayerGetMetaByConnectIdListener connectMetaListener(final boolean kakao) {
        return new SSSApiPlayer.OnSSSApiPlayerGetMetaByConnectIdListener() {
            @Override
            public void onSSSApiPlayerGetMetaByConnectId(final boolean success, JSONVar jsonVar, final String tag) {
                final String meta = success ? jsonVar.getJsonString() : null;
                answer(new Answer() {
                    public void to(SSGameIServiceAPIUnityHandler h) {
                        if (kakao) {
                            h.onPlayerGetMetaByKakaoId(success, meta, tag);
                        } else {
                            h.onPlayerGetMetaByFacebookId(success, meta, tag);
                        }
                    }
                });
            }
        };
    }

    public static void playerGetMetaByFacebookId(String token, String productId, String type, String email) {
        // Only a missing player fails here, not missing keys as isLoggedIn would; the failure
        // answer carries the email as its tag.
        if (mPlayer == null) {
            connectMetaListener(false).onSSSApiPlayerGetMetaByConnectId(false, null, email);
            return;
        }
        mPlayer.playerGetMetaByFacebookId(token, productId, type, email, connectMetaListener(false));
    }

    public static void playerGetMetaByKakaoId(String customToken, String productId, String type, String email) {
        if (mPlayer == null) {
            connectMetaListener(true).onSSSApiPlayerGetMetaByConnectId(false, null, email);
            return;
        }
        mPlayer.playerGetMetaByKakaoId(customToken, productId, type, email, connectMetaListener(true));
    }

    /**
     * The cached value is the meta string exactly as given, stored only after the service reports
     * success; it is parsed into a JSONVar only when the request is actually sent.
     */
    public static void playerSetMetaByKey(final String key, final String meta) {
        final SSSApiPlayer.OnSSSApiPlayerSetMetaListener listener = new SSSApiPlayer.OnSSSApiPlayerSetMetaListener() {
            @Override
            public void onSSSApiPlayerSetMeta(final boolean success) {
                if (success) {
                    mLocalMeta.put(key, meta);
                }
                answer(new Answer() {
                    public void to(SSGameIServiceAPIUnityHandler h) {
                        h.onPlayerSetMetaByKey(success);
                    }
                });
            }
        };
        if (!isLoggedIn()) {
            listener.onSSSApiPlayerSetMeta(false);
            return;
        }
        mPlayer.playerSetMeta(key, JSONVar.parse(meta), listener);
    }

    /**
     * method serves as the tag of the immediate failure answer; on success the tag comes from the
     * service.
     */
    public static void playerSetMetaExtensionByKey(final String key, String value, String method, final String uri, String param) {
        final SSSApiPlayer.OnSSSApiPlayerSetMetaExtensionListener listener = new SSSApiPlayer.OnSSSApiPlayerSetMetaExtensionListener() {
            @Override
            public void onSSSApiPlayerSetMetaExtension(final boolean success, JSONVar jsonVar, final String tag) {
                final String meta = success ? jsonVar.getJsonString() : null;
                // A uri of only whitespace counts as absent: key "k" with uri " " is cached under
                // "k", while uri "k2" caches under "k2".
                if (success) {
                    // the value comes back under the get key (uri, else the key)
                    mLocalMeta.put(uri != null && uri.trim().length() > 0 ? uri : key, meta);
                }
                answer(new Answer() {
                    public void to(SSGameIServiceAPIUnityHandler h) {
                        h.onPlayerSetMetaExtensionByKey(success, meta, tag);
                    }
                });
            }
        };
        if (!isLoggedIn()) {
            listener.onSSSApiPlayerSetMetaExtension(false, null, method);
            return;
        }
        mPlayer.playerSetMetaExtension(key, JSONVar.parse(value), method, uri, param, listener);
    }

    /**
     * On success the key's cached meta is dropped; method doubles as the tag when failing before
     * any request.
     */
    public static void playerClearMetaByKey(final String key, String method) {
        final SSSApiPlayer.OnSSSApiPlayerClearMetaListener listener = new SSSApiPlayer.OnSSSApiPlayerClearMetaListener() {
            @Override
            public void onSSSApiPlayerClearMeta(final boolean success, final String tag) {
                if (success) {
                    mLocalMeta.remove(key);
                }
                answer(new Answer() {
                    public void to(SSGameIServiceAPIUnityHandler h) {
                        h.onPlayerClearMetaByKey(success, tag);
                    }
                });
            }
        };
        if (!isLoggedIn()) {
            listener.onSSSApiPlayerClearMeta(false, method);
            return;
        }
        mPlayer.playerClearMeta(key, method, listener);
    }

    /**
     * Reads only the local cache, with no request; null when the key was never fetched or set, or
     * was cleared.
     */
    public static String playerGetLocalMetaByKey(String key) {
        return mLocalMeta.get(key);
    }

    /**
     * Empties the cache without touching the server or mPlayer.
     */
    public static void clearLocalMeta() {
        mLocalMeta.clear();
    }

    /**
     * mPlayer is not cleared here, so isLoggedIn afterwards depends only on the keys the player
     * still reports.
     */
    public static void playerLogout() {
        if (mPlayer != null) {
            mPlayer.playerLogout();
        }
    }

    public static String getPlayerName() {
        return mPlayer == null ? null : mPlayer.getPlayerName();
    }

    /**
     * Logged in means a player is chosen and it reports both keys; the keyed requests above fail
     * at once otherwise.
     */
    public static boolean isLoggedIn() {
        return mPlayer != null && mPlayer.getPublicKey() != null && mPlayer.getPrivateKey() != null;
    }

    /**
     * onetimeCodeType is sent as the event id and echoed back as eventId in onEventApply; a call
     * while not logged in answers false with count 0.
     */
    public static void eventApply(final int onetimeCodeType) {
        final SSSApiEvent.OnSSSApiEventApplyListener listener = new SSSApiEvent.OnSSSApiEventApplyListener() {
            @Override
            public void onSSSApiEventApplied(final boolean result, final int count) {
                answer(new Answer() {
                    public void to(SSGameIServiceAPIUnityHandler h) {
                        h.onEventApply(result, onetimeCodeType, count);
                    }
                });
            }
        };
        if (!isLoggedIn()) {
            listener.onSSSApiEventApplied(false, 0);
            return;
        }
        SSServiceApi.eventInstance().eventApplyByEventId(mPlayer, onetimeCodeType, listener);
    }

    /**
     * Runs without a login check and without mPlayer, by category alone.
     */
    public static void counter(String category, boolean isShow) {
        SSServiceApi.counterInstance().counterDetailGet(category, new SSSApiCounter.OnSSSApiCounterDetailGetListener() {
            @Override
            public void onSSSApiCounterDetailGet(final boolean success, String fKey, JSONObject data) {
                // data is read only on success, so a failure reports a null body with code -1.
                final String body = success ? data.toString() : null;
                answer(new Answer() {
                    public void to(SSGameIServiceAPIUnityHandler h) {
                        // SSSApiCounter answers only after an HTTP 2xx
                        h.onCounter(success, body, success ? HttpURLConnection.HTTP_OK : -1);
                    }
                });
            }
        });
    }

    /**
     * The list reaches Unity as JSON array text, or null on failure; showMessage goes to the event
     * service along with the player.
     */
    public static void eventList(boolean showMessage) {
        final SSSApiEvent.OnSSSApiEventListListener listener = new SSSApiEvent.OnSSSApiEventListListener() {
            @Override
            public void onSSSApiEventList(final boolean result, JSONArray list) {
                final String meta = result ? list.toString() : null;
                answer(new Answer() {
                    public void to(SSGameIServiceAPIUnityHandler h) {
                        h.onEventList(result, meta);
                    }
                });
            }
        };
        if (!isLoggedIn()) {
            listener.onSSSApiEventList(false, null);
            return;
        }
        SSServiceApi.eventInstance().eventList(mPlayer, showMessage, listener);
    }

    /**
     * Needs only a player, not its keys; the payment fields go to the service unchanged and Unity
     * hears only success or failure.
     */
    public static void sendPaymentToKakao(String category, String item, String amountStr, String currencyCode, String keyID, String orderID, String paymentSeq) {
        final SSSApiPlayer.OnSSSApiConnectKakaoSendPaymentListener listener = new SSSApiPlayer.OnSSSApiConnectKakaoSendPaymentListener() {
            @Override
            public void onSSSApiConnectkakaoSendPayment(final boolean success) {
                answer(new Answer() {
                    public void to(SSGameIServiceAPIUnityHandler h) {
                        h.onSendPaymentToKakao(success);
                    }
                });
            }
        };
        if (mPlayer == null) {
            listener.onSSSApiConnectkakaoSendPayment(false);
            return;
        }
        mPlayer.connectKakaoSendPayment(category, item, amountStr, currencyCode, keyID, orderID, paymentSeq, listener);
    }
}
