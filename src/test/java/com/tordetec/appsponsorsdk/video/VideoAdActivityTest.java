/*
 * Covers the video path of PopupAd: for the zone "video" a load downloads the media file into the
 * external cache folder before reporting didCacheInterstitial, and presentAd starts
 * VideoAdActivity for a result. The tests drive playback themselves, preparing a Robolectric
 * MediaPlayer for the cached file's URI, handing it to the VideoView's listeners, and moving the
 * main looper clock forward. They check the remaining-time label, when the close button appears,
 * the rewarded status, each tracking URL being fetched exactly once, replay, the three ways the ad
 * ends, and the switch to PopupAdActivity when caching or playback fails. The VideoView is found
 * by id 17, and the other controls by their index in its parent: 2 close, 3 remaining time, 4
 * replay.
 */
package com.tordetec.appsponsorsdk.video;

import static com.github.tomakehurst.wiremock.client.WireMock.aResponse;
import static com.github.tomakehurst.wiremock.client.WireMock.post;
import static com.github.tomakehurst.wiremock.client.WireMock.urlPathEqualTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.tordetec.appsponsorsdk.PopupAd;
import com.tordetec.appsponsorsdk.PopupAdActivity;
import com.tordetec.appsponsorsdk.SdkTestSupport;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoAdActivityTest extends SdkTestSupport {

	private PopupAd ad;
	private Intent started;
	/**
	 * Kept so that a test can drive the screen through pause, stop and destroy.
	 */
	private ActivityController<VideoAdActivity> controller;

	/**
	 * The video cache lives on external storage, so it is mounted before each test; one test
	 * unmounts it to force a failure.
	 */
	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Each call clears the recorded callbacks and builds a new PopupAd with a video listener, so
	 * every load is checked from scratch.
	 */
	private PopupAd loadVideo(Object... settings) throws Exception {
		calls.clear();
		ad = popupAd("video", settings);
		ad.setVideoAdListener(new PopupAd.IVideoAdListener() {
			public void onAdStartPlay() { record("onAdStartPlay"); }
			public void onVideoAdsFinishPlaying() { record("onVideoAdsFinishPlaying"); }
			public void onVideoAdsClick() { record("onVideoAdsClick"); }
		});
		ad.load();
		waitToHear("didCacheInterstitial");
		return ad;
	}

	private VideoAdActivity present() throws Exception {
		ad.presentAd();
		started = shadowOf(host).getNextStartedActivityForResult().intent;
		// After setup the looper is idled so that tasks the screen posted while starting have run
		// before the test looks at it.
		controller = Robolectric.buildActivity(VideoAdActivity.class, started).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/** The device's part: the video is prepared and starts playing. */
	private MediaPlayer prepare(VideoView videoView) throws Exception {
		String uri = shadowOf(videoView).getVideoURIString();
		// Gives this URI a 20,000 ms duration and no preparation delay, so a player created for it
		// can be prepared and started.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(20000, 0));
		MediaPlayer player = new MediaPlayer();
		player.setDataSource(uri);
		player.prepare();
		player.start();
		shadowOf(videoView).getOnPreparedListener().onPrepared(player);
		return player;
	}

	/**
	 * Moves the main looper clock ahead, running the screen's timed tasks on the way.
	 */
	private void play(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * Counts exact matches, query string included, among all GET requests.
	 */
	private int count(String url) {
		return Collections.frequency(gets(), url);
	}

	@Test
	public void loadCachesTheVideoFileBeforeTheAdCountsAsLoaded() throws Exception {
		loadVideo();
		// The cache file is named by the md5 of the video URL inside the external cache folder,
		// and must be as long as the served file.
		File cached = new File(Environment.getExternalStorageDirectory() + VideoCacheHelper.EXTERNAL_CACHE_FOLDER
				+ VideoCacheHelper.md5(server.baseUrl() + "/video.mp4"));
		assertEquals(new File("stubs/wiremock/__files/video.mp4").length(), cached.length());
		assertTrue(ad.isReady());

		// A second load of the same video reuses the cached file: /video.mp4 is fetched only once.
		loadVideo();
		assertTrue(ad.isReady());
		assertEquals(1, count("/video.mp4"));
	}

	@Test
	public void theVideoPlaysWithProgressTrackingAndRewardToItsEnd() throws Exception {
		loadVideo("zone_type", "2");
		VideoAdActivity screen = present();
		assertTrue(started.getBooleanExtra("is_rewarded_ad", false));
		VideoView videoView = (VideoView) screen.findViewById(17);
		// The VideoView plays the cached copy, whose name is the md5 of the intent's
		// vast_media_file.
		assertTrue(shadowOf(videoView).getVideoURIString().endsWith(VideoCacheHelper.md5(started.getStringExtra("vast_media_file"))));

		MediaPlayer player = prepare(videoView);
		assertTrue(calls.contains("onAdStartPlay"));
		// Prepared again, as when the app comes back from the background: the win URL goes out once.
		player = prepare(videoView);
		play(3);
		TextView progress = (TextView) ((ViewGroup) videoView.getParent()).getChildAt(3);
		assertEquals("18s remains", progress.getText().toString());
		View close = ((ViewGroup) videoView.getParent()).getChildAt(2);
		// Three seconds in, the close button is still hidden; three more and it shows.
		assertEquals(View.GONE, close.getVisibility());
		play(3);
		assertEquals(View.VISIBLE, close.getVisibility());
		play(5);
		assertEquals(50, ad.rewardedAdStatus());
		play(9);
		// Completion is delivered by calling the VideoView's completion listener directly.
		shadowOf(videoView).getOnCompletionListener().onCompletion(player);
		assertTrue(calls.contains("onVideoAdsFinishPlaying"));
		assertTrue(calls.contains("onRewardedAdFinished"));
		assertEquals(100, ad.rewardedAdStatus());
		waitFor(() -> count("/track?p=end") == 1);
		// Each quartile point is fetched exactly once, even though the video was prepared twice.
		for (String point : new String[] {"0", "25", "50", "75"}) {
			assertEquals(point, 1, count("/track?p=" + point));
		}
		assertEquals(1, count("/win?ad=video&_rev=0.05"));

		View replay = ((ViewGroup) videoView.getParent()).getChildAt(4);
		assertEquals(View.VISIBLE, replay.getVisibility());
		// Replay hides its own button and starts the video again.
		replay.performClick();
		assertEquals(View.GONE, replay.getVisibility());
		assertTrue(videoView.isPlaying());
	}

	@Test
	public void closeBackAndTapEndTheVideoAd() throws Exception {
		loadVideo();
		VideoAdActivity screen = present();
		VideoView videoView = (VideoView) screen.findViewById(17);
		// released at once, so that only the screen's own tasks stay on the looper
		prepare(videoView).release();
		play(6);
		((ViewGroup) videoView.getParent()).getChildAt(2).performClick();
		assertTrue(calls.contains("willDisappear:UserClosed"));
		assertTrue(screen.isFinishing());
		// Once the screen is destroyed and the ad released, neither leaves anything scheduled.
		controller.pause().stop().destroy();
		ad.release();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

		loadVideo();
		screen = present();
		prepare((VideoView) screen.findViewById(17));
		play(6);
		// Back, after six seconds of play, ends the ad the same way as the close button.
		screen.onBackPressed();
		assertTrue(calls.contains("willDisappear:UserClosed"));
		assertTrue(screen.isFinishing());
		// Back leaves the ad ready to load again.
		calls.clear();
		ad.load();
		waitToHear("didCacheInterstitial");

		screen = present();
		videoView = (VideoView) screen.findViewById(17);
		prepare(videoView);
		play(6);
		long now = SystemClock.uptimeMillis();
		// A tap is a down and up pair at (10, 10), 50 ms apart.
		videoView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		videoView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		assertTrue(calls.contains("willDisappear:UserClicked"));
		assertTrue(calls.contains("onVideoAdsClick"));
		final VideoAdActivity tapped = screen;
		// The tapped screen finishes later, after following the click to the advertised app's
		// market page.
		waitFor(() -> tapped.isFinishing());
		assertTrue(gets().contains("/click?ad=video&_cpv=1"));
		assertEquals("market://details?id=com.example.advertised",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

		// An image ad that follows the video ad is ready once it is loaded.
		server.stubFor(post(urlPathEqualTo("/ad/request")).atPriority(1).willReturn(aResponse().withBody("{\"html\": \"<b>ad</b>\"}")));
		// The ad answer at priority 1 replaces the video answer with plain markup, so this load
		// caches an image ad.
		calls.clear();
		ad.load();
		waitToHear("didCacheInterstitial");
		assertTrue(ad.isReady());
	}

	@Test
	public void aCacheOrPlaybackErrorFallsBackToTheImageAd() throws Exception {
		loadVideo();
		// Storage is unmounted after the load, so at present time the cached file can't be
		// reached: the screen finishes at once and the host is asked to start PopupAdActivity with
		// the same markup and click URL.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		VideoAdActivity screen = present();
		assertTrue(screen.isFinishing());
		Intent fallback = shadowOf(host).getNextStartedActivityForResult().intent;
		assertEquals(PopupAdActivity.class.getName(), fallback.getComponent().getClassName());
		assertEquals(started.getStringExtra("click_url"), fallback.getStringExtra("click_url"));
		assertEquals(started.getStringExtra("html"), fallback.getStringExtra("html"));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		loadVideo();
		screen = present();
		VideoView videoView = (VideoView) screen.findViewById(17);
		// A playback error reported through the VideoView's error listener leads to the same
		// switch to PopupAdActivity.
		shadowOf(videoView).getOnErrorListener().onError(prepare(videoView), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertTrue(screen.isFinishing());
		fallback = shadowOf(host).getNextStartedActivityForResult().intent;
		assertEquals(PopupAdActivity.class.getName(), fallback.getComponent().getClassName());
	}
}
