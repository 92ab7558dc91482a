/*
 * Hosts a VoxelAppView session in a fullscreen Android dialog, with an optional blurred preroll
 * overlay, a countdown, a postroll overlay, and a store link opened at the end. The constructor
 * builds the views and registers the dialog as a session listener. show() locks the screen
 * orientation and starts the view. onSessionStarted either starts the session or waits for the
 * preroll button. Close, back and the timer go through showPostroll or stopWithReason, which
 * record mReason for onSessionFinished. onSessionFinished reports metrics, asks the state
 * listener, cleans up, and may open the store.
 */
package com.belriza.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.DeviceInfo;
import com.belriza.sdk.ad.VoxelAppDialog;
import com.belriza.sdk.view.AppDialogView;
import com.belriza.util.OrientationUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.FROYO)
public class VoxelAppDialogImpl extends Dialog implements SessionListener, VoxelAppDialog
{
    public static final String TAG = VoxelAppDialogImpl.class.getSimpleName();

    private RelativeLayout mBackgroundView;
    private AppDialogView mAppView;
    /**
     * Set by stopWithReason or onSessionFailed; onSessionFinished turns a null value into FAILED.
     */
    private VoxelAppDialog.FinishReason mReason;
    /**
     * Orientation the activity requested before show() locked it; cleanupDialog puts it back.
     */
    private int mSavedOrientation;
    private AppInfo mAppInfo;
    private CampaignInfo mCampaignInfo;
    /**
     * Stays 0 until startSession runs, so logCompletionMetrics reports a duration of 0 for a
     * session that never started.
     */
    private long mSessionStartTime;
    private AdTimer mAdTimer;
    /**
     * Once true, close and back stop the session directly instead of adding a second postroll.
     */
    private boolean mPostrollShowing;
    /**
     * Decided once in the constructor from the visible frame; a square frame counts as portrait.
     */
    private boolean mLandscape;
    PrerollOverlayView mPrerollOverlay;

    /**
     * Set only by showBlurredPreroll; makes onSessionStarted wait for the overlay button instead
     * of starting the session.
     */
    private boolean mBlurredPreroll = false;
    private long mPrerollStartTime;
    /**
     * Milliseconds from showing the preroll to onSessionStarted; stays 0 if the user acts on the
     * preroll before the session loads.
     */
    private long mPrerollLoadTime;
    /**
     * Guards startSession so the timer and close delay are set up only once.
     */
    private boolean mSessionStarted = false;
    private VoxelAppDialog.StateListener mStateListener;

    public VoxelAppDialogImpl(final Context context)
    {
        super(context);

        // Android requires requestFeature before any content is set, so this comes before
        // setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Translucent black backdrop behind the centered app view.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#A0000000")));
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setCanceledOnTouchOutside(false);

        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        mLandscape = rect.width() > rect.height();
        mAppView = new AppDialogView(context, mLandscape);
        mAppView.getCloseButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // Before the session starts (preroll) or while the postroll is up, close stops at
                // once; during the session it shows the postroll first.
                if (mSessionStarted && !mPostrollShowing)
                {
                    showPostroll(FinishReason.USER_CLOSED);
                }
                else
                {
                    stopWithReason(FinishReason.USER_CLOSED);
                }
            }
        });

        mAppView.getInstallButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                stopWithReason(FinishReason.INSTALL_REQUESTED);
            }
        });

        // Routes onSessionStarted, onSessionFailed and onSessionFinished back to this dialog.
        getVoxelView().addSessionListener(this);

        mBackgroundView = new RelativeLayout(getContext());
        // keeps the view centered
        mBackgroundView.setGravity(Gravity.CENTER);
        mBackgroundView.addView(mAppView);

        // Needs mLandscape and mAppView set, and must run before setContentView so the sized
        // layout params are in place.
        configureViews();

        setContentView(mBackgroundView);
    }

    @Override
    public void setAppConfig(int prartnerCampaignID)
    {
        getVoxelView().setAppConfig(prartnerCampaignID);
    }

    @Override
    public void setAppConfig(VoxelAppConfig config)
    {
        getVoxelView().setAppConfig(config);
    }

    @Override
    public void setStateListener(StateListener listener)
    {
        mStateListener = listener;
    }

    @Override
	public void show()
    {
        // Disable screen rotation while we're displaying an app view.
        Activity activity = getActivity();
        if (activity != null)
        {
            // Saved before locking so cleanupDialog can restore it.
            mSavedOrientation = activity.getRequestedOrientation();
            final OrientationUtils utilities = new OrientationUtils(getWindow().getWindowManager());
            final int lockOrientation = utilities.getScreenOrientation();
            Log.i(TAG, "Locking to orientation: " + lockOrientation);
            activity.setRequestedOrientation(lockOrientation);
        }
        // Reads mBlurredPreroll, so showBlurredPreroll must set that flag before calling show().
        getVoxelView().setBlurEnabled(mBlurredPreroll);
		getVoxelView().start();
        super.show();
    }

    @Override
    public void onBackPressed()
    {
        // Same rule as the close button.
        if (mSessionStarted && !mPostrollShowing)
        {
            showPostroll(FinishReason.USER_CLOSED);
        }
        else
        {
            stopWithReason(FinishReason.USER_CLOSED);
        }
    }

	/**
	 * Campaign and flag are set before show(), because show() reads the blur flag and
	 * onSessionStarted needs the campaign.
	 */
	public void showBlurredPreroll(CampaignInfo info)
    {
        mBlurredPreroll = true;
        mCampaignInfo = info;
        mAppInfo = info.getAppInfo();
        mPrerollOverlay = new PrerollOverlayView(getContext(), mCampaignInfo, mLandscape);
        mPrerollOverlay.setOnButtonClickedListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The overlay is removed before the session starts, then the click is reported
                // with the time since the preroll appeared.
                getVoxelView().removeView(mPrerollOverlay);
                startSession();
                reportInterstitialEvent("click");
            }
        });

        getVoxelView().setAudioEnabled(mCampaignInfo.getPrerollAudioEnabled());

        getVoxelView().addView(mPrerollOverlay);
        show();
        // Taken after show(), so load and action times count from when the dialog is displayed.
        mPrerollStartTime = System.currentTimeMillis();
    }

    /**
     * Get the view that is used to embed the app session, e.g., to add event listeners or control its behavior.
     */
	protected VoxelAppView getVoxelView()
	{
		return mAppView.getVoxelView();
    }

    /**
     * Get the activity this dialog was created with, either directly or as the base context of a ContextWrapper.
     * @return the activity, or null if none can be determined
     */
	protected Activity getActivity() {
		// Unwraps only one ContextWrapper level; deeper wrapping or a non-activity context yields
		// null, and orientation is then neither locked nor restored.
		Context context = super.getContext();
		if (context instanceof Activity) {
			context = (Activity) context;
		} else {
			// Try to use activity context
			if ( context instanceof ContextWrapper && ((ContextWrapper)context).getBaseContext() instanceof Activity ) {
				context = ((ContextWrapper)context).getBaseContext();
			} else {
				context = null;
			}
		}
		return (Activity) context;
	}

    private void configureViews()
    {
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		// Configure the dialog to mostly fill the screen in either orientation
        float widthScale  = mLandscape ? 0.92f : 0.80f;
        float heightScale = mLandscape ? 0.80f : 0.92f;

        if ( DeviceInfo.getCurrentDevice(getContext()).getFormFactor() == DeviceInfo.FormFactor.TABLET ) {
        	widthScale  = mLandscape ? 0.80f : 0.70f;
        	heightScale = mLandscape ? 0.70f : 0.80f;
        }

        int width = (int) (rect.width() * widthScale);
        int height = (int) (rect.height() * heightScale);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getWindow().getAttributes());

        // The window spans the whole visible frame; only mAppView gets the scaled size, centered
        // by mBackgroundView's gravity.
        params.width = rect.width();
        params.height = rect.height();
        // Assigned, not OR'd, so only these two flags remain from the copied attributes.
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(params);
        getWindow().setGravity(Gravity.CENTER);

        RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(width, height);

        mAppView.setLayoutParams(relParams);
    }

    private void updateViewSize(int width, int height)
    {
        // Fits the content's aspect ratio into the view's short and long sides. Example: content
        // 480x800 gives ratio 0.6; a 720x1000 view gives 0.72; 0.6 < 0.72 selects height 1000 and
        // width 600.
        double ratio = width * 1.0 / height;

        VoxelAppView appView = getVoxelView();
        // Min and max make the fit work on a portrait-shaped box in either orientation, so width
        // is always the short side here.
        int availW = Math.min(appView.getWidth(), appView.getHeight());
        int availH = Math.max(appView.getWidth(), appView.getHeight());
        double scaleRatio = availW * 1.0 / availH;

        if (ratio < scaleRatio)
        {
            width = (int) (availH * ratio);
            height = availH;
        }
        else
        {
            width = availW;
            height = (int) (availW / ratio);
        }

        // make room for the top bar along the long side of the dialog
        int topBarSize;
        // The top bar lies along the long side, so in landscape its width adds to the long
        // dimension.
        if ( mLandscape ) {
        	topBarSize = mAppView.getTopBar().getWidth();
        } else {
        	topBarSize = mAppView.getTopBar().getHeight();
        }
        int dialogShort = width;
        int dialogLong = height + topBarSize;

        ViewGroup.LayoutParams params = mAppView.getLayoutParams();
        WindowManager.LayoutParams windowParams = getWindow().getAttributes();
        // In landscape the long side is the width; both the window attributes and the view params
        // get the same values.
        if ( mLandscape ) {
            windowParams.width = dialogLong;
            params.width = dialogLong;
            windowParams.height = dialogShort;
            params.height = dialogShort;
        } else {
            windowParams.width = dialogShort;
            params.width = dialogShort;
            windowParams.height = dialogLong;
            params.height = dialogLong;
        }
        mAppView.setLayoutParams(params);
    }

    protected void startSession()
    {
        // No-op without a campaign or on a second call; the campaign comes from showBlurredPreroll
        // or onSessionStarted.
        if (mCampaignInfo == null || mSessionStarted) return;
        mSessionStarted = true;
        mSessionStartTime = System.currentTimeMillis();
        getVoxelView().setBlurEnabled(false);
        getVoxelView().setAudioEnabled(true);
        int duration = mCampaignInfo.getDuration();
        // A duration of 0 means no progress bar and no AdTimer, so no timer-driven postroll.
        if (duration == 0)
        {
            mAppView.getProgressContainer().setVisibility(View.GONE);
        }
        else
        {
            mAppView.setProgress(0, Integer.toString(mCampaignInfo.getDuration()));
            mAppView.getProgressContainer().setVisibility(View.VISIBLE);
            // Seconds to milliseconds with a 100 ms tick; a 30-second campaign counts down from
            // 30000.
            mAdTimer = new AdTimer(mCampaignInfo.getDuration() * 1000, 100);
            mAdTimer.start();
        }

        int closeDelay = mCampaignInfo.getCloseDelay();
        configureCloseButtonWithDelay(closeDelay);

        if (mCampaignInfo.shouldDisplayStoreButton())
        {
            mAppView.getInstallButton().setVisibility(View.VISIBLE);
        }
        if (mCampaignInfo.getCloseDelay() < 0 && mCampaignInfo.shouldDisplayStoreButton())
        {
            // close button stays hidden, so move the install button over.
            Button installBtn = mAppView.getInstallButton();
            RelativeLayout.LayoutParams btnParams = (RelativeLayout.LayoutParams) installBtn.getLayoutParams();
            if ( mLandscape ) {
                btnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                btnParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            } else {
                btnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                btnParams.addRule(RelativeLayout.CENTER_VERTICAL);
            }
            installBtn.setLayoutParams(btnParams);
        }
        // Applies the session view's control rotation to the dialog's own controls.
        int rotation = getVoxelView().getControlRotation();
        mAppView.setUIRotation(rotation);
    }

    private void configureCloseButtonWithDelay(int closeDelay)
    {
        // Clears any pending reveal first, so the preroll's delay cannot show the button early
        // once the session's delay is set.
        mAppView.removeCallbacks(mDelayEnableCloseRunnable);
        // 0 shows the button now, a positive value shows it after that many seconds (5 becomes
        // 5000 ms), and a negative value keeps it hidden.
        if (closeDelay == 0)
        {
            mAppView.getCloseButton().setVisibility(View.VISIBLE);
        }
        else if (closeDelay > 0)
        {
            mAppView.getCloseButton().setVisibility(View.GONE);
            mAppView.postDelayed(mDelayEnableCloseRunnable, closeDelay * 1000);
        }
        else
        {
            mAppView.getCloseButton().setVisibility(View.GONE);
        }
    }

    private void launchAppStore()
    {
        if (mAppInfo == null) return;
        try
        {
            // Order of choice: a non-empty success URL, then the campaign store id, then the app
            // bundle id.
            String storeUrl = null;
            if (mCampaignInfo != null)
            {
                if (mCampaignInfo.getSuccessURL() != null && mCampaignInfo.getSuccessURL().length() > 0)
                {
                    storeUrl = mCampaignInfo.getSuccessURL();
                }
                else if (mCampaignInfo.getStoreId() != null)
                {
                    storeUrl = "market://details?id=" + mCampaignInfo.getStoreId();
                }
            }
            if (storeUrl == null)
            {
                storeUrl = "market://details?id=" + mAppInfo.getBundleId();
            }
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
            marketIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            getContext().startActivity(marketIntent);
        }
        catch (ActivityNotFoundException e)
        {
            // Market not installed
        }
    }

    protected void stopWithReason(FinishReason reason)
    {
        // Cancelled so the timer cannot call showPostroll after stopping.
        if (mAdTimer != null)
        {
            mAdTimer.cancel();
        }
        Log.i(TAG, "Stopping session for reason: " + reason);
        // Recorded before stop() so onSessionFinished reports this reason.
        mReason = reason;
        getVoxelView().stop();
    }

    protected void showPostroll(final FinishReason reason)
    {
        if (mAdTimer != null)
        {
            mAdTimer.cancel();
        }
        VoxelAppView appView = getVoxelView();
        CampaignInfo.PostrollType type = mCampaignInfo.getPostrollType();
        // A NONE postroll type or missing app info skips the overlay and stops with the original
        // reason.
        if (type.equals(CampaignInfo.PostrollType.NONE) || mAppInfo == null || mCampaignInfo == null)
        {
            stopWithReason(reason);
            return;
        }
        // Set before the overlay is added, so a further close or back goes straight to
        // stopWithReason.
        mPostrollShowing = true;
        PostrollOverlayView postrollView = new PostrollOverlayView(getContext(), mCampaignInfo, mAppInfo, mLandscape,
            appView.getControlRotation());

        PostrollOverlayView.CompletionListener listener = new PostrollOverlayView.CompletionListener()
        {
            @Override
            public void onPostrollCompleted()
            {
                // a user close that led to the postroll is reported as a second chance
                stopWithReason((reason == FinishReason.USER_CLOSED) ? FinishReason.SECOND_CHANCE : reason);
            }
        };

        postrollView.setCompletionListener(listener);
        // Blurs the session underneath while the postroll overlay is shown.
        appView.setBlurEnabled(true);
        appView.addView(postrollView);
    }

    protected void cleanupDialog()
    {
        // Orientation is restored whether or not the dialog is still showing.
        Activity parentActivity = getActivity();
        if (parentActivity != null)
        {
            parentActivity.setRequestedOrientation(mSavedOrientation);
        }

        // Drops a pending close reveal so it cannot run after dismissal.
        mAppView.removeCallbacks(mDelayEnableCloseRunnable);
        if (isShowing()) {
            try {
                dismiss();
            } catch ( IllegalArgumentException ex ) {
                // dismiss() can throw when the window is no longer attached
                Log.e(TAG, "Exception during dismiss", ex );
            }
        }
    }

    protected void reportInterstitialEvent(String action)
    {
        // Milliseconds since the preroll appeared; load_time is 0 if the session had not loaded
        // yet.
        long time = System.currentTimeMillis() - mPrerollStartTime;
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("user_action", action);
        params.put("orientation", DeviceInfo.getCurrentOrientation(VoxelSDK.getAppContext()).toString().toLowerCase(Locale.ENGLISH));
        params.put("type", "blur");
        params.put("time_to_action", time);
        params.put("load_time", mPrerollLoadTime);
        VoxelSDK.reportEvent("interstitial", mCampaignInfo, params);

        getVoxelView().logSessionEvent(String.format("interstitial %s after %d ms", action, time));
    }

    protected void logCompletionMetrics()
    {
        int duration = 0;
        if (mSessionStartTime > 0)
        {
            // The long difference is cast to int before the integer division, so 45678 ms becomes
            // 45 seconds.
            duration = (int) (System.currentTimeMillis() - mSessionStartTime) / 1000;
        }
        getVoxelView().logSessionEvent(String.format("session finished after %d with %s", duration, mReason.toString()));
        SessionStats stats = getVoxelView().getSessionStats();
        stats.put("duration", duration);
        stats.put("finish_reason", mReason.toString().toLowerCase(Locale.ENGLISH));
        // false marks completion metrics; duration and finish_reason are put into the stats before
        // the task sends them.
        new UpdateMetricsTask().execute(false);
    }

    protected class AdTimer extends CountDownTimer
    {
        /**
         * Total milliseconds, kept to compute the elapsed fraction.
         */
        private long duration;

        public AdTimer(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
            duration = millisInFuture;
        }

        @Override
        public void onFinish()
        {
            // The last tick may not reach zero, so onFinish forces 0 seconds and a full bar before
            // the postroll.
            updateTimer(0);
            VoxelAppDialogImpl.this.showPostroll(FinishReason.TIMER_FINISHED);
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
            updateTimer(millisUntilFinished);
        }

        public void updateTimer(long millisUntilFinished)
        {
            // Example: duration 30000 and 12400 ms left gives 12 seconds and (30000-12400)/30000,
            // about 0.587.
            final int roundedSeconds = (int) Math.round(millisUntilFinished * 0.001);
            final float percentage = 1.0f * (duration - millisUntilFinished) / duration;
            mAppView.setProgress(percentage, Integer.toString(roundedSeconds));
        }
    }

    /**
     * Posted by configureCloseButtonWithDelay and removed there and in cleanupDialog.
     */
    private Runnable mDelayEnableCloseRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            mAppView.getCloseButton().setVisibility(View.VISIBLE);
        }
    };

    @Override
    public void onSessionStarted(AppInfo appInfo, CampaignInfo campaignInfo)
    {
        if (mStateListener != null) mStateListener.onSessionStarted();
        // Keeps the values given to showBlurredPreroll when a preroll is in use.
        if (mAppInfo == null) mAppInfo = appInfo;
        if (mCampaignInfo == null) mCampaignInfo = campaignInfo;
        // Adjust the view size for the content (for example, if width is small and height is larger than the available height)
        updateViewSize(appInfo.getWidth(), appInfo.getHeight());
        // With a preroll, only the load time and the preroll close delay are set here; the session
        // waits for the overlay button.
        if (mBlurredPreroll)
        {
            mPrerollLoadTime = System.currentTimeMillis() - mPrerollStartTime;
            int closeDelay = mCampaignInfo.getPrerollCloseDelay();
            configureCloseButtonWithDelay(closeDelay);
        }
        else
        {
            startSession();
        }
        // true marks the start-of-session metrics call.
        new UpdateMetricsTask().execute(true);
    }

    @Override
    public void onSessionFailed(int errorCode, String errorString)
    {
        // Marks the failure, then reuses the normal finish path with 0 frames.
        mReason = FinishReason.FAILED;
        onSessionFinished(0);
    }

    @Override
    public void onSessionFinished(int frameCount)
    {
        // A finish without a recorded stop reason counts as FAILED.
        if (mReason == null) mReason = FinishReason.FAILED;
        // Completion metrics only for a started session; a close on the unstarted preroll is
        // reported as an interstitial close.
        if (mSessionStarted)
        {
            logCompletionMetrics();
        }
        else if (mBlurredPreroll)
        {
            if (mReason == FinishReason.USER_CLOSED)
            {
                reportInterstitialEvent("close");
            }
        }

        boolean isHandled = false;
        if (mStateListener != null)
        {
            isHandled = mStateListener.onSessionFinished(mReason, frameCount);
        }

        cleanupDialog();
        // The store opens for every reason except USER_CLOSED, unless the state listener returned
        // true.
        if (!isHandled && mReason != FinishReason.USER_CLOSED)
        {
            launchAppStore();
        }
    }

    protected class UpdateMetricsTask extends AsyncTask<Boolean, Void, Void>
    {
        @Override
        protected Void doInBackground(Boolean... isAppStart)
        {
            // Runs off the main thread and reads the view's session id and token fields directly;
            // any failure is only logged.
            VoxelAppView view = getVoxelView();
            try
            {
                // isAppStart[0] is true at the session's start and false for its completion metrics.
                VoxelSDK.getApiClient().updateSessionMetrics(view.mSessionId, view.mSessionToken, isAppStart[0], view.getSessionStats().getStats());
            }
            catch (IOException e)
            {
                Log.w(TAG, "Could not log session stats");
            }
            catch (Exception e)
            {
                Log.w(TAG, "Exception while recording session data");
            }

            return null;
        }
    }
}
