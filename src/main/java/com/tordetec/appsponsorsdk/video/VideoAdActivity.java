/*
 * Plays a full-screen landscape video ad and reports each stage of its life to the MessageCenter
 * instance chosen by the controller id from the starting intent. onCreate reads the ad settings
 * and tracking URLs from intent extras, builds the views in code and hands the source URL to a
 * VideoCacheHelper. That helper's callbacks either start the VideoView on a cached or remote URI,
 * or end the activity with a fall-back message. Once the video is prepared, a one-second Handler
 * loop updates the countdown text, reveals the close button for long videos and fires each
 * percentage tracking URL once. The completion, close, back, tap and error paths each send their
 * own messages, and tracking and win URLs go out as background GET requests whose responses are
 * ignored.
 */
package com.tordetec.appsponsorsdk.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.tordetec.appsponsorsdk.AdClickAsyncTask;
import com.tordetec.appsponsorsdk.BuildConstant;
import com.tordetec.appsponsorsdk.MessageCenter;
import com.tordetec.appsponsorsdk.resource.Drawables;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be started with an intent carrying a non-empty vast_media_file and a non-zero
 * vast_duration; otherwise onCreate finishes at once.
 */
public class VideoAdActivity extends Activity implements VideoCacheHelper.IVideoCacheHelperListener {

	private final static String TAG = VideoAdActivity.class.getSimpleName();

	/**
	 * Delay in ms after onCreate before the close button is shown, unless onPrepared has cancelled
	 * the timer first.
	 */
	private static final int SHOW_CLOSE_BUTTON_LATENCY = 5000;

	private static final int FALL_BACK_TO_PLAY_IMAGE_AD_DELAY_TIME = 1000; // ms

	/**
	 * Seconds: a video whose player-reported duration is longer than this gets a close button
	 * during playback, once AD_COULD_BE_CLOSED_LIMIT has passed.
	 */
	private static final int AD_SKIPPABLE_THRESHOLD = 15;

	/**
	 * Filled with the remaining whole seconds, e.g. "23s remains".
	 */
	private static final String PROGRESS_FORMAT = "%ss remains";

	private static final int UPDATE_INTERVAL = 1000; // 1s

	/**
	 * Seconds of playback before a long video shows its close button. With integer ms/1000, 4999
	 * ms gives 4+1 = 5, which is not over 5, while 5000 ms gives 6, so the button appears at the 5
	 * s mark.
	 */
	private static final int AD_COULD_BE_CLOSED_LIMIT = 5;

	/**
	 * Message names sent through MessageCenter for this activity's controller id.
	 * MESSAGE_VIDEO_PROGRESS carries the played percentage as its object,
	 * MESSAGE_LONG_VIDEO_LATENCY_BACK_TO_STATIC carries this activity, and the rest carry none.
	 */
	public static final String MESSAGE_FINISH_PLAYING = "video_finish_playing";
	public static final String MESSAGE_FINISH_PLAYING_REWARD = "video_finish_playing_reward";
	public final static String MESSAGE_FALL_BACK_TO_PLAY_IMAGE_AD = "video_fall_back";
	public static final String MESSAGE_START_TO_PLAY = "video_start_to_play";
	public static final String MESSAGE_CLOSE_CLICKED = "video_close_clicked";
    public static final String MESSAGE_AD_CLICKED = "video_ad_clicked";
    public static final String MESSAGE_AD_WILL_DISAPPEAR = "video_ad_disappear";
	public static final String MESSAGE_VIDEO_READY = "video_file_ready";
	public static final String MESSAGE_LONG_VIDEO_LATENCY_BACK_TO_STATIC = "back_to_static";
	public static final String MESSAGE_VIDEO_PROGRESS = "video_progress";

	/**
	 * Fixed id given to the VideoAdView in addViewComponents so that initVideoView can look it up
	 * later.
	 */
	private static final int VIDEO_VIEW_ID = 17;

	/**
	 * Key names in the track_urls JSON. onCreate parses the number after this prefix as a
	 * percentage of playback, e.g. the suffix 25 fires its URL once 25% has played.
	 */
	public static final String TRACK_KEY_PATTERN = "vast_track_url_videoStateTrack"; // vast_track_url_videoStateTrack0 ... vast_track_url_videoStateTrack99
	public static final String TRACK_END_KEY = "vast_track_url_end";

	private TextView mProgressText;
	private VideoView mVideoView;
	private MediaPlayer mMediaPlayer;
	private String mVideoSrcUrl;
	/**
	 * Player duration in ms, kept so onResume can seek a finished video to its last frame.
	 */
	private int mVideoDurationFromPlayer;
	/**
	 * In whole seconds: starts as vast_duration from the intent and is replaced by the player's
	 * duration divided by 1000 when that is not zero.
	 */
	private int mVideoDuration;
	/**
	 * Playback position in ms, saved on pause or screen-off and restored in onResume.
	 */
	private int mStopPosition;
	private boolean mIsReadyToPlay;
	private boolean mIsFinishedPlay;
	private boolean mDestroyed = false;
	private Handler mHandler = new Handler();
	private ImageButton mCloseBtn;
	private Button mReplayBtn;
	private ProgressBar mLoading;
	private boolean mPlayStaticAdAfterVideo;
	private boolean mIsVideoLatencyCheckOkay;
	private Timer mLatencyTimer;
	/**
	 * Set in onPrepared for videos longer than AD_SKIPPABLE_THRESHOLD seconds; the update loop
	 * then shows the close button during play.
	 */
	private boolean needToShowCloseInPlaying;
	private boolean mNotSkippable = false;
	private boolean mDeferClick = false;
	private boolean mRewardedAd = false;
	/**
	 * Selects the MessageCenter instance that every message from this activity is sent to.
	 */
	private int controllerId = 0;

	/**
	 * Orientation from before the activity forced landscape, restored by finish.
	 */
	private int previousOrientation;

	/**
	 * Parallel lists: index i of mTrackPoints is a percentage and index i of mTrackUrls is its
	 * URL. trackedPoints[i] marks that point as fired, and trackedPoints stays null when no key
	 * had a numeric suffix.
	 */
	private List<Integer> mTrackPoints;
	private List<String> mTrackUrls;
	private boolean[] trackedPoints;

	private String mClickUrl;
	private String mTrackEndUrl;
	private String mWinUrl;
	private String mVastCPV;
	/**
	 * Runs every UPDATE_INTERVAL on mHandler from the first prepare until onDestroy removes it. It
	 * reschedules itself even while paused or finished, but does nothing else unless the view is
	 * playing.
	 */
	private Runnable mUpdateCurrentPosition = new Runnable() {

		@Override
		public void run() {
			if (mVideoView.isPlaying()) {
				int currentTime = mMediaPlayer.getCurrentPosition();
				// currentTime is in ms and mVideoDuration in seconds, so dividing by both and then
				// by 10 gives a percentage: 7500 ms of a 30 s video is 7500 / 30 / 10 = 25.
				int pastPercentage = (int) ((double) currentTime / mVideoDuration / 10);
				mProgressText.setVisibility(View.VISIBLE);
				// Whole seconds left, by integer division: 30 - 7500 / 1000 = 23.
				mProgressText.setText(String.format(PROGRESS_FORMAT, mVideoDuration - currentTime / 1000));
				if (!mNotSkippable && mCloseBtn.getVisibility() != View.VISIBLE) { // 有close按钮了就不用继续了
					if (needToShowCloseInPlaying) {
						if (currentTime / 1000 + 1 > AD_COULD_BE_CLOSED_LIMIT) {
							mCloseBtn.setVisibility(View.VISIBLE);
							AlphaAnimation a = new AlphaAnimation(0,1);
							a.setDuration(1000);
							mCloseBtn.startAnimation(a);
						}
					}
				}

				if (trackedPoints != null) {
					int arrayLen = trackedPoints.length;
					Log.d(TAG, "video current percentage is : " + pastPercentage);
					for (int i = 0; i < arrayLen; ++i) {
						// Each point fires at most once, on the first tick at or past its
						// percentage; several points can fire in the same tick if playback jumps
						// past them.
						if (!trackedPoints[i] && i < arrayLen && pastPercentage >= mTrackPoints.get(i)) {
                            VastVideoProgressTracker trackTask = new VastVideoProgressTracker();
                            trackTask.execute(mTrackUrls.get(i));
							trackedPoints[i] = true;
						}
					}
				}
                // Sent on every tick while the video is playing, even when no tracking point is
                // due.
                MessageCenter.getInstance(controllerId).sendMessage(new VideoAdMessage(MESSAGE_VIDEO_PROGRESS, pastPercentage));
			}
			// 1s
			mHandler.postDelayed(mUpdateCurrentPosition, UPDATE_INTERVAL);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean isVideoCacheEnabled = true;

		// Window features must be requested before setContentView, which addViewComponents calls
		// further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// always horizontal
		previousOrientation = this.getResources().getConfiguration().orientation;
		// The orientation read just above is captured before the switch to landscape so that
		// finish can put it back.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		Intent starter = getIntent();
		if (starter != null) {
			mClickUrl = starter.getStringExtra("click_url");
			mWinUrl = starter.getStringExtra("win_url");
			mTrackEndUrl = starter.getStringExtra("track_end_url");
            mVastCPV = starter.getStringExtra("vast_cpv");
			// When an extra is absent, require_video_cache and video_latency_check_okay default to
			// true, every other flag defaults to false, and ids and duration default to 0.
			isVideoCacheEnabled = starter.getBooleanExtra("require_video_cache", true);
			mVideoSrcUrl = starter.getStringExtra("vast_media_file");
			mVideoDuration = starter.getIntExtra("vast_duration", 0);
			mPlayStaticAdAfterVideo = starter.getBooleanExtra("play_static_ad_after_video", false);	
			mIsVideoLatencyCheckOkay = starter.getBooleanExtra("video_latency_check_okay", true);
			mNotSkippable = starter.getBooleanExtra("vast_not_skippable", false);
			mDeferClick = starter.getBooleanExtra("vast_defer_click", false);
			mRewardedAd = starter.getBooleanExtra("is_rewarded_ad", false);
			controllerId = starter.getIntExtra("controller_id", 0);
			String jsonStringWithTrackUrls = starter.getStringExtra("track_urls");
			if (jsonStringWithTrackUrls != null) {
				// Malformed JSON only logs the stack trace and leaves the activity without
				// tracking points.
				JSONObject trackUrlsJo = null;
				try {
					trackUrlsJo = new JSONObject(jsonStringWithTrackUrls);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (trackUrlsJo != null) {
					Iterator<String> urlKeys = trackUrlsJo.keys();
	
					int prefixLen = TRACK_KEY_PATTERN.length();
					mTrackPoints = new ArrayList<Integer>();
					mTrackUrls = new ArrayList<String>();
					while(urlKeys.hasNext()){
						String key = urlKeys.next();
						int percentage = -1;
						try {
							// The part of the key after the prefix must be a whole number, e.g.
							// vast_track_url_videoStateTrack50 yields 50. Keys whose suffix does
							// not parse stay at -1 and are skipped.
							percentage = Integer.parseInt(key.substring(prefixLen));
							
						} catch (NumberFormatException nfe) {
						}
						if(percentage != -1){
							mTrackPoints.add(percentage); //key eg: vast_track_url_videoStateTrack0 ... vast_track_url_videoStateTrack99)
							mTrackUrls.add(trackUrlsJo.optString(key));
						}
					}
					// trackedPoints is only allocated when at least one point was parsed, and the
					// update loop checks it for null.
					if(mTrackPoints.size() > 0){
						trackedPoints = new boolean[mTrackPoints.size()];
					}
				}
			}
		}

		// Without a duration or a source URL there is nothing to play, so the activity ends before
		// any view exists; the finish override still restores the orientation.
		if (mVideoDuration == 0 || mVideoSrcUrl == null || mVideoSrcUrl.length() == 0) {
			finish();
			return;
		}

		// The views are built first because the helper's callbacks lead to initVideoView and the
		// player listeners, which use them.
		addViewComponents();
		// The helper is not kept; it reports back only through this activity's
		// IVideoCacheHelperListener methods.
		new VideoCacheHelper(mVideoSrcUrl, this, isVideoCacheEnabled, mIsVideoLatencyCheckOkay);

		mCloseBtn.setImageDrawable(Drawables.CLOSE_BUTTON_SMALL.decodeImage(this));
		mCloseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Close sends the close message and then the will-disappear message, in that
				// order, before finishing.
				MessageCenter.getInstance(controllerId).sendMessage(new VideoAdMessage(MESSAGE_CLOSE_CLICKED));
                MessageCenter.getInstance(controllerId).sendMessage(new VideoAdMessage(MESSAGE_AD_WILL_DISAPPEAR));
				finish();
			}
		});

		mReplayBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Replay restarts from 0. Tracking points already fired and the end URL are not
				// sent again, since trackedPoints and mIsFinishedPlay keep their values.
				mReplayBtn.setVisibility(View.GONE);
				mVideoView.seekTo(0);
				mVideoView.start();
			}
		});

		// Timer runs its task on its own thread, so the visibility change is posted to mHandler to
		// touch the view on the main thread.
		mLatencyTimer = new Timer();
		mLatencyTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mCloseBtn.setVisibility(View.VISIBLE);
					}
				});
			}
		}, SHOW_CLOSE_BUTTON_LATENCY);
	}
	
	@SuppressLint("NewApi") 
	private void addViewComponents() {
		FrameLayout videoAdContainer = new FrameLayout(this);
		videoAdContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		videoAdContainer.setBackgroundColor(Color.BLACK);

		VideoAdView vv = new VideoAdView(this);
		vv.setId(VIDEO_VIEW_ID);
		LayoutParams vvParams = new LayoutParams(
			LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		vvParams.gravity = Gravity.CENTER;
		vv.setLayoutParams(vvParams);
		videoAdContainer.addView(vv);
		
		mLoading = new ProgressBar(this);
		LayoutParams loadingParams = new LayoutParams(
			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		loadingParams.gravity = Gravity.CENTER;
		mLoading.setLayoutParams(loadingParams);
		videoAdContainer.addView(mLoading);
		
		mCloseBtn = new ImageButton(this);
		LayoutParams btnParams = new LayoutParams(
			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		btnParams.gravity = Gravity.TOP | Gravity.RIGHT;
		btnParams.topMargin = (int) getPixel(8);
		btnParams.leftMargin = (int) getPixel(8);
		mCloseBtn.setLayoutParams(btnParams);
		mCloseBtn.setBackgroundResource(0);
		mCloseBtn.setVisibility(View.GONE);
		videoAdContainer.addView(mCloseBtn);

		
		mProgressText = new TextView(this);
		LayoutParams progressTextParams = new LayoutParams(
			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		progressTextParams.gravity = Gravity.TOP | Gravity.LEFT;
		progressTextParams.topMargin = (int) getPixel(10);
		progressTextParams.leftMargin = (int) getPixel(10);
		mProgressText.setLayoutParams(progressTextParams);
		mProgressText.setTextSize(20);
		mProgressText.setTextColor(Color.WHITE);
		videoAdContainer.addView(mProgressText);

		mReplayBtn = new Button(this);
		LayoutParams replayBtnParams = new LayoutParams(
			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		replayBtnParams.gravity = Gravity.CENTER;
		mReplayBtn.setLayoutParams(replayBtnParams);
		mReplayBtn.setTextSize(26);
		mReplayBtn.setText("replay");
		mReplayBtn.setTextColor(Color.WHITE);
		mReplayBtn.setVisibility(View.GONE);
		videoAdContainer.addView(mReplayBtn);

		setContentView(videoAdContainer);
	}

	/**
	 * Converts dp to pixels for this screen, e.g. 8 dp at density 2.0 gives 16 px.
	 */
	private float getPixel(int dipValue) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dipValue, getResources().getDisplayMetrics());
	}

	/**
	 * Pauses and saves the position when a configuration change arrives while the screen is off,
	 * but only once the video is prepared.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		if (!powerManager.isScreenOn() && mIsReadyToPlay) {
			mStopPosition = mVideoView.getCurrentPosition();
			mVideoView.pause();
		}
	}

	/**
	 * Resumes an unfinished video from the saved position. A finished video is instead seeked to
	 * its end so it stays on the last frame without playing. Before prepare, neither branch runs.
	 */
	@Override
	protected void onResume() {
		if (mVideoView != null && mIsReadyToPlay && !mIsFinishedPlay) {
			mVideoView.seekTo(mStopPosition);
			mVideoView.start();
		} else if (mIsFinishedPlay && mVideoDurationFromPlayer != 0) {
			mVideoView.seekTo(mVideoDurationFromPlayer);
		}
		super.onResume();
	}

	/**
	 * Saves the position in ms only while playing; onResume seeks back to it.
	 */
	@Override
	protected void onPause() {
		if (mVideoView != null && mVideoView.isPlaying()) {
			mStopPosition = mVideoView.getCurrentPosition();
			mVideoView.pause();
		}
		super.onPause();
	}

	/**
	 * Marks the activity destroyed for the delayed fall-back runnable, then stops the update loop,
	 * the close timer and playback.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDestroyed = true;
		mHandler.removeCallbacks(mUpdateCurrentPosition);
		if (mLatencyTimer != null) {
			mLatencyTimer.cancel();
		}
		if (mVideoView != null) {
			mVideoView.stopPlayback();
		}
	}

	/**
	 * Back is ignored while the close button is GONE. Once the button is visible or invisible,
	 * back sets the result and sends the same two messages as the close button, and the default
	 * back handling ends the activity.
	 */
	@Override
	public void onBackPressed() {
		if (mCloseBtn.getVisibility() != View.GONE) {
			adPlayed();
			MessageCenter.getInstance(controllerId).sendMessage(new VideoAdMessage(MESSAGE_CLOSE_CLICKED));
			MessageCenter.getInstance(controllerId).sendMessage(new VideoAdMessage(MESSAGE_AD_WILL_DISAPPEAR));
			super.onBackPressed();
		}
	}

	/**
	 * Sends the clicked and will-disappear messages, then hands the click URL to AdClickAsyncTask.
	 */
	private void handleAdClick() {
        MessageCenter.getInstance(controllerId).sendMessage(new VideoAdMessage(VideoAdActivity.MESSAGE_AD_CLICKED));
        MessageCenter.getInstance(controllerId).sendMessage(new VideoAdMessage(VideoAdActivity.MESSAGE_AD_WILL_DISAPPEAR));
        AdClickAsyncTask adClickTask = new AdClickAsyncTask(this);
        adClickTask.execute(mClickUrl);
	}

	/**
	 * Clears any messages with what 0 from mHandler and sets result code 3 with an empty intent
	 * for the caller of this activity.
	 */
	private void adPlayed() {
		mHandler.removeMessages(0);
		setResult(3, new Intent());
	}

	private GestureDetector mGestureDetector;
	
	/**
	 * Feeds every touch on the video view to the gesture detector and consumes it.
	 */
	private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			mGestureDetector.onTouchEvent(event);
			return true;
		}
	};
	
	/**
	 * Only a single tap does anything; the other callbacks return false or do nothing.
	 */
	private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener() {
		private boolean mIsHandlingSingleTap = false;
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (mDeferClick){//视频播放完成才可点击
				return true;
			}
			if (mCloseBtn.getVisibility() == View.VISIBLE) { // ad could be dismissed
				// The flag is never reset, so the click path runs at most once per activity.
				if (mIsHandlingSingleTap)
					return true;
				mIsHandlingSingleTap = true;
				
				if (mVideoView.isPlaying()) {
					mVideoView.stopPlayback();
				}
				
				if (mClickUrl != null) {
					// &_cpv=1 is appended to the click URL before it is sent. A null click URL
					// skips the click messages but still sets the result.
					mClickUrl += "&_cpv=1";
					handleAdClick();
				}

				adPlayed();
			}
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
		}
	};

	/**
	 * The first call wires up the video view: gesture detection, the prepared, completion and
	 * error listeners, then the start of loading. Later calls only swap the URI and start again,
	 * reusing those listeners and their state.
	 */
	private void initVideoView(Uri videoUri) {
		if (mVideoView == null) {
			mVideoView = findViewById(VIDEO_VIEW_ID);
			mGestureDetector = new GestureDetector(this, mGestureListener);
			mVideoView.setVideoURI(videoUri);
			mVideoView.setOnTouchListener(mTouchListener);
			// The start time only feeds the debug log of how long preparing took.
			final long startTime = System.currentTimeMillis();
			mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					if(BuildConstant.isDebugBuild) {
						Log.d(TAG, "Video is ready to play");
						Log.d(TAG, "prepared time : " + (System.currentTimeMillis() - startTime) / 1000  + "s"); 
					}
					
					// Preparing stops the close-button timer; if the timer has already fired, the
					// button stays visible.
					mLatencyTimer.cancel();
					boolean firstPrepare = !mIsReadyToPlay;
					mMediaPlayer = mp;
					mIsReadyToPlay = true;
					mLoading.setVisibility(View.GONE);

					mVideoDurationFromPlayer = mp.getDuration();
					// The player's duration is in ms, and integer division drops the fraction,
					// e.g. 30500 ms becomes 30 s. A 0 from the player keeps the intent's duration.
					int duration = mVideoDurationFromPlayer / 1000;
					if (duration != 0) {
						mVideoDuration = duration;
					}
					
					// Compared in whole seconds, so a 15.9 s video (15) is not over the threshold
					// but a 16 s video is.
					if (duration > AD_SKIPPABLE_THRESHOLD) {
						needToShowCloseInPlaying = true;
					}

					// A video prepared again (back from the background, or a second cache
					// callback) plays on: the update loop, the start message and the win URL were
					// already sent.
					if (!firstPrepare) {
						return;
					}
					mHandler.postDelayed(mUpdateCurrentPosition, UPDATE_INTERVAL);
                    MessageCenter.getInstance(controllerId).sendMessage(new VideoAdMessage(MESSAGE_START_TO_PLAY));
                    
                    // The win URL is fired only when vast_cpv was supplied, with that value added
                    // as _rev.
                    if (mVastCPV != null) {
                    	VastVideoProgressTracker trackTask = new VastVideoProgressTracker();
                    	trackTask.execute(mWinUrl + "&_rev=" + mVastCPV);
                    }
                    
				}

			});

			mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					// Every completion lifts the click deferral and shows replay; the block below
					// runs only for the first completion.
					mDeferClick = false;
					mProgressText.setVisibility(View.GONE);
					mReplayBtn.setVisibility(View.VISIBLE);
					if (!mIsFinishedPlay) {
						mIsFinishedPlay = true;
						adPlayed();
						mCloseBtn.setVisibility(View.VISIBLE);
						MessageCenter.getInstance(controllerId).sendMessage(new VideoAdMessage(MESSAGE_FINISH_PLAYING));
						if (mRewardedAd) {
							MessageCenter.getInstance(controllerId).sendMessage(new VideoAdMessage(MESSAGE_FINISH_PLAYING_REWARD));
						}
						// With the static fall-back enabled, the activity finishes a second later,
						// unless it was closed or destroyed in between.
						if (mPlayStaticAdAfterVideo) {
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (!mDestroyed && !isFinishing()) {
										finish();
										MessageCenter.getInstance(controllerId).sendMessage(new VideoAdMessage(MESSAGE_FALL_BACK_TO_PLAY_IMAGE_AD));
									}
								}
							}, FALL_BACK_TO_PLAY_IMAGE_AD_DELAY_TIME);
						}
						if (mTrackEndUrl != null) {
                            new VastVideoProgressTracker().execute(mTrackEndUrl);
						}
					}
				}

			});

			mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					if(BuildConstant.isDebugBuild) {
						Log.d(TAG, "video media player error code : " + what + " extra : " + extra);
					}
					// A video that can't be played falls back to the image ad, as a cache error
					// does. Returning true marks the error as handled, which stops the completion
					// listener from being called for it.
					finish();
					MessageCenter.getInstance(controllerId).sendMessage(new VideoAdMessage(MESSAGE_FALL_BACK_TO_PLAY_IMAGE_AD));
					return true;
				}

			});

			mVideoView.start();

		} else {
			mVideoView.setVideoURI(videoUri);
			mVideoView.start();
		}
	}

    /**
     * Restores the orientation saved in onCreate: landscape stays landscape, any other known value
     * becomes portrait, and undefined leaves the request alone.
     */
    @Override
    public void finish() {
        if (previousOrientation != Configuration.ORIENTATION_UNDEFINED) {
        	setRequestedOrientation(previousOrientation == Configuration.ORIENTATION_LANDSCAPE
        			? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.finish();
    }

	/**
	 * Only reports that the cached file is ready; playback starts through onFileReadyToPlay.
	 */
	@Override
	public void onFileReady() {
		MessageCenter.getInstance(controllerId).sendMessage(new VideoAdMessage(MESSAGE_VIDEO_READY));
	}

	@Override
	public void onFileReadyToPlay(Uri videoUri) {
		Log.d(TAG, "Video is onFileReadyToPlay");
		initVideoView(videoUri);
	}

	/**
	 * With no cached copy, the video streams from its source URL if the latency check passed.
	 * Otherwise the controller is told to go back to the static ad, with this activity as the
	 * message object.
	 */
	@Override
	public void onNoCacheFileFound() {
		Log.d(TAG, "Video is onNoCacheFileFound");
		if(mIsVideoLatencyCheckOkay) {
			initVideoView(Uri.parse(mVideoSrcUrl));
		} else {
			MessageCenter.getInstance(controllerId).sendMessage(new VideoAdMessage(MESSAGE_LONG_VIDEO_LATENCY_BACK_TO_STATIC, this));
		}
	}

	/**
	 * Posted to mHandler so that finish and the fall-back message run on the main thread,
	 * whichever thread the helper reports from.
	 */
	@Override
	public void onCacheError(final int errorCode) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				finish();
				MessageCenter.getInstance(controllerId).sendMessage( new VideoAdMessage(MESSAGE_FALL_BACK_TO_PLAY_IMAGE_AD));
			}


		});
	}

    /**
     * Fires one GET per execute and ignores the response. Strings that URLUtil rejects as URLs are
     * skipped, and IO errors are only logged before the client's connection manager is shut down.
     */
    private class VastVideoProgressTracker extends AsyncTask<String, Integer, Void> {

		@Override
		protected Void doInBackground(String... params) {
			HttpClient httpClient = new DefaultHttpClient();
			try {
				String urlToTrack = params[0];
				if (URLUtil.isValidUrl(urlToTrack)) {
					HttpGet request = new HttpGet(urlToTrack);
					httpClient.execute(request);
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

	/**
	 * Carries a message name and an optional object through MessageCenter; the one-argument
	 * constructor leaves the object null.
	 */
	public static class VideoAdMessage implements MessageCenter.IMessage {
		public String mMessage;
		public Object mObject;

		public VideoAdMessage(String message) {
			mMessage = message;
		}

		public VideoAdMessage(String message, Object object) {
			mMessage = message;
			mObject = object;
		}

		@Override
		public String getMessage() {
			return mMessage;
		}

		@Override
		public Object getObject() {
			return mObject;
		}

	}
}
