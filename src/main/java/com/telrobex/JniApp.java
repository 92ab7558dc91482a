package com.telrobex;

import android.util.Log;

public class JniApp {
    
    /**
     * Holds false until the static block runs, then takes the value reported by the native
     * library.
     */
    public static boolean TACO_SHIP = false;
    
    static {
        // The library has to be loaded before any native method here is called, and that includes
        // tacoShip on the next line.
        System.loadLibrary("TacoGameApp");
        TACO_SHIP = tacoShip();
    }
    
    /**
     * Logging helper that only logs console output for dev builds.
     */
    public static void log(String message) {
        // In shipping builds log and warn write nothing at all.
        if (!TACO_SHIP) {
            Log.d("TacoGameApp", message);
        }
    }

    /**
     * Warnings helper that only logs console output for dev builds.
     */
    public static void warn(String message) {
        if (!TACO_SHIP) {
            Log.w("TacoGameApp", message);
        }
    }

    /**
     * Is the current build a shipping build?
     */
    public static native boolean tacoShip();

    /**
     * Initialize the app and setup the initial surface dimensions.
     */
    public static native void oneTimeInit(Object assetManager, String outputPath, int w, int h, String deviceLocale, String deviceLocaleCountryCode, String deviceLocaleCountryDisplayName);

    /**
     * Shutdown the app.
     */
    public static native void oneTimeShutdown();
    
    /**
     * Pass the device model, OS version, screen size and memory class to the app.
     */
    public static native void setDeviceInfo(String deviceModel, String osVersion, int androidVersion, float screenSize, int lowMemDevice);

    /**
     * Whether the screen should be kept on while the game view is shown.
     */
    public static native boolean appPreventSleep();
    
    /**
     * Get the app id.
     */
    public static native String appID();
    
    /**
     * Get the flurry key.
     */
    public static native String flurryKey();
    
    /**
     * Get the flurry ad space (normal type).
     */
    public static native String flurryAdSpaceNormal();
    
    /**
     * Get the flurry ad space (interstitial type).
     */
    public static native String flurryAdSpaceInterstitial();
    
    /**
     * Get the tordetec zone id.
     */
    public static native String tordeTecZoneId();

    /**
     * Get the tapjoy app id (google).
     */
    public static native String tapjoyAppIdGooglePlay();
    
    /**
     * Get the tapjoy secret (google).
     */
    public static native String tapjoySecretGooglePlay();
    
    /**
     * Get the tapjoy app id (amazon).
     */
    public static native String tapjoyAppIdAmazon();
    
    /**
     * Get the tapjoy secret (amazon).
     */
    public static native String tapjoySecretAmazon();

    /**
     * Get the apps flyer key
     */
    public static native String appsFlyerDevKey();
    
    /**
     * Get the chart boost app id for google play
     */
    public static native String chartBoostAppIdGooglePlay();
    
    /**
     * Get the chart boost app signature for google play
     */
    public static native String chartBoostAppSigGooglePlay();
    
    /**
     * Get the chart boost app id for amazon
     */
    public static native String chartBoostAppIdAmazon();
    
    /**
     * Get the chart boost app signature for amazon 
     */
    public static native String chartBoostAppSigAmazon();

    /**
     * Reset the OpenGL context and restore previous state.
     */
    public static native void restoreGlContext();

    /**
     * Hand the current activity to the app.
     */
    public static native void initActivity(Object activity);

    /**
     * Inform the app that it's resumed and about to be rendering.
     */
    public static native void onAppResume();

    /**
     * Inform the app that it's sleeping and about to pause.
     */
    public static native void onAppSleep();
    
    /**
     * Update the app's main loop.
     */
    public static native void update();
    
    /**
     * Notify the app of a touch event.
     */
    public static native void touchBegan(int pointerId, float x, float y);
    /**
     * Each pointer keeps the same pointerId from its touchBegan through to its touchEnded or
     * touchCancelled.
     */
    public static native void touchMoved(int pointerId, float x, float y);
    public static native void touchEnded(int pointerId, float x, float y);
    public static native void touchCancelled(int pointerId, float x, float y);

    /**
     * Notify the app of a post result from a social network.
     */
    public static native void socialNetworkPostComplete(String postId, boolean result);
    
    /**
     * Notify the app of text entry from the soft keyboard.
     */
    public static native void onKeyPressed(String text);

    /**
     * Notify the app that the done key was pressed on the soft keyboard.
     */
    public static native void onDoneKeyPressed(boolean submit);
    
    /**
     * Notify the app of the Flurry ad lifecycle messages.
     */
    public static native void onFlurryAdComplete(String adType, boolean userClosed);
    /**
     * The Flurry callbacks identify the ad by its type, "normal" or "interstitial", the same strings
     * isFlurryAdReady, queueFlurryAd and showFlurryAd take.
     */
    public static native void onFlurryAdNotAvailable(String adType);
    public static native void onFlurryAdReady(String adType);
    
    /**
     * Notify the app that the back button was pressed.
     */
    public static native void onBackButtonPressed();
    
    /**
     * Inform the app if we have enabled or disabled in app purchases
     */
    public static native void enableInAppPurchases(boolean enabled);

    /**
     * Called when an async Amazon in app purchase call completes
     */
    public static native void amazonInAppPurchaseComplete(String id, String status, String receiptId);


    /**
     * Called when an async Google Play in app purchase call completes
     */
    public static native void googlePlayInAppPurchaseComplete(String purchaseData, String dataSignature);
    
    /**
     * Inform the app once the purchase has completed or failed
     */
    public static native void reportPurchaseResult(String id, int status);
    
    /**
     * Notify the app of a facebook login completion.
     */
    public static native void onFacebookLoginComplete(boolean isSuccess, String error, String accessToken);

    /**
     * Notify the app of a googleplus login completion.
     */
    public static native void googleplusSignInResponse(boolean isSuccess);
}
