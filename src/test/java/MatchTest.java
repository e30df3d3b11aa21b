/*
 * Plays whole matches through the emulated keypad and checks the match flow: the menus of a
 * standard match, a full lawn-darts round with its scoring, a win that unlocks the next level,
 * leaving and resuming with the soft key, and the crown of crown darts. The helpers choose labels
 * and press keys through Phone, then poll the game's own fields for the state they wait on. The
 * tests share one running MIDlet, and each starts from the screen the previous one leaves, so they
 * must run in name order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order matters because b resumes the match that a leaves running, and c quits the match that
 * b resumed.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest {

	static LawnDarts game;

	@BeforeClass
	public static void start() throws Exception {
		// One MIDlet serves the whole class, and every helper reaches it through
		// LawnDarts.instance.
		game = Phone.start();
	}

	/** From the main menu: O'yin, Standard, the game type, the first character, the first level. */
	static GameScreen startMatch(String type) throws Exception {
		Phone.choose("O'yin");
		return startStandardMatch(type);
	}

	static GameScreen startStandardMatch(String type) throws Exception {
		LawnDarts game = LawnDarts.instance;
		MenuScreen menus = game.menuScreen;
		Phone.choose("Standard");
		Phone.choose(type);
		// selectionTimer is -1 once the carousel has stopped moving and takes keys again.
		Phone.waitFor(10000, () -> menus.carousel != null && menus.selectionTimer == -1);
		assertEquals("Qizill Belgilar tanlang", menus.carousel.title);
		Phone.press(Phone.FIRE);
		Phone.waitFor(10000, () -> menus.carousel != null && "Bosqichni tanlang.".equals(menus.carousel.title) && menus.selectionTimer == -1);
		Phone.press(Phone.RIGHT);
		// The pause lets the carousel finish sliding to the second level before fire is pressed.
		Thread.sleep(1200);
		Phone.press(Phone.FIRE);
		// Fire on the locked second level starts no selection, so the timer stays at -1.
		assertEquals("the forest is locked", -1, menus.selectionTimer);
		Phone.press(Phone.LEFT);
		Thread.sleep(1200);
		Phone.press(Phone.FIRE);
		GameScreen screen = game.gameScreen;
		// The match is ready once its screen is shown with the start dialog open.
		Phone.waitFor(15000, () -> game.canvas.currentScreen == screen && screen.activeDialog == screen.startDialog);
		return screen;
	}

	/** Presses fire every 100 ms while the match is on screen, until the condition holds; throws with the power that reaches the target. */
	static void playUntil(long millis, Phone.Condition c) throws Exception {
		long end = System.currentTimeMillis() + millis;
		LawnDarts game = LawnDarts.instance;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; " + Phone.describe());
			}
			GameScreen screen = game.gameScreen;
			// In match type 3 both players share the keys, so the controller whose turn it is
			// drives the gauge; otherwise only the local player's does.
			ThrowController me = screen.players[screen.matchType == 3 ? screen.participantIndex : screen.localPlayer];
			boolean gauge = me != null && me.state == 6;
			// Outside the power gauge (state 6) fire is pressed freely to dismiss dialogs and
			// start throws; inside it, fire waits until power is within milliToFixed(40) of
			// milliToFixed(1600), so every throw goes out at about the same power.
			if (game.canvas.currentScreen == screen && (!gauge || Math.abs(me.power - VecMath.milliToFixed(1600)) < VecMath.milliToFixed(40))) {
				Phone.press(Phone.FIRE);
			}
			// With the 60 ms pause inside Phone.key this makes the 100 ms cycle of the
			// description.
			Thread.sleep(40);
		}
	}

	@Test
	public void a_lawnDartsAgainstTheComputerToTheWinAndTheNextLevel() throws Exception {
		GameScreen screen = startMatch("Lawn darts");
		playUntil(20000, () -> screen.activeDialog == screen.rulesMenu);
		ThrowController[] players = screen.players;
		for (int kind = 1; kind < 7; kind++) { // test-only: plain darts, so that no blast or fire takes darts off the field
			players[0].dartCounts[kind] = players[1].dartCounts[kind] = 0;
		}
		playUntil(20000, () -> screen.state >= 4);
		// a whole round: both throw three darts, then the darts are scored and new ones given
		playUntil(120000, () -> screen.state == 9);
		// Three throws for each of the two players make six.
		assertEquals(6, screen.throwCount);
		int[] throwers = new int[2];
		for (int i = 0; i < Dart.darts.size(); i++) {
			throwers[((Dart) Dart.darts.elementAt(i)).thrower.playerIndex]++;
		}
		// Darts from both players still lie on the field when the round is scored.
		assertTrue(throwers[0] >= 3 && throwers[1] >= 3);
		// Read before scoring: both scores start at 0, so after this round each total must equal
		// what its darts give now.
		int expected0 = screen.scorePlayer(0), expected1 = screen.scorePlayer(1);
		playUntil(60000, () -> screen.state == 11);
		assertEquals(expected0, players[0].score);
		assertEquals(expected1, players[1].score);

		// first to 21 and ahead wins: a test-only head start
		players[0].score = 20;
		players[1].score = 0;
		MenuScreen menus = game.menuScreen;
		// Any menu other than the main one after the match means the match ended on a result
		// screen.
		playUntil(300000, () -> game.canvas.currentScreen == menus && menus.currentMenu != menus.mainMenu);
		assertSame(menus.winMenu, menus.currentMenu);
		// The match screen is unloaded while the result menu shows.
		assertFalse(screen.isLoaded());
		Phone.choose("OK");
		// OK goes on to the next match, which loads afresh.
		Phone.waitFor(30000, () -> game.canvas.currentScreen == screen && screen.isLoaded() && screen.state >= 1);
		assertFalse(menus.levelLocked[1]);
		assertEquals("forest", menus.levels[menus.selectedLevel][0]);
	}

	/** The right soft key asks to leave; "Ha" returns to the menu, where O'yin offers to go on. */
	static void quit(GameScreen screen) throws Exception {
		LawnDarts game = LawnDarts.instance;
		Phone.key(-7);
		Phone.waitFor(5000, () -> screen.exitPrompting);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.waitFor(5000, () -> game.canvas.currentScreen == game.menuScreen);
	}

	@Test
	public void b_aMatchLeftWithTheSoftKeyGoesOnFromTheMenu() throws Exception {
		// This is the match that a left running on its next level.
		GameScreen screen = game.gameScreen;
		ThrowController player = screen.players[0];
		quit(screen);
		MenuScreen menus = game.menuScreen;
		Phone.choose("O'yin");
		Phone.waitFor(5000, () -> menus.currentMenu == menus.gameInProgressMenu);
		assertEquals("Oyin davomidan", menus.gameInProgressMenu.labels[0]);
		Phone.choose("Ha");
		Phone.waitFor(5000, () -> game.canvas.currentScreen == screen);
		// The same controller object shows that the match was resumed rather than set up again.
		assertSame(player, screen.players[0]);
		playUntil(60000, () -> screen.state >= 4);
	}

	@Test
	public void c_crownDartsStartWithTheCrownWhichBecomesTheTarget() throws Exception {
		quit(game.gameScreen);
		Phone.choose("O'yin");
		// Declining to go on leads to the menu where Standard can be chosen.
		Phone.choose("Yuq");
		GameScreen screen = startStandardMatch("Crown darts");
		playUntil(60000, () -> Dart.darts.size() > 0 && ((Dart) Dart.darts.elementAt(0)).stage == Dart.STATE_DONE);
		Dart crown = (Dart) Dart.darts.elementAt(0);
		assertEquals(Dart.KIND_CROWN, crown.kind);
		// The crown lands at the target centre, within milliToFixed(20).
		assertTrue(VecMath.distance(screen.targetCenter, crown.position) < VecMath.milliToFixed(20));
		playUntil(180000, () -> screen.state == 9);
		// Seven throws: the crown counts as one beside the six darts.
		assertEquals(7, screen.throwCount);
		playUntil(60000, () -> screen.state == 11);
		// The crown stays on the field after the round is scored.
		assertTrue(Dart.darts.contains(crown));
	}
}
