// Stand-in for the Facebook SDK's Session: opening makes up an access token (kept in
// SharedPreferences until closed, so a later session starts CREATED_TOKEN_LOADED) and tells the
// callback of each state change on the main thread.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.UUID;

public class Session
{
	public interface StatusCallback
	{
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest
	{
		private List<String>	permissions;
		private StatusCallback	callback;

		public OpenRequest(Activity activity)
		{
		}

		public OpenRequest setPermissions(List<String> permissions)
		{
			this.permissions = permissions;
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback)
		{
			this.callback = callback;
			return this;
		}
	}

	static Session					activeSession;
	private static boolean			declineNextLogin;

	private final SharedPreferences	prefs;
	private SessionState			state;
	private String					accessToken;
	private List<String>			permissions;
	private StatusCallback			callback;

	Session(Context context)
	{
		prefs = context.getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
		accessToken = prefs.getString("token", null);
		state = accessToken != null ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
	}

	public static Session getActiveSession()
	{
		return activeSession;
	}

	/**
	 * allowLoginUI is ignored and a session always opens here, whereas the Facebook SDK opens
	 * without a cached token only when login UI is allowed.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions,
		StatusCallback callback)
	{
		activeSession = new Session(activity);
		activeSession.openForRead(new OpenRequest(activity).setPermissions(permissions).setCallback(callback));
		return activeSession;
	}

	/** Test only: the next login is declined by the user. */
	public static void declineNextLogin()
	{
		declineNextLogin = true;
	}

	/**
	 * The state goes straight to OPENED with a made-up token. There is no login dialog and no
	 * OPENING step, as the Facebook SDK reports.
	 */
	public void openForRead(OpenRequest request)
	{
		permissions = request.permissions;
		callback = request.callback;
		if (declineNextLogin)
		{
			declineNextLogin = false;
			change(SessionState.CLOSED_LOGIN_FAILED, new Exception("login declined"));
			return;
		}
		if (accessToken == null)
		{
			accessToken = UUID.randomUUID().toString();
			prefs.edit().putString("token", accessToken).apply();
		}
		change(SessionState.OPENED, null);
	}

	public void closeAndClearTokenInformation()
	{
		accessToken = null;
		prefs.edit().remove("token").apply();
		change(SessionState.CLOSED, null);
	}

	public String getAccessToken()
	{
		return accessToken;
	}

	public SessionState getState()
	{
		return state;
	}

	public List<String> getPermissions()
	{
		return permissions;
	}

	public boolean isOpened()
	{
		return state.isOpened();
	}

	public boolean isClosed()
	{
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	private void change(final SessionState newState, final Exception exception)
	{
		state = newState;
		if (callback != null)
			new Handler(Looper.getMainLooper()).post(() -> callback.call(this, newState, exception));
	}
}
