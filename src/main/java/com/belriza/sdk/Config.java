package com.belriza.sdk;

public class Config {
	private static final String STORE = "google_play";

	/**
	 * The app store this build is distributed through, sent to the Voxel API.
	 */
	public static String getStore() {
		return STORE;
	}
}
