/*
 * Loads one interstitial ad description from a server, keeps the JSON answer in static fields, and
 * starts PopupAdActivity or VideoAdActivity to show it. Construction reads the option map into
 * static targeting pairs and runs a latency check, which can end by calling load(). load() and
 * presentAd() each start an AdRequestTask, whose background thread runs makeRequest; that stores
 * the response, starts image and video caching, and calls showAd when autoDisplay is set. showAd
 * turns the stored response into Intent extras and then clears it. Messages from the two
 * activities come back through MessageCenter receivers, which update the static state and call the
 * listeners.
 */
package com.tordetec.appsponsorsdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.tordetec.appsponsorsdk.utils.IOUtils;
import com.tordetec.appsponsorsdk.video.VideoAdActivity;
import com.tordetec.appsponsorsdk.video.VideoCacheHelper;
import com.belriza.sdk.VoxelSDK;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the VideoCacheHelper listener so the video download started in makeRequest reports
 * back here; of its callbacks, only onFileReady does anything.
 */
public class PopupAd implements VideoCacheHelper.IVideoCacheHelperListener{
	private static final String TAG = "PopupAd";
	
	/** Constants and enums */
    private static final int DEFAULT_WIDTH = 200;
    private static final int DEFAULT_HEIGHT = 200;
    
	/** The current state of the ad. */
	public enum AdState {
		MNGAdStateCreated,    /* Initial state. */
		MNGAdStateLoading,    /* Ad is still loading. */
		MNGAdStateLoaded,     /* Ad is loaded and ready to display. */
		MNGAdStateDisplayed,   /* Ad is currently being displayed. */
		/**
		 * Set by load(): makeRequest then caches the ad image instead of marking the ad loaded,
		 * and presentAd only sets autoDisplay.
		 */
		MNGAdStatePreLoading  /*precache,不显示*/
    };
    
    /** Message code that the View sends to its parent to notify of ad state. */
    public static final int AD_WILL_DISAPPEAR_CODE = 10000;
    
    /**
     * Listener interface that the parent of the view can implement to get
     * notifications for events observed by the view.
     */
    public interface PopupAdListener {
    	/* These events can be used to do any related code after something happened on the PopupAd.
    	 * For example, you may want to pause/unpause your game when an Interstitial appears or disappears.
    	 */
        /** Called when the interstitial is loaded and cached.*/
        public void didCacheInterstitial();
        /** Called when the interstitial loading failed.*/
        public void didFailToLoad(Exception exception);
        /** Called before the interstitial appears on the screen. */
        public void willAppear();
        /** Called before the interstitial disappears from the screen. */
        public void willDisappear();
        /** Called when the interstitial is clicked. */
        public void didClickInterstitial();
        /** Called when the interstitial close button is clicked. */
        public void didCloseInterstitial();
    }
    
    /** Public interface for Video Ad process*/
    public interface IVideoAdListener{
    	/** Called when video ad starts playing*/
    	public void onAdStartPlay();
    	/** Called when click the video ad*/
    	public void onVideoAdsClick();
    	/** Called when video ad ends*/
    	public void onVideoAdsFinishPlaying();
    }
    
    /**
     * makeRequest, showAd and unlockOrientation cast this to Activity, so those paths need an
     * Activity context.
     */
    private Context context;
    private String zoneId;
    /**
     * URL taken from the response's custom_frame; its image is fetched into adImageMap and handed
     * to the activity through getImageCache.
     */
    private String customFrame;
    private boolean isTestMode = false;

    /**
     * Every call on this listener is null-checked, so leaving it unset only drops the callbacks.
     */
    private PopupAdListener popupAdListener;
    
    /** The current state of the ad. */
    public static AdState state = AdState.MNGAdStateCreated;
    
    /** Should this ad be automatically displayed when it becomes loaded? */
    public static boolean autoDisplay = false;
    
    /**
     * Holds a Configuration orientation value from makeRequest, but showAd replaces it with an
     * ActivityInfo SCREEN_ORIENTATION value when it forces a rotation; either one is sent as the
     * "orientation" extra.
     */
    private int parentOrientation = 0;
    /**
     * Display rotation read in makeRequest and passed on unchanged as the "rotation" extra.
     */
    private int parentRotation = 0;
    
    /**
     * Static and rebuilt by every popupAdInit, so a new PopupAd drops the targeting pairs of
     * earlier ones; the setters append, so setting a key twice sends it twice.
     */
    private static LinkedList<BasicNameValuePair> appInfoPairs;
    
    /**
     * Made fresh by each makeRequest; showAd uses it for the session depth count, so showAd relies
     * on an earlier makeRequest in this instance.
     */
    private AdManager manager;
    
    /**
     * Raw JSON of the last answer, shared by all instances; while it is non-null makeRequest skips
     * the network, and showAd sets it back to null.
     */
    private static String cachedResponse;
    
    /**
     * Static text handed to AdManager.setKeywords on each request.
     */
    private static String keywords;
    
    /**
     * Maps an image URL to its base64 text, filled by the image cache tasks; rebuilt by every
     * popupAdInit.
     */
    public static Map<String, String> adImageMap;
    
    /**
     * Single thread used only to release a forced orientation six seconds after an ad is shown.
     */
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();   
    
    /** Should fall back to play image ad*/
    private boolean mIsFallBackToPlayImageAd = false;
    
    /** Request used time*/
    private int mRequestUsedTime;
    
    /** Is video latency check okay*/
    private boolean mIsVideoLatencyCheckOkay = false;
    
    /** Is video ad fall back to static*/
    private boolean mIsVideoAdFallbackToStatic = false;
    
    /** This is for video ad listener */
    private IVideoAdListener mVideoAdListener;
    
    /** This is the video url while the video ad is ready*/
    private String vastMediaFile = "";
    
    /** This indicates how much percent of the video ad has been played*/
    private int vastPlayedPercent = 0;
    
    /**vast video maximum network latency*/
    private static int vastMaxNetworkLatency = 500;
    
    /**
     * Set by the "back_to_static" message and finished by makeRequest once the static replacement
     * ad has arrived.
     */
    private Activity mVideoAdActivity;
    
    /** Message receiver*/
    private VideoAdMessageReceiver mVideoAdMessageReceiver;
    
    private PopupAdMessageReceiver mPopupAdMessageReceiver;
    
    /** In debug builds, forces the next ad to be shown as a video ad */
    public static boolean sPlayVideoAd = false;
    
    /** The type of the zone; anything other than "2" is sent as "1" */
    private String zone_type = "0";
    
    /** Latency check*/
    final String CHECK_LATENCY_URL = "http://cdn.sdkvendor.example/js/nl/nl_5k.jpg";
    /**
     * Milliseconds allowed for both the connect and each read of the latency probe.
     */
    final int LATENCY_CHECK_TIMEOUT = 2000; 
    /**
     * A probe time below this many milliseconds makes mIsVideoLatencyCheckOkay true; 199 passes,
     * 200 does not.
     */
    final int LATENCY_TIME_LIMITATION = 200;
    /**
     * SharedPreferences file that keeps the time of the last probe and its measured latency.
     */
    final String PREFENCE_NAME = "com.tordetec.appsponsorsdk";
    final String KEY_CHECK_TIME = "check_time";
    final String KEY_LATENCY = "latency";
    /**
     * 1,800,000 ms; a stored latency younger than this is reused and no new probe is made.
     */
    final long HALF_HOUR = 1000 * 60 * 30;
    
    /** Latency check handler*/
    private LantencyCheckHandler mCheckLatencyHandler;
    
    /**
     * This constructor will precache the first ad to be presented quicker.
     */
	public PopupAd(Context context, String zoneId) {
		// Precaching is on, so the latency check ends by calling load() and the first ad is
		// fetched before presentAd.
		HashMap<String,Object> options = new HashMap<String, Object>();
		options.put("precache_at_init", true);
		
		popupAdInit(context, zoneId, options);
	}
	
	/**
	 * This constructor takes the ad options, such as test mode and targeting data.
	 */
	public PopupAd(Context context, String zoneId, HashMap<String,Object> options) {
		popupAdInit(context, zoneId, options);
	}
	
	/**
	 * Same as the first constructor, except the caller chooses whether the latency check should
	 * end with load().
	 */
	public PopupAd(Context context, String zoneId, boolean precache) {
		HashMap<String,Object> options = new HashMap<String, Object>();
		options.put("precache_at_init", precache);
		
		popupAdInit(context, zoneId, options);
		}
	
	/**
	 * Prepare the ad to be shown at the right time
	 */
	private void popupAdInit(Context context, String zoneId, HashMap<String,Object> options) {
		// Default used when the options map has no "precache_at_init" key.
		boolean precache = true;
		this.context = context;
		this.zoneId = zoneId;
		appInfoPairs = new LinkedList<BasicNameValuePair>();
		
		Iterator<Map.Entry<String,Object>> it = options.entrySet().iterator();
		while(it.hasNext())
		{
			Map.Entry<String,Object> entry = it.next();
			String entryKey = entry.getKey();
			// Null or empty keys are skipped; any key not listed below is ignored too.
			if(entryKey == null || entryKey.equals("")) continue;
			
			if(entryKey.equals("precache_at_init"))
			{
				// The value must be a Boolean: another type throws ClassCastException and a null
				// value throws on unboxing.
				precache = (Boolean) entry.getValue();
			}
			else if(entryKey.equals("testMode"))
			{
				testMode((Boolean)entry.getValue());
			}
			else if(entryKey.equals("country"))
			{
				setCountry((String)entry.getValue());
			}
			else if(entryKey.equals("region"))
			{
				setRegion((String)entry.getValue());
			}
			else if(entryKey.equals("metro"))
			{
				setMetro((String)entry.getValue());
			}
			else if(entryKey.equals("city"))
			{
				setCity((String)entry.getValue());
			}
			else if(entryKey.equals("zip"))
			{
				setZip((String)entry.getValue());
			}
			else if(entryKey.equals("gender"))
			{
				setGender((String)entry.getValue());
			}
			else if(entryKey.equals("yob"))
			{
				setYob((String)entry.getValue());
			}
			else if(entryKey.equals("u_country"))
			{
				setUCountry((String)entry.getValue());
			}
			else if(entryKey.equals("u_city"))
			{
				setUCity((String)entry.getValue());
			}
			else if(entryKey.equals("u_zip"))
			{
				setUZip((String)entry.getValue());
			}
			else if(entryKey.equals("keywords"))
			{
				setKeywords((String)entry.getValue());
			}
			else if(entryKey.equals("pub_uid"))
			{
				setPubUserID((String)entry.getValue());
			}
			else if(entryKey.equals("zone_type"))
			{
				// Raw value; it is normalized just below.
				zone_type = (String)entry.getValue();
			}
		}
		
		// Only "2" is kept; the default "0", or a value such as "3", is sent as "1".
		if(!zone_type.equals("2")){
			zone_type = "1";
		}
		VoxelSDK.initialize(this.context, "YOUR_VOXEL_APP_ID", "YOUR_VOXEL_APP_SECRET");
		
		/** check and record video ad latency*/
		checkVideoLatency(precache);
		
		/** Check the latency variable periodically*/
		mCheckLatencyHandler = new LantencyCheckHandler();
		// The handler keeps only a weak reference and repeats the check every ten minutes until
		// release() is called.
		mCheckLatencyHandler.setPopupAd(this);
		// Periodic checks only refresh the latency flag and never call load().
		mCheckLatencyHandler.setPrecache(false);
		mCheckLatencyHandler.sendEmptyMessageDelayed(0, LantencyCheckHandler.CHECK_INTERVAL);
		
		/**Keywords*/
		keywords = "";
		
		// Image map
		adImageMap = new HashMap<String,String>();
		
		// Video message receiver
		mVideoAdMessageReceiver = new VideoAdMessageReceiver();
		// VideoAdActivity reports playback, clicks, fallback and closing through these messages.
		MessageCenter.getInstance().registerMessageReciver(mVideoAdMessageReceiver, VideoAdActivity.VideoAdMessage.class);
		
		// Popup message receiver
		mPopupAdMessageReceiver = new PopupAdMessageReceiver();
		// PopupAdActivity reports clicks, the close button and disappearing through these
		// messages.
		MessageCenter.getInstance().registerMessageReciver(mPopupAdMessageReceiver, PopupAdActivity.PopupAdMessage.class);
    }
	

	/**
	 * Set the listener for video ad events.
	 */
	public void setVideoAdListener(IVideoAdListener listener){
		mVideoAdListener = listener;
	}
	
	
	/**
	 * Sends a precache request (sub8=1); makeRequest then caches the ad image and shows the ad
	 * only if presentAd has set autoDisplay in the meantime.
	 */
	public void load() {
		state = AdState.MNGAdStatePreLoading;
		
		AdRequestTask task = new AdRequestTask();
		task.execute(true);
	}
	
    public void presentAd() {
    	// Created starts a display request; Loading and PreLoading only mark the pending answer
    	// for display; Loaded and Displayed show what is stored.
    	switch (state) {
			case MNGAdStateCreated:
				autoDisplay = true;
				
				state = AdState.MNGAdStateLoading;
				
				AdRequestTask task = new AdRequestTask();
				task.execute(false);
		        
				break;
			case MNGAdStateLoading:
				autoDisplay = true;	    			
				break;
			case MNGAdStateLoaded:
				showAd();
				break;
			case MNGAdStateDisplayed:
				// After a showAd the stored response is null, so this call normally takes showAd's
				// empty-HTML path: didFailToLoad is called and state goes back to Created.
				showAd();
				break;
			case MNGAdStatePreLoading:
				autoDisplay = true;
				break;
		}
    }
    
	public void testMode(boolean able) {		
		isTestMode = able;
    }    
	
    /**
     * Send the ad request, or reuse the cached response if there is one.
     */
	
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void makeRequest(boolean precache) {
    	// Lets network and disk work run on the calling thread without StrictMode penalties.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
    	    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
    	    StrictMode.setThreadPolicy(policy);
    	}
	
		// A non-Activity context throws ClassCastException here, before any request is made.
		Activity activity = (Activity)context;    
		
		parentOrientation = activity.getResources().getConfiguration().orientation;
		// appInfoPairs is static and kept between requests, so the "orient" entry of an earlier
		// request is taken out before this one's is added after the targeting values.
		appInfoPairs.remove(new BasicNameValuePair("orient", "l"));
		appInfoPairs.remove(new BasicNameValuePair("orient", "p"));
		if(parentOrientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			appInfoPairs.add(new BasicNameValuePair("orient", "l"));
		}
		else
		{
			appInfoPairs.add(new BasicNameValuePair("orient", "p"));
		}
		
		// Rotation is taken from the default display, not from the activity's configuration.
		Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		parentRotation = display.getRotation();
		
		// Each request gets a new manager built from the current static pairs, keywords and test
		// flag.
		manager = new AdManager(context);
		manager.setTestMode(isTestMode);
		manager.setAppInfoPairs(appInfoPairs);
		manager.setKeywords(keywords);
		manager.setInterstitialView(true);
		
    	LinkedList<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
    	if(precache)
    	{
			// Marks the request as a precache request.
			params.add(new BasicNameValuePair("sub8", "1"));
    	}
    	
    	// Once a video ad has fallen back, vast=0 asks for a static ad; otherwise vast=1 allows
    	// video.
    	if(mIsVideoAdFallbackToStatic)
    	{
    		params.add(new BasicNameValuePair("vast", "0"));
    	}
    	else
    	{
    		params.add(new BasicNameValuePair("vast", "1"));
    	}
    	
    	// Stored probe latency in milliseconds, or 0 when none has been recorded.
    	params.add(new BasicNameValuePair("nl", String.valueOf(getLatencyTime())));
    	
    	params.add(new BasicNameValuePair("voxel_version", "1.4.4"));
    	
    	params.add(new BasicNameValuePair("zone_type", zone_type));
    	
    	/** Append network information to the request url*/
		ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    	// "nw" codes the connection: 2 for Wi-Fi, 1 for mobile, 0 for neither. Wi-Fi is checked
    	// first, so a device on both reports 2; a device with no mobile network (null) reports 0.
    	if(wifi.isConnected())
    	{
    		params.add(new BasicNameValuePair("nw", "2"));
    	}
    	else
    	{
    		NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    		if(mobile != null && mobile.isConnected())
    		{
    			params.add(new BasicNameValuePair("nw", "1"));
    		}
    		else
    		{
    			params.add(new BasicNameValuePair("nw", "0"));
    		}
    	}
    	
    	if(params.size() > 0)
    	{
    		manager.setAppendParameters(params);
    	}
		
		// The post is built even when a stored response is reused; below, only its URI and entity
		// are used.
		HttpPost post =  manager.serverRequest(zoneId);
		// A stored response skips the network: state becomes Loaded even after load(), and the ad
		// is shown if presentAd is waiting for it.
		if (cachedResponse != null) { //已下载
        	state = AdState.MNGAdStateLoaded;
        	if(autoDisplay){
        		showAd();
        	}
        	Log.i(TAG, "makeRequest: Using cached content");
		}else{ //未下载,开始连接
			
			Log.i(TAG, "makeRequest: NOT Using cached content");
			// Keep-alive is turned off on releases before Froyo.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
        		System.setProperty("http.keepAlive", "false");
			}
			String result = "";
        	try {
				Log.d(TAG, "start to make request");
					
				// Wall-clock start of the request; the time measured covers connect, sending the
				// body and reading the whole answer.
				long start = System.currentTimeMillis();
					
				URL url = post.getURI().toURL(); 
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();     
			    connection.setConnectTimeout(10 * 1000); 
			    connection.setReadTimeout(10 * 1000);
			    connection.setDoOutput(true);
			    // Writing the entity to the output stream turns the connection into a POST; the 10
			    // second timeouts cover the connect and each wait for the answer.
			    post.getEntity().writeTo(connection.getOutputStream());  
			    post.getEntity().writeTo(System.out);
			    // Reads the whole answer body into one string.
			    result = IOUtils.toString(connection.getInputStream());
			    connection.disconnect();
				// Request time in milliseconds; for example 350 with the default limit of 500 lets
				// showAd stream the video without caching it first.
				mRequestUsedTime = (int)(System.currentTimeMillis() - start);
				Log.d(TAG, "connection time : " + mRequestUsedTime);
				
		    	// An empty body changes nothing: state, stored response and listener stay as they
		    	// were.
		    	if(result != null && !result.equals("")){
		        	// Stored before parsing, so an answer that is not JSON is still kept and
		        	// showAd later meets the parse error.
		        	cachedResponse = result;
		        	try {
		        		JSONObject response = new JSONObject(result);
		        		customFrame = response.optString("custom_frame","");
		        		if(customFrame != null && !customFrame.equals(""))
		        		{
			        		ImageCacheTask imageTask = new ImageCacheTask(
									new ImageCacheTask.ImageCacheTaskCallback() { 
										@Override
										public void onTaskDone(String imageUrl, String imageEncoded) {
											setImageCache(imageUrl, imageEncoded);
										} 
									});
							// The frame image is fetched asynchronously and stored in adImageMap
							// through setImageCache.
							imageTask.execute(customFrame);
		        		}
		        		
		        		String external_args = response.optString("external_args", "{}");
		            	// external_args must itself be valid JSON; a missing one reads as an empty
		            	// object, so an ad without it is still reported cached.
		            	JSONObject externalObj = new JSONObject(external_args);
		        		// Sets the field that videoAdIsAvailable checks later.
		        		vastMediaFile = externalObj.optString("vast_media_file","");
		        		// Video ad exist, start cache the video
		        		if(vastMediaFile != null &&
		        				vastMediaFile.length() > 0)
		        		{
		        			// For a video ad, didCacheInterstitial waits for onFileReady from this
		        			// helper; for other ads it is called at once below.
		        			new VideoCacheHelper(vastMediaFile, this, true);
		        		}
		        		else if(popupAdListener != null)
			    		{
		        			/** If there is no video ad to cache*/
			    			popupAdListener.didCacheInterstitial();
			    		}
		            }catch (JSONException e) {
		    			Log.w(TAG,"Unable to parse response as json. Response: " 
		    		    			   + cachedResponse);
		            }
    
		        	// A precache answer goes to cacheAdImage, which fetches the first image and
		        	// resets the state; an answer to presentAd becomes Loaded.
		        	if(state == AdState.MNGAdStatePreLoading){
		        		cacheAdImage(result);
		        		// When a video has fallen back, its activity is closed and the static ad
		        		// from this answer is shown at once.
		        		if(mIsVideoAdFallbackToStatic)
		        		{
		        			mIsVideoAdFallbackToStatic = false;
		        			mVideoAdActivity.finish();
		        			showAd();
		        		}
		        	}else{
		        		state = AdState.MNGAdStateLoaded;
			        	if(autoDisplay){
			        		showAd();
			        	}
		        	}
		        }				        
			} catch (MalformedURLException e) {
					e.printStackTrace();
					// A failed request goes back to Created, so the next presentAd asks again.
					state = AdState.MNGAdStateCreated;
			    	if(popupAdListener != null)
		    		{
			    		popupAdListener.didFailToLoad(e);
		    		}
			} catch (IOException e) {
					e.printStackTrace();
					state = AdState.MNGAdStateCreated;
					if(popupAdListener != null)
		    		{
						popupAdListener.didFailToLoad(e);
		    		}
			}
		}	
    }

	@Override
	public void onFileReadyToPlay(Uri fileUri) {
	}

	/**
	 * Video file downloaded; reported to the listener as a cached interstitial.
	 */
	@Override
	public void onFileReady() {
		if(popupAdListener != null)
		{
			popupAdListener.didCacheInterstitial();
		}
	}

	@Override
	public void onNoCacheFileFound() {
		
	}

	@Override
	public void onCacheError(int errorCode) {
		
	}
	
	/**
	 * Copy of the response kept while a video ad is shown; "video_fall_back" puts it back so
	 * showAd can show the same answer as an image ad.
	 */
	private static String tmpSavedCachedResponse = "";
    private void showAd(){
    	// Cleared first so a later image-cache callback does not show this ad a second time.
    	autoDisplay = false;
    	
    	String html = "";
    	int width = DEFAULT_WIDTH;
    	int height = DEFAULT_HEIGHT;
    	Boolean forceRotate = false;
    	String win_url = "";
    	String click_url = null;
    	String external_args = null;
    	
    	try {
    		// With no stored response, html stays empty and the failure branch below runs.
    		if(cachedResponse != null){
    			Activity activity = (Activity)context;
    			JSONObject response = new JSONObject(cachedResponse);
    			html = response.optString("html","");
    			width = response.optInt("width",DEFAULT_WIDTH); 
    			height = response.optInt("height",DEFAULT_HEIGHT);
    			
    			// "landscape" or "portrait" forces that orientation when the screen differs;
    			// "both" or any other value leaves it alone.
    			String defaultOrientation = response.optString("orientation","both");
    			win_url = response.optString("win_url", "");
    			click_url = response.optString("click_url", "");
    			external_args = response.optString("external_args", "");
    			int tempOrientation = activity.getResources().getConfiguration().orientation;
    			
    			if(defaultOrientation.equals("landscape") && tempOrientation != Configuration.ORIENTATION_LANDSCAPE){
    				forceRotate = true;
    				parentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    			} else if(defaultOrientation.equals("portrait") && tempOrientation != Configuration.ORIENTATION_PORTRAIT){
    				forceRotate = true;
    				parentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    			}
    			
    			// Prepares the campaign only when both the campaign id and the enabled flag are
    			// positive.
    			JSONObject args = new JSONObject(response.optString("external_args", "{}"));
    			int voxelCampaignID = args.optInt("VXLClientConnectionOptionCampaignId", 0);
    			int voxelInterstitialEnabled = args.optInt("VXLInterstitialEnabled", 0);
    			if(voxelCampaignID > 0 && voxelInterstitialEnabled > 0)
    			{
        			VoxelSDK.prepareCampaign(voxelCampaignID);
    			}
    		}
		} catch (JSONException exception) {
			if(popupAdListener != null)
    		{
				popupAdListener.didFailToLoad(exception);
    		}
		}
		
		// check html content and set state.
        if(html.length() > 0){
        	state = AdState.MNGAdStateDisplayed;
        	
        	// find first image URL
        	String imageRegStr = "<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>";
    	    Pattern pattern = Pattern.compile(imageRegStr);
    	    Matcher matcher = pattern.matcher(html);
    	    
    	    if(matcher.find())
    	    {	
    	    	String firstUrlE = matcher.group(1);
    	    	int startIndexSrc = matcher.start(1);
    	    	int endIndexSrc = matcher.end(1);

    	    	// On Honeycomb and later, a cached image replaces the src with a data URI, so
    	    	// src='x.png' becomes src='data:image;base64,' followed by the stored text, and
    	    	// the page loads no image from the network.
    	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    	    	{
    		    	if(adImageMap.containsKey(firstUrlE))
		    		{
				    	String strImage = adImageMap.get(firstUrlE);
				    	if(strImage != "")
				    	{
				    		StringBuffer stringBuffer = new StringBuffer();
				    		stringBuffer.append(html.substring(0, startIndexSrc) + "data:image;base64," + strImage + html.substring(endIndexSrc, html.length()));
				    		html=stringBuffer.toString();
				    	}
		    		}
    	    	}
    	    }
        	
          	boolean isVideoAd = false;
        	// This local shadows the vastMediaFile field, so the field keeps the value set in
        	// makeRequest.
        	String vastMediaFile = null;
        	int vastVideoDuration = 0;
        	int isFullScreen = 0;
        	String vastCPV = null;
        	JSONObject trackUrls = new JSONObject();
        	String trackEndUrl = null;
        	// Stays true unless the network checks below allow playing the video without caching
        	// it first.
        	boolean requireCache = true;
        	
        	if(external_args != null && external_args.length()>0)
        	{
        		try {
        			JSONObject externalObj = new JSONObject(external_args);
            		vastMediaFile = externalObj.optString("vast_media_file","");
            		vastVideoDuration = externalObj.optInt("vast_duration",0);
            		vastCPV = externalObj.optString("vast_cpv");
            		// A server value replaces the static limit and stays in force for later ads.
            		vastMaxNetworkLatency = externalObj.optInt("vast_max_latency", vastMaxNetworkLatency);
            		// After a fallback the response is shown as an image ad even if it still names
            		// a video.
            		if(!mIsFallBackToPlayImageAd &&
            				vastMediaFile != null &&
            				vastMediaFile.length()>0)
            		{
            			isVideoAd = true;
            			
            			ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            			NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            			
            			// Log video ad end URL
            			if(externalObj.has("vast_track_url_end"))
            			{
            				 trackEndUrl = externalObj.getString("vast_track_url_end");
            			}
            			
            			// Log video ad state changing URL
	            		Iterator<?> keys = externalObj.keys();
	            		// Copies every key that starts with vast_track_url_videoStateTrack into
	            		// trackUrls.
	            		while( keys.hasNext() ){
	            		    String key = (String)keys.next();

	            		    if (key.startsWith("vast_track_url_videoStateTrack")) {
	            		    	trackUrls.put(key, externalObj.get(key));
	            		    }
	            		}
	            		
            			// With a limit of 500, Wi-Fi or a 350 ms request sets requireCache to
            			// false, while mobile at 620 ms keeps it true; a limit of 0 always keeps
            			// it true.
            			if(vastMaxNetworkLatency > 0 &&
            					(mWifi.isConnected() ||
            					mRequestUsedTime < vastMaxNetworkLatency))
            			{
            				requireCache = false;
            			}
            		} 				
            		// Read for video and static ads alike, but only when external_args parses.
            		isFullScreen=externalObj.optInt("isFullScreen",0);
            			
	        	} catch (JSONException e) {
					e.printStackTrace();
				}                                       
        	}
        	
        	// Fragments without an html tag get wrapped; the full-screen wrapper centers the ad
        	// with negative margins of half its size, so 320x480 gives margin-top -240px and
        	// margin-left -160px.
        	if (!html.contains("<html>")) {
        		if(isFullScreen>0)
        		{//如果有全屏标志         			
        			html = "<html><head><style>#fullscreenad{position:absolute;top:50%;left:50%;margin-top:-"+(height/2)+"px;margin-left:-"+(width/2)+"px;}</style><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\" /></head><body style=\"background-color:#000000\"><div id=\"fullscreenad\">"+html+"</div></body></html>";
        		}
        		else
        		{
        			html = "<html><head><style type=\"text/css\">* {-webkit-tap-highlight-color: transparent;}</style><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\" /></head><body style=\"margin:0px;\">"+html+"</body></html>";
        		}
        		
        	}
        	
			Class<?> target;
			// Video ads keep a copy of the response so a playback fallback can show it as an image
			// ad.
			if(!isVideoAd)
			{
				target = PopupAdActivity.class; //最终要显示的页面
			}
			else
			{
				target = VideoAdActivity.class; //最终要显示的页面
				tmpSavedCachedResponse = cachedResponse;
			}
			
			// In debug builds the flag forces VideoAdActivity once and is then cleared.
			if(BuildConstant.isDebugBuild && sPlayVideoAd)
			{
				isVideoAd = true;
				target = VideoAdActivity.class;
				
				sPlayVideoAd = false;
			}
			
	        Intent intent = new Intent(context, target);
	        intent.putExtra("html", html);
	        intent.putExtra("width", width);
	        intent.putExtra("height", height);
	        intent.putExtra("orientation", parentOrientation);
	        intent.putExtra("rotation", parentRotation);
	        intent.putExtra("force_rotate", forceRotate);
	        intent.putExtra("win_url", win_url);
	        // Base64 frame image, or "" when there is no frame or its download has not finished.
	        intent.putExtra("custom_frame", getImageCache(customFrame));
	        intent.putExtra("click_url", click_url);
	        intent.putExtra("external_args", external_args);
	        intent.putExtra("require_video_cache", requireCache);
	        intent.putExtra("video_latency_check_okay", mIsVideoLatencyCheckOkay);
	        intent.putExtra("vast_media_file", vastMediaFile);
	        intent.putExtra("vast_duration", vastVideoDuration);
	        intent.putExtra("is_full_screen", isFullScreen);//是否要适配全屏
	        intent.putExtra("is_test", isTestMode);

	        // The fallback flag and the stored response are cleared once the intent is built, so
	        // the next ad has to come from a new request.
	        mIsFallBackToPlayImageAd = false;
	       	cachedResponse = null;

	        if(isVideoAd)
	        {
	        	intent.putExtra("track_end_url", trackEndUrl);
	        	intent.putExtra("track_urls", trackUrls.toString());
	        	intent.putExtra("vast_cpv", vastCPV);
	        }
	        
	        if(popupAdListener != null)
			{
				popupAdListener.willAppear();
			}
	        
	        // Counted before the activity starts, even if starting it fails below.
	        manager.increaseSessionDepthCount(zoneId);
	        
	        try {//开始调用页面显示
	        	// An Activity context gets a result with code AD_WILL_DISAPPEAR_CODE and a fade;
	        	// any other context gets a plain startActivity.
	        	if (context instanceof Activity) {
	        		Activity ctxActivity = (Activity)context;
	        		ctxActivity.startActivityForResult(intent,AD_WILL_DISAPPEAR_CODE);
	        		ctxActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	        	} else {
	        		context.startActivity(intent);
	        	}
	        } catch (ActivityNotFoundException e) {
	        	Log.d("Activity", "Did you declare all tordetec activities your AndroidManifest.xml?");
	        }
	        
	        // Release the forced orientation after a delay.
	        if(forceRotate){
	        	Runnable task = new Runnable(){
	    	    	public void run() {
	    	    		unlockOrientation();
	    	    	}
	    	    };
	    	    // Six seconds after the ad starts, the worker thread hands orientation back to the
	    	    // user.
	    	    worker.schedule(task, 6, TimeUnit.SECONDS);
	    	}
	        
        } else {
        	// Going back to Created with no stored response makes the next presentAd request a new
        	// ad.
        	state = AdState.MNGAdStateCreated;
        	cachedResponse = null;
        	
        	if(popupAdListener != null)
    		{
        		popupAdListener.didFailToLoad(new Exception("HTML Content Empty. Can not display Ad."));
    		}
        }
	}

	/**
	 * This is the way we determine the version that is running.
	 */
	public static String getSDKVersion(){
		return AdManager.MNG_SDK_VERSION;
	}

	public PopupAdListener getPopupAdListener() {
		return popupAdListener;
	}

	public void setPopupAdListener(PopupAdListener popupAdListener) {
		this.popupAdListener = popupAdListener;
	}
    
    /**
     * Reset ad state to allow new loads.
     */
    public void resetState( ){
    	// Only the state is reset; a stored response survives and is shown by the next presentAd
    	// without a network call.
    	state = AdState.MNGAdStateCreated;
    }
    
    /**
     * Let the parent screen follow the user's orientation again.
     */
	private void unlockOrientation() {
		Activity activity = (Activity)context;
		// Lets the user's rotation setting decide again after a forced rotation.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	    
	}
 
	/**
	 * Set user data for targeting.
	 */
	public void setCountry(String data) {
		// Appends to the static pair list, which every later request sends through AdManager.
		appInfoPairs.add(new BasicNameValuePair("country", data));
	}
	
	public void setRegion(String data) {
		appInfoPairs.add(new BasicNameValuePair("region", data));
	}

	public void setMetro(String data) {
		appInfoPairs.add(new BasicNameValuePair("metro", data));
	}

	public void setCity(String data) {
		appInfoPairs.add(new BasicNameValuePair("city", data));
	}

	public void setZip(String data) {
		appInfoPairs.add(new BasicNameValuePair("zip", data));
	}
	
	public void setGender(String data) {
		appInfoPairs.add(new BasicNameValuePair("gender", data));
	}

	public void setYob(String data) {
		appInfoPairs.add(new BasicNameValuePair("yob", data));
	}
	
	public void setUCountry(String data) {
		appInfoPairs.add(new BasicNameValuePair("u_country", data));
	}
	
	public void setUCity(String data) {
		appInfoPairs.add(new BasicNameValuePair("u_city", data));
	}
	
	public void setUZip(String data) {
		appInfoPairs.add(new BasicNameValuePair("u_zip", data));
	}
	
	public void setPubUserID(String data) {
		appInfoPairs.add(new BasicNameValuePair("pub_uid", data));
	}
	
	public void setKeywords(String data){
		keywords= data;
			
	}
	
	/**
	 * Handle pre-cache loading.
	 */
    public void cacheAdImage(String result){
    	String strUrl = "";
		try
		{
	    	
			JSONObject response = new JSONObject(result);
	    	String html = response.optString("html","");
	 
	    	String imgRegex = "<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>";
	    	
	    	Pattern pattern = Pattern.compile(imgRegex);
	    	Matcher matcher = pattern.matcher(html);
	    	
	    	if(matcher.find()){
	    		strUrl = matcher.group(1);
	    	}
	    	// start image cache
			ImageCacheTask imageTask = new ImageCacheTask(
					 new ImageCacheTask.ImageCacheTaskCallback() { 
						@Override
						public void onTaskDone(String imageUrl, String imageEncoded) {
							setImageCache(imageUrl, imageEncoded);
							
							// presentAd may have set autoDisplay during preloading; the ad is
							// shown only once its image is in adImageMap, so showAd can inline it.
							if(autoDisplay)
				    		{
				    			showAd();
				    		}
						} 
					 });
			
			imageTask.execute(strUrl);
		}
    	catch (JSONException e) {
    		e.printStackTrace();
    		Log.i(TAG, "pre_cache  JSONException: " + e.getMessage());
    	}
    	finally {
    		// Unless the ad is already loaded, go back to the created state
    		if(state != AdState.MNGAdStateLoaded) {
    			// After load() the state goes from PreLoading to Created here, before the image
    			// task finishes; a later presentAd then starts a request that finds the stored
    			// response, marks it Loaded and shows it with no second network call.
    			state = AdState.MNGAdStateCreated;
    		}    		
    	}
    }
    
    /**
     * Clean up resource holding by the ad
     */
    public void release(){
    	
    	/** Stop check latency variable*/
    	mCheckLatencyHandler.release();
    	// The handler has already removed its queued messages and dropped its reference, so no
    	// further check is scheduled.
    	mCheckLatencyHandler = null;
    }
    
    /**
     * Check out if the vast media file has been cached*/
    public boolean videoAdIsAvailable(){
    	// True only when a video URL is known and a file named by its MD5 exists under appsponsors
    	// on external storage.
    	if(vastMediaFile == null ||
    			vastMediaFile.equals(""))
    	{
    		return false;
    	}
    	
    	// The file name is the MD5 of the URL, the same naming VideoCacheHelper is asked to use.
    	String encryptFileName = VideoCacheHelper.md5(vastMediaFile);
    	
    	if(encryptFileName != null)
		{
			String filePath=Environment.getExternalStorageDirectory()+"/appsponsors/"+encryptFileName;
			File file = new File(filePath);
	    	if (file.exists()) 
		    {
				return true;
		    }
		}
    	return false;
    }
    
    /** How much percent the video ad has been played*/
    public int videoAdPlayed(){
    	// Percentage from the last progress message, set to 100 when playback finishes; it carries
    	// over from one ad to the next.
    	return vastPlayedPercent;
    }
    
    private void setImageCache(String url, String encoded) {
    	// The first encoding stored for a URL is kept; later ones are ignored.
    	if (!adImageMap.containsKey(url)) {
    		adImageMap.put(url, encoded);
    	}  	
    }
    
    private String getImageCache(String imageUrl) {
    	String encoded = "";
    	// An empty or unknown URL gives "".
    	if (imageUrl != "" && adImageMap.containsKey(imageUrl)) {
    		encoded = adImageMap.get(imageUrl);		
    	}
    	return encoded;
    }
    
    /**
     * Async task that runs the ad request off the main thread
     *
     */
    private class AdRequestTask extends AsyncTask<Boolean, Integer, String> {  
    	/**
    	 * Passed to makeRequest: true from load(), false from presentAd.
    	 */
    	private boolean isPrecacheCall;
    	@Override  
    	protected String doInBackground(Boolean... params) {
    		isPrecacheCall = params[0];
    		
    		postData();
    		// onPostExecute does nothing, so all results are handled inside makeRequest on the
    		// background thread.
    		return null;
    	}  

    	@Override  
    	protected void onProgressUpdate(Integer... progress) {  

    	}    

    	@Override  
    	protected void onPostExecute(String result) {  

    	}    

    	public void postData() {  
    		makeRequest(isPrecacheCall);
    	}    
    } 
    
    /**
     * Video ad message receiver
     *
     */
    private class VideoAdMessageReceiver implements MessageCenter.IMessageReciver
    {

		@Override
		public void onMessage(MessageCenter.IMessage message) {
			
			// The message text picks the action; unknown texts are ignored.
			if(message.getMessage().equals("video_start_to_play"))
			{
				Log.d(TAG, "video ad start to play");
				if(mVideoAdListener != null)
				{
					mVideoAdListener.onAdStartPlay();
				}
			}
			else if(message.getMessage().equals("video_finish_playing"))
			{
				Log.d(TAG, "video ad finish playing");
				vastPlayedPercent = 100;
				
				if(mVideoAdListener != null)
				{
					mVideoAdListener.onVideoAdsFinishPlaying();
				}
			}
			else if(message.getMessage().equals("video_progress"))
			{
				Log.d(TAG, "video ad play progress at");
				// The payload must be an Integer percentage, or the cast throws.
				vastPlayedPercent = (Integer)message.getObject();
			}
			else if(message.getMessage().equals("video_fall_back"))
			{
				Log.d(TAG, "fall back to play the image ad");
				
				// Fall back to play the image ad
            	state = AdState.MNGAdStateLoaded;
            	mIsFallBackToPlayImageAd = true;
            	cachedResponse = tmpSavedCachedResponse;
            	showAd();
			}
			else if(message.getMessage().equals("video_ad_clicked"))
			{
				if(popupAdListener != null)
				{
					popupAdListener.didClickInterstitial();
				}
			}
			else if(message.getMessage().equals("video_close_clicked"))
			{
				if(popupAdListener != null)
				{
					popupAdListener.didCloseInterstitial();
				}
			}
			else if(message.getMessage().equals("video_ad_disappear"))
			{
            	autoDisplay = false;
            	// Going back to Created lets the next presentAd request a new ad.
            	state = AdState.MNGAdStateCreated;
            	
	        	if(popupAdListener != null)
	    		{
	        		/** Video ads and image ads will look the same to the ad listener */
	        		popupAdListener.willDisappear();
	    		}
			}
			else if(message.getMessage().equals("back_to_static"))
			{
				// The flag makes the next request send vast=0; the activity is kept so makeRequest
				// can close it once the static ad has arrived.
				mIsVideoAdFallbackToStatic = true;
				mVideoAdActivity = (VideoAdActivity)message.getObject();
				// A precache request, so the answer reaches the PreLoading branch of makeRequest,
				// which shows it at once.
				load();
			}
		}
    }
    
    /**
     * Popup ad message receiver
     *
     */
    private class PopupAdMessageReceiver implements MessageCenter.IMessageReciver
    {

		@Override
		public void onMessage(MessageCenter.IMessage message) {
			
			// Clicks and closes are forwarded unchanged; they do not change state.
			if(message.getMessage().equals("ad_clicked"))
			{
				if(popupAdListener != null)
	    		{
					popupAdListener.didClickInterstitial();
	    		}
			}
			else if(message.getMessage().equals("close_btn_clicked"))
			{
				if(popupAdListener != null)
				{
					popupAdListener.didCloseInterstitial();
				}
			}
			else if(message.getMessage().equals("will_disappear"))
			{
            	autoDisplay = false;
            	// Going back to Created lets the next presentAd request a new ad.
            	state = AdState.MNGAdStateCreated;
            	
	        	if(popupAdListener != null)
	    		{
	        		popupAdListener.willDisappear();
	    		}
			}
		}
    }
    
    /**
     * Latency check handler
     *
     */
    private static class LantencyCheckHandler extends Handler
    {
    	/**
    	 * 600,000 ms between latency checks.
    	 */
    	public static final int CHECK_INTERVAL = 10 * 60 * 1000; //10 minutes
    	/**
    	 * Weak, so the handler does not keep the PopupAd alive; once it is collected, messages
    	 * stop rescheduling themselves.
    	 */
    	private WeakReference<PopupAd> mPopupAdRef;
    	private boolean mPrecache;
    	
    	@Override
    	public void handleMessage(Message msg)
    	{
    		super.handleMessage(msg);
    		
    		if(mPopupAdRef != null)
    		{
    			// The next check is queued only while the PopupAd is still reachable, which ends
    			// the chain when it is not.
    			PopupAd popupAd = mPopupAdRef.get();
    			
    			if(popupAd != null)
    			{
    				//Call popup ad to check latency variable
    				popupAd.checkVideoLatency(mPrecache);
    				
    				//Send out next delayed message
    				sendEmptyMessageDelayed(0, CHECK_INTERVAL);
    			}
    		}
    	}
    	
    	/**
    	 * Set popup ad reference*/
    	public void setPopupAd(PopupAd popupAd)
    	{
    		mPopupAdRef = new WeakReference<PopupAd>(popupAd);
    	}
    	
    	/**
    	 * Set check latency indicator(if need to pre-cache the ad at the same time)*/
    	public void setPrecache(boolean precache)
    	{
    		mPrecache = precache;
    	}
    	
    	/**
    	 * Release all the resources*/
    	public void release()
    	{
    		// Removes the queued check; a message already being handled sees the cleared reference
    		// and does nothing.
    		this.removeMessages(0);
    		
    		if(mPopupAdRef != null)
    		{
    			mPopupAdRef = null;
    		}
    	}
    }
    
    /*
     * latency check 
     */
    private long getLatencyTime()
    {
    	// Returns the stored latency in milliseconds, or 0 when no probe was recorded or the value
    	// is not positive; unlike checkVideoLatency, it does not look at the age.
    	SharedPreferences preference = this.context.getSharedPreferences(PREFENCE_NAME, Context.MODE_PRIVATE);
    	long lastTime = preference.getLong(KEY_CHECK_TIME, 0);
    	long usedTime = preference.getLong(KEY_LATENCY, 0);
    	if(usedTime == 0 || lastTime == 0)
    	{
    		usedTime = 0;
    	}
    	else
    	{
    		if(usedTime <= 0)
    		{
        		usedTime = 0;
    		}
    	}
    	return usedTime;
    }
    
    /**
     * Check video latency
     */
    private void checkVideoLatency(boolean precache)
    {
    	// A probe from 20 minutes ago that took 150 ms is reused, so the flag is true and no
    	// network call is made; one from 40 minutes ago starts a new probe.
    	SharedPreferences preference = this.context.getSharedPreferences(PREFENCE_NAME, Context.MODE_PRIVATE);
    	long lastTime = preference.getLong(KEY_CHECK_TIME, 0);
    	long now = System.currentTimeMillis();
    	
    	if(lastTime != 0 &&
    			now - lastTime <= HALF_HOUR)
    	{
    		mIsVideoLatencyCheckOkay = preference.getLong(KEY_LATENCY, 0) < LATENCY_TIME_LIMITATION;
    		
    		// With a fresh stored value the precache starts at once, without waiting for a probe.
    		if(precache)
    		{
				load();
    		}
    	}
    	else
    	{
	    	AsyncTask<Boolean, Integer, String> latencyTimeChecker = new AsyncTask<Boolean, Integer, String>(){
	    		private boolean isPrecache = false;
				@Override  
	    		protected String doInBackground(Boolean... params) {
	    			// Timed from before connect, so the result covers connect and the whole
	    			// download.
	    			long start = System.currentTimeMillis();
					isPrecache = params[0];
					
	    			try
	    			{
	    				HttpURLConnection connection = (HttpURLConnection) new URL(CHECK_LATENCY_URL).openConnection();  
	    				connection.setConnectTimeout(LATENCY_CHECK_TIMEOUT);  
	    				connection.setReadTimeout(LATENCY_CHECK_TIMEOUT);
	    				connection.connect(); 
		    			if ( connection.getResponseCode() == HttpURLConnection.HTTP_OK ) { 
		    		         InputStream inputStream = connection.getInputStream();
		    		         // The body is read to the end into a throwaway buffer so the time
		    		         // covers the full transfer.
		    		         byte[] dataBuffer = new byte[1024 * 32];
		    		         while (inputStream.read(dataBuffer) != -1) {
		    		         }//从服务器读取完成
		    		         inputStream.close();
		    		         long usedTime = System.currentTimeMillis() - start;  
		    		         Log.i(TAG, "pre_cache  checkVideoLatency: " + usedTime);
		    		         // 230 ms gives false and 150 ms gives true; the field is written from
		    		         // the background thread.
		    		         mIsVideoLatencyCheckOkay = usedTime < LATENCY_TIME_LIMITATION;
		    		         SharedPreferences.Editor editor = preference.edit();
		    		         // Time and latency are stored only after an HTTP 200; other codes
		    		         // leave the stored values and the flag unchanged.
		    		         editor.putLong(KEY_CHECK_TIME, System.currentTimeMillis());
		    		         editor.putLong(KEY_LATENCY, usedTime);
		    		         editor.commit();
		    		    }
		    			connection.disconnect();
	    			}
	    			catch(Exception e)
	    			{
	    				// Any failure, such as a timeout after 2000 ms, marks latency as not okay
	    				// and stores nothing, so the next check probes again.
	    				mIsVideoLatencyCheckOkay = false;
	    			}
	    			
	    			return null;
	    		}
				
				@Override  
	    		protected void onProgressUpdate(Integer... progress) {  

	    		}    

				@Override  
	    		protected void onPostExecute(String result) {  
					if(isPrecache)
					{
						// Runs on the main thread after the probe, whatever its result.
						load();
					}
	    		}    
			};
			
			latencyTimeChecker.execute(precache);
    	}
    }
}
