/*
 * Plays a two-player match on one phone through the keypad. The players choose characters in turn,
 * red then blue, and a character taken by the first is locked for the second. Both then throw from
 * the same keys until a head start lets blue win. MatchTest.playUntil serves both players because
 * in match type 3 it follows whose turn it is.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TwoPlayerTest {

	@Test
	public void twoPlayersChooseInTurnAndThrowFromTheSameKeysToTheWinner() throws Exception {
		LawnDarts game = Phone.start();
		MenuScreen menus = game.menuScreen;
		Phone.choose("Blutusda o'ynash");
		Phone.choose("Birgalikda o'ynash");
		Phone.choose("Lawn darts");
		Phone.waitFor(10000, () -> menus.carousel != null && menus.selectionTimer == -1);
		// Red marks the first player's choice.
		assertEquals(0xFF0000, menus.carousel.titleBackground);
		Phone.press(Phone.FIRE);
		Phone.waitFor(10000, () -> menus.playerIndex == 1 && menus.selectionTimer == -1);
		// Blue marks the second player's, and the carousel opens on the first player's character.
		assertEquals(0x3F3FFF, menus.carousel.titleBackground);
		assertEquals(menus.selectedCharacters[0], menus.carousel.currentIndex);
		assertEquals(2, menus.carousel.items[menus.carousel.currentIndex].childCount); // shown with the padlock
		Phone.press(Phone.FIRE);
		Thread.sleep(300);
		// Fire on the taken character starts no selection.
		assertEquals(-1, menus.selectionTimer);
		Phone.press(Phone.RIGHT);
		Thread.sleep(1200);
		Phone.press(Phone.FIRE);
		Phone.waitFor(10000, () -> "Bosqichni tanlang.".equals(menus.carousel.title) && menus.selectionTimer == -1);
		assertTrue(menus.selectedCharacters[1] != menus.selectedCharacters[0]);
		Phone.press(Phone.FIRE);
		GameScreen screen = game.gameScreen;
		Phone.waitFor(15000, () -> game.canvas.currentScreen == screen && screen.isLoaded());
		assertEquals(3, screen.matchType);

		MatchTest.playUntil(60000, () -> screen.state == 5);
		int first = screen.participantIndex;
		MatchTest.playUntil(60000, () -> screen.state == 5 && screen.participantIndex != first);
		// The turn dialog takes the colour of the player whose turn comes: if red threw first,
		// blue's turn shows blue.
		assertEquals(first == 0 ? 0x3F3FFF : 0xFF0000, screen.yourTurnDialog.colorHeaderFill);
		MatchTest.playUntil(120000, () -> screen.state == 9);
		boolean[] threw = new boolean[2];
		for (int i = 0; i < Dart.darts.size(); i++) {
			threw[((Dart) Dart.darts.elementAt(i)).thrower.playerIndex] = true;
		}
		assertTrue(threw[0] && threw[1]);
		MatchTest.playUntil(60000, () -> screen.state == 11);
		screen.players[1].score = 20; // test-only head start for the blue player
		screen.players[0].score = 0;
		MatchTest.playUntil(300000, () -> game.canvas.currentScreen == menus && menus.currentMenu == menus.winMenu);
		// The result menu takes the winner's colour.
		assertEquals(0x3F3FFF, menus.winMenu.colorHeaderFill);
	}
}
