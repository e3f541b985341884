/*
 * Runs a Google billing purchase as the StoreController's listener, for countable items only.
 * onCreate registers this activity, builds the BillingHelper and restores saved flags, and
 * onResume starts billing setup once. purchaseItem queries the inventory for the SKU, consumes any
 * purchase still owned, then launches the purchase flow, whose outcome reaches purchaseListener
 * through onActivityResult. Billing callbacks are moved onto the main-looper handler before they
 * touch StoreController. A timeout armed when the activity restarts after a stop, and cleared on
 * finish or destroy, ends a pending request; the restore, query and consume operations throw.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;

import java.util.ArrayList;
import java.util.Collection;

import kr.co.sysavan.ssiap.StoreController.Callback;
import kr.co.sysavan.ssiap.StoreController.Consumable;
import kr.co.sysavan.ssiap.StoreController.Item;
import kr.co.sysavan.ssiap.StoreController.ItemType;
import kr.co.sysavan.ssiap.StoreController.Step;
import kr.co.sysavan.ssiap.StoreController.StoreListener;
import kr.co.sysavan.ssiap.StoreController.StoreResult;
import kr.co.sysavan.ssiap.billing.PurchaseInfo;
import kr.co.sysavan.ssiap.billing.BillingResult;
import kr.co.sysavan.ssiap.billing.Inventory;
import kr.co.sysavan.ssiap.billing.Purchase;
import kr.co.sysavan.ssiap.billing.BillingHelper;
import kr.co.sysavan.ssiap.bridge.PlatformBridge;
import kr.co.sysavan.sspatcher.LogUtils;
import kr.co.sysavan.sspatcher.ActivityUtils;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class GoogleStoreForComico extends Activity implements StoreListener {
	/**
	 * Set in onStop and saved across recreation; once true, every later onStart arms the timeout.
	 */
	boolean wasStopped = false;
	BillingHelper billingHelper;
	PlatformBridge bridge;
	/**
	 * Handles openLink, saves and restores its own state with the activity, and is cleared by
	 * releaseBridge.
	 */
	ActivityHelper pendingRequest = new ActivityHelper();
	/**
	 * Saved as its ordinal and restored with values()[ordinal], so reordering the constants
	 * changes what a saved bundle restores; 0 maps to Ready.
	 */
	SetupState setupState = SetupState.Ready;

	enum SetupState {
		Ready,
		StartSetup,
		Done,
	}

	/**
	 * Static, so shared by every instance, while removeCallbacks in cancelTimeout removes only
	 * this instance's timeoutTask.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());
	Runnable timeoutTask = new Runnable() {
		@Override
		public void run() {
			StoreController.getInstance().cancelPending();
			StoreController.getInstance().notifyResult(StoreResult.ERROR_TIMEOUT, null);
		}
	};
	
	/**
	 * Makes cancelTimeout run once per instance, although both onPause (when finishing) and
	 * onDestroy call it; abortRequest is therefore sent at most once.
	 */
	private boolean cancelled = false;
	private void cancelTimeout() {
		if (cancelled) {
			return;
		}
		cancelled = true;
		mainHandler.removeCallbacks(timeoutTask);
		StoreController.getInstance().abortRequest();
	}

	@Override
	public void restoreAll() {
		throw new IllegalStateException("Not support restoreAll()");
	}
	
	@Override
	public void queryProducts(Context context,
							  Collection<String> alist, Callback cb) {
		throw new IllegalStateException("Not supported");
	}

	@Override
	public void openLink(String link) {
		pendingRequest.openLink(GoogleStoreForComico.this, link);
	}
	
	@Override
	public void consumeAll(Collection<Consumable> purchases) {
		throw new IllegalStateException("Not support consume()");
	}

	@Override
	public void purchaseItem(final Item item, JSONObject etcData) {
		// Non-countable items throw before the step or any billing state changes.
		if (item.itemType != ItemType.COUNTABLE_ITEM) {
			throw new IllegalStateException("Only support countable item");
		}
		
		// The JSON text becomes the payload handed to launchPurchaseFlow; a failed put is
		// swallowed, so the payload may lack later keys.
		JSONObject extraData = new JSONObject();
		try {
			extraData.put("uid", item.userId);
			extraData.put("store", "googlemarket");
			extraData.put("etcdata", etcData);
		} catch (Exception e) {
		}
		item.extraData = extraData.toString();
		
		StoreController.getInstance().setStep(Step.REQUESTED);
		ArrayList<String> skuList = new ArrayList<>();
		skuList.add(item.itemId);
		// Only this one SKU is queried, so getPurchase below can find only a leftover purchase of
		// the same item.
		billingHelper.queryInventoryAsync(false, skuList, new BillingHelper.InventoryListener() {
			@Override
			public void onQueryInventoryFinished(final BillingResult result, final Inventory inventory) {
				LogUtils.debug("GoogleStoreCompat", "QueryInventory for consume finished.  result: " + result);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (result.isSuccess()) {
							final Purchase purchased = inventory.getPurchase(item.itemId);
							if (purchased == null) {
								// Request code 10001 and purchaseListener go with the flow; its
								// result returns through onActivityResult into
								// handleActivityResult.
								billingHelper.launchPurchaseFlow(GoogleStoreForComico.this, item.itemId,
										10001, purchaseListener, item.extraData);
							} else {
								// consume the leftover purchase before buying again
								billingHelper.consume(purchased, new BillingHelper.ConsumeListener() {
									@Override
									public void onConsumeFinished(final Purchase purchase, final BillingResult result) {
										// The relaunch runs on the main thread 200 ms after the
										// consume finishes; a failed consume ends the request with
										// ERROR_ETC instead.
										mainHandler.postDelayed(new Runnable() {
											@Override
											public void run() {
												if (result.isSuccess()) {
													billingHelper.launchPurchaseFlow(GoogleStoreForComico.this, item.itemId,
															10001, purchaseListener, item.extraData);
												} else {
													StoreController.getInstance().notifyResult(StoreResult.ERROR_ETC, null);
												}
											}
										}, 200);
									}
								});
							}
						} else {
							StoreController.getInstance().notifyResult(StoreResult.ERROR_ETC, null);
						}
					}
				});
			}
		});
	}

	@Override
	public void finishActivity() {
		finish();
	}
	
	@Override
	public Activity getActivity() {
		return this;
	}
	
	@Override
	public void releaseBridge() {
		pendingRequest.clear();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtils.debug("GoogleStoreCompat", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// Results the helper does not claim are still passed to super and reported as ERROR_ETC.
		if (billingHelper.handleActivityResult(requestCode, resultCode, data)) {
			LogUtils.debug("GoogleStoreCompat", "onActivityResult handled by IABUtil.");
		} else {
			super.onActivityResult(requestCode, resultCode, data);
			StoreController.getInstance().notifyResult(StoreResult.ERROR_ETC, null);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LogUtils.info("GoogleStoreCompat", "onConfigurationChanged " + newConfig.toString());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtils.info("GoogleStoreCompat", "onCreate " + savedInstanceState);
		Window window = getWindow();
		// requestWindowFeature has to come before any content is set, so this runs before
		// super.onCreate.
		if (window != null) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			window.setBackgroundDrawable(null);
		}

		super.onCreate(savedInstanceState);

		// Registered first so StoreController routes its calls to this activity before billing is
		// ready.
		StoreController.getInstance().setListener(this);
		// The saved bundle lets the helper restore the state it wrote in onSaveInstanceState.
		billingHelper = new BillingHelper(this, StoreController.Platform.GOOGLE_MARKET, savedInstanceState);
		billingHelper.setPurchaseListener(purchaseListener);
		billingHelper.setDebug(LogUtils.DEBUG);
		bridge = (PlatformBridge) StoreController.getInstance().getBridge();

		pendingRequest.init(this, savedInstanceState);

		// These keys must match the ones written in onSaveInstanceState; missing values fall back
		// to false and Ready.
		if (savedInstanceState != null) {
			wasStopped = savedInstanceState.getBoolean("mFlagOnStop", false);
			setupState = SetupState.values()[savedInstanceState.getInt("mSetupState", 0)];
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtils.info("GoogleStoreCompat", "onDestory");
		// dispose runs only if onCreate built a helper; cancelTimeout then drops the timer and
		// aborts the request.
		if (billingHelper != null) {
			billingHelper.dispose();
		}
		billingHelper = null;
		cancelTimeout();
	}

	@Override
	protected void onPause() {
		super.onPause();
		LogUtils.info("GoogleStoreCompat", "onPause " + isFinishing());

		// Only a finishing pause cancels; an ordinary pause keeps the pending request and timer.
		if (isFinishing()) {
			cancelTimeout();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// StartSetup is set before the async call so a second onResume cannot start setup again.
		if (setupState == SetupState.Ready) {
			setupState = SetupState.StartSetup;
			billingHelper.startSetup(new BillingHelper.SetupListener() {
				@Override
				public void onSetupFinished(BillingResult result) {
					LogUtils.debug("GoogleStoreCompat", "Setup finished.");
					// setupDone is reported even when setup failed; the failure is only logged.
					setupState = SetupState.Done;
					StoreController.getInstance().setupDone();

					if (!result.isSuccess()) {
						LogUtils.error("GoogleStoreCompat", "Problem setting up in-app billing: " + result);
					}
				}
			});
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		LogUtils.info("GoogleStoreCompat", "onSaveInstanceState");

		pendingRequest.saveState(outState);
		
		outState.putBoolean("mFlagOnStop", wasStopped);
        outState.putInt("mSetupState", setupState.ordinal());
        // billingHelper is used without a null check, so this relies on onDestroy not having run
        // yet.
        billingHelper.saveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (wasStopped) {
			LogUtils.info("GoogleStoreCompat", "onStart");

			// give up on the pending request if nothing happens within ten minutes
			mainHandler.postDelayed(timeoutTask, 600000L);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		wasStopped = true;
	}

	BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
		@Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
			// Failure codes not matched in the switch keep this ERROR_ETC value.
			StoreResult storeResult = StoreResult.ERROR_ETC;

			LogUtils.debug("GoogleStoreCompat", "Purchase finished: " + result + ", purchase: " + purchase);

	        if (result.isFailure()) {
				LogUtils.error("GoogleStoreCompat", "Error purchasing: " + result);
				int response = result.getResponse();
				// Codes -1005 and 1 map to ERROR_PURCHASE_CANCEL and send an "lb_btn" log for the
				// current item's user; 7 maps to ERROR_PURCHASED_ALREADY.
				switch (response) {
				case -1005:
				case 1:
					storeResult = StoreResult.ERROR_PURCHASE_CANCEL;
					
					try {
						JSONObject params = new JSONObject();
						params.put("event", "lb_btn");
						params.put("uid", StoreController.getInstance().getCurrentItem().userId);
						params.put("time", ActivityUtils.getTimestamp());
						ActivityUtils.getInstance().sendLog(params.toString());
					} catch (JSONException e) {
						LogUtils.error("GoogleStoreCompat", "", e);
					}
					
					break;

				case 7:
					storeResult = StoreResult.ERROR_PURCHASED_ALREADY;
					LogUtils.error("GoogleStoreCompat", "Developer bug!!!!");
					break;
				}
				
				StoreController.getInstance().notifyResult(storeResult, null);
				// completeRequest follows only the two mapped failures; an ERROR_ETC failure is
				// notified without completing the request.
				if (storeResult != StoreResult.ERROR_ETC) {
					StoreController.getInstance().completeRequest();
				}
	            return;
	        }

	        storeResult = StoreResult.SUCCESS;

			// The purchase is recorded through the bridge as PURCHASED before it is consumed, so
			// the record exists even if consuming fails.
			bridge.recordPurchase(purchase.getOrderId(), purchase.getSku(),
					PurchaseInfo.PurchaseState.PURCHASED, purchase.getPayload(), purchase.getToken());
			Item item = StoreController.getInstance().getCurrentItem();
			// The order id becomes the current item's transaction id and is also sent as "tid" in
			// the "rb_btn" log.
			item.transactionId = purchase.getOrderId();

			try {
				JSONObject params = new JSONObject();
				params.put("event", "rb_btn");
				params.put("uid", item.userId);
				params.put("tid", purchase.getOrderId());
				params.put("sid", item.itemId);
				params.put("time", ActivityUtils.getTimestamp());
				ActivityUtils.getInstance().sendLog(params.toString());
			} catch (JSONException e) {
				LogUtils.error("GoogleStoreCompat", "", e);
			}

	        // SUCCESS is notified and the request completed whatever the consume result; that
	        // result is only logged.
	        billingHelper.consume(purchase, new BillingHelper.ConsumeListener() {
				@Override
				public void onConsumeFinished(final Purchase purchase, final BillingResult result) {
					LogUtils.info("GoogleStoreCompat", "consume after purchase : " + result.isSuccess());

					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							StoreController.getInstance().notifyResult(StoreResult.SUCCESS, null);
							StoreController.getInstance().completeRequest();
						}
					});
				}
			});
        }
    };
}
