// Stand-in for the Flurry Ads SDK's FlurryAdSize.
package com.flurry.android;

public enum FlurryAdSize
{
	FULLSCREEN
}
