/*
 * Plays a lawn darts championship through its level menus on one shared game, then calls
 * MenuScreen's gameWon and gameLost directly to check which trophies unlock. nextLevel waits for
 * the level menu, checks its label, confirms and returns the loaded match screen; once a match
 * passes state 4 the scores are set by hand so the outcome is fixed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ChampionshipTest {

	static LawnDarts game;
	static MenuScreen menus;

	@BeforeClass
	public static void start() throws Exception {
		game = Phone.start();
		menus = game.menuScreen;
	}

	static GameScreen nextLevel(String label) throws Exception {
		MatchTest.playUntil(300000, () -> game.canvas.currentScreen == menus && menus.currentMenu == menus.levelMenu);
		assertEquals(label, menus.levelMenu.labels[1]);
		Phone.choose("OK");
		GameScreen screen = game.gameScreen;
		Phone.waitFor(20000, () -> game.canvas.currentScreen == screen && screen.isLoaded() && screen.state >= 1);
		return screen;
	}

	@Test
	public void levelsFollowOneAnotherWithAMoreAccurateOpponentUntilALoss() throws Exception {
		Phone.choose("O'yin");
		Phone.choose("Chempionat");
		Phone.choose("Lawn darts");
		Phone.waitFor(10000, () -> menus.carousel != null && menus.selectionTimer == -1);
		Phone.press(Phone.FIRE);
		GameScreen first = nextLevel("Level 1 of 20");
		assertEquals("lawn", MenuScreen.levels[menus.selectedLevel][0]);
		// The opponent's maxSpread is milliToFixed(22*22) on level 1 and milliToFixed(21*21) on
		// level 2.
		assertEquals(VecMath.milliToFixed(22 * 22), first.players[1].maxSpread);
		MatchTest.playUntil(60000, () -> first.state >= 4);
		first.players[0].score = 20; // test-only head start
		first.players[1].score = 0;

		GameScreen second = nextLevel("Level 2 of 20");
		assertEquals("forest", MenuScreen.levels[menus.selectedLevel][0]);
		assertEquals(VecMath.milliToFixed(21 * 21), second.players[1].maxSpread);
		MatchTest.playUntil(60000, () -> second.state >= 4);
		second.players[0].score = 0;
		// With the opponent ahead the championship ends: the lose menu shows, and both the mode
		// and the level reset.
		second.players[1].score = 20;
		MatchTest.playUntil(300000, () -> game.canvas.currentScreen == menus && menus.currentMenu != menus.mainMenu);
		assertEquals(menus.loseMenu, menus.currentMenu);
		assertFalse(menus.championshipMode);
		assertEquals(0, menus.championshipLevel);
		Phone.choose("OK");
		// the first level's win entered the records, which come next
		Phone.waitFor(10000, () -> menus.currentMenu == menus.scoreScreen);
		assertTrue(menus.scoreScreen.scores[0] >= 21);
		Phone.choose("Orqa");
	}

	@Test
	public void winsUnlockTheTrophiesThatSovrinlarShows() throws Exception {
		Phone.waitFor(10000, () -> menus.currentMenu == menus.mainMenu);
		Phone.choose("Rekordlar");
		Phone.choose("Sovrinlar");
		Phone.waitFor(5000, () -> menus.currentMenu == menus.noTrophiesMenu);
		assertEquals("Sovrinlar yuq!", menus.noTrophiesMenu.labels[0]);
		Phone.choose("orqa");

		menus.matchType = 0;
		menus.selectedLevel = 3;
		menus.selectedGameType = 2;
		menus.gameWon(0, 21, 4); // the moon won at crown darts
		// The crown darts win sets only trophy 1; the lawn darts win over a scoreless opponent
		// then adds trophies 0 and 3.
		assertArrayEquals(new boolean[] { false, true, false, false }, menus.trophiesUnlocked);
		menus.selectedGameType = 0;
		menus.gameWon(0, 21, 0); // lawn darts, and the opponent scored nothing
		assertArrayEquals(new boolean[] { true, true, false, true }, menus.trophiesUnlocked);
		menus.championshipMode = true;
		// At level 18 one more win only opens the next level menu; the twentieth level's win
		// unlocks trophy 2 and shows the win menu.
		menus.championshipLevel = 18;
		menus.gameWon(0, 21, 3);
		assertEquals(menus.levelMenu, menus.currentMenu);
		assertFalse(menus.trophiesUnlocked[2]);
		menus.gameWon(0, 21, 3); // the twentieth level
		assertTrue(menus.trophiesUnlocked[2]);
		assertEquals(menus.winMenu, menus.currentMenu);

		Phone.choose("OK");
		Phone.waitFor(10000, () -> menus.carousel != null && "Sovrinlar".equals(menus.carousel.title));
		// With all four trophies unlocked, the Sovrinlar carousel lists every trophy name.
		assertArrayEquals(new String[] { "LawnDart Champ", "CrownDart Champ", "Chempionat reyting", "Bonus o'yin" }, menus.carousel.labels);
		// gameLost ends the championship mode that was set by hand above.
		menus.gameLost(0);
		assertFalse(menus.championshipMode);
	}
}
