/*
 * Starts the game through GameActivity: PushReceiver is set as PushHandler before the parent's
 * onCreate runs, and the title comes from the app_name string.
 */
package com.rallavel.nationzSD;

import android.os.Bundle;

import com.telrobex.app.GameActivity;

/**
 * The game's launcher activity.
 */
public class MainActivity extends GameActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		PushHandler = PushReceiver.class;
		super.onCreate(savedInstanceState);
	}

	@Override
	public String getAppTitle()
	{
		return getString(R.string.app_name);
	}
}
