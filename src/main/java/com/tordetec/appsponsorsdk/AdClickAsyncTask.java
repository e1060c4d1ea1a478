package com.tordetec.appsponsorsdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

/**
 * Opens an ad's click URL: follows its HTTP redirects in the background up to the final address
 * (such as a market:// link), opens that address and finishes the given activity.
 */
public class AdClickAsyncTask extends AsyncTask<String, Void, String> {
	private static final String TAG = "AdClickAsyncTask";

	private Activity activity;

	public AdClickAsyncTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected String doInBackground(String... urls) {
		String current = urls[0];
		try {
			while (current.startsWith("http://") || current.startsWith("https://")) {
				HttpURLConnection conn = (HttpURLConnection) new URL(current).openConnection();
				conn.setInstanceFollowRedirects(false);
				int code = conn.getResponseCode();
				String location = conn.getHeaderField("Location");
				conn.disconnect();
				if (code < 300 || code >= 400 || location == null) {
					break;
				}
				current = URI.create(current).resolve(location).toString();
			}
		} catch (IOException e) {
			Log.i(TAG, "click url EXCEPTION: " + e.getMessage());
		}
		return current;
	}

	@Override
	protected void onPostExecute(String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.i(TAG, "no activity opens " + url);
		}
		activity.finish();
	}
}
