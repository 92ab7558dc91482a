package com.telrobex.audio;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;

import com.telrobex.JniApp;
import com.telrobex.app.GameActivity;

/**
 * Plays one asset-backed MediaPlayer at a time; loadingPlayer holds the player being prepared and
 * moves to player only once onPrepared fires.
 */
public class Song implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener
{
	GameActivity activity = null;
	MediaPlayer player = null;
	MediaPlayer loadingPlayer = null;
	float lastVolume = 0.0f;
	boolean loop = false;
	boolean destroyed = false;
	
	public Song(GameActivity activity)
	{
		this.activity = activity;
	}

	// Starts the song playing.
	// Player will be setup asynchronously.
	public void playNew(String path, float initVolume, boolean _loop)
	{
		// Only the newest loadingPlayer is tracked; an earlier one still preparing is released.
		if (loadingPlayer != null)
		{
			loadingPlayer.release();
		}
		loadingPlayer = new MediaPlayer();
		loadingPlayer.setOnPreparedListener(this);
		loadingPlayer.setOnErrorListener(this);
		// Volume and loop are stored now because they can only be applied once preparation
		// completes in onPrepared.
		lastVolume = initVolume;
		loop = _loop;

		try
		{
			AssetManager assets = activity.getAssets();
			AssetFileDescriptor fd = assets.openFd(path);
			loadingPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			fd.close();
			loadingPlayer.prepareAsync();
		}
		catch (Exception e)
		{
			JniApp.warn("Exception in Song.playNewSong: " + e.toString());
			loadingPlayer.release();
			loadingPlayer = null;
		}
	}
	
	// We're all done, release everything...
	public void destroy()
	{
		// Set before releasing so a later onPrepared releases the loading player instead of
		// starting it.
		destroyed = true;
		
		if (player != null)
		{
			player.release();
			player = null;
		}
	}
	
	// Set the volume for this song.
	public void setVolume(float volume)
	{
		if (player != null)
		{
			player.setVolume(volume, volume);
		}
		
		lastVolume = volume;
	}
	
	// Is this still playing?
	public boolean isPlaying()
	{
		// A song still preparing counts as playing, so callers do not treat it as finished before
		// it starts.
		if (loadingPlayer != null)
		{
			return true;
		}
		
		if (player != null)
		{
			return player.isPlaying();
		}
		
		return false;
	}
	
	// We're leaving the foreground, pause this if playing.
	public void onPause()
	{
		try
		{
			// a player that isn't playing is released instead of paused
			if (player != null && !player.isPlaying())
			{
				player.release();
				player = null;
			}
			
			if (player != null)
			{
				// Volume is zeroed before pausing; onResume restores lastVolume before start.
				player.setVolume(0.0f, 0.0f);
				player.pause();
			}
		}
		catch (Exception e)
		{
			JniApp.warn("Exception in Song.onPause: " + e.toString());
		}
	}
	
	// We're returning to the foreground, resume if playing.
	public void onResume()
	{
		try
		{	
			if (player != null)
			{
				player.setVolume(lastVolume, lastVolume);
				player.start();
			}
		}
		catch (Exception e)
		{
			JniApp.warn("Exception in Song.onResume: " + e.toString());
		}
	}

	// Finished setting up this song, move from loading to playing...
	@Override
	public void onPrepared(MediaPlayer player)
	{
		if (destroyed)
		{
			if (loadingPlayer != null)
			{
				loadingPlayer.release();
				loadingPlayer = null;
			}
		}
		
		// Guards against a stale player from an earlier playNew call and against starting after
		// destroy.
		if (!destroyed && player == loadingPlayer)
		{		
			// the song playing before this one stops for it
			if (this.player != null)
			{
				this.player.release();
			}
			this.player = player;
			loadingPlayer = null;
			
			this.player.setVolume(lastVolume, lastVolume);
			this.player.setLooping(loop);
			this.player.start();
		}
	}

	// Something went wrong with playing the sound...the MediaPlayer is now in a broken state and cannot perform any actions except reset() or release()
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
	  JniApp.warn("MediaPlayer.onError called. what: " + what + ", extra: " + extra);
	  // After an error the player only accepts reset() or release(), so it is reset here; one that
	  // was still preparing is released, so the song no longer counts as playing.
	  mp.reset();
	  if (mp == loadingPlayer)
	  {
	    loadingPlayer.release();
	    loadingPlayer = null;
	  }
	  
	  // return false to call the onCompletion() callback
	  return false;
	}
}
