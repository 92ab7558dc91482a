// Stand-in for the Amazon In-App Purchasing SDK's PurchaseUpdatesResponse (its caller reads nothing).
package com.amazon.inapp.purchasing;

public class PurchaseUpdatesResponse
{
}
