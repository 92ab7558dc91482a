// Stand-in for the Amazon In-App Purchasing SDK's PurchaseResponse: successful only when it
// carries a receipt (a paid purchase).
package com.amazon.inapp.purchasing;

public class PurchaseResponse
{
	/**
	 * The SDK also reports INVALID_SKU, ALREADY_ENTITLED.
	 */
	public enum PurchaseRequestStatus
	{
		SUCCESSFUL,
		FAILED
	}

	private final String	userId;
	private final Receipt	receipt;

	PurchaseResponse(String userId, Receipt receipt)
	{
		this.userId = userId;
		this.receipt = receipt;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus()
	{
		return receipt != null ? PurchaseRequestStatus.SUCCESSFUL : PurchaseRequestStatus.FAILED;
	}

	public Receipt getReceipt()
	{
		return receipt;
	}

	public String getUserId()
	{
		return userId;
	}
}
