// Stand-in for an MMAPI capture://video Player: player states; snapshots from PNG files in -Dcamera.frames, else a grey frame.
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

final class CameraPlayer implements Player, VideoControl {
    private int state = UNREALIZED;
    private int frame;

    /**
     * States change without checks, while MMAPI throws IllegalStateException when a closed player
     * is realized, prefetched or started.
     */
    public synchronized void realize() throws MediaException {
        if (state == UNREALIZED) state = REALIZED;
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) state = PREFETCHED;
    }

    public synchronized void start() throws MediaException {
        prefetch();
        if (state == PREFETCHED) state = STARTED;
    }

    public synchronized void stop() throws MediaException {
        if (state == STARTED) state = PREFETCHED;
    }

    public synchronized void deallocate() {
        if (state != UNREALIZED && state != CLOSED) state = REALIZED;
    }

    public synchronized void close() {
        state = CLOSED;
    }

    public synchronized long setMediaTime(long now) throws MediaException {
        return 0;
    }

    public synchronized long getMediaTime() {
        return 0;
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized long getDuration() {
        return TIME_UNKNOWN;
    }

    public synchronized String getContentType() {
        return "video/x-raw";
    }

    public synchronized void setLoopCount(int count) {
    }

    /**
     * Listeners are dropped, so no player events are delivered, unlike MMAPI.
     */
    public synchronized void addPlayerListener(PlayerListener listener) {
    }

    public synchronized void removePlayerListener(PlayerListener listener) {
    }

    public synchronized Control[] getControls() {
        return new Control[] {this};
    }

    public synchronized Control getControl(String type) {
        return type.equals("VideoControl") || type.equals("javax.microedition.media.control.VideoControl") ? this : null;
    }

    /**
     * Returns null for every mode, while MMAPI gives a GUI object for USE_GUI_PRIMITIVE.
     */
    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    /**
     * Ignores imageType, while MMAPI encodes the snapshot in the requested format.
     */
    public synchronized byte[] getSnapshot(String imageType) throws MediaException {
        try {
            List<File> files = frameFiles();
            if (!files.isEmpty()) return Files.readAllBytes(files.get(frame++ % files.size()).toPath());
            BufferedImage grey = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = grey.createGraphics();
            g.setColor(new Color(128, 128, 128));
            g.fillRect(0, 0, 160, 120);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(grey, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new MediaException("snapshot failed: " + e.getMessage());
        }
    }

    private static List<File> frameFiles() {
        List<File> files = new ArrayList<>();
        String folder = System.getProperty("camera.frames");
        File[] listed = folder == null ? null : new File(folder).listFiles();
        if (listed != null) {
            for (File f : listed) {
                if (f.isFile() && f.getName().toLowerCase().endsWith(".png")) files.add(f);
            }
        }
        Collections.sort(files);
        return files;
    }
}
