package com.tordetec.appsponsorsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PopupAdLoadTest extends SdkTestSupport {

	@Test
	public void networkErrorFailsTheLoadAndTheNextLoadRequestsAgain() throws Exception {
		System.setProperty(AdManager.SERVER_URL_PROPERTY, "http://127.0.0.1:1/ad/request");
		PopupAd ad = popupAd("html");
		ad.load();
		waitFor(() -> calls.size() == 1);
		assertFalse(ad.isReady());
		ad.load();
		waitFor(() -> calls.size() == 2);
		assertEquals(calls.get(0), calls.get(1));
	}
}
