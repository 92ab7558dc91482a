// Stand-in for the Amazon In-App Purchasing SDK's Offset (where purchase updates start).
package com.amazon.inapp.purchasing;

public enum Offset
{
	BEGINNING
}
