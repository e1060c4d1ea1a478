/*
 * Shows a popup ad built from HTML passed in the launching Intent. If the Intent carries a "url"
 * extra, the URL goes to AdClickAsyncTask and no layout is built. For HTML ads, onCreate reads the
 * extras and parses the external arguments JSON for a Voxel campaign id and interstitial flag. It
 * then either hands display to VoxelSDK.displayInterstitial, or builds a dimmed RelativeLayout
 * holding an optional frame image, a WebView with the ad and a close button. Outcomes reach the
 * MessageCenter instance for controllerId as PopupAdMessage strings, and the win URL is requested
 * once the ad is shown. A navigation inside the WebView counts as a click and relaunches this
 * activity with the click URL plus a sub4 state parameter.
 */
package com.tordetec.appsponsorsdk;

import android.annotation.SuppressLint;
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tordetec.appsponsorsdk.resource.Drawables;
import android.util.Base64;
import com.belriza.sdk.VoxelSDK;
import com.belriza.sdk.ad.CampaignBasicInfo;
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
 * Each instance serves one launch. The fields below are filled from the Intent extras in onCreate
 * and read later by the Voxel listeners, the WebView client, the back handler and finish.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PopupAdActivity extends Activity {

    private static final String TAG = "PopupAdActivity";

    /**
     * Replaced by the "orientation" extra, which defaults to the current configuration. It drives
     * the orientation request in onCreate, lockOrientation and onConfigurationChanged.
     */
    private int orientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * A Surface.ROTATION_* value from the extras, read only by lockOrientation.
     */
    private int rotation = 0;

    private boolean forceRotate = false;

    /**
     * Ad size in dp used when the width or height extra is missing; onCreate converts it to
     * pixels.
     */
    private static final int DEFAULT_WIDTH = 300;
    private static final int DEFAULT_HEIGHT = 300;

    /**
     * Set only from the "url" extra. The click paths put clickUrl plus the sub4 suffix there when
     * they relaunch this activity.
     */
    private String adUrl = "";
    private String winUrl = "";
    private String external_args = "";
    private String clickUrl = "";
    /**
     * Base64 image data for a custom frame; empty or null means the built-in frame drawable is
     * used.
     */
    private String frameEncoded = "";
    /**
     * Both Voxel values come from the external_args JSON and stay 0 when a key is missing or the
     * JSON does not parse.
     */
    private int voxelCampaignID = 0;
    private int voxelInterstitialEnabled = 0;

    /**
     * 0 selects the framed layout sized to the ad; any positive value sizes the WebView to the
     * content area, with no frame and the close button inside the ad.
     */
    private int isFullScreen = 0;

	private boolean isTestMode = false;

    private boolean isRewardedAd = false;

    /**
     * Set by the first onAdClosed of the Voxel interstitial so the close message and finishPopup
     * run at most once.
     */
    private boolean adClosedCalled = false;

	/**
	 * Selects the MessageCenter instance that every message from this activity is sent to.
	 */
	private int controllerId = 0;

    /**
     * Orientation from before onCreate requested a different one; finish restores it only when
     * needToResetOrientation was set.
     */
    private int originalOrientation;
    private boolean needToResetOrientation;
    /**
     * Message strings sent through MessageCenter; the receivers tell events apart by comparing
     * these values.
     */
    public static final String MESSAGE_AD_CLICKED = "ad_clicked";
    public static final String MESSAGE_CLOSE_BTN_CLICKED = "close_btn_clicked";
    public static final String MESSAGE_WILL_DISAPPEAR = "will_disappear";

    public static final String MESSAGE_VOXEL_END = "voxel_end";
    public static final String MESSAGE_VOXEL_END_REWARD = "voxel_end_reward";

    /**
     * Stays null on the click path and the Voxel interstitial path, which is why onPause and
     * onResume check it.
     */
    private WebView webview;
    private RelativeLayout relativeLayout;
    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Window features must be requested before setContentView, which runs at the end of the
        // layout path.
        requestWindowFeature(Window.FEATURE_NO_TITLE);


        Bundle bundle = getIntent().getExtras();

        if (bundle.getString("url") != null) {
            this.adUrl = bundle.getString("url");
        }



        // A relaunch for a click carries the url extra. That URL goes to AdClickAsyncTask, and the
        // activity builds no layout of its own.
        if (adUrl != "") {
            new AdClickAsyncTask(this).execute(adUrl);

        } else {
            String source = null;

            Intent intent = getIntent();

            // Width and height are in dp here; pixel values are derived later through the display
            // metrics.
            float width = DEFAULT_WIDTH;
            float height = DEFAULT_HEIGHT;


            if (intent != null) {

                source = intent.getStringExtra("html");
                Log.d(TAG, "SDK actitivy html content " + source);
                width = intent.getIntExtra("width", DEFAULT_WIDTH);
                height = intent.getIntExtra("height", DEFAULT_HEIGHT);

                // Without the extra, the orientation the device is in right now is kept, so no
                // orientation change is requested.
                orientation = intent.getIntExtra("orientation",
                        getResources().getConfiguration().orientation);
                rotation = intent.getIntExtra("rotation",0);


                forceRotate = intent.getBooleanExtra("force_rotate",false);
				isTestMode = intent.getBooleanExtra("is_test",false);
                // May be null when the extra is absent; each use checks for null or empty before
                // appending sub4.
                winUrl =  intent.getStringExtra("win_url");

                frameEncoded = intent.getStringExtra("custom_frame");

                external_args = intent.getStringExtra("external_args");

                clickUrl = intent.getStringExtra("click_url");

                isFullScreen = intent.getIntExtra("is_full_screen",0);

                isRewardedAd = intent.getBooleanExtra("is_rewarded_ad",false);

				controllerId = intent.getIntExtra("controller_id",0);

            }

            // optInt returns 0 for a missing key, so a JSON without Voxel keys leaves the Voxel
            // path off.
            try {
                if(external_args != "")
                {
                    JSONObject externalArgsJSON = new JSONObject(external_args);
                    voxelCampaignID = externalArgsJSON.optInt("VXLClientConnectionOptionCampaignId",0);
                    voxelInterstitialEnabled  = externalArgsJSON.optInt("VXLInterstitialEnabled",0);
                }
            }
            catch (JSONException e) {
                // malformed arguments: keep the defaults
            }

            // An ad without HTML closes at once through finish rather than finishPopup, so no
            // disappear message and no result code 3 are sent.
            if (source == null || source.trim().length() == 0) {
                finish();
                return;
            }

            // The full Voxel interstitial replaces the HTML popup only when the campaign id and
            // the interstitial flag are both positive and canRunVoxelAd allows it.
            if(voxelCampaignID > 0 && voxelInterstitialEnabled > 0 && canRunVoxelAd())
            {
                Log.d(TAG, "SDK flow VoxelSDK.displayInterstitial");

                boolean res = VoxelSDK.displayInterstitial(PopupAdActivity.this,
                        voxelCampaignID,
                        new VoxelAppDialog.AdListener() {
                            public void onAdDisplayed(CampaignBasicInfo campaignInfo) {
                                // WinURLPageTask skips an empty string, so a null or empty winUrl
                                // sends nothing. Otherwise, with winUrl "...?id=1" and sub4 state
                                // 3, it requests "...?id=1&sub4=3".
                                new WinURLPageTask().execute(winUrl == null || winUrl.equals("") ? "" : winUrl + getSub4String());
                            }

                            public void onAdClosed(CampaignBasicInfo campaignInfo) {
                                // The close message and finishPopup must not run twice if the
                                // listener reports the close more than once.
                                if(!adClosedCalled)
                                {
                                    adClosedCalled = true;
                                    MessageCenter.getInstance(controllerId).sendMessage(new PopupAdMessage(MESSAGE_CLOSE_BTN_CLICKED));
                                    finishPopup();
                                }
                            }

                            // An install request is reported as a click and relaunches this
                            // activity with the click URL. Returning true reports the request to
                            // VoxelSDK as handled.
                            public boolean onInstallRequested(CampaignBasicInfo campaignInfo) {
                                MessageCenter.getInstance(controllerId).sendMessage(new PopupAdMessage(PopupAdActivity.MESSAGE_AD_CLICKED));
                                Intent intent = new Intent(getApplicationContext(), PopupAdActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("url", clickUrl + getSub4String());

                                startActivity(intent);
                                return true;
                            }

                            public void onDisplayFailed(CampaignBasicInfo campaignInfo) {
                                finishPopup();
                            }

                            public void onSessionStarted(CampaignBasicInfo campaignInfo) {
                            }

                            // Reports the end of the session whatever the finish reason; the
                            // reward message below additionally needs the timer to have finished.
                            public void onSessionFinished(CampaignBasicInfo campaignInfo, VoxelAppDialog.FinishReason reason, long elapsedTime) {
                                Log.d(TAG,"onSessionFinished");
                                MessageCenter.getInstance(controllerId).sendMessage(new PopupAdMessage(PopupAdActivity.MESSAGE_VOXEL_END));
                            }

                            public void onTimerElapsed(CampaignBasicInfo campaignInfo, long timeRemaining, long totalPlayableDuration) {
                            }

                            public void onPostrollDisplayed(CampaignBasicInfo campaignInfo, VoxelAppDialog.FinishReason reason, long elapsedTime) {
                                // The reward goes out only for rewarded ads whose session ended
                                // with TIMER_FINISHED, so closing early earns nothing.
                                if(isRewardedAd && reason == VoxelAppDialog.FinishReason.TIMER_FINISHED)
                                    MessageCenter.getInstance(controllerId).sendMessage(new PopupAdMessage(PopupAdActivity.MESSAGE_VOXEL_END_REWARD));
                            }

                        });

                // When displayInterstitial returns false, nothing is shown, so the popup closes
                // right away instead of staying as an empty window.
                if(!res)
                    finishPopup();
			}
			else {

				// The requested orientation applies only when it differs from the current one, and
				// finish undoes it through needToResetOrientation.
				originalOrientation = getResources().getConfiguration().orientation;
				if (originalOrientation != orientation) {
					needToResetOrientation = true;
					if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					} else {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
				}
				// Runs after the plain request above and overrides it with a rotation-aware
				// orientation, which may be reverse portrait or reverse landscape.
				if (forceRotate) {
					lockOrientation();
				}

                // Converts dp to pixels: a width of 300 dp at density 2.0 gives 600 px.
                float scaledWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, this.getResources().getDisplayMetrics());
                float scaledHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, this.getResources().getDisplayMetrics());
                
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
                }
                relativeLayout = new RelativeLayout(this);
                relativeLayout.setPadding(0, 0, 0, 0);
                relativeLayout.setLayoutParams(new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));

                RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // The ids 256 to 259 give each child a distinct id so RelativeLayout rules can
                // refer to the WebView and frame.
                View dimmer = new View(this);
                dimmer.setId(256);
                dimmer.setBackgroundColor(Color.DKGRAY);
                dimmer.setLayoutParams(rparams);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                {
                    dimmer.setAlpha(0.8f);
                }
                else
                {
                    // Before Honeycomb there is no setAlpha. A 3 ms animation from 1 to 0.8 with
                    // fillAfter keeps the dimmer at 0.8 alpha once it ends.
                    AlphaAnimation alphaUp = new AlphaAnimation(1, 0.8f);

                    alphaUp.setDuration(3);
                    alphaUp.setFillAfter(true);
                    dimmer.startAnimation(alphaUp);
                }
                relativeLayout.addView(dimmer);


                // Created even in full-screen mode, where it is never added, because the WebView's
                // centering rule passes its id.
                ImageView adFrame = new ImageView(this);
                adFrame.setId(257);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                adFrame.setLayoutParams(params);
                // MAX_SMALL_SIZE is 390 dp, which at density 2.0 is 780 px.
                int maxSmallSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        MAX_SMALL_SIZE, this.getResources().getDisplayMetrics());

                // The larger side decides the frame size: 300x300 dp at density 2.0 gives 600 px,
                // which is not above 780, so the small frame is used. Equal sides count as
                // portrait.
                boolean isLargeFrame =  (int) Math.max(scaledWidth,scaledHeight) > maxSmallSize;
                boolean isLandscape = scaledWidth > scaledHeight;

                if(isFullScreen == 0)
                {
                    BitmapDrawable drawable;
                    int w = 0;
                    int h = 0;
                    // Each branch picks a built-in drawable and a reference size w and h. The
                    // custom frame below is scaled against that reference size.
                    if(isLargeFrame)
                    {
                        if(isLandscape )
                        {
                            drawable = Drawables.FRAME_LANDSCAPE.decodeImage(this);
                            w = 750;
                            h = 560;
                        }
                        else
                        {
                            drawable = Drawables.FRAME_PORTRAIT.decodeImage(this);
                            w = 560;
                            h = 750;
                        }
                    }
                    else
                    {
                        if(isLandscape )
                        {
                            drawable = Drawables.FRAME_SMALL_LANDSCAPE.decodeImage(this);
                            w = 390;
                            h = 200;
                        }
                        else
                        {
                            drawable = Drawables.FRAME_SMALL_PORTRAIT.decodeImage(this);
                            w = 240;
                            h = 350;
                        }
                    }


                    // The extra holds the custom frame's image data as PopupAd cached it; when it is
                    // empty the built-in drawable is used.
                    if(frameEncoded != null && frameEncoded.length() > 0)
                    {
                        // Flag 0 is Base64.DEFAULT.
                        byte[] byteArray = Base64.decode(frameEncoded, 0);
                        Bitmap image = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

                        BitmapDrawable backgroundDrawable = new BitmapDrawable(getResources(),image);
                        Bitmap srcbmp;

                        // A custom image whose pixel size equals the ad size in dp is scaled by
                        // density alone. Any other image is first scaled by ad size over the
                        // reference size, then by density. For example, with a 300x400 dp portrait
                        // ad, small frame reference 240x350, a 480x700 image and density 2.0, the
                        // first scale gives 600x800 and the second gives 1200x1600.
                        if(width == backgroundDrawable.getBitmap().getWidth() && height == backgroundDrawable.getBitmap().getHeight())
                        {

                            srcbmp = Bitmap.createScaledBitmap(backgroundDrawable.getBitmap(),
                                    (int)Math.floor(backgroundDrawable.getBitmap().getWidth() * (scaledWidth / width)),
                                    (int)Math.floor(backgroundDrawable.getBitmap().getHeight() * (scaledHeight / height)),
                                    false);

                        }
                        else
                        {
                            srcbmp = Bitmap.createScaledBitmap(backgroundDrawable.getBitmap(),
                                    (int)Math.floor((width / (float) w) * backgroundDrawable.getBitmap().getWidth()) ,
                                    (int)Math.floor((height / (float) h) * backgroundDrawable.getBitmap().getHeight()) ,
                                    false);

                            srcbmp = Bitmap.createScaledBitmap(srcbmp,
                                    (int)Math.floor(srcbmp.getWidth() * (scaledWidth / width)),
                                    (int)Math.floor(srcbmp.getHeight() * (scaledHeight / height)),
                                    false);
                        }

                        BitmapDrawable finalDrawable = new BitmapDrawable(getResources(), srcbmp);
                        adFrame.setImageDrawable(finalDrawable);
                        // The view is sized to the final bitmap and CENTER draws it unscaled, so
                        // the bitmap's own pixels define the frame.
                        adFrame.getLayoutParams().width = srcbmp.getWidth();
                        adFrame.getLayoutParams().height =srcbmp.getHeight();
                        adFrame.setScaleType(ImageView.ScaleType.CENTER);
                    }
                    else
                    {
                        // The built-in drawable is stretched to the view, which is the ad size in
                        // pixels plus 36 px each way.
                        adFrame.setImageDrawable(drawable);
                        // leave room for the frame border around the ad
                        adFrame.getLayoutParams().width = (int)(36 + scaledWidth);
                        adFrame.getLayoutParams().height =(int)(36 + scaledHeight);
                    }

                    adFrame.setPadding(0, 0, 0, 0);
                    adFrame.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

                    relativeLayout.addView(adFrame);
                    adFrame.setVisibility(View.VISIBLE);
                }

                // Init WebView
                webview = new WebView(this);
                webview.setId(258);
                webview.setScrollContainer(false);
                RelativeLayout.LayoutParams rLparams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // For a rule like CENTER_IN_PARENT that takes no anchor, any non-zero value turns
                // it on, so the frame id just enables centering.
                rLparams.addRule(RelativeLayout.CENTER_IN_PARENT, adFrame.getId());
                webview.setLayoutParams(rLparams);

                webview.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Swallow move events so the ad content cannot be scrolled.
                        if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            return true;
                        }
                        return false;
                    }
                });
                WebSettings webSettings = webview.getSettings();
                // The plugin API differs by level: setPluginsEnabled before Froyo, setPluginState
                // from Froyo on.
                webSettings.setJavaScriptEnabled(true);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                    webSettings.setPluginsEnabled(true);
                } else {
                    webSettings.setPluginState(WebSettings.PluginState.ON);
                }


                webview.setHorizontalScrollBarEnabled(false);
                webview.setVerticalScrollBarEnabled(false);

                // Only the first img tag is matched. On Honeycomb and later, if PopupAd.adImageMap
                // holds a non-empty entry for its src, the src is replaced by a data URI. For
                // example, <img src="a.png"> becomes <img src="data:image;base64,..."> with the
                // stored data.
                final Pattern pattern = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
                final Matcher matcher = pattern.matcher(source);
                if (matcher.find()) {
                    String imageName = matcher.group(1);
                    int contentStart = matcher.start(1);
                    int contentEnd = matcher.end(1);

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        if(PopupAd.adImageMap.containsKey(imageName)) {
                            String adImage = PopupAd.adImageMap.get(imageName);
                            if (adImage != "") {
                                source = new StringBuffer().append(source.substring(0, contentStart))
                                        .append("data:image;base64,")
                                        .append(adImage)
                                        .append(source.substring(contentEnd, source.length())).toString();
                            }
                        }

                    }
                }


                try {
                    // Passing Base64 with the "base64" encoding makes WebView use the markup bytes
                    // unchanged instead of reading it as URL-encoded text. The page then starts as
                    // a data:text/html URL, which onPageStarted relies on to ignore the first
                    // load.
                    String base64 = android.util.Base64.encodeToString(source.getBytes("UTF-8"), android.util.Base64.DEFAULT);
                    webview.loadData(base64, "text/html; charset=utf-8", "base64");
                }
                catch (UnsupportedEncodingException e ) {
                    webview.loadData(source, "text/html", "utf-8");
                }


                // In onCreate the content view has not been laid out yet, so its measured size is
                // normally below 1 and the display size is used instead.
                if(isFullScreen > 0)
                {
                    View c = findViewById(android.R.id.content);

                    float contentWidth = c.getMeasuredWidth();
                    float contentHeight = c.getMeasuredHeight();

                    if(contentWidth < 1 || contentHeight < 1 )
                    {
                        WindowManager wm =  getWindowManager();

                        // Display.getSize exists from API 13 on; earlier levels read the same
                        // pixel size from DisplayMetrics.
                        if (android.os.Build.VERSION.SDK_INT < 13) {
                            Display display = wm.getDefaultDisplay();
                            DisplayMetrics metrics = new DisplayMetrics();
                            display.getMetrics(metrics);
                            contentWidth = metrics.widthPixels;
                            contentHeight = metrics.heightPixels;
                            Log.d("ApSDK", "got device width " + String.valueOf(contentWidth) + "and height " + String.valueOf(contentHeight));
                        }
                        else {
                            Display display = wm.getDefaultDisplay();
                            Point size = new Point();
                            display.getSize(size);
                            contentWidth = size.x;
                            contentHeight = size.y;
                            Log.d("ApSDK", "level 13+ got device width " + String.valueOf(contentWidth) + "and height " + String.valueOf(contentHeight));
                        }
                    }
                    webview.getLayoutParams().width = (int)contentWidth;
                    webview.getLayoutParams().height = (int)contentHeight;
                }
                else
                {
                    // Framed mode shows the ad at exactly its size in pixels, so the page lays out
                    // against the dp size it was built for.
                    webview.getLayoutParams().width = (int)scaledWidth;
                    webview.getLayoutParams().height = (int)scaledHeight;
                }




                relativeLayout.addView(webview);


                ImageButton imageButton = new ImageButton(this);
                imageButton.setId(259);
                imageButton.setPadding(0, 0,0,0);
                imageButton.setScaleType(ImageView.ScaleType.CENTER);

                RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // In full-screen mode the button sits on the ad's top-right corner. In framed mode
                // it sits above and to the right of the ad, pulled back 30 px left and pushed 15
                // px down so it lands on the frame.
                if(isFullScreen > 0)
                {
                    closeButtonParams.addRule(RelativeLayout.ALIGN_TOP, webview.getId());
                    closeButtonParams.addRule(RelativeLayout.ALIGN_RIGHT, webview.getId());
                }
                else
                {
                    closeButtonParams.addRule(RelativeLayout.RIGHT_OF, webview.getId());
                    closeButtonParams.addRule(RelativeLayout.ABOVE, webview.getId());

                    closeButtonParams.leftMargin = -30;
                    closeButtonParams.topMargin = 15;
                }
                imageButton.setLayoutParams(closeButtonParams);
                imageButton.setBackgroundColor(Color.TRANSPARENT);

                BitmapDrawable crossdrawable = Drawables.CLOSE_BUTTON_SMALL.decodeImage(this);

                // The close icon is enlarged by 1.4, so 20 px becomes 28 px. Adding 50 px to the
                // button gives a 78 px touch area around it.
                Bitmap srcbmp = Bitmap.createScaledBitmap(
                        crossdrawable.getBitmap(),
                        (int)(crossdrawable.getBitmap().getWidth() * 1.4),
                        (int)(crossdrawable.getBitmap().getHeight() * 1.4),
                        false);
                BitmapDrawable finalDrawable = new BitmapDrawable(getResources(), srcbmp);
                imageButton.setImageDrawable(finalDrawable);
                imageButton.getLayoutParams().height = srcbmp.getHeight() + 50;
                imageButton.getLayoutParams().width = srcbmp.getWidth() + 50;

                relativeLayout.addView(imageButton);

                imageButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
						// A button close sends the close message before finishPopup adds the
						// disappear message.
						MessageCenter.getInstance(controllerId).sendMessage(new PopupAdMessage(MESSAGE_CLOSE_BTN_CLICKED));
                        finishPopup();
                    }
                });

				// On this path the win URL is requested as soon as the layout is built, not after
				// the page has finished loading.
				new WinURLPageTask().execute(winUrl == null || winUrl.equals("") ? "" : winUrl + getSub4String());

                webview.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);

                        // The first load of the ad HTML is the data URL and is let through. Any
                        // other page start is a tap on the ad, so loading stops before the WebView
                        // leaves the ad.
                        if (url.indexOf("data:text/html") > -1)
                            return;

                        view.stopLoading();

						MessageCenter.getInstance(controllerId).sendMessage(new PopupAdMessage(MESSAGE_AD_CLICKED));

                        // The interstitial flag is not needed here: a runnable campaign alone
                        // replaces the popup with the Voxel interstitial, after its views are
                        // removed.
                        if(voxelCampaignID > 0 && canRunVoxelAd())
                        {
                            Log.d(TAG, "SDK flow VoxelSDK.createSessionDialog");
                            Log.i(TAG, "start voxel flow");

                            relativeLayout.removeAllViews();

                            // Unlike the first listener, this one sends no messages of its own;
                            // closing and failure reach MessageCenter only through finishPopup.
                            VoxelSDK.displayInterstitial(PopupAdActivity.this, voxelCampaignID, new VoxelAppDialog.AdListener() {
                                public void onAdDisplayed(CampaignBasicInfo campaignInfo) {}
                                public void onAdClosed(CampaignBasicInfo campaignInfo) {
                                    finishPopup();
                                }

                                public boolean onInstallRequested(CampaignBasicInfo campaignInfo) {
                                    Intent intent = new Intent(getApplicationContext(), PopupAdActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("url", clickUrl + getSub4String());
                                    startActivity(intent);
                                    return true;
                                }

                                public void onDisplayFailed(CampaignBasicInfo campaignInfo) {
                                    finishPopup();
                                }

                                public void onSessionStarted(CampaignBasicInfo campaignInfo) {}

                                public void onSessionFinished(CampaignBasicInfo campaignInfo, VoxelAppDialog.FinishReason reason, long elapsedTime) {
                                    Log.d(TAG,"onSessionFinished");
                                }

                                public void onTimerElapsed(CampaignBasicInfo campaignInfo, long timeRemaining, long totalPlayableDuration) {}

                                public void onPostrollDisplayed(CampaignBasicInfo campaignInfo, VoxelAppDialog.FinishReason reason, long elapsedTime) {}

                            });
                        }
                        else
                        {
                            // Without Voxel, the popup closes and a new instance opens for the
                            // click URL. That instance takes the url path in onCreate.
                            finishPopup();
                            Intent intent = new Intent(getApplicationContext(), PopupAdActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("url", clickUrl + getSub4String());

                            startActivity(intent);
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.stopLoading();
                        return false;
                    }
                });

                setContentView(relativeLayout);
            }
        }
    }

    /**
     * Test mode skips the campaign check, so the Voxel paths run whenever a campaign id is set.
     */
    private boolean canRunVoxelAd(){
        return isTestMode ? true :  VoxelSDK.canRunCampaign(voxelCampaignID) ;
    }

    /**
     * Sets result code 3 and sends the disappear message. finish then restores any changed
     * orientation, and the fade transition replaces the default animation.
     */
    private void finishPopup(){
        setResult(3, new Intent());
        MessageCenter.getInstance(controllerId).sendMessage(new PopupAdMessage(MESSAGE_WILL_DISAPPEAR));
        this.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * In dp; onCreate converts it to pixels before comparing with the ad's larger side.
     */
    private static final int MAX_SMALL_SIZE = 390;


    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (this.webview != null) {
                // WebView.onPause is invoked by reflection, and any failure to find or call it is
                // only printed.
                Class.forName("android.webkit.WebView")
                        .getMethod("onPause").invoke(this.webview);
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
        if (this.webview != null) {
            this.webview.onResume();
        }

    }

    @Override
    public void onBackPressed() {
        // When the Voxel interstitial was shown instead of the popup, its listener sends the close
        // message, so back does not send a second one.
        if(voxelCampaignID == 0 || voxelInterstitialEnabled == 0 || !canRunVoxelAd())
		    MessageCenter.getInstance(controllerId).sendMessage(new PopupAdMessage(MESSAGE_CLOSE_BTN_CLICKED));
        // The disappear message is sent on every back press. The default back handling then
        // finishes the activity through the overridden finish.
        MessageCenter.getInstance(controllerId).sendMessage(new PopupAdMessage(MESSAGE_WILL_DISAPPEAR));
		super.onBackPressed();
    }

    /**
     * Encodes how far Voxel is available as a URL suffix. With campaign 5, a runnable campaign and
     * the interstitial on it gives "&sub4=3". The same without the interstitial gives "&sub4=2", a
     * campaign that cannot run gives "&sub4=1", and no campaign gives "&sub4=0".
     */
    private String getSub4String()
    {
        int state = 0;
        boolean canRunVoxel = canRunVoxelAd();
        if (voxelCampaignID > 0 && canRunVoxel && voxelInterstitialEnabled > 0)
            state = 3; //VOXEL_FULL_INTERSTITIAL
        else if (voxelCampaignID > 0  && canRunVoxel)
            state = 2; //VOXEL_INTERSTITIAL
        else if (voxelCampaignID > 0 )
            state = 1; //VOXEL_AVAILIABLE
        return "&sub4=" + Integer.toString(state);

    }

    private void lockOrientation() {

        int portraitRotation = Surface.ROTATION_270;
        int currentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        int landscapeRotation;

        // these Kindle Fire models use swapped rotation values
        if(Build.PRODUCT.equals("Kindle Fire") && (Build.MODEL.equals("KFJWI") || Build.MODEL.equals("KFTT"))){
            landscapeRotation = Surface.ROTATION_270;
            portraitRotation = Surface.ROTATION_90;
        } else {
            landscapeRotation = Surface.ROTATION_90;
        }

        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                // Portrait turns into reverse portrait only from Gingerbread on, and only when the
                // rotation is neither 0 nor the device's portrait rotation; 0 and that rotation
                // stay portrait.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
                        && rotation != Surface.ROTATION_0 && rotation != portraitRotation)
                    currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;

            case Configuration.ORIENTATION_LANDSCAPE:
                // For example, on most devices a landscape rotation of 0 or 90 keeps normal
                // landscape and 270 gives reverse landscape; before Gingerbread there is no
                // reverse value.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
                    currentOrientation = (rotation == Surface.ROTATION_0 || rotation == landscapeRotation) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                else
                    currentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;

            default:
                // Any other configuration value is passed straight through as the requested
                // orientation.
                currentOrientation = orientation;
                break;
        }
        setRequestedOrientation(currentOrientation);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Re-requests the ad's orientation after each configuration change so the popup stays in
        // the orientation it was laid out for.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // VoxelSDK is told about start and stop on every launch, whichever path onCreate took.
        VoxelSDK.onStart(this);
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        VoxelSDK.onStop(this);
    }

    /**
     * Message carrying one of the MESSAGE_ strings; it carries no object, so getObject always
     * returns null.
     */
    public static class PopupAdMessage implements MessageCenter.IMessage {
        public String mMessage;

        public PopupAdMessage(String message) {
            this.mMessage = message;
        }

        @Override
        public String getMessage() {
            return mMessage;
        }

        @Override
        public Object getObject() {
            return null;
        }
    }

	@Override
	public void finish() {
		// Restores the orientation from before onCreate. Every closing path passes through here,
		// including back and finishPopup.
		if (needToResetOrientation) {
			setRequestedOrientation(originalOrientation == Configuration.ORIENTATION_LANDSCAPE
					? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.finish();
	}

	/**
	 * Sends a GET to each non-empty URL with a new client per URL and logs the body. It returns
	 * the last body read, or an empty string when every request was skipped or failed.
	 */
	private class WinURLPageTask extends AsyncTask<String, Void, String> {
		private static final String TAG = "WinURLPageTask";

		@Override
		protected String doInBackground(String... urls) {
			String responseStr = "";
			for (String currentUrl : urls) {
				if (currentUrl == null || currentUrl.equals(""))
					continue;

				DefaultHttpClient httpClient = new DefaultHttpClient();

				// Failures are logged and swallowed, so the ad keeps showing when the win URL
				// cannot be reached.
				try {
					HttpGet pageget = new HttpGet(currentUrl);
					HttpResponse responseGet = httpClient.execute(pageget);
					HttpEntity resEntity = responseGet.getEntity();
					responseStr = EntityUtils.toString(resEntity);

					Log.i(TAG, "win url RESPONSE: " + responseStr);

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
				// Runs after the catch blocks, so the client's connections are shut down whether
				// or not the request succeeded.
				httpClient.getConnectionManager().shutdown();
			}

			return responseStr;
		}

		@Override
		protected void onPostExecute(String result) {
			Log.i(TAG, "Win_url sent " + "result: " + result);
		}
	}


}
