package com.tordetec.appsponsorsdk.video;

import android.content.Context;
import android.widget.VideoView;

/**
 * The view that plays the video ad; VideoAdActivity looks it up by its id.
 */
public class VideoAdView extends VideoView {

	public VideoAdView(Context context) {
		super(context);
	}
}
