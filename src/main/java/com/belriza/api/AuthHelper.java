package com.belriza.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Signs the Voxel API requests: every parameter travels in the URL's query, with the token, a
 * timestamp and an HMAC-SHA256 signature of the path and query keyed with the secret key.
 */
public class AuthHelper {

	public static String getSignedUrl(ApiKeystore keystore, String urlBase, String path, Map<String, Object> params) {
		Map<String, Object> sorted = new TreeMap<String, Object>();
		for (Map.Entry<String, Object> param : params.entrySet()) {
			if (param.getKey() != null && param.getValue() != null) {
				sorted.put(param.getKey(), param.getValue());
			}
		}
		if (keystore.getToken() != null) {
			sorted.put("token", keystore.getToken());
		}
		sorted.put("timestamp", System.currentTimeMillis() / 1000);

		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, Object> param : sorted.entrySet()) {
			Object value = param.getValue();
			if (value instanceof Map) {
				value = new JSONObject((Map<?, ?>) value);
			}
			query.append(query.length() == 0 ? "" : "&")
					.append(encode(param.getKey())).append('=').append(encode(value.toString()));
		}
		if (keystore.getSecretKey() != null) {
			String signature = sign(keystore.getSecretKey(), path + "?" + query);
			query.append("&signature=").append(signature);
		}
		return urlBase + path + "?" + query;
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String sign(String secretKey, String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secretKey.getBytes("UTF-8"), "HmacSHA256"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(data.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
