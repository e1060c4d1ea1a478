package com.belriza.api.model;

import org.json.JSONObject;

/**
 * The campaign that the ad server answered.
 */
public class CampaignInfo {
	private JSONObject data;

	public CampaignInfo(JSONObject data) {
		this.data = data;
	}

	public boolean isValid() {
		return data.optLong("campaign_id", 0) > 0;
	}
}
