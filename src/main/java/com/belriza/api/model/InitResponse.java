package com.belriza.api.model;

public class InitResponse extends ServerResponse {

	public InitResponse(ServerResponse response) {
		super(response.getStatusCode(), response.getData());
	}
}
