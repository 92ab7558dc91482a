// Stand-in for the Amazon In-App Purchasing SDK's GetUserIdResponse: the stand-in's user id
// request always succeeds.
package com.amazon.inapp.purchasing;

public class GetUserIdResponse
{
	public enum GetUserIdRequestStatus
	{
		SUCCESSFUL
	}

	private final String	userId;

	GetUserIdResponse(String userId)
	{
		this.userId = userId;
	}

	/**
	 * Always succeeds, unlike the SDK.
	 */
	public GetUserIdRequestStatus getUserIdRequestStatus()
	{
		return GetUserIdRequestStatus.SUCCESSFUL;
	}

	public String getUserId()
	{
		return userId;
	}
}
