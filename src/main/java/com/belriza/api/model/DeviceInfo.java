package com.belriza.api.model;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * The device that the Voxel API is told about, read from the platform.
 */
public class DeviceInfo {

	public enum FormFactor {
		PHONE("phone"),
		TABLET("tablet");

		private final String serverValue;

		private FormFactor(String serverValue) {
			this.serverValue = serverValue;
		}

		public String getServerValue() {
			return serverValue;
		}
	}

	public enum Orientation {
		PORTRAIT,
		LANDSCAPE
	}

	private String deviceId;
	private int screenWidth;
	private int screenHeight;
	private FormFactor formFactor;

	public DeviceInfo(Context context) {
		deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		Configuration config = context.getResources().getConfiguration();
		formFactor = config.smallestScreenWidthDp >= 600 ? FormFactor.TABLET : FormFactor.PHONE;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getDeviceIdType() {
		return "android_id";
	}

	public String getPlatform() {
		return "android";
	}

	public String getPlatformVersion() {
		return Build.VERSION.RELEASE;
	}

	public String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public String getModel() {
		return Build.MODEL;
	}

	public String getName() {
		return Build.DEVICE;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public String getLocale() {
		return Locale.getDefault().toString();
	}

	public FormFactor getFormFactor() {
		return formFactor;
	}
}
