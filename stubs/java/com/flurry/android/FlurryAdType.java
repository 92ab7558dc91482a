// Stand-in for the Flurry Ads SDK's FlurryAdType (only named in a listener method's signature).
package com.flurry.android;

public enum FlurryAdType
{
}
