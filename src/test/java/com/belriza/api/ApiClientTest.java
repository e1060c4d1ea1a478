package com.belriza.api;

import static com.github.tomakehurst.wiremock.client.WireMock.aResponse;
import static com.github.tomakehurst.wiremock.client.WireMock.any;
import static com.github.tomakehurst.wiremock.client.WireMock.get;
import static com.github.tomakehurst.wiremock.client.WireMock.urlPathEqualTo;
import static com.github.tomakehurst.wiremock.core.WireMockConfiguration.options;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belriza.api.model.CreateSessionResponse;
import com.belriza.api.model.DeviceInfo;
import com.belriza.api.model.ServerResponse;
import com.belriza.sdk.VoxelAppConfig;
import com.github.tomakehurst.wiremock.WireMockServer;
import com.github.tomakehurst.wiremock.stubbing.ServeEvent;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.conn.params.ConnManagerParams;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
	private WireMockServer server;
	private ApiClient client;

	@Before
	public void startStandIn() {
		server = new WireMockServer(options().dynamicPort().usingFilesUnderDirectory("stubs/wiremock"));
		server.start();
		client = new ApiClient("127.0.0.1", server.port(), false);
		client.setToken("token-1");
		client.setSecretKey("secret-1");
		client.setBundleId("com.example.host");
		client.setConnectivity("wifi");
	}

	@After
	public void stopStandIn() {
		server.stop();
	}

	/** The last request's method, path and decoded query parameters. */
	private Map<String, String> lastRequest() throws Exception {
		List<ServeEvent> events = server.getAllServeEvents();
		String url = events.get(0).getRequest().getUrl();
		Map<String, String> params = new HashMap<String, String>();
		params.put("", events.get(0).getRequest().getMethod() + " " + url.substring(0, url.indexOf('?')));
		for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
		}
		return params;
	}

	@Test
	public void eachCallSendsItsParamsInTheSignedUrl() throws Exception {
		DeviceInfo device = new DeviceInfo(RuntimeEnvironment.getApplication());
		client.setDeviceInfo(device);
		assertEquals(200, client.init(device, "2.1", DeviceInfo.Orientation.LANDSCAPE).getStatusCode());
		Map<String, String> sent = lastRequest();
		assertEquals("POST /client_devices.json", sent.get(""));
		assertEquals("landscape", sent.get("orientation"));
		assertEquals("android", sent.get("platform"));
		assertEquals("google_play", sent.get("store"));
		assertEquals("android_id", sent.get("device_id_type"));
		assertEquals("token-1", sent.get("token"));
		assertEquals(64, sent.get("signature").length());

		Map<String, Integer> latency = new HashMap<String, Integer>();
		latency.put("connect", 12);
		client.latencyComplete(true, latency);
		assertEquals("{\"connect\":12}", lastRequest().get("latency"));

		VoxelAppConfig config = new VoxelAppConfig();
		config.setCampaignId(42);
		config.setDatacenters(Arrays.asList("us", "eu"));
		config.setRecordTouchEvent(false);
		CreateSessionResponse session = client.createSession(config);
		sent = lastRequest();
		assertEquals("us,eu", sent.get("datacenter"));
		assertEquals("42", sent.get("campaign_id"));
		assertEquals("false", sent.get("record_touch_event"));
		assertFalse(sent.containsKey("save_app_data"));
		long id = session.getData().getLong("id");

		client.updateSessionMetrics(id, "session-1", false, new HashMap<String, Object>());
		sent = lastRequest();
		assertEquals("PUT /app_sessions/1001/update_metric", sent.get(""));
		assertEquals("false", sent.get("success"));

		Map<String, Object> event = new HashMap<String, Object>();
		event.put("name", "tap");
		client.logSessionEvent(id, "session-1", event);
		assertEquals("{\"name\":\"tap\"}", lastRequest().get("data"));

		Map<String, Object> own = new HashMap<String, Object>();
		own.put("connectivity", "cell");
		assertNotNull(client.requestAd(own));
		sent = lastRequest();
		assertEquals("cell", sent.get("connectivity"));
		assertEquals("com.example.host", sent.get("bundle_id"));
		assertEquals("google_play", sent.get("store"));

		client.reportEvent(event);
		assertEquals("POST /ad_server/report", lastRequest().get(""));
	}

	@Test
	public void theSignatureIsTheHmacOfPathAndQueryWithTheSecret() throws Exception {
		client.requestAd();
		String url = server.getAllServeEvents().get(0).getRequest().getUrl();
		int at = url.indexOf("&signature=");
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec("secret-1".getBytes("UTF-8"), "HmacSHA256"));
		StringBuilder hex = new StringBuilder();
		for (byte b : mac.doFinal(url.substring(0, at).getBytes("UTF-8"))) {
			hex.append(String.format("%02x", b));
		}
		assertEquals(hex.toString(), url.substring(at + "&signature=".length()));

		client.setSecretKey(null);
		client.requestAd();
		assertFalse(lastRequest().containsKey("signature"));
	}

	@Test
	public void answersThatAreNotJsonObjectsGiveNoData() throws Exception {
		server.stubFor(any(urlPathEqualTo("/missing")).willReturn(aResponse().withStatus(404).withBody("{}")));
		server.stubFor(any(urlPathEqualTo("/text")).willReturn(aResponse().withBody("not json")));
		server.stubFor(any(urlPathEqualTo("/empty")).willReturn(aResponse().withBody("")));
		ServerResponse missing = client.callJSONAPI(ApiClient.HTTPMethod.GET, "/missing", null);
		assertEquals(404, missing.getStatusCode());
		assertNull(missing.getData());
		// Error answers give their connection back: more of them than the pool's 5 still get through.
		ConnManagerParams.setTimeout(client.getHttpClient().getParams(), 1000);
		for (int i = 0; i < 5; i++) {
			assertEquals(404, client.callJSONAPI(ApiClient.HTTPMethod.GET, "/missing", null).getStatusCode());
		}
		assertEquals(800, client.callJSONAPI(ApiClient.HTTPMethod.GET, "/text", null).getStatusCode());
		ServerResponse empty = client.callJSONAPI(ApiClient.HTTPMethod.DELETE, "/empty", null);
		assertTrue(empty.isSuccess());
		assertNull(empty.getData());
	}

	@Test
	public void requestAdGivesACampaignOnlyForASuccessfulValidAnswer() throws Exception {
		assertNotNull(client.requestAd());
		server.stubFor(get(urlPathEqualTo("/ad_server/request_ad.json")).atPriority(1)
				.willReturn(aResponse().withBody("{\"campaign_id\":0}")));
		assertNull(client.requestAd());
		server.stubFor(get(urlPathEqualTo("/ad_server/request_ad.json")).atPriority(1)
				.willReturn(aResponse().withStatus(500).withBody("{\"campaign_id\":42}")));
		assertNull(client.requestAd());
	}

	@Test
	public void reportAndLogSwallowNetworkErrors() throws Exception {
		ApiClient offline = new ApiClient("127.0.0.1", 1, false);
		Map<String, Object> event = new HashMap<String, Object>();
		event.put("name", "tap");
		offline.reportEvent(event);
		offline.logSessionEvent(1, "session-1", event);
	}
}
