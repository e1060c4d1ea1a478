package com.belriza.api.model;

import org.json.JSONObject;

/**
 * A Voxel API answer: its status code and its JSON body (null when there is none).
 */
public class ServerResponse {
	private int statusCode;
	private JSONObject data;

	public ServerResponse(int statusCode, JSONObject data) {
		this.statusCode = statusCode;
		this.data = data;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public JSONObject getData() {
		return data;
	}

	public boolean isSuccess() {
		return statusCode >= 200 && statusCode < 300;
	}
}
