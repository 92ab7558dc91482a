package com.rallavel.nationzSD;

import com.telrobex.app.PushNotificationReceiver;

/**
 * Shows the game's local notifications and opens the game from them.
 */
public class PushReceiver extends PushNotificationReceiver
{
	@Override
	public int getIconId()
	{
		return R.drawable.icon;
	}

	@Override
	public Class<?> getActivityClass()
	{
		// Tapping one of these notifications opens MainActivity.
		return MainActivity.class;
	}
}
