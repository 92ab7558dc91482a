// Stand-in for the Chartboost SDK's CBAnalytics: keeps the last in-app purchase tracked, per store.
package com.chartboost.sdk.Tracking;

public class CBAnalytics
{
	private static String	lastPurchase;

	public static void trackInAppAmazonStorePurchaseEvent(String title, String description, String price,
		String currency, String productId, String userId, String purchaseToken)
	{
		// Only kept here; the SDK reports it.
		lastPurchase = "Amazon " + title + " " + price + " " + currency;
	}

	public static void trackInAppGooglePlayPurchaseEvent(String title, String description, String price,
		String currency, String productId, String purchaseData, String purchaseSignature)
	{
		lastPurchase = "GooglePlay " + title + " " + price + " " + currency;
	}

	/** Test read-out: store, title, price and currency of the last tracked purchase. */
	public static String getLastTrackedPurchase()
	{
		return lastPurchase;
	}
}
