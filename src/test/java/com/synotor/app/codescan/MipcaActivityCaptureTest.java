package com.synotor.app.codescan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.SurfaceView;

import com.dorvolin.doormaster.R;
import com.synotor.testutil.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import stubs.FakeQrCamera;

@Config(shadows = FakeQrCamera.class)
public class MipcaActivityCaptureTest extends AppTestBase {

	@Test
	public void codeInPreviewReturnsSerialAndBackReturns7() throws Exception {
		MipcaActivityCapture capture = Robolectric.setupActivity(MipcaActivityCapture.class);
		FakeQrCamera.surfaceReady((SurfaceView) capture.findViewById(R.id.preview_view));
		FakeQrCamera.show("xx-0123456789ab");

		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		// MainActivity drops the first three characters to get the serial.
		assertEquals("0123456789ab",
				shadowOf(capture).getResultIntent().getStringExtra("result").substring(3));

		MipcaActivityCapture closed = Robolectric.setupActivity(MipcaActivityCapture.class);
		closed.findViewById(R.id.button_back).performClick();
		assertEquals(7, shadowOf(closed).getResultCode());
	}
}
