// Stand-in for the Facebook SDK's UiLifecycleHelper: on create it restores a session whose token
// was kept from an earlier login; the other lifecycle calls have nothing to do here.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper
{
	private final Activity	activity;

	/**
	 * Callback ignored; the SDK adds it to the session.
	 */
	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback)
	{
		this.activity = activity;
	}

	public void onCreate(Bundle savedInstanceState)
	{
		if (Session.activeSession == null)
		{
			Session session = new Session(activity);
			if (session.getState() == SessionState.CREATED_TOKEN_LOADED)
				Session.activeSession = session;
		}
	}

	public void onResume()
	{
	}

	public void onPause()
	{
	}

	public void onStop()
	{
	}

	public void onDestroy()
	{
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	public void onSaveInstanceState(Bundle bundle)
	{
	}
}
