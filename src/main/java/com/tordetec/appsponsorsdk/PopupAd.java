/*
 * Loads one interstitial ad at a time from the ad server and shows it in an HTML or video
 * activity, reporting progress through PopupAdListener and IVideoAdListener. The constructor turns
 * its settings into request parameters, registers message receivers under a fresh controller id
 * and starts a latency check that re-runs every ten minutes. load() moves the state from Created
 * to Loading and runs makeRequest on an AsyncTask, which stores the JSON response in
 * cachedResponse, caches its images in the static adImageMap and, for video ads, waits for
 * VideoCacheHelper before reporting the ad as cached. presentAd() calls displayAd only in the
 * Loaded state; displayAd builds the page and intent, starts the activity and hands the response
 * over. Messages from the activities return the state to Created so the next load can run. The
 * context must be an Activity, and release() stops the periodic checks.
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
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.webkit.URLUtil;

import com.tordetec.appsponsorsdk.utils.IOUtils;
import com.tordetec.appsponsorsdk.video.VideoAdActivity;
import com.tordetec.appsponsorsdk.video.VideoCacheHelper;
import com.belriza.sdk.VoxelSDK;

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

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the video cache listener so a video ad counts as ready only after its media file has
 * been cached.
 */
public class PopupAd implements VideoCacheHelper.IVideoCacheHelperListener {
	
	// Request code used when the ad activity is started for result.
	public static final int AD_WILL_DISAPPEAR_CODE = 10000;
	private static final String TAG = "PopupAd";
	private static final int DEFAULT_WIDTH = 200;
	private static final int DEFAULT_HEIGHT = 200;
	/**
	 * Maps an image URL to its encoded image text; shared by all instances and replaced with an
	 * empty map each time a PopupAd is constructed.
	 */
	public static Map<String, String> adImageMap;
	/**
	 * Milliseconds; each displayed ad's vast_max_latency overwrites it, and the value carries over
	 * to later ads and instances that lack the key.
	 */
	private static int vastMaxNetworkLatency = 500;
	/**
	 * In debug builds, forces the next displayed ad into VideoAdActivity once, then clears itself.
	 */
	public static boolean sPlayVideoAd = false;
	
	// Next allocated first available id for {@code baseControllerId}
	private static int baseControllerId = 0;
	
	/**
	 * Get a unique controller id.
	 * @return id {@code int} Return incremented ids
	 */
	private static int getID(){
		// Post-increment returns the old value, so the first PopupAd gets id 0 and the next gets
		// 1.
		return baseControllerId++;
	}
	
    /**
     * When called from makeRequest, didCacheInterstitial and popoverDidFailToLoadWithError run on
     * the AdRequestTask worker thread. Only the reused-cached-response path posts to mHandler.
     */
    public interface PopupAdListener {
        public enum DisappearReason {
        	UserClicked,
            UserClosed,
            Error
        }

        public void willAppear();
        public void willDisappear(DisappearReason reason);
        public void popoverDidFailToLoadWithError(Exception e);
        public void didCacheInterstitial();
        
        public void onRewardedAdFinished();
    }
    
    /**
     * Lifecycle: Created, then Loading (load), then Loaded (response received, or video file
     * cached), then Displayed (displayAd), then back to Created on failure or on a disappear
     * message.
     */
    public enum AdState {
    	MNGAdStateCreated,
    	MNGAdStateLoading,
    	MNGAdStateLoaded,
    	MNGAdStateDisplayed;
    };
    
    /**
     * Public and writable from outside; load() and presentAd() act only on the exact state they
     * expect.
     */
    public AdState state = AdState.MNGAdStateCreated;
    private Context context;
    private String zoneId;
    private boolean isTestMode = false;
    /**
     * Raw JSON of the pending ad. While it is non-null, makeRequest skips the network. displayAd
     * clears it once the content is handed to the activity.
     */
    private String cachedResponse;
    private AdManager manager;
    /**
     * Parameters collected across calls; each setter appends, so calling one twice sends the name
     * twice. Only orient and device_id are removed before each request.
     */
    private  LinkedList<BasicNameValuePair> appInfoPairs;
    private PopupAdListener popupAdListener;

    private String keywords;
    /**
     * Holds a Configuration.ORIENTATION_* value after makeRequest. When displayAd forces a
     * rotation it replaces this with an ActivityInfo.SCREEN_ORIENTATION_* value, and that is what
     * goes into the intent.
     */
    private int parentOrientation = Configuration.ORIENTATION_UNDEFINED;
    private int parentRotation = Surface.ROTATION_0 ;
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the constructor must
     * run on a thread that has one.
     */
    private Handler mHandler;
    
    /**
     * One scheduler thread shared by every instance; displayAd uses it to run unlockOrientation
     * six seconds after launch.
     */
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Set by the video-fallback message so the next displayAd ignores the vast media file; cleared
     * after every display.
     */
    private boolean mIsFallBackToPlayImageAd = false;
    /**
     * Keeps the response handed to VideoAdActivity, because displayAd nulls cachedResponse; the
     * fallback message restores it.
     */
    private String tmpSavedCachedResponse = "";
    private String customFrame;
    
	/**
	 * True when the last measured or stored latency is below LATENCY_TIME_LIMITATION; passed to
	 * the ad activity.
	 */
	private boolean mIsVideoLatencyCheckOkay = false;
	/**
	 * Once the back-to-static message sets this, every later request sends vast=0.
	 */
	private boolean mIsVideoAdFallbackToStatic = false;
	private String vastMediaFile = "";
	/**
	 * Finds the first img src in the response html and fetches it in the background into
	 * adImageMap. The finally block resets the state to Created unless it is already Loaded;
	 * makeRequest sets Loaded before calling, so a successful load keeps it.
	 */
	public void cacheAdImage(String response)
	{
		String imageUrl = "";
		try {
		JSONObject adDetails = new JSONObject(response);
            String html = adDetails.optString("html", "");

			// Accepts either quote style and spaces around the equals sign; for an img tag with
			// src="a.png", group 1 is a.png. Only the first match is used.
			Pattern urlPattern = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
			Matcher urlMatcher = urlPattern.matcher(html);
			if(urlMatcher.find())
			{
				
				imageUrl =  urlMatcher.group(1);
			}
			ImageCacheTask imageCacheTask = new ImageCacheTask(new ImageCacheTask.ImageCacheTaskCallback() {

				@Override
				public void onTaskDone(String bitmapUrl, String imgBitmapString) {
					setImageCache(bitmapUrl, imgBitmapString);

				}
			});
			imageCacheTask.execute(imageUrl);
		} catch (JSONException e) {
			e.printStackTrace();
            Log.i(TAG, "pre_cache  JSONException: " + e.getMessage());
		}
		finally
		{	if(this.state != AdState.MNGAdStateLoaded)
			this.state = AdState.MNGAdStateCreated;
		}
		
	}
	
	
	/**
	 * The first result stored for a URL wins; later fetches of the same URL are dropped.
	 */
	private  void setImageCache(String bitmapUrl, String imgBitmapString)
	{
		if(!adImageMap.containsKey(bitmapUrl))
		{
			adImageMap.put(bitmapUrl, imgBitmapString);
		}
		
	}
	
	/**
	 * Returns the cached encoded image for a URL, or an empty string when nothing is cached under
	 * it.
	 */
	private  String getImageCache(String bitmapUrl)
	{
		String bitmapString = "";
		if(bitmapUrl != ""&& adImageMap.containsKey(bitmapUrl))
		{
			bitmapString =  adImageMap.get(bitmapUrl);
		}
		return bitmapString;
		
	}
	

    /**
     * Probe file downloaded in full to time the network; the timing covers connecting and reading
     * every byte.
     */
    final String CHECK_LATENCY_URL = "http://cdn.adnetwork.example/js/nl/nl_5k.jpg";
    final int LATENCY_CHECK_TIMEOUT = 2000;
    /**
     * Milliseconds; a measured latency below this marks the video latency check as okay.
     */
    final int LATENCY_TIME_LIMITATION = 200;
    final String PREFERENCE_NAME = "com.tordetec.appsponsorsdk";
    final String KEY_CHECK_TIME = "check_time";
    final String KEY_LATENCY = "latency";
    /**
     * 30 * 60 * 1000 = 1,800,000 ms; a stored latency younger than this is reused instead of
     * re-measured.
     */
    final long HALF_HOUR = 30 * 60 * 1000;
    
    
    /**
     * Taken from settings and normalised in popupAdInit; "2" marks a rewarded zone and is sent as
     * is_rewarded_ad.
     */
    private String zone_type = "0";

	/**
	 * Campaign id from the response's external_args. While it is above zero, isReady defers to
	 * VoxelSDK; the voxel_end message resets it to 0.
	 */
	private int voxelCampaignID = 0;
	/**
	 * Tracking URL from the last response; requested once when the voxel_end message arrives.
	 */
	private String voxel_track_url = "";
    
    /**
     * appInfoPairs must exist before the settings loop, because the setters append to it. Values
     * are cast to Boolean or String, so a setting of the wrong type throws ClassCastException;
     * unknown keys are ignored.
     */
    private void popupAdInit(Context context, String zoneId, HashMap<String, Object> settings) {
    	this.context = context;
        this.zoneId = zoneId;
        this.controllerId = getID();

        mHandler = new Handler();

        boolean precache = false;

        appInfoPairs = new LinkedList<BasicNameValuePair>();
        keywords="";

        for (Map.Entry<String, Object> param : settings.entrySet()) {
        	String key = param.getKey();
        	// Null or empty keys are skipped.
        	if (key == null || key.equals("")) {
        		continue;
        	}
        	if (key.equals("precache_at_init")) {
        		precache = (Boolean)param.getValue();
        	} else if (key.equals("testMode")) {
        		testMode((Boolean)param.getValue());
        	} else if (key.equals("country")) {
        		setCountry((String)param.getValue());
        	} else if (key.equals("region")) {
        		setRegion((String)param.getValue());
        	} else if (key.equals("metro")) {
        		setMetro((String)param.getValue());
        	} else if (key.equals("city")) {
        		setCity((String)param.getValue());
        	} else if (key.equals("zip")) {
        		setZip((String)param.getValue());
        	} else if (key.equals("gender")) {
        		setGender((String)param.getValue());
        	} else if (key.equals("yob")) {
        		setYob((String)param.getValue());
        	} else if (key.equals("u_country")) {
        		setUCountry((String)param.getValue());
        	} else if (key.equals("u_city")) {
        		setUCity((String)param.getValue());
        	} else if (key.equals("u_zip")) {
        		setUZip((String)param.getValue());
        	} else if (key.equals("keywords")) {
        		setKeywords((String)param.getValue());
        	} else if (key.equals("pub_uid")) {
        		setPubUserID((String)param.getValue());
        	} else if (key.equals("zone_type")) {
        		zone_type = (String)param.getValue();
        	}
        }
        
        // Any value other than "2", including the default "0", becomes "1".
        if(!zone_type.equals("2")){
        	zone_type = "1";
        }
        
        // The cast requires the context to be an Activity; any other Context throws here.
        VoxelSDK.initialize((Activity)this.context, 
        		"YOUR_VOXEL_APP_KEY",
        		"YOUR_VOXEL_APP_SECRET");
        
        // With precache_at_init true, load() runs once the latency check finishes, either right
        // away from stored values or after the background download.
        checkVideoLatency(precache);
      
        //Start of new VAST latency check 
        
        mCheckLatencyHandler = new LatencyCheckHandler();
        // The handler holds this instance weakly; the periodic checks pass precache false, so they
        // refresh latency and never trigger a load. The first one fires after CHECK_INTERVAL.
        mCheckLatencyHandler.setPopupAd(this);
        mCheckLatencyHandler.setPrecache(false);
        mCheckLatencyHandler.sendEmptyMessageDelayed(0, LatencyCheckHandler.CHECK_INTERVAL);

        adImageMap = new HashMap<String, String>();
        

        mVideoAdMessageReceiver = new VideoAdMessageReceiver();
        // Receivers are keyed by controllerId, and the same id goes into each intent so the ad
        // activities post their messages back to this instance.
        MessageCenter.getInstance(controllerId).registerMessageReceiver(mVideoAdMessageReceiver,VideoAdActivity.VideoAdMessage.class);
        
        mPopupAdMessageReceiver = new PopupAdMessageReceiver();
        MessageCenter.getInstance(controllerId).registerMessageReceiver(mPopupAdMessageReceiver,PopupAdActivity.PopupAdMessage.class);
       
    }
    
    public PopupAd(Context context, String zoneId) {
        popupAdInit(context, zoneId, new HashMap<String, Object>());
    }

    public PopupAd(Context context, String zoneId, HashMap<String, Object> settings) {
        popupAdInit(context, zoneId, settings);
    }

    private LatencyCheckHandler mCheckLatencyHandler;
    
    /**
     * Static with a WeakReference, so queued messages do not keep the PopupAd alive. Each message
     * runs a latency check and re-queues itself while the PopupAd is still reachable.
     */
    private static class LatencyCheckHandler extends Handler {
    	
    	/**
    	 * 600,000 ms, which is ten minutes.
    	 */
    	public static final int CHECK_INTERVAL = 600000; //10min 
    	
    	private WeakReference<PopupAd> mPopupAdRef;
    	private boolean mPrecache;
    	
		@Override
		public void handleMessage(Message msg) {			
			super.handleMessage(msg);
			
			if(null != mPopupAdRef){
				final PopupAd popupAd = mPopupAdRef.get();
				if(null != popupAd){
					popupAd.checkVideoLatency(mPrecache);
					
					
					// Re-queued only while the referent is alive, so the cycle ends once the
					// PopupAd is collected or release() has run.
					sendEmptyMessageDelayed(0, CHECK_INTERVAL);
				}
			}        	      
		}
		
		/**
		 * Removes queued what=0 messages and drops the reference, so a message already being
		 * handled will not reschedule.
		 */
		public void release(){
			this.removeMessages(0);
			mPopupAdRef = null;
		}

		public void setPopupAd(PopupAd popupAd) {
			mPopupAdRef= new WeakReference<PopupAd>(popupAd);
			
		}  
		
		public void setPrecache(boolean isPrecache){
			mPrecache = isPrecache;
		}
		
	};

	private PopupAdMessageReceiver mPopupAdMessageReceiver;
	private VideoAdMessageReceiver mVideoAdMessageReceiver;

    /**
     * Milliseconds taken by the last network request, including writing the body and reading the
     * whole response; displayAd compares it with vastMaxNetworkLatency. Reusing a cached response
     * leaves it unchanged.
     */
    private int mRequestUsedTime = 0;
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void makeRequest(final boolean isPrecache) {
        if (android.os.Build.VERSION.SDK_INT>=9){
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        Activity activity=((Activity)context);
        parentOrientation=activity.getResources().getConfiguration().orientation;
        // orient and device_id are added anew on every request, so the previous ones are dropped.
        for (Iterator<BasicNameValuePair> pairs = appInfoPairs.iterator(); pairs.hasNext();) {
        	String name = pairs.next().getName();
        	if (name.equals("orient") || name.equals("device_id")) {
        		pairs.remove();
        	}
        }
        // Any orientation other than landscape, including undefined, is sent as "p".
        if (parentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
        	appInfoPairs.add(new BasicNameValuePair("orient", "l"));
        } else {
        	appInfoPairs.add(new BasicNameValuePair("orient", "p"));
        }
        
        // Adds the current device_id; the loop above removed the previous one.
        getAdId();
        
        WindowManager windMan = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
        Display disp = windMan.getDefaultDisplay();
        parentRotation = disp.getRotation();
        // A fresh AdManager per request; displayAd later uses this same manager to count session
        // depth.
        manager = new AdManager(context);
        manager.setTestMode(isTestMode);
        manager.setAppInfoPairs(appInfoPairs);
        manager.setKeywords(keywords);
        manager.setInterstitialView(true);
        LinkedList<BasicNameValuePair> moreAppInfo=new LinkedList<BasicNameValuePair>();

        // load() always passes true, so every request made through load carries sub8=1.
        if(isPrecache) {
        	moreAppInfo.add(new BasicNameValuePair("sub8", "1"));
        }

		if(mIsVideoAdFallbackToStatic){
			moreAppInfo.add(new BasicNameValuePair("vast", "0"));
		} else {
			moreAppInfo.add(new BasicNameValuePair("vast", "1"));
		}

		// Zero when no latency has been stored yet.
		long nl = getLatencyTime();

        moreAppInfo.add(new BasicNameValuePair("nl", String.valueOf(nl)));
        moreAppInfo.add(new BasicNameValuePair("voxel_version", "2.1.0"));
        
        moreAppInfo.add(new BasicNameValuePair("zone_type", zone_type));
        
        if (VoxelSDK.isConnectable()) {
        	moreAppInfo.add(new BasicNameValuePair("voxel", "1"));
        }

        // Wi-Fi is checked first, so a device connected to both Wi-Fi and mobile reports nw=2; no
        // connection reports 0.
        ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);  
        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        
        if (networkInfo != null && networkInfo.isConnected()) {
        	moreAppInfo.add(new BasicNameValuePair("nw", "2"));
		} 
		else {
			networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if(networkInfo != null && networkInfo.isConnected()) {
				moreAppInfo.add(new BasicNameValuePair("nw", "1"));
			} else {
				moreAppInfo.add(new BasicNameValuePair("nw", "0"));
			}
		}

        if (moreAppInfo.size() > 0) {
				manager.setAppendParameters(moreAppInfo);
        }
        
        // Built even when the cached response is reused; here it only supplies the URL and body.
        HttpPost httppost = manager.serverRequest(zoneId);
        
        // No network call. The ready callback fires only for an image ad or an already cached
        // video, and it is posted to the constructing thread.
        if (cachedResponse != null) {   // if cached response existed, use the existed one
            state = AdState.MNGAdStateLoaded;
            if (popupAdListener != null && (!mIsVideoAd || (mIsVideoAd && mIsVideoFileLoaded == true)) ) {
            	mHandler.post(new Runnable() {
            				public void run() {popupAdListener.didCacheInterstitial();}
              });
            }
            Log.i(TAG, "makeRequest: Using cached content");
        } else {
            Log.i(TAG, "makeRequest: NOT Using cached content");
            // Turns off HTTP keep-alive on API levels below 8.
            if (Build.VERSION.SDK_INT < 8) {
                System.setProperty("http.keepAlive", "false");
            }

            try {
            	Log.d(TAG,"start to make request");
            	long t = System.currentTimeMillis();
            	URL url = httppost.getURI().toURL();
                // HttpURLConnection turns the request into a POST because output is enabled; the
                // body comes from the HttpPost entity, with a 10-second connect timeout.
                HttpURLConnection  conn = (HttpURLConnection)url.openConnection();
                conn.setConnectTimeout(10000);
                conn.setDoOutput(true);
				httppost.getEntity().writeTo(conn.getOutputStream());
				httppost.getEntity().writeTo(System.out);
                String response=IOUtils.toString(conn.getInputStream());
                conn.disconnect();
                
                this.mRequestUsedTime = (int) (System.currentTimeMillis() - t);
                Log.d(TAG,"connection time : " + this.mRequestUsedTime);
                // Cleared first so a tracking URL from an earlier ad is not reused when this
                // response has none.
                voxel_track_url = "";
                if (response != null && !response.equals("")) {
				    cachedResponse = response;
				    state = AdState.MNGAdStateLoaded;
				    // Called after state becomes Loaded, so its finally block keeps the Loaded
				    // state.
				    cacheAdImage(response);
				    try {
				    	
				        JSONObject adDetails = new JSONObject(cachedResponse);
				        // The frame image is cached under its own URL; displayAd later looks it up
				        // with getImageCache.
				        customFrame = adDetails.optString("custom_frame", "");
				        
				        if(customFrame != null && !customFrame.equals("")){
				        	 ImageCacheTask imageCacheTask = new ImageCacheTask(new ImageCacheTask.ImageCacheTaskCallback() {

										@Override
										public void onTaskDone(String key,String value) {
											setImageCache(key,value);
											
										}
									});
				        	 imageCacheTask.execute(customFrame);
				        }
				        
				        // external_args must be a JSON object; a response without it has none.
				        String externalArgs = adDetails.optString("external_args", "{}");
				        // An external_args value that is not a JSON object throws here, and the
				        // whole load is treated as failed.
				        JSONObject _externalArgs = new JSONObject(externalArgs);
				        vastMediaFile = _externalArgs.optString("vast_media_file", "");
				        voxelCampaignID = _externalArgs.optInt("VXLClientConnectionOptionCampaignId", 0);
				        
						// For a video ad, didCacheInterstitial is deferred until VideoCacheHelper
						// calls onFileReady; an image ad reports ready at once.
						mIsVideoAd = null != vastMediaFile && vastMediaFile.length() > 0;
						if (mIsVideoAd) {
							new VideoCacheHelper(vastMediaFile, this, true);
						} else {
							state = AdState.MNGAdStateLoaded;
			            	if(popupAdListener != null){
			            		popupAdListener.didCacheInterstitial();
			            	}
						}
						
						voxel_track_url = _externalArgs.optString("voxel_track_url", "");
				        
				    } catch (JSONException e) {
				        // Clearing the response and returning to Created lets the next load()
				        // fetch again.
				        Log.w(TAG, "Unable to parse response as json. Response: " + cachedResponse);
				        state = AdState.MNGAdStateCreated;
				        cachedResponse = null;
				        if(popupAdListener != null){
				        	popupAdListener.popoverDidFailToLoadWithError(e);
				        }
				    }
                } else {
                	// send error back
                	
                	state = AdState.MNGAdStateCreated;
                    if(popupAdListener != null){
	                	popupAdListener.popoverDidFailToLoadWithError(new Exception("no ads available"));
	                }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                
                // Returns to Created so load() can retry.
                state = AdState.MNGAdStateCreated;
                if(popupAdListener != null) {
                	popupAdListener.popoverDidFailToLoadWithError(e);
                }
            } catch (IOException  e) {
                e.printStackTrace();

                state = AdState.MNGAdStateCreated;
                if(popupAdListener != null) {
                	popupAdListener.popoverDidFailToLoadWithError(e);
                }
            }
        }
    }

	/**
	 * Re-measures when no check time is stored or the last check is more than 30 minutes old;
	 * otherwise it reuses the stored latency. For example, a check 20 minutes ago with 150 ms
	 * stored gives okay=true with no download, while a check 31 minutes ago triggers a new
	 * download. Either way, a precache call ends with load().
	 */
	private void checkVideoLatency(final boolean isPrecache){
		SharedPreferences sP = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		long checkTime = sP.getLong(KEY_CHECK_TIME, 0);
		long now = System.currentTimeMillis();
		if(checkTime == 0 || (now - checkTime > HALF_HOUR)) {
			new AsyncTask<Boolean, Integer, String>(){
				private boolean isPrecache = false;
				@Override
				protected String doInBackground(Boolean... params) {
					long start = System.currentTimeMillis();
					isPrecache = params[0];
	            	try {
	                   URL url = new URL(CHECK_LATENCY_URL);
	                      HttpURLConnection connection = (HttpURLConnection) url.openConnection();

	                      connection.setConnectTimeout(LATENCY_CHECK_TIMEOUT);
	                      connection.connect();

	                      // A non-200 reply leaves the flag and preferences unchanged, so the next
	                      // call measures again.
	                      if (connection.getResponseCode() == 200) {
	                          InputStream in = connection.getInputStream();
	                          byte[] buffer = new byte[32 * 1024];
	                          // The bytes are discarded; reading to the end makes the timing cover
	                          // the full download.
	                          while ((in.read(buffer)) != -1) {}
	                          in.close();
	                          long current = System.currentTimeMillis();
	                          long latencyTime = current - start;
	                          Log.i(TAG, "pre_cache  checkVideoLatency: " + latencyTime);
	                          // For example, 180 ms gives true and 200 ms gives false, since the
	                          // comparison is strict.
	                          mIsVideoLatencyCheckOkay = (latencyTime < LATENCY_TIME_LIMITATION ?
	                        				true : false);
	                          // Store the measured latency and the time of this check.
	                          SharedPreferences.Editor editor = sP.edit();
	                          editor.putLong(KEY_CHECK_TIME, System.currentTimeMillis());
	                          editor.putLong(KEY_LATENCY, latencyTime);
	                          editor.commit();
	                      }
	                      connection.disconnect();

	                  } catch (Exception e) {
	                	  // Any failure marks latency as not okay and stores nothing.
	                	  mIsVideoLatencyCheckOkay = false;
	                  }
					
					
					return null;
				}				
				
				@Override
				protected void onProgressUpdate(Integer... values) {
					super.onProgressUpdate(values);
				}
				
				@Override
				protected void onPostExecute(String result) {
					// Runs on the main thread after the background check, whether or not it
					// succeeded.
					if(isPrecache)
					{
             			load();
					}
				}			

			}.execute(isPrecache);
		} else {
			long _latency = sP.getLong(KEY_LATENCY, 0);
			// A stored value of 0 or less counts as 0, which is below the limit, so the check
			// reads as okay.
			long latency = (_latency > 0 ? _latency : 0);
			
			mIsVideoLatencyCheckOkay = (latency < LATENCY_TIME_LIMITATION ?
					true : false);
			if(isPrecache)
			{
     			load();
			}

		}
	}
	
	/**
	 * Returns the value sent as the nl parameter: 0 when no check has been stored or the stored
	 * latency is not positive.
	 */
	private long getLatencyTime() {
		SharedPreferences sP = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		long checkTime = sP.getLong(KEY_CHECK_TIME, 0);
		long latency = sP.getLong(KEY_LATENCY, 0);
		if (checkTime == 0 || latency <= 0) {
			return 0;
		}
		return latency;
	}
    
    /**
     * Turns cachedResponse into an intent for PopupAdActivity or VideoAdActivity. It decides any
     * forced rotation, inlines the cached image, wraps bare fragments in a page, fills the extras,
     * launches the activity and clears the response. An empty html reports a failure instead.
     */
    private void displayAd() {
        String html = "", clickUrl = null, winUrl = "", externalArgs = null;
        int width = DEFAULT_WIDTH, height = DEFAULT_HEIGHT;
        Boolean forceRotate = false;
        // Reward progress restarts at 0 for every display.
        setRewardedAdStatus(0);
        
        try {
            if (cachedResponse != null) {
                Activity activity=(Activity)context;

                JSONObject adDetails = new JSONObject(cachedResponse);
                html = adDetails.optString("html", "");
                width = adDetails.optInt("width", DEFAULT_WIDTH);
                height = adDetails.optInt("height", DEFAULT_HEIGHT);
                String targetOrientation = adDetails.optString("orientation", "both");
                winUrl = adDetails.optString("win_url", "");
                clickUrl = adDetails.optString("click_url", "");
                externalArgs = adDetails.optString("external_args", "{}");
                int currentOrientation=activity.getResources().getConfiguration().orientation;
                // "both" follows the ad's shape. For example, a 320x480 ad in a landscape parent
                // forces portrait. A square ad never forces a rotation.
                if (targetOrientation.equals("both")) {
                	if(width>height&&parentOrientation!=Configuration.ORIENTATION_LANDSCAPE){
                    	forceRotate = true;
                    	parentOrientation=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    } else if(height>width&&parentOrientation!=Configuration.ORIENTATION_PORTRAIT) {
                    	forceRotate = true;
                    	parentOrientation=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    }
                } else if (targetOrientation.equals("landscape")) {
                	// Forces landscape only for an ad wider than it is tall while the device is
                	// not in landscape; a tall ad shown in portrait is left alone.
                	if(currentOrientation==Configuration.ORIENTATION_LANDSCAPE) {//no rotation needed
                	}else if(width>height) { //need rotation
                		forceRotate = true;
                		parentOrientation=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                	}
                } else if (targetOrientation.equals("portrait")) {
                	if(currentOrientation==Configuration.ORIENTATION_PORTRAIT) {//no rotation needed
                	}else if(height>width){// need rotation
                		forceRotate = true;
                		parentOrientation=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                	}
                }
                
                //Check campaign status
				JSONObject external_obj = new JSONObject(externalArgs);
				// The campaign is prepared only when the response both named a campaign id and
				// enabled it here.
				boolean voxel_status = external_obj.optInt("VXLInterstitialEnabled", 0) > 0;
				
				if (voxelCampaignID > 0 && voxel_status) {
					VoxelSDK.prepareCampaign(voxelCampaignID);
                }
            }
        } catch (JSONException e) {
        	state = AdState.MNGAdStateCreated;
            if (popupAdListener != null) {
            	popupAdListener.popoverDidFailToLoadWithError(e);
            }
        }
        
        if (html.length() > 0) {
        	// Displayed makes presentAd ignore further calls until a disappear message resets the
        	// state.
        	state = AdState.MNGAdStateDisplayed;
        	
        	Pattern urlPattern = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
    		Matcher urlMatcher = urlPattern.matcher(html);
    		// Only the first img is replaced, and only on API 11+ when its image is cached. The
    		// match bounds splice the data URI into the src value in place of the URL, keeping the
    		// quotes.
    		if(urlMatcher.find()) {
    			int sp = urlMatcher.start(1);
    			int ep = urlMatcher.end(1);
    			String imageUrl = urlMatcher.group(1);
    			if(Build.VERSION.SDK_INT < 11 || !adImageMap.containsKey(imageUrl)) {
    				// keep the original image source
    			}
    			else {
					if(adImageMap.get(imageUrl) != "") {
						String imgBitmapString = adImageMap.get(imageUrl);
						String imageHTML = "data:image;base64," + imgBitmapString;
						html = html.substring(0, sp) + imageHTML + html.substring(ep, html.length());
					}	
    			}
    		}
        	
        	Class<?> activityClass = null;

			JSONObject _externalArgs = null;

			// Both flags are reset here, so a later video ad is not ready until onFileReady fires
			// again.
			mIsVideoAd = false;
			mIsVideoFileLoaded = false;
			
			int isFullScreenAd = 0;

			boolean isDeferAdClick = false;
			
			boolean isVastNotSkippable = false;

			String trackEndUrl = null;

        	JSONObject trackUrlObj = new JSONObject();
			String cpv = null;
			String _vastMediaFile = null;
			int _vastDuration = 0;

			boolean requireCacheVast = true;
			
			if(null != externalArgs && externalArgs.length() > 0) {
				try {
					_externalArgs = new JSONObject(externalArgs);
					
					_vastMediaFile = _externalArgs.optString("vast_media_file", "");
					_vastDuration = _externalArgs.optInt("vast_duration", 0);
					
					cpv = _externalArgs.optString("vast_cpv");

					// Overrides the shared threshold and keeps the old value when the key is
					// absent.
					vastMaxNetworkLatency = _externalArgs.optInt("vast_max_latency", vastMaxNetworkLatency);
					
					// A media file makes this a video ad unless a fallback to the image ad was
					// requested.
					if(!mIsFallBackToPlayImageAd && null != _vastMediaFile && _vastMediaFile.length() > 0){
						mIsVideoAd = true;

						ConnectivityManager connManager = (ConnectivityManager)context
								.getSystemService(Context.CONNECTIVITY_SERVICE);
						
						NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

						if(_externalArgs.has("vast_track_url_end")){
							trackEndUrl = _externalArgs.getString("vast_track_url_end");
						}

						// Copies every key with this prefix into one JSON object, which is sent as
						// the track_urls extra.
						for (Iterator<String> iter = _externalArgs.keys(); iter.hasNext();) {
						    String key = iter.next();
						    if(key.startsWith("vast_track_url_videoStateTrack")){
						    	trackUrlObj.put(key ,_externalArgs.get(key));
						    }
						}
						
						// no video caching needed on wifi or when the ad request was fast enough
						if( vastMaxNetworkLatency > 0 &&
							((wifi != null && wifi.isConnected()) ||
							mRequestUsedTime < vastMaxNetworkLatency)) {
							// For example, with a 500 ms threshold, a 320 ms request on mobile
							// skips caching and an 800 ms one requires it. A threshold of 0 or
							// less always requires caching.
							requireCacheVast = false;
						}
						
					}
					
					isFullScreenAd = _externalArgs.optInt("isFullScreen", 0);

					isDeferAdClick = (_externalArgs.optInt("deferAdClick", 0) > 0);

					isVastNotSkippable = (_externalArgs.optInt("vastNoSkippable", 0) > 0);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// The check is case-sensitive and matches only the literal tag, so a page with "<html
			// lang=...>" is wrapped again.
			if(!html.contains("<html>")){
				if(isFullScreenAd > 0) {
					// css style of the tag <div>
					StringBuilder styleStringBuilder = new StringBuilder()
					 .append("<html><head><style>")
			         .append("#fullscreenad{")
			         .append("position:absolute;")
			         .append("top:50%;").append("left:50%;")
			         .append("margin-top:-").append(height/2).append("px;")
			         .append("margin-left:-").append(width/2).append("px;")
			         .append("}")
			         .append("</style>")
			         .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\" />")
			         .append("</head>")
			         .append("<body style=\"background-color:#000000\">")
			         .append("<div id=\"fullscreenad\">");
					html = styleStringBuilder.append(html)
							 .append("</div>")
					         .append("</body>")
					         .append("</html>").toString();
				} else {
					// A non-full-screen fragment gets a zero-margin body and no tap highlight.
					StringBuilder builder = new StringBuilder()
					 .append("<html><head>")
					 .append("<style type=\"text/css\">")
			         .append("* {-webkit-tap-highlight-color: transparent;}")
					 .append("</style>")
			         .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\" />")
			         .append("</head>")
			         .append("<body style=\"margin:0px;\">");

					html = builder.append(html)
							 .append("</body>")
					         .append("</html>").toString();

				}
			}

			if(!mIsVideoAd){
				activityClass = PopupAdActivity.class;
			} else {
				activityClass = VideoAdActivity.class;
				
				// Saved so a video fallback can display the same response as an image ad.
				tmpSavedCachedResponse = cachedResponse;
			}
			
			if (BuildConstant.isDebugBuild && sPlayVideoAd == true) {

				mIsVideoAd = true;
				activityClass = VideoAdActivity.class;
				sPlayVideoAd = false;
			}
			
			Intent intent = new Intent(context, activityClass);
			intent.putExtra("html", html);
			intent.putExtra("width", width);
			intent.putExtra("height", height);
			intent.putExtra("orientation", parentOrientation);
			intent.putExtra("rotation", parentRotation);
            intent.putExtra("force_rotate", forceRotate);
			
			intent.putExtra("win_url", winUrl);
            // Carries the cached encoded frame image, or an empty string, not the frame URL.
            intent.putExtra("custom_frame", getImageCache(customFrame));
			intent.putExtra("click_url", clickUrl);
			intent.putExtra("external_args", externalArgs);
			
			intent.putExtra("require_video_cache", requireCacheVast);
			intent.putExtra("video_latency_check_okay", mIsVideoLatencyCheckOkay);
			intent.putExtra("vast_media_file", _vastMediaFile);
			intent.putExtra("vast_duration", _vastDuration);

			intent.putExtra("is_full_screen", isFullScreenAd);
			intent.putExtra("is_test", isTestMode);

			// defer ad click
			intent.putExtra("vast_defer_click", isDeferAdClick);
			intent.putExtra("vast_not_skippable", isVastNotSkippable);

			intent.putExtra("is_rewarded_ad", zone_type.equals("2"));
			// Lets the launched activity post its messages to this instance's receivers.
			intent.putExtra("controller_id", this.controllerId);
			
			mIsFallBackToPlayImageAd = false;
			
			// The cached html has been transfered to the ad activity, so we should set it to null
			cachedResponse = null;
			
			// Tracking URLs and cpv are added only for video ads.
			if(mIsVideoAd){
				intent.putExtra("track_end_url", trackEndUrl);
				intent.putExtra("track_urls", trackUrlObj.toString());
				intent.putExtra("vast_cpv", cpv);
			}

            if (popupAdListener != null) {
		    	// Called before the launch is attempted, so it also fires when the activity cannot
		    	// be found.
		    	popupAdListener.willAppear();
		    }
            manager.increaseSessionDepthCount(zoneId);
            
            try {
            	if (context instanceof Activity) {
					Activity act = ((Activity)context);
					// With an Activity context, the ad starts for result under
					// AD_WILL_DISAPPEAR_CODE with a fade transition.
					act.startActivityForResult(intent, AD_WILL_DISAPPEAR_CODE);
					act.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				} else {
				    context.startActivity(intent);
				}
			}
			catch(ActivityNotFoundException ex) {
				Log.d("Activity", "Did you declare all tordetec activities your AndroidManifest.xml?");
			}

            if (forceRotate) {
            	// Sets the host activity back to SCREEN_ORIENTATION_USER; runs on the shared
            	// scheduler thread.
            	Runnable unlockRunnable = new Runnable() {
            		@Override
            		public void run() {
            			unlockOrientation();
            		}
            	};
            	// Unlock the orientation a few seconds after launching the ad activity.
    			worker.schedule(unlockRunnable, 6, TimeUnit.SECONDS);
            }
        } else {
            // Clearing the response makes the next load fetch a new ad.
            state = AdState.MNGAdStateCreated;
            cachedResponse = null;
            if (popupAdListener != null) {
            	popupAdListener.popoverDidFailToLoadWithError(new Exception("HTML Content Empty. Can not display Ad."));
            }
        }
    }

    /**
     * Percent of the rewarded ad played: 0 when a display starts, updated by video progress
     * messages and set to 100 on finish.
     */
    private int adPlayedPercent = 0;
    private void setRewardedAdStatus(int adProgress) {
		this.adPlayedPercent = adProgress;
	}

    public void load() {
        // Calls made while Loading, Loaded or Displayed are ignored, so at most one request per
        // instance is in flight.
        if(state == AdState.MNGAdStateCreated) {    // make sure that ad state has been set to created status
            state = AdState.MNGAdStateLoading;
            new AdRequestTask().execute(true);
        }
    }

    /**
     * Present the AD only if it is loaded.
     */
    public void presentAd() {
        // Does not check the video file; use isReady to know whether a video ad has finished
        // caching.
        switch(state) {
            case MNGAdStateLoaded:
                displayAd();
                break;

            case MNGAdStateLoading:
            case MNGAdStateDisplayed:
            case MNGAdStateCreated:
                break;
        }
    }

    /**
     * just check if ad is loaded. User can present ad when it is loaded.
     * @return true if the ad can be presented
     */
    public boolean isReady() {
    	// A pending campaign overrides the ad state entirely, so the answer comes from VoxelSDK
    	// alone.
    	if (voxelCampaignID > 0) {
    		return VoxelSDK.canRunCampaign(voxelCampaignID);
    	}
    	
    	boolean _isReady = (state == AdState.MNGAdStateLoaded);

    	if (_isReady && mIsVideoAd) {
			_isReady = mIsVideoFileLoaded;
		}
    	
    	return _isReady;
    }

    /**
     * reset the ad status to be created
     */
    public void resetState() {
        // cachedResponse is kept, so a following load() reuses it without a network call.
        state = AdState.MNGAdStateCreated;
    }
    
    public void setPopupAdListener(PopupAdListener listener) {
        popupAdListener = listener;
    }

    public PopupAdListener getPopupAdListener(){
    	return popupAdListener;
    }
    
    public void testMode(boolean value) {
        isTestMode = value;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    /**
     * Each setter appends a pair that stays in every later request; calling one again adds a
     * second value instead of replacing the first.
     */
    public void setYob(String yob) {
        appInfoPairs.add(new BasicNameValuePair("yob", yob));
    }

    public void setGender(String gender) {
        appInfoPairs.add(new BasicNameValuePair("gender", gender));
    }

    public void setLatitude(String latitude) {
        appInfoPairs.add(new BasicNameValuePair("latitude", latitude));
    }

    public void setLongitude(String longitude) {
        appInfoPairs.add(new BasicNameValuePair("longitude", longitude));
    }

    public void setPlatform(String pf) {
        appInfoPairs.add(new BasicNameValuePair("pf", pf));
    }

    public void setCountry(String country) {
        appInfoPairs.add(new BasicNameValuePair("country", country));
    }

    public void setZip(String zip) {
        appInfoPairs.add(new BasicNameValuePair("zip", zip));
    }

    public void setCity(String city) {
        appInfoPairs.add(new BasicNameValuePair("city", city));
    }

    public void setMetro(String metro) {
        appInfoPairs.add(new BasicNameValuePair("metro", metro));
    }

    public void setRegion(String region) {
        appInfoPairs.add(new BasicNameValuePair("region", region));
    }

    public void setPubUserID(String pubUserID) {
        appInfoPairs.add(new BasicNameValuePair("pub_uid", pubUserID));
    }

    public void setUCity(String city) {
        appInfoPairs.add(new BasicNameValuePair("u_city", city));
    }

    public void setUZip(String zip) {
        appInfoPairs.add(new BasicNameValuePair("u_zip", zip));
    }

    public void setUCountry(String country) {
        appInfoPairs.add(new BasicNameValuePair("u_country", country));
    }

    private void unlockOrientation() {
    	((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

	public void getAdId(){
		// makeRequest removes the previous device_id before calling this, so each request carries
		// one.
		appInfoPairs.add(new BasicNameValuePair("device_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)));
    }

    public void release(){
    	// Stops only the periodic latency checks. Call it at most once, because the handler field
    	// it uses is then nulled.
    	mCheckLatencyHandler.release();
    	mCheckLatencyHandler = null;
    }
    
    /**
     * Moves makeRequest off the main thread; onPostExecute does nothing, so results reach callers
     * only through the listener.
     */
    private class AdRequestTask extends AsyncTask<Boolean, Integer, String> {
    	private boolean isPrecacheCall = false;
    	
    	@Override
        protected String doInBackground(Boolean... params) {
    		isPrecacheCall = params[0];
    		postData();
            return null;
        }

        protected void onPostExecute(String html) {
        }

        protected void onProgressUpdate(Integer... progress) {
        }

         public void postData() {
        	makeRequest(this.isPrecacheCall);
         }
     }

    /**
	 * Invoked to show the constant of current TordeTec version
	 *
	 * @return Current TordeTec version string
	 */
	public static String getSDKVersion(){
		return AdManager.MNG_SDK_VERSION;
	} 
	
	/**
	 * Percent from 0 to 100, as recorded by setRewardedAdStatus.
	 */
	public int rewardedAdStatus() {
		return adPlayedPercent;
	}

	
	 /**
	  * Set from the response in makeRequest and again in displayAd; isReady and the
	  * cached-response path read it.
	  */
	 private boolean mIsVideoAd = false;
	 private boolean mIsVideoFileLoaded = false;
	
	@Override
	public void onFileReady() {
		
		// Completes a video load: the ad becomes Loaded and the listener learns it is cached.
		mIsVideoFileLoaded = true;
		state = AdState.MNGAdStateLoaded;
    	if(popupAdListener != null){
    		popupAdListener.didCacheInterstitial();
    	}   
	}
	
	@Override
	public void onCacheError(int retry) {
	}
	
	@Override
	public void onNoCacheFileFound() {
		
		
	}
	
	@Override
	public void onFileReadyToPlay(Uri fileUri) {
	}
	
	
	/** 视频广告管理 **/
	
	private Activity mVideoAdActivity;
	private IVideoAdListener mVideoAdListener;
	/**
	 * Optional; every call on it is guarded against null.
	 */
	public void setVideoAdListener(IVideoAdListener listener){
		this.mVideoAdListener = listener;
	}
	public interface IVideoAdListener{
		
		public void onAdStartPlay();
		public void onVideoAdsFinishPlaying();
		public void onVideoAdsClick();
		
	}
	/**
	 * Dispatches string messages that VideoAdActivity posts through MessageCenter under this
	 * instance's controller id; unknown messages are ignored.
	 */
	private class VideoAdMessageReceiver implements MessageCenter.IMessageReceiver{
		
		public static final String VIDEO_AD_START_TO_PLAY = "video_start_to_play";
		public static final String VIDEO_AD_FINISH_PLAYING = "video_finish_playing";
		
		public static final String VIDEO_AD_FALL_BACK = "video_fall_back";
		
		
		public static final String VIDEO_AD_CLICKED = "video_ad_clicked";
		public static final String VIDEO_CLOSE_CLICKED = "video_close_clicked";
		public static final String VIDEO_AD_DISAPPEAR = "video_ad_disappear";
		public static final String VIDEO_PROGRESS = "video_progress";
		public static final String VIDEO_BACK_TO_STATIC = "back_to_static";
		
		@Override
		public void onMessage(MessageCenter.IMessage message) {	
			if(message.getMessage().equals(VIDEO_AD_START_TO_PLAY)){
				Log.d(TAG,"video ad start to play");
				if(null != mVideoAdListener)
					mVideoAdListener.onAdStartPlay();
			}else if (message.getMessage().equals(VideoAdMessageReceiver.VIDEO_AD_FINISH_PLAYING)) {
				Log.d(TAG,"video ad finish playing");
				// Progress is set to 100 before the listener is told the video finished.
				setRewardedAdStatus(100);
				if(null != mVideoAdListener)
					mVideoAdListener.onVideoAdsFinishPlaying();
			} 
			else if (message.getMessage().equals(VIDEO_AD_FINISH_PLAYING_REWARD)) {
				Log.d(TAG,"video ad play progress at ");
				if (popupAdListener != null) {
		            popupAdListener.onRewardedAdFinished();
		        }
			}
			else if (message.getMessage().equals(VIDEO_PROGRESS)) {
				Log.d(TAG,"video ad play progress at ");
				// The message object must be an Integer percentage, or the cast throws.
				setRewardedAdStatus((Integer)(message.getObject()));
			}
			else if(message.getMessage().equals(VIDEO_AD_FALL_BACK)){
				
				Log.d(TAG,"fall back to play the image ad");
				// Restores the saved response and sets the fallback flag, so displayAd shows it
				// right away as an image ad.
				state = AdState.MNGAdStateLoaded;
				mIsFallBackToPlayImageAd = true;
				cachedResponse = tmpSavedCachedResponse;
				displayAd();
				
			}
			else if(message.getMessage().equals(VIDEO_AD_CLICKED)){
				// A click notifies both listeners: the video listener first, then willDisappear
				// with UserClicked.
				if(null != mVideoAdListener)
					mVideoAdListener.onVideoAdsClick();
				if(popupAdListener != null){
						popupAdListener.willDisappear(PopupAdListener.DisappearReason.UserClicked);
					} 
				
			} else if(message.getMessage().equals(VIDEO_CLOSE_CLICKED)){
				
				if(popupAdListener != null){
						popupAdListener.willDisappear(PopupAdListener.DisappearReason.UserClosed);
					} 
				
			} else if(message.getMessage().equals(VIDEO_AD_DISAPPEAR)) {
					// Returns to Created so the next load() can run.
					state = AdState.MNGAdStateCreated;
				} else if(message.getMessage().equals(VIDEO_BACK_TO_STATIC)){
					// From now on requests ask for non-video ads. load() proceeds only if the
					// state is Created at this point.
					mIsVideoAdFallbackToStatic = true;			
					
					mVideoAdActivity = (VideoAdActivity)(message.getObject());
					load();
					
				}
		}
	};
	
	
	
	/**
	 * Message names shared by the two receivers; voxel_end clears the campaign, and the reward
	 * messages report completion.
	 */
	private static final String ACTION_VOXEL_END = "voxel_end";
	private static final String ACTION_VOXEL_END_REWARD = "voxel_end_reward";
	private static final String VIDEO_AD_FINISH_PLAYING_REWARD = "video_finish_playing_reward";
    /**
     * Handles messages posted by PopupAdActivity: clicks, closes, disappearance and VoxelSDK
     * campaign results.
     */
    private class PopupAdMessageReceiver implements MessageCenter.IMessageReceiver{
    	
    	public static final String AD_CLOSE_BUTTON_CLICKED = "close_btn_clicked";
    	public static final String AD_CLICKED = "ad_clicked";
    	public static final String PAGE_WILL_DISAPPEAR = "will_disappear";
		
		@Override
		public void onMessage(MessageCenter.IMessage message) {
			if(message.getMessage().equals(PopupAdMessageReceiver.AD_CLICKED)) {
                if (popupAdListener != null) {
                    popupAdListener.willDisappear(PopupAdListener.DisappearReason.UserClicked);
                }
                
            } else if (message.getMessage().equals(PopupAdMessageReceiver.AD_CLOSE_BUTTON_CLICKED)) {
            	if (popupAdListener != null) {
                    popupAdListener.willDisappear(PopupAdListener.DisappearReason.UserClosed);
                }               
            } else if (message.getMessage().equals(PopupAdMessageReceiver.PAGE_WILL_DISAPPEAR)) {
            	// The page is closing, so the state returns to Created for the next load.
            	state = AdState.MNGAdStateCreated;
            }else if(message.getMessage().equals(ACTION_VOXEL_END)){
            	// The tracking URL is requested only if the response supplied one. Clearing the
            	// campaign id makes isReady depend on the ad state again.
            	if (!voxel_track_url.equals("")) {
            		new RewardedAdTracker().execute(voxel_track_url);
				}
            	voxelCampaignID = 0;
            }else if (message.getMessage().equals(ACTION_VOXEL_END_REWARD)) {
				
            	setRewardedAdStatus(100);
				if (popupAdListener != null) {
		            popupAdListener.onRewardedAdFinished();
		        }
				
			} 
        }
    	
    };
    /**
     * Assigned in popupAdInit from getID and sent with each intent as controller_id.
     */
    private int controllerId = 0;

	/**
	 * Sends one GET to the tracking URL and ignores the reply; strings that are not valid URLs are
	 * skipped. The client's connection manager is shut down afterwards.
	 */
	private class RewardedAdTracker extends AsyncTask<String, Integer, Void> {

        @Override
        protected Void doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            
        	String trackUrl = params[0];
            
            try {
                if (URLUtil.isValidUrl(trackUrl)) {
                    HttpGet httpGet = new HttpGet(trackUrl);
                    HttpResponse response;
                    response = httpClient.execute(httpGet);
                    int statusCode = response.getStatusLine().getStatusCode();
                    if (statusCode == 200) {
                    }
                }
            } catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
            httpClient.getConnectionManager().shutdown();
            return null;
        }
    }
}
