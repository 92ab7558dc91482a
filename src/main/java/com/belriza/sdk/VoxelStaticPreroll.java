/*
 * Shows a campaign's static image creative in a borderless dialog with a close button in its
 * top-right corner. The constructor picks the creative by screen shape, loads the cached image and
 * sizes the window to the image's aspect ratio, so it throws before any dialog exists if the image
 * is not cached. show() reveals the close button at once or after the campaign's delay. Tapping
 * the image reports a click and hands the listener to a session dialog that replaces this one.
 * Closing by button or back reports a close and tells the listener the user ended it.
 */
package com.belriza.sdk;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.DeviceInfo;
import com.belriza.sdk.ad.VoxelAppDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Dialog showing a static image creative with a close button. Tapping the
 * image opens the session dialog for the campaign.
 */
@TargetApi(Build.VERSION_CODES.ECLAIR)
public class VoxelStaticPreroll extends Dialog {
    private static final String TAG = VoxelStaticPreroll.class.getSimpleName();

    //The diameter of the close button, in pixels at mdpi density
    private static final int BUTTON_SIZE_DP = 30;

    private CampaignInfo mCampaignInfo;
    private long mDisplayTime;

    private RelativeLayout mDialogView;
    private Button mCloseButton;
    private BitmapDrawable mDrawable;
    private Button mButton;
    private VoxelAppDialog.StateListener mStateListener;
    private DisplayMetrics mMetrics;
    private boolean mLandscape;

    /**
     * Posted in show() and removed in dismiss() through the same close button, so it must be this
     * one shared instance for the removal to match.
     */
    private Runnable mEnableCloseRunnable = new Runnable() {
        public void run() {
            mCloseButton.setVisibility(View.VISIBLE);
        }
    };

    public VoxelStaticPreroll(Context context, CampaignInfo campaignInfo) throws FileNotFoundException {
        super(context);

        mCampaignInfo = campaignInfo;
        setupViews();
    }

    public void setStateListener(VoxelAppDialog.StateListener listener) {
        mStateListener = listener;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Drops any delayed reveal still pending, so a dismissed dialog does not later make its
        // close button visible.
        mCloseButton.removeCallbacks(mEnableCloseRunnable);
    }

    @Override
    public void show() {
        super.show();

        //Check for close delay
        int closeDelay = mCampaignInfo.getPrerollCloseDelay();
        // The delay is in seconds: 5 posts the reveal after 5000 ms, and 0 reveals it now. A
        // negative delay schedules nothing, leaving only the back key to close.
        if (closeDelay == 0) {
            mEnableCloseRunnable.run();
        } else if (closeDelay > 0) {
            mCloseButton.postDelayed(mEnableCloseRunnable, closeDelay * 1000);
        }

        // Start time for the time_to_action value sent with each later event.
        mDisplayTime = System.currentTimeMillis();
    }

    @Override
    public void onBackPressed() {
        // Reports the close and tells the listener with a frame count of 0, the same as the close
        // button does.
        super.onBackPressed();
        reportInterstitialEvent("close");
        if (mStateListener != null) mStateListener.onSessionFinished(VoxelAppDialog.FinishReason.USER_CLOSED, 0);
    }

    private void onInterstitialClicked() {
        reportInterstitialEvent("click");

        // Passes the listener on, so the caller hears about the session's end rather than a
        // USER_CLOSED from this dialog.
        VoxelAppDialog dialog = VoxelSDK.createSessionDialog(
                getContext(), mCampaignInfo.getCampaignId());
        dismiss();
        dialog.setStateListener(mStateListener);
        dialog.show();
    }

    protected void reportInterstitialEvent(String userAction) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("user_action", userAction);
        data.put("orientation", DeviceInfo.getCurrentOrientation(VoxelSDK.getAppContext())
                .toString().toLowerCase(Locale.ENGLISH));
        data.put("type", "static");
        // Milliseconds since show(): a click 3.2 seconds after showing reports 3200.
        data.put("time_to_action", System.currentTimeMillis() - this.mDisplayTime);
        VoxelSDK.reportEvent("interstitial", this.mCampaignInfo, data);
    }

    /**
     * Builds the view (but does not show it).
     *
     * @throws FileNotFoundException if the creative image is not cached
     */
    private void setupViews() throws FileNotFoundException {
        // Prepare the window
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Transparent so only the image and close button are drawn, not a default dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setCanceledOnTouchOutside(false);

        //Determine current orientation
        final Rect rect = new Rect();
        final Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        // A square frame counts as portrait, because only a strictly wider frame is landscape.
        mLandscape = rect.width() > rect.height();

        //Select appropriate creative
        CampaignInfo.Creative creative = mCampaignInfo.getCreativeByOrientation(mLandscape ?
                Config.Orientation.LANDSCAPE : Config.Orientation.PORTRAIT);
        if (creative == null) {
            // Falls back to the first creative when none matches the orientation. On an empty
            // list, get(0) throws IndexOutOfBoundsException.
            creative = mCampaignInfo.getCreatives().get(0);
        }

        //Get main creative image
        File creativeImage = VoxelSDK.getAssetManager().getCachedFile(creative.getAssetKey());
        if (creativeImage == null) {
            Log.w(TAG, "Could not create dialog, creative not loaded");
            // The exception leaves the constructor, so the caller gets no dialog instead of one
            // without an image.
            throw new FileNotFoundException("Could not find asset " + creative.getAssetKey());
        }
        mDrawable = new BitmapDrawable(getContext().getResources(), creativeImage.getAbsolutePath());

        //Button size
        int buttonSize = dpToPixels(BUTTON_SIZE_DP);

        // Setup the main wrapper view.
        mDialogView = new RelativeLayout(getContext());

        //Create the content holder
        FrameLayout contentHolder = new FrameLayout(getContext());
        RelativeLayout.LayoutParams dPL = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // Insets the image by half the button size on every side, so the corner-anchored close
        // button overlaps the image corner. At density 2.0 the button is 60 px and each margin is
        // 30 px.
        dPL.topMargin = buttonSize / 2;
        dPL.rightMargin = buttonSize / 2;
        dPL.leftMargin = buttonSize / 2;
        dPL.bottomMargin = buttonSize / 2;
        contentHolder.setLayoutParams(dPL);
        contentHolder.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        mDialogView.addView(contentHolder);

        // Create the main button view w/ click handler
        mButton = new Button(getContext());
        FrameLayout.LayoutParams bPL = new FrameLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        mButton.setLayoutParams(bPL);
        // The image is the button's background, so it stretches to fill the button. adjustViewSize
        // keeps its proportions by sizing the window itself.
        mButton.setBackgroundDrawable(mDrawable);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onInterstitialClicked();
            }
        });
        contentHolder.addView(mButton);

        // Create the close button view w/ click handler
        mCloseButton = new Button(getContext());

        File closeButtonImg = VoxelSDK.getAssetManager().getCachedFile(
                StaticAsset.INTERSTITIAL_CLOSE_BUTTON.getAssetKey());
        // If the close image is not cached, the button keeps its default background rather than
        // failing.
        if (closeButtonImg != null) {
            BitmapDrawable bd = new BitmapDrawable(getContext().getResources(), closeButtonImg.getAbsolutePath());
            mCloseButton.setBackgroundDrawable(bd);
        }

        RelativeLayout.LayoutParams cPL = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
        cPL.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        cPL.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mCloseButton.setLayoutParams(cPL);
        // INVISIBLE rather than GONE keeps the button's place in the layout until show() reveals
        // it.
        mCloseButton.setVisibility(View.INVISIBLE);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportInterstitialEvent("close");
                dismiss();
                if (mStateListener != null) mStateListener.onSessionFinished(VoxelAppDialog.FinishReason.USER_CLOSED, 0);
            }
        });
        mDialogView.addView(mCloseButton);

        // Must come before adjustViewSize, which reads the layout params that setContentView gives
        // mDialogView.
        setContentView(mDialogView);

        // Resize it to fit in the window
        adjustViewSize();
    }

    /**
     * Sizes the dialog to fit the screen
     */
    private void adjustViewSize() {
        final Rect rect = new Rect();
        final Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);

        // Takes 95% of the long side and 82% of the short side: a 1080x1920 portrait frame gives
        // 885 by 1824 before the aspect fit.
        float wPercentage = mLandscape ? .95F : .82F;
        float hPercentage = mLandscape ? .82F : .95F;
        int dWidth = (int)(rect.width() * wPercentage);
        int dHeight = (int)(rect.height() * hPercentage);

        //Scale size to preserve aspect ratio
        float bitmapRatio = (1f * mDrawable.getBitmap().getWidth()) / mDrawable.getBitmap().getHeight();
        float displayRatio = (1f * dWidth) / dHeight;
        // Shrinks whichever side would distort the image. For a 600x1000 image (ratio 0.6) in
        // 885x1824 (ratio about 0.485), the width stays 885 and the height becomes 885 / 0.6 =
        // 1475.
        if (bitmapRatio < displayRatio) {
            dWidth = (int)(dHeight * bitmapRatio);
        } else {
            dHeight = (int)(dWidth / bitmapRatio);
        }

        ViewGroup.LayoutParams rlp = mDialogView.getLayoutParams();
        WindowManager.LayoutParams dlp = window.getAttributes();

        // The window and the wrapper view get the same size, so the content fills the window
        // exactly.
        dlp.width = dWidth;
        rlp.width = dWidth;
        dlp.height = dHeight;
        rlp.height = dHeight;

        window.setAttributes(dlp);
        mDialogView.setLayoutParams(rlp);
    }

    protected int dpToPixels(float dp) {
        // Display metrics are looked up on first use and then cached.
        if (mMetrics == null) {
            mMetrics = getContext().getResources().getDisplayMetrics();
        }
        // Adding 0.5 before truncating rounds to the nearest pixel: 30 dp at density 1.33 is 39.9
        // + 0.5, which gives 40.
        return (int)(dp * mMetrics.density + 0.5f);
    }
}
