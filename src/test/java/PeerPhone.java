import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.MicroeditionConnector;

/**
 * Test helper: the other phone of a Bluetooth test, in its own JVM on BlueCove's emulator.
 * "join": the game joins the match of the phone that offers it and plays it; "older": a phone of
 * another version offers the game and answers the handshake with its own version; "halves": a phone
 * joins the offered match and sends each block of its handshake in two pieces.
 * It prints what it sees as lines "PEER key value".
 */
public final class PeerPhone {

	public static void main(String[] args) throws Exception {
		// This peer offers the service and plays the host's side of the handshake: it sends each
		// 4-byte block before reading the game's block, and its third block is the version 9, 9,
		// 0, 0.
		if (args[0].equals("older")) {
			LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
			StreamConnectionNotifier notifier = (StreamConnectionNotifier) MicroeditionConnector.open("btspp://localhost:63228B30ADAC11DBABBD0800200C9A66");
			say("offering", LocalDevice.getLocalDevice().getFriendlyName());
			StreamConnection c = notifier.acceptAndOpen();
			DataInputStream in = c.openDataInputStream();
			DataOutputStream out = c.openDataOutputStream();
			byte[] block = new byte[4];
			out.write(LawnDarts.LTLT_MAGIC);
			in.readFully(block);
			out.write(LawnDarts.LAWN_MAGIC);
			in.readFully(block);
			out.write(new byte[] { 9, 9, 0, 0 });
			out.flush();
			say("answered", "version 9.9");
			// The link stays open for a minute while the game reacts to the version.
			Thread.sleep(60000);
			return;
		}
		if (args[0].equals("halves")) {
			// The service is found by the same UUID that the "older" peer offers.
			String url = LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(new UUID("63228B30ADAC11DBABBD0800200C9A66", false), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
			StreamConnection c = (StreamConnection) MicroeditionConnector.open(url);
			DataInputStream in = c.openDataInputStream();
			DataOutputStream out = c.openDataOutputStream();
			byte[] block = new byte[4];
			// Each 4-byte block from the game is answered with the same block, split in two with
			// 300 ms between the halves, so the game has to read one block across separate
			// arrivals.
			for (byte[] reply : new byte[][] { LawnDarts.LTLT_MAGIC, LawnDarts.LAWN_MAGIC, LawnDarts.FORMAT_VERSION }) {
				in.readFully(block);
				out.write(reply, 0, 2);
				out.flush();
				Thread.sleep(300);
				out.write(reply, 2, 2);
				out.flush();
			}
			say("joined", "in halves");
			Thread.sleep(60000);
			return;
		}
		// "join": the real game, driven through its menus.
		LawnDarts game = Phone.start();
		MenuScreen menus = game.menuScreen;
		Phone.choose("Blutusda o'ynash");
		Phone.choose("Bluetooth");
		Phone.choose("Tuzulgan");
		long searching = System.currentTimeMillis();
		// The list is ready when its first label reports a player found; the second label is the
		// host to choose.
		Phone.waitFor(120000, () -> "O'yinchi topildi.".equals(menus.serverListView.labels[0]) && ((Menu) menus.serverListView).state == Menu.STATE_SELECTED);
		say("list", menus.serverListView.labels[1] + " after " + (System.currentTimeMillis() - searching) + " ms");
		Phone.choose(menus.serverListView.labels[1]);
		// This phone chooses second, as playerIndex 1.
		Phone.waitFor(60000, () -> menus.carousel != null && menus.playerIndex == 1 && menus.selectionTimer == -1);
		say("choosing", menus.carousel.title);
		Phone.press(Phone.RIGHT);
		Thread.sleep(1200);
		Phone.press(Phone.FIRE);
		GameScreen screen = game.gameScreen;
		Phone.waitFor(60000, () -> game.canvas.currentScreen == screen && screen.isLoaded());
		say("match", screen.matchType + " " + screen.firstAvatarName + " " + screen.secondAvatarName);
		MatchTest.playUntil(300000, () -> screen.state == 11);
		say("round", screen.players[0].score + ":" + screen.players[1].score);
		// The loop never stops; play goes on until the process is ended.
		MatchTest.playUntil(600000, () -> false);
	}

	static void say(String key, Object value) {
		System.out.println("PEER " + key + " " + value);
		// Each line is flushed at once so whatever reads this JVM's output sees it straight away.
		System.out.flush();
	}
}
