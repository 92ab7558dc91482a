/*
 * Forwards the purchasing SDK's callbacks to the native side. Once the SDK reports it is
 * available, the user id is requested; on success it is stored on the activity, and a request for
 * purchase updates from the beginning follows. Purchase responses are the only ones acted on: a
 * success hands the receipt's sku, purchase token and user id on, and any other status reports a
 * failure for that sku. Purchase-update and item-data responses are ignored.
 */
package com.telrobex.iap.amazon;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.telrobex.JniApp;
import com.telrobex.app.GameActivity;

public class AmazonPurchaseObserver extends BasePurchasingObserver
{	
    private final GameActivity baseActivity;

    public AmazonPurchaseObserver(final GameActivity baseActivity)
    {
        // The superclass receives the same activity as its context; the field below keeps it for
        // storing the user id.
        super(baseActivity);
        this.baseActivity = baseActivity;
    }

    @Override
    public void onSdkAvailable(final boolean isSandboxMode)
    {
        // Starts the chain: the user id arrives asynchronously in onGetUserIdResponse.
        PurchasingManager.initiateGetUserIdRequest();
    }

    @Override
    public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse)
    {
        if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL)
        {
            baseActivity.setCurrentAmazonIapUser(getUserIdResponse.getUserId());
            // Purchase updates are requested only after the user id is stored, and from
            // Offset.BEGINNING, so the full history is asked for rather than changes since a saved
            // offset.
            PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
        }
        else
        {
            JniApp.warn("Failed to get Amazon IAP UserID");
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse)
    {
        // do nothing
    }

    @Override
    public void onItemDataResponse(final ItemDataResponse itemDataResponse)
    {
        // do nothing
    }

    @Override
    public void onPurchaseResponse(final PurchaseResponse purchaseResponse)
    {
        final PurchaseResponse.PurchaseRequestStatus status = purchaseResponse.getPurchaseRequestStatus();

        // The constant is on the left, so a null status falls through to the failure branch
        // instead of throwing.
        if (PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL.equals(status))
        {
        	final Receipt receipt = purchaseResponse.getReceipt();
        	final String sku = receipt.getSku();
        	final String purchaseToken = receipt.getPurchaseToken();
        	final String userId = purchaseResponse.getUserId();
        	JniApp.amazonInAppPurchaseComplete(sku, purchaseToken, userId);
        }
        else
        {
            // A failed response may carry no receipt, so the sku stays empty unless a receipt is
            // present.
            String sku = "";
            Receipt receipt = purchaseResponse.getReceipt();
            if (receipt != null)
            	sku = receipt.getSku();
            
            // Every non-successful status, whatever its kind, is reported with this same fixed
            // code.
            JniApp.reportPurchaseResult(sku, 4);
        }
    }
}
