package com.tordetec.appsponsorsdk.video;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tordetec.appsponsorsdk.BuildConstant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VideoCacheHelper {
	private static final String TAG = VideoCacheHelper.class.getSimpleName();
	/**
	 * Cache cap of 32 MiB (32 * 1024 * 1024 = 33,554,432 bytes); only checked before a new
	 * download starts, so a fresh download can push the folder past it until the next check.
	 */
	private static final long CACHE_FOLDER_SIZE_LIMITATION = 32 * 1024 * 1024;
	public static final String EXTERNAL_CACHE_FOLDER = "/appsponsors/";	//all caches should save in this dir on sdcard

	/**
	 * Helper listener
	 */
	public interface IVideoCacheHelperListener {
		void onCacheError(int errorCode);
		void onFileReady();
		void onFileReadyToPlay(Uri videoUri);
		void onNoCacheFileFound();
	}

	//Error code
	public int ERROR_CODE_NO_EXTERNAL_STORAGE = 1;
	public int ERROR_CODE_CONNECTION_FAILED = 2;

	//inner vars
	private IVideoCacheHelperListener mListener;	//client listener
	/**
	 * Bound to the main looper so every callback posted through it runs on the UI thread,
	 * whichever thread built this helper.
	 */
	private Handler mHandle = new Handler(Looper.getMainLooper());

	/*
	 * Normal constructor, download missing files by default
	 */
	public VideoCacheHelper(String url, IVideoCacheHelperListener listener, boolean suppressDownloadDialog) {
		this(url, listener, suppressDownloadDialog, true);
	}

	/**
	 * Constructor
	 * 
	 * @param url
	 * @param listener
	 * @param downloadIfMissing
	 *            If false, then no download will be triggered
	 */
	public VideoCacheHelper(String url, IVideoCacheHelperListener listener, boolean suppressDownloadDialog, boolean downloadIfMissing) {
		mListener = listener;
		//check external storage is available
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			//no external storage, callback and return
			if (mListener != null) {
				//run on mainthread
				mHandle.post(new Runnable() {
					public void run() {
						mListener.onCacheError(ERROR_CODE_NO_EXTERNAL_STORAGE);
					}
				});
			}
			return;
		}
		// get cache folder and create
		final String cacheDir = Environment.getExternalStorageDirectory() + EXTERNAL_CACHE_FOLDER;
		File folder = new File(cacheDir);
		if (!folder.exists()) {
			folder.mkdir();
		}
		// get file name with md5
		String fileName = md5(url);
		// md5 returns null for a null or empty url, and then nothing happens at all: no callback
		// and no download.
		if (fileName != null) {
			final String filePath = Environment.getExternalStorageDirectory() + EXTERNAL_CACHE_FOLDER + fileName;
			File file = new File(filePath);
			if (file.exists()) {
				//cache file exists, callback and return
				if (mListener != null) {
					//run on mainthread
					mHandle.post(new Runnable() {
						public void run() {
							mListener.onFileReady();
							// The cache path is passed to Uri.parse as a bare filesystem path with
							// no scheme.
							mListener.onFileReadyToPlay(Uri.parse(filePath));
						}
					});
				}
			} else {
				if (mListener != null) {
					// When downloads are disabled, onNoCacheFileFound is called synchronously on
					// the constructing thread rather than posted, and nothing further happens.
					if (!downloadIfMissing) {
						mListener.onNoCacheFileFound();
						return;
					}

					// Unlike the posted callbacks, this notification is delivered synchronously
					// before the constructor returns.
					if (!suppressDownloadDialog) {
						mListener.onNoCacheFileFound();
					} else {
						//run on mainthread
						mHandle.post(new Runnable() {
							public void run() {
								mListener.onCacheError(ERROR_CODE_NO_EXTERNAL_STORAGE);
							}
						});
					}
				}

				// Trimming runs before the download so older files are evicted first; any failure
				// while trimming is swallowed and the download still proceeds.
				try {
					//first trim the cache folder
					checkCacheFolder();
				} catch (Exception e) {
				}

				//no cache file, download url to the path
				downloadFile(file, url);
			}
		}
	}

	/*
	 * Check cache folder and its size
	 * if it exceed the limitation, delete the old files
	 */
	private void checkCacheFolder() {
		final String cacheDir = Environment.getExternalStorageDirectory() + EXTERNAL_CACHE_FOLDER;
		File cacheFolder = new File(cacheDir);
		long totalSize = fileSize(cacheFolder);
		// fileSize is computed before the directory check; for a missing folder it is 0, so this
		// returns either way.
		if (!cacheFolder.isDirectory() || totalSize <= CACHE_FOLDER_SIZE_LIMITATION) {
			//no need to delete
			return;
		}

		//cache folder is over the limitation, free space
		File[] files = cacheFolder.listFiles();
		List<File> list = new ArrayList<File>(Arrays.asList(files));
		//oldest file sort to the top if modify time earlier
		Collections.sort(list, new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				long lhsModified = lhs.lastModified();
				long rhsModified = rhs.lastModified();
				return lhsModified < rhsModified ? -1 : (lhsModified > rhsModified ? 1 : 0);
			}
		});
		//how much space to release
		long spaceNeedsToRelease = totalSize - CACHE_FOLDER_SIZE_LIMITATION;
		int size = list.size();
		for (int i = 0; i < size; i++) {
			File file = list.get(i);
			//release
			spaceNeedsToRelease -= fileSize(file);
			file.delete();
			//check whether we have released enough or not
			if (spaceNeedsToRelease <= 0) {
				break;
			}
		}
	}

	/*
	 * download file
	 */
	private void downloadFile(final File file, String urlAddress) {
		// The URL and target path are logged only in debug builds.
		if (BuildConstant.isDebugBuild) {
			Log.d(TAG, "try to download " + urlAddress + " to " + file.toString());
		}
		AsyncTask<String, Integer, Long> downloadTask = new AsyncTask<String, Integer, Long>() {

			@Override
			protected Long doInBackground(String... urlStrings) {
				URL url;
				long totalSize = 0;
				if (urlStrings.length >= 1) {
					long start = System.currentTimeMillis();
					try {
						url = new URL(urlStrings[0]);
						HttpURLConnection connection = (HttpURLConnection)url.openConnection();
						// Connect and read timeouts of 600,000 ms, that is ten minutes; a stalled
						// transfer then ends as an I/O error.
						connection.setConnectTimeout(600000);
						connection.setReadTimeout(600000);
						connection.connect();
						// check server's response code
						if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
							int contentLength = connection.getContentLength();
							if (BuildConstant.isDebugBuild) {
								Log.d(TAG, "video file size " + contentLength / 1024 + "k");  
							}
							// The file is created before streaming; a failed transfer deletes it.
							file.createNewFile();
							InputStream inputStream = connection.getInputStream();
							FileOutputStream fos = new FileOutputStream(file);
							int downloadSize = 0;
							byte[] tmp = new byte[1024 * 32];
							int readLength;
							// read returns -1 at end of stream; each chunk of up to 32 KiB is
							// written as read, so the whole video is never held in memory.
							while ((readLength = inputStream.read(tmp)) != -1) {
								downloadSize += readLength;
								fos.write(tmp, 0, readLength);
							}
							inputStream.close();
							fos.close();
							if (BuildConstant.isDebugBuild) {
								Log.d(TAG, "total download " + downloadSize / 1024 + "k");  
								Log.d(TAG, "total download time : " + (System.currentTimeMillis() - start) / 1000 + "s");
							}
							// Success is posted to the main thread, but onFileReadyToPlay is not
							// sent here, only onFileReady.
							mHandle.post(new Runnable() {
								@Override
								public void run() {
									if (mListener != null) {
										mListener.onFileReady();
									}
								}
							});
						} else {
							postConnectionFailed();
						}
					} catch (MalformedURLException e) {
						e.printStackTrace();
						postConnectionFailed();
					} catch (IOException e) {
						e.printStackTrace();
						// a transfer that broke off leaves no partial file to be taken as cached
						file.delete();
						postConnectionFailed();
					}
				}
				// totalSize is never updated, so the task result is always 0.
				return totalSize;
			}

			@Override
			protected void onPostExecute(Long result) {
			}

		};

		downloadTask.execute(urlAddress);
	}

	/*
	 * tell the client on the main thread that the download failed
	 */
	private void postConnectionFailed() {
		mHandle.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onCacheError(ERROR_CODE_CONNECTION_FAILED);
				}
			}
		});
	}

	/*
	 * get folder's total size
	 */
	private long fileSize(File file) {
		long totalSize = 0;
		if (file.exists()) {
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				// listFiles can return null on an I/O error; this loop assumes it does not.
				for (File childFile : files) {
					totalSize += fileSize(childFile);
				}
			} else {
				totalSize = file.length();
			}
		}
		return totalSize;
	}

	/*
	 * get md5 value from url as file name
	 */
	public static String md5(String url) {
		String fileName = null;
		if (url == null || url.length() == 0) {
			return fileName;
		}
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(url.getBytes());
			byte[] dataBytes = messageDigest.digest();
			StringBuffer md5StringBuffer = new StringBuffer();  
			int digestLength = dataBytes.length;
			for (int i = 0; i < digestLength; i++) {
				// Masking with 0xFF turns the signed byte into 0..255 before formatting.
				String hex = Integer.toHexString(0xFF & dataBytes[i]);
				// A single hex digit is padded on the right, so 0x0a becomes "a0"; existing cache
				// file names depend on this exact form, and changing it would orphan every cached
				// file.
				while (hex.length() < 2) {
					hex = hex + "0";
				}
				md5StringBuffer.append(hex);
			}
			fileName = md5StringBuffer.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return fileName;
	}

}
