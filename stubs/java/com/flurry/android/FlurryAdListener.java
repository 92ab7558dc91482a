// Stand-in for the Flurry Ads SDK's FlurryAdListener: the callbacks FlurryAds makes.
package com.flurry.android;

public interface FlurryAdListener
{
	void spaceDidReceiveAd(String adSpaceName);

	void spaceDidFailToReceiveAd(String adSpaceName);

	void onAdOpened(String adSpaceName);

	void onAdClosed(String adSpaceName);
}
