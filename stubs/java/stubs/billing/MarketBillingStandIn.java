// Stand-in for the Play Store billing service, in-app billing v2 (MarketBillingService). It answers
// unpaid: billing is supported, nothing is owned and a purchase ends cancelled (RESPONSE_CODE broadcast
// with RESULT_USER_CANCELED). Only a test's markPaid(sku) pays for the next purchase of sku: then the
// purchase's RESPONSE_CODE broadcast says RESULT_OK and IN_APP_NOTIFY follows; GET_PURCHASE_INFORMATION
// answers with PURCHASE_STATE_CHANGED (signed data and signature), and the item stays owned for
// RESTORE_TRANSACTIONS. Broadcasts go through the Context given, posted to the main thread.
package stubs.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.IMarketBillingService;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MarketBillingStandIn extends IMarketBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Skus paid by the test and not yet bought. */
    private final List<String> paidSkus = new ArrayList<String>();
    /** Bought items (managed: owned for good). */
    private final List<Map<String, Object>> owned = new ArrayList<Map<String, Object>>();
    /** Notifications sent and not yet confirmed, by notification id. */
    private final Map<String, Map<String, Object>> unconfirmed = new HashMap<String, Map<String, Object>>();
    private long lastRequestId;

    public MarketBillingStandIn(Context context) {
        this.context = context;
    }

    /** The test's payment for the next purchase of sku. */
    public synchronized void markPaid(String sku) {
        paidSkus.add(sku);
    }

    @Override
    public synchronized Bundle sendBillingRequest(Bundle request) {
        String method = request.getString("BILLING_REQUEST");
        int apiVersion = request.getInt("API_VERSION");
        long requestId = ++lastRequestId;
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", apiVersion == 1 || apiVersion == 2 ? RESULT_OK : RESULT_BILLING_UNAVAILABLE);
        response.putLong("REQUEST_ID", requestId);
        if ("REQUEST_PURCHASE".equals(method)) {
            String sku = request.getString("ITEM_ID");
            Intent checkout = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            response.putParcelable("PURCHASE_INTENT",
                    PendingIntent.getActivity(context, 0, checkout, PendingIntent.FLAG_IMMUTABLE));
            boolean paid = paidSkus.remove(sku);
            // The outcome is broadcast at once, before any checkout starts; the store sends it
            // only after the user acts on PURCHASE_INTENT.
            sendResponseCode(requestId, paid ? RESULT_OK : RESULT_USER_CANCELED);
            if (paid) {
                Map<String, Object> order = new LinkedHashMap<String, Object>();
                order.put("orderId", "STANDIN." + requestId);
                order.put("packageName", request.getString("PACKAGE_NAME"));
                order.put("productId", sku);
                order.put("purchaseTime", System.currentTimeMillis());
                order.put("purchaseState", 0);
                owned.add(order);
                String notificationId = "notify." + requestId;
                unconfirmed.put(notificationId, order);
                broadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY")
                        .putExtra("notification_id", notificationId));
            }
        } else if ("GET_PURCHASE_INFORMATION".equals(method)) {
            List<Map<String, Object>> orders = new ArrayList<Map<String, Object>>();
            for (String id : request.getStringArray("NOTIFY_IDS")) {
                if (unconfirmed.containsKey(id)) {
                    Map<String, Object> order = new LinkedHashMap<String, Object>(unconfirmed.get(id));
                    order.put("notificationId", id);
                    orders.add(order);
                }
            }
            sendPurchaseState(request.getLong("NONCE"), orders);
            sendResponseCode(requestId, RESULT_OK);
        } else if ("RESTORE_TRANSACTIONS".equals(method)) {
            sendPurchaseState(request.getLong("NONCE"), owned);
            sendResponseCode(requestId, RESULT_OK);
        } else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
            for (String id : request.getStringArray("NOTIFY_IDS")) {
                unconfirmed.remove(id);
            }
            sendResponseCode(requestId, RESULT_OK);
        }
        return response;
    }

    private void sendResponseCode(long requestId, int responseCode) {
        broadcast(new Intent("com.android.vending.billing.RESPONSE_CODE")
                .putExtra("request_id", requestId).putExtra("response_code", responseCode));
    }

    private void sendPurchaseState(long nonce, List<Map<String, Object>> orders) {
        if (orders.isEmpty()) {
            return;
        }
        Map<String, Object> signed = new LinkedHashMap<String, Object>();
        signed.put("nonce", nonce);
        signed.put("orders", new ArrayList<Map<String, Object>>(orders));
        String data = new JSONObject(signed).toString();
        broadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
                .putExtra("inapp_signed_data", data).putExtra("inapp_signature", StoreSignature.sign(data)));
    }

    private void broadcast(final Intent intent) {
        intent.setPackage(context.getPackageName());
        mainHandler.post(new Runnable() {
            public void run() {
                context.sendBroadcast(intent);
            }
        });
    }
}
