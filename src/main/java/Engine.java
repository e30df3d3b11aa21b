/*
 * Plain holder for a media player, its source stream, and their names.
 */
import java.io.InputStream;

import javax.microedition.media.Player;

public final class Engine {

	public Player player;

	public InputStream stream;

	public String name;

	public String type;
}
