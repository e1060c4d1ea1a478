package com.tordetec.appsponsorsdk.resource;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * The SDK's built-in images, shipped as PNG files beside this class (a library jar has no res/).
 */
public enum Drawables {
	FRAME_LANDSCAPE("frame_landscape.png"),
	FRAME_PORTRAIT("frame_portrait.png"),
	FRAME_SMALL_LANDSCAPE("frame_small_landscape.png"),
	FRAME_SMALL_PORTRAIT("frame_small_portrait.png"),
	CLOSE_BUTTON_SMALL("close_button_small.png");

	private final String fileName;

	private Drawables(String fileName) {
		this.fileName = fileName;
	}

	public BitmapDrawable decodeImage(Context context) {
		InputStream in = Drawables.class.getResourceAsStream(fileName);
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		try {
			in.close();
		} catch (IOException e) {
			// the image is already decoded
		}
		return new BitmapDrawable(context.getResources(), bitmap);
	}
}
