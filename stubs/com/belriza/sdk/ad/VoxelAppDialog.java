/*
 * STAND-IN for the Voxel SDK's interstitial (see VoxelSDK): a plain dialog with the campaign id,
 * an "Install" and a "Close" button. No app is streamed; the listener hears what a streaming
 * session would: it starts when shown and ends on Close or when a fixed play time runs out.
 */
package com.belriza.sdk.ad;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class VoxelAppDialog extends Dialog {

	public interface AdListener {
		public void onAdDisplayed(CampaignBasicInfo campaignInfo);
		public void onAdClosed(CampaignBasicInfo campaignInfo);
		public boolean onInstallRequested(CampaignBasicInfo campaignInfo);
		public void onDisplayFailed(CampaignBasicInfo campaignInfo);
		public void onSessionStarted(CampaignBasicInfo campaignInfo);
		public void onSessionFinished(CampaignBasicInfo campaignInfo, FinishReason reason, long elapsedTime);
		public void onTimerElapsed(CampaignBasicInfo campaignInfo, long timeRemaining, long totalPlayableDuration);
		public void onPostrollDisplayed(CampaignBasicInfo campaignInfo, FinishReason reason, long elapsedTime);
	}

	public enum FinishReason {
		USER_CLOSED,
		TIMER_FINISHED
	}

	public static final long PLAY_TIME_MS = 30000;

	private final CampaignBasicInfo info;
	private final AdListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean sessionRunning = false;
	private long startTime;

	private final Runnable timer = new Runnable() {
		@Override
		public void run() {
			sessionRunning = false;
			listener.onSessionFinished(info, FinishReason.TIMER_FINISHED, PLAY_TIME_MS);
			listener.onPostrollDisplayed(info, FinishReason.TIMER_FINISHED, PLAY_TIME_MS);
		}
	};

	public VoxelAppDialog(Activity activity, int campaignId, AdListener adListener) {
		super(activity);
		info = new CampaignBasicInfo(campaignId);
		listener = adListener;
		setCancelable(false);

		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(activity);
		text.setText("Campaign " + campaignId);
		layout.addView(text);
		Button install = new Button(activity);
		install.setText("Install");
		install.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onInstallRequested(info);
			}
		});
		layout.addView(install);
		Button close = new Button(activity);
		close.setText("Close");
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		layout.addView(close);
		setContentView(layout);
	}

	public void start() {
		show();
		listener.onAdDisplayed(info);
		sessionRunning = true;
		startTime = SystemClock.uptimeMillis();
		listener.onSessionStarted(info);
		handler.postDelayed(timer, PLAY_TIME_MS);
	}

	private void close() {
		handler.removeCallbacks(timer);
		if (sessionRunning) {
			sessionRunning = false;
			listener.onSessionFinished(info, FinishReason.USER_CLOSED, SystemClock.uptimeMillis() - startTime);
		}
		dismiss();
		listener.onAdClosed(info);
	}
}
