import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Camera throwing: the phone's camera watches the scene while the player swings the phone.
 * The swing turns the scene sideways in the snapshots; that turn gives the throw's angle.
 */
public final class CameraSource implements CameraListener, Runnable {

	/** Mean luminance (0..255) above which the area is too bright, and below which too dim. */
	public static final int TOO_BRIGHT = 220;
	public static final int TOO_DIM = 30;
	/** Snapshots taken during a swing, and the time between them. */
	public static final int SWING_FRAMES = 6;
	public static final int FRAME_DELAY = 80;
	/** Mean luminance change below which two snapshots show no movement. */
	public static final int MIN_CHANGE = 4;

	public CameraListener callback;

	public Player player;

	public VideoControl video;

	/**
	 * 0 while the camera works, 5 when access was refused, 1 for any other failure.
	 */
	public int error;

	/** Result of the light check: 0 fine, 1 too bright, 2 too dim. */
	public int resultType;

	/** The last swing in degrees, 90 straight ahead; -360 when it could not be read. */
	public int sampleValue = -360;

	/** Width of the last snapshot. */
	public int width;

	public static boolean isAvailable() {
		return "true".equals(System.getProperty("supports.video.capture"));
	}

	public CameraSource() {
		try {
			player = Manager.createPlayer("capture://video");
			player.realize();
			video = (VideoControl) player.getControl("VideoControl");
			video.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null); // snapshots need a display mode
		} catch (SecurityException e) {
			error = 5;
		} catch (Exception e) {
			error = 1;
		}
		// Creating the player can succeed and still give no VideoControl; setting 1 makes start()
		// refuse.
		if (video == null && error == 0) {
			error = 1;
		}
	}

	public final int getError() {
		return error;
	}

	/** Starts the light check; the listener hears when resultType is known. */
	public final boolean start() {
		if (video == null) {
			return false;
		}
		new Thread(this).start();
		return true;
	}

	public final void run() {
		int[] frame = snapshot();
		resultType = 0;
		if (frame != null) {
			int light = 0;
			for (int i = 0; i < frame.length; i++) {
				light += frame[i];
			}
			light /= frame.length;
			// A mean of 230 gives 1 and a mean of 20 gives 2; the limits themselves count as fine.
			resultType = light > TOO_BRIGHT ? 1 : light < TOO_DIM ? 2 : 0;
		}
		callback.onCameraDone();
	}

	/** After a delay gives the go signal, reads the swing into sampleValue and tells the listener. */
	public final void requestSample() {
		new DelayedCall(this, 1000);
	}

	public final void onDelayElapsed() {
		// The listener hears the go signal before any snapshot, so it can prompt the swing first.
		callback.onDelayElapsed();
		int[][] frames = new int[SWING_FRAMES][];
		// Six frames with 80 ms sleeps span at least 480 ms, plus the time each snapshot takes.
		for (int i = 0; i < SWING_FRAMES; i++) {
			frames[i] = snapshot();
			try {
				Thread.sleep(FRAME_DELAY);
			} catch (InterruptedException e) {
			}
		}
		// width holds the size of the last snapshot; swingAngle takes it for every frame.
		sampleValue = swingAngle(frames, width);
		callback.onCameraDone();
	}

	public final void onCameraDone() {
	}

	/** The next snapshot as luminance values, or null when the camera gives none. */
	private int[] snapshot() {
		try {
			// The player is left running between snapshots; stopCapture stops it.
			player.start();
			byte[] png = video.getSnapshot(null);
			Image image = Image.createImage(png, 0, png.length);
			width = image.getWidth();
			int[] rgb = new int[width * image.getHeight()];
			image.getRGB(rgb, 0, width, 0, 0, width, image.getHeight());
			for (int i = 0; i < rgb.length; i++) {
				// The weights 77 + 150 + 29 sum to 256, so the shift keeps 0..255: white gives 255
				// * 256 >> 8 = 255.
				rgb[i] = (((rgb[i] >> 16) & 0xFF) * 77 + ((rgb[i] >> 8) & 0xFF) * 150 + (rgb[i] & 0xFF) * 29) >> 8;
			}
			return rgb;
		} catch (SecurityException e) {
			error = 5;
		} catch (Exception e) {
			error = 1;
		}
		return null;
	}

	/**
	 * The angle of a swing seen in successive frames of the given width: the scene moves right
	 * in the frames when the phone turns left. Each pair of frames adds the sideways shift that
	 * best matches their column profiles; a full frame width of turn is 90 degrees.
	 * -360 when a frame is missing or no frame differs from the one before.
	 */
	public static int swingAngle(int[][] frames, int width) {
		int shift = 0;
		boolean moved = false;
		for (int f = 1; f < frames.length; f++) {
			// Frames of different sizes cannot be compared column by column, so the whole swing is
			// unreadable.
			if (frames[f - 1] == null || frames[f] == null || frames[f].length != frames[f - 1].length) {
				return -360;
			}
			int change = 0;
			for (int i = 0; i < frames[f].length; i++) {
				change += Math.abs(frames[f][i] - frames[f - 1][i]);
			}
			// This is the mean change per pixel; a pair below it adds no shift, but later pairs
			// are still read.
			if (change / frames[f].length < MIN_CHANGE) {
				continue;
			}
			moved = true;
			int[] a = columns(frames[f - 1], width);
			int[] b = columns(frames[f], width);
			int best = 0;
			long bestCost = Long.MAX_VALUE;
			// Shifts up to half the width each way are tried; a 160-wide frame tries -80..80.
			for (int s = -width / 2; s <= width / 2; s++) {
				long cost = 0;
				int n = 0;
				// Only columns inside both frames are compared, so a shift s leaves width - |s|
				// columns.
				for (int x = Math.max(0, s); x < width && x - s < width; x++) {
					cost += Math.abs(b[x] - a[x - s]);
					n++;
				}
				// Dividing by the overlap keeps large shifts, which compare fewer columns, from
				// looking cheaper; the factor 1024 keeps the integer mean from rounding away.
				cost = cost * 1024 / n;
				// On equal cost the smaller shift wins.
				if (cost < bestCost || (cost == bestCost && Math.abs(s) < Math.abs(best))) {
					bestCost = cost;
					best = s;
				}
			}
			shift += best;
		}
		if (!moved) {
			return -360;
		}
		// Five pairs of 3 pixels in 160-wide frames give shift 15: 90 - 1350 / 160 = 90 - 8 = 82.
		return 90 - shift * 90 / width;
	}

	private static int[] columns(int[] frame, int width) {
		int[] sums = new int[width];
		for (int i = 0; i < frame.length; i++) {
			// Rows are width long, so i % width is the column of pixel i.
			sums[i % width] += frame[i];
		}
		return sums;
	}

	public final void stopCapture() {
		try {
			// A failure to stop is ignored.
			player.stop();
		} catch (Exception e) {
		}
	}

	public final void close() {
		if (player != null) {
			player.close();
			// Cleared so a second close does nothing.
			player = null;
		}
		video = null;
	}
}
