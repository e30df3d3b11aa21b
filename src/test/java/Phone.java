import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/** Test helper: starts LawnDarts in MicroEmulator's headless mode (one phone per test JVM) and presses its keys. */
public final class Phone {

	public static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Starts the MIDlet as the emulator does, record stores in memory, and waits for the main menu to be open. */
	public static LawnDarts start() throws Exception {
		return start("memory");
	}

	/** rms: "memory", or "file" for record stores kept under user.home across restarts. */
	public static LawnDarts start(final String rms) throws Exception {
		// Cleared so that the wait below sees the MIDlet from this start, not one left over from
		// an earlier start.
		LawnDarts.instance = null;
		// Runs on its own thread so that start can go on to wait for the main menu.
		new Thread() {
			public void run() {
				// With the system class loader, the LawnDarts.instance read here is the same one
				// the emulator's MIDlet sets.
				Headless.main(new String[] { "--usesystemclassloader", "--rms", rms, "LawnDarts" });
			}
		}.start();
		waitFor(60000, new Condition() {
			public boolean holds() {
				MenuScreen m = LawnDarts.instance == null ? null : LawnDarts.instance.menuScreen;
				return m != null && m.currentMenu == m.mainMenu && m.currentMenu.state == Menu.STATE_SELECTED;
			}
		});
		return LawnDarts.instance;
	}

	public static void waitFor(long millis, Condition c) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; " + describe());
			}
			// The condition is polled every 20 ms.
			Thread.sleep(20);
		}
	}

	/** Presses and releases the key of a game action (Canvas.UP, FIRE...). */
	public static void press(int gameAction) throws Exception {
		GameCanvas canvas = LawnDarts.instance.canvas;
		key(canvas.getKeyCode(gameAction));
	}

	public static void key(int keyCode) throws Exception {
		GameCanvas canvas = LawnDarts.instance.canvas;
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
		// A 60 ms pause after each key gives the game time to handle it before the next one.
		Thread.sleep(60);
	}

	/** Moves the highlight of the menu on screen to the selectable item with this label and selects it, once the menu is open. */
	public static void choose(final String label) throws Exception {
		final MenuScreen m = LawnDarts.instance.menuScreen;
		waitFor(10000, new Condition() {
			public boolean holds() {
				Menu menu = m.currentMenu;
				// The label must be on the open menu and enabled before any key is pressed.
				return menu != null && menu.state == Menu.STATE_SELECTED && indexOf(menu, label) >= 0 && menu.enabled[indexOf(menu, label)];
			}
		});
		Menu menu = m.currentMenu;
		int target = indexOf(menu, label);
		// The highlight wraps (StartTest shows UP from the first item reaching the last), so one
		// DOWN per selectable item is enough to reach the target from anywhere.
		for (int i = 0; i < menu.selectable.length && menu.selectable[menu.selected] != target; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** The label's position among the menu's items, or -1. */
	public static int indexOf(Menu menu, String label) {
		for (int i = 0; i < menu.labels.length; i++) {
			if (label.equals(menu.labels[i])) {
				return i;
			}
		}
		return -1;
	}

	/** What is on screen, for the message of a failed wait. */
	public static String describe() {
		LawnDarts game = LawnDarts.instance;
		// Works before the MIDlet and its canvas exist.
		if (game == null || game.canvas == null) {
			return "no MIDlet";
		}
		MenuScreen m = game.menuScreen;
		GameScreen g = game.gameScreen;
		String s = "screen " + game.canvas.currentScreen + ", menu state " + m.state + " pending " + m.pendingAction;
		if (m.currentMenu != null) {
			s += ", menu " + java.util.Arrays.asList(m.currentMenu.labels) + " state " + m.currentMenu.state;
		}
		// Match details are added only once a match has set up its players.
		if (g.players[0] != null) {
			s += ", match state " + g.state + " turn " + g.participantIndex + " players " + g.players[0].state + "/" + g.players[1].state
					+ " score " + g.players[0].score + ":" + g.players[1].score + " dialog " + (g.activeDialog == null ? null : java.util.Arrays.asList(g.activeDialog.labels));
		}
		return s;
	}
}
