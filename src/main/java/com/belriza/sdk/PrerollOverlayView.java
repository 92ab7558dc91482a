package com.belriza.sdk;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belriza.api.model.CampaignInfo;
import com.belriza.sdk.view.AppDialogView;

/**
 * Covers the blurred app before the session starts: the campaign's preroll description and a button
 * with its preroll button text. It takes the touches, so the app only gets them after the button.
 */
public class PrerollOverlayView extends LinearLayout {

	private final Button mButton;

	public PrerollOverlayView(Context context, CampaignInfo campaignInfo, boolean landscape) {
		super(context);
		// In landscape the description stands beside the button instead of above it.
		setOrientation(landscape ? HORIZONTAL : VERTICAL);
		setGravity(Gravity.CENTER);
		// Alpha 170 of 255, so more of the app shows through than under the postroll.
		setBackgroundColor(Color.argb(170, 0, 0, 0));
		// Clickable, so every touch stops here until the overlay is removed.
		setClickable(true);
		setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		TextView description = new TextView(context);
		description.setText(campaignInfo.getPrerollDescription());
		description.setTextColor(Color.WHITE);
		description.setTextSize(18);
		description.setGravity(Gravity.CENTER);
		description.setPadding(24, 24, 24, 24);
		addView(description);

		String buttonText = campaignInfo.getPrerollButtonText();
		mButton = AppDialogView.createButton(context, buttonText != null ? buttonText : "Play now", Color.rgb(0, 110, 200));
		addView(mButton);
	}

	public void setOnButtonClickedListener(OnClickListener listener) {
		// This replaces any earlier listener. Until one is set, the button does nothing.
		mButton.setOnClickListener(listener);
	}
}
