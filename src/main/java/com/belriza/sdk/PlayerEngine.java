package com.belriza.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CVMEvent;
import com.belriza.api.model.CampaignInfo;
import com.belriza.util.Point;

import org.json.JSONException;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the Voxel streaming renderer (a native video player in the real SDK). It speaks the
 * VM stand-in's plain socket protocol: it sends the session token (writeUTF), reads the stream size
 * (two ints, non-positive when the token is refused), then reads frames (an int length and that many
 * bytes) and asks the view to render each one. It draws nothing. Input events go to the VM as JSON
 * (writeUTF). Session listeners hear on the main thread.
 */
@TargetApi(Build.VERSION_CODES.FROYO)
public class PlayerEngine implements GLSurfaceView.Renderer {
	private static final String TAG = PlayerEngine.class.getSimpleName();

	public static class ErrorCode {
		public static final int API_CONNECT = 1;
		public static final int VM_CONNECT = 2;
	}

	/**
	 * Callbacks posted through this handler run on the main thread, whichever thread dispatches
	 * them.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Copy-on-write lets listeners be added or removed while the main thread iterates them. A
	 * listener added twice is called only once.
	 */
	private final CopyOnWriteArrayList<SessionListener> mListeners = new CopyOnWriteArrayList<SessionListener>();
	private volatile GLSurfaceView mView;
	private AppInfo mAppInfo;
	private CampaignInfo mCampaignInfo;
	private volatile Socket mSocket;
	private DataOutputStream mOut;
	private volatile boolean mStopped;
	private volatile boolean mFailed;
	/**
	 * Only the stream thread increments the count; volatile lets stop() read the latest value.
	 */
	private volatile int mFrameCount;

	/**
	 * @param cachePath where the real renderer keeps its files; the stand-in keeps none
	 */
	public PlayerEngine(String cachePath) {
	}

	public void setView(GLSurfaceView view) {
		mView = view;
	}

	public void addSessionListener(SessionListener listener) {
		mListeners.addIfAbsent(listener);
	}

	public void removeSessionListener(SessionListener listener) {
		mListeners.remove(listener);
	}

	public void setAppInfo(AppInfo appInfo, CampaignInfo campaignInfo) {
		mAppInfo = appInfo;
		mCampaignInfo = campaignInfo;
	}

	public AppInfo getAppInfo() {
		return mAppInfo;
	}

	/**
	 * Connects to the VM on a background thread and streams until stop() or a connection failure.
	 */
	public void connectToVM(final String host, final int port, final String token) {
		// The flags are reset before the thread starts, so an earlier stop() or failure does not
		// end the new stream.
		mStopped = false;
		mFailed = false;
		mFrameCount = 0;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				stream(host, port, token);
			}
		}, "VoxelStream");
		// As a daemon, the stream thread never keeps the process alive.
		thread.setDaemon(true);
		thread.start();
	}

	private void stream(String host, int port, String token) {
		try {
			Socket socket = new Socket(host, port);
			// The socket is published before mStopped is checked. A stop() racing the connect
			// either closes this socket or is seen here.
			mSocket = socket;
			if (mStopped) {
				socket.close();
				return;
			}
			// This shares the lock with sendEvent and assigns mOut only under it, so the token is
			// always the first thing written.
			synchronized (this) {
				mOut = new DataOutputStream(socket.getOutputStream());
				mOut.writeUTF(token);
				mOut.flush();
			}
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			int width = in.readInt();
			int height = in.readInt();
			// A non-positive size means the VM refused the token. The exception is reported below
			// as VM_CONNECT.
			if (width <= 0 || height <= 0) {
				throw new IOException("VM refused the session token");
			}
			while (!mStopped) {
				// Frames are read and discarded. A stream that ends mid-frame throws EOFException,
				// which is reported as a failure unless stopped.
				in.readFully(new byte[in.readInt()]);
				// Only the first frame sets the app size and reports the start; setAppInfo must
				// come before connectToVM.
				if (++mFrameCount == 1) {
					mAppInfo.setWidth(width);
					mAppInfo.setHeight(height);
					mMainHandler.post(new Runnable() {
						@Override
						public void run() {
							for (SessionListener listener : mListeners) {
								listener.onSessionStarted(mAppInfo, mCampaignInfo);
							}
						}
					});
				}
				// mView is read once, so a concurrent setView(null) cannot null it between the
				// check and the call.
				GLSurfaceView view = mView;
				if (view != null) {
					view.requestRender();
				}
			}
		} catch (IOException e) {
			// stop() closes the socket to wake the blocking read. mStopped tells that close apart
			// from a real failure.
			if (!mStopped) {
				dispatchSessionFailed(ErrorCode.VM_CONNECT, "VM connection failed: " + e.getMessage());
			}
		}
	}

	/**
	 * Writes the event to the VM from the caller's thread (small writes on an open socket); events
	 * before the connection is up are dropped.
	 */
	public synchronized void sendEvent(CVMEvent event, boolean isClick) {
		if (mOut == null || mStopped) {
			return;
		}
		try {
			// writeUTF throws for text over 65535 encoded bytes; that ends in the log like any
			// other write failure.
			mOut.writeUTF(event.toJSON().put("click", isClick).toString());
			mOut.flush();
		} catch (IOException e) {
			Log.w(TAG, "Could not send event to VM", e);
		} catch (JSONException e) {
			Log.w(TAG, "Could not encode event", e);
		}
	}

	/**
	 * @return the point as a fraction (0..1) of the view's width and height
	 */
	public Point createNormalizedPoint(float x, float y) {
		GLSurfaceView view = mView;
		if (view == null) {
			return new Point(x, y);
		}
		// max(1, …) avoids dividing by zero before layout: x 540 on a 1080-pixel view gives 0.5.
		// Without a view, the raw coordinates come back.
		return new Point(x / Math.max(1, view.getWidth()), y / Math.max(1, view.getHeight()));
	}

	/**
	 * Frames are drawn upright on the display, so the surface turns with the device.
	 */
	public int getSurfaceRotation() {
		return getDeviceRotation();
	}

	/**
	 * @return the display's rotation in degrees (0, 90, 180 or 270)
	 */
	public int getDeviceRotation() {
		GLSurfaceView view = mView;
		if (view == null) {
			return 0;
		}
		WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
		// Surface rotations run 0 to 3, so ROTATION_270 (3) gives 270.
		return wm.getDefaultDisplay().getRotation() * 90;
	}

	/**
	 * Nothing is drawn, so blur has no effect in the stand-in.
	 */
	public void setBlurEnabled(boolean enabled) {
	}

	/**
	 * The stand-in stream carries no audio.
	 */
	public void setAudioEnabled(boolean enabled) {
	}

	/**
	 * Closes the VM connection and reports the number of frames received, unless the session failed
	 * (was refused or never reached the VM): its listeners heard that already.
	 */
	public void stop() {
		// The flag is set before closing, so the stream thread's exception counts as a stop, not a
		// failure.
		mStopped = true;
		Socket socket = mSocket;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
		if (mFailed) {
			return;
		}
		// The count is taken now, so the later main-thread callback reports the value at the time
		// of stop.
		final int frameCount = mFrameCount;
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (SessionListener listener : mListeners) {
					listener.onSessionFinished(frameCount);
				}
			}
		});
	}

	public void dispatchSessionFailed(final int errorCode, final String message) {
		// The flag is set before posting, so a stop() after this call skips onSessionFinished.
		mFailed = true;
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (SessionListener listener : mListeners) {
					listener.onSessionFailed(errorCode, message);
				}
			}
		});
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	@Override
	public void onDrawFrame(GL10 gl) {
	}
}
