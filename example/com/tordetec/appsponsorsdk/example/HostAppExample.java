package com.tordetec.appsponsorsdk.example;

import static com.github.tomakehurst.wiremock.core.WireMockConfiguration.options;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.belriza.api.ApiClient;
import com.belriza.api.model.CreateSessionResponse;
import com.belriza.api.model.DeviceInfo;
import com.belriza.sdk.VoxelAppConfig;
import com.github.tomakehurst.wiremock.WireMockServer;
import com.github.tomakehurst.wiremock.stubbing.ServeEvent;
import com.tordetec.appsponsorsdk.AdManager;
import com.tordetec.appsponsorsdk.PopupAd;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The SDK's example: a host app that shows a PopupAd, and the ApiClient's calls. Robolectric plays
 * the device, WireMock the ad server and the Voxel API server (stubs/wiremock). Run it with
 * mvn -q test -Dtest=HostAppExample -Dexample.zone=html (see the README for its properties).
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

	/** What an app integrating the SDK does: create, listen, load, present when cached. */
	public static class HostActivity extends Activity implements PopupAd.PopupAdListener, PopupAd.IVideoAdListener {
		PopupAd popupAd;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			HashMap<String, Object> settings = new HashMap<String, Object>();
			for (String pair : System.getProperty("example.settings", "").split(";")) {
				String[] kv = pair.split("=", 2);
				if (kv.length == 2) {
					boolean flag = kv[1].equals("true") || kv[1].equals("false");
					settings.put(kv[0], flag ? (Object) Boolean.valueOf(kv[1]) : kv[1]);
				}
			}
			popupAd = new PopupAd(this, System.getProperty("example.zone", "html"), settings);
			popupAd.setPopupAdListener(this);
			popupAd.setVideoAdListener(this);
			popupAd.load();
		}

		public void didCacheInterstitial() {
			say("didCacheInterstitial");
			runOnUiThread(new Runnable() {
				public void run() {
					popupAd.presentAd();
				}
			});
		}

		public void willAppear() { say("willAppear"); }
		public void willDisappear(DisappearReason reason) { say("willDisappear(" + reason + ")"); }
		public void popoverDidFailToLoadWithError(Exception e) { say("popoverDidFailToLoadWithError: " + e.getMessage()); }
		public void onRewardedAdFinished() { say("onRewardedAdFinished, rewardedAdStatus " + popupAd.rewardedAdStatus()); }
		public void onAdStartPlay() { say("onAdStartPlay"); }
		public void onVideoAdsFinishPlaying() { say("onVideoAdsFinishPlaying"); }
		public void onVideoAdsClick() { say("onVideoAdsClick"); }
	}

	static void say(String line) {
		System.out.print("\n[example] " + line);
	}

	@Test
	public void run() throws Exception {
		WireMockServer server = new WireMockServer(options().dynamicPort()
				.usingFilesUnderDirectory(System.getProperty("example.stubs", "stubs/wiremock")));
		server.start();
		try {
			if (Boolean.getBoolean("example.api")) {
				runApiClient(server);
			} else {
				runPopupAd(server);
			}
		} finally {
			server.stop();
			System.out.println();
		}
	}

	private void runPopupAd(WireMockServer server) throws Exception {
		System.setProperty(AdManager.SERVER_URL_PROPERTY, server.baseUrl() + "/ad/request");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		say("SDK " + PopupAd.getSDKVersion() + ", zone " + System.getProperty("example.zone", "html"));
		HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();

		Intent started = null;
		for (int i = 0; i < 500 && started == null && host.popupAd.state != PopupAd.AdState.MNGAdStateCreated; i++) {
			idle(10);
			started = shadowOf(host).getNextStartedActivity();
		}
		if (started == null) {
			return;
		}
		// The device's part: it launches the screen that presentAd() asked for.
		Activity screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started)
				.setup().get();
		idle(300);
		say("screen: " + screen.getClass().getSimpleName());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View content = dialog.findViewById(android.R.id.content);
			say("dialog: " + texts(content));
			findText(content, "Close").performClick();
		} else if (screen.findViewById(17) instanceof VideoView) {
			playVideo((VideoView) screen.findViewById(17));
		} else {
			WebView webView = (WebView) screen.findViewById(258);
			say("WebView HTML: " + new String(Base64.decode(shadowOf(webView).getLastLoadData().data, Base64.DEFAULT), "UTF-8"));
			View frame = screen.findViewById(257);
			say("frame: " + (frame == null ? "none (full screen)"
					: frame.getLayoutParams().width + "x" + frame.getLayoutParams().height));
			View close = screen.findViewById(259);
			say("close button: " + close.getLayoutParams().width + "x" + close.getLayoutParams().height);
			close.performClick();
		}
		idle(300);
		List<ServeEvent> events = server.getAllServeEvents();
		Collections.reverse(events);
		for (ServeEvent event : events) {
			say("ad server got " + event.getRequest().getMethod() + " " + event.getRequest().getUrl());
		}
	}

	/** The device's part of a video: the file is prepared, played to its end and completed. */
	private void playVideo(VideoView videoView) throws Exception {
		String uri = shadowOf(videoView).getVideoURIString();
		say("VideoView plays: " + uri);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(20000, 0));
		MediaPlayer player = new MediaPlayer();
		player.setDataSource(uri);
		player.prepare();
		player.start();
		shadowOf(videoView).getOnPreparedListener().onPrepared(player);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		say("progress: " + texts(videoView.getRootView()));
		shadowOf(videoView).getOnCompletionListener().onCompletion(player);
	}

	private void runApiClient(WireMockServer server) throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ApiClient client = new ApiClient("127.0.0.1", server.port(), false);
		client.setToken("example-token");
		client.setSecretKey("example-secret");
		DeviceInfo device = new DeviceInfo(activity);
		client.setDeviceInfo(device);
		client.setBundleId(activity.getPackageName());
		client.setConnectivity("wifi");

		say("init: " + client.init(device, "1.0", DeviceInfo.Orientation.PORTRAIT).getData());
		HashMap<String, Integer> latency = new HashMap<String, Integer>();
		latency.put("connect", 42);
		client.latencyComplete(true, latency);
		say("latencyComplete: sent");
		VoxelAppConfig config = new VoxelAppConfig();
		config.setCampaignId(42);
		config.setAppId("placeholder-app");
		config.setDatacenters(Arrays.asList("us-east", "eu-west"));
		config.setSaveAppData(true);
		CreateSessionResponse session = client.createSession(config);
		say("createSession: " + session.getStatusCode() + " " + session.getData());
		long id = session.getData().getLong("id");
		String token = session.getData().getString("session_token");
		HashMap<String, Object> metrics = new HashMap<String, Object>();
		metrics.put("fps", 30);
		client.updateSessionMetrics(id, token, true, metrics);
		say("updateSessionMetrics: sent");
		HashMap<String, Object> event = new HashMap<String, Object>();
		event.put("name", "tap");
		client.logSessionEvent(id, token, event);
		say("logSessionEvent: sent");
		say("requestAd: " + (client.requestAd() != null ? "a valid campaign" : "no campaign"));
		client.reportEvent(event);
		say("reportEvent: sent");
		List<ServeEvent> events = server.getAllServeEvents();
		Collections.reverse(events);
		for (ServeEvent served : events) {
			say("signed URL: " + served.getRequest().getMethod() + " " + served.getRequest().getAbsoluteUrl()
					+ " -> " + served.getResponse().getStatus());
		}
	}

	private static void idle(long millis) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(millis);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String texts(View view) {
		if (view instanceof TextView) {
			return "[" + ((TextView) view).getText() + "]";
		}
		StringBuilder all = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				all.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return all.toString();
	}

	private static View findText(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
