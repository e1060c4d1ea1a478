/*
 * Checks that a loaded PopupAd starts PopupAdActivity with the ad's markup, size and URLs as
 * intent extras, and that the activity lays out the ad, reports its win URL and ends on the close
 * button, back, or a tap in the ad. Each test goes through present(), which loads an ad for a zone
 * from the WireMock server, waits until the ad is cached and its images are held, calls presentAd,
 * and builds the activity from the intent the host was asked to start. The tests treat view id 258
 * as the WebView, 257 as the frame around it and 259 as the close button.
 */
package com.tordetec.appsponsorsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PopupAdActivityTest extends SdkTestSupport {

	/**
	 * Both fields are set by present() and read by the test that called it afterwards.
	 */
	private PopupAd ad;
	private Intent started;

	/**
	 * Waits until the static PopupAd.adImageMap holds the given number of images before
	 * presenting, so the intent's markup already embeds them as data URIs; "html_frame" expects 2,
	 * the other zones 1.
	 */
	private PopupAdActivity present(String zone, final int images) throws Exception {
		ad = popupAd(zone);
		ad.load();
		waitToHear("didCacheInterstitial");
		waitFor(() -> PopupAd.adImageMap.size() == images);
		ad.presentAd();
		// presentAd starts the screen for a result from the host, so the intent is taken from the
		// host's shadow and the activity is then built with those same extras.
		started = shadowOf(host).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(PopupAdActivity.class, started).setup().get();
	}

	private static String loadedHtml(PopupAdActivity screen) throws Exception {
		// The WebView's last loadData payload is Base64 text, so it is decoded as UTF-8 before the
		// markup is searched.
		WebView webView = (WebView) screen.findViewById(258);
		return new String(Base64.decode(shadowOf(webView).getLastLoadData().data, Base64.DEFAULT), "UTF-8");
	}

	@Test
	public void presentAdStartsThePopupWithTheAd() throws Exception {
		PopupAdActivity screen = present("html", 1);
		// Index 0 holds didCacheInterstitial from the load, so willAppear must be the second
		// callback.
		assertEquals("willAppear", calls.get(1));
		assertEquals(PopupAdActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getStringExtra("html").contains("src=\"data:image;base64,"));
		assertEquals(300, started.getIntExtra("width", 0));
		assertEquals(250, started.getIntExtra("height", 0));
		// The server runs on a dynamic port, so only the ends of the win and click URLs are
		// compared.
		assertTrue(started.getStringExtra("win_url").endsWith("/win?ad=html"));
		assertTrue(started.getStringExtra("click_url").endsWith("/click?ad=html"));
		// A wide ad in a portrait host is rotated to landscape.
		assertTrue(started.getBooleanExtra("force_rotate", false));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
	}

	@Test
	public void theScreenShowsTheAdInItsFrameWithACloseButton() throws Exception {
		PopupAdActivity screen = present("html", 1);
		assertTrue(loadedHtml(screen).contains("<img src=\"data:image;base64,iVBOR"));
		View frame = screen.findViewById(257);
		assertEquals(336, frame.getLayoutParams().width);
		assertEquals(286, frame.getLayoutParams().height);
		assertTrue(screen.findViewById(259).getLayoutParams().width > 0);
		// The win URL is requested in the background with sub4=0 appended, so the test polls the
		// server's GET log instead of checking once.
		waitFor(() -> gets().contains("/win?ad=html&sub4=0"));

		screen = present("html_frame", 2);
		frame = screen.findViewById(257);
		// The custom frame (336x286) is scaled from the small landscape frame's 390x200 to the ad.
		assertEquals(258, frame.getLayoutParams().width);
		assertEquals(357, frame.getLayoutParams().height);

		screen = present("html_full", 1);
		// The "html_full" zone has no frame view, so the close button is anchored to the top of
		// the WebView (id 258) instead.
		assertNull(screen.findViewById(257));
		RelativeLayout.LayoutParams close = (RelativeLayout.LayoutParams) screen.findViewById(259).getLayoutParams();
		assertEquals(258, close.getRules()[RelativeLayout.ALIGN_TOP]);
	}

	@Test
	public void closeButtonAndBackCloseTheAd() throws Exception {
		PopupAdActivity screen = present("html", 1);
		screen.findViewById(259).performClick();
		// Calls so far: didCacheInterstitial, willAppear, then this one at index 2; the activity
		// also returns result code 3 to the host.
		assertEquals("willDisappear:UserClosed", calls.get(2));
		assertEquals(3, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
		ad.load();
		// A closed ad is not served again: the new load sends a second request and reports a fresh
		// didCacheInterstitial at index 3.
		waitFor(() -> adRequests().size() == 2 && calls.lastIndexOf("didCacheInterstitial") == 3);

		// Only the callbacks are cleared; the server log is not, so this present adds the third
		// request and the following load the fourth.
		calls.clear();
		screen = present("html", 1);
		screen.onBackPressed();
		assertEquals("willDisappear:UserClosed", calls.get(calls.size() - 1));
		assertTrue(screen.isFinishing());
		ad.load();
		waitFor(() -> adRequests().size() == 4);
	}

	@Test
	public void aTapInTheAdOpensTheClickUrlsFinalAddress() throws Exception {
		PopupAdActivity screen = present("html", 1);
		WebView webView = (WebView) screen.findViewById(258);
		// A tap is imitated by handing the WebView client the start of a navigation to the click
		// URL.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, server.baseUrl() + "/click?ad=html", null);
		assertEquals("willDisappear:UserClicked", calls.get(2));
		assertTrue(screen.isFinishing());

		// The click starts a second PopupAdActivity from the application context, carrying the
		// click URL with sub4=0 appended.
		Intent click = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(click.getStringExtra("url").endsWith("/click?ad=html&sub4=0"));
		final PopupAdActivity clickScreen = Robolectric.buildActivity(PopupAdActivity.class, click).setup().get();
		// That screen follows the click address and finishes on its own after starting a VIEW
		// intent for the advertised app's market page.
		waitFor(() -> clickScreen.isFinishing());
		Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.example.advertised", market.getDataString());
		ad.load();
		waitFor(() -> adRequests().size() == 2);
	}
}
