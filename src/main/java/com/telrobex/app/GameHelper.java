package com.telrobex.app;

/**
 * Google Play Games sign-in helper. The game leaves sign-in empty; it keeps only the listener.
 */
public class GameHelper
{
	/**
	 * Callbacks for the outcome of a sign-in attempt, one per outcome.
	 */
	public interface GameHelperListener
	{
		void onSignInFailed();

		void onSignInSucceeded();
	}
}
