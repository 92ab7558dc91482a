// Stand-in for the Tapjoy SDK's TapjoyConnect: keeps the app id, secret key and user id of the
// connection; the offer wall opens the offer-wall page (system property tapjoy.offers_url) for
// that app and user.
package com.tapjoy;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class TapjoyConnect
{
	private static TapjoyConnect	instance;

	private final Context			context;
	private final String			appId;
	private final String			secretKey;
	private String					userId;

	private TapjoyConnect(Context context, String appId, String secretKey)
	{
		this.context = context;
		this.appId = appId;
		this.secretKey = secretKey;
	}

	public static void requestTapjoyConnect(Context context, String appId, String secretKey)
	{
		instance = new TapjoyConnect(context, appId, secretKey);
	}

	public static TapjoyConnect getTapjoyConnectInstance()
	{
		return instance;
	}

	public void setUserID(String userId)
	{
		this.userId = userId;
	}

	public void showOffers()
	{
		Uri.Builder uri = Uri.parse(System.getProperty("tapjoy.offers_url", "http://offers.sdkvendor.example/offers"))
			.buildUpon().appendQueryParameter("app_id", appId);
		if (userId != null)
			uri.appendQueryParameter("user_id", userId);
		context.startActivity(new Intent(Intent.ACTION_VIEW, uri.build()));
	}

	public String getAppId()
	{
		return appId;
	}

	public String getSecretKey()
	{
		return secretKey;
	}
}
