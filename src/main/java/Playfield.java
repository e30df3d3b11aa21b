/*
 * Keeps the game's sounds by key, each an Engine record with the resource name, MIME type, stream
 * and a realized, prefetched player; play, stop and release all look up that record. The width and
 * height fields have plain setters.
 */
import java.util.Hashtable;

import javax.microedition.media.Manager;

/** The game's sounds: one Engine record per sound key, played through MMAPI. */
public final class Playfield {

	public boolean enabled = true;

	public int width;

	public int height;

	public Hashtable sounds = new Hashtable();

	public final void setWidth(int width) {
		this.width = width;
	}

	public final void setHeight(int height) {
		this.height = height;
	}

	/** A sound that cannot be played is kept silent, so the other assets still load. */
	public final void loadSound(String key, String resource, String mime) {
		// A key that is already loaded keeps its first record, and the new resource is ignored.
		if (sounds.get(key) != null) {
			return;
		}
		Engine e = new Engine();
		e.name = resource;
		e.type = mime;
		// The record is stored before loading, so a failed load leaves it with a null player,
		// which playSound and stopSound skip.
		sounds.put(key, e);
		try {
			e.stream = getClass().getResourceAsStream(resource);
			e.player = Manager.createPlayer(e.stream, mime);
			e.player.realize();
			e.player.prefetch();
		} catch (Exception ex) {
			if (e.player != null) {
				e.player.close();
			}
			e.player = null;
		}
	}

	public final void playSound(String key, boolean loop) {
		Engine e = key == null ? null : (Engine) sounds.get(key);
		if (!enabled || e == null || e.player == null) {
			return;
		}
		try {
			e.player.stop();
			// Stopping and rewinding first makes a repeated call restart the sound from its
			// beginning.
			e.player.setMediaTime(0);
			// A loop count of -1 repeats until stopped, and 1 plays the sound once.
			e.player.setLoopCount(loop ? -1 : 1);
			e.player.start();
		} catch (Exception ex) {
		}
	}

	public final void stopSound(String key) {
		Engine e = key == null ? null : (Engine) sounds.get(key);
		if (e == null || e.player == null) {
			return;
		}
		try {
			e.player.stop();
		} catch (Exception ex) {
		}
	}

	public final void releaseSound(String key) {
		Engine e = key == null ? null : (Engine) sounds.remove(key);
		if (e == null) {
			return;
		}
		if (e.player != null) {
			e.player.close();
		}
		try {
			e.stream.close();
		} catch (Exception ex) {
		}
	}

	public final void release() {
		// releaseSound removes the key, so each pass takes a fresh first key and the loop ends
		// once the table is empty.
		while (!sounds.isEmpty()) {
			releaseSound((String) sounds.keys().nextElement());
		}
	}
}
