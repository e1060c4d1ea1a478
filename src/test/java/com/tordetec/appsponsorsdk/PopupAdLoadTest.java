/*
 * Exercises PopupAd.load against the WireMock server: the form fields sent with an ad request,
 * loading at construction, the errors reported for an unknown zone, an unreachable server and a
 * non-JSON answer, a minimal ad answer, and the cache and scheduled tasks around resetState and
 * release. Requests are read back as form bodies through adRequests and param from the shared base
 * class, and every check of callbacks or requests waits through waitFor, since the work finishes
 * on other threads.
 */
package com.tordetec.appsponsorsdk;

import static com.github.tomakehurst.wiremock.client.WireMock.aResponse;
import static com.github.tomakehurst.wiremock.client.WireMock.post;
import static com.github.tomakehurst.wiremock.client.WireMock.urlPathEqualTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PopupAdLoadTest extends SdkTestSupport {

	@Test
	public void loadSendsSettingsAndTargetingAndCachesTheAd() throws Exception {
		// A known ANDROID_ID makes the device_id field checkable.
		Settings.Secure.putString(host.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		// Settings follow the zone as key, value pairs; testMode true is sent as test=1.
		PopupAd ad = popupAd("html", "keywords", "sports", "country", "NZ", "testMode", true);
		ad.setYob("1990");
		ad.load();
		waitToHear("didCacheInterstitial");
		assertTrue(ad.isReady());

		String body = adRequests().get(0);
		assertEquals("html", param(body, "zone"));
		assertEquals("sports", param(body, "keywords"));
		assertEquals("NZ", param(body, "country"));
		assertEquals("1990", param(body, "yob"));
		assertEquals("1", param(body, "test"));
		// The host activity runs in portrait, which the request carries as "p".
		assertEquals("p", param(body, "orient"));
		assertEquals("1", param(body, "vast"));
		assertEquals("1", param(body, "zone_type"));
		assertEquals("device-1", param(body, "device_id"));
		// Only the form of nw is checked: one of 0, 1 or 2.
		assertTrue(body, param(body, "nw").matches("[012]"));
		int depth = Integer.parseInt(param(body, "session_depth"));

		ad.presentAd();
		// An ad that was presented is not reused from cache: after resetState the next load sends
		// a second request, whose session_depth is one higher.
		ad.resetState();
		ad.load();
		waitFor(() -> adRequests().size() == 2);
		assertEquals(depth + 1, Integer.parseInt(param(adRequests().get(1), "session_depth")));
	}

	@Test
	public void precacheAtInitLoadsAfterTheLatencyCheck() throws Exception {
		// No load() call here; the precache_at_init setting alone leads to exactly one request and
		// a cached ad.
		popupAd("html", "precache_at_init", true);
		waitToHear("didCacheInterstitial");
		assertEquals(1, adRequests().size());
	}

	@Test
	public void failedLoadsReportTheErrorAndTheNextLoadRequestsAgain() throws Exception {
		PopupAd ad = popupAd("unknown_zone");
		ad.load();
		waitToHear("fail:no ads available");
		assertFalse(ad.isReady());
		ad.load();
		// The failure is not cached: the second load sends a second request and fails again,
		// giving two callbacks.
		waitFor(() -> calls.size() == 2 && adRequests().size() == 2);

		// Nothing listens on port 1 of the loopback address, so the connection fails with a
		// message different from the server's "no ads available".
		System.setProperty(AdManager.SERVER_URL_PROPERTY, "http://127.0.0.1:1/ad/request");
		ad.load();
		waitFor(() -> calls.size() == 3);
		assertTrue(calls.get(2), calls.get(2).startsWith("fail:") && !calls.get(2).equals(calls.get(0)));
		ad.load();
		waitFor(() -> calls.size() == 4);
		// A repeated connection failure reports the same message as the first one.
		assertEquals(calls.get(2), calls.get(3));

		// An answer that is not JSON fails the load, and the next load asks the server again.
		System.setProperty(AdManager.SERVER_URL_PROPERTY, server.baseUrl() + "/ad/request");
		// Priority 1 makes this answer win over the mappings loaded from stubs/wiremock.
		server.stubFor(post(urlPathEqualTo("/ad/request")).atPriority(1).willReturn(aResponse().withBody("not json")));
		ad.load();
		waitFor(() -> calls.size() == 5);
		assertTrue(calls.get(4), calls.get(4).startsWith("fail:"));
		ad.load();
		// Four requests reached the server: two for the unknown zone and two non-JSON ones; the
		// port-1 attempts never arrived.
		waitFor(() -> calls.size() == 6 && adRequests().size() == 4);
	}

	@Test
	public void anAdWithoutExternalArgsLoadsAndShows() throws Exception {
		// The answer carries only html, width and height.
		server.stubFor(post(urlPathEqualTo("/ad/request")).atPriority(1)
				.willReturn(aResponse().withBody("{\"html\": \"<b>ad</b>\", \"width\": 300, \"height\": 250}")));
		PopupAd ad = popupAd("plain");
		ad.load();
		waitToHear("didCacheInterstitial");
		assertTrue(ad.isReady());
		ad.presentAd();
		// Exactly two callbacks, in this order, and nothing else.
		assertEquals(Arrays.asList("didCacheInterstitial", "willAppear"), calls);
		assertEquals(PopupAd.AdState.MNGAdStateDisplayed, ad.state);
	}

	@Test
	public void resetStateReusesTheCachedAdAndReleaseStopsTheLatencyChecks() throws Exception {
		assertEquals(AdManager.MNG_SDK_VERSION, PopupAd.getSDKVersion());
		PopupAd ad = popupAd("html");
		ad.load();
		waitToHear("didCacheInterstitial");
		// resetState clears readiness but keeps the cached ad: the next load reports
		// didCacheInterstitial without a second request.
		ad.resetState();
		assertFalse(ad.isReady());
		ad.load();
		waitFor(() -> calls.size() == 2);
		assertEquals("didCacheInterstitial", calls.get(1));
		assertEquals(1, adRequests().size());

		// While the ad is alive a task sits on the main looper for a later time; after release
		// nothing is scheduled, shown by a zero next-task time.
		assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().compareTo(Duration.ZERO) > 0);
		ad.release();
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}
}
