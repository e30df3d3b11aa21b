/*
 * Drives camera throwing with snapshots read from PNG files that the test writes into a fresh
 * directory named by the camera.frames property. frames rewrites that directory before each scene,
 * and calibration walks the settings to the first swing prompt. The tests run in name order on one
 * shared game: a calibration, the light checks, a throw in a match, and then swingAngle called
 * directly on small arrays.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Camera throwing on the stand-in camera, whose snapshots are the PNG files the test writes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CameraTest {

	static final File FRAMES = new File("target/camera-frames-" + System.nanoTime());
	static LawnDarts game;
	static MenuScreen menus;

	@BeforeClass
	public static void start() throws Exception {
		frames("still");
		// Makes CameraSource.isAvailable report true.
		System.setProperty("supports.video.capture", "true");
		System.setProperty("camera.frames", FRAMES.getAbsolutePath());
		game = Phone.start();
		menus = game.menuScreen;
	}

	/**
	 * Writes the camera's next 60 snapshots, 160 x 120: upright stripes that stay ("still"), move right
	 * (the phone turns "left") or left ("right"), 3 pixels a frame; level stripes that move down ("centre");
	 * or a plain "white" or "black" frame.
	 */
	static void frames(String swing) throws Exception {
		FRAMES.mkdirs();
		for (int i = 0; i < 60; i++) {
			BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
			// The shift grows 3 pixels a frame: frame 2 of "left" draws its stripes 6 pixels to
			// the right, and "right" moves -3 a frame.
			int shift = swing.equals("left") || swing.equals("centre") ? 3 * i : swing.equals("right") ? -3 * i : 0;
			for (int y = 0; y < 120; y++) {
				for (int x = 0; x < 160; x++) {
					// Adding 600 keeps the dividend positive for every shift up to 177 either way,
					// so / and % give even 20-pixel stripes.
					int stripe = ((swing.equals("centre") ? y : x) - shift + 600) / 20 % 2;
					// Black and grey 0x808080 have luminance 0 and 128, a mean of about 64 that
					// lies within range; all white gives 255, above TOO_BRIGHT, and all black
					// gives 0, below TOO_DIM.
					image.setRGB(x, y, swing.equals("white") ? 0xFFFFFF : swing.equals("black") || stripe == 0 ? 0 : 0x808080);
				}
			}
			ImageIO.write(image, "png", new File(FRAMES, String.format("f%02d.png", i)));
		}
	}

	static CalibrationScreen calibration() throws Exception {
		Phone.choose("Sozlamalar");
		assertEquals("Kamera yoniq", menus.settingsMenu.labels[3]);
		Phone.choose("Kamerani sozlang");
		CalibrationScreen screen = menus.settingsCameraView;
		Phone.waitFor(10000, () -> screen.step == 2 && screen.state == Menu.STATE_SELECTED);
		Phone.choose("OK");
		return screen;
	}

	@Test
	public void a_calibrationReadsThreeSwingsEachToTheLeftRightAndCentre() throws Exception {
		CalibrationScreen screen = calibration();
		String[] swings = { "left", "right", "centre" };
		for (int s = 0; s < 3; s++) {
			frames(swings[s]);
			for (int i = 0; i < 3; i++) {
				// Each direction is swung three times: left at steps 4 to 6, right at 7 to 9,
				// centre at 10 to 12, and step 13 ends the calibration.
				int step = 4 + 3 * s + i;
				Phone.waitFor(10000, () -> screen.step == step && screen.state == Menu.STATE_SELECTED);
				Phone.choose("OK");
			}
		}
		Phone.waitFor(15000, () -> screen.step == 13);
		assertEquals("Calibration finished", screen.labels[0]);
		// 82 equals 90 - 15 * 90 / 160, five frame pairs each shifted 3 pixels across a 160-pixel
		// frame; right mirrors it to 98, and level stripes give flat column profiles, so the tie
		// rule picks shift 0 and the result is 90.
		assertEquals(82, game.calibrationLeft);
		assertEquals(98, game.calibrationRight);
		assertEquals(90, game.calibrationCenter);
		Phone.choose("orqa");
	}

	@Test
	public void b_tooBrightAndTooDimAreasAreTold() throws Exception {
		String[][] cases = { { "white", "Area too bright" }, { "black", "Area too dim" } };
		for (String[] c : cases) {
			frames(c[0]);
			Phone.waitFor(10000, () -> menus.currentMenu == menus.mainMenu);
			CalibrationScreen screen = calibration();
			Phone.waitFor(10000, () -> screen.step == 13);
			assertEquals(c[1], screen.labels[0]);
			Phone.choose("orqa");
		}
	}

	@Test
	public void c_aSwingThrowsTheDartAndNoSwingAsksAgain() throws Exception {
		frames("still");
		Phone.waitFor(10000, () -> menus.currentMenu == menus.mainMenu);
		Phone.choose("O'yin");
		Phone.choose("Ha"); // use the camera
		Phone.choose("Ha"); // with automatic power
		GameScreen screen = MatchTest.startStandardMatch("Lawn darts");
		ThrowController me = screen.players[0];
		MatchTest.playUntil(120000, () -> me.state == 10);
		assertTrue(game.cameraAutoCalc);
		Thread.sleep(6100);
		Phone.press(Phone.FIRE); // the tutorial pictures, then how to hold the phone
		Phone.press(Phone.FIRE);
		Phone.waitFor(5000, () -> screen.activeDialog == screen.readyMenu);
		Phone.press(Phone.FIRE);
		// Still frames differ nowhere, so swingAngle gives -360 and the retry dialog opens.
		Phone.waitFor(10000, () -> screen.activeDialog == screen.retryDialog);
		assertArrayEquals(new String[] { "Unreliable throw", "Takror o'yin", "Ha", "Yuq", "Dont ask again" }, screen.retryDialog.labels);
		frames("left");
		Phone.press(Phone.FIRE); // Ha: throw again
		Phone.waitFor(5000, () -> screen.activeDialog == screen.readyMenu);
		Phone.press(Phone.FIRE);
		Phone.waitFor(10000, () -> screen.state == 5);
		// The left swing reads 82, and the dart then flies with a negative y velocity.
		assertEquals(82, game.cameraSource.sampleValue);
		assertTrue(me.activeDart.velocity.y < 0);
	}

	@Test
	public void d_theSwingsAngleComesFromTheSidewaysShiftOfTheFrames() {
		int[] a = new int[40], b = new int[40], c = new int[40];
		for (int i = 0; i < 40; i++) {
			a[i] = i % 10 == 3 ? 0 : 128;
			b[i] = i % 10 == 5 ? 0 : 128;
			c[i] = i % 10 == 3 || i % 10 == 4 ? 0 : 128;
		}
		// The frames are rows of 10 pixels: a's dark column 3 becomes b's column 5, so the best
		// shift is +2 at cost 0, giving 72; reversed, the shift is -2, giving 108.
		assertEquals(90 - 2 * 90 / 10, CameraSource.swingAngle(new int[][] { a, b }, 10));
		assertEquals(90 + 2 * 90 / 10, CameraSource.swingAngle(new int[][] { b, a }, 10));
		// Identical frames never reach MIN_CHANGE, so no pair counts as moved and the result is
		// -360.
		assertEquals(-360, CameraSource.swingAngle(new int[][] { a, a, a }, 10));
		assertEquals(-360, CameraSource.swingAngle(new int[][] { a, null }, 10));
		// c darkens columns 3 and 4, a mean change of 512 / 40 = 12 that passes MIN_CHANGE; the
		// costs are 52428 at shift 0, 58254 at +1 and 174762 at -1, so the angle stays 90.
		assertEquals(90, CameraSource.swingAngle(new int[][] { a, c }, 10));
	}
}
