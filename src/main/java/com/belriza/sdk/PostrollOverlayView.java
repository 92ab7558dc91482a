package com.belriza.sdk;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;
import com.belriza.sdk.view.AppDialogView;

/**
 * Shown over the blurred app after the session: the postroll title and text. A TIMER postroll
 * completes after the postroll duration (seconds), a BUTTON postroll when its button is pressed.
 */
public class PostrollOverlayView extends LinearLayout {

	public interface CompletionListener {
		void onPostrollCompleted();
	}

	private CompletionListener mListener;

	public PostrollOverlayView(Context context, CampaignInfo campaignInfo, AppInfo appInfo, boolean landscape, int rotation) {
		super(context);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		// Alpha 200 of 255: a dark, mostly opaque cover.
		setBackgroundColor(Color.argb(200, 0, 0, 0));
		// Clickable, so touches stop here and never reach the app view beneath.
		setClickable(true);
		// These are RelativeLayout params; the parent must be a RelativeLayout.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		setLayoutParams(params);
		// The content turns as one block, about the centre of the app view it covers.
		setRotation(rotation);

		TextView title = new TextView(context);
		title.setText(campaignInfo.getPostrollOverlayTitle());
		title.setTextColor(Color.WHITE);
		title.setTextSize(22);
		title.setGravity(Gravity.CENTER);
		addView(title);

		TextView text = new TextView(context);
		text.setText(campaignInfo.getPostrollOverlayText());
		text.setTextColor(Color.rgb(220, 220, 220));
		text.setTextSize(16);
		text.setGravity(Gravity.CENTER);
		text.setPadding(24, 12, 24, 24);
		addView(text);

		Runnable complete = new Runnable() {
			@Override
			public void run() {
				// The listener is read when completion runs, so one set after construction is
				// still called. With none set, nothing happens.
				if (mListener != null) {
					mListener.onPostrollCompleted();
				}
			}
		};
		if (campaignInfo.getPostrollType() == CampaignInfo.PostrollType.BUTTON) {
			String name = appInfo.getName();
			Button button = AppDialogView.createButton(context, name != null ? "Get " + name : "Get the app", Color.rgb(0, 130, 60));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					complete.run();
				}
			});
			addView(button);
		} else {
			// Seconds become milliseconds in long arithmetic, e.g. 5 becomes 5000.
			postDelayed(complete, campaignInfo.getPostrollOverlayDuration() * 1000L);
		}
	}

	/**
	 * A quarter turn lays the overlay out across the app view's swapped sides, so turned it covers the view.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// True for 90 and 270. On a 1080x1920 parent, the overlay measures 1920x1080, and turned
		// about its centre it covers the parent. The parent must already be laid out.
		if (getRotation() % 180 != 0) {
			View appView = (View) getParent();
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(appView.getHeight(), MeasureSpec.EXACTLY);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(appView.getWidth(), MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setCompletionListener(CompletionListener listener) {
		mListener = listener;
	}
}
