// Stand-in for the Amazon In-App Purchasing SDK's ItemDataResponse (its caller reads nothing).
package com.amazon.inapp.purchasing;

public class ItemDataResponse
{
}
