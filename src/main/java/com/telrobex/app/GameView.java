package com.telrobex.app;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.telrobex.JniApp;

import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

@SuppressWarnings("deprecation")
@SuppressLint("FloatMath")
public class GameView extends GLSurfaceView {
    
    // References
    private GameActivity activity;
    /**
     * The flag is static, so native one-time init runs once per process even if views are
     * recreated; later surface size changes are not passed to the native side.
     */
    private static boolean tacoInited = false;
    
    public GameView(GameActivity a) {
        super(a.getApplication());
        
        activity = a;
        
        // Configure some basics of the view
        setId(1);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        
        // Turn on an OpenGL ES 2.0 context
        setEGLContextClientVersion(2);
        
        // Configure the custom renderer
        setRenderer(new GameRenderer(this));
        
        // Turn on the keep screen on feature if the app asks for it
        if(JniApp.appPreventSleep()) {
            setKeepScreenOn(true);
        }

        // Keep the GL context when paused; some devices fail in setPreserveEGLContextOnPause(),
        // so any error is only logged.
        try
        {
            setPreserveEGLContextOnPause(true);
        }
        catch (Throwable e)
        {
            JniApp.warn("Unable to call setPreserveEGLContextOnPause");
        }
    }
    
    public void onDrawFrame(GL10 glUnused) {
        JniApp.update();
    }
    
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        if (!tacoInited) {
            tacoInited = true;
            
            // Device specific properties
            
            // Check how much RAM is available on the device
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            // 1048576 bytes per megabyte; availMem is the memory currently free, not the device
            // total.
            long availableMegs = mi.availMem / 1048576L;
            JniApp.log("Available Device RAM: " + availableMegs);
            
            // Less than 100 megs marks a very low memory device, less than 200 megs a low memory device
            int isLowMemDevice = 0;
            if(availableMegs < 100) {
                isLowMemDevice = 2;
            }
            else if(availableMegs < 200) {
                isLowMemDevice = 1;
            }
            
            // Grab the screen information so we can use it to get the screen size
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            
            // Screen diagonal in inches
            float screenSize = (float)Math.sqrt(
                Math.pow(displayMetrics.widthPixels / displayMetrics.xdpi, 2.0) +
                Math.pow(displayMetrics.heightPixels / displayMetrics.ydpi, 2.0));

            JniApp.setDeviceInfo(Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT, screenSize, isLowMemDevice);

            // Initialize the native app
            Context ctx = activity.getApplication();
            String lang = Locale.getDefault().getLanguage().toLowerCase();
            String country = Locale.getDefault().getCountry();
            String countryName = Locale.getDefault().getDisplayCountry();

            JniApp.oneTimeInit(ctx.getAssets(), ctx.getFilesDir().getAbsolutePath(), width, height, lang, country, countryName);
        }
    }

    public void onResume() {
        super.onResume();

        // Bring back the focus
        requestFocus();
        JniApp.log("GameView.onResume");
    }
    
    public boolean onTouchEvent(MotionEvent ev) {
        int actionCode = ev.getActionMasked();
        int actionPointerIndex = ev.getActionIndex();
        int actionPointerId = ev.getPointerId(actionPointerIndex);
        for (int i = 0; i < ev.getPointerCount(); ++i) {
            int curPointerId = ev.getPointerId(i);
            switch (actionCode) {
                case MotionEvent.ACTION_DOWN:
                    JniApp.touchBegan(curPointerId, ev.getX(i), ev.getY(i));
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // POINTER_DOWN and POINTER_UP are reported only for the pointer that changed,
                    // while MOVE reports every pointer.
                    if (curPointerId == actionPointerId) {
                        JniApp.touchBegan(curPointerId, ev.getX(i), ev.getY(i));
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    JniApp.touchMoved(curPointerId, ev.getX(i), ev.getY(i));
                    break;
                case MotionEvent.ACTION_UP:
                    // Any final touch release while the hidden field has focus closes the keyboard
                    // as a cancel.
                    if (activity.editText.hasFocus()) {
                        JniApp.onDoneKeyPressed(false);
                        activity.hideKeyboard(false);
                    }
                    JniApp.touchEnded(curPointerId, ev.getX(i), ev.getY(i));
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    if (curPointerId == actionPointerId) {
                        JniApp.touchEnded(curPointerId, ev.getX(i), ev.getY(i));
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    JniApp.touchCancelled(curPointerId, ev.getX(i), ev.getY(i));
                    break;
            }
        }
        return true;
    }
}
