// Stand-in for the AppsFlyer SDK's AFRDVersionCalculator: only its AttributionListener, which
// AppsFlyerLib$3 implements.
package com.appsflyer;

import java.util.Map;

public class AFRDVersionCalculator
{
	public interface AttributionListener
	{
		void handleAttributionData(Map<String, String> data);

		void handleAttributionFailure(String cause);
	}
}
