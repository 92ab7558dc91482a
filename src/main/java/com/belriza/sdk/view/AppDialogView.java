package com.belriza.sdk.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belriza.sdk.VoxelAppView;

/**
 * The session dialog's content: a bar with the close button, the install button and the countdown,
 * along the top in portrait and down the left side in landscape, and the app view beside it.
 */
public class AppDialogView extends RelativeLayout {

	private final RelativeLayout mTopBar;
	private final Button mCloseButton;
	private final Button mInstallButton;
	private final LinearLayout mProgressContainer;
	private final ProgressBar mProgressBar;
	private final TextView mProgressText;
	private final VoxelAppView mVoxelView;
	private final boolean mLandscape;

	public AppDialogView(Context context, boolean landscape) {
		super(context);
		mLandscape = landscape;
		setBackgroundColor(Color.BLACK);

		mTopBar = new RelativeLayout(context);
		// The ids let the relative rules below point at the bar and at the close button.
		mTopBar.setId(View.generateViewId());
		mTopBar.setBackgroundColor(Color.rgb(40, 40, 40));
		// The bar is 96dp wide down the side in landscape, or 56dp tall across the top in
		// portrait.
		addView(mTopBar, landscape ? new LayoutParams(dp(96), LayoutParams.MATCH_PARENT)
				: new LayoutParams(LayoutParams.MATCH_PARENT, dp(56)));

		mCloseButton = createButton(context, "Close", Color.rgb(90, 90, 90));
		mCloseButton.setId(View.generateViewId());
		LayoutParams closeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The close button sits at the right end of the top bar, or at the top of the side bar.
		closeParams.addRule(landscape ? ALIGN_PARENT_TOP : ALIGN_PARENT_RIGHT);
		closeParams.addRule(landscape ? CENTER_HORIZONTAL : CENTER_VERTICAL);
		mTopBar.addView(mCloseButton, closeParams);

		mInstallButton = createButton(context, "Install", Color.rgb(0, 130, 60));
		// Hidden until the caller shows it; the progress container below starts hidden too.
		mInstallButton.setVisibility(GONE);
		LayoutParams installParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The install button sits next to the close button: left of it in portrait, below it in
		// landscape.
		installParams.addRule(landscape ? BELOW : LEFT_OF, mCloseButton.getId());
		installParams.addRule(landscape ? CENTER_HORIZONTAL : CENTER_VERTICAL);
		mTopBar.addView(mInstallButton, installParams);

		mProgressContainer = new LinearLayout(context);
		mProgressContainer.setOrientation(landscape ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		mProgressContainer.setGravity(Gravity.CENTER);
		mProgressContainer.setVisibility(GONE);
		mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		// A maximum of 100 lets setProgress pass a percentage.
		mProgressBar.setMax(100);
		mProgressContainer.addView(mProgressBar, new LinearLayout.LayoutParams(dp(64), LayoutParams.WRAP_CONTENT));
		mProgressText = new TextView(context);
		mProgressText.setTextColor(Color.WHITE);
		mProgressText.setPadding(dp(6), 0, dp(6), 0);
		mProgressContainer.addView(mProgressText);
		LayoutParams progressParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		progressParams.addRule(landscape ? ALIGN_PARENT_BOTTOM : ALIGN_PARENT_LEFT);
		progressParams.addRule(landscape ? CENTER_HORIZONTAL : CENTER_VERTICAL);
		mTopBar.addView(mProgressContainer, progressParams);

		mVoxelView = new VoxelAppView(context);
		LayoutParams appParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The app view fills the space beside the bar.
		appParams.addRule(landscape ? RIGHT_OF : BELOW, mTopBar.getId());
		addView(mVoxelView, appParams);
	}

	/**
	 * A button with white words on the given colour, darker while pressed.
	 */
	public static Button createButton(Context context, String text, int color) {
		Button button = new Button(context);
		button.setText(text);
		button.setTextColor(Color.WHITE);
		StateListDrawable background = new StateListDrawable();
		// The pressed state must be added before the empty state. StateListDrawable takes the
		// first match, and an empty set matches every state. Pressed halves each channel:
		// rgb(0,130,60) gives (0,65,30).
		background.addState(new int[] { android.R.attr.state_pressed },
				new ColorDrawable(Color.rgb(Color.red(color) / 2, Color.green(color) / 2, Color.blue(color) / 2)));
		background.addState(new int[0], new ColorDrawable(color));
		button.setBackground(background);
		return button;
	}

	public VoxelAppView getVoxelView() {
		return mVoxelView;
	}

	public Button getCloseButton() {
		return mCloseButton;
	}

	public Button getInstallButton() {
		return mInstallButton;
	}

	public View getProgressContainer() {
		return mProgressContainer;
	}

	public View getTopBar() {
		return mTopBar;
	}

	/**
	 * @param progress fraction of the session elapsed (0..1)
	 * @param text the seconds left
	 */
	public void setProgress(float progress, String text) {
		// Truncated, so 0.379 shows as 37.
		mProgressBar.setProgress((int) (progress * 100));
		mProgressText.setText(text);
	}

	/**
	 * Turns the bar's controls by the given degrees so they read upright. Turned a quarter, each stands
	 * across the top bar, which grows to hold the longest, and the dialog with it so the app keeps its size;
	 * in the side bar each gets a slot as long as its turned length.
	 */
	public void setUIRotation(int rotation) {
		int room = 0;
		for (int i = 0; i < mTopBar.getChildCount(); i++) {
			View control = mTopBar.getChildAt(i);
			control.setRotation(rotation);
			// Rotation does not change measuring, so the measured width is the unturned length.
			// Turned a quarter, a control 120dp wide stands 120dp tall and needs 128dp of bar.
			control.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			room = Math.max(room, control.getMeasuredWidth() + dp(8));
			if (mLandscape && rotation % 180 != 0) {
				LayoutParams slot = (LayoutParams) control.getLayoutParams();
				// A 120x48dp control gets 40dp above and below, a 128dp slot, so its turned length
				// fits.
				slot.topMargin = slot.bottomMargin = Math.max(0, control.getMeasuredWidth() - control.getMeasuredHeight()) / 2 + dp(4);
			}
		}
		LayoutParams bar = (LayoutParams) mTopBar.getLayoutParams();
		// The bar only ever grows here. The dialog must already have layout params with a fixed
		// pixel height for the addition to hold.
		if (!mLandscape && rotation % 180 != 0 && room > bar.height) {
			getLayoutParams().height += room - bar.height;
			bar.height = room;
			requestLayout();
		}
	}

	private int dp(int value) {
		// Rounded to the nearest pixel: 6dp at density 2.625 is 15.75, giving 16.
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}
}
