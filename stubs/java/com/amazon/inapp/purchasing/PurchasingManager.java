// Stand-in for the Amazon In-App Purchasing SDK's PurchasingManager: answers on the main thread
// through the registered observer; a purchase is unpaid unless a test has called markPaid.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class PurchasingManager
{
	private static final String					USER_ID		= UUID.randomUUID().toString();
	private static final Set<String>			paidSkus	= new HashSet<String>();
	private static BasePurchasingObserver		observer;

	private PurchasingManager()
	{
	}

	public static void registerObserver(BasePurchasingObserver purchasingObserver)
	{
		observer = purchasingObserver;
		// Always reports sandbox mode.
		post(() -> observer.onSdkAvailable(true));
	}

	public static void initiateGetUserIdRequest()
	{
		post(() -> observer.onGetUserIdResponse(new GetUserIdResponse(USER_ID)));
	}

	/**
	 * Offset is ignored; the SDK pages updates from it.
	 */
	public static void initiatePurchaseUpdatesRequest(Offset offset)
	{
		post(() -> observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse()));
	}

	public static void initiatePurchaseRequest(String sku)
	{
		final Receipt receipt = paidSkus.remove(sku) ? new Receipt(sku, UUID.randomUUID().toString()) : null;
		post(() -> observer.onPurchaseResponse(new PurchaseResponse(USER_ID, receipt)));
	}

	/** Test only: the next purchase of sku is paid. */
	public static void markPaid(String sku)
	{
		paidSkus.add(sku);
	}

	private static void post(Runnable r)
	{
		new Handler(Looper.getMainLooper()).post(r);
	}
}
