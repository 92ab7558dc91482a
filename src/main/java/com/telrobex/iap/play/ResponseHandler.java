package com.telrobex.iap.play;

/**
 * Callbacks from BillingService; purchase failure and cancel carry the product id from the pending
 * request.
 */
public abstract class ResponseHandler 
{
    /**
     * This is called when we receive a response code from Google indicating whether
     * in-app purchases can be processed for this user.
     * @param supported true if in-app purchase is supported, false otherwise
     */
	public abstract void onInAppPurchasesSupported(boolean supported);
	
	public abstract void onPurchaseFailure(String productId);
	
	/**
	 * Called only when the response code is RESULT_USER_CANCELED; other non-OK codes go to
	 * onPurchaseFailure.
	 */
	public abstract void onPurchaseCancelled(String productId);
}
