/*
 * Checks the Voxel interstitial path of PopupAd and PopupAdActivity. For the zone "voxel"
 * presenting shows a dialog with the campaign name and Install and Close buttons, whose clicks
 * report UserClicked and UserClosed and end the ad; for "voxel_off" the usual WebView popup shows
 * first and the dialog opens only after a tap in it. present() loads and presents an ad, and
 * button() finds dialog buttons by their exact text in the most recent dialog.
 */
package com.tordetec.appsponsorsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VoxelInterstitialTest extends SdkTestSupport {

	private PopupAd ad;

	/**
	 * Like the plain popup test's helper, but passes extra settings and also requires the ad to be
	 * ready before presenting.
	 */
	private PopupAdActivity present(String zone, Object... settings) throws Exception {
		ad = popupAd(zone, settings);
		ad.load();
		waitToHear("didCacheInterstitial");
		assertTrue(ad.isReady());
		ad.presentAd();
		Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(PopupAdActivity.class, started).setup().get();
	}

	/**
	 * Requires the latest dialog to be showing, then searches its content view; returns null when
	 * no view has the text.
	 */
	private static View button(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return find(dialog.findViewById(android.R.id.content), text);
	}

	/**
	 * Depth-first, parents before children, first match wins; the loop condition checks for a
	 * ViewGroup before every cast, so a leaf view ends the search at once.
	 */
	private static View find(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void theInterstitialReplacesThePopupAndItsInstallAndCloseEndTheAd() throws Exception {
		PopupAdActivity screen = present("voxel");
		assertNotNull(button("Campaign 42"));
		// This zone's win URL carries sub4=3, where the plain html zone's carries sub4=0.
		waitFor(() -> gets().contains("/win?ad=voxel&sub4=3"));

		button("Install").performClick();
		// Install reports UserClicked at index 2, after didCacheInterstitial and willAppear, and
		// starts the click screen with the click URL.
		assertEquals("willDisappear:UserClicked", calls.get(2));
		Intent click = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(click.getStringExtra("url").endsWith("/click?ad=voxel&sub4=3"));

		button("Close").performClick();
		// Close then reports UserClosed as a second willDisappear at index 3, finishes the popup
		// and leads to a GET of the campaign's track URL.
		assertEquals("willDisappear:UserClosed", calls.get(3));
		assertTrue(screen.isFinishing());
		waitFor(() -> gets().contains("/track?voxel=42"));
		// The session ended: the campaign is cleared and readiness follows the ad state again.
		assertFalse(ad.isReady());
		ad.load();
		waitFor(() -> adRequests().size() == 2);
	}

	@Test
	public void aRewardedInterstitialRewardsWhenItsPlayTimeRunsOut() throws Exception {
		// zone_type 2 is the setting the video tests also use for a rewarded ad.
		present("voxel", "zone_type", "2");
		// Moving the main looper clock 30 seconds ahead runs the timed tasks that end the
		// interstitial's play time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertTrue(calls.contains("onRewardedAdFinished"));
		assertEquals(100, ad.rewardedAdStatus());
		waitFor(() -> gets().contains("/track?voxel=42"));
		button("Close").performClick();
		assertEquals("willDisappear:UserClosed", calls.get(calls.size() - 1));
	}

	@Test
	public void withTheFlagOffThePopupShowsAndATapOpensTheInterstitial() throws Exception {
		PopupAdActivity screen = present("voxel_off");
		WebView webView = (WebView) screen.findViewById(258);
		waitFor(() -> gets().contains("/win?ad=voxel_off&sub4=2"));
		// A tap is imitated by starting a navigation to the click URL in the WebView client.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, server.baseUrl() + "/click?ad=voxel_off", null);
		assertEquals("willDisappear:UserClicked", calls.get(2));
		assertNotNull(button("Campaign 42"));
		// The popup stays open under the dialog that the tap opened.
		assertFalse(screen.isFinishing());
	}

	@Test
	public void withTheFlagOffBackClosesThePopup() throws Exception {
		PopupAdActivity screen = present("voxel_off");
		screen.onBackPressed();
		assertEquals("willDisappear:UserClosed", calls.get(calls.size() - 1));
		assertTrue(screen.isFinishing());
	}
}
