/*
 * Routes billing broadcasts to the shared BillingService. onReceive logs each action, matches it
 * against the three action strings and passes the context and intent to the matching method. Each
 * forwarding method does nothing while BillingService.instance is still null, so a broadcast that
 * arrives before the service object is constructed is dropped.
 */
package com.telrobex.iap.play;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BillingReceiver extends BroadcastReceiver {
	/**
	 * The exact action strings that onReceive compares against; any other action is only logged.
	 */
	public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
    public static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
    public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";

	private static final String TAG = "TacoGameApp";

	@Override
	public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.e(TAG, "BillingReceiver.onReceive: action = " + action);
        // The constants are on the left, so a null action falls through to the final else and is
        // logged rather than throwing.
        if (ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
            purchaseStateChanged(context, intent);
        }
        else if (ACTION_NOTIFY.equals(action)) {
            notify(context, intent);
        }
        else if (ACTION_RESPONSE_CODE.equals(action)) {
            checkResponseCode(context, intent);
        } else {
            Log.e(TAG, "unexpected action: " + action);
        }
	}

    private void purchaseStateChanged(Context context, Intent intent) {
    	// The static instance is set at the end of the BillingService constructor, so this check
    	// skips broadcasts that arrive before then.
    	if (BillingService.instance != null) {
            BillingService.instance.purchaseStateChanged(context, intent);
    	}
    }

    private void notify(Context context, Intent intent) {
    	if (BillingService.instance != null) {
            // The notify action becomes a GET_PURCHASE_INFORMATION request rather than being
            // handled here.
            BillingService.instance.notifyInAppPurchaseResult(context, intent);
    	}
    }

    private void checkResponseCode(Context context, Intent intent) {
    	if (BillingService.instance != null) {
            BillingService.instance.checkResponseCode(context, intent);
    	}
    }

	
}
