/*
 * Base of the SDK's Robolectric tests: before each test it starts a WireMock server on a free port
 * with mappings from stubs/wiremock, points the SDK at it through a system property and builds a
 * host Activity, and after each test it stops the server and clears that property. popupAd builds
 * a PopupAd whose listener turns each callback into a string in calls. SDK work ends on background
 * threads and the main looper, so tests check calls and server requests through waitFor, which
 * idles the looper and polls for up to ten seconds.
 */
package com.tordetec.appsponsorsdk;

import static com.github.tomakehurst.wiremock.core.WireMockConfiguration.options;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.github.tomakehurst.wiremock.WireMockServer;
import com.github.tomakehurst.wiremock.stubbing.ServeEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/** Starts the ad server's stand-in and a host Activity, and records what a PopupAd tells its host. */
public abstract class SdkTestSupport {
	protected WireMockServer server;
	protected Activity host;
	/**
	 * Holds entries such as "didCacheInterstitial", "willDisappear:UserClosed" or "fail:" plus the
	 * error message; written by record under this object's lock, while tests also read and clear
	 * it directly.
	 */
	protected final List<String> calls = new ArrayList<String>();

	@Before
	public void startStandIn() {
		// A dynamic port lets each test get a free port; mappings and response files come from
		// stubs/wiremock.
		server = new WireMockServer(options().dynamicPort().usingFilesUnderDirectory("stubs/wiremock"));
		server.start();
		// Set before any PopupAd exists; tests may point it elsewhere, and stopStandIn removes it.
		System.setProperty(AdManager.SERVER_URL_PROPERTY, server.baseUrl() + "/ad/request");
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopStandIn() {
		server.stop();
		// Cleared so no later test reaches for the URL of a stopped server.
		System.clearProperty(AdManager.SERVER_URL_PROPERTY);
	}

	/**
	 * Settings alternate key and value: ("html", "keywords", "sports") gives the map
	 * {keywords=sports}; an odd count fails at settings[i + 1], and a key that is not a String
	 * fails the cast.
	 */
	protected PopupAd popupAd(String zone, Object... settings) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < settings.length; i += 2) {
			map.put((String) settings[i], settings[i + 1]);
		}
		PopupAd ad = new PopupAd(host, zone, map);
		ad.setPopupAdListener(new PopupAd.PopupAdListener() {
			public void willAppear() { record("willAppear"); }
			public void willDisappear(DisappearReason reason) { record("willDisappear:" + reason); }
			// A null message is recorded as "fail:null".
			public void popoverDidFailToLoadWithError(Exception e) { record("fail:" + e.getMessage()); }
			public void didCacheInterstitial() { record("didCacheInterstitial"); }
			public void onRewardedAdFinished() { record("onRewardedAdFinished"); }
		});
		return ad;
	}

	/** The bodies of the ad requests that the stand-in received, oldest first. */
	protected List<String> adRequests() {
		List<String> bodies = new ArrayList<String>();
		for (ServeEvent event : server.getAllServeEvents()) {
			if (event.getRequest().getUrl().equals("/ad/request")) {
				// The server lists the most recent event first, so inserting at the front yields
				// oldest first; only the exact path "/ad/request" counts.
				bodies.add(0, event.getRequest().getBodyAsString());
			}
		}
		return bodies;
	}

	/** The URLs the stand-in was asked for with GET, oldest first. */
	protected List<String> gets() {
		List<String> urls = new ArrayList<String>();
		for (ServeEvent event : server.getAllServeEvents()) {
			if (event.getRequest().getMethod().getName().equals("GET")) {
				// The recorded URL keeps its query string, so tests compare values such as
				// "/win?ad=html&sub4=0".
				urls.add(0, event.getRequest().getUrl());
			}
		}
		return urls;
	}

	/**
	 * Returns the raw, undecoded value, or null when the field is absent. The prefix includes "=",
	 * so in "zone=html&zone_type=1" a search for "zone_type" skips "zone=html" and returns "1".
	 */
	protected static String param(String body, String name) {
		for (String pair : body.split("&")) {
			if (pair.startsWith(name + "=")) {
				return pair.substring(name.length() + 1);
			}
		}
		return null;
	}

	/**
	 * Synchronized because listener callbacks may run on threads other than the polling test
	 * thread.
	 */
	protected synchronized void record(String call) {
		calls.add(call);
	}

	protected synchronized boolean heard(String call) {
		return calls.contains(call);
	}

	/** Runs the main looper and lets the SDK's background tasks work until the condition holds. */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		// Deadline of 10,000 ms of wall time; the condition is checked before the deadline, so it
		// always gets at least one check after an idle.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Runs every task due on the main looper, including callbacks posted there from
			// background threads.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out; heard " + calls, System.currentTimeMillis() < end);
			// A short pause gives the SDK's background threads time to progress before the next
			// poll.
			Thread.sleep(10);
		}
	}

	protected void waitToHear(final String call) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return heard(call); }
		});
	}
}
