/*
 * Sends in-app billing requests to the market billing service over a bound IMarketBillingService
 * and turns its broadcast replies into callbacks. The constructor starts the bind and publishes
 * this object as the static instance that BillingReceiver forwards to. When onServiceConnected
 * stores the binder, a billing-supported check runs at once. Purchase requests map each returned
 * request id to its product, so a later response-code broadcast can report a cancel or a failure.
 * Notification and restore requests carry a random nonce that stays in a set until
 * validateIapNonce consumes it.
 */
package com.telrobex.iap.play;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IMarketBillingService;
import com.telrobex.JniApp;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * This class sends out requests to Google IAP servers and receives responses from Google IAP service.
 */
public class BillingService implements ServiceConnection {
    private Activity activity;

    /**
     * Null until onServiceConnected and again after a disconnect; calls made while it is null
     * throw, and the surrounding catch blocks log the error.
     */
    private IMarketBillingService service;

    /**
     * Request id to product id, filled by requestInAppPurchase and drained by checkResponseCode.
     */
    private Map<Long,String> pendingPurchases = new HashMap<Long,String>();
    
	// keeps track of the nonces for each request
	private final SecureRandom random = new SecureRandom();
	/**
	 * Nonces sent with requests that are not yet validated; each one is accepted once, then
	 * removed.
	 */
	private HashSet<Integer> knownNonces = new HashSet<Integer>();
    
	private ResponseHandler responseHandler;

    public BillingService(Context context, Activity activity, int apiVersion, ResponseHandler rh) {
    	this.activity = activity;
    	this.apiVersion = apiVersion;
    	this.responseHandler = rh;
        // Binding is asynchronous, so service is still null when the constructor returns.
        bindToMarketBillingService();
        // Set last, so BillingReceiver only sees an object whose fields are already assigned.
        instance = this;
    }

    public static BillingService instance;
    
    public void onServiceConnected(ComponentName name, IBinder boundService) {
        JniApp.log("Billing service connected");
        service = IMarketBillingService.Stub.asInterface(boundService);
    	// The support check runs here because service is null until this point.
    	checkInAppPurchasesSupported();
    }

    public void onServiceDisconnected(ComponentName name) {
        JniApp.log("Billing service disconnected");
        service = null;
    }
    
    /**
     * Connects to the MarketBillingService. Once it is connected, onServiceConnected is called.
     */
    private void bindToMarketBillingService() {
        try {
            Intent intent = new Intent("com.android.vending.billing.MarketBillingService.BIND");
            intent.setPackage("com.android.vending");
            activity.bindService(intent, this, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            JniApp.warn("Security exception while attempting to bind to MarketBillingService: " + e);
        }
    }

    // The following 2 constants are the versions of the in-app billing API
    public static final int API_DEFAULT = 1;
    public static final int API_SUBSCRIPTIONS = 2;
    /**
     * The wire response codes are compared with these ordinals, so the order must stay as
     * declared: RESULT_OK is 0 and RESULT_USER_CANCELED is 1.
     */
    public enum ResponseCode {
        RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE, RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR, RESULT_ERROR
    }

    /**
     * If this is v2 then you want API_SUBSCRIPTIONS.
     */
    private int apiVersion;
    
    
    public static final String ITEM_TYPE_SUBSCRIPTION = "subs"; // subscription-based billing. 
    public static final String ITEM_TYPE_INAPP = "inapp"; // in-app product
    
    /**
     * Extra keys read from the incoming broadcast intents.
     */
    public static final String INAPP_NOTIFICATION_ID = "notification_id";
    public static final String INAPP_RESPONSE_CODE = "response_code";
    public static final String INAPP_REQUEST_ID = "request_id";
    public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
    public static final String INAPP_SIGNATURE = "inapp_signature";

    /**
     * Keys placed in the request and response bundles.
     */
    public static final String BILLING_REQUEST = "BILLING_REQUEST";
    public static final String API_VERSION = "API_VERSION";
    public static final String PACKAGE_NAME = "PACKAGE_NAME";
    public static final String ITEM_TYPE = "ITEM_TYPE";
    public static final String NONCE = "NONCE";
    public static final String NOTIFY_IDS = "NOTIFY_IDS";
    public static final String REQUEST_ID = "REQUEST_ID";
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String ITEM_ID = "ITEM_ID";
    public static final String PURCHASE_INTENT = "PURCHASE_INTENT";
    
    /**
     * Values for the BILLING_REQUEST key, one for each kind of request.
     */
    public static final String CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";
    public static final String REQUEST_PURCHASE = "REQUEST_PURCHASE";
    public static final String GET_PURCHASE_INFORMATION = "GET_PURCHASE_INFORMATION";
    public static final String CONFIRM_NOTIFICATIONS = "CONFIRM_NOTIFICATIONS";
    public static final String RESTORE_TRANSACTIONS = "RESTORE_TRANSACTIONS";


    // Builds the parameters for a request and adds them to a Bundle, which can then be passed to the MarketBillingService.
    protected Bundle makeRequestBundle(String method) {
        // Each request carries the method, the configured API version and the package name; the
        // callers add the method-specific fields.
        Bundle request = new Bundle();
        request.putString(BILLING_REQUEST, method);
        request.putInt(API_VERSION, apiVersion);
        request.putString(PACKAGE_NAME, activity.getPackageName());
        return request;
    }

	// get a random nonce and remember it
	public int generateNonce()
	{
		// Uses the whole int range, including negatives; a repeated value is stored only once in
		// the set.
		int nonce = random.nextInt();
		knownNonces.add(nonce);
		return nonce;
	}
	
	public void removeNonce(int nonce)
	{
		knownNonces.remove(nonce);
	}
	
	public boolean isNonceKnown(int nonce)
	{
		return knownNonces.contains(nonce);
	}
	
	
    /**
     * Asks the billing service whether in-app billing is supported and reports the result
     * to the response handler.
     */
    public void checkInAppPurchasesSupported() {
    	boolean iapSupported = false;
        // Send out a check billing request
        try {
            Bundle request = makeRequestBundle(CHECK_BILLING_SUPPORTED);
            Bundle response = service.sendBillingRequest(request);
            int responseCode = response.getInt(RESPONSE_CODE);
            // Only an exact RESULT_OK counts as supported. A missing RESPONSE_CODE reads as 0, and
            // a failed call leaves the value false.
            iapSupported = (responseCode == ResponseCode.RESULT_OK.ordinal());
        } catch (Throwable e) {
            JniApp.warn("Exception sending CHECK_BILLING_SUPPORTED: " + e);
        }
        // Always called, even after an exception, so the handler gets a result either way.
        responseHandler.onInAppPurchasesSupported(iapSupported);
    }

    private void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
    	try {
    		// Launches the purchase flow from the returned PendingIntent with no flag changes.
    		activity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
    		JniApp.log("startIntentSender.invoke completed");
    	} catch (Throwable e) {
    		JniApp.warn("Exception in buyPageIntentResponse, startIntentSender.invoke: " + e);
    	}
    }
    
    /**
     * Request for in-app purchase.
     */
    public void requestInAppPurchase(String productId) {
        Bundle request = makeRequestBundle(REQUEST_PURCHASE);
        request.putString(ITEM_ID, productId);
        request.putString(ITEM_TYPE, ITEM_TYPE_INAPP);
        try {
            Bundle response = service.sendBillingRequest(request);
        	PendingIntent pendingIntent = response.getParcelable(PURCHASE_INTENT);
 
        	if (pendingIntent == null)
        	{
        		JniApp.warn("Error with requestInAppPurchase: response.getParcelable returned null");
        	}
        	else
        	{
                Intent intent = new Intent();
                buyPageIntentResponse(pendingIntent, intent);
                // A response with no REQUEST_ID is stored under -1; a response-code broadcast that
                // also lacks INAPP_REQUEST_ID then reads -1 as well and matches this entry.
                long associatedId = response.getLong(REQUEST_ID, -1L);
                // The entry is recorded only when a PendingIntent came back; a null intent leaves
                // nothing pending.
                pendingPurchases.put(associatedId, productId);
        	}
      } catch (Throwable e) {
            JniApp.warn("exception while attempting to request In-App Purchase: " + e);
        }
	}
    
    /**
     * Ask for all purchases this user has previously made.
     */
    public void restoreManagedPurchases() {
        // The nonce is registered before the request is sent, so it stays in the set even if
        // sending throws.
        int nonce = generateNonce();
        try {
            Bundle request = makeRequestBundle(RESTORE_TRANSACTIONS);
            // Widened from int to long; validateIapNonce later takes it back as an int.
            request.putLong(NONCE, nonce);
            service.sendBillingRequest(request);
        } catch (Throwable e) {
            JniApp.warn("RemoteException sending RESTORE_TRANSACTIONS: " + e);
        }
    	
    }

 
    public void checkResponseCode(Context context, Intent intent) {
        long requestId = intent.getLongExtra(INAPP_REQUEST_ID, -1);
        JniApp.log("checkResponseCode: " + requestId);
        // A missing response code is treated as RESULT_ERROR, which is reported as a failure.
        int responseCodeIndex = intent.getIntExtra(INAPP_RESPONSE_CODE, ResponseCode.RESULT_ERROR.ordinal());
        // Removing the entry means each request id reports at most once; an unknown id gives null,
        // and nothing is reported.
        String productId = pendingPurchases.remove(requestId);
        // Only a known, non-OK response produces a callback. For example, a code of 1 reports a
        // cancel and a code of 3 reports a failure; a code of 0 only clears the entry.
        if (productId != null && responseCodeIndex != ResponseCode.RESULT_OK.ordinal()) {
        		if (responseCodeIndex == ResponseCode.RESULT_USER_CANCELED.ordinal()) {
        			responseHandler.onPurchaseCancelled(productId);
        		} else {
        			responseHandler.onPurchaseFailure(productId);
        		}
        }
    }

    public void notifyInAppPurchaseResult(Context context, Intent intent) {
        String notifyId = intent.getStringExtra(INAPP_NOTIFICATION_ID);
 
        // A fresh nonce is made for each notification, and the reply to this request is expected
        // to return it for validateIapNonce.
        int nonce = generateNonce();
        
        JniApp.log("notifyInAppPurchaseResult result: " + notifyId + ", nonce: " + nonce);
 
        // Wraps the single notification id so it can be sent as the NOTIFY_IDS array.
        String[] notifyIds = new String[] { notifyId };
        // Ask what's in the body of the purchase notification ...
        Bundle request = makeRequestBundle(GET_PURCHASE_INFORMATION);
        request.putLong(NONCE, nonce);
        request.putStringArray(NOTIFY_IDS, notifyIds);
        try {
            service.sendBillingRequest(request);
        } catch (Throwable e) {
            JniApp.warn("RemoteException sending GET_PURCHASE_INFORMATION: " + e);
        }
    }

    /**
     * Sends no nonce; only the notification ids are acknowledged.
     */
    private void confirmNotifications(String[] notifyIds) {
        try {
            Bundle request = makeRequestBundle(CONFIRM_NOTIFICATIONS);
            request.putStringArray(NOTIFY_IDS, notifyIds);
            service.sendBillingRequest(request);
        } catch (Throwable e) {
            JniApp.warn("RemoteException sending CONFIRM_NOTIFICATIONS: " + e);
        }
    }

    public void purchaseStateChanged(Context context, Intent intent) {
        String signedData = intent.getStringExtra(INAPP_SIGNED_DATA);
        String signature = intent.getStringExtra(INAPP_SIGNATURE);
        // The signed data and signature are passed on unchecked here; a missing extra arrives as
        // null.
        JniApp.googlePlayInAppPurchaseComplete(signedData, signature);
    }

    /**
     * Meant to be called once a purchase has been handled, so its notification is confirmed to the
     * service.
     */
    public void notifyPurchaseComplete(String notificationId) {
        String[] notifyIds = new String[] { notificationId };
        confirmNotifications(notifyIds);
    }
    
    /**
     * Returns true only the first time a known nonce is presented; a second call with the same
     * value returns false.
     */
    public boolean validateIapNonce(int nonce) {
        if (isNonceKnown(nonce)) {
        	removeNonce(nonce);
            return true;
        }
        return false;
    }
}
