/*
 * Plays a full-screen video ad and reports what happens to it through MessageCenter as
 * VideoAdMessage objects. onCreate reads the ad settings from the intent, including a JSON map of
 * percentage tracking URLs, and hands the source URL to VideoCacheHelper. The helper's callbacks
 * on this activity then start playback from a cached file or the network URL, or ask for a
 * fallback to the image ad. Once the player is prepared, a Handler loop polls the position every
 * second to reveal the close button on long videos and to fire tracking requests as percentage
 * points are passed. Completion and taps send their own messages and tracking hits, and onDestroy
 * stops the loop, the timer and the player.
 */
package com.tordetec.appsponsorsdk.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.VideoView;

import com.tordetec.appsponsorsdk.AdClickAsyncTask;
import com.tordetec.appsponsorsdk.BuildConstant;
import com.tordetec.appsponsorsdk.MessageCenter;
import com.tordetec.appsponsorsdk.PopupAd;
import com.tordetec.appsponsorsdk.R;
import com.tordetec.appsponsorsdk.resource.Drawables;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoAdActivity extends Activity implements
        VideoCacheHelper.IVideoCacheHelperListener {

    private static final String TAG = VideoAdActivity.class.getSimpleName();

    /**
     * The position loop reposts itself at this period, and the image-ad fallback after completion
     * waits the same time.
     */
    private static final int UPDATE_INTERVAL = 1000; // in millisecond
    /**
     * Compared with the player's duration in whole seconds: a 16 s video lets the close button
     * appear during playback, while a 15 s one does not.
     */
    private static final int AD_SKIPPABLE_THRESHOLD = 15; // in second
    private static final int FALL_BACK_TO_PLAY_IMAGE_AD_DELAY_TIME = UPDATE_INTERVAL; // in millisecond
    /**
     * Delay after onCreate before the timer shows the close button, unless onPrepared cancels the
     * timer first.
     */
    private static final int SHOW_CLOSE_BUTTON_LATENCY = 5000;
    /**
     * The loop computes viewedSecond as progress / 1000 + 1, so the button appears once progress
     * reaches 5000 ms (6 > 5).
     */
    private static final int AD_COULD_BE_CLOSED_LIMIT = 5; // in second

    /**
     * Message names carried by VideoAdMessage through MessageCenter to listeners outside this
     * activity.
     */
    public static final String MESSAGE_VIDEO_PROGRESS = "video_progress";
    public static final String MESSAGE_AD_WILL_DISAPPEAR = "video_ad_disappear";
    public static final String MESSAGE_AD_CLICKED = "video_ad_clicked";
    public static final String MESSAGE_CLOSE_CLICKED = "video_close_clicked";
    public static final String MESSAGE_FINISH_PLAYING = "video_finish_playing";
    public static final String MESSAGE_START_TO_PLAY = "video_start_to_play";
    public static final String MESSAGE_FALL_BACK_TO_PLAY_IMAGE_AD = "video_fall_back";
    public static final String MESSAGE_VIDEO_READY = "video_file_ready";
    public static final String MESSAGE_LONG_VIDEO_LATENCY_BACK_TO_STATIC = "back_to_static";

    /**
     * Prefix of the keys in the track_urls JSON whose numeric tail is a percentage point.
     */
    public static final String TRACK_KEY_PATTERN = "vast_track_url_videoStateTrack";
    public static final String TRACK_END_KEY = "vast_track_url_end";

    private VideoView mVideoView;
    private String mClickUrl;
    private String mTrackEndUrl;
    private GestureDetector mGestureDetector;
    private MediaPlayer mMediaPlayer;
    private String mVideoSrcUrl;
    /**
     * Length in seconds: set from vast_duration, then replaced by the player's duration when that
     * is at least one second.
     */
    private int mVideoDuration;
    private boolean mIsReadyToPlay;
    private boolean mIsFinishedPlay;
    private String mVastCPV;
    private String mWinUrl;

    private boolean mDestroyed = false;

    private boolean mPlayStaticAdAfterVideo;
    /**
     * Player duration in milliseconds, used by onResume to show the last frame after playback
     * ended.
     */
    private int mVideoDruationFromPlayer;

    /**
     * When false and no cached file exists, the network stream is not played and a back-to-static
     * message is sent instead.
     */
    private boolean mIsVideoLatencyCheckOkay;
    private Timer mLatencyTimer;

    private ImageButton mCloseBtn;
    /**
     * Set in onPrepared for videos longer than AD_SKIPPABLE_THRESHOLD, so the loop may reveal the
     * close button mid-play.
     */
    private boolean needToShowCloseInPlaying;

    /**
     * Parallel lists: index i pairs a percentage point with its URL and with the flag
     * trackedPoints[i].
     */
    private List<Integer> mTrackPoints;
    private List<String> mTrackUrls;
    private boolean[] trackedPoints;

    /**
     * Playback position in milliseconds saved on pause so that onResume can seek back to it.
     */
    private int mStopPosition;

    /**
     * Plain holder of a message name and an optional payload, such as the percentage for
     * MESSAGE_VIDEO_PROGRESS or this activity for the latency fallback.
     */
    public static class VideoAdMessage implements MessageCenter.IMessage {

        public String mMessage;
        public Object mObject;

        public VideoAdMessage(String message) {
            mMessage = message;
        }

        public VideoAdMessage(String message, Object object) {
            mMessage = message;
            mObject = object;
        }

        @Override
        public String getMessage() {
            return mMessage;
        }

        @Override
        public Object getObject() {
            return mObject;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        final Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // Caching stays on when the intent or its extra is missing.
        boolean shouldCacheVideo = true;
        Intent intent = getIntent();
        if (intent != null) {
            mClickUrl = intent.getStringExtra("click_url");
            mWinUrl = intent.getStringExtra("win_url");
            mTrackEndUrl = intent.getStringExtra("track_end_url");
            mVastCPV = intent.getStringExtra("vast_cpv");
            shouldCacheVideo = intent.getBooleanExtra("require_video_cache", true);
            mVideoSrcUrl = intent.getStringExtra("vast_media_file");
            mVideoDuration = intent.getIntExtra("vast_duration", 0);
            mPlayStaticAdAfterVideo = intent.getBooleanExtra("play_static_ad_after_video",
                    false);
            mIsVideoLatencyCheckOkay = intent
                    .getBooleanExtra("video_latency_check_okay", true);

            // Expected to be a JSON object whose prefixed keys map percentages to tracking URLs;
            // malformed JSON is only logged and tracking is left off.
            String trackUrlString = intent.getStringExtra("track_urls");
            if (trackUrlString != null) {
                JSONObject trackUrls = null;
                try {
                    trackUrls = new JSONObject(trackUrlString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (trackUrls != null) {
                    Iterator<?> keys = trackUrls.keys();
                    int prefixLength = TRACK_KEY_PATTERN.length();

                    mTrackPoints = new ArrayList<Integer>();
                    mTrackUrls = new ArrayList<String>();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        int trackPoint = -1;

                        try {
                            // The key is read as a number starting right after the prefix, so
                            // "vast_track_url_videoStateTrack50" gives 50. Keys without a numeric
                            // tail, or shorter than the prefix such as TRACK_END_KEY, are skipped.
                            trackPoint = Integer.parseInt(key.substring(prefixLength));
                        } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                        }
                        if (trackPoint != -1) {
                            mTrackPoints.add(trackPoint);
                            mTrackUrls.add(trackUrls.optString(key));
                        }
                    }

                    // trackedPoints stays null when no key had a numeric tail, and the update loop
                    // then skips tracking.
                    if (mTrackPoints.size() > 0) {
                        trackedPoints = new boolean[mTrackPoints.size()];
                    }
                }
            }
        }

        // Without a duration or a source there is nothing to play, so the activity closes before
        // any view is inflated.
        if (mVideoDuration == 0 || mVideoSrcUrl == null || mVideoSrcUrl.length() == 0) {
            finish();
            return;
        }

        setContentView(R.layout.activity_video_ad);

        // The helper is not kept in a field; its results arrive through the
        // IVideoCacheHelperListener methods below.
        new VideoCacheHelper(mVideoSrcUrl, this, shouldCacheVideo,
                mIsVideoLatencyCheckOkay);

        mCloseBtn = (ImageButton) findViewById(R.id.btn_close);
        mCloseBtn.setImageDrawable(Drawables.CLOSE_BUTTON_SMALL.decodeImage(this));
        // Closing sends the close and disappear messages before finishing; onDestroy then stops
        // playback.
        mCloseBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MessageCenter.getInstance().sendMessage(new VideoAdMessage(MESSAGE_CLOSE_CLICKED));
                MessageCenter.getInstance()
                        .sendMessage(new VideoAdMessage(MESSAGE_AD_WILL_DISAPPEAR));
                finish();
            }
        });

        // TimerTask runs on the timer's own thread, so the visibility change is posted to the
        // main-thread handler.
        mLatencyTimer = new Timer();
        mLatencyTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCloseBtn.setVisibility(View.VISIBLE);
                    }
                });
            }
        }, SHOW_CLOSE_BUTTON_LATENCY);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean screenOn = powerManager.isScreenOn();
        if (!screenOn) {
            if (mIsReadyToPlay) {
                // pause playback while the screen is off
                mStopPosition = mVideoView.getCurrentPosition();
                mVideoView.pause();
            }
        }
    }

    @Override
    protected void onPause() {
        if (mVideoView != null) {
            if (mVideoView.isPlaying()) {
                mStopPosition = mVideoView.getCurrentPosition();
                mVideoView.pause();
            }
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (mVideoView != null && mIsReadyToPlay && !mIsFinishedPlay) {
            mVideoView.seekTo(mStopPosition);
            mVideoView.start();
        } else if (mIsFinishedPlay && mVideoDruationFromPlayer != 0) {
            mVideoView.seekTo(mVideoDruationFromPlayer);
        }
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        if (mCloseBtn.getVisibility() != View.GONE) {
            adPlayed();
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDestroyed = true;
        // The progress loop and the close button timer end with the activity, however it closes.
        mHandler.removeCallbacks(mUpdateCurrentPosition);
        if (mLatencyTimer != null) {
            mLatencyTimer.cancel();
        }
        if (mVideoView != null) {
            mVideoView.stopPlayback();
        }
    }

    @Override
    public void onCacheError(int reason) {
        // Finishing and the fallback message are posted, so they run after the cache helper's call
        // has returned.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                finish();
                MessageCenter.getInstance()
                        .sendMessage(new VideoAdMessage(MESSAGE_FALL_BACK_TO_PLAY_IMAGE_AD));
            }
        });
    }

    @Override
    public void onFileReadyToPlay(Uri uri) {
        Log.d(TAG, "Video is onFileReadyToPlay");
        initVideoView(uri);
    }
    
    @Override
    public void onFileReady() {
        MessageCenter.getInstance().sendMessage(new VideoAdMessage(MESSAGE_VIDEO_READY));
    }

    @Override
    public void onNoCacheFileFound() {
        Log.d(TAG, "Video is onNoCacheFileFound");
        if (mIsVideoLatencyCheckOkay) {
            initVideoView(Uri.parse(mVideoSrcUrl));
        } else {
            MessageCenter.getInstance().sendMessage(
                    new VideoAdMessage(MESSAGE_LONG_VIDEO_LATENCY_BACK_TO_STATIC, this));
        }
    }

    /**
     * The first call finds the view and installs the gesture, prepare, completion and error
     * handlers; later calls only swap the URI and restart.
     */
    private void initVideoView(Uri playingUri) {
        if (mVideoView == null) {
            VideoView videoView = (VideoView) findViewById(R.id.video_view);
            mVideoView = videoView;
            mGestureDetector = new GestureDetector(VideoAdActivity.this, mGestureListener);
            videoView.setVideoURI(playingUri);
            videoView.setOnTouchListener(mTouchListener);
            // Captured so that debug builds can log how long preparing took.
            final long startTime = System.currentTimeMillis();
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (BuildConstant.isDebugBuild) {
                        Log.d(TAG, "Video is ready to play");
                        Log.d(TAG, "prepared time : "
                                + (System.currentTimeMillis() - startTime) / 1000 + "s");
                    }
                    // Once prepared, the 5 s timer no longer shows the close button; it comes from
                    // the position loop or from completion instead.
                    mLatencyTimer.cancel();
                    mMediaPlayer = mp;
                    // A later prepare (the source swapped, or the surface made again) only takes the
                    // new player: the update loop, the start message and the win go out once.
                    if (mIsReadyToPlay) {
                        return;
                    }
                    mIsReadyToPlay = true;
                    findViewById(R.id.progress_bar).setVisibility(View.GONE);

                    // The player's duration replaces the intent's vast_duration unless it rounds
                    // down to 0 seconds. This keeps the percentage math below from dividing by a
                    // stale or zero value when the player knows better.
                    mVideoDruationFromPlayer = mp.getDuration();
                    // For example, 30500 ms gives 30 s, which replaces vast_duration, while 800 ms
                    // gives 0 and the intent's value is kept.
                    int videoDuration = mVideoDruationFromPlayer / 1000;
                    if (videoDuration != 0) {
                        mVideoDuration = videoDuration;
                    }
                    if (videoDuration > AD_SKIPPABLE_THRESHOLD) {
                        needToShowCloseInPlaying = true;
                    }
                    mHandler.postDelayed(mUpdateCurrentPosition, UPDATE_INTERVAL);
                    MessageCenter.getInstance()
                            .sendMessage(new VideoAdMessage(MESSAGE_START_TO_PLAY));

                    // The win notification carries the CPV value as an extra query parameter and
                    // is sent once, on the first prepare.
                    if (mVastCPV != null) {
                        String url = mWinUrl;
                        url += "&_rev=" + mVastCPV;
                        VastVideoProgressTracker task = new VastVideoProgressTracker();
                        task.execute(url);
                    }
                }
            });
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The flag makes completion handling run only once, even if the player reports
                    // completion again.
                    if (!mIsFinishedPlay) {
                        mIsFinishedPlay = true;
                        adPlayed();
                        mCloseBtn.setVisibility(View.VISIBLE);
                        MessageCenter.getInstance().sendMessage(
                                new VideoAdMessage(MESSAGE_FINISH_PLAYING));
                        // After one UPDATE_INTERVAL the activity gives way to the image ad, unless
                        // it was already closed or destroyed in the meantime.
                        if (mPlayStaticAdAfterVideo) {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!mDestroyed && !isFinishing()) {
                                        finish();
                                        MessageCenter.getInstance().sendMessage(
                                                new VideoAdMessage(MESSAGE_FALL_BACK_TO_PLAY_IMAGE_AD));
                                    }
                                }
                            }, FALL_BACK_TO_PLAY_IMAGE_AD_DELAY_TIME);
                        }

                        if (mTrackEndUrl != null) {
                            new VastVideoProgressTracker().execute(mTrackEndUrl);
                        }
                    }
                }
            });
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    if (BuildConstant.isDebugBuild) {
                        Log.d(TAG, "video media player error code : " + what + " extra : " + extra);
                    }
                    // Returning true marks the error as handled, so VideoView shows no error
                    // dialog and the completion listener is not called for it.
                    return true;
                }
            });
            // Calling start before prepare is allowed; VideoView begins playback once the player
            // is prepared.
            videoView.start();
        } else {
            mVideoView.setVideoURI(playingUri);
            mVideoView.start();
        }
    }

    /**
     * Created when the activity is constructed on the main thread, so every posted runnable runs
     * on the UI thread.
     */
    private Handler mHandler = new Handler();
    private Runnable mUpdateCurrentPosition = new Runnable() {
        @Override
        public void run() {
            // While paused or buffering nothing is checked, but the loop still reposts itself
            // until onDestroy removes it.
            if (mVideoView.isPlaying()) {
                int progress = mMediaPlayer.getCurrentPosition();

                if (mCloseBtn.getVisibility() != View.VISIBLE && needToShowCloseInPlaying) {
                    int viewedSecond = (progress / 1000) + 1;
                    if (viewedSecond > AD_COULD_BE_CLOSED_LIMIT) {
                        mCloseBtn.setVisibility(View.VISIBLE);

                        // Fading in animation
                        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                        alphaAnimation.setDuration(1000);
                        mCloseBtn.startAnimation(alphaAnimation);
                    }
                }

                if (trackedPoints != null) {
                    int trackPointLength = trackedPoints.length;
                    // progress / (seconds * 10) equals progress * 100 / (seconds * 1000); for
                    // example, 15000 ms into a 30 s video gives 50.
                    int progressPercentage = (int)((progress / (mVideoDuration * 10.0)));
                    Log.d(TAG, "video current percentage is : " + progressPercentage);
                    for (int i = 0; i < trackPointLength; i++) {
                        if (!trackedPoints[i] && i < trackPointLength) {
                            // Each point fires at most once, and several can fire in the same tick
                            // if playback jumps past them.
                            if (progressPercentage >= mTrackPoints.get(i)) {
                                MessageCenter.getInstance().sendMessage(
                                        new VideoAdMessage(MESSAGE_VIDEO_PROGRESS, progressPercentage));
                                new VastVideoProgressTracker().execute(mTrackUrls.get(i));
                                trackedPoints[i] = true;
                            }
                        }
                    }
                }
            }
            mHandler.postDelayed(mUpdateCurrentPosition, UPDATE_INTERVAL);
        }
    };

    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            mGestureDetector.onTouchEvent(event);
            // Every touch is consumed, so taps reach only the gesture detector and not the views
            // underneath.
            return true;
        }
    };

    private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {

        private boolean mIsHandlingSingleTap = false;

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // The flag lets a single tap act only once for the life of the activity.
            if (!mIsHandlingSingleTap) {
                mIsHandlingSingleTap = true;
                if (mVideoView.isPlaying()) {
                    mVideoView.stopPlayback();
                }
                if (mClickUrl != null) {
                    // Appends the CPV flag before the click URL is opened by AdClickAsyncTask.
                    mClickUrl += "&_cpv=1";
                    handleAdClick();
                }
                adPlayed();
            }
            return true;
        }
    };

    /**
     * Returns PopupAd to its created state with auto display off and sets result code 3 for the
     * caller; used on back, tap and completion.
     */
    private void adPlayed() {
        mHandler.removeMessages(0);
        PopupAd.autoDisplay = false;
        PopupAd.state = PopupAd.AdState.MNGAdStateCreated;
        setResult(3, new Intent());
    }

    private void handleAdClick() {
        // Listeners get the click and disappear messages before the click URL request starts in
        // the background.
        MessageCenter.getInstance().sendMessage(new VideoAdMessage(MESSAGE_AD_CLICKED));
        MessageCenter.getInstance().sendMessage(new VideoAdMessage(MESSAGE_AD_WILL_DISAPPEAR));
        new AdClickAsyncTask(this).execute(mClickUrl);
    }

    /* Fires a tracking request for the given URL */
    private class VastVideoProgressTracker extends AsyncTask<String, Integer, Void> {

        @Override
        protected Void doInBackground(String... params) {
            // Only the request itself matters: the status is read but not acted on, and failures
            // are just printed.
            String url = params[0];
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpGet get = new HttpGet(url);
                HttpResponse response = httpClient.execute(get);
                @SuppressWarnings("unused")
                StatusLine statusLine = response.getStatusLine();
                @SuppressWarnings("unused")
                int statusCode = statusLine.getStatusCode();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Each tracker has a client of its own; shutting it down frees its connection.
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }
}
