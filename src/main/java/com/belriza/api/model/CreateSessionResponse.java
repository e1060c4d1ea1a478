package com.belriza.api.model;

public class CreateSessionResponse extends ServerResponse {

	public CreateSessionResponse(ServerResponse response) {
		super(response.getStatusCode(), response.getData());
	}
}
