package com.belriza.api;

/**
 * The credentials that sign the Voxel API requests.
 */
public interface ApiKeystore {
	public String getToken();
	public String getSecretKey();
}
