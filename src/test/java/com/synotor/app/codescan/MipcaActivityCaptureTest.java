/*
 * Opens the scanner screen with FakeQrCamera as a shadow and checks that the back button finishes
 * it with result code 7.
 */
package com.synotor.app.codescan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.dorvolin.doormaster.R;
import com.synotor.testutil.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import stubs.FakeQrCamera;

@Config(shadows = FakeQrCamera.class)
public class MipcaActivityCaptureTest extends AppTestBase {

	@Test
	public void backReturns7() {
		MipcaActivityCapture closed = Robolectric.setupActivity(MipcaActivityCapture.class);
		closed.findViewById(R.id.button_back).performClick();
		assertEquals(7, shadowOf(closed).getResultCode());
	}
}
