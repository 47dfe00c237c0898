package stubs;

// Stand-in for the user's video intercoms and their video streams (VideoRender.streamSource).

import com.synotor.app.fragment.VideoRender;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * It holds intercoms by id, each with its picture size. start(id) answers a status line; for a
 * known intercom it then sends a PNG frame drawn from the id. stop(id) ends the stream with a
 * status line.
 */
public class FakeIntercom implements VideoRender.StreamSource {

	private final Map<String, int[]> intercoms = new HashMap<String, int[]>();
	private String streaming = null;
	private VideoRender.StreamListener streamListener = null;

	public void addIntercom(String id, int width, int height) {
		intercoms.put(id, new int[] {width, height});
	}

	@Override
	public void start(final String devId, final VideoRender.StreamListener listener) {
		final int[] size = intercoms.get(devId);
		if (size == null) {
			listener.onStatus("offline: " + devId);
			return;
		}
		streaming = devId;
		streamListener = listener;
		listener.onStatus("connected: " + devId + " " + size[0] + "x" + size[1]);
		listener.onFrame(frame(devId, size));
	}

	@Override
	public void stop(String devId) {
		if (devId.equals(streaming)) {
			streaming = null;
			streamListener.onStatus("stopped: " + devId);
		}
	}

	/** A picture of stripes tinted by the id. */
	private static byte[] frame(String devId, int[] size) {
		BufferedImage image = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
		int tint = devId.hashCode() & 0xffffff;
		for (int y = 0; y < size[1]; y++) {
			for (int x = 0; x < size[0]; x++) {
				image.setRGB(x, y, (x / 8) % 2 == 0 ? tint : 0);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
