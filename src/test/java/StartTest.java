/*
 * Starts the MIDlet into its main menu and checks its six labels and the highlight: down moves to
 * item 1, and two ups pass item 0 and wrap to the last item, 5.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

	@Test
	public void startsIntoTheMainMenuAndItsHighlightMoves() throws Exception {
		LawnDarts game = Phone.start();
		Menu main = game.menuScreen.mainMenu;
		assertArrayEquals(new String[] { "O'yin", "Blutusda o'ynash", "Sozlamalar", "Rekordlar", "O'yin haqida", "Chiqish" }, main.labels);
		assertEquals(0, main.selected);
		Phone.press(Phone.DOWN);
		Phone.waitFor(2000, () -> main.selected == 1);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.waitFor(2000, () -> main.selected == 5);
	}
}
