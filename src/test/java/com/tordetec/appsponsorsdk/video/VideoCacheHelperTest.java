/*
 * Checks three parts of VideoCacheHelper: how a URL becomes a cache file name through md5, how the
 * cache folder is trimmed when a helper is created, and how failed downloads are reported. Results
 * are read from the file system under external storage and, for downloads, from error codes
 * recorded through the listener and awaited with waitToHear from the shared base class.
 */
package com.tordetec.appsponsorsdk.video;

import static com.github.tomakehurst.wiremock.client.WireMock.aResponse;
import static com.github.tomakehurst.wiremock.client.WireMock.get;
import static com.github.tomakehurst.wiremock.client.WireMock.urlPathEqualTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.github.tomakehurst.wiremock.http.Fault;
import com.tordetec.appsponsorsdk.SdkTestSupport;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoCacheHelperTest extends SdkTestSupport {

	@Test
	public void fileNamesAreTheUrlsMd5WithSingleDigitsPaddedOnTheRight() {
		// md5("a") = 0cc175b9c0f1b6a831c399e269772661: its first byte 0x0c is written "c0".
		assertEquals("c0c175b9c0f1b6a831c399e269772661", VideoCacheHelper.md5("a"));
		// An empty input gets no name at all.
		assertNull(VideoCacheHelper.md5(""));
	}

	@Test
	public void theCacheFolderIsTrimmedOldestFirstWhenOver32MiB() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File folder = new File(Environment.getExternalStorageDirectory() + VideoCacheHelper.EXTERNAL_CACHE_FOLDER);
		folder.mkdirs();
		// Three 12 MiB files make 36 MiB, over the 32 MiB limit; deleting the oldest (modified at
		// 1000) leaves 24 MiB, so exactly one file goes.
		File oldest = sized(new File(folder, "oldest"), 12, 1000);
		File older = sized(new File(folder, "older"), 12, 2000);
		File newest = sized(new File(folder, "newest"), 12, 3000);
		// Creating a helper with true as its third argument trims the folder before the
		// constructor returns; the URL points at a port where nothing listens.
		new VideoCacheHelper("http://127.0.0.1:1/next.mp4", new VideoCacheHelper.IVideoCacheHelperListener() {
			public void onCacheError(int errorCode) {}
			public void onFileReady() {}
			public void onFileReadyToPlay(Uri videoUri) {}
			public void onNoCacheFileFound() {}
		}, true);
		assertFalse(oldest.exists());
		assertTrue(older.exists());
		assertTrue(newest.exists());
	}

	@Test
	public void failedDownloadsAreReportedOnTheMainThreadAndLeaveNoFile() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A malformed chunk breaks the body after the response has started; "/missing.mp4" has no
		// mapping, so the server answers 404.
		server.stubFor(get(urlPathEqualTo("/broken.mp4")).willReturn(aResponse().withFault(Fault.MALFORMED_RESPONSE_CHUNK)));
		// A 404, and a transfer that breaks off after the file was created.
		for (String name : new String[] {"/missing.mp4", "/broken.mp4"}) {
			final String url = server.baseUrl() + name;
			new VideoCacheHelper(url, new VideoCacheHelper.IVideoCacheHelperListener() {
				public void onCacheError(int errorCode) {
					// Records the URL, the code and whether the call came on the main looper, so
					// waiting for "... 2 on main" checks both the code and the thread.
					record(url + " " + errorCode + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : ""));
				}
				public void onFileReady() {}
				public void onFileReadyToPlay(Uri videoUri) {}
				public void onNoCacheFileFound() {}
			}, false);
			waitToHear(url + " 2 on main");
			// Neither failure may leave a file, even a partly written one, under the URL's md5
			// name.
			assertFalse(new File(Environment.getExternalStorageDirectory() + VideoCacheHelper.EXTERNAL_CACHE_FOLDER
					+ VideoCacheHelper.md5(url)).exists());
		}
	}

	/**
	 * setLength makes a file of the given size without writing data; the modification time is in
	 * milliseconds since the epoch.
	 */
	private static File sized(File file, int mebibytes, long modified) throws Exception {
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		raf.setLength(mebibytes * 1024L * 1024L);
		raf.close();
		file.setLastModified(modified);
		return file;
	}
}
