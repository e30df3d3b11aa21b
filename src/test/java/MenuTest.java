/*
 * Checks the menus of a running MIDlet: the about form, the settings toggles, the records list,
 * and two storage paths, HighScores in its own record store and MenuScreen.save and load for
 * settings and unlocks. The tests run in no fixed order, so each one that leaves the main menu
 * returns to it, and the storage tests restore what they change.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

	static LawnDarts game;
	static MenuScreen menus;

	@BeforeClass
	public static void start() throws Exception {
		game = Phone.start();
		menus = game.menuScreen;
	}

	static void backToMainMenu() throws Exception {
		// The records screen labels its back item with a capital letter; the other menus do not.
		Phone.choose(menus.currentMenu == menus.scoreScreen ? "Orqa" : "orqa");
		Phone.waitFor(5000, () -> menus.currentMenu == menus.mainMenu && menus.currentMenu.state == Menu.STATE_SELECTED);
	}

	@Test
	public void aboutShowsTheFormAndItsBackCommandReturns() throws Exception {
		Phone.choose("O'yin haqida");
		Phone.waitFor(5000, () -> game.display.getCurrent() instanceof Form);
		Form about = (Form) game.display.getCurrent();
		assertEquals("Lawn Darts", about.getTitle());
		// Calls the command handler directly, as the form's Back command would.
		menus.commandAction(menus.backCommand, about);
		Phone.waitFor(5000, () -> game.display.getCurrent() == game.canvas && menus.currentMenu == menus.mainMenu
				&& menus.currentMenu.state == Menu.STATE_SELECTED);
	}

	@Test
	public void settingsToggleSoundVibrationAndDifficulty() throws Exception {
		Phone.choose("Sozlamalar");
		Phone.choose("Ovoz bor");
		Phone.choose("Burulish bor");
		Phone.choose("Daraja oddiy");
		// Each choice flips its label to the other setting, so the second round of choices below
		// turns every setting back.
		assertArrayEquals(new String[] { "Ovoz yuq", "Burulish yuq", "Daraja qiyin", "orqa" }, menus.settingsMenu.labels);
		assertFalse(game.playfield.enabled);
		assertTrue(game.hardMode);
		Phone.choose("Ovoz yuq");
		Phone.choose("Burulish yuq");
		Phone.choose("Daraja qiyin");
		assertTrue(game.playfield.enabled && game.vibrationEnabled && !game.hardMode);
		backToMainMenu();
	}

	@Test
	public void recordsListTheBestScoresOrEmptySlots() throws Exception {
		Phone.choose("Rekordlar");
		Phone.choose("Achkolar");
		Phone.waitFor(5000, () -> menus.currentMenu == menus.scoreScreen && menus.currentMenu.state == Menu.STATE_SELECTED);
		// With record stores kept in memory nothing has been saved yet, so all four slots show the
		// empty label.
		assertArrayEquals(new String[] { "Achkolar", "Bo'sh", "Bo'sh", "Bo'sh", "Bo'sh", "Orqa" }, menus.scoreScreen.labels);
		backToMainMenu();
	}

	@Test
	public void highScoresKeepTheFourBestMarginsInOrderAndSaveThem() throws Exception {
		HighScores scores = new HighScores(menus);
		// Four results are kept, ordered by margin: 10-10 and 0-0 have no margin and are refused;
		// 21-15, 21-3, 22-20 and 21-11 fill the slots; 25-9 (margin 16) pushes out 22-20 (margin
		// 2); 21-20 (margin 1) is below the smallest kept margin, 6, and is refused.
		assertFalse(scores.addScore(10, 10));
		assertFalse(scores.addScore(0, 0));
		assertTrue(scores.addScore(21, 15));
		assertTrue(scores.addScore(21, 3));
		assertTrue(scores.addScore(22, 20));
		assertTrue(scores.addScore(21, 11));
		assertTrue(scores.addScore(25, 9));
		assertFalse(scores.addScore(21, 20));
		assertArrayEquals(new int[] { 21, 25, 21, 21 }, scores.scores);
		assertArrayEquals(new int[] { 3, 9, 11, 15 }, scores.opponentScores);
		assertEquals("21-3", scores.scoreLabels[0]);
		scores.save();

		RecordStore rs = RecordStore.openRecordStore("Achkolar", false);
		// Only the first record is read; it starts with the int 2, then the best score, its
		// opponent's score and its time as a long.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.enumerateRecords(null, null, false).nextRecord()));
		rs.closeRecordStore();
		assertEquals(2, in.readInt());
		assertEquals(21, in.readInt());
		assertEquals(3, in.readInt());
		assertEquals(scores.times[0], in.readLong());

		// A new HighScores reads the store back in its constructor.
		HighScores reloaded = new HighScores(menus);
		assertArrayEquals(scores.scores, reloaded.scores);
		assertArrayEquals(scores.opponentScores, reloaded.opponentScores);
		assertEquals(scores.dates[3], reloaded.dates[3]);
		// Deleting the store keeps it from reaching the records test.
		RecordStore.deleteRecordStore("Achkolar");
	}

	@Test
	public void savedSettingsAndUnlocksLoadBackAndBadValuesAreReset() throws Exception {
		// The current state is saved first so the test can put it back at the end.
		ByteArrayOutputStream original = new ByteArrayOutputStream();
		menus.save(new DataOutputStream(original));
		game.hardMode = true;
		menus.levelLocked[2] = false;
		menus.trophiesUnlocked[3] = true;
		menus.selectedCharacters[0] = 2;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		menus.save(new DataOutputStream(bytes));
		game.hardMode = false;
		menus.levelLocked[2] = true;
		menus.trophiesUnlocked[3] = false;
		menus.selectedCharacters[0] = 0;
		// Loading the changed stream restores each changed value and the settings label that shows
		// hard mode.
		menus.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertTrue(game.hardMode);
		assertEquals("Daraja qiyin", menus.settingsMenu.labels[2]);
		assertFalse(menus.levelLocked[2]);
		assertTrue(menus.levelLocked[3]);
		assertTrue(menus.trophiesUnlocked[3]);
		assertEquals(2, menus.selectedCharacters[0]);

		byte[] bad = bytes.toByteArray();
		bad[8] = 99; // championship level 99, selected round and boards out of range
		bad[12] = 9;
		bad[16] = 9;
		menus.load(new DataInputStream(new ByteArrayInputStream(bad)));
		// Out-of-range values are reset on load instead of making it fail.
		assertEquals(0, menus.championshipLevel);
		assertFalse(menus.championshipMode);
		assertEquals(0, menus.selectedGameType);
		assertEquals(1, menus.selectedCharacters[0]);
		// Restores the saved settings for the other tests.
		menus.load(new DataInputStream(new ByteArrayInputStream(original.toByteArray())));
	}
}
