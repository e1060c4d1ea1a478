package com.belriza.sdk;

import java.util.List;

/**
 * The options of a Voxel app session; an option left unset is not sent.
 */
public class VoxelAppConfig {
	private Integer campaignId;
	private String appId;
	private String endUserId;
	private List<String> datacenters;
	private Boolean saveAppData;
	private Boolean recordTouchEvent;
	private Boolean displayPlayback;

	public boolean hasCampaignId() {
		return campaignId != null;
	}

	public int getCampaignId() {
		return campaignId;
	}

	public void setCampaignId(int campaignId) {
		this.campaignId = campaignId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getEndUserId() {
		return endUserId;
	}

	public void setEndUserId(String endUserId) {
		this.endUserId = endUserId;
	}

	public List<String> getDatacenters() {
		return datacenters;
	}

	public void setDatacenters(List<String> datacenters) {
		this.datacenters = datacenters;
	}

	public boolean hasSaveAppData() {
		return saveAppData != null;
	}

	public boolean getSaveAppData() {
		return saveAppData;
	}

	public void setSaveAppData(boolean saveAppData) {
		this.saveAppData = saveAppData;
	}

	public boolean hasRecordTouchEvent() {
		return recordTouchEvent != null;
	}

	public boolean getRecordTouchEvent() {
		return recordTouchEvent;
	}

	public void setRecordTouchEvent(boolean recordTouchEvent) {
		this.recordTouchEvent = recordTouchEvent;
	}

	public boolean hasDisplayPlayback() {
		return displayPlayback != null;
	}

	public boolean getDisplayPlayback() {
		return displayPlayback;
	}

	public void setDisplayPlayback(boolean displayPlayback) {
		this.displayPlayback = displayPlayback;
	}
}
