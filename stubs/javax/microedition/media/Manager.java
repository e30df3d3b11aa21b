// Stand-in for MMAPI Manager: the camera stand-in for capture://video, MicroEmulator's own players for WAV and MIDI.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public final class Manager {
    private Manager() {
    }

    /**
     * Any other locator fails with MediaException.
     */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator.equals("capture://video")) return new CameraPlayer();
        throw new MediaException("unsupported locator: " + locator);
    }

    /**
     * A null type is rejected here, while MMAPI tries to detect the content type from the stream.
     */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        Player player;
        boolean opened;
        try {
            if ("audio/x-wav".equals(type)) {
                SampledAudioPlayer sampled = new SampledAudioPlayer();
                opened = sampled.open(stream, type);
                player = sampled;
            } else if ("audio/midi".equals(type)) {
                MidiAudioPlayer midi = new MidiAudioPlayer();
                opened = midi.open(stream, type);
                player = midi;
            } else {
                throw new MediaException("unsupported content type: " + type);
            }
        } catch (RuntimeException e) {
            throw new MediaException("cannot open " + type + ": " + e.getMessage());
        }
        if (!opened) throw new MediaException("cannot open " + type);
        MIDletBridge.addMediaPlayer(player);
        return player;
    }
}
