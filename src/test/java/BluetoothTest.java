/*
 * Plays Bluetooth matches between this JVM's game and a PeerPhone process, both on BlueCove's
 * emulator stack reached through an RMI registry on PORT. startPeer launches the peer with a role
 * and collects its "PEER key value" lines into said, which the tests poll alongside the host's
 * menus. The game is started once for the class and shared, so the tests run in name order and
 * each begins where the last one left the menus; After destroys the peer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.intel.bluetooth.emu.EmuServer;

/** Two emulated phones over BlueCove's emulator: this JVM's game, and a PeerPhone in another JVM. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothTest {

	static final String PORT = "18765";
	/**
	 * The same three flags go to this JVM as system properties and to the peer as -D options, so
	 * both phones reach the one emulator.
	 */
	static final String[] STACK = { "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost", "-Dbluecove.emu.rmiRegistryPort=" + PORT };

	static LawnDarts game;
	static Process peer;
	static final Hashtable<String, String> said = new Hashtable<>();

	@BeforeClass
	public static void start() throws Exception {
		EmuServer.main(new String[] { "--port", PORT });
		for (String p : STACK) {
			// Dropping "-D" and splitting on "=" turns "-Dbluecove.stack=emulator" into the key
			// bluecove.stack and the value emulator.
			String[] kv = p.substring(2).split("=");
			System.setProperty(kv[0], kv[1]);
		}
		game = Phone.start();
	}

	static void startPeer(final String role) throws Exception {
		// Clearing first keeps keys from an earlier peer from satisfying this test's waits.
		said.clear();
		ProcessBuilder b = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
				STACK[0], STACK[1], STACK[2], "-cp", System.getProperty("java.class.path"), "PeerPhone", role);
		b.redirectErrorStream(true);
		b.redirectOutput(ProcessBuilder.Redirect.PIPE);
		peer = b.start();
		new Thread() {
			public void run() {
				try {
					BufferedReader r = new BufferedReader(new InputStreamReader(peer.getInputStream()));
					java.io.PrintWriter log = new java.io.PrintWriter(new java.io.FileWriter("target/peer-" + role + ".log"), true);
					for (String line; (line = r.readLine()) != null;) {
						log.println(line);
						if (line.startsWith("PEER ")) {
							// A line "PEER round 3:2" stores "3:2" under round; every line also
							// goes to the role's log file.
							String[] kv = line.substring(5).split(" ", 2);
							said.put(kv[0], kv[1]);
						}
					}
				} catch (Exception e) {
				}
			}
		}.start();
	}

	@After
	public void stopPeer() {
		if (peer != null) {
			peer.destroy();
		}
	}

	@Test
	public void aHostAndAJoiningPhonePlayTheSameMatchUntilTheLinkIsLost() throws Exception {
		MenuScreen menus = game.menuScreen;
		Phone.choose("Blutusda o'ynash");
		Phone.choose("Bluetooth");
		Phone.choose("Oyin tuzish");
		Phone.choose("Lawn darts");
		Phone.waitFor(10000, () -> "O'yunchi qidirilmoqda".equals(menus.loadingView.labels[0]));
		startPeer("join");
		Phone.waitFor(120000, () -> menus.carousel != null && menus.playerIndex == 0 && menus.selectionTimer == -1);
		assertTrue(said.get("list").length() > 0);
		Phone.press(Phone.FIRE);
		Phone.waitFor(20000, () -> menus.carousel != null && "Bosqichni tanlang.".equals(menus.carousel.title) && menus.selectionTimer == -1);
		Phone.press(Phone.FIRE);
		GameScreen screen = game.gameScreen;
		Phone.waitFor(60000, () -> game.canvas.currentScreen == screen && screen.isLoaded());
		assertEquals(13, screen.matchType);
		Phone.waitFor(30000, () -> said.containsKey("match"));
		// The peer reports the match as 5 followed by both avatar names, which must equal the
		// host's own names.
		assertEquals("5 " + screen.firstAvatarName + " " + screen.secondAvatarName, said.get("match"));

		MatchTest.playUntil(300000, () -> screen.state == 11);
		String score = screen.players[0].score + ":" + screen.players[1].score;
		Phone.waitFor(60000, () -> said.containsKey("round"));
		// Both phones must show the same score once the round ends.
		assertEquals(score, said.get("round"));

		// Killing the peer process drops the link mid-match, and the host must fall back to its
		// error menu.
		peer.destroy();
		MatchTest.playUntil(120000, () -> game.canvas.currentScreen == menus && menus.currentMenu == menus.errorMenu);
		assertEquals("Connection error", menus.errorMenu.labels[0]);
		Phone.choose("OK");
	}

	@Test
	public void aPhoneOfAnotherVersionGetsTheVersionNotice() throws Exception {
		MenuScreen menus = game.menuScreen;
		startPeer("older");
		Phone.waitFor(30000, () -> said.containsKey("offering"));
		Phone.waitFor(10000, () -> menus.currentMenu == menus.mainMenu);
		Phone.choose("Blutusda o'ynash");
		Phone.choose("Bluetooth");
		Phone.choose("Tuzulgan");
		Phone.waitFor(60000, () -> "O'yinchi topildi.".equals(menus.serverListView.labels[0]) && ((Menu) menus.serverListView).state == Menu.STATE_SELECTED);
		// The second label names the found peer, whose other version must bring up a form that
		// mentions "versiyasi".
		Phone.choose(menus.serverListView.labels[1]);
		Phone.waitFor(60000, () -> game.display.getCurrent() instanceof Form);
		assertTrue(((StringItem) ((Form) game.display.getCurrent()).get(0)).getText().indexOf("versiyasi") >= 0);
		menus.commandAction(menus.backCommand, game.display.getCurrent());
	}

	@Test
	public void handshakeBlocksThatComeInPiecesStillLinkTheHost() throws Exception {
		MenuScreen menus = game.menuScreen;
		Phone.waitFor(10000, () -> menus.currentMenu == menus.mainMenu);
		Phone.choose("Blutusda o'ynash");
		Phone.choose("Bluetooth");
		Phone.choose("Oyin tuzish");
		Phone.choose("Lawn darts");
		Phone.waitFor(10000, () -> "O'yunchi qidirilmoqda".equals(menus.loadingView.labels[0]));
		// The "halves" peer sends its handshake in pieces, and the host must still reach the
		// carousel.
		startPeer("halves");
		Phone.waitFor(120000, () -> said.containsKey("joined") && menus.carousel != null && menus.playerIndex == 0 && menus.selectionTimer == -1);
	}
}
