/*
 * STAND-IN for the Voxel SDK, the client of an outside app-streaming ad service that is not
 * available here. It streams no app: it only remembers what it was told and shows a plain dialog
 * (see VoxelAppDialog), so that PopupAd's and PopupAdActivity's Voxel code runs.
 */
package com.belriza.sdk;

import android.app.Activity;

import com.belriza.sdk.ad.CampaignBasicInfo;
import com.belriza.sdk.ad.VoxelAppDialog;

public class VoxelSDK {
	private static boolean initialized = false;
	private static int preparedCampaignId = 0;

	public static void initialize(Activity activity, String appKey, String appSecret) {
		initialized = true;
	}

	public static boolean isConnectable() {
		return initialized;
	}

	public static boolean canRunCampaign(int campaignId) {
		return initialized && campaignId > 0;
	}

	public static void prepareCampaign(int campaignId) {
		preparedCampaignId = campaignId;
	}

	public static boolean displayInterstitial(Activity activity, int campaignId, VoxelAppDialog.AdListener listener) {
		if (!initialized) {
			listener.onDisplayFailed(new CampaignBasicInfo(campaignId));
			return false;
		}
		new VoxelAppDialog(activity, campaignId, listener).start();
		return true;
	}

	public static void onStart(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}
}
