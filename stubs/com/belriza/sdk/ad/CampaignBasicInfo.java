/*
 * STAND-IN for the Voxel SDK's campaign description (see VoxelSDK): it holds the campaign id only.
 */
package com.belriza.sdk.ad;

public class CampaignBasicInfo {
	private final int campaignId;

	public CampaignBasicInfo(int campaignId) {
		this.campaignId = campaignId;
	}

	public int getCampaignId() {
		return campaignId;
	}
}
