package stubs;

// Stand-in for the phone's camera and its preview surface, for the QR code screen.

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

/**
 * Used as a Robolectric shadow of android.hardware.Camera
 * (@Config(shadows = FakeQrCamera.class)): it remembers the camera the app opens; surfaceReady()
 * creates the preview surface, and show(text) brings the camera nearer to a QR code drawn by
 * zxing's encoder from the text, handing the app's preview callback NV21 frames of the preview
 * size until the app stops the preview.
 */
@Implements(Camera.class)
public class FakeQrCamera extends ShadowCamera {

	private static Camera opened;

	@Implementation
	protected static Camera open() {
		opened = ShadowCamera.open(0);
		return opened;
	}

	/** The screen creates the surface of the preview view: its holder's callbacks are told. */
	public static void surfaceReady(SurfaceView view) {
		ShadowSurfaceView shadow = Shadow.extract(view);
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(
				shadow.getFakeSurfaceHolder().getCallbacks())) {
			callback.surfaceCreated(view.getHolder());
		}
	}

	/**
	 * The last opened camera is brought nearer and nearer to a QR code of text: while it is
	 * previewing, each step hands the app's preview callback one NV21 frame of the preview size
	 * with the code drawn larger (2, 3, 4... pixels a module) in its middle.
	 */
	public static void show(String text) throws WriterException {
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0);
		ShadowCamera camera = Shadow.extract(opened);
		Camera.Size size = opened.getParameters().getPreviewSize();
		int width = size.width;
		int height = size.height;
		for (int scale = 2; code.getWidth() * scale <= Math.min(width, height)
				&& camera.isPreviewing(); scale++) {
			camera.invokePreviewCallback(frame(code, scale, width, height));
		}
	}

	private static byte[] frame(BitMatrix code, int scale, int width, int height) {
		int left = (width - code.getWidth() * scale) / 2;
		int top = (height - code.getHeight() * scale) / 2;
		// NV21: a luminance byte per pixel, then interleaved chroma at quarter size (grey = 128)
		byte[] frame = new byte[width * height * 3 / 2];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int cx = Math.floorDiv(x - left, scale);
				int cy = Math.floorDiv(y - top, scale);
				boolean dark = cx >= 0 && cy >= 0 && cx < code.getWidth() && cy < code.getHeight()
						&& code.get(cx, cy);
				frame[y * width + x] = (byte) (dark ? 0 : 255);
			}
		}
		for (int i = width * height; i < frame.length; i++) {
			frame[i] = (byte) 128;
		}
		return frame;
	}
}
