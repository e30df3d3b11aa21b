/*
 * Exits the game and starts it again in a fresh user.home, checking that the settings and an
 * unfinished championship survive the restart.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;

import org.junit.Test;

public class ExitTest {

	@Test
	public void exitAsksThenSavesTheSettingsWhichComeBackAfterARestart() throws Exception {
		// A new home directory for each test keeps data saved by earlier runs out of it.
		System.setProperty("user.home", new File("target/exit-test-home-" + System.nanoTime()).getAbsolutePath());
		LawnDarts first = Phone.start("file");
		MenuScreen menus = first.menuScreen;
		Phone.choose("Sozlamalar");
		Phone.choose("Ovoz bor");
		Phone.choose("Daraja oddiy");
		Phone.choose("orqa");
		Phone.choose("Chiqish");
		// Declining keeps the game on the main menu with its canvas still shown.
		Phone.choose("Yuq");
		Phone.waitFor(5000, () -> menus.currentMenu == menus.mainMenu && menus.currentMenu.state == Menu.STATE_SELECTED);
		assertSame(first.canvas, first.display.getCurrent());
		Phone.choose("Chiqish");
		Phone.choose("Ha");
		Phone.waitFor(5000, () -> first.canvas == null);
		assertNull(first.menuScreen);

		LawnDarts second = Phone.start("file");
		assertNotSame(first, second);
		// The toggles made before the exit come back: sound off and difficulty hard.
		assertArrayEquals(new String[] { "Ovoz yuq", "Burulish bor", "Daraja qiyin", "orqa" }, second.menuScreen.settingsMenu.labels);
	}

	@Test
	public void aChampionshipLeftInAMatchGoesOnAtItsLevelAfterARestartWithoutARecordOrTrophy() throws Exception {
		System.setProperty("user.home", new File("target/exit-test-home-" + System.nanoTime()).getAbsolutePath());
		LawnDarts first = Phone.start("file");
		GameScreen screen = MatchTest.startMatch("Lawn darts");
		first.menuScreen.championshipMode = true;
		first.menuScreen.championshipLevel = 3; // test-only: as if three levels were won
		MatchTest.quit(screen);
		Phone.choose("Chiqish");
		Phone.choose("Ha");
		Phone.waitFor(5000, () -> first.canvas == null);

		MenuScreen menus = Phone.start("file").menuScreen;
		Phone.choose("O'yin");
		Phone.waitFor(5000, () -> "Chempionat davomidan".equals(menus.gameInProgressMenu.labels[0]));
		Phone.choose("Ha");
		Phone.waitFor(5000, () -> menus.currentMenu == menus.levelMenu);
		// Resuming after three won levels opens level 4, and leaving the match unlocked no trophy.
		assertEquals("Level 4 of 20", menus.levelMenu.labels[1]);
		assertFalse(menus.trophiesUnlocked[3]);
	}
}
