package com.belriza.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.RelativeLayout;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CVMEvent;
import com.belriza.api.model.CVMTouch;
import com.belriza.api.model.CVMTouchEvent;
import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.CreateSessionResponse;
import com.belriza.util.OrientationUtils;
import com.belriza.util.Point;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@TargetApi(Build.VERSION_CODES.FROYO)
public class VoxelAppView extends RelativeLayout implements SurfaceHolder.Callback, SessionListener {
    public static final String TAG = VoxelAppView.class.getSimpleName();

    public enum State {
        STOPPED,
        PREPARED,
        STARTING,
        STARTED,
        FAILED
    }

    protected long mSessionId;

    protected String mSessionToken;

    private GLSurfaceView mSurfaceView;
    private PlayerEngine mPlayerEngine;

    private VoxelAppConfig mAppConfig;

    private int mEventSequence;

    protected int mNumTouches;
    private Set<Integer> mActivePointers;

    protected State mState;

    protected boolean mFrameReceived;

    protected SessionStats mSessionStats;

    public VoxelAppView(Context context) {
        super(context);
        initialize();
    }

    public VoxelAppView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public VoxelAppView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        createSubViews();
        mEventSequence = 1;
        mNumTouches = 0;
        mActivePointers = new HashSet<Integer>();
        mState = State.STOPPED;

        mSessionStats = new SessionStats(getContext());
    }

    /**
     * Prepares the VoxelAppView for display with a given campaign ID
     * @param campaignId The {@code campaignId} to run in the view
     */
    public void setAppConfig(int campaignId) {
        VoxelAppConfig config = new VoxelAppConfig();
        config.setCampaignId(campaignId);
        setAppConfig(config);
    }

    /**
     * Prepares the VoxelAppView for display with the given configuration
     * @param appConfig configuration for the Voxel App
     */
    public void setAppConfig(VoxelAppConfig appConfig) {
        mAppConfig = appConfig;
        mState = State.PREPARED;
    }

    public VoxelAppConfig getAppConfig() {
        return mAppConfig;
    }

    /**
     * Gets the state of the view
     * @return The state of the view
     */
    public State getState() {
        return mState;
    }

    /**
     * Checks to see if a frame has been received from the server
     * @return {@code true} if a frame has been received (meaning the session has started), {@code false} otherwise
     */
    public boolean isFrameReceived() {
        return mFrameReceived;
    }

    /**
     * If the view was properly setup with a campaignId, calling {@code} start will start the app
     */
	public void start() {
        // Repeated calls while a session is starting or running are ignored, so only one
        // CreateSessionTask is ever in flight per start. Any state other than PREPARED, including
        // STOPPED after stop() and FAILED, must be re-prepared through setAppConfig first.
        if ((mState == State.STARTED) || (mState == State.STARTING)) {
            return;
        }

        else if (mState != State.PREPARED) {
            throw new IllegalStateException("VoxelAppView has not been prepared");
		}

        // The state moves to STARTING before the task is launched, so a start() arriving while the
        // request is pending returns early, and onPostExecute can tell whether stop() ran in the
        // meantime.
        mState = State.STARTING;

		mSurfaceView.setOnTouchListener(mTouchEventHandler);
        // stop() paused the surface and took it from the engine; a new session needs both back.
        mSurfaceView.onResume();
        mPlayerEngine.setView(mSurfaceView);

        // The preferred datacenters are written into the shared config on every start, so each new
        // session request carries the monitor's current ranking; without the SDK there is no
        // monitor, and the config keeps its own.
        List<String> datacenters = (VoxelSDK.getConnectionMonitor() == null) ? mAppConfig.getDatacenters()
                : VoxelSDK.getConnectionMonitor().getBestDatacenters();
        Log.i(TAG, "starting session with preferred DCs: " + datacenters);
        mAppConfig.setDatacenters(datacenters);

        // create a new session with the active app config
        CreateSessionTask task = new CreateSessionTask();
        task.execute(mAppConfig);
        logSessionEvent("requesting session with: " + mAppConfig);
    }

    /**
     * Stops the view if possible
     */
    public void stop() {
        // Only a session that is starting or running is torn down; calling stop() in any other
        // state does nothing. The state changes first so that a pending CreateSessionTask drops
        // its response in onPostExecute.
        if ((mState == State.STARTED) || (mState == State.STARTING)) {
            mState = State.STOPPED;
            // Fingers still down belong to the stopped session.
            mActivePointers.clear();

            if (mSurfaceView != null) {
                mSurfaceView.setOnTouchListener(null);
                mSurfaceView.onPause();
            }

            mPlayerEngine.stop();
            mPlayerEngine.setView(null);
        }
    }

    /**
     * Returns the rotation, in degrees, to apply to touch controls. When no AppInfo has been
     * received yet, the app orientation is taken as 0.
     */
    public int getControlRotation() {
        int appOrientation = 0;
        if (mPlayerEngine.getAppInfo() != null) {
            appOrientation = mPlayerEngine.getAppInfo().getOrientation();
        }

        int controlRotation;

        if (appOrientation == 0) {
            // if the app is not rotated, we just need to correct for the difference between the
            // surface orientation and the actual device orientation
            controlRotation = mPlayerEngine.getSurfaceRotation();
        }

        else {
            // if the app is rotated, we need to correct for the total rotation = resolution rotation
            // + surface rotation, so we compensate by subtracting off the device rotation
            int deviceRotation = mPlayerEngine.getDeviceRotation();
            // A device rotation of 270 is folded to 90, so both landscape directions are
            // compensated the same way. For example, an app orientation of 90 on a device at 270
            // gives normalizeDegrees(90 - 90) = 0.
            if (deviceRotation == 270) {
                deviceRotation = 90;
            }
            controlRotation = OrientationUtils.normalizeDegrees(appOrientation - deviceRotation);
        }

        return controlRotation;
    }

    protected void setBlurEnabled(boolean blurEnabled) {
        mPlayerEngine.setBlurEnabled(blurEnabled);
    }

    protected void setAudioEnabled(boolean audioEnabled) {
        mPlayerEngine.setAudioEnabled(audioEnabled);
    }

    protected void logSessionEvent(String event) {
        LogSessionEventTask task = new LogSessionEventTask();
        task.execute(event);
    }

    protected SessionStats getSessionStats() {
        return mSessionStats;
    }

    public void addSessionListener(SessionListener listener) {
        mPlayerEngine.addSessionListener(listener);
    }

    public void removeSessionListener(SessionListener listener) {
        mPlayerEngine.removeSessionListener(listener);
    }

    protected void createSubViews() {
        // create GL surface view and register touch events
        mSurfaceView = new GLSurfaceView(getContext());

        // The engine keeps its files under the context's cache directory and draws into a GLES 2
        // surface. With RENDERMODE_WHEN_DIRTY, frames are drawn only when a render is requested,
        // never continuously.
        mPlayerEngine = new PlayerEngine(getContext().getCacheDir().toString());
        mSurfaceView.setEGLContextClientVersion(2);
        mSurfaceView.setRenderer(mPlayerEngine);
        mSurfaceView.getHolder().addCallback(this);
        mSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        mPlayerEngine.setView(mSurfaceView);

        // The view registers itself so that session started and failed callbacks reach
        // logSessionEvent and the connection timers.
        addSessionListener(this);

        LayoutParams surfaceViewParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(mSurfaceView, surfaceViewParams);
    }

    /**
     * Touches are forwarded only while STARTED. Each forwarded event takes the next sequence
     * number, beginning at 1, so events received before the session starts consume no numbers.
     */
    private void processEvent(MotionEvent me) {
		if (mState == State.STARTED) {
            CVMEvent cvmEvent = new CVMEvent();
            // touch event
            cvmEvent.setType(0);
            cvmEvent.setTimestamp(System.currentTimeMillis());
            cvmEvent.setSequence(mEventSequence++);

            CVMTouchEvent touchEvent = new CVMTouchEvent();
			int actionCode = me.getActionMasked();
			int currentId = me.getPointerId(me.getActionIndex());
            boolean isClick = false;

            // A new pointer joins the active set before the loop, so the same event reports it as
            // a down touch. The running touch count only ever grows.
            if ((actionCode == MotionEvent.ACTION_DOWN) || (actionCode == MotionEvent.ACTION_POINTER_DOWN)) {
                mActivePointers.add(currentId);
                mNumTouches++;

                mSessionStats.put("num_touches", mNumTouches);
            }

            List<Integer> upTouches = new ArrayList<Integer>();

            // touch types: 0 = down, 1 = move, 2 = up
            for (int pointerId : mActivePointers) {
                CVMTouch touch = new CVMTouch();

                touch.setIndex(pointerId);

                // Each active pointer is looked up by id because pointer indexes can shift between
                // events while ids stay stable.
                int pointerIndex = me.findPointerIndex(pointerId);
                Point point = mPlayerEngine.createNormalizedPoint(me.getX(pointerIndex), me.getY(pointerIndex));
                touch.setX(point.x);
                touch.setY(point.y);
                touch.setPressure(me.getPressure(pointerIndex));
                touch.setRadius(5.f);

				// UP and CANCEL end the gesture, so every remaining pointer is reported as up and
				// removed.
				if ((actionCode == MotionEvent.ACTION_CANCEL) || (actionCode == MotionEvent.ACTION_UP)) {
					touch.setType(2);
					upTouches.add(pointerId);
                    isClick = true;
				}

				else if (currentId == pointerId) {
					switch (actionCode) {
						case MotionEvent.ACTION_DOWN:
						case MotionEvent.ACTION_POINTER_DOWN:
							touch.setType(0);
                            isClick = true;
							break;

						case MotionEvent.ACTION_MOVE:
							touch.setType(1);
							break;

						case MotionEvent.ACTION_POINTER_UP:
							touch.setType(2);
							upTouches.add(pointerId);
                            isClick = true;
							break;

						default:
							touch.setType(1);
							break;
					}
				}

				else {
					touch.setType(1);
				}

				touchEvent.addTouch(touch);
			}

			// Ended pointers are removed after the loop, because removing them while iterating the
			// set would throw ConcurrentModificationException.
			for (Integer pointerId : upTouches) {
				mActivePointers.remove(pointerId);
			}

            cvmEvent.setTouchEvent(touchEvent);

            mPlayerEngine.sendEvent(cvmEvent, isClick);
		}
	}

    View.OnTouchListener mTouchEventHandler = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent me) {
			processEvent(me);
			// The touch is always consumed, so the surface view never handles touches itself.
			return true;
		}
	};

    public void surfaceCreated(SurfaceHolder holder) {
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * The surface is gone, so touch input is detached and the session is stopped. The view is
     * kept, so a later start() runs in it again once the surface is back.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "surface destroyed, stopping");
        mSurfaceView.setOnTouchListener(null);
        stop();
    }

    /**
     * Requests a session from the API off the main thread. An IOException leaves a null response,
     * which onPostExecute reports once as an API_CONNECT failure.
     */
    private class CreateSessionTask extends AsyncTask<VoxelAppConfig, Void, CreateSessionResponse> {
        protected CreateSessionResponse doInBackground(VoxelAppConfig... config) {
            CreateSessionResponse response = null;

            try {
                if (VoxelSDK.getApiClient() != null) {
                    mSessionStats.startTimerFor("connect_delay_api");
                    response = VoxelSDK.getApiClient().createSession(config[0]);
                }
            }

            catch (IOException ex) {
                Log.e(TAG, "Could not connect to API server", ex);
            }

            return response;
        }

        protected void onPostExecute(CreateSessionResponse response) {
            // If the view was stopped while the request was pending, the response is ignored.
            if (mState != State.STARTING) {
                return;
            }

            // On success the state becomes STARTED before connecting to the VM, so touches are
            // forwarded from then on. On any failure the state stays STARTING.
            if ((response != null) && response.isSuccess()) {
                mSessionId = response.getSessionId();
                mSessionToken = response.getSessionToken();

                mSessionStats.finishTimerFor("connect_delay_api");
                mSessionStats.startTimerFor("connect_delay_vm");

                mState = State.STARTED;

                mPlayerEngine.setAppInfo(response.getAppInfo(), response.getCampaignInfo());

                mPlayerEngine.connectToVM(response.getHost(), response.getStartPort(), response.getSessionToken());
                logSessionEvent("connecting to VM");
            }

            else {
                Log.e(TAG, "Received failure from server");
                mPlayerEngine.dispatchSessionFailed(PlayerEngine.ErrorCode.API_CONNECT, "Failed to create session");
            }
        }
    }

    /**
     * Logs a named session event in the background, tagged with the current session id and token
     * and a timestamp in whole seconds. Before the first session those fields still hold their
     * defaults.
     */
    private class LogSessionEventTask extends AsyncTask<String, Void, Void> {
        protected Void doInBackground(String... args) {
            Map<String, Object> properties = new HashMap<String, Object>();

            properties.put("source", "android_client");
            properties.put("source_time", System.currentTimeMillis() / 1000);
            properties.put("name", args[0]);

            // Without the SDK there is no API client to log to.
            if (VoxelSDK.getApiClient() != null) {
                VoxelSDK.getApiClient().logSessionEvent(mSessionId, mSessionToken, properties);
            }
            return null;
        }
    }

    /**
     * Called for the first frame. It closes the VM connect timer opened when the session was
     * created.
     */
    public void onSessionStarted(AppInfo appInfo, CampaignInfo campaignInfo) {
        mSessionStats.finishTimerFor("connect_delay_vm");
        mFrameReceived = true;

        logSessionEvent("frame received from client, session started");
    }

    @Override
    public void onSessionFinished(int frameCount) {
    }

    @Override
    public void onSessionFailed(int reason, String message) {
        logSessionEvent(String.format("session failed with code: %d, message: %s", reason, message));
    }
}
