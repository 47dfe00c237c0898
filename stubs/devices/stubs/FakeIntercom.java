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
 * known intercom it then sends PNG frames drawn from the id and the frame number: the first at
 * once, then one every intervalMs on its own thread (0: only the first). stop(id) ends the stream
 * with a status line.
 */
public class FakeIntercom implements VideoRender.StreamSource {

	private final Map<String, int[]> intercoms = new HashMap<String, int[]>();
	private final long intervalMs;
	private volatile String streaming = null;
	private VideoRender.StreamListener streamListener = null;

	public FakeIntercom(long intervalMs) {
		this.intervalMs = intervalMs;
	}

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
		listener.onFrame(frame(devId, size, 0));
		if (intervalMs > 0) {
			Thread sender = new Thread() {
				@Override
				public void run() {
					for (int n = 1; devId.equals(streaming); n++) {
						try {
							Thread.sleep(intervalMs);
						} catch (InterruptedException e) {
							return;
						}
						if (devId.equals(streaming)) {
							listener.onFrame(frame(devId, size, n));
						}
					}
				}
			};
			sender.setDaemon(true);
			sender.start();
		}
	}

	@Override
	public void stop(String devId) {
		if (devId.equals(streaming)) {
			streaming = null;
			streamListener.onStatus("stopped: " + devId);
		}
	}

	/** A picture whose stripes move with the frame number, tinted by the id. */
	private static byte[] frame(String devId, int[] size, int n) {
		BufferedImage image = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
		int tint = devId.hashCode() & 0xffffff;
		for (int y = 0; y < size[1]; y++) {
			for (int x = 0; x < size[0]; x++) {
				image.setRGB(x, y, ((x + n) / 8) % 2 == 0 ? tint : 0);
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
