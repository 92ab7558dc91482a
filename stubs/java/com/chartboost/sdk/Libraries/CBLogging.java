// Stand-in for the Chartboost SDK's CBLogging: the logging level Chartboost.setLoggingLevel takes.
package com.chartboost.sdk.Libraries;

public class CBLogging
{
	/**
	 * SDK also has NONE.
	 */
	public enum Level
	{
		ALL
	}
}
