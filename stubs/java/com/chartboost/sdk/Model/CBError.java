// Stand-in for the Chartboost SDK's CBError: the error kinds ChartboostDelegate receives.
package com.chartboost.sdk.Model;

public class CBError
{
	/**
	 * SDK has more errors.
	 */
	public enum CBImpressionError
	{
		NO_HOST_ACTIVITY
	}

	public enum CBClickError
	{
	}
}
