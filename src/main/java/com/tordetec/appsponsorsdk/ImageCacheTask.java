package com.tordetec.appsponsorsdk;

import android.os.AsyncTask;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image in the background and hands it back in Base64, the form that is put after
 * "data:image;base64,"; "" when it could not be fetched.
 */
public class ImageCacheTask extends AsyncTask<String, Void, String> {

	public interface ImageCacheTaskCallback {
		public void onTaskDone(String url, String image);
	}

	private ImageCacheTaskCallback callback;
	private String url = "";

	public ImageCacheTask(ImageCacheTaskCallback callback) {
		this.callback = callback;
	}

	@Override
	protected String doInBackground(String... urls) {
		url = urls[0];
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "";
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
		} catch (IOException e) {
			return "";
		}
	}

	@Override
	protected void onPostExecute(String image) {
		callback.onTaskDone(url, image);
	}
}
