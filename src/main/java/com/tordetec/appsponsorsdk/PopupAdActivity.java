/*
 * Shows a popup ad and handles clicks on it. When the launching intent carries a "url" extra, the
 * activity builds no UI and passes that URL to AdClickAsyncTask. Otherwise it reads HTML and
 * display options from the intent, then either starts a Voxel interstitial or builds its own
 * layout: a dimmed background, an optional frame image, a WebView with the ad HTML, and a close
 * button. A win URL with a sub4 status suffix is requested in the background. When the page
 * navigates away from its inline HTML, the popup finishes and relaunches this activity with the
 * click URL, and each step is announced through MessageCenter as a PopupAdMessage.
 */
package com.tordetec.appsponsorsdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.tordetec.appsponsorsdk.resource.Drawables;
import com.tordetec.appsponsorsdk.utils.Base64;
import com.belriza.sdk.VoxelSDK;
import com.belriza.sdk.ad.VoxelAppDialog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The annotation allows Honeycomb-level calls such as View.setAlpha, and the runtime SDK checks
 * below still guard those calls on older devices.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PopupAdActivity extends Activity
{
    private static final String TAG = "PopupAdActivity";
    /**
     * Given in dp, converted to pixels and compared with the ad's larger side to choose between
     * the large and small built-in frames.
     */
    private static final int MAX_SMALL_SIZE = 390;
    /**
     * Fallback ad size in dp, used when the intent lacks width or height extras.
     */
    private static final int DEFAULT_WIDTH = 300;
    private static final int DEFAULT_HEIGHT = 300;
	
    /**
     * Holds a Configuration orientation value and is overwritten from the "orientation" extra.
     * lockOrientation turns it into a requested screen orientation.
     */
    private int orientation = 1;
    /**
     * Holds a Surface rotation constant from the caller, which lockOrientation uses to pick normal
     * or reverse orientation.
     */
    private int rotation = 0;
    /**
     * When true, the orientation is requested directly instead of being resolved through
     * lockOrientation.
     */
    private boolean forceRotate = false;
    private RelativeLayout relativeLayout;
	/**
	 * Non-empty only in an instance started for a click, which switches onCreate to the click
	 * path.
	 */
	private String adUrl = "";
	private String winUrl = "";
	private String external_args = "";
	private String clickUrl = "";
	/**
	 * Holds Base64 image data for a custom frame; when non-empty it replaces the built-in frame
	 * art.
	 */
	private String frameEncoded = "";
	private WebView webview;
	/**
	 * The interstitial path needs both this and voxelInterstitialEnabled to be positive. After a
	 * click, the campaign ID alone is enough to open a Voxel session dialog.
	 */
	private int voxelCampaignID = 0;
	private int voxelInterstitialEnabled = 0;
	/**
	 * A nonzero value drops the frame, sizes the web view to the whole screen and pins the close
	 * button inside its top-right corner.
	 */
	private int isFullScreen = 0;
	/**
	 * Makes canRunVoxelAd return true without asking VoxelSDK.
	 */
	private boolean isTestMode = false;
	
	/**
	 * Sent through MessageCenter wrapped in PopupAdMessage, so listeners match on these exact
	 * strings.
	 */
	public static final String MESSAGE_AD_CLICKED = "ad_clicked";
    public static final String MESSAGE_WILL_DISAPPEAR = "will_disappear";
    public static final String MESSAGE_CLOSE_BTN_CLICKED = "close_btn_clicked";

    public PopupAdActivity()
    {
    }

    @Override
    protected void onCreate( Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState);

		// The presence of a "url" extra selects the click-handling mode, in which no layout is
		// built.
		Bundle extras = getIntent().getExtras();
		if (extras.getString("url") != null)
			adUrl = extras.getString("url");

		if( adUrl == "") {
			String html = null;
			float width = DEFAULT_WIDTH;
			float height = DEFAULT_HEIGHT;
			Intent intent = getIntent();

			if (intent != null) {
				html = intent.getStringExtra("html");
				Log.d(TAG, "SDK actitivy html content " + html);
				// Width and height arrive in dp and become pixels further down.
				width = (float) intent.getIntExtra("width", DEFAULT_WIDTH);
				height = (float) intent.getIntExtra("height" , DEFAULT_HEIGHT);
				// Defaults to the current configuration orientation, so lockOrientation keeps the
				// screen as it already is.
				orientation = intent.getIntExtra("orientation", getResources().getConfiguration().orientation);
				rotation = intent.getIntExtra("rotation", 0);
				forceRotate = intent.getBooleanExtra("force_rotate", false);
				isTestMode = intent.getBooleanExtra("is_test", false);
				winUrl = intent.getStringExtra("win_url");
				frameEncoded = intent.getStringExtra("custom_frame");
				external_args = intent.getStringExtra("external_args");
				clickUrl = intent.getStringExtra("click_url");
				isFullScreen = intent.getIntExtra("is_full_screen", 0);
	        }
	        
			//external args
	        try {
	        	// A missing or unparsable JSON string leaves both Voxel values at 0, which leads
	        	// to the regular image ad.
	        	if (external_args != null && !external_args.equals("")) {
		        	JSONObject args = new JSONObject(external_args);
			        voxelCampaignID = args.optInt("VXLClientConnectionOptionCampaignId", 0);
			        voxelInterstitialEnabled = args.optInt("VXLInterstitialEnabled", 0);
	        	}
	        }
			catch (JSONException e) {}
	        
	        // Missing or blank HTML makes the activity finish at once without showing anything.
	        if( html != null && html.trim().length() > 0)
	        { 
	        	// The Voxel interstitial replaces the whole UI, so none of the views below are
	        	// created in this branch.
	        	if (voxelCampaignID > 0 && voxelInterstitialEnabled > 0 && canRunVoxelAd()) {
	        		//voxel
	        		Log.d(TAG,  "SDK flow VoxelSDK.displayInterstitial");
			        VoxelSDK.displayInterstitial(this, voxelCampaignID, new VoxelAppDialog.StateListener() {
			        	@Override
			        	public void onSessionStarted() {
			        		Log.d(TAG,  "onSessionStarted");
			        		// In this flow the win URL is reported when the Voxel session starts
			        		// rather than when a layout is built.
			        		WinURLPageTask wintask = new WinURLPageTask();
			        		wintask.execute(new String[] { winUrl + getSub4String()});
			        	}
			        	
			        	@Override
			        	public boolean onSessionFinished(VoxelAppDialog.FinishReason reason, int frameCount) {
			        		Log.d(TAG,  "onSessionFinished");
			        		finishPopup();
			        		// Every finish reason except the user closing counts as a click. The
			        		// popup finishes, and a new instance of this activity is started with
			        		// the click URL so that it takes the "url" path.
			        		if (reason != VoxelAppDialog.FinishReason.USER_CLOSED) {
			        			MessageCenter.getInstance().sendMessage( new PopupAdMessage(MESSAGE_AD_CLICKED));

			        			Intent newIntent = new Intent(getApplicationContext(), PopupAdActivity.class);
			        			newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				                newIntent.putExtra("url", clickUrl + getSub4String());
				                startActivity(newIntent);
			        		} else {
			        			MessageCenter.getInstance().sendMessage( new PopupAdMessage(MESSAGE_CLOSE_BTN_CLICKED));
			        		}
			        		return true;
			        	}
			        });
	        	} else {
	        		//regular image ad
	        		Log.d(TAG,  "SDK flow display image ad");
	        		// Without force_rotate, the screen is held at the orientation and rotation the
	        		// caller reported.
	        		if( forceRotate == false)
	        			lockOrientation();
					else
						setRequestedOrientation( orientation);

					// The dp values are kept because custom frame scaling compares against them
					// and uses width / witdthBefore as the density factor.
					float witdthBefore = width;
					float heightBefore = height;
					// At density 2.0, 300 dp becomes 600 px for both the frame and the web view.
					width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, getResources().getDisplayMetrics());
					height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getResources().getDisplayMetrics());

	     		   if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
	     			  getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
	     		  }
	        
					relativeLayout = new RelativeLayout( this);
					relativeLayout.setPadding( 0, 0, 0, 0);
					relativeLayout.setLayoutParams( new WindowManager.LayoutParams( WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT));

					LayoutParams matchParentParams = new RelativeLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

					// Full-size dark gray view at 0.8 alpha behind the ad. Before Honeycomb an
					// animation with fillAfter holds the 0.8 end state instead of setAlpha.
					View dimmer = new View( this);
					// IDs 256 to 259 are distinct so the layout rules below can refer to the frame
					// and web view through getId.
					dimmer.setId( 256);
					dimmer.setBackgroundColor( Color.DKGRAY);
					dimmer.setLayoutParams( matchParentParams);

					if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
						dimmer.setAlpha( (float)0.8);
					}
					else {
						AlphaAnimation alpha = new AlphaAnimation( 1.0f, 0.8f);
						alpha.setDuration( 3);
						alpha.setFillAfter( true);

						dimmer.startAnimation( alpha);
					}
					relativeLayout.addView( dimmer);

					ImageView frame = new ImageView( this);
					frame.setId( 257);
					LayoutParams frameParams = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					frameParams.addRule( RelativeLayout.CENTER_IN_PARENT);
					frame.setLayoutParams( frameParams);

					// With MAX_SMALL_SIZE 390 dp at density 2.0, maxSize is 780 px. An ad of
					// 400x300 dp is 800 px on its longer side, so it gets a large frame.
					int maxSize = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, (float)MAX_SMALL_SIZE, getResources().getDisplayMetrics());
					BitmapDrawable frameDrawable;

					final boolean isLargeSize =  ((int) Math.max( width, height) > maxSize);
					// Square ads count as portrait.
					final boolean isLandscape = width > height;

					
					// The frame view is created in both modes but added only here. Its ID is still
					// used by the web view's centering rule.
					if (isFullScreen == 0) {
					
					
						int defaultWidth;
						int defaultHeight;

						// One of four built-in frames is picked by size and shape. The
						// defaultWidth and defaultHeight pair is used only when scaling a custom
						// frame.
						if( isLargeSize)
						{
							if( isLandscape) {
								frameDrawable = Drawables.FRAME_LANDSCAPE.decodeImage( this);
								defaultWidth = 750;
								defaultHeight = 560;
							}
							else {
								frameDrawable = Drawables.FRAME_PORTRAIT.decodeImage( this);
								defaultWidth = 560;
								defaultHeight = 750;
							}
						}
						else
						{
							if( isLandscape) {
								frameDrawable = Drawables.FRAME_SMALL_LANDSCAPE.decodeImage( this);
								defaultWidth = 390;
								defaultHeight = 200;
							}
							else {
								frameDrawable = Drawables.FRAME_SMALL_PORTRAIT.decodeImage( this);
								defaultWidth = 240;
								defaultHeight = 350;
							}
						}



						if( frameEncoded != null && frameEncoded.length() > 0)
						{
							// The custom frame is decoded from Base64 into a bitmap and then
							// resized to the ad in one of two ways.
							byte[] imageData = Base64.decode(frameEncoded, Base64.DEFAULT);
							Bitmap bitImage = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);

							BitmapDrawable customFrame = new BitmapDrawable( getResources(), bitImage);

							Bitmap bitmapResized;
							// A custom bitmap whose pixel size equals the ad's dp size is scaled
							// by density alone. For example, a 300x250 dp ad with a 300x250 bitmap
							// at density 2.0 gives 600x500.
							if( witdthBefore == customFrame.getBitmap().getWidth() && heightBefore == customFrame.getBitmap().getHeight())
								bitmapResized = Bitmap.createScaledBitmap( customFrame.getBitmap(),
	                                (int) Math.floor((customFrame.getBitmap().getWidth() * (width / witdthBefore))),
	                                (int) Math.floor((customFrame.getBitmap().getHeight() * (height / heightBefore))),
	                                false);
							else
							{
								// Otherwise the bitmap is first scaled by the ad dp size over the
								// default pair, then by density. Example: a 500x375 dp ad at
								// density 1.5 with an 800x600 bitmap gives 533x401, then 799x601.
								bitmapResized = Bitmap.createScaledBitmap( customFrame.getBitmap(), 
	                                (int) Math.floor(customFrame.getBitmap().getWidth() * (witdthBefore/defaultWidth)), 
	                                (int) Math.floor(customFrame.getBitmap().getHeight() * (heightBefore/defaultHeight)),
	                                false);

								bitmapResized = Bitmap.createScaledBitmap( bitmapResized,
	                               (int) Math.floor((bitmapResized.getWidth() * (width / witdthBefore))),
	                               (int) Math.floor((bitmapResized.getHeight() * (height / heightBefore))),
	                               false);
							}

							// The view is sized to the bitmap and uses CENTER scaling, so the
							// frame is drawn at its own pixel size without stretching.
							frame.setImageDrawable( new BitmapDrawable( getResources(), bitmapResized));
							frame.getLayoutParams().width = bitmapResized.getWidth();
							frame.getLayoutParams().height = bitmapResized.getHeight();
							frame.setScaleType( ImageView.ScaleType.CENTER);
						}
						else
						{
							// The built-in frame is stretched to the ad size plus 36 px. Because
							// both views are centered, this leaves an 18 px border on each side.
							frame.setImageDrawable( frameDrawable);
							frame.getLayoutParams().width = (int) width + 36;
							frame.getLayoutParams().height = (int) height + 36;
						}

						frame.setPadding( 0, 0, 0, 0);
						frame.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
						relativeLayout.addView( frame);
						frame.setVisibility( View.VISIBLE);
					
					} //end of not full screen
					
					
					webview = new WebView( this);        
					webview.setId( 258);
					webview.setScrollContainer( false);
					RelativeLayout.LayoutParams wvParams = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					// For CENTER_IN_PARENT any nonzero subject counts as true, so this centres the
					// web view in the layout just like the frame.
					wvParams.addRule( RelativeLayout.CENTER_IN_PARENT, frame.getId());
					webview.setLayoutParams( wvParams);

					// Move events are consumed so the ad cannot scroll, while taps pass through to
					// the page.
					webview.setOnTouchListener(new View.OnTouchListener() {
	                    
						@Override
						public boolean onTouch( View v, MotionEvent event) {
							return (event.getAction() == MotionEvent.ACTION_MOVE);
						}
					});

					webview.getSettings().setJavaScriptEnabled(true);
					if( Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
						webview.getSettings().setPluginsEnabled(true);
					else
						webview.getSettings().setPluginState(WebSettings.PluginState.ON);

					webview.setHorizontalScrollBarEnabled( false);
					webview.setVerticalScrollBarEnabled( false);


	            	
				    // regex for image src
				    Pattern pattern = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
	    			// Only the first img tag with a quoted src is examined. Group 1 is the URL
	    			// without its quotes.
	    			Matcher matcher = pattern.matcher(html);
				    // inline the first image if it is cached
				    if (matcher.find()) {
				    	String imageUrl = matcher.group(1);
				        // bounds of the src value
				        int startIndexSrc = matcher.start(1);
				        int endIndexSrc = matcher.end(1);
				        
	                    // On Honeycomb and later, a src found in PopupAd.adImageMap is replaced
	                    // with a data URI built from the stored Base64 text.
	                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && PopupAd.adImageMap.containsKey(imageUrl)) {
	                    	String imageEncoded = PopupAd.adImageMap.get(imageUrl);
	                    	if (imageEncoded != "") {
		                        StringBuffer stringBuffer = new StringBuffer();
		                        // Only the characters between start(1) and end(1) are swapped, so
		                        // the quotes and other attributes stay intact. For example,
		                        // src="a.png" becomes src="data:image;base64,...".
		                        stringBuffer.append(html.substring(0, startIndexSrc) + "data:image;base64," + imageEncoded + html.substring(endIndexSrc, html.length()));
		                        html = stringBuffer.toString();
	                    	}
	                    }
				    }
	            	try {
	                	// The HTML is Base64-encoded for loadData so that characters like # and %
	                	// are not read as URL syntax. This load starts with a data:text/html URL,
	                	// which onPageStarted lets through.
	                	String base64 = android.util.Base64.encodeToString(html.getBytes("UTF-8"), android.util.Base64.DEFAULT);
	                	webview.loadData(base64, "text/html; charset=utf-8", "base64");
	                }catch (UnsupportedEncodingException e){
		        		webview.loadData(html, "text/html", "utf-8");
	                }


	            	
					if (isFullScreen>0) {
						
						
	                    
	                    //get screen width and height
						View content = findViewById(android.R.id.content);
			            // No layout pass has run during onCreate, so these values are usually 0
			            // and the display size below is used instead.
			            float deviceWidth = content.getMeasuredWidth();
			            float deviceHeight = content.getMeasuredHeight();
	
			            // not measured yet, use the display size
			            if (deviceWidth<1 || deviceHeight<1) {
			            	WindowManager w = getWindowManager();
			            	// Display.getSize exists from API 13. Older devices read
			            	// DisplayMetrics instead.
			            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
			            	    Point size = new Point();
			            	    w.getDefaultDisplay().getSize(size);
			            	    deviceWidth = size.x;
			            	    deviceHeight = size.y;
			            	    Log.d("ApSDK", "level 13+ got device width " +String.valueOf(deviceWidth) + "and height " + String.valueOf(deviceHeight));
			            	}else{
				            	Display d = w.getDefaultDisplay();
				            	DisplayMetrics metrics = new DisplayMetrics();
				            	d.getMetrics(metrics);
			            	    deviceWidth = metrics.widthPixels;
			            	    deviceHeight = metrics.heightPixels;
			            	    Log.d("ApSDK", "got device width " +String.valueOf(deviceWidth)+ "and height " + String.valueOf(deviceHeight));
			            	}
			            }
	                    webview.getLayoutParams().width = (int) deviceWidth;
	                    webview.getLayoutParams().height = (int) deviceHeight;
	                    
	                    
	            	} else {
	            		// Outside full screen the web view is exactly the ad's pixel size, which
	            		// fits inside the frame's 36 px margin.
	            		webview.getLayoutParams().width = (int) width;
	            		webview.getLayoutParams().height = (int) height;
	            	}
					
					
	                               
					relativeLayout.addView(webview);
					
					
	         
					ImageButton button = new ImageButton( this);
					button.setId( 259);
					button.setPadding( 0, 0, 0, 0);
					button.setScaleType( ImageView.ScaleType.CENTER);
					RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					
					// In full screen the button sits inside the web view's top-right corner.
					// Otherwise it sits right of and above the web view, pulled 30 px left and 15
					// px down so it overlaps the frame corner.
					if (isFullScreen>0) {
						btnParams.addRule(RelativeLayout.ALIGN_TOP, webview.getId());
						btnParams.addRule(RelativeLayout.ALIGN_RIGHT, webview.getId());
					} else {

						btnParams.addRule( RelativeLayout.RIGHT_OF, webview.getId());
						btnParams.addRule( RelativeLayout.ABOVE, webview.getId());
						btnParams.leftMargin = -30;
						btnParams.topMargin = 15;
						
					}
					
					
					button.setLayoutParams( btnParams);
					button.setBackgroundColor( Color.TRANSPARENT);
	
	
					
					BitmapDrawable closeBtnBitmap = Drawables.CLOSE_BUTTON_SMALL.decodeImage( this);
					
					// The close icon is enlarged by 1.4. The button box adds 50 px in each
					// dimension around the centered icon, making the touch area larger than the
					// image.
					Bitmap closeButtonResized = Bitmap.createScaledBitmap( closeBtnBitmap.getBitmap(), 
							(int) (closeBtnBitmap.getBitmap().getWidth() * 1.4), 
							(int) (closeBtnBitmap.getBitmap().getHeight() * 1.4),
							false);
					
					button.setImageDrawable( new BitmapDrawable( getResources(), closeButtonResized));
					button.getLayoutParams().height = closeButtonResized.getHeight() + 50;
					button.getLayoutParams().width = closeButtonResized.getWidth() + 50;
					
					
	
					// The button is added after the web view, so it is drawn on top and receives
					// touches where the two overlap.
					relativeLayout.addView( button);
					
					button.setOnClickListener( new View.OnClickListener() {
					    @Override
					    public void onClick( View view) {
					
					               	// Sent before finishPopup, so listeners receive
					               	// close_btn_clicked before will_disappear.
					               	MessageCenter.getInstance().sendMessage( new PopupAdMessage(MESSAGE_CLOSE_BTN_CLICKED));

							finishPopup();
						}
					});
					
	        
					// The win URL is requested once the layout is built, and sub4 reports the
					// Voxel state at that moment.
					WinURLPageTask wintask = new WinURLPageTask();
					wintask.execute(new String[] { winUrl + getSub4String()});          
	            
					webview.setWebViewClient(new WebViewClient(){
					
						@Override
						public void onPageStarted(WebView view, String url, Bitmap favicon) {
							super.onPageStarted(view, url, favicon);
		
							// The initial inline page is allowed to load. Any other page start
							// means the user followed a link in the ad and is handled as a click.
							if(url.indexOf("data:text/html") > -1) return;
		
							// Stopping the load keeps the target page from appearing inside the
							// popup.
							view.stopLoading();
							
							MessageCenter.getInstance().sendMessage( new PopupAdMessage(MESSAGE_AD_CLICKED));
		
							// Unlike the interstitial path, this needs only a campaign ID. All
							// views are removed, and the popup finishes and opens the click URL
							// only when the session ends, whatever the reason.
							if(voxelCampaignID > 0 && canRunVoxelAd())
							{
								Log.d(TAG,  "SDK flow VoxelSDK.createSessionDialog");
								Log.i(TAG, "start voxel flow");
				        		relativeLayout.removeAllViews();
				    	        VoxelAppDialog vid = VoxelSDK.createSessionDialog(PopupAdActivity.this, voxelCampaignID);
				        		vid.setStateListener(new VoxelAppDialog.StateListener() {
	
				    	        	@Override
				    	        	public void onSessionStarted() {
				    	        		Log.d(TAG,  "onSessionStarted");
				    	        	}
	
				    	        	@Override
				    	        	public boolean onSessionFinished(VoxelAppDialog.FinishReason reason, int frameCount) {
				    	        		Log.d(TAG,  "onSessionFinished");
				    	        		finishPopup();
			    	        			Intent newIntent = new Intent(getApplicationContext(), PopupAdActivity.class);
			    	        			newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				                        newIntent.putExtra("url", clickUrl + getSub4String());
				                        startActivity(newIntent);
				    	        		return true;
				    	        	}
				    	        });
				    	        vid.show();
							}
							else
							{
			    	        	// Without Voxel, the popup closes and the relaunched instance
			    	        	// handles clickUrl through its "url" path.
			    	        	finishPopup();	        				
			    	        	
			    	        	Intent newIntent = new Intent(getApplicationContext(), PopupAdActivity.class);
			    	        	newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    	        	newIntent.putExtra("url", clickUrl + getSub4String());
				                startActivity(newIntent);
							}
						}				
		
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							// Returning false leaves the load to the WebView, so onPageStarted
							// still fires for the new URL and performs the click handling.
							view.stopLoading();
							return false;
						}
					});
	        
					// Content is set only for the image ad. The Voxel interstitial branch leaves
					// the activity without its own layout.
					setContentView( relativeLayout);
	        	}
	        }
	        else
	        	finish();
        } else {
        	// Click mode hands the URL to AdClickAsyncTask and builds no views.
        	new AdClickAsyncTask(this).execute(adUrl);
        }
    }

    
    private boolean canRunVoxelAd() {
        // Test mode bypasses VoxelSDK.canDisplayAd. The result feeds both the display choice and
        // the sub4 value.
        return isTestMode ? true : VoxelSDK.canDisplayAd();
    }
    
    
    private void finishPopup() {
    	// Sets result code 3 for the caller and sends will_disappear before finishing.
    	// overridePendingTransition must follow finish to replace the exit animation with a fade.
    	setResult(3, new Intent());
    	MessageCenter.getInstance().sendMessage( new PopupAdMessage(MESSAGE_WILL_DISAPPEAR));
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
    
    /**
     * Maps the Configuration orientation and Surface rotation to an ActivityInfo orientation. For
     * example, portrait with ROTATION_180 on API 9 or later gives REVERSE_PORTRAIT. Below
     * Gingerbread only the plain constants are chosen.
     */
    private void lockOrientation() {
    	int new_orientation = orientation;
    	int default_landscape_rotation = Surface.ROTATION_90;
    	int default_portrait_rotation = Surface.ROTATION_270;
    	// On the device matched by these PRODUCT and MODEL strings, the normal rotations are
    	// swapped, so ROTATION_270 counts as upright landscape.
    	if( Build.PRODUCT.equals("Kindle Fire") && (Build.MODEL.equals("KFJWI") || Build.MODEL.equals("KFTT")) )
    	{
    		default_landscape_rotation = Surface.ROTATION_270;
    		default_portrait_rotation = Surface.ROTATION_90;
    	}
    	
    	// Orientation values other than portrait and landscape fall through, leaving
    	// new_orientation equal to the orientation value itself.
    	switch( orientation)
    	{
    	case Configuration.ORIENTATION_PORTRAIT:
    		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD || (rotation == Surface.ROTATION_0 || rotation == default_portrait_rotation))
    			new_orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    		else new_orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
    		break;
    	case Configuration.ORIENTATION_LANDSCAPE:
    		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD || (rotation == Surface.ROTATION_0 || rotation == default_landscape_rotation))
    			new_orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    		else new_orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
    		break;
    	}
    	setRequestedOrientation( new_orientation);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// WebView.onPause is called through reflection. Any reflection failure is printed and
    	// ignored, so pausing continues.
    	try {
    		if (webview != null) {
	          Class.forName("android.webkit.WebView")
	                .getMethod("onPause", (Class[]) null)
	                .invoke(webview, (Object[]) null);
    		}	

    	} catch (IllegalArgumentException e) {
    		e.printStackTrace();
    	} catch (IllegalAccessException e) {
    		e.printStackTrace();
    	} catch (InvocationTargetException e) {
    		e.printStackTrace();
    	} catch (NoSuchMethodException e) {
    		e.printStackTrace();
    	} catch (ClassNotFoundException e) {
    		e.printStackTrace();
    	}
    }
    @Override
    protected void onResume() {
    	Log.i(TAG, "onResume");
    	super.onResume();
    	// The web view paused in onPause runs again.
    	if (webview != null) {
    		// Skipped when the image ad UI was never built, as in click mode and the Voxel
    		// interstitial.
    		webview.onResume();
    	}
    }
    
    
    //returns sub4=0 without a voxel campaign
    //returns sub4=1 with a voxel campaign that cannot be shown
    //returns sub4=2 with a voxel campaign that can be shown, without interstitial
    //returns sub4=3 with a voxel campaign that can be shown, with interstitial
    private String getSub4String() {
    	
	    // Cases are tested from most to least specific, so each state gets exactly one value. For
	    // example, campaign 5 that can show with interstitial 0 gives &sub4=2.
	    int sub4 = 0;
	    
    	boolean canShowVoxel = canRunVoxelAd();
    	
        if(voxelCampaignID > 0 && canShowVoxel && voxelInterstitialEnabled > 0) {
        	sub4 = 3;
        } else if(voxelCampaignID > 0 && canShowVoxel) {
        	sub4 = 2;
        } else if(voxelCampaignID > 0) {
        	sub4 = 1;
        }
        
        // Starts with & because it is appended to win and click URLs that are expected to already
        // have a query string.
        return "&sub4=" + Integer.toString(sub4);
    }
    
    

    
    
    /**
     * Carries only a message string; getObject always returns null.
     */
    public static class PopupAdMessage implements MessageCenter.IMessage
    {
        public String mMessage;

        public PopupAdMessage( String message)
        {
            mMessage = message;
        }

        @Override
        public String getMessage()
        {
            return mMessage;
        }

        @Override
        public Object getObject()
        {
            return null;
        }
    }

    
    
    /**
     * Sends a GET to each non-empty URL and only logs the response body. Errors are logged and
     * swallowed, and the result is the body of the last successful request, or "" if none
     * succeeded.
     */
    private class WinURLPageTask extends AsyncTask<String, Void, String> {
        private static final String TAG = "WinURLPageTask";

        @Override
        protected String doInBackground(String... urls) {
            String content = "";
            for (String url : urls) {
                if (url!=null && !url.equals("")) {
                    // A new client is created for each URL.
                    DefaultHttpClient client = new DefaultHttpClient();
                    try {
                        HttpGet httpGet = new HttpGet(url);
                    	HttpResponse response = client.execute(httpGet);
                    	HttpEntity entity = response.getEntity();
                        content = EntityUtils.toString(entity);
                        Log.i(TAG,  "win url RESPONSE: " + content);
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                        Log.i(TAG, "win url EXCEPTION: " + e.getMessage());
                    } catch (IOException e) {
                    	e.printStackTrace();
                    	Log.i(TAG, "win url EXCEPTION: " + e.getMessage());
                    } catch (Exception e) {
                    	e.printStackTrace();
                    	Log.i(TAG, "win url EXCEPTION: " + e.getMessage());
                    }
                }
            }
            return content;
        }

        @Override
        protected void onPostExecute(String result) {
            // The result is only logged; nothing else reads it.
            Log.i(TAG, "Win_url sent result: " + result);
        }
    }
}
