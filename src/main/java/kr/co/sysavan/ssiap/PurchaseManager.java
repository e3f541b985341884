/*
 * Manages in-app purchases for an Android app through one process-wide instance that holds the
 * registered store items and works out which of them count as purchased. It merges database
 * purchases, items restored from the server list in preferences and forcibly added items, drops
 * expired ones, and maps the rest to purchased item UIDs. Restore, purchase and consume requests
 * go into a queue and run one at a time through a store activity that registers itself as
 * IStoreActivity; a call made off the main thread or while a request is running is re-posted every
 * 200 ms. The activity reports back through onStoreActivityInitializeComplete and
 * onStoreActivityProcessingComplete, which notify the single pending listener, show a result
 * message and close the activity; onStoreActivityDestory then returns the manager to idle.
 * Store-specific behaviour and the database come from an IStoreImpl loaded by reflection.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kr.co.sysavan.ssiap.db.DBBase;
import kr.co.sysavan.sspatcher.SSAppProperty;
import kr.co.sysavan.sspatcher.SSLog;
import kr.co.sysavan.sspatcher.SSWebLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single instance created by initialize and reached through inst(). Its request state is not
 * synchronized, so the request entry points move themselves onto the main-looper handler before
 * they touch it.
 */
public class PurchaseManager {
	final static String TAG = "PurchaseManager"; 
	protected static final String DB_FIELD_PURCHASED_LIST = "purchasedList";
	/**
	 * Preference key for the flag set after a market restore reports SUCCESS or
	 * SUCCESS_BUT_NO_PURCHASED_ITEM. purchaseItem reads this flag to decide whether to put a
	 * restore in front of the first purchase.
	 */
	protected static final String DB_FIELD_RESTORE_FROM_MARKET_HISTORY = "restoreHistory";
	protected static final String DB_FIELD_RESTORE_FROM_SSSERVER_HISTORY = "restoreFromSSServerHistory";
	/**
	 * Preference key holding a JSON array of objects with "appid" and "stored_uid".
	 * loadRestoreItemsOfSSServer reads it and uses "[]" when the key is absent.
	 */
	protected static final String DB_FIELD_RESTORE_ITEMS_OF_SSSERVER = "restoreItemsFromSSServer";
	/**
	 * SharedPreferences file that holds both the restore flag and the server-restored item list.
	 */
	protected static final String SSIAP_PREFDB_NAME = "ssiap";
	/**
	 * Placeholder replaced by fillStringFormat with the name of the item being processed, or with
	 * an empty string when no purchase has started.
	 */
	protected static final String STRING_FORMAT_FIELD_ITEMNAME = "{itemname}";
	protected static final String STRING_FORMAT_FIELD_ITEMPRICE = "{itemprice}";
	/**
	 * initialize compares the value it is given with the store reported by the loaded IStoreImpl
	 * and throws when they differ.
	 */
	public static enum PublishingStore {SKTStore,SamsungStore, AmazonStore, GoogleStoreV3, NStore,Xiaomi,Alipay};
    /**
     * Mutable static settings. This class reads TryRestoreWhenFirstPurchase, ConfirmBeforePurchase
     * and AutoSetAppProperty_Paid itself, at the moment a purchase or a property refresh runs, so
     * set them before calling those.
     */
    public static class StoreConfig {
        /** Google Play 판매시의 공개키, Google Store용 */ 
        @Deprecated 
        public static final String GoogleVendorPublicKey_SmartBooks = 
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsd9HHoT3tFNF"+
            "zWP4wFHeWNIm3pUPO8BtpxE94uNm82cUedF272rlQ16T7J5QvMBOjyhX"+
            "8u0JTi+aohlJV9znikwPoY79EWqiPT9eGKHiKAuJWTGX2NbYrJjptYRJ"+
            "5IEJTPV76nHbu+qwuxKbqT2hQwEUfC03iAyQXkTC/CetTjYU2EE3v/9L"+
            "/FJfnUboNm+ILISrGxopUqM08LyiPwigPFSyU9oiJS6XG/tRodOEE9ps"+
            "I5J7mBXXNpiGUDzTrlKVLq1Z269Wc+u/XSrKIur8G3evP49Pn5FyruS1"+
            "sxyEUlMPt1xuqVgHfnoHnrkFl5LPnSp232hUqOCugp6vZ+yoOwIDAQAB";
        /** Google Play 판매시의 공개키, Google Store용 */
        @Deprecated
        public static final String GoogleVendorPublicKey_Sysavan = 
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhojf3kL5Vw4Q"+
            "XbzXHiCAoXKXm183yMouzXM5+xT9TKQBNynRQSoc07rFm4cGkucmfkxE"+
            "hx8MjzlzqeDurjiYMDXzlN5umh6uIW4CU0AXYPf5bwOUzeO2bPBqWTj6"+
            "4piuDV/O1MqirT7ae9ezAhxlO1lGAPlV06wvYc2il76DbPD99hzulvpJ"+
            "YGMFziX3zI4wxUtbEe9GrBw872395Tvbl51q7xb1zDnMFHO3PFOf2FxU"+
            "Gyv75JyYOZ4r369dafhILzo7GvZQvz/pqlFickpOr9RsOEqoNjOH5Edy"+
            "F4dXLoZZ4yM2llGTqYVpMiyPE0bcPEy50+FHW5z4ZufcVsjgjQIDAQAB";
        @Deprecated
        public static final String GoogleVendorPublicKey_SysavanAdult=  
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhe2JYF3KGFkj"+
            "tCovoAuxLRx26fxV61i88EPKDRIPwnTO6BzpJNLxMJir/cDq1Sk4fzLd"+
            "LvA8ImkAqPrmFlfA7MQ+nCP2LuqUI/MGfoPKrKw56MfOwhZfH26+Gbpn"+
            "Hh92ZvivcdnzYcmz5RWz9ErDoi2EYUBx/jd00fDhqpPsFPxTAaBV9NmI"+
            "EWRruy7fgCJAvqnQFiAzrXuEQ/2AvhTPhm+62VwKWUA3z776pen7a6dY"+
            "vN0oaY7j2VT/le8tZAXnLaylsVUGca2eWoyr8/zPxOE+MFG76RcHKneq"+
            "GeS4fAwrCqrGhopvUdJxGW3twu4X7jFoaf1BSwo8UIk2z9xKewIDAQAB";
        
        /** 구글스토어 공개키 */
        public static String GoogleVendorPublicKey;
        /** 삼성스토어 테스트 모드 */
        public static boolean SamsungTestMode = false;
        /** TStore 테스트 모드 */
        public static boolean TstoreTestMode = false;
        /** SKT SDK의 AppID */
        public static String SKTAppID = null;
        /** NStore APPID */
        public static String NStoreID = null;
        /** NStore Test Mode */
        public static boolean NStoreTestMode = false;
        /** 삼성스토어 구매검증 사용 여부 */
        public static boolean SamsungUsePurchaseVerify = false;
        /** 삼성스토어 그룹ID */
        public static String SamsungGroupID = null;
        /** 항시 성공으로 취급하는 Test Mode */
        @Deprecated
        public static boolean TestAlwasySuccessMode = false;
        public static String SSAPI_PURCHASE_KEY = "nstore_purchase_list";
        /** Xiaomi AppID */
        public static String Xiaomi_AppId;
        /** Xiaomi AppKey */
        public static String Xiaomi_AppKey;
        /** 결제 과정이 시작될 때 그동안 복원된 구매정보가 없다면 자동으로 복원 과정을 끼워넣는지 여부 */
        public static boolean TryRestoreWhenFirstPurchase = true;
        /** 구매 직전확인창 */
        public static boolean ConfirmBeforePurchase = true;
        
        /**
         * When true, refreshSSPatcherAppProperty also writes "paid_user": "paid" if there is at
         * least one real purchase and "free" if there are none.
         */
        public static boolean AutoSetAppProperty_Paid = true;
    }
    	
    
    /**
     * None means idle. isProcessing and the retry loops in the request methods rely on this value
     * going back to None, which happens only in onStoreActivityDestory.
     */
    protected static enum RequestType {None, Purchase, RestoreAllFromMarket, Consume};
    
    /**
     * COUNTABLE_ITEM skips the already-purchased check before checkout. Only
     * SINGLE_PERMANENCY_ITEM entries from the server-restored list become purchases in
     * loadPurchasedItemList.
     */
    public static enum StoreItemType {SINGLE_PERMANENCY_ITEM,COUNTABLE_ITEM};
    
    /** 스토어에서 사용되는 문자열 테이블 */
    public static class StringTable {
        /**
         * initializeStringTable fills only the entries that are still null, so an app can assign
         * its own text before initialize. Texts shown through fillStringFormat may use the
         * {itemname} and {itemprice} placeholders.
         */
        public static String 
        MSG_check_bought_history=null,
        MSG_processing_purchase=null,
        MSG_complete_purchase=null,
        MSG_canceled_purchase=null,
        MSG_already_purchased=null,
        MSG_succ_restore=null,
        MSG_fail_restore=null,
        MSG_fail_network=null,
        MSG_fail_maintenance=null,
        MSG_fail_etc=null,
        MSG_confirm_purchase=null,
        MSG_processing_consume=null;
    }
        
    /**
     * SUCCESS_BUT_NO_PURCHASED_ITEM counts as success for a restore, so it sets the restore flag
     * and lets queued requests go on, but the message shown for it is MSG_fail_restore.
     */
    public static enum ResultType {
        SUCCESS, SUCCESS_BUT_NO_PURCHASED_ITEM,
        ERROR_SYSTEM_ERROR,ERROR_MAINTENANCE,ERROR_TIMEOUT,ERROR_PURCHASE_CANCEL,ERROR_ETC,ERROR_PURCHASED_ALREADY
    };
    
    /**
     * An app-defined product. store_item_id is the key the store uses and item_uid is the key the
     * app uses. registerStoreItem indexes the item under both, the UID in upper case.
     */
    public static class StoreItem {
        public final String store_item_id;
        public final String item_uid;
        public final String item_name;
        public final String item_price;
        public final StoreItemType item_type;
        
        /**
         * UIDs granted along with this item. refreshPurchasedItemMapping marks all of them
         * purchased once the item is purchased, and isPurchasedItemByStoreItemID treats the item
         * as purchased when every one of them is, provided the list is not empty.
         */
        public ArrayList<String> package_item_uids = new ArrayList<String>();
        
        /**
         * Name and price as reported by the store. They stay "" until a successful
         * queryStoreItemProductInfo, or a single-item registerStoreItem made after one, copies
         * them in.
         */
        public String item_name_from_store = "";
        public String item_price_from_store = "";
        
        public StoreItem(String store_item_id , String item_uid,String item_name,String item_price , StoreItemType item_type) {
            this.store_item_id = store_item_id;
            this.item_uid = item_uid; 
            this.item_name = item_name;
            this.item_price = item_price;
            this.item_type = item_type;
        }
    }
    
    /**
     * Working copy of the item being purchased, kept in mProcessingStoreItem. The transaction
     * fields start as null and nothing in this class assigns them.
     */
    public static class ProcessingStoreItem extends StoreItem {
        public String transaction_id = null;
        public String developer_payload = null;
        public ProcessingStoreItem(StoreItem item) {
            // Copies the five identity fields only; package_item_uids and the store-reported name
            // and price are not carried over, so the copy's lists start empty.
            super(item.store_item_id, item.item_uid, item.item_name, item.item_price,item.item_type);
        }
    }
    
    /**
     * 스토어 액티비티 인터페이스. 각 스토어 액티비티마다 복원기능과 구매기능, 소비기능을 구현해야 한다.
     */
    protected static interface IStoreActivity {
        /**
         * onStoreActivityInitializeComplete calls this, purchase or consume depending on
         * mCurrentRequestType, once for each request it starts.
         */
        public void restoreAll();
        /**
         * etcData is the object passed to purchaseItem, which may be null.
         */
        public void purchase(ProcessingStoreItem store_item,JSONObject etcData);
        /**
         * Receives mProcessingUnconsumedItems, the manager's own copy of the collection passed to
         * consumeItems.
         */
        public void consume(Collection<UnconsumedPurchasedItem> unconsumedItems);
        /**
         * Called only through closeStoreActivity, which posts the call to the main handler.
         */
        public void close();
        public void showProgressBar(String message);
        public void hideProgressBar();
        public boolean isShownProgressBar();
        /**
         * Used as the context for the confirmation dialogs, so it must be a live activity while a
         * request is running.
         */
        public Activity getOwnActivity();
        /** 스토어에 StoreItem에 관한 정보를 질의한다. */
        public void queryStoreItemInfo(Context ctx,Collection<String> store_item_ids,OnCompleteQueryStoreItemInfoListener listener);
    }
    
    /**
     * loadPurchasedItemList keeps an entry only while expired_date is after the current time.
     * Forced and server-restored entries use DBBase.MAX_DATE with quantity 1.
     */
    public static class PurchasedStoreItem {
        public String store_item_id;
        /** 구매수량 */
        public int item_quantity;
        /** 만료날짜 */
        public Date expired_date;
        
        public PurchasedStoreItem(String store_item_id,int item_quantity,Date expired_date) {
            this.store_item_id = store_item_id;
            this.item_quantity = item_quantity;
            this.expired_date = expired_date;
        }
    }
    
    /** 구매이력을 표현하는 클래스. 영수증 정보를 가지고 있다. */
    public static class PurchasedHistoryItem {
        /** 구매내역 고유번호 */
        public String transaction_id;
        public String store_item_id;
        public String payload_data;
        public String market_payload_data;
        public String signature_data;
        
        public PurchasedHistoryItem(String transaction_id,String store_item_id,String payload_data,String market_payload_data,String signature_data) {
            this.transaction_id = transaction_id; 
            this.store_item_id = store_item_id; 
            this.payload_data = payload_data; 
            this.market_payload_data = market_payload_data; 
            this.signature_data = signature_data; 
        }
    }
    
    /**
     * Copy constructor that carries over all five receipt fields of the history item it is given.
     */
    public static class UnconsumedPurchasedItem extends PurchasedHistoryItem {
        public UnconsumedPurchasedItem(PurchasedHistoryItem item) {
        	super(item.transaction_id, item.store_item_id, item.payload_data, item.market_payload_data, item.signature_data);
        }
    	public UnconsumedPurchasedItem(String transaction_id,String store_item_id,String payload_data,String market_payload_data,String signature_data) {
    	    super(transaction_id, store_item_id, payload_data, market_payload_data, signature_data);
        }
    }
    /** IStoreActivity 루틴이 모두 끝났을 시 받아지는 Callback */
    public static interface OnCompleteStoreProcessListener {
        /** IStoreActivity 루틴이 모두 끝났을 시 받아지는 Callback */
        public boolean OnCompleteStoreProcess(ResultType resultType);
    }
    /** 소비 루틴이 끝났을시 받아지는 Callback */
    public static interface OnCompleteConsumeItemListener {
        /** 소비가 끝 났을 시 받아지는 callback */
        public boolean OnCompleteConsumeItem(boolean isSuccess,Collection<UnconsumedPurchasedItem> completed,Collection<UnconsumedPurchasedItem> pending);
    }
    /** 스토어에 제품 정보 질의 결과 */
    public static class StoreItemInfoFromStore {
        /**
         * All four values may be null or empty. broadcastEventLocal checks the two price fields
         * before it uses them.
         */
        public StoreItemInfoFromStore(String itemName,String itemPrice,String itemPriceAmountMicros,String itemPriceCurrencyCode) {
            this.itemName = itemName;
            this.itemPrice = itemPrice;
            this.itemPriceAmountMicros = itemPriceAmountMicros;
            this.itemPriceCurrencyCode = itemPriceCurrencyCode;
        }
        /** 제품이름 */
        public final String itemName;
        /** 제품가격(포맷팅됨) */
        public final String itemPrice;
        /**
         * Price in millionths, as a decimal string. broadcastEventLocal parses it as a long and
         * divides by 1,000,000, so "1990000" becomes 1.99.
         */
        public final String itemPriceAmountMicros;
        /**
         * Sent in the broadcast only when the micros value is also non-empty.
         */
        public final String itemPriceCurrencyCode;
    }
    /** 스토어에 제품 정보 질의 Callback  */
    public static interface OnCompleteQueryStoreItemInfoListener {
        /**
         * When the store activity cannot be created, the call is (false, null), so check isSuccess
         * before reading the map.
         */
        public void OnCompleteQueryStoreItemInfo(boolean isSuccess,Map<String, StoreItemInfoFromStore> storeitem_id2storeiteminfo);
    }
    
    /** 일부 구매내역을 SSIAP서버를 통해서 복원시키기 위해서 만든 클래스. */
    public static class RestoredItemFromSSServer {
        public String appid;
        /**
         * Compared case-insensitively in equals and upper-cased with Locale.US before the lookup
         * in mItemUppercaseUID2StoreItem.
         */
        public String storedUID; // without uppercase
        /**
         * Both mapping fields stay null until loadPurchasedItemList first finds a registered item
         * for storedUID. After that they are not overwritten.
         */
        public String mappingStoreItemID = null;
        public String mappingUID = null;
        
        @Override
        public int hashCode() {
            return storedUID.hashCode();
        }
        
        /**
         * Identity is checked first; otherwise two entries are equal when both appid and storedUID
         * match, ignoring case.
         */
        @Override
        public boolean equals(Object o) {
            boolean b = super.equals(o);
            if( !b && o != null && o instanceof RestoredItemFromSSServer ) {
                RestoredItemFromSSServer rhs = (RestoredItemFromSSServer)o;
                b = appid.equalsIgnoreCase(rhs.appid) && storedUID.equalsIgnoreCase(rhs.storedUID);
            }
            return b;
        }
    }
    
    public static interface IOnInvalidatePurchasedItemList {
        /**
         * Called at the end of every loadPurchasedItemList, after the UID mapping has been
         * rebuilt, so the listener sees up-to-date query results.
         */
        public void onInvalidatePurchasedItemList();
    }
    
    /**
     * Registered items keyed by store_item_id. A later registration with the same id replaces the
     * earlier one.
     */
    private HashMap<String, StoreItem> mStoreItemId2StoreItem = new HashMap<String, StoreItem>();
    /**
     * Keyed by item_uid upper-cased with Locale.US so that server-restored UIDs match whatever
     * their case. With Locale.US the result does not depend on the device locale.
     */
    private HashMap<String, StoreItem> mItemUppercaseUID2StoreItem = new HashMap<String, StoreItem>();
    // 진행정보
    private ProcessingStoreItem mProcessingStoreItem = null;
    /**
     * Copy of the items handed to the store activity for consuming. It is also passed to the
     * consume listener as the pending collection.
     */
    Collection<UnconsumedPurchasedItem> mProcessingUnconsumedItems = null;
    /**
     * A new empty list is made for each consume request; it is passed to the consume listener as
     * the completed collection.
     */
    Collection<UnconsumedPurchasedItem> mCompletedConsumedItems = null;
    
    private JSONObject mPurchasingEtcData = null; // 구매시 전달받은 기타 데이터
    private JSONObject mProcessingExtraOutputData = null; // 구매 진행전 전달받은 그외 데이터
    
    /**
     * Weak reference, so the manager does not keep a finished screen alive. startStoreActivity
     * launches from it, so setCurrentActivity must have been given a live activity before a
     * request starts when no store activity exists yet.
     */
    private WeakReference<Activity> mAct = new WeakReference<Activity>(null);
    /**
     * When this is non-null, startStoreActivity reuses the running store activity instead of
     * launching a new one. onStoreActivityDestory clears it.
     */
    private IStoreActivity mIStoreActivity = null;
    /**
     * Effective purchases: the real and forced entries merged, with expired ones removed. Every
     * purchased-state query reads this map or the UIDs derived from it.
     */
    private HashMap<String, PurchasedStoreItem> mPurchasedItemInfos = new HashMap<String, PurchasedStoreItem>(); // key: store_item_id, value: PurchasedStoreItem
    /**
     * Granted only in memory through addPurchasedItemForciblyByStoreItemId. These entries survive
     * each reload because loadPurchasedItemList does not clear this map.
     */
    private HashMap<String, PurchasedStoreItem> mForcedPurchasedItemInfos = new HashMap<String, PurchasedStoreItem>();
    /**
     * Database purchases plus server-restored permanent items, including expired ones.
     * refreshSSPatcherAppProperty reports this set rather than the effective one.
     */
    private HashMap<String, PurchasedStoreItem> mRealPurchasedItemInfos = new HashMap<String, PurchasedStoreItem>();
    /**
     * UIDs of effective purchases, including package UIDs. It is rebuilt in full by
     * refreshPurchasedItemMapping.
     */
    private HashSet<String> mPurchasedItemUIDs = new HashSet<String>();
    /**
     * Bound to the main looper, so every posted retry, request start and close runs on the UI
     * thread.
     */
    private Handler mHandler = null;
    private RequestType mCurrentRequestType = RequestType.None;
    private Object mCurrentRequestParam = null; // 현재 요청된 Param
    /**
     * Set when a request is dispatched to the store activity, so repeated initialize-complete
     * callbacks run the request only once; startStoreActivity resets it for each new request.
     */
    private boolean mStoreActivityInitialized = false;
    
    private Application mApp = null;
    
    private PublishingStore mPublishingStore = null;
    
    private DBBase mDB = null;
    
    /**
     * Only one listener is held at a time. A new restore or purchase replaces it, and it is
     * cleared once it has been called.
     */
    private OnCompleteStoreProcessListener mOnCompleteStoreProcessListener = null;
    private OnCompleteConsumeItemListener mOnCompleteConsumeItemListener = null;
    
    /**
     * Requests waiting for the store activity, oldest first. A first purchase may queue a restore
     * ahead of itself; onStoreActivityProcessingComplete clears whatever is left once a request is
     * done.
     */
    private ArrayList<Pair<RequestType, Object>> mQueueRequest = new ArrayList<Pair<RequestType, Object>>();
    
    /** SS서버로부터 복원된 아이템 목록 */
    private HashSet<RestoredItemFromSSServer> mRestoredItemsFromSSServer = new HashSet<RestoredItemFromSSServer>();
    /** 스토어에 질의한 제품 정보 (key: store_item_id) */
    private Map<String,StoreItemInfoFromStore> mStoreItemId2StoreItemInfoFromStore = new ConcurrentHashMap<String, StoreItemInfoFromStore>();
    /** 구매내역 변동시 호출되는 리스너 */
    private IOnInvalidatePurchasedItemList mOnInvalidatePurchasedItemListListener = null;
    
    private String mAppReceiptType = null;
    
    private Object mAppReceiptData = null;
    
    
    private static PurchaseManager gInstance =  null;
    private static IStoreImpl gStoreImplInstance = null;
    
    /**
     * Returns null until initialize has run.
     */
    public static PurchaseManager inst() {
        return gInstance;
    }
    
    /**
     * The first call creates the instance, fills the string table and then reads the
     * server-restored list. Because the constructor has already loaded purchases, that list only
     * takes effect at the next loadPurchasedItemList. Later calls reuse the instance but still
     * call the store implementation's start hook and check the store.
     */
    public static void initialize(Application application,PublishingStore storePlatform)  {
        if( gInstance == null ) {
            gInstance = new PurchaseManager(application,storePlatform);
            initializeStringTable(application);
            gInstance.loadRestoreItemsOfSSServer();
        }
        IStoreImpl storeImpl = gInstance.getStoreImpl();
        storeImpl.onInitializeFromApplciationStart(application);
        
        // The instance stays assigned even when this throws, so a mismatched store library fails
        // at start-up instead of later.
        if( storeImpl.getPublishingStore() != storePlatform ) {
            throw new IllegalStateException(String.format("Invalid library! ssiap::initialize %s != %s",storePlatform.name(),storeImpl.getPublishingStore().name()));
        }
    }
    
    /**
     * Each entry is loaded from resources only if it is still null, so values set by the app
     * before initialize are kept.
     */
    private static void initializeStringTable(Application app) {
        if (StringTable.MSG_check_bought_history == null)
            StringTable.MSG_check_bought_history = app.getString( R.string.ssiap_check_bought_history );
        if (StringTable.MSG_processing_purchase == null)
            StringTable.MSG_processing_purchase = app.getString( R.string.ssiap_processing_purchase );
        if (StringTable.MSG_complete_purchase == null)
            StringTable.MSG_complete_purchase = app.getString( R.string.ssiap_complete_purchase );
        if (StringTable.MSG_canceled_purchase == null)
            StringTable.MSG_canceled_purchase = app.getString( R.string.ssiap_canceled_purchase );
        if (StringTable.MSG_already_purchased == null) 
            StringTable.MSG_already_purchased = app.getString( R.string.ssiap_already_purchased );
        if (StringTable.MSG_succ_restore == null )
            StringTable.MSG_succ_restore = app.getString( R.string.ssiap_succ_restore );
        if (StringTable.MSG_fail_restore == null )
            StringTable.MSG_fail_restore = app.getString( R.string.ssiap_fail_restore );
        if (StringTable.MSG_fail_network == null )
            StringTable.MSG_fail_network = app.getString( R.string.ssiap_fail_network );
        if (StringTable.MSG_fail_maintenance == null) 
            StringTable.MSG_fail_maintenance = app.getString( R.string.ssiap_fail_maintenance );
        if (StringTable.MSG_fail_etc == null)
            StringTable.MSG_fail_etc = app.getString( R.string.ssiap_fail_etc );
        if (StringTable.MSG_confirm_purchase == null) 
            StringTable.MSG_confirm_purchase = app.getString( R.string.ssiap_confirm_purchase );
        if (StringTable.MSG_processing_consume == null) 
            StringTable.MSG_processing_consume = app.getString( R.string.ssiap_processing_consume );
    }
    
    public static void deinitialize() {
        // Closes the database and drops the activity reference; the static instance itself is left
        // in place.
        if( gInstance != null ){
            gInstance.close();
        }
    }
    
    /** developer payload에서 etcdata를 꺼낸다 */
    public static JSONObject getEtcDataFromDeveloperPayload(String developer_payload_data) {
        // Returns null for a null payload, for text that is not a JSON object, or when "etcdata"
        // is missing or not an object; parse failures are logged. For example
        // '{"etcdata":{"a":1}}' gives {"a":1}.
        JSONObject rc = null;
        if( developer_payload_data != null ) {
            try {
                JSONObject f = new JSONObject(developer_payload_data);
                rc = f.getJSONObject("etcdata");
            } catch(Exception e) {
                SSLog.e(TAG, "getEtcData - parsing error",e);
            }
        }
        return rc;
    }
    /**
     * Adds or replaces the "etcdata" member. A null payload, or one that is not a JSON object,
     * comes back unchanged. For example '{"x":1}' with {"a":2} gives '{"x":1,"etcdata":{"a":2}}'.
     */
    public static String setEtcDataToDeveloperPayload(String developer_payload_data,JSONObject etcData)    {
        String result = developer_payload_data;
        if( developer_payload_data != null ) {
            try {
                JSONObject json = new JSONObject(developer_payload_data);
                json.put("etcdata", etcData);
                result = json.toString();
            } catch(Exception e) {
                SSLog.e(TAG, "setEtcDataToDeveloperPayload - parsing error",e);
            }
        }
        return result;
    }
    
    private PurchaseManager(Application application,PublishingStore storeID)    {
        mApp = application;
        mPublishingStore = storeID;
        
        // Every retry and callback is posted to this main-looper handler, which puts all request
        // handling on the UI thread.
        mHandler = new Handler( Looper.getMainLooper() );
        // The database must exist before loadPurchasedItemList, which reads purchases from it
        // right after.
        mDB = getStoreImpl().createDB(mApp);
        
        loadPurchasedItemList();
    }
    
    public PublishingStore getPublishingStore() {
        return this.mPublishingStore; 
    }
    
    private void close() {
        mAct.clear();
        if( mDB != null ) {
            mDB.close();
        }
    }
    
    @Override
    protected void finalize() throws Throwable {
        close();
    	super.finalize();
    }
    
    /** 구매내역 저장소 */
    public DBBase getDatabase() {
    	return this.mDB;
    }
    
    public boolean hasRestoreAllHistory() {
    	return hasRestoreFromMarketHistory();
    }
    
    public boolean hasRestoreFromMarketHistory() {
        // Reads through the static instance rather than this, so it requires initialize to have
        // run. It returns false when no restore has ever succeeded.
        return gInstance.mApp.getSharedPreferences(SSIAP_PREFDB_NAME, Context.MODE_PRIVATE).getBoolean(DB_FIELD_RESTORE_FROM_MARKET_HISTORY, false);
    }
    
    public void markRestoreFromMarketHistoryFlag(boolean b) {
    	SharedPreferences.Editor e = gInstance.mApp.getSharedPreferences(SSIAP_PREFDB_NAME, Context.MODE_PRIVATE).edit();
        e.putBoolean(DB_FIELD_RESTORE_FROM_MARKET_HISTORY, b );
        // commit writes synchronously, so the flag is on disk before the chained request starts.
        e.commit();
    }
    
    @Deprecated
    private void loadRestoreItemsOfSSServer() {
    	// Cleared first, so calling this again replaces the set instead of adding to it. When an
    	// element is malformed, the entries parsed before it stay and the rest are dropped.
    	mRestoredItemsFromSSServer.clear();
    	String restoreJson = gInstance.mApp.getSharedPreferences(SSIAP_PREFDB_NAME, Context.MODE_PRIVATE).getString(DB_FIELD_RESTORE_ITEMS_OF_SSSERVER, "[]" );
    	try {
        	JSONArray arr = new JSONArray( restoreJson );
        	for( int i = 0 ; i < arr.length() ; ++i ) {
        		RestoredItemFromSSServer x = new RestoredItemFromSSServer();
        		JSONObject o = arr.getJSONObject(i);
        		x.appid = o.getString("appid");
        		x.storedUID = o.getString("stored_uid");
        		mRestoredItemsFromSSServer.add(x);
        	}
    	} catch(JSONException e) {
    		Log.e(TAG, "",e);
    	}
    }
    
    protected void setCurrentIStoreActivity(IStoreActivity ss) {
    	mIStoreActivity = ss;
    }
    
    /** 구매정보가 변경되었을 때 실행하기 위한 리스너를 설정한다 */
    public void setOnInvalidatePurchasedItemListListener(IOnInvalidatePurchasedItemList listener) {
    	mOnInvalidatePurchasedItemListListener = listener;
    }
    
    protected void showProgressBar(String message) {
        // Fills in the placeholders first. Without a store activity nothing is shown.
        String transformedString = fillStringFormat(message);
        if( mIStoreActivity != null ) {
            mIStoreActivity.showProgressBar(transformedString);
        }
    }
    protected boolean isShownProgressBar() {
        if( mIStoreActivity != null ) {
            return mIStoreActivity.isShownProgressBar();
        } else {
            return false;
        }
    }
    protected void hideProgressBar() {
        if( mIStoreActivity != null ) {
            mIStoreActivity.hideProgressBar();
        }
    }
    /**
     * afterClosedRunnable runs whether the user taps the button or cancels the dialog. Without a
     * store activity no dialog appears and the runnable never runs.
     */
    public void showConfirmAlertDlg(final String message, final Runnable afterClosedRunnable) {
        String transformedString = fillStringFormat(message); 
        if( mIStoreActivity != null ) {
            Activity act = mIStoreActivity.getOwnActivity();
            new AlertDialog.Builder(act)
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if( afterClosedRunnable != null ) {
                        afterClosedRunnable.run();
                    }
                }
            })
            .setTitle(act.getString(R.string.ssiap_popup_title_confirm))
            .setMessage(transformedString)
            .setPositiveButton(act.getString(R.string.ssiap_btn_confirm), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if( afterClosedRunnable != null ) {
                        afterClosedRunnable.run();
                    }
                }
            })
            .show();
        }
    }
    
    /**
     * 등록된 스토어 아이템을 모두 지운다. 스토어 아이템의 변경이 발생하였을 시에만 호출되면 된다.
     */
    public void clearRegisteredStoreItems() {
        mStoreItemId2StoreItem.clear();
        mItemUppercaseUID2StoreItem.clear();
        // Refreshing the mapping here removes the UIDs of items that are no longer registered from
        // the purchased set.
        refreshPurchasedItemMapping();
    }
    
    /**
     * Ignores null items and null or empty ids, but item_uid must be non-null because it is
     * upper-cased. Store name and price already cached from an earlier query are copied in, and
     * the UID mapping is refreshed after every single call.
     */
    public void registerStoreItem(StoreItem storeItem) {
        if( storeItem != null && storeItem.store_item_id != null && storeItem.store_item_id.equals("") == false ) {
            
            StoreItemInfoFromStore nstoreiteminfo = this.mStoreItemId2StoreItemInfoFromStore.get(storeItem.store_item_id);
            if( nstoreiteminfo != null ) {
                storeItem.item_name_from_store = nstoreiteminfo.itemName;
                storeItem.item_price_from_store = nstoreiteminfo.itemPrice;
            }
            
            mStoreItemId2StoreItem.put(storeItem.store_item_id, storeItem);
            mItemUppercaseUID2StoreItem.put(storeItem.item_uid.toUpperCase(Locale.US), storeItem);
            
            SSLog.d(TAG,"Register store_item_id: "+storeItem.store_item_id+" uid: "+storeItem.item_uid + " name: "+ storeItem.item_name + " price: " + storeItem.item_price + " type: " + storeItem.item_type);
            for( int i = 0 ; i < storeItem.package_item_uids.size() ; ++i ) {
                SSLog.d(TAG,"   - item_uid: "+ storeItem.package_item_uids.get(i));
            }
            
            refreshPurchasedItemMapping();
        }
    }
    /**
     * Unlike the single-item version, this does not copy cached store info, and it refreshes the
     * mapping once after the whole batch.
     */
    public void registerStoreItem(Collection<StoreItem> storeItems) {
        for(  StoreItem storeItem : storeItems ) {
            if( storeItem != null && storeItem.store_item_id != null && storeItem.store_item_id.equals("") == false ) {
                mStoreItemId2StoreItem.put(storeItem.store_item_id, storeItem);
                mItemUppercaseUID2StoreItem.put(storeItem.item_uid.toUpperCase(Locale.US), storeItem);
                
                SSLog.d(TAG,"Register store_item_id: "+storeItem.store_item_id+" item_uid: "+storeItem.item_uid);
                for( int i = 0 ; i < storeItem.package_item_uids.size() ; ++i ) {
                    SSLog.d(TAG,"   - item_uid: "+ storeItem.package_item_uids.get(i));
                }
            }
        }
        refreshPurchasedItemMapping();
    }
    
    public StoreItem getStoreItem(String store_item_id) {
        return mStoreItemId2StoreItem.get(store_item_id);
    }
    
    public StoreItemInfoFromStore getStoreItemInfoFromStore(String store_item_id) {    	
		return mStoreItemId2StoreItemInfoFromStore.get(store_item_id);
	}
    
    /**
     * StoreItemID 기준으로 구매여부를 판단한다.
     * @param store_item_id
     * @return
     */
    public boolean isPurchasedItemByStoreItemID(String store_item_id)    {
        // Checks in order: the id has an effective purchase, its own UID is purchased, then the
        // package rule. The item must be registered, because its lookup result is dereferenced
        // without a check.
        boolean x = mPurchasedItemInfos.containsKey(store_item_id);
        
        if( x == false ) {
	        StoreItem storeItem = mStoreItemId2StoreItem.get(store_item_id);
	        // 기본 판단
	        x = isPurchasedItemByItemUID(storeItem.item_uid);
	        // 패키지 판단
	        if( x == false ) {
	            int bought_cnt = 0;
	            for( String x_uid : storeItem.package_item_uids ) {
	                boolean b = isPurchasedItemByItemUID(x_uid);
	                if( b ) {
	                    ++bought_cnt;
	                }
	            }
	            // Requires bought_cnt > 0, so an empty package never counts. With package [A, B],
	            // owning A and B gives true and owning only A gives false.
	            if( bought_cnt > 0 && bought_cnt == storeItem.package_item_uids.size() ) {
	                x = true;
	            }
	        }
        }
        
        return x;
    }
    public boolean isPurchasedItemByItemUID(String item_uid) {
    	// Exact, case-sensitive match against the derived UID set, which is only up to date after
    	// refreshPurchasedItemMapping.
    	return mPurchasedItemUIDs.contains(item_uid);
    }
    public Set<String> getPurchasedItemUIDs() {
        // Returns copies, so callers cannot change the manager's state through them.
        return new HashSet<String>(mPurchasedItemUIDs);
    }
    public Set<String> getPurchasedStoreItemIds() {
        return new HashSet<String>(mPurchasedItemInfos.keySet());
    }
    
    public Set<PurchasedStoreItem> getPurchasedStoreItemInfos() {
    	return new HashSet<PurchasedStoreItem>(mPurchasedItemInfos.values());
    }
    
    @Deprecated
    public Collection<PurchasedHistoryItem> getPurchasedHistoryItemList() {
    	return this.mDB.getPurchasedHistoryList();
    }
    
    public Set<String> getRealPurchasedStoreItemIds() {
        return new HashSet<String>(mRealPurchasedItemInfos.keySet());
    }
    
    protected void loadPurchasedItemList() {
    	// Rebuilds both maps from scratch. The forced map is kept, so forced grants survive every
    	// reload.
    	mPurchasedItemInfos.clear();
    	mRealPurchasedItemInfos.clear();
    	{
    	    Collection<PurchasedStoreItem> purchasedStoreItems = this.mDB.getPurchasedItemList();
    	    for( RestoredItemFromSSServer x : mRestoredItemsFromSSServer ) {
    	    	// Server-restored entries whose UID is not registered yet are logged and skipped.
    	    	// They are picked up on a later reload once the item has been registered.
    	    	String itemUID = x.storedUID.toUpperCase(Locale.US);
    	    	StoreItem storeItem = mItemUppercaseUID2StoreItem.get(itemUID);
    	    	if( storeItem == null ) {
    	    		Log.e(TAG, "storedUID : " + itemUID + " is not registered.");
    	    	} else {
    	    		if( x.mappingUID == null ) {
    	    			x.mappingUID = storeItem.item_uid;
    	    			x.mappingStoreItemID = storeItem.store_item_id;
    	    		}
    	    		if( storeItem.item_type == StoreItemType.SINGLE_PERMANENCY_ITEM ) {
    	    		    // Server-restored permanent items never expire and count as quantity 1.
    	    		    PurchasedStoreItem nx = new PurchasedStoreItem(x.mappingStoreItemID,1,DBBase.MAX_DATE);
    	    		    mRealPurchasedItemInfos.put(nx.store_item_id, nx);
    	    		}
    	    	}
    	    }
    	    // Added after the server-restored entries, so a database row for the same
    	    // store_item_id replaces the restored one.
    	    for( PurchasedStoreItem psi : purchasedStoreItems ) {
    	        mRealPurchasedItemInfos.put(psi.store_item_id, psi);
    	    }
    	    
    	    HashMap<String, PurchasedStoreItem> union = new HashMap<String, PurchasedStoreItem>();
    	    union.putAll(mRealPurchasedItemInfos);
    	    // Forced entries go in last and replace real ones with the same id.
    	    union.putAll(mForcedPurchasedItemInfos);    	    
    	    
    	    Date now = new Date();
    	    for( PurchasedStoreItem psi : union.values() ) {
    	    	// Strictly after now: an entry that expires at exactly the current moment is
    	    	// already excluded, and expired database rows stay in the real map only.
    	    	if( psi.expired_date.after(now) ) {
    	    	    mPurchasedItemInfos.put(psi.store_item_id, psi);
    	    	}
    	    }
    	}
    	// The mapping, then the listener, then the app property: the listener must see the UIDs
    	// already rebuilt.
    	refreshPurchasedItemMapping();
    	if( mOnInvalidatePurchasedItemListListener != null ) {
    		mOnInvalidatePurchasedItemListListener.onInvalidatePurchasedItemList();
    	}
    	refreshSSPatcherAppProperty();
    }
    /** 구매된 StoreItemID를 기준으로 구매된 UID 목록을 갱신한다. */
    protected void refreshPurchasedItemMapping() {
        // 내부적으로 UID 구매여부를 확인하려면 이 루틴이 호출되어야 한다.	
        mPurchasedItemUIDs.clear();
        // Ids of effective purchases that are not registered contribute no UIDs. registerStoreItem
        // refreshes the mapping, so registering an item later adds them.
        Set<String> purchasedStoreItemIds = getPurchasedStoreItemIds();
        for( String store_item_id : purchasedStoreItemIds ) {
            StoreItem storeItem = mStoreItemId2StoreItem.get(store_item_id);
            if( storeItem != null ) {
                if( storeItem.item_uid != null ) {
                    mPurchasedItemUIDs.add( storeItem.item_uid );
                }
                mPurchasedItemUIDs.addAll( storeItem.package_item_uids );
            }            
        }
    }
    
    protected boolean isProcessing() {
        return mCurrentRequestType != RequestType.None;
    }
    protected RequestType getCurrentRequestType() {
        return mCurrentRequestType;
    }
    
    protected void startStoreActivity() {
        // The queue must not be empty. The head request is taken off and becomes the current
        // request.
        Pair<RequestType,Object> requestObject = mQueueRequest.get(0);
        mQueueRequest.remove(0);
        IStoreImpl storeImpl = getStoreImpl();
        Intent it = new Intent(mAct.get() , storeImpl.getStoreActivityClass(mApp) );
        mCurrentRequestType = requestObject.first;
        mCurrentRequestParam = requestObject.second;
        // Reset so that onStoreActivityInitializeComplete dispatches the new request, including
        // when an existing store activity is reused.
        mStoreActivityInitialized = false;
        if( mIStoreActivity != null ) {
            // A store activity is already running, for example after a restore chains into the
            // queued purchase, so the next request starts at once.
            onStoreActivityInitializeComplete();
        } else {
            mAct.get().startActivity(it);
            // Launches without a transition animation, so the store activity does not visibly
            // replace the current screen.
            mAct.get().overridePendingTransition(0, 0);
        }
    }
    
    public void setCurrentActivity(Activity act) {
        mAct = new WeakReference<Activity>(act);
    }
    
    public void restoreAllItems() {
        restoreAllItems(null);
    }
    public void restoreAllItems(final OnCompleteStoreProcessListener listener) {
        // Busy or off the main thread: try again in 200 ms. This repeats with no limit until the
        // manager is idle and on the main thread.
        if( isProcessing() || isMainThread() == false ) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    restoreAllItems(listener);
                }
            };
            mHandler.postDelayed(runnable, 200);
        } else {
            // Stored before the activity starts, so the completion callback can find it.
            mOnCompleteStoreProcessListener = listener;
            
            _enqueue_restoreAllItems();
            startStoreActivity();
        }
    }
    private void _enqueue_restoreAllItems() {
        mQueueRequest.add(new Pair<RequestType, Object>(RequestType.RestoreAllFromMarket, null));
    }
    
    /**
     * Only in memory and never expires. The full reload updates the UIDs, the listener and the app
     * property; the app property reports real purchases only, so it does not change.
     */
    public void addPurchasedItemForciblyByStoreItemId(String store_item_id) {
        PurchasedStoreItem psi = new PurchasedStoreItem(store_item_id, 1, DBBase.MAX_DATE);
        mForcedPurchasedItemInfos.put(store_item_id, psi);
        loadPurchasedItemList();
    }
    
    public void addPurchasedItemForciblyByStoreItemId(Collection<String> store_item_ids) {
        for( String store_item_id : store_item_ids ) {
            PurchasedStoreItem psi = new PurchasedStoreItem(store_item_id, 1, DBBase.MAX_DATE);
            // A repeated id replaces the same entry, so it is counted once.
            mForcedPurchasedItemInfos.put(store_item_id, psi);
        }
        loadPurchasedItemList();
    }
    
    public void purchaseItem(String store_item_id) {
        purchaseItem(store_item_id, null,null);
    }
    
    public void purchaseItem(String store_item_id, OnCompleteStoreProcessListener listener,JSONObject etcData) {
        purchaseItem( store_item_id,listener,etcData,null );
    }
    
    public void purchaseItem(final String store_item_id,final OnCompleteStoreProcessListener listener,final JSONObject etcData,final JSONObject extraOutputData) {
        // Checked before the thread and busy test, so an unregistered id throws at once even when
        // called off the main thread.
        StoreItem storeItem = mStoreItemId2StoreItem.get(store_item_id);
        if( storeItem == null ) {
            throw new IllegalStateException("not registered store item");
        }
        if( isProcessing() || isMainThread() == false ) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    purchaseItem(store_item_id,listener,etcData,extraOutputData);
                }
            };
            mHandler.postDelayed(runnable, 200);
        } else {
            SSLog.i(TAG, "purchaseItem() pid: "+store_item_id);
            mOnCompleteStoreProcessListener = listener;
            // The fields copied here are what fillStringFormat and the confirmation dialog use for
            // the item name and price.
            mProcessingStoreItem = new ProcessingStoreItem(storeItem);
            mPurchasingEtcData = etcData;
            mProcessingExtraOutputData = extraOutputData;
            
            // Shown before the store activity exists, so it is visible only when a store activity
            // is already running.
            showProgressBar(StringTable.MSG_processing_purchase);
            
            // Queued ahead of the purchase, so the first purchase restores earlier purchases
            // before it checks whether the item is already owned.
            if( hasRestoreAllHistory() == false && StoreConfig.TryRestoreWhenFirstPurchase ) {
            	_enqueue_restoreAllItems();
            }
            broadcastEventLocal(ACTION_PURCHASE_INITIATED_CHECKOUT, store_item_id);
            
            // Placed behind any restore just queued; onStoreActivityProcessingComplete starts it
            // when the restore succeeds.
            mQueueRequest.add(new Pair<RequestType, Object>(RequestType.Purchase, null));            
            startStoreActivity();
        }
    }
    // 스토어 액티비티가 준비되면 현재 요청(복원, 구매, 소비)을 실행하는 루틴
    protected void onStoreActivityInitializeComplete() {
        // Runs only while a request is pending and has not been dispatched, so a repeated
        // activity-ready callback does nothing.
        if( mCurrentRequestType != RequestType.None && mStoreActivityInitialized == false ) {
            mStoreActivityInitialized = true;
            mHandler.post(new Runnable() {
                public void run() {
                    switch( mCurrentRequestType ) {
                    case None:
                        break;
                    case RestoreAllFromMarket:
                        mIStoreActivity.restoreAll();
                        break;
                    case Purchase:
                        hideProgressBar();
                        // Countable items can always be bought again. A permanent item is checked
                        // against the effective purchases, which a restore that just ran may have
                        // updated.
                        final boolean purchasedFinally = mProcessingStoreItem.item_type == StoreItemType.COUNTABLE_ITEM ? false : isPurchasedItemByStoreItemID(mProcessingStoreItem.store_item_id);
                        if( purchasedFinally ) {
                            // Posted instead of called directly, so the result is handled after
                            // this runnable has finished.
                            mHandler.post(new Runnable() {
                                public void run() {
                                    onStoreActivityProcessingComplete(ResultType.ERROR_PURCHASED_ALREADY,null);
                                }
                            });
                        } else {
                            if (StoreConfig.ConfirmBeforePurchase) {
                                String msg = fillStringFormat(StringTable.MSG_confirm_purchase);
                                new AlertDialog.Builder(mIStoreActivity.getOwnActivity())
                                .setTitle(R.string.ssiap_popup_title_confirm)
                                .setMessage(msg)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
									// Back or cancel logs a pay_btn_cancel web-log event and
									// closes the store activity.
									public void onCancel(DialogInterface dialog) {
										try {
											JSONObject linkData = new JSONObject();
											linkData.put("event", "pay_btn_cancel");
											linkData.put("uid", mProcessingStoreItem.item_uid);
											linkData.put("time", SSWebLog.getStringTime());
				
											SSWebLog.inst().addLog(linkData.toString());
										} catch( JSONException e ) {
											SSLog.e(TAG,"", e);
										}
										closeStoreActivity();
									}
								})
                                .setNegativeButton(R.string.ssiap_btn_no, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										try {
											JSONObject linkData = new JSONObject();
											linkData.put("event", "pay_btn_cancel");
											linkData.put("uid", mProcessingStoreItem.item_uid);
											linkData.put("time", SSWebLog.getStringTime());
				
											SSWebLog.inst().addLog(linkData.toString());
										} catch( JSONException e ) {
											SSLog.e(TAG,"", e);
										}
										closeStoreActivity();
									}
								})
                                .setPositiveButton(R.string.ssiap_btn_yes, new DialogInterface.OnClickListener() {
									// Only the positive button hands the item and its etc data to
									// the store activity.
									public void onClick(DialogInterface dialog, int which) {
										try {
											JSONObject linkData = new JSONObject();
											linkData.put("event", "pay_btn_ok");
											linkData.put("uid", mProcessingStoreItem.item_uid);
											linkData.put("time", SSWebLog.getStringTime());
				
											SSWebLog.inst().addLog(linkData.toString());
										} catch( JSONException e ) {
											SSLog.e(TAG,"", e);
										}
										mIStoreActivity.purchase(mProcessingStoreItem,mPurchasingEtcData);
									}
								})
                                .show();
                            } else {
                                mIStoreActivity.purchase(mProcessingStoreItem,mPurchasingEtcData);
                            }
                        }
                        break;
                    case Consume:
                        mIStoreActivity.consume(mProcessingUnconsumedItems);
                        break;
                    }
                }
            } );
        }
    }
    
    /**
     * m must not be null. With item name "Pack" and price "1,200", "Buy {itemname} for
     * {itemprice}?" becomes "Buy Pack for 1,200?". It uses the registered name and price, not the
     * values reported by the store.
     */
    protected String fillStringFormat(String m) {
        String str = new String(m);
        String item_name = "";
        String item_price = "";
        if( mProcessingStoreItem != null ) {
            item_name = mProcessingStoreItem.item_name; 
            item_price = mProcessingStoreItem.item_price;
        }
        str = str.replace(STRING_FORMAT_FIELD_ITEMNAME, item_name);
        str = str.replace(STRING_FORMAT_FIELD_ITEMPRICE, item_price);
        return str;
    }
    
    protected void onStoreActivityProcessingComplete(ResultType resultType,String customMessage) {
        SSLog.d(TAG,"onStoreActivityProcessing(): "+resultType);
        switch( mCurrentRequestType ) {
        // No request is running, for example when a report arrives late, so the result is ignored.
        case None: return;
        case Consume:
        case Purchase:
            hideProgressBar();
            break;
        case RestoreAllFromMarket:
            // A successful restore with more queued requests moves on to the next one, such as a
            // purchase, without calling a listener or showing a message. A failed restore falls
            // through: the queued purchase is dropped and the purchase listener receives the
            // restore's result.
            if( ResultType.SUCCESS == resultType || ResultType.SUCCESS_BUT_NO_PURCHASED_ITEM == resultType ) {
                markRestoreFromMarketHistoryFlag(true);
                if( mQueueRequest.size() > 0 ) {
                    startStoreActivity();
                    return;
                }
            }
            hideProgressBar();
            break;
        default:
            throw new IllegalStateException("not implemented for request type"+mCurrentRequestType);
        }
        
        // The request has ended, so any queued requests are discarded.
        mQueueRequest.clear();
        
        // A listener that returns false suppresses both the message and the automatic close, so it
        // must close the store activity itself.
        boolean rcb = true;
        if( mCurrentRequestType == RequestType.Consume ) {
            if( mOnCompleteConsumeItemListener != null ) {
                // isSuccess is true only for ResultType.SUCCESS. The consume listener is cleared
                // after this one call.
                rcb = mOnCompleteConsumeItemListener.OnCompleteConsumeItem(ResultType.SUCCESS == resultType, mCompletedConsumedItems,mProcessingUnconsumedItems);
                mOnCompleteConsumeItemListener = null;
            }
        } else {
            if( mOnCompleteStoreProcessListener != null ) {
                rcb = mOnCompleteStoreProcessListener.OnCompleteStoreProcess(resultType);
                mOnCompleteStoreProcessListener = null;
            }
            // Purchase result broadcasts go out for SUCCESS and ERROR_PURCHASE_CANCEL only, and
            // even when the listener returned false.
            if( mCurrentRequestType == RequestType.Purchase) {
            	if (resultType == ResultType.SUCCESS) {
            		broadcastEventLocal(ACTION_PURCHASE_SUCCESS, mProcessingStoreItem.store_item_id);
            	} else if(resultType == ResultType.ERROR_PURCHASE_CANCEL ) {
            		broadcastEventLocal(ACTION_PURCHASE_CANCELED, mProcessingStoreItem.store_item_id);
            	}
            }
        }
        
        
        if( rcb ) {
            String msg = null;
            if( resultType == ResultType.SUCCESS ) {
                if( mCurrentRequestType == RequestType.Purchase ) {
                    msg = StringTable.MSG_complete_purchase;
                } else if( mCurrentRequestType == RequestType.RestoreAllFromMarket ) {
                    msg = StringTable.MSG_succ_restore;
                } else if( mCurrentRequestType == RequestType.Consume ) {
                    // 소비 성공시에는 기본 메시지가 없다
                } else {
                    throw new IllegalStateException("No implemented! bug");
                }
            } else {
                // ERROR_SYSTEM_ERROR and ERROR_ETC keep this default message.
                msg = StringTable.MSG_fail_etc;
                switch( resultType ) {
                case SUCCESS_BUT_NO_PURCHASED_ITEM:
                    msg = StringTable.MSG_fail_restore;
                    break;
                case ERROR_TIMEOUT:
                    msg = StringTable.MSG_fail_network;
                    break;                
                case ERROR_PURCHASE_CANCEL:
                    msg = StringTable.MSG_canceled_purchase;
                    break;
                case ERROR_MAINTENANCE:
                    msg = StringTable.MSG_fail_maintenance;
                    break;
                case ERROR_PURCHASED_ALREADY:
                    // Reloads first, so the effective purchases already include the item when the
                    // message is shown.
                    loadPurchasedItemList();
                    msg = StringTable.MSG_already_purchased;
                    break;
                }
            }
            // A custom message replaces any default, success messages included. An empty custom
            // message leads to a silent close.
            if( customMessage != null ) {
                msg = customMessage;
            }
            // A successful consume has no message, so the activity closes straight away. Otherwise
            // the activity closes once the message dialog has been dismissed.
            if( msg != null &&  msg.length() > 0 ) {
                showConfirmAlertDlg( msg, mCloseActivityRunnable );
            } else {
                closeStoreActivity();
            }
        }
    }
    /**
     * Kept in a field so that each message dialog can use the same close action.
     */
    final Runnable mCloseActivityRunnable = new Runnable() {            
        public void run() {
            closeStoreActivity();
        }
    };
    
    protected void onStoreActivityDestory() {
        // Every finished request clears the queue, so a non-empty queue here means the activity
        // ended in the middle of a restore-then-purchase chain.
        if( mQueueRequest.size() > 0 ) {
            throw new IllegalStateException("bug");
        }
        // Back to idle: any request methods waiting in their 200 ms retry loop can now proceed.
        mCurrentRequestType = RequestType.None;
        hideProgressBar();
        
        mStoreActivityInitialized = false;
        mIStoreActivity = null;
    }
    
    public void closeStoreActivity() {
        // Posted to the main handler. When no store activity is registered by the time it runs,
        // nothing happens.
        mHandler.post(new Runnable() {
            public void run() {
                if( mIStoreActivity != null ) {
                    mIStoreActivity.close();
                }
            }
        } );
    }
    
    @Deprecated
    public void updateEtcDataInPurchasedHistoryItem(PurchasedHistoryItem phi) {
    	this.mDB.updateEtcDataInPurchasedHistoryItem(phi);
    }
    
    /** 현재 작업중인 ProcessingStoreItem을 반환한다. */
    public ProcessingStoreItem getProcessingStoreItem() {
        return mProcessingStoreItem;
    }
    
    public JSONObject getProcessingExtraOutputData() {
    	return mProcessingExtraOutputData;
    }
    
    /** 소비되지 않은 구매 아이템 목록을 반환한다. */
    public ArrayList<UnconsumedPurchasedItem> getUnconsumedPurchaseItem() {
    	return mDB.getUnconsumedPurchaseItem();
    }
    
    /** 스토어에서 가지고 있는 소비형 아이템들을 소비시킨다. */
    public void consumeItems(final Collection<UnconsumedPurchasedItem> uis,final OnCompleteConsumeItemListener listener) {
    	// Same 200 ms main-thread retry as restoreAllItems and purchaseItem.
    	if( isProcessing() || isMainThread() == false ) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                	consumeItems(uis, listener);
                }
            };
            mHandler.postDelayed(runnable, 200);
        } else {
        	SSLog.i(TAG, "consumeItems cnt:"+uis.size());
        	mOnCompleteConsumeItemListener = listener;
            // Copied, so changes the caller makes to its own collection later do not affect the
            // request.
            mProcessingUnconsumedItems = new ArrayList<UnconsumedPurchasedItem>(uis);
            mCompletedConsumedItems = new ArrayList<UnconsumedPurchasedItem>();
            mQueueRequest.add(new Pair<RequestType, Object>(RequestType.Consume, null));
            startStoreActivity();
        }
    }
    
    /**
     * 주어진 StoreItemID들에 대해서 스토어에 가격과 제품이름 정보를 질의한다.
     * @param ctx
     * @param store_item_ids
     * @param listener
     */
    public void queryStoreItemProductInfo(final Context ctx,final Collection<String> store_item_ids,final OnCompleteQueryStoreItemInfoListener listener) {
        // 현재는 Separated Thread에서 처리하지 못한다.
        if( Looper.getMainLooper().equals(Looper.myLooper()) ) {
        	
        	// On success it first caches the results and updates the registered items' store name
        	// and price, then passes the original result to the caller's listener.
        	final OnCompleteQueryStoreItemInfoListener cachingListener = new OnCompleteQueryStoreItemInfoListener() {
				public void OnCompleteQueryStoreItemInfo(boolean isSuccess,Map<String, StoreItemInfoFromStore> storeitem_id2storeiteminfo) {
					if( isSuccess ) {
						mStoreItemId2StoreItemInfoFromStore.putAll(storeitem_id2storeiteminfo);    					
						for( String store_item_id : storeitem_id2storeiteminfo.keySet() ) {
							StoreItem si = mStoreItemId2StoreItem.get(store_item_id);
							StoreItemInfoFromStore siinfo = storeitem_id2storeiteminfo.get(store_item_id);
							if( si != null && siinfo != null ) {
								si.item_name_from_store = siinfo.itemName;
								si.item_price_from_store = siinfo.itemPrice;
							}
						}
					}
					if( listener != null ) {
						listener.OnCompleteQueryStoreItemInfo(isSuccess, storeitem_id2storeiteminfo);
					}
				}
			};
			
			try {
			    // Creates the store activity class with its no-argument constructor only to run
			    // the query; the activity is never started. Any failure here reports (false,
			    // null).
			    IStoreActivity ss = (IStoreActivity)getStoreImpl().getStoreActivityClass(mApp).newInstance();
			    ss.queryStoreItemInfo(ctx,store_item_ids, cachingListener);
			} catch( Exception e ) {
				Log.e(TAG,"Not supported yet");
				if( listener != null ) {
					listener.OnCompleteQueryStoreItemInfo(false, null);
				}
			} 
		} else {
			// The query must run on the main looper, so a call from another thread is re-posted
			// after 200 ms.
			final Runnable runnable = new Runnable() {
				@Override
				public void run() {
					queryStoreItemProductInfo(store_item_ids, listener);
				}
			};
			mHandler.postDelayed(runnable, 200);
		}
    }
    
    /**
     * 현재 앱에 등록된 StoreItemID에 대해서 스토어에 가격과 제품이름 정보를 질의한다.
     * @param listener
     */
    public void queryStoreItemProductInfo(OnCompleteQueryStoreItemInfoListener listener) {
        // Queries every store_item_id registered at the time of the call.
        queryStoreItemProductInfo(mStoreItemId2StoreItem.keySet(), listener);
    }
    
    /**
     * 스토어에 제품 정보를 질의한다.
     * @param store_item_ids
     * @param listener
     */
    public void queryStoreItemProductInfo(Collection<String> store_item_ids ,OnCompleteQueryStoreItemInfoListener listener) {
        // Uses the application context, so the query does not depend on any activity.
        queryStoreItemProductInfo(mApp.getApplicationContext(), store_item_ids, listener);
    }
    
    private static boolean isMainThread() {
        return Looper.getMainLooper().equals(Looper.myLooper());
    }
    
    protected void refreshSSPatcherAppProperty() {
    	// Uses real purchases, so forced grants do not count and expired purchases do. For example
    	// {"a","b"} gives purchased_item_ids ["a","b"] in set order and paid_user "paid"; an empty
    	// set gives "[]" and "free".
    	Set<String> pids = getRealPurchasedStoreItemIds();
		try {
			JSONArray jPids = new JSONArray(pids);
			SSAppProperty.setAppProperty(mApp,"purchased_item_ids",jPids.toString());
			if( StoreConfig.AutoSetAppProperty_Paid ) {
				String userType = jPids.length() > 0 ? "paid" : "free";
				SSAppProperty.setAppProperty(mApp, "paid_user", userType);
			}
		} catch (Exception e) {
			// Failures while writing the property are only logged.
			SSLog.e(TAG,"",e);
		}
    }    
    
    
    /**
     * Loads StoreImpl_Main by name the first time and caches it statically. It throws
     * IllegalStateException when no store library provides that class or its no-argument
     * constructor fails.
     */
    private IStoreImpl getStoreImpl() {
    	if( gStoreImplInstance != null ) {
    		return gStoreImplInstance;
    	} else {    		
    		Class<?> cls = null;
			try {
				cls = Class.forName("kr.co.sysavan.ssiap.StoreImpl_Main");
			} catch (ClassNotFoundException e) {
				cls = null;
			}
    		String classPath = (cls != null) ? cls.getName() : null;
    		if( classPath == null ) {
    			throw new IllegalStateException("Import sub ssiap_??? library");
    		}
    		
    		try{
    			gStoreImplInstance = (IStoreImpl)Class.forName(classPath).getConstructor().newInstance();
    		} catch(Exception e) {
    			throw new IllegalStateException(e);
    		}
    		
    		return gStoreImplInstance;
    	}
    }
        
    /** 로컬 브로드캐스트 매니저를 이용해 구매 이벤트 브로드캐스트를 보낸다.(동일 apk내의 모듈에서 감지하기 위한 broadcast) */
    private void broadcastEventLocal(String action,String store_item_id) {
    	SSLog.i(TAG, "broadcastEventLocal act:" + action + " " + store_item_id);
    	// Nothing is sent for a null or empty id.
    	if( TextUtils.isEmpty(store_item_id) ) {
    		return;
    	}
    	try {
    		Intent intent = new Intent(action);
    		intent.putExtra("store_item_id", store_item_id);
    		StoreItemInfoFromStore item = getStoreItemInfoFromStore(store_item_id);
    		if( item != null ) {
    			intent.putExtra("item_name", item.itemName);
    			intent.putExtra("display_price", item.itemPrice);
    			if( !TextUtils.isEmpty(item.itemPriceAmountMicros) && !TextUtils.isEmpty(item.itemPriceCurrencyCode) ) {
    				// "4990000" micros becomes 4.99. If the micros value is not numeric, the
    				// exception is caught below and nothing is broadcast.
    				double priceValue = Long.valueOf(item.itemPriceAmountMicros) / 1000000.;
    				intent.putExtra("price_value", priceValue);
    				intent.putExtra("currency_code", item.itemPriceCurrencyCode);
    			}
    		}
    		// LocalBroadcastManager keeps the event inside this app's process.
    		LocalBroadcastManager.getInstance(mApp).sendBroadcast(intent);
    	} catch (Throwable tr) {
    		Log.e(TAG, "", tr);
    	}
    }
    
    /**
     * Actions of the local broadcasts sent by broadcastEventLocal. Each intent carries
     * "store_item_id" and, when store info is cached, the name and price extras.
     */
    public static final String ACTION_PURCHASE_INITIATED_CHECKOUT = "kr.co.sysavan.ssiap.intent.INITIATED_CHECKOUT";
	public static final String ACTION_PURCHASE_SUCCESS = "kr.co.sysavan.ssiap.intent.PURCHASE_SUCCESS";
	public static final String ACTION_PURCHASE_CANCELED = "kr.co.sysavan.ssiap.intent.PURCHASE_CANCELED";
    
    /** 앱 영수증 타입을 반환한다. */
    public String getAppReceiptType() {
    	return this.mAppReceiptType;
    }
    
    /** 앱 영수증 데이터를 반환한다. */
    public Object getAppReceiptData() {
    	return this.mAppReceiptData;
    }
    
    /**
     * Stores the receipt type and data returned by getAppReceiptType and getAppReceiptData. The
     * log shows the type but only whether data is present.
     */
    void setAppReceiptForPinkfongID(String appReceiptType,Object appReceiptData) {
    	Log.i(TAG,"setAppReceiptForPinkfongID " + appReceiptType);
    	Log.i(TAG,"data : " + (appReceiptData != null ? "<redacted>" : "null"));
    	this.mAppReceiptType = appReceiptType;
    	this.mAppReceiptData = appReceiptData;
    }
}
