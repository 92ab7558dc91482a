package com.belriza.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import com.belriza.api.ApiClient;
import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.DeviceInfo;
import com.belriza.sdk.ad.VoxelAppDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class VoxelSDK {
    private static final String TAG = VoxelSDK.class.getSimpleName();

    public static final String VERSION = "1.4.4";

    /**
     * All SDK state is static and global to the process; initialize sets it up once per process
     * until reset is called.
     */
    private static boolean isInitialized = false;
    protected static boolean serverEnabled = true;
    protected static boolean blurEnabled = true;

    private static ApiClient apiClient;
    private static ConnectionMonitor connectionMonitor;
    private static Context appContext;
    private static AdManager adManager;
    private static AssetManager assetManager;
    private static Handler mainHandler;

    private static boolean hasNativeLib = false;

    static {

        try {
            System.loadLibrary("vxlnative");
            hasNativeLib = true;
        } catch (UnsatisfiedLinkError ex) {
            hasNativeLib = false;
        }

    }

    public interface AdListener {
        public void onAdDisplayed();

        public void onAdFinished();
    }

    /**
     * Do global initialization for the Voxel SDK
     * <p/>
     * This should be called once before any calls to any other functions in the SDK, such as in the
     * onCreate function of your main Activity
     * @param context -- The application context
     * @param token -- Your Voxel API token
     * @param secretKey -- Your Voxel secret key
     */
    public static synchronized void initialize(Context context, String token, String secretKey) {
        // Repeated calls are ignored, so the token and key from the first successful call are the
        // ones kept.
        if (isInitialized) {
            return;
        }

        // check if we have the native library
        if (!hasNativeLib) {
            Log.e(TAG, "----------------------------------------------------");
            Log.e(TAG, "| VOXEL INTEGRATION ERROR                          |");
            Log.e(TAG, "| libvxlnative.so cannot be loaded, voxel disabled |");
            Log.e(TAG, "----------------------------------------------------");
            // The SDK stays uninitialized, so later checks log the "not initialized" banner and
            // disable each feature.
            return;
        }

        Log.i(TAG, "Initializing Voxel version " + VERSION);

        // The flag is set before the managers are built. A failure partway through initialization
        // still leaves the SDK marked as initialized.
        isInitialized = true;
        // The application context is held rather than the caller's context, so no Activity is kept
        // alive by this static field.
        appContext = context.getApplicationContext();

        apiClient = new ApiClient();
        apiClient.setToken(token);
        apiClient.setSecretKey(secretKey);

        DeviceInfo info = DeviceInfo.getCurrentDevice(appContext);
        apiClient.setDeviceInfo(info);
        apiClient.setBundleId(appContext.getPackageName());

        File assetsDir = new File(appContext.getCacheDir(), "vxl_assets");

        // try to instantiate assets
        try {
            assetManager = new AssetManager(assetsDir);
            assetManager.fetchStaticAssets();
        }

        catch (FileNotFoundException ex) {
            Log.e(TAG, "Could not initialize assets");
        }

        adManager = new AdManager();

        // The handler is bound to the main looper, so interstitials can be shown from any thread.
        mainHandler = new Handler(Looper.getMainLooper());

        connectionMonitor = new ConnectionMonitor();
        connectionMonitor.startMonitoring(appContext);

        return;
    }

    /**
     * Checks to see if VoxelSDK was properly initialized, and logs an error message to the Android
     * logger if not.
     *
     * @return {@code true} if Voxel is properly initialized, {@code false} otherwise
     */
    public static synchronized boolean checkInitialization() {
        if (!isInitialized) {
            Log.e(TAG, "----------------------------------------------------");
            Log.e(TAG, "| VOXEL NOT INITIALIZED                            |");
            Log.e(TAG, "| VoxelSDK is not correctly initialized, disabling |");
            Log.e(TAG, "----------------------------------------------------");
            return false;
        }

        return true;
    }

    /**
     * Reset VoxelSDK
     */
    protected static void reset() {
        // The main handler is not cleared here, and a second initialize creates a new one.
        isInitialized = false;

        apiClient = null;
        connectionMonitor = null;
        assetManager = null;
        adManager = null;
        appContext = null;
    }

    public static void prepare() {
        if (checkInitialization()) {
            adManager.fetch();
            connectionMonitor.checkConnectivity();
        }
    }

    /**
     * Prepare Voxel for display by fetching ad information in the background and checking
     * conectivity
     */
    public static void prepareCampaign(long campaignId) {
        if (checkInitialization()) {
            connectionMonitor.checkConnectivity();
            adManager.fetch(campaignId, null);
        }
    }

    /**
     * Checks to see if Voxel is ready to display a session or interstitial. This checks that the
     * VoxelSDK is correctly initialized and also performs checks to verify that the device will be
     * able to connect to the Voxel API server.
     *
     * @return {@code true} if Voxel can be attempted, {@code false} otherwise.
     */
    public static boolean canRunSession() {
        if (!checkInitialization()) {
            return false;
        }

        // A failed connectivity check starts a new one, so a later call may succeed.
        if (!connectionMonitor.isConnectable()) {
            connectionMonitor.checkConnectivity();
            return false;
        }

        return true;
    }

    /**
     * Checks to see if Voxel can display a ad (full canRunSession check and has ad)
     * @return {@code true} if the Voxel can display an ad, {@code false} otherwise
     */
    public static boolean canDisplayAd() {
        if (!canRunSession()) {
            return false;
        }

        // A missing ad triggers a background fetch, but this method still returns true when the
        // session check passes, even with no ad loaded yet.
        if (!adManager.hasAd()) {
            adManager.fetch();
        }

        return true;
    }

    /**
     * Attempts to display the next interstitial
     * @param context -- The context to associate the interstitial with
     * @return {@code true} if an interstitial is displayed, {@code false} otherwise
     */
    public static boolean displayInterstitial(Context context) {
        return displayInterstitial(context, (VoxelAppDialog.StateListener) null);
    }

    /**
     * Attempts to display the next interstitial
     * @param context -- The context to associate the interstitial with
     * @param listener -- Listener for interstitial events
     * @return {@code true} if an interstitial is displayed, {@code false} otherwise
     */
    public static boolean displayInterstitial(Context context, final AdListener listener) {
        // AdListener is adapted to StateListener: onAdFinished is forwarded from
        // onSessionFinished, while onAdDisplayed is called here only once the display is accepted.
        // A null listener leaves the state listener null.
        VoxelAppDialog.StateListener stateListener = null;

        if (listener != null) {
            stateListener = new VoxelAppDialog.StateListener() {
                @Override
                public void onSessionStarted() {

                }

                @Override
                public boolean onSessionFinished(VoxelAppDialog.FinishReason reason, int frameCount) {
                    listener.onAdFinished();
                    // Returns false from onSessionFinished for every finish reason.
                    return false;
                }
            };
        }
        boolean displayed = displayInterstitial(context, stateListener);

        if (displayed && (listener != null)) {
            listener.onAdDisplayed();
        }

        return displayed;
    }

    /**
     * Attempts to display the next interstitial
     * @param context -- The context to associate the interstitial with
     * @param listener -- Listener for interstitial events
     * @return {@code true} if an interstitial is displayed, {@code false} otherwise
     */
    public static boolean displayInterstitial(Context context, VoxelAppDialog.StateListener listener) {
        if (!checkInitialization()) {
            return false;
        }

        // Passes the next ad, possibly null; a null campaign makes the display return false.
        return displayInterstitial(context, adManager.getNextAd(), listener);
    }

    /**
     * Attempts to display a specific interstitial
     * @param context -- The context to associate the interstitial with
     * @param campaignId -- The {@code campaignId} to run
     * @param listener -- Listener for interstitial events
     */
    public static void displayInterstitial(final Context context, long campaignId, final VoxelAppDialog.StateListener listener) {
        if (!checkInitialization()) {
            return;
        }

        adManager.fetch(campaignId, new AdManager.AdFetchListener() {
            @Override
            public void onAdFetched(CampaignInfo campaignInfo) {
                // check if the activity is already dead
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    if (activity.isFinishing()) {
                        return;
                    }
                }

                displayInterstitial(context, campaignInfo, listener);
            }
        });
    }

    /**
     * Attempts to display a specific interstitial
     * @param context -- The context to associate the interstitial with
     * @param campaign -- The CampaignInfo object for the campaign to run
     * @param listener -- Listener for interstitial events
     * @return {@code true} if an interstitial is displayed, {@code false} otherwise
     */
    protected static boolean displayInterstitial(final Context context, final CampaignInfo campaign, final VoxelAppDialog.StateListener listener) {
        // True means the display was queued on the main thread, not that a dialog appeared.
        // Failures inside the posted task, such as a missing static asset or a bad window token,
        // are only logged or ignored.
        if (!checkInitialization() || (campaign == null)) {
            return false;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {

                    if (campaign.getPrerollType() == CampaignInfo.PrerollType.STATIC) {
                        VoxelStaticPreroll prerollDialog;
                        try {
                            prerollDialog = new VoxelStaticPreroll(context, campaign);
                        } catch (FileNotFoundException e) {
                            // A static preroll whose asset file is missing shows nothing and is
                            // not recorded as displayed.
                            return;
                        }

                        prerollDialog.setStateListener(listener);
                        prerollDialog.show();
                    } else {
                        // The cast holds because createSessionDialog only builds
                        // VoxelAppDialogImpl. It returns null only when not initialized, and that
                        // was checked before posting.
                        VoxelAppDialogImpl dlg = (VoxelAppDialogImpl) createSessionDialog(context, campaign.getCampaignId());
                        dlg.setStateListener(listener);
                        if (campaign.getPrerollType() == CampaignInfo.PrerollType.BLURRED_APP) {
                            dlg.showBlurredPreroll(campaign);
                        } else {
                            dlg.show();
                        }

                    }

                    // The ad is recorded as displayed only after show returned without a
                    // BadTokenException.
                    adManager.displayedAd(campaign);

                } catch (WindowManager.BadTokenException ex) {
                    Log.e(TAG, "Could not display interstitial after parent activity is not active", ex);
                }
            }
        });

        return true;
    }

    /**
     * Create the dialog for running an interstitial given a campaignId (but
     * do not display the dialog)
     * @param context -- The context to associate the dialog with
     * @param campaignId -- The {@code campaignId} to run
     * @return {@code} the VoxelAppDialog if Voxel is properly initialized, and {@code} null otherwise.
     */
    public static VoxelAppDialog createSessionDialog(Context context, long campaignId) {
        VoxelAppConfig config = new VoxelAppConfig();
        config.setCampaignId(campaignId);

        return createSessionDialog(context, config);
    }

    /**
     * Create the dialog for running an interstitial following the given configuration
     * (but do not display)
     * @param context -- The context to associate the dialog with
     * @param config -- VoxelAppConfig configuration for the Voxel session
     * @return {@code} the VoxelAppDialog if Voxel is properly initialized, and {@code} null otherwise.
     */
    public static VoxelAppDialog createSessionDialog(Context context, VoxelAppConfig config) {
        if (!checkInitialization()) {
            return null;
        }

        VoxelAppDialogImpl dlg = new VoxelAppDialogImpl(context);
        dlg.setAppConfig(config);
        return dlg;
    }

    /**
     * Get the global ApiClient that communicates with the API server
     *
     * @return {@code} the global ApiClient if Voxel is properly initialized, and {@code} null otherwise.
     */
    protected static ApiClient getApiClient() {
        // Returns null when not initialized, so background callers such as ReportEventTask depend
        // on initialization having succeeded.
        if (!checkInitialization()) {
            return null;
        }

        return apiClient;
    }

    protected static ConnectionMonitor getConnectionMonitor() {
        return connectionMonitor;
    }

    public static AssetManager getAssetManager() {
        return assetManager;
    }

    protected static AdManager getAdManager() {
        return adManager;
    }

    protected static Context getAppContext() {
        return appContext;
    }

    /**
     * The event name, campaign id and form factor are written last, so they override the same keys
     * in extraProperties.
     */
    protected static void reportEvent(String eventString, CampaignInfo campaignInfo, Map<String, Object> extraProperties) {
        Map<String, Object> properties = new HashMap<String, Object>();

        if (extraProperties != null) {
            properties.putAll(extraProperties);
        }

        properties.put("event", eventString);

        if (campaignInfo != null) {
            properties.put("campaign_id", campaignInfo.getCampaignId());
        }
        properties.put("form_factor", Config.getFormFactor());

        // async task to report the event
        ReportEventTask task = new ReportEventTask();
        task.execute(properties);
    }

    private static class ReportEventTask extends AsyncTask<Map<String, Object>, Void, Void> {

        @Override
        protected Void doInBackground(Map<String, Object>... args) {

            // An empty varargs call reports nothing.
            if (args.length == 0) {
                return null;
            }

            Map<String, Object> properties = args[0];
            getApiClient().reportEvent(properties);
            return null;
        }

    }
}
