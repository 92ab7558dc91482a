/*
 * Order of use: startSetup must report success before queryInventoryAsync, consumeAsync or
 * launchPurchaseFlow is called, because each of these throws IllegalStateException otherwise.
 * Setup's listener is called from the service connection callback, or at once when binding fails.
 * Query and consume each start a new thread that calls the billing service, then post their
 * listener back through mainHandler. launchPurchaseFlow calls the service on the caller's thread
 * and keeps the open purchase in three fields until the host activity passes the buy screen's
 * result to handleActivityResult. Every outcome is an IabResult holding a billing response code or
 * the helper's own -1001.
 */
package com.telrobex.iap.play_v3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Google Play in-app billing v3 client: binds the Play Store's billing service, queries owned items,
 * launches the buy screen and consumes purchases. Service calls that may block run on a worker thread;
 * listeners are called on the main thread. Each purchase's signature is checked against the public key
 * given; a purchase that does not verify, and every purchase when no key is given, is not handed on.
 */
public class IabHelper {
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    /**
     * Version 3 is sent with every service call, and ITEM_TYPE_INAPP is the only item type this
     * helper queries, buys or consumes.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";

    // Response codes of the billing v3 API
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * IabResult.isCanceled checks for 1; setup failures report 3; a failed or unverified purchase
     * reports 6.
     */
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    // Helper's own code: the service call threw
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;

    // Keys of the service's response bundles and of the buy screen's result intent
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    /**
     * BUY_INTENT is read from getBuyIntent's bundle, the two list keys from getPurchases' bundle,
     * and the two single keys from the buy screen's result intent.
     */
    static final String BUY_INTENT = "BUY_INTENT";
    static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    private static final String TAG = "IabHelper";

    private final Context context;
    private final String base64PublicKey;
    /**
     * Bound to the main looper, so posted listeners run on the main thread whichever thread built
     * the helper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLogging;
    /**
     * Null until the service connects, and null again after it disconnects.
     */
    private IInAppBillingService service;
    /**
     * True only after isBillingSupported answered OK; a disconnect sets it back to false, so later
     * calls throw until a new setup succeeds.
     */
    private boolean setupDone;

    // The purchase whose buy screen is open
    private int purchaseRequestCode;
    private String purchaseSku;
    /**
     * A non-null listener marks an open buy screen; the request code and sku mean something only
     * while it is set.
     */
    private OnIabPurchaseFinishedListener purchaseListener;

    /**
     * A null or malformed key makes every verification false, so queries return no purchases and
     * every completed buy is reported as an error.
     */
    public IabHelper(Context context, String base64PublicKey) {
        this.context = context;
        this.base64PublicKey = base64PublicKey;
    }

    /** True when signature (base64) is a SHA1withRSA signature of purchaseData under the public key given. */
    private boolean verifyPurchase(String purchaseData, String signature) {
        try {
            Signature check = Signature.getInstance("SHA1withRSA");
            check.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                    android.util.Base64.decode(base64PublicKey, android.util.Base64.DEFAULT))));
            // The signature covers the UTF-8 bytes of the purchase JSON exactly as the store sent
            // it, so the string must reach this check unchanged.
            check.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            return check.verify(android.util.Base64.decode(signature, android.util.Base64.DEFAULT));
        } catch (Exception e) {
            // no key, no data or a malformed key or signature
            return false;
        }
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    private void logDebug(String msg) {
        if (debugLogging) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Binding is asynchronous: the listener usually hears later, from onServiceConnected on the
     * main thread, and hears synchronously only when bindService returns false.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // asInterface returns null for a null binder, which is reported as billing
                // unavailable rather than failing later.
                service = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    response = service == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
                            : service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                } catch (Exception e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Example: isBillingSupported answers 3 → setupDone stays false and the listener
                // gets code 3 with the not-available message; any exception gives -1001 instead.
                setupDone = response == BILLING_RESPONSE_RESULT_OK;
                logDebug("Billing service connected, in-app support response " + response);
                listener.onIabSetupFinished(new IabResult(response,
                        setupDone ? "Setup successful." : "In-app billing v3 not available."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                setupDone = false;
                service = null;
            }
        };
        // Since Android 5 bindService rejects implicit intents, so the Play Store's package is set
        // explicitly.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // bindService returns false when no service answers this intent, as on a device without
        // the Play Store.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    private void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Passing a null continuation token asks for the first page of owned items, and only that one
     * response is read.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        new Thread(new Runnable() {
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
                    int response = owned.getInt(RESPONSE_CODE);
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        ArrayList<String> data = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
                        ArrayList<String> signatures = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
                        // Item i of the data list pairs with item i of the signature list. A
                        // purchase that fails verification is skipped and the result stays OK:
                        // three owned items with one bad signature give an inventory of two.
                        for (int i = 0; i < data.size(); i++) {
                            if (verifyPurchase(data.get(i), signatures.get(i))) {
                                inventory.purchases.add(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
                            }
                        }
                        result = new IabResult(response, "Inventory refresh successful.");
                    } else {
                        result = new IabResult(response, "Error refreshing inventory.");
                    }
                } catch (Exception e) {
                    // Any exception ends the query with -1001: a remote failure, a missing list,
                    // unequal list lengths or purchase JSON that Purchase cannot parse.
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
                }
                // The anonymous Runnable can capture only a final or effectively final local, and
                // result is assigned in several branches.
                final IabResult finalResult = result;
                mainHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Purchases are consumed one at a time in list order, and results[i] belongs to purchases[i].
     * A failing consume does not stop the rest, and an empty list still brings the listener two
     * empty lists.
     */
    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        checkSetupDone("consume");
        new Thread(new Runnable() {
            public void run() {
                final List<IabResult> results = new ArrayList<IabResult>();
                for (Purchase purchase : purchases) {
                    int response;
                    try {
                        response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
                    } catch (Exception e) {
                        response = IABHELPER_REMOTE_EXCEPTION;
                    }
                    // The message names the sku either way; only the code tells success from
                    // failure.
                    results.add(new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                            ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku()));
                }
                mainHandler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeMultiFinished(purchases, results);
                    }
                });
            }
        }).start();
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String payload) {
        checkSetupDone("launchPurchaseFlow");
        // Only one buy screen may be open at a time; a second call throws until
        // handleActivityResult clears the listener.
        if (purchaseListener != null) {
            throw new IllegalStateException("Can't buy " + sku + ": the buy screen for " + purchaseSku + " is open.");
        }
        int response;
        try {
            // Uses the calling activity's package name, and passes payload to the store as given.
            Bundle buy = service.getBuyIntent(API_VERSION, act.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
            response = buy.getInt(RESPONSE_CODE);
            // The fields are set before the buy screen starts so that handleActivityResult can
            // match its result. The return skips the failure report below.
            if (response == BILLING_RESPONSE_RESULT_OK) {
                purchaseRequestCode = requestCode;
                purchaseSku = sku;
                purchaseListener = listener;
                PendingIntent buyIntent = buy.getParcelable(BUY_INTENT);
                logDebug("Launching buy intent for " + sku + ", request code " + requestCode);
                act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        } catch (Exception e) {
            // Clears a listener set just before a later step threw, such as reading BUY_INTENT or
            // starting the intent sender, so the next purchase is not refused.
            purchaseListener = null;
            response = IABHELPER_REMOTE_EXCEPTION;
        }
        // A non-OK code or an exception reaches the listener synchronously on this thread, with a
        // Purchase holding only the sku.
        listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"),
                new Purchase(ITEM_TYPE_INAPP, sku));
    }

    /**
     * Takes the buy screen's result; returns false when the request code is not the open purchase's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false so the caller can handle results that belong to other requests, and when
        // no buy screen is open.
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Cleared before the listener runs, so the listener may start another purchase.
        purchaseListener = null;
        // A missing intent or a missing code counts as OK at this point; the activity result code
        // decides next.
        int response = data == null ? BILLING_RESPONSE_RESULT_OK
                : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        // Example: the user backs out → RESULT_CANCELED → code 1, "User canceled."; any other
        // non-OK result → 6; RESULT_OK with code 0 goes on to verification.
        if (response == BILLING_RESPONSE_RESULT_OK && resultCode != Activity.RESULT_OK) {
            response = resultCode == Activity.RESULT_CANCELED
                    ? BILLING_RESPONSE_RESULT_USER_CANCELED : BILLING_RESPONSE_RESULT_ERROR;
        }
        Purchase purchase = new Purchase(ITEM_TYPE_INAPP, purchaseSku);
        if (response == BILLING_RESPONSE_RESULT_OK) {
            try {
                // With a null intent, getStringExtra throws NullPointerException; the catch turns
                // that into 6.
                String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
                String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);
                // A bad signature turns a store success into 6, and the listener then gets only
                // the sku.
                if (verifyPurchase(purchaseData, signature)) {
                    purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
                } else {
                    response = BILLING_RESPONSE_RESULT_ERROR;
                }
            } catch (Exception e) {
                response = BILLING_RESPONSE_RESULT_ERROR;
            }
        }
        logDebug("Purchase result for " + purchaseSku + ": response " + response);
        // Three messages cover the cases: 0 is success, 1 is cancel, and every other code is
        // failure.
        listener.onIabPurchaseFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                ? "Success" : response == BILLING_RESPONSE_RESULT_USER_CANCELED ? "User canceled." : "Purchase failed."),
                purchase);
        return true;
    }
}
