// Stand-in for the Play Store billing service, in-app billing v3 (InAppBillingService). It answers
// unpaid: in-app billing is supported, nothing is owned and a buy ends cancelled (RESULT_CANCELED,
// RESPONSE_CODE 1). Only a test's markPaid(sku) makes a paid purchase of sku: it is owned (listed by
// getPurchases) until consumed, and a buy of sku ends with it (RESULT_OK, RESPONSE_CODE 0,
// INAPP_PURCHASE_DATA, INAPP_DATA_SIGNATURE).
package stubs.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class InAppBillingStandIn extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_NOT_OWNED = 8;

    private final Context context;
    /** Owned, unconsumed purchases by purchase token. */
    private final Map<String, Map<String, Object>> owned = new LinkedHashMap<String, Map<String, Object>>();
    private int orderCount;
    private Intent lastBuyResult;
    private int lastBuyResultCode;

    public InAppBillingStandIn(Context context) {
        this.context = context;
    }

    /** The test's payment for one purchase of sku. */
    public synchronized void markPaid(String sku) {
        String token = UUID.randomUUID().toString();
        Map<String, Object> order = new LinkedHashMap<String, Object>();
        order.put("orderId", "GPA.STANDIN-" + (++orderCount));
        order.put("packageName", context.getPackageName());
        order.put("productId", sku);
        order.put("purchaseTime", System.currentTimeMillis());
        order.put("purchaseState", 0);
        order.put("developerPayload", "");
        order.put("purchaseToken", token);
        owned.put(token, order);
    }

    /** Result intent of the last buy, for the activity's onActivityResult. */
    public synchronized Intent lastBuyResult() {
        return lastBuyResult;
    }

    /** Activity result code of the last buy: Activity.RESULT_OK when paid, else RESULT_CANCELED. */
    public synchronized int lastBuyResultCode() {
        return lastBuyResultCode;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Intent result = new Intent().putExtra("RESPONSE_CODE", USER_CANCELED);
        lastBuyResultCode = Activity.RESULT_CANCELED;
        // Here an owned sku makes the buy succeed; the store's getBuyIntent answers
        // ITEM_ALREADY_OWNED (7) for it.
        for (Map<String, Object> order : owned.values()) {
            if (order.get("productId").equals(sku) && order.get("packageName").equals(packageName)) {
                order.put("developerPayload", developerPayload == null ? "" : developerPayload);
                String data = new JSONObject(order).toString();
                result.putExtra("RESPONSE_CODE", RESULT_OK)
                        .putExtra("INAPP_PURCHASE_DATA", data)
                        .putExtra("INAPP_DATA_SIGNATURE", StoreSignature.sign(data));
                lastBuyResultCode = Activity.RESULT_OK;
                break;
            }
        }
        lastBuyResult = result;
        // The buy screen the pending intent opens; it carries the outcome as its extras.
        Intent checkout = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtras(result);
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", RESULT_OK);
        response.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, checkout,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return response;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (Map<String, Object> order : owned.values()) {
            // No INAPP_CONTINUATION_TOKEN is ever set, so all owned items come in one page; the
            // store pages long lists.
            if ("inapp".equals(type) && order.get("packageName").equals(packageName)) {
                String json = new JSONObject(order).toString();
                skus.add((String) order.get("productId"));
                data.add(json);
                signatures.add(StoreSignature.sign(json));
            }
        }
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", RESULT_OK);
        response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return response;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? RESULT_OK : ITEM_NOT_OWNED;
    }
}
