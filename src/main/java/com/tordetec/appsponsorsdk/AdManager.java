package com.tordetec.appsponsorsdk;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * Builds the ad request that PopupAd sends to the ad server, and counts the ads shown per zone.
 */
public class AdManager {

	public static final String MNG_SDK_VERSION = "1.0";

	public static final String DEFAULT_SERVER_URL = "http://cdn.adnetwork.example/ad/request";
	// A system property, when set, points the requests at another ad server.
	public static final String SERVER_URL_PROPERTY = "appsponsorsdk.server_url";

	// Ads shown per zone in this app session; each zone's next request carries its count.
	private static final Map<String, Integer> sessionDepth = new HashMap<String, Integer>();

	private boolean testMode = false;
	private boolean interstitialView = false;
	private String keywords = "";
	private List<BasicNameValuePair> appInfoPairs = new LinkedList<BasicNameValuePair>();
	private List<BasicNameValuePair> appendParameters = new LinkedList<BasicNameValuePair>();

	// PopupAd hands in its context; nothing in the request depends on it.
	public AdManager(Context context) {
	}

	public void setTestMode(boolean testMode) {
		this.testMode = testMode;
	}

	public void setAppInfoPairs(List<BasicNameValuePair> appInfoPairs) {
		this.appInfoPairs = appInfoPairs;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public void setInterstitialView(boolean interstitialView) {
		this.interstitialView = interstitialView;
	}

	public void setAppendParameters(List<BasicNameValuePair> appendParameters) {
		this.appendParameters = appendParameters;
	}

	public HttpPost serverRequest(String zoneId) {
		HttpPost httppost = new HttpPost(System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL));
		List<NameValuePair> pairs = new LinkedList<NameValuePair>();
		pairs.add(new BasicNameValuePair("zone", zoneId));
		pairs.add(new BasicNameValuePair("test", testMode ? "1" : "0"));
		pairs.add(new BasicNameValuePair("interstitial", interstitialView ? "1" : "0"));
		pairs.add(new BasicNameValuePair("keywords", keywords));
		pairs.addAll(appInfoPairs);
		pairs.addAll(appendParameters);
		pairs.add(new BasicNameValuePair("session_depth", String.valueOf(getSessionDepthCount(zoneId))));
		pairs.add(new BasicNameValuePair("sdk_version", MNG_SDK_VERSION));
		try {
			httppost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
		}
		return httppost;
	}

	public void increaseSessionDepthCount(String zoneId) {
		synchronized (sessionDepth) {
			sessionDepth.put(zoneId, getSessionDepthCount(zoneId) + 1);
		}
	}

	private int getSessionDepthCount(String zoneId) {
		synchronized (sessionDepth) {
			Integer count = sessionDepth.get(zoneId);
			return count == null ? 0 : count;
		}
	}
}
