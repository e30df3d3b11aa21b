/*
 * Drives the game's front end: a timed splash sequence, a tree of animated text menus, 3D
 * carousels for picking characters, levels and trophies, and the Bluetooth handshake that agrees
 * on match settings with a peer. Input arrives through onPress and menuItemSelected, and paint and
 * update read the shared state field to decide what to draw and advance. Transitions that cannot
 * happen inside a callback are deferred through flags (pendingAction, cameraCheckDone,
 * showAboutRequested) and carried out on the next update, which forces the menu state while an
 * action is pending. startMatch hands the chosen match type, game type, characters and level to
 * the game screen, and gameWon and gameLost bring control back here to show results. load and save
 * persist the settings, championship progress, choices, level locks and trophies in one fixed byte
 * order.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.CompositingMode;

/**
 * Listens for the About form's back command through CommandListener and for the end of a camera
 * check through CameraListener; it also receives the per-frame update and paint calls.
 */
public final class MenuScreen extends Component implements CommandListener, Updatable, CameraListener
{

    /**
     * Each row holds a model path and a label; gameWon sets trophiesUnlocked by position, so row
     * order must match those indices.
     */
    public static final String trophies[][] =
            {
        {"/models/lawnTrophy", "LawnDart Champ"}, {"/models/crownTrophy", "CrownDart Champ"}, {"/models/tournamentTrophy", "Chempionat reyting"}, {"/models/perfectTrophy", "Bonus o'yin"}
    };

    /**
     * Each row holds the level id used for assets and match setup, the carousel name and the
     * carousel sub-label; levelLocked is sized from this table, and the constructor and save touch
     * exactly four entries.
     */
    public static final String[][] levels =
            {
                {"lawn", "Maysali", "Bu yerda boshlang"}, {"forest", "Qumli", "Qumli joyda"}, {"ocean", "Okean", "Okeanda o'ynash"}, {"moon", "Oy", "Oyda o'ynash"}
            };
    /**
     * Each row holds the avatar id passed to asset loading and match setup, then the carousel
     * label; selectedCharacters stores row indices into this table.
     */
    public static final String opponents[][] =
            {
                {"sally", "Sally Soccermom"},
                {"rick", "Ranger Rick"},
                {"elco", "Elco the Octopus"},
                {"merv", "Merv the Martian"}
            };
    /**
     * Values of the state field; STATE_CAMERA_CHECK is drawn by the shared loading screen while
     * the camera is being started.
     */
    private static final int STATE_LOADING = 0;
    private static final int STATE_MENU = 1;
    private static final int STATE_CAROUSEL = 2;
    private static final int STATE_LEVEL_CAROUSEL = 3;
    private static final int STATE_CHAMP_VIEW = 4;
    private static final int STATE_CAMERA_CHECK = 5;
    /**
     * Counts down in update from the 500 set by startFade; while positive, paint draws only a
     * full-screen colour flash.
     */
    public int fadeTimer = 0;
    public boolean visible = false;
    /**
     * Deferred action for update: 1 exit, 2 to 7 the Bluetooth handshake steps, 8 the connection
     * error screen, 0 nothing pending.
     */
    public int pendingAction = 0;
    public Image logoImage = null;
    /**
     * Nine digit frames cut from the splash image, drawn at three x offsets and one y offset from
     * the logo's top-left corner.
     */
    public Image digitImages[] = new Image[9];
    public int digitX[] = new int[3];
    public int digitY = 0;
    public Image loadingImage = null;
    public Image menuBackground = null;
    /**
     * Begins in the loading state, so the splash sequence runs before any menu.
     */
    public int state = STATE_LOADING;
    /**
     * Advanced only while in STATE_LOADING and drives both the splash digit timeline and the
     * switch to the main menu.
     */
    public int stateTime = 0;
    public Menu currentMenu = null;
    /**
     * Menu to open once the current one finishes closing; switchMenu sets it and update consumes
     * it.
     */
    public Menu pendingMenu = null;
    public Menu mainMenu = null;
    public Menu playMenu = null;
    public Menu bluetoothMenu = null;
    /**
     * Values assigned here: 0 single player, 1 Bluetooth submenu chosen, 3 two players on one
     * device, 5 joining a peer's game, 13 hosting a peer game.
     */
    public int matchType = 0;
    public Menu buildMenu = null;
    public LoadingScreen loadingView = null;
    public ServerListScreen serverListView = null;
    public Menu errorMenu = null;
    public PacketChannel peerChannel = null;
    public Menu gameTypeMenu = null;
    public Menu exitConfirmMenu = null;
    public Menu gameInProgressMenu = null;
    public Menu winMenu = null;
    public Menu loseMenu = null;
    public Menu settingsMenu = null;
    public Menu cameraPromptMenu = null;
    public Menu cameraAutoMenu = null;
    public Menu cameraInfoMenu = null;
    public Menu cameraQuestionMenu = null;
    public Menu cameraPhoneMenu = null;
    public Menu cameraManagerMenu = null;
    public CalibrationScreen settingsCameraView = null;
    public boolean cameraCheckDone = false;
    public Menu championsMenu = null;
    public HighScores scoreScreen = null;
    public Menu noTrophiesMenu = null;
    public Menu levelMenu = null;
    public Menu cameraMissingMenu = null;
    public Menu calibrationMenu = null;
    public Carousel carousel = null;
    /**
     * Time since a carousel choice was confirmed; -1 means the carousel is still waiting for the
     * FIRE key.
     */
    public int selectionTimer = 0;
    public int playerIndex = 0;
    /**
     * Opponent table indices for the first and second player; load and the handshake readers fall
     * back to 1 on out-of-range values.
     */
    public int selectedCharacters[] = new int[2];
    public int selectedLevel = 0;
    /**
     * Set to 0 or 2 by the game type menu; load and readHostChoices accept 0 to 3 and reset
     * anything else to 0.
     */
    public int selectedGameType = 0;
    public boolean championshipMode = false;
    /**
     * Championship round from 0 to 19; the level played is this value modulo the number of levels.
     */
    public int championshipLevel = 0;
    /**
     * Set from the peer's camera flag during the handshake and ORed into the game screen's
     * halfWind flag for network matches.
     */
    public boolean peerHasNoCamera = false;
    /**
     * One flag per trophies row; showTrophies lists only the true entries.
     */
    public boolean trophiesUnlocked[] = new boolean[4];
    /**
     * A locked level gets a padlock child in the level carousel, which blocks selecting it.
     */
    public boolean levelLocked[] = new boolean[levels.length];
    public Command backCommand = new Command("orqa", Command.BACK, 1);
    /**
     * Set when About is chosen; update shows the form only after the current menu has finished
     * closing.
     */
    public boolean showAboutRequested = false;
    public boolean showVersionRequested = false;
    /**
     * Accumulated across a championship run and cleared only by a fresh startMatch, so the final
     * win screen can route to scores or trophies.
     */
    public boolean newHighScore = false;
    public boolean trophyWon = false;
    /**
     * Scratch vectors reused every frame by the level carousel camera sweep, so no vectors are
     * allocated per tick.
     */
    public Vec3 levelCameraFar = new Vec3();
    public Vec3 levelCameraNear = new Vec3();
    public Vec3 levelCameraDirection = new Vec3();
    public Vec3 levelCameraPosition = new Vec3();
    /**
     * Form currently shown instead of the game canvas; onShow restores it and closeForm clears it.
     */
    public Displayable currentDisplay;

    public MenuScreen(GameCanvas context)
    {
        super(context);

        // Defaults for a first run; load overwrites them from saved data, apart from level 0,
        // which is never stored and stays unlocked.
        trophiesUnlocked[0] = false;
        trophiesUnlocked[1] = false;
        trophiesUnlocked[2] = false;
        trophiesUnlocked[3] = false;

        levelLocked[0] = false;
        levelLocked[1] = true;
        levelLocked[2] = true;
        levelLocked[3] = true;

        try
        {
            // The splash image holds the logo on top and nine digit frames in a row below it; only
            // four exact image sizes are recognised, and any other size leaves logoImage null so
            // paint skips straight to the next splash image.
            Image powerUpImage = Image.createImage("/bg/pre_splash_logo.png");
            int width = powerUpImage.getWidth();
            int height = powerUpImage.getHeight();
            // For the 111 by 50 image the logo is the top 111 by 35 pixels and each digit is a 5
            // by 15 cell starting at y 35, the digit with index k at x 5k, so index 8 sits at x
            // 40.
            if (width == 111 && height == 50)
            {
                logoImage = Image.createImage(powerUpImage, 0, 0, 111, 35, 0);
                digitImages[0] = Image.createImage(powerUpImage, 0, 35, 5, 15, 0);
                digitImages[1] = Image.createImage(powerUpImage, 5, 35, 5, 15, 0);
                digitImages[2] = Image.createImage(powerUpImage, 10, 35, 5, 15, 0);
                digitImages[3] = Image.createImage(powerUpImage, 15, 35, 5, 15, 0);
                digitImages[4] = Image.createImage(powerUpImage, 20, 35, 5, 15, 0);
                digitImages[5] = Image.createImage(powerUpImage, 25, 35, 5, 15, 0);
                digitImages[6] = Image.createImage(powerUpImage, 30, 35, 5, 15, 0);
                digitImages[7] = Image.createImage(powerUpImage, 35, 35, 5, 15, 0);
                digitImages[8] = Image.createImage(powerUpImage, 40, 35, 5, 15, 0);
                digitX[0] = 23;
                digitX[1] = 28;
                digitX[2] = 33;
                digitY = 20;
            }
            else if (width == 159 && height == 70)
            {
                logoImage = Image.createImage(powerUpImage, 0, 0, 159, 50, 0);
                digitImages[0] = Image.createImage(powerUpImage, 0, 50, 6, 20, 0);
                digitImages[1] = Image.createImage(powerUpImage, 6, 50, 6, 20, 0);
                digitImages[2] = Image.createImage(powerUpImage, 12, 50, 6, 20, 0);
                digitImages[3] = Image.createImage(powerUpImage, 18, 50, 6, 20, 0);
                digitImages[4] = Image.createImage(powerUpImage, 24, 50, 6, 20, 0);
                digitImages[5] = Image.createImage(powerUpImage, 30, 50, 6, 20, 0);
                digitImages[6] = Image.createImage(powerUpImage, 36, 50, 6, 20, 0);
                digitImages[7] = Image.createImage(powerUpImage, 42, 50, 6, 20, 0);
                digitImages[8] = Image.createImage(powerUpImage, 48, 50, 6, 20, 0);
                digitX[0] = 34;
                digitX[1] = 40;
                digitX[2] = 46;
                digitY = 30;
            }
            else if (width == 222 && height == 91)
            {
                logoImage = Image.createImage(powerUpImage, 0, 0, 222, 67, 0);
                digitImages[0] = Image.createImage(powerUpImage, 0, 67, 8, 24, 0);
                digitImages[1] = Image.createImage(powerUpImage, 8, 67, 8, 24, 0);
                digitImages[2] = Image.createImage(powerUpImage, 16, 67, 8, 24, 0);
                digitImages[3] = Image.createImage(powerUpImage, 24, 67, 8, 24, 0);
                digitImages[4] = Image.createImage(powerUpImage, 32, 67, 8, 24, 0);
                digitImages[5] = Image.createImage(powerUpImage, 40, 67, 8, 24, 0);
                digitImages[6] = Image.createImage(powerUpImage, 48, 67, 8, 24, 0);
                digitImages[7] = Image.createImage(powerUpImage, 56, 67, 8, 24, 0);
                digitImages[8] = Image.createImage(powerUpImage, 64, 67, 8, 24, 0);
                digitX[0] = 73;
                digitX[1] = 81;
                digitX[2] = 89;
                digitY = 43;
            }
            else if (width == 399 && height == 165)
            {
                logoImage = Image.createImage(powerUpImage, 0, 0, 399, 121, 0);
                digitImages[0] = Image.createImage(powerUpImage, 0, 121, 15, 44, 0);
                digitImages[1] = Image.createImage(powerUpImage, 15, 121, 15, 44, 0);
                digitImages[2] = Image.createImage(powerUpImage, 30, 121, 15, 44, 0);
                digitImages[3] = Image.createImage(powerUpImage, 45, 121, 15, 44, 0);
                digitImages[4] = Image.createImage(powerUpImage, 60, 121, 15, 44, 0);
                digitImages[5] = Image.createImage(powerUpImage, 75, 121, 15, 44, 0);
                digitImages[6] = Image.createImage(powerUpImage, 90, 121, 15, 44, 0);
                digitImages[7] = Image.createImage(powerUpImage, 105, 121, 15, 44, 0);
                digitImages[8] = Image.createImage(powerUpImage, 120, 121, 15, 44, 0);
                digitX[0] = 132;
                digitX[1] = 147;
                digitX[2] = 162;
                digitY = 77;
            }
            // Shares the try block with the logo load, so an IOException from the first image also
            // skips this one and both stay null.
            loadingImage = Image.createImage("/bg/lt_logo.png");


        }
        catch (IOException e)
        {
        }

        // The boolean on each addItem is true for choice entries and false for heading lines; the
        // indices that menuItemSelected tests line up with the choice entries only, so playMenu
        // index 0 is the first entry after its heading.
        mainMenu = new Menu(this);
        mainMenu.allocate(6);
        mainMenu.addItem("O'yin", true);
        mainMenu.addItem("Blutusda o'ynash", true);
        mainMenu.addItem("Sozlamalar", true);
        mainMenu.addItem("Rekordlar", true);
        mainMenu.addItem("O'yin haqida", true);
        mainMenu.addItem("Chiqish", true);

        mainMenu.open(false);

        playMenu = new Menu(this);
        playMenu.allocate(4);
        playMenu.addItem("O'yin", false);
        playMenu.addItem("Standard", true);
        playMenu.addItem("Chempionat", true);
        playMenu.addItem("orqa", true);
        playMenu.open(true);

        bluetoothMenu = new Menu(this);
        bluetoothMenu.allocate(4);
        bluetoothMenu.addItem("Blutusda o'ynash", false);
        bluetoothMenu.addItem("Birgalikda o'ynash", true);
        bluetoothMenu.addItem("Bluetooth", true);
        bluetoothMenu.addItem("orqa", true);
        bluetoothMenu.open(true);

        buildMenu = new Menu(this);
        buildMenu.allocate(4);
        buildMenu.addItem("Blutusda o'ynash", false);
        buildMenu.addItem("Oyin tuzish", true);
        buildMenu.addItem("Tuzulgan", true);
        buildMenu.addItem("orqa", true);
        buildMenu.open(true);

        loadingView = new LoadingScreen(this);
        serverListView = new ServerListScreen(this);

        errorMenu = new Menu(this);
        errorMenu.allocate(3);
        errorMenu.addItem("Connection error", false);
        errorMenu.addItem("O'yin tugatildi", false);
        errorMenu.addItem("OK", true);
        errorMenu.open(false);

        gameTypeMenu = new Menu(this);
        gameTypeMenu.allocate(4);
        gameTypeMenu.addItem("o'yinni tanlang", false);
        gameTypeMenu.addItem("Lawn darts", true);
        gameTypeMenu.addItem("Crown darts", true);
        gameTypeMenu.addItem("orqa", true);
        gameTypeMenu.open(true);

        exitConfirmMenu = new Menu(this);
        exitConfirmMenu.allocate(3);
        exitConfirmMenu.addItem("rostdan chiqasizmi?", false);
        exitConfirmMenu.addItem("Ha", true);
        exitConfirmMenu.addItem("Yuq", true);
        exitConfirmMenu.open(true);

        gameInProgressMenu = new Menu(this);
        gameInProgressMenu.allocate(3);
        gameInProgressMenu.addItem("Oyin davomidan", false);
        gameInProgressMenu.addItem("Ha", true);
        gameInProgressMenu.addItem("Yuq", true);
        gameInProgressMenu.open(true);

        winMenu = new Menu(this);
        winMenu.allocate(2);
        winMenu.addItem("G'alaba!", false);
        winMenu.addItem("OK", true);
        winMenu.open(true);

        loseMenu = new Menu(this);
        loseMenu.allocate(2);
        loseMenu.addItem("Yutqazdingiz!", false);
        loseMenu.addItem("OK", true);
        loseMenu.open(true);

        // Camera support decides which settings layout is built: four entries without a camera,
        // seven with one, and menuItemSelected relies on the same flag to locate the back entry.
        LawnDarts.instance.cameraSupported = CameraSource.isAvailable();
        if (!LawnDarts.instance.cameraSupported)
        {
            settingsMenu = new Menu(this);
            settingsMenu.allocate(4);
            settingsMenu.addItem("Ovoz bor", true);
            settingsMenu.addItem("Burulish bor", true);
            settingsMenu.addItem("Daraja oddiy", true);
            settingsMenu.addItem("orqa", true);
            settingsMenu.open(false);
            // These setters write item labels into settingsMenu, so they must run after it is
            // built; they copy the stored settings into the labels.
            setSound(LawnDarts.instance.soundEnabled);
            setVibration(LawnDarts.instance.vibrationEnabled);
            setHardMode(LawnDarts.instance.hardMode);
            // Without camera support the camera setting is forced off, and setCameraEnabled would
            // ignore any request anyway.
            LawnDarts.instance.cameraEnabled = false;
        }
        else
        {
            cameraPromptMenu = new Menu(this);
            cameraPromptMenu.allocate(5);
            cameraPromptMenu.addItem("Kamerani turli", false);
            cameraPromptMenu.addItem("usulda ko'rishni", false);
            cameraPromptMenu.addItem("xohlaysizmi?", false);
            cameraPromptMenu.addItem("Yuq", true);
            cameraPromptMenu.addItem("Ha", true);
            cameraPromptMenu.open(false);

            cameraAutoMenu = new Menu(this);
            cameraAutoMenu.allocate(6);
            cameraAutoMenu.addItem("Kamerani turli", false);
            cameraAutoMenu.addItem("use automatic", false);
            cameraAutoMenu.addItem("calculation of", false);
            cameraAutoMenu.addItem("throw power?", false);
            cameraAutoMenu.addItem("Ha", true);
            cameraAutoMenu.addItem("Yuq", true);
            cameraAutoMenu.open(false);

            cameraInfoMenu = new Menu(this);
            cameraInfoMenu.allocate(5);
            cameraInfoMenu.addItem("Sizning kamera", false);
            cameraInfoMenu.addItem("permissions", false);
            cameraInfoMenu.addItem("need to be", false);
            cameraInfoMenu.addItem("\"ask once\"", false);
            cameraInfoMenu.addItem("OK", true);
            cameraInfoMenu.open(false);

            cameraQuestionMenu = new Menu(this);
            cameraQuestionMenu.allocate(5);
            cameraQuestionMenu.addItem("Do you need", false);
            cameraQuestionMenu.addItem("to know how", false);
            cameraQuestionMenu.addItem("to set this?", false);
            cameraQuestionMenu.addItem("Ha", true);
            cameraQuestionMenu.addItem("Yuq", true);
            cameraQuestionMenu.open(false);

            cameraPhoneMenu = new Menu(this);
            cameraPhoneMenu.allocate(4);
            cameraPhoneMenu.addItem("o'yindan chiqish", false);
            cameraPhoneMenu.addItem("Then go to the", false);
            cameraPhoneMenu.addItem("phone menu and", false);
            cameraPhoneMenu.addItem("choose Tools", false);
            cameraPhoneMenu.open(false);

            cameraManagerMenu = new Menu(this);
            cameraManagerMenu.allocate(5);
            cameraManagerMenu.addItem("Tanlang Manager", false);
            cameraManagerMenu.addItem("Tanlang LawnDarts", false);
            cameraManagerMenu.addItem("Tanlang Sozlamalar", false);
            cameraManagerMenu.addItem("Tanlang Multimedia", false);
            cameraManagerMenu.addItem("Tanlang Select \"ask once\"", false);
            cameraManagerMenu.open(false);

            settingsMenu = new Menu(this);
            settingsMenu.allocate(7);
            settingsMenu.addItem("Ovoz bor", true);
            settingsMenu.addItem("Burulish bor", true);
            settingsMenu.addItem("Daraja oddiy", true);
            settingsMenu.addItem("Kamera yoniq", true);
            settingsMenu.addItem("Avto kuch yuq", true);
            settingsMenu.addItem("Kamerani sozlang", true);
            settingsMenu.addItem("orqa", true);
            settingsMenu.open(false);

            // Only exists with camera support; the settings menu's calibrate entry switches to it.
            settingsCameraView = new CalibrationScreen(this);

            setSound(LawnDarts.instance.soundEnabled);
            setVibration(LawnDarts.instance.vibrationEnabled);
            setHardMode(LawnDarts.instance.hardMode);
            setCameraEnabled(LawnDarts.instance.cameraEnabled);
        }


        championsMenu = new Menu(this);
        championsMenu.allocate(3);
        championsMenu.addItem("Achkolar", true);
        championsMenu.addItem("Sovrinlar", true);
        championsMenu.addItem("orqa", true);
        championsMenu.open(false);

        scoreScreen = new HighScores(this);

        noTrophiesMenu = new Menu(this);
        noTrophiesMenu.allocate(2);
        noTrophiesMenu.addItem("Sovrinlar yuq!", false);
        noTrophiesMenu.addItem("orqa", true);
        noTrophiesMenu.open(true);

        levelMenu = new Menu(this);
        levelMenu.allocate(3);
        levelMenu.addItem("Chempionat", false);
        levelMenu.addItem("Level", false);
        levelMenu.addItem("OK", true);
        levelMenu.open(false);

        cameraMissingMenu = new Menu(this);
        cameraMissingMenu.allocate(3);
        cameraMissingMenu.addItem("Kamera topilmadi", false);
        cameraMissingMenu.addItem("davom eting.", false);
        cameraMissingMenu.addItem("OK", true);
        cameraMissingMenu.open(false);

        calibrationMenu = new Menu(this);
        calibrationMenu.allocate(3);
        calibrationMenu.addItem("Calibration set", false);
        calibrationMenu.addItem("to default", false);
        calibrationMenu.addItem("OK", true);
        calibrationMenu.open(false);

        // Turns device light 0 on at level 100 while the menus run.
        DeviceControl.setLights(0, 100);

        try
        {
            // Every menu selection and carousel confirmation plays this sound; a load failure is
            // ignored, so menus still work silently.
            LawnDarts.instance.playfield.loadSound("/sounds/menu", "/sounds/menu.wav", "audio/x-wav");
        }
        catch (Exception e)
        {
        }


    }

    /**
     * Called when the screen is torn down: high scores are saved before the reference is dropped,
     * and an open peer channel is shut down.
     */
    public final void releaseResources()
    {
        if (scoreScreen != null)
        {
            scoreScreen.save();
            scoreScreen = null;
        }

        if (loadingView != null)
        {
            loadingView.release();
            loadingView = null;
        }

        if (serverListView != null)
        {
            serverListView.dispose();
            serverListView = null;
        }

        if (peerChannel != null)
        {
            peerChannel.shutdown();
            peerChannel = null;
        }

        if (settingsCameraView != null)
        {
            settingsCameraView = null;
        }

    }

    /**
     * Draws one of three things: the fade flash, the current state's content, or the shared
     * loading screen when hidden, during a pending action or during a camera check.
     */
    public final void paint(Graphics g)
    {
        if (fadeTimer > 0)
        {
            int fillColor;

            int screenWidth = g.getClipWidth();
            int screenHeight = g.getClipHeight();
            // startFade sets 500, so the colour alternates each 100 units of countdown: white
            // above 400, black from 301 to 400, white from 201 to 300, black from 101 to 200,
            // white for the last 100.
            if (fadeTimer <= 400)
            {
                if (fadeTimer > 300)
                {
                    fillColor = 0;
                }
                else if (fadeTimer <= 200 && fadeTimer > 100)
                {
                    fillColor = 0;
                }
                else
                {
                    fillColor = 0xffffff;
                }
            }
            else
            {
                fillColor = 0xffffff;
            }
            g.setColor(fillColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        else if (visible && pendingAction == 0 && state != STATE_CAMERA_CHECK)
        {
            // Only reached with no deferred action and no camera check in progress; the centre is
            // taken from the clip size, not the display size.
            int screenWidth = g.getClipWidth();
            int screenHeight = g.getClipHeight();
            int centerX = screenWidth / 2;
            int centerY = screenHeight / 2;
            if (state == STATE_LOADING)
            {
                // Splash steps follow update's timeline: logo with digits until stateTime passes
                // 2000, then the loading image until 4500, then the menu background until the main
                // menu opens.
                if (logoImage != null)
                {
                    // Splash counter animation: one digit image index per position, -1 hides it
                    int digitIndex[] = {-1, -1, -1};
                    // Each window of stateTime chooses which digit frame to show at each of the
                    // three positions; positions left at -1 are not drawn, and from 1700 until the
                    // logo is dropped none are.
                    if (stateTime < 300)
                    {
                    }
                    else if (stateTime < 350)
                    {
                        digitIndex[2] = 2;
                    }
                    else if (stateTime < 400)
                    {
                        digitIndex[2] = 5;
                    }
                    else if (stateTime < 450)
                    {
                        digitIndex[2] = 8;
                    }
                    else if (stateTime < 600)
                    {
                        digitIndex[2] = 8;
                        digitIndex[1] = 1;
                    }
                    else if (stateTime < 650)
                    {
                        digitIndex[2] = 8;
                        digitIndex[1] = 4;
                    }
                    else if (stateTime < 700)
                    {
                        digitIndex[2] = 8;
                        digitIndex[1] = 7;
                    }
                    else if (stateTime < 850)
                    {
                        digitIndex[2] = 8;
                        digitIndex[1] = 7;
                        digitIndex[0] = 0;
                    }
                    else if (stateTime < 900)
                    {
                        digitIndex[2] = 8;
                        digitIndex[1] = 7;
                        digitIndex[0] = 3;
                    }
                    else if (stateTime < 1100)
                    {
                        digitIndex[2] = 8;
                        digitIndex[1] = 7;
                        digitIndex[0] = 6;
                    }
                    else if (stateTime < 1150)
                    {
                        digitIndex[2] = 5;
                        digitIndex[1] = 7;
                        digitIndex[0] = 6;
                    }
                    else if (stateTime < 1200)
                    {
                        digitIndex[2] = 2;
                        digitIndex[1] = 7;
                        digitIndex[0] = 6;
                    }
                    else if (stateTime < 1350)
                    {
                        digitIndex[1] = 7;
                        digitIndex[0] = 6;
                    }
                    else if (stateTime < 1400)
                    {
                        digitIndex[1] = 4;
                        digitIndex[0] = 6;
                    }
                    else if (stateTime < 1450)
                    {
                        digitIndex[1] = 1;
                        digitIndex[0] = 6;
                    }
                    else if (stateTime < 1600)
                    {
                        digitIndex[0] = 6;
                    }
                    else if (stateTime < 1650)
                    {
                        digitIndex[0] = 3;
                    }
                    else if (stateTime < 1700)
                    {
                        digitIndex[0] = 0;
                    }
                    // The logo is drawn over a white fill; the digit offsets chosen in the
                    // constructor are added to the logo's centred top-left corner.
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    int drawx = (screenWidth - logoImage.getWidth()) / 2;
                    int drawy = (screenHeight - logoImage.getHeight()) / 2;
                    g.drawImage(logoImage, drawx, drawy, Graphics.TOP | Graphics.LEFT);
                    if (digitIndex[0] != -1)
                    {
                        g.drawImage(digitImages[digitIndex[0]], drawx + digitX[0], drawy + digitY, Graphics.TOP | Graphics.LEFT);
                    }
                    if (digitIndex[1] != -1)
                    {
                        g.drawImage(digitImages[digitIndex[1]], drawx + digitX[1], drawy + digitY, Graphics.TOP | Graphics.LEFT);
                    }
                    if (digitIndex[2] != -1)
                    {
                        g.drawImage(digitImages[digitIndex[2]], drawx + digitX[2], drawy + digitY, Graphics.TOP | Graphics.LEFT);
                    }
                }
                else if (loadingImage != null)
                {
                    // Second splash: loading image centred on black.
                    g.setColor(0x000000);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(loadingImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
                }
                else if (menuBackground != null)
                {
                    g.drawImage(menuBackground, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
            else if (state == STATE_MENU)
            {
                // The background is centred, then the origin is moved to the screen centre so the
                // menu can draw relative to it; the translation is undone so later drawing on g is
                // unaffected.
                if (menuBackground != null)
                {
                    g.drawImage(menuBackground, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
                }
                centerX = g.getClipWidth() / 2;
                centerY = g.getClipHeight() / 2;
                g.translate(centerX, centerY);
                if (currentMenu != null)
                {
                    currentMenu.paint(g);
                }
                g.translate(-centerX, -centerY);
            }
            else if (state == STATE_CAROUSEL || state == STATE_LEVEL_CAROUSEL || state == STATE_CHAMP_VIEW)
            {
                // All three carousel states share one Carousel instance, which must exist whenever
                // the state is one of these.
                carousel.paint(g);
            }
        }
        else
        {
            // Covers being hidden, a pending deferred action and the camera check state.
            LawnDarts.instance.drawLoadingScreen(g);
        }
    }

    /**
     * Advances, in order: the fade timer, any deferred action, the logic of the current state,
     * then a finished camera check.
     */
    public final void update(int delta)
    {
        if (fadeTimer > 0)
        {
            fadeTimer -= delta;
            if (fadeTimer <= 0)
            {
                fadeTimer = 0;
            }
        }

        // Deferred actions: exit, the Bluetooth handshake steps and the connection error screen
        if (pendingAction != 0)
        {
            // Forcing the menu state every tick while an action is pending also stops any carousel
            // logic, so setting pendingAction from a carousel branch ends that carousel on the
            // next tick.
            state = STATE_MENU;
            if (pendingAction == 1)
            {
                // Cleared before exiting so nothing runs the exit again.
                pendingAction = 0;
                LawnDarts.instance.exit();
                return;
            }
            else if (pendingAction == 2)
            {
                // The read steps poll: they leave pendingAction unchanged until the peer channel
                // has data, so update retries them each tick.
                readHostChoices();
            }
            else if (pendingAction == 3)
            {
                writeGuestChoices();
            }
            else if (pendingAction == 4)
            {
                readLevelState();
            }
            else if (pendingAction == 5)
            {
                writeHostChoices();
            }
            else if (pendingAction == 6)
            {
                readGuestChoices();
            }
            else if (pendingAction == 7)
            {
                writeLevelState();
            }
            else if (pendingAction == 8)
            {
                // The error is shown at once and the game screen's session is closed and reset
                // before the action is cleared.
                setMenu(errorMenu);
                LawnDarts.instance.gameScreen.closeSession();
                LawnDarts.instance.gameScreen.reset();
                pendingAction = 0;
            }

        }

        // The else-if chain performs at most one splash step per tick: dropping the logo images
        // after 2000, the loading image after 4500, then opening the main menu after 6500.
        if (state == STATE_LOADING)
        {
            stateTime += delta;
            if (stateTime > 2000 && logoImage != null)
            {
                logoImage = null;
                digitImages[0] = digitImages[1] = digitImages[2] =
                        digitImages[3] = digitImages[4] = digitImages[5] =
                        digitImages[6] = digitImages[7] = digitImages[8] = null;
            }
            else if (stateTime > 4500 && loadingImage != null)
            {
                loadingImage = null;
            }
            else if (stateTime > 6500)
            {
                currentMenu = mainMenu;
                currentMenu.startOpening();
                state = STATE_MENU;
            }
        }
        else if (state == STATE_MENU)
        {
            // When the current menu finishes closing, a queued About or version form takes
            // priority over pendingMenu; currentMenu becomes null while that form is showing.
            if (currentMenu != null)
            {
                currentMenu.tick(delta);
                if (currentMenu.isClosed())
                {
                    if (showAboutRequested)
                    {
                        showAbout();
                        showAboutRequested = false;
                        currentMenu = null;
                    }
                    else if (showVersionRequested)
                    {
                        showVersionNotice();
                        showVersionRequested = false;
                        currentMenu = null;
                    }
                    else
                    {
                        currentMenu = pendingMenu;
                        if (currentMenu != null)
                        {
                            currentMenu.startOpening();
                        }
                    }
                }
            }
        }
        else if (state == STATE_CAROUSEL)
        {
            // The carousel keeps animating; selection logic starts only once FIRE has set
            // selectionTimer to 0, and a 1500 delay lets the chosen character's animation play.
            carousel.update(delta);
            if (selectionTimer != -1)
            {
                selectionTimer += delta;
                if (selectionTimer > 1500)
                {
                    if (matchType == 0)
                    {
                        // Pick a random opponent different from the player's choice
                        selectedCharacters[1] = LawnDarts.instance.random.nextInt() % (opponents.length - 1);
                        if (selectedCharacters[1] < 0)
                        {
                            selectedCharacters[1] *= -1;
                        }
                        // The random draw modulo 3 is made non-negative, giving 0 to 2; adding the
                        // player's index plus 1 and wrapping by 4 always gives a different
                        // opponent, for example player 2 with draw -1 gives 1, then 1 + 3 = 4,
                        // which wraps to 0.
                        selectedCharacters[1] += (selectedCharacters[0] + 1);
                        selectedCharacters[1] %= opponents.length;
                        // A championship starts at round 0 and skips the level carousel: the 3D
                        // scene and carousel are disposed and the round screen appears directly.
                        if (championshipMode)
                        {
                            championshipLevel = selectedLevel = 0;
                            LawnDarts.instance.assets.sceneManager.dispose();
                            if (carousel != null)
                            {
                                carousel.dispose();
                                carousel = null;
                            }
                            state = STATE_MENU;
                            setMenu(levelMenu);
                        }
                        else
                        {
                            showLevelSelect();
                        }
                    }
                    else if (matchType == 3)
                    {
                        // In a two-player game on one device the second player picks next, then
                        // the level carousel follows.
                        if (playerIndex == 0)
                        {
                            showPlayerSelect(1);
                        }
                        else
                        {
                            showLevelSelect();
                        }
                    }
                    else if (matchType == 5)
                    {
                        // The joining side sends its pick (step 3); the hosting side sends its
                        // choices (step 5).
                        pendingAction = 3;
                    }
                    else if (matchType == 13)
                    {
                        pendingAction = 5;
                    }
                }
            }
        }
        else if (state == STATE_LEVEL_CAROUSEL)
        {
            carousel.update(delta);
            if (selectionTimer != -1)
            {
                selectionTimer += delta;
                // The camera eases between the near and far points: blend is milliToFixed(500)
                // plus half the fixed cosine of an angle that changes with elapsed time, and the
                // timer runs to 1000 before the match starts.
                int sweepAngle = 205887 + VecMath.fixedMul(VecMath.milliToFixed(1000 - selectionTimer), 205887);
                int sweepCos = VecMath.fixedCos(sweepAngle);
                int blend = VecMath.milliToFixed(500) + sweepCos / 2;
                levelCameraFar.set(0, VecMath.milliToFixed(900), VecMath.milliToFixed(900) / 3);
                levelCameraNear.set(0, VecMath.milliToFixed(500), VecMath.milliToFixed(200) / 3);
                levelCameraDirection.set(0, -VecMath.milliToFixed(900), -VecMath.milliToFixed(900) / 3);
                // Position is computed as near + (far - near) * blend, so blend at 0 gives the
                // near point and the full fixed-point one gives the far point; the look direction
                // stays fixed.
                VecMath.subtract(levelCameraPosition, levelCameraFar, levelCameraNear);
                VecMath.scaleInPlace(levelCameraPosition, blend);
                VecMath.addInPlace(levelCameraPosition, levelCameraNear);
                carousel.camera.lookAt(levelCameraPosition, levelCameraDirection, VecMath.unitZ);
                // After 1000 the 3D scene is disposed; local matches start straight away, while
                // the host first waits for the guest's pick (step 6).
                if (selectionTimer > 1000)
                {
                    LawnDarts.instance.assets.sceneManager.dispose();
                    if (matchType == 0 || matchType == 3)
                    {
                        startMatch(true);
                    }
                    else if (matchType == 13)
                    {
                        pendingAction = 6;
                    }
                }
            }
        }
        else if (state == STATE_CHAMP_VIEW)
        {
            carousel.update(delta);
        }

        // onCameraDone only sets this flag, so the menu change happens here on the next update; an
        // error code from the camera is shown, otherwise the follow-up menu is chosen in the same
        // order as in menuItemSelected.
        if (cameraCheckDone)
        {
            cameraCheckDone = false;
            state = STATE_MENU;
            int cameraError = LawnDarts.instance.cameraSource.getError();
            if (cameraError != 0)
            {
                showCameraError(cameraError);
            }
            else
            {
                if (!LawnDarts.instance.autoThrowPower)
                {
                    setMenu(cameraAutoMenu);
                }
                else if (LawnDarts.instance.sharedGame)
                {
                    setMenu(cameraInfoMenu);
                }
                else if (matchType == 0)
                {
                    setMenu(playMenu);
                }
                else
                {
                    setMenu(bluetoothMenu);
                }
            }
        }
    }

    /**
     * Restores any form that was showing before the screen was hidden and reloads the menu
     * background, which onHide drops; a load failure leaves it null so the menus draw without a
     * background.
     */
    public final void onShow()
    {
        visible = true;
        if (currentDisplay != null)
        {
            super.context.display.setCurrent(currentDisplay);
        }

        try
        {
            menuBackground = Image.createImage("/bg/menu.png");
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Drops the background image while the screen is not shown, then pauses the calling thread for
     * 100.
     */
    public final void onHide()
    {
        visible = false;
        if (menuBackground != null)
        {
            menuBackground = null;
        }
        try
        {
            Thread.sleep(100);
        }
        catch (InterruptedException e)
        {
        }
    }

    /**
     * The form becomes currentDisplay so onShow can show it again, and this class receives its
     * back command.
     */
    private void showAbout()
    {
        Form aboutForm;

        aboutForm = new Form("Lawn Darts");
        aboutForm.append("3D Lawn Darts Localizer.example WWW.Portal.example http://downloads.example");
        aboutForm.addCommand(backCommand);
        aboutForm.setCommandListener(this);
        currentDisplay = aboutForm;
        super.context.display.setCurrent(currentDisplay);
    }

    private void showVersionNotice()
    {
        Form versionNoticeForm;

        versionNoticeForm = new Form("Lawn Darts");
        versionNoticeForm.append("Lawn Darts Sizning versiyasi 1.0 ulanish bir biridan farq qiladi. Lawn Darts eng so'nggi versiyasiga yangilashingiz.");
        versionNoticeForm.addCommand(backCommand);
        versionNoticeForm.setCommandListener(this);
        currentDisplay = versionNoticeForm;
        super.context.display.setCurrent(currentDisplay);
    }

    /**
     * Error code 5 gets the permission text; any other non-zero code gets the camera-not-found
     * text; 0 changes nothing.
     */
    public final void showCameraError(int cameraError)
    {
        if (cameraError == 5)
        {
            cameraMissingMenu.setItem(0, "Camera permission");
            cameraMissingMenu.setItem(1, "error");
            setMenu(cameraMissingMenu);
        }
        else if (cameraError != 0)
        {
            cameraMissingMenu.setItem(0, "Kamera topilmadi");
            cameraMissingMenu.setItem(1, "davom eting.");
            setMenu(cameraMissingMenu);
        }
    }

    /**
     * Hands the display back to the game canvas and switches to the main menu; currentMenu is null
     * at this point, so switchMenu opens it at once.
     */
    private void closeForm()
    {
        currentDisplay = null;
        super.context.display.setCurrent(super.context);
        switchMenu(mainMenu);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == backCommand)
        {
            closeForm();
        }
    }

    /**
     * Only menu and carousel states react; carousel keys are ignored once a choice is confirmed,
     * because selectionTimer is no longer -1.
     */
    public final void onPress(int key)
    {
        if (state == STATE_MENU)
        {
            if (currentMenu != null)
            {
                currentMenu.onKey(key);
            }
        }
        else if (state == STATE_CAROUSEL && selectionTimer == -1)
        {
            if (key == Canvas.FIRE)
            {
                // An item with a padlock has a second child, so only items with exactly one child
                // can be chosen; that blocks locked levels and the first player's pick.
                if (carousel.items[carousel.currentIndex].childCount == 1)
                {
                    LawnDarts.instance.playfield.playSound("/sounds/menu", false);
                    ItemSprite item = (ItemSprite) carousel.items[carousel.currentIndex].getChild(0);
                    item.playAnimation(2, false);
                    selectionTimer = 0;
                    // Confirming plays the character's animation 2 once, starts the selection
                    // delay, and records the index for the player now choosing.
                    selectedCharacters[playerIndex] = carousel.currentIndex;
                }
            }
            else if (key == Canvas.LEFT)
            {
                // LEFT spins by +1 and RIGHT by -1; afterwards only the item now in front loops
                // animation 0 and the others are stopped.
                carousel.spin(1);
                for (int i = 0; i < carousel.items.length; i++)
                {
                    ItemSprite carouselItem = (ItemSprite) carousel.items[i].getChild(0);
                    if (i == carousel.currentIndex)
                    {
                        carouselItem.playAnimation(0, true);
                    }
                    else
                    {
                        carouselItem.stopAnimation();
                    }
                }
            }
            else if (key == Canvas.RIGHT)
            {
                carousel.spin(-1);
                for (int i = 0; i < carousel.items.length; i++)
                {
                    ItemSprite carouselItem = (ItemSprite) carousel.items[i].getChild(0);
                    if (i == carousel.currentIndex)
                    {
                        carouselItem.playAnimation(0, true);
                    }
                    else
                    {
                        carouselItem.stopAnimation();
                    }
                }
            }
        }
        else if (state == STATE_LEVEL_CAROUSEL && selectionTimer == -1)
        {
            if (key == Canvas.FIRE)
            {
                if (carousel.items[carousel.currentIndex].childCount == 1)
                {
                    LawnDarts.instance.playfield.playSound("/sounds/menu", false);
                    selectionTimer = 0;
                    selectedLevel = carousel.currentIndex;
                }
            }
            else if (key == Canvas.LEFT)
            {
                carousel.spin(1);
            }
            else if (key == Canvas.RIGHT)
            {
                carousel.spin(-1);
            }
        }
        else if (state == STATE_CHAMP_VIEW)
        {
            // In the trophy view FIRE returns straight to the main menu without disposing the
            // carousel.
            if (key == Canvas.FIRE)
            {
                state = STATE_MENU;
                setMenu(mainMenu);
            }
            else if (key == Canvas.LEFT)
            {
                carousel.spin(1);
            }
            else if (key == Canvas.RIGHT)
            {
                carousel.spin(-1);
            }
        }
    }

    public final void onKeyReleased(int key)
    {
    }

    /**
     * Reacts to a chosen entry: most branches pick nextMenu for the animated switchMenu at the
     * end, while branches that change screen or state themselves return early.
     */
    public final void menuItemSelected(Menu menu, int index)
    {
        Menu nextMenu = null;
        LawnDarts.instance.playfield.playSound("/sounds/menu", false);
        if (menu == mainMenu)
        {
            if (index == 0)
            {
                matchType = 0;
                // When a game is already loaded or a saved championship round exists, the player
                // is asked about continuing it instead of starting a new one.
                if (!LawnDarts.instance.gameScreen.isLoaded() && (championshipLevel <= 0))
                {
                    if (LawnDarts.instance.cameraEnabled)
                    {
                        nextMenu = cameraPromptMenu;
                    }
                    else
                    {
                        nextMenu = playMenu;
                    }
                }
                else
                {
                    nextMenu = gameInProgressMenu;
                }
            }
            else if (index == 1)
            {
                matchType = 1;
                if (!LawnDarts.instance.gameScreen.isLoaded() && championshipLevel <= 0)
                {
                    if (LawnDarts.instance.cameraEnabled)
                    {
                        nextMenu = cameraPromptMenu;
                    }
                    else
                    {
                        nextMenu = bluetoothMenu;
                    }
                }
                else
                {
                    nextMenu = gameInProgressMenu;
                }
            }
            else if (index == 2)
            {
                nextMenu = settingsMenu;
            }
            else if (index == 3)
            {
                nextMenu = championsMenu;
            }
            else if (index == 4)
            {
                // The About form is shown only after this menu has closed; update sees
                // showAboutRequested and opens the form.
                if (currentMenu != null)
                {
                    currentMenu.startClosing();
                }
                showAboutRequested = true;
                return;
            }
            else if (index == 5)
            {
                nextMenu = exitConfirmMenu;
            }
            else
            {
                return;
            }
        }
        else if (menu == playMenu)
        {
            // Index 0 starts a standard game and index 1 a championship, both from round 0; any
            // other index goes back.
            if (index == 0)
            {
                matchType = 0;
                championshipMode = false;
                championshipLevel = 0;
                nextMenu = gameTypeMenu;
            }
            else if (index == 1)
            {
                matchType = 0;
                championshipMode = true;
                championshipLevel = 0;
                nextMenu = gameTypeMenu;
            }
            else
            {
                nextMenu = mainMenu;
            }
        }
        else if (menu == bluetoothMenu)
        {
            if (index == 0)
            {
                matchType = 3;
                championshipMode = false;
                championshipLevel = 0;
                nextMenu = gameTypeMenu;
            }
            else if (index == 1)
            {
                nextMenu = buildMenu;
            }
            else
            {
                nextMenu = mainMenu;
            }
        }
        else if (menu == buildMenu)
        {
            if (index == 0)
            {
                matchType = 13;
                championshipMode = false;
                championshipLevel = 0;
                nextMenu = gameTypeMenu;
            }
            else if (index == 1)
            {
                matchType = 5;
                championshipMode = false;
                championshipLevel = 0;
                nextMenu = serverListView;
            }
            else
            {
                nextMenu = mainMenu;
            }
        }
        else if (menu == gameTypeMenu)
        {
            // Index 0 gives game type 0, index 1 gives type 2, index 2 returns to the main menu
            // without starting anything.
            if (index == 0)
            {
                selectedGameType = 0;
            }
            else if (index == 1)
            {
                selectedGameType = 2;
            }
            else if (index == 2)
            {
                switchMenu(mainMenu);
                return;
            }
            // Every match type except hosting goes to character select; the main menu is set
            // underneath so it is ready when the carousel ends, and the host waits in the loading
            // view instead.
            if (matchType != 13)
            {
                showPlayerSelect(0);
                setMenu(mainMenu);
                return;
            }
            nextMenu = loadingView;
        }
        else if (menu == cameraPromptMenu)
        {
            // Index 0 declines the camera and closes any open source; index 1 accepts it and
            // creates a source if there is none.
            if (index == 0 && LawnDarts.instance.cameraSource != null)
            {
                LawnDarts.instance.cameraSource.close();
                LawnDarts.instance.cameraSource = null;
            }
            else if (index == 1 && LawnDarts.instance.cameraSource == null)
            {
                LawnDarts.instance.cameraSource = new CameraSource();
            }
            if (index == 1)
            {
                int cameraError = LawnDarts.instance.cameraSource.getError();
                if (cameraError != 0)
                {
                    showCameraError(cameraError);
                    return;
                }
                cameraCheckDone = false;
                state = STATE_CAMERA_CHECK;
                LawnDarts.instance.cameraSource.callback = this;
                // If start returns false no callback is expected, so the follow-up menu is
                // switched to here; otherwise the camera check state holds until onCameraDone.
                if (!LawnDarts.instance.cameraSource.start())
                {
                    if (!LawnDarts.instance.autoThrowPower)
                    {
                        nextMenu = cameraAutoMenu;
                    }
                    else if (LawnDarts.instance.sharedGame)
                    {
                        nextMenu = cameraInfoMenu;
                    }
                    else if (matchType == 0)
                    {
                        nextMenu = playMenu;
                    }
                    else
                    {
                        nextMenu = bluetoothMenu;
                    }
                    switchMenu(nextMenu);
                }
                return;
            }
            if (matchType == 0)
            {
                nextMenu = playMenu;
            }
            else
            {
                nextMenu = bluetoothMenu;
            }
        }
        else if (menu == cameraAutoMenu)
        {
            // Index 0 turns automatic power calculation on, any other index turns it off.
            LawnDarts.instance.cameraAutoCalc = index == 0;
            if (LawnDarts.instance.sharedGame)
            {
                nextMenu = cameraInfoMenu;
            }
            else if (matchType == 0)
            {
                nextMenu = playMenu;
            }
            else
            {
                nextMenu = bluetoothMenu;
            }
        }
        else if (menu == cameraInfoMenu)
        {
            nextMenu = cameraQuestionMenu;
        }
        else if (menu == cameraQuestionMenu)
        {
            if (index == 0)
            {
                nextMenu = cameraPhoneMenu;
            }
            else if (index == 1)
            {
                if (matchType == 0)
                {
                    nextMenu = playMenu;
                }
                else
                {
                    nextMenu = bluetoothMenu;
                }
            }
            else
            {
                return;
            }
        }
        else if (menu == cameraPhoneMenu)
        {
            nextMenu = cameraManagerMenu;
        }
        else if (menu == cameraManagerMenu)
        {
            if (matchType == 0)
            {
                nextMenu = playMenu;
            }
            else
            {
                nextMenu = bluetoothMenu;
            }
        }
        else if (menu == exitConfirmMenu)
        {
            // Index 0 confirms exit, which update carries out through pendingAction 1.
            if (index == 0)
            {
                pendingAction = 1;
                return;
            }
            nextMenu = mainMenu;
        }
        else if (menu == gameInProgressMenu)
        {
            if (index == 0)
            {
                // A loaded game is resumed as it is; the half-wind flag is recomputed, and
                // matchType & 5 is non-zero for 1, 3, 5 and 13, so the peer's camera flag counts
                // for every type except 0.
                if (LawnDarts.instance.gameScreen.isLoaded())
                {
                    setMenu(mainMenu);
                    boolean cameraAvailable = LawnDarts.instance.cameraSource != null;
                    if ((matchType & 5) > 0)
                    {
                        cameraAvailable |= peerHasNoCamera;
                    }
                    LawnDarts.instance.gameScreen.halfWind = cameraAvailable;
                    super.context.setScreen(LawnDarts.instance.gameScreen);
                    return;
                }
                // Without a loaded game, a saved championship resumes at its round, for example
                // round 6 plays level 6 % 4 = 2.
                selectedLevel = (championshipLevel % levels.length);
                setMenu(levelMenu);
                return;
            }
            // Declining to continue leads on to a new game, going through the camera prompt first
            // when the camera is enabled.
            if (matchType == 0)
            {
                if (LawnDarts.instance.cameraEnabled)
                {
                    nextMenu = cameraPromptMenu;
                }
                else
                {
                    nextMenu = playMenu;
                }
            }
            else if (LawnDarts.instance.cameraEnabled)
            {
                nextMenu = cameraPromptMenu;
            }
            else
            {
                nextMenu = bluetoothMenu;
            }
        }
        else if (menu == settingsMenu)
        {
            // Toggles one setting and stays in this menu; the back entry is index 3 without camera
            // support and index 6 with it, where indices 3 to 5 are camera, auto power and
            // calibration.
            int cameraSettingsOffset = 0;
            int exitIndex = 3;
            if (0 == index)
            {
                setSound(!LawnDarts.instance.soundEnabled);
            }
            if (1 == index)
            {
                setVibration(!LawnDarts.instance.vibrationEnabled);
            }
            else if (2 == index)
            {
                setHardMode(!LawnDarts.instance.hardMode);
            }
            else if (LawnDarts.instance.cameraSupported)
            {
                exitIndex = 6;
                cameraSettingsOffset = 3;
                if (cameraSettingsOffset + 0 == index)
                {
                    setCameraEnabled(!LawnDarts.instance.cameraEnabled);
                }
                else if (1 + cameraSettingsOffset == index)
                {
                    setAutoThrowPower(!LawnDarts.instance.autoThrowPower);
                }
                else if (2 + cameraSettingsOffset == index)
                {
                    switchMenu(settingsCameraView);
                }
            }
            if (exitIndex == index)
            {
                switchMenu(mainMenu);
            }
            return;
        }
        else if (menu == championsMenu)
        {
            if (index == 0)
            {
                nextMenu = scoreScreen;
            }
            else if (index == 1)
            {
                // The trophy carousel is shown only when at least one trophy is unlocked.
                boolean anyTrophyUnlocked = false;
                for (int i = 0; i < 4; i++)
                {
                    anyTrophyUnlocked |= trophiesUnlocked[i];
                }
                if (!anyTrophyUnlocked)
                {
                    switchMenu(noTrophiesMenu);
                    return;
                }
                showTrophies();
                return;
            }
            else
            {
                nextMenu = mainMenu;
            }
        }
        else if (menu == levelMenu)
        {
            // The round screen starts the match; round 0 counts as a fresh start and clears the
            // accumulated results.
            startMatch(championshipLevel == 0);
            return;
        }
        else if (menu == winMenu || menu == loseMenu)
        {
            // After a standard win the next level is unlocked and played straight away
            if (menu == winMenu && matchType == 0 && selectedLevel < levels.length - 1)
            {
                // A standard single-player win below the last level unlocks the next level and
                // starts it without a fresh start, so results keep accumulating until level 3 is
                // won.
                selectedLevel++;
                levelLocked[selectedLevel] = false;
                startMatch(false);
                return;
            }
            // At the end of a run trophies are shown first, then high scores if one was set,
            // otherwise the main menu.
            if (trophyWon)
            {
                showTrophies();
                return;
            }
            else if (newHighScore)
            {
                nextMenu = scoreScreen;
            }
            else
            {
                nextMenu = mainMenu;
            }
        }
        else
        {
            nextMenu = mainMenu;
        }
        switchMenu(nextMenu);
    }

    public final void onDelayElapsed()
    {
    }

    /**
     * Called by the camera source; the follow-up work is left to update.
     */
    public final void onCameraDone()
    {
        cameraCheckDone = true;
    }

    /**
     * Reads back exactly what save writes, in the same order: five setting bytes, four ints, three
     * level lock bytes and four trophy bytes; the setters run before anything else, so
     * settingsMenu must already exist.
     */
    public final void load(DataInputStream in) throws IOException
    {
        setSound(in.readByte() != 0);
        setVibration(in.readByte() != 0);
        setHardMode(in.readByte() != 0);
        setCameraEnabled(in.readByte() != 0);
        setAutoThrowPower(in.readByte() != 0);

        championshipLevel = in.readInt();
        // Only rounds 1 to 19 resume a championship; any other value, including the 0 save writes
        // when nothing was in progress, leaves championship mode unset.
        if (championshipLevel > 0 && championshipLevel < 20)
        {
            championshipMode = true;
        }
        else
        {
            championshipLevel = 0;
        }

        selectedGameType = in.readInt();
        if (selectedGameType < 0 || selectedGameType >= 4)
        {
            selectedGameType = 0;
        }

        // A saved character index outside the opponent table falls back to 1.
        selectedCharacters[0] = in.readInt();
        if (selectedCharacters[0] < 0 || selectedCharacters[0] >= opponents.length)
        {
            selectedCharacters[0] = 1;
        }

        selectedCharacters[1] = in.readInt();
        if (selectedCharacters[1] < 0 || selectedCharacters[1] >= opponents.length)
        {
            selectedCharacters[1] = 1;
        }


        // Level 0 has no stored lock byte and is never locked.
        levelLocked[1] = (in.readByte()) != 0;
        levelLocked[2] = (in.readByte()) != 0;
        levelLocked[3] = (in.readByte()) != 0;

        trophiesUnlocked[0] = (in.readByte()) != 0;
        trophiesUnlocked[1] = (in.readByte()) != 0;
        trophiesUnlocked[2] = (in.readByte()) != 0;
        trophiesUnlocked[3] = (in.readByte()) != 0;

    }

    /**
     * Writes in the order load reads; the championship round is stored only while a championship
     * game is loaded, otherwise 0 is written so no run resumes.
     */
    public final void save(DataOutputStream out) throws IOException
    {
        out.writeByte(LawnDarts.instance.soundEnabled ? 1 : 0);
        out.writeByte(LawnDarts.instance.vibrationEnabled ? 1 : 0);
        out.writeByte(LawnDarts.instance.hardMode ? 1 : 0);
        out.writeByte(LawnDarts.instance.cameraEnabled ? 1 : 0);
        out.writeByte(LawnDarts.instance.autoThrowPower ? 1 : 0);
        out.writeInt(LawnDarts.instance.gameScreen.isLoaded() && championshipMode ? championshipLevel : 0);
        out.writeInt(selectedGameType);
        out.writeInt(selectedCharacters[0]);
        out.writeInt(selectedCharacters[1]);
        out.writeByte(levelLocked[1] ? 1 : 0);
        out.writeByte(levelLocked[2] ? 1 : 0);
        out.writeByte(levelLocked[3] ? 1 : 0);
        out.writeByte(trophiesUnlocked[0] ? 1 : 0);
        out.writeByte(trophiesUnlocked[1] ? 1 : 0);
        out.writeByte(trophiesUnlocked[2] ? 1 : 0);
        out.writeByte(trophiesUnlocked[3] ? 1 : 0);
    }

    /**
     * Updates the global flag, the sound player's flag and the menu label together.
     */
    private void setSound(boolean enabled)
    {
        LawnDarts.instance.soundEnabled = enabled;
        LawnDarts.instance.playfield.enabled = enabled;
        if (enabled)
        {
            settingsMenu.setItem(0, "Ovoz bor");
        }
        else
        {
            settingsMenu.setItem(0, "Ovoz yuq");
        }
    }

    private void setVibration(boolean enabled)
    {
        LawnDarts.instance.vibrationEnabled = enabled;
        if (enabled)
        {
            settingsMenu.setItem(1, "Burulish bor");
        }
        else
        {
            settingsMenu.setItem(1, "Burulish yuq");
        }
    }

    private void setHardMode(boolean hard)
    {
        LawnDarts.instance.hardMode = hard;
        if (hard)
        {
            settingsMenu.setItem(2, "Daraja qiyin");
        }
        else
        {
            settingsMenu.setItem(2, "Daraja oddiy");
        }
    }

    /**
     * Does nothing without camera support, so the four-entry settings menu never has its index 3
     * rewritten; enabling creates a camera source if none exists and disabling closes and drops
     * it.
     */
    private void setCameraEnabled(boolean enabled)
    {
        if (LawnDarts.instance.cameraSupported)
        {
            LawnDarts.instance.cameraEnabled = enabled;
            if (enabled)
            {
                settingsMenu.setItem(3, "Kamera yoniq");
                if (LawnDarts.instance.cameraSource != null)
                {
                    return;
                }
                LawnDarts.instance.cameraSource = new CameraSource();
            }
            else
            {
                settingsMenu.setItem(3, "Kamera o'chik");
                if (LawnDarts.instance.cameraSource == null)
                {
                    return;
                }
                LawnDarts.instance.cameraSource.close();
                LawnDarts.instance.cameraSource = null;
            }
        }
    }

    /**
     * Sets both the automatic calculation flag and the auto power setting, then relabels entry 4,
     * and only when the camera is supported.
     */
    private void setAutoThrowPower(boolean enabled)
    {
        if (LawnDarts.instance.cameraSupported)
        {
            LawnDarts.instance.cameraAutoCalc = enabled;
            LawnDarts.instance.autoThrowPower = enabled;
            if (enabled)
            {
                settingsMenu.setItem(4, "Avto kuch bor");
            }
            else
            {
                settingsMenu.setItem(4, "Avto kuch yuq");
            }
        }
    }

    /**
     * Refreshes content that depends on current state just before a menu is shown; switchMenu and
     * setMenu both call it.
     */
    private void prepareMenu(Menu menu)
    {
        if (menu == exitConfirmMenu)
        {
            exitConfirmMenu.selected = 1;
        }
        else if (menu == levelMenu)
        {
            // The round is shown counting from 1, so round 0 reads "Level 1 of 20" and round 19
            // "Level 20 of 20".
            levelMenu.setItem(1, "Level " + (championshipLevel + 1) + " of " + 20);
        }
        else if (menu == gameInProgressMenu)
        {
            if (championshipMode)
            {
                gameInProgressMenu.setItem(0, "Chempionat davomidan");
            }
            else
            {
                gameInProgressMenu.setItem(0, "Oyin davomidan");
            }
        }
    }

    /**
     * Animated switch: the current menu closes and update opens the new one once it is closed;
     * with no current menu the new one opens at once, and a null menu then changes nothing.
     */
    public final void switchMenu(Menu menu)
    {
        prepareMenu(menu);
        if (currentMenu != null)
        {
            currentMenu.startClosing();
            pendingMenu = menu;
        }
        else if (menu != null)
        {
            currentMenu = menu;
            currentMenu.startOpening();
        }
    }

    /**
     * Immediate switch with no animation, used when control leaves or re-enters this screen.
     */
    private void setMenu(Menu menu)
    {
        prepareMenu(menu);
        if (currentMenu != null)
        {
            currentMenu.setClosedNow();
        }
        currentMenu = menu;
        if (currentMenu != null)
        {
            currentMenu.setOpenNow();
        }
    }

    /**
     * Builds the character carousel for player 0 or 1; the first call creates the scene and
     * carousel, and the second player's call reuses them.
     */
    private void showPlayerSelect(int playerIndex)
    {
        state = STATE_CAROUSEL;
        this.playerIndex = playerIndex;
        AssetCache assetBundle = LawnDarts.instance.assets;
        if (carousel == null)
        {
            LawnDarts.instance.gameScreen.reset();
            assetBundle.sceneManager = new SceneRenderer(assetBundle);
            carousel = new Carousel(assetBundle, null, true);
        }
        carousel.setView(VecMath.milliToFixed(100), VecMath.milliToFixed(2500), VecMath.milliToFixed(900));
        if (playerIndex == 0)
        {
            carousel.titleBackground = 0xFF0000;
            carousel.title = "Qizill Belgilar tanlang";
        }
        else
        {
            carousel.titleBackground = 0x3F3FFF;
            carousel.title = "Ko'k o'yinchini tanlash";
        }
        carousel.setSpinning(false);
        // setItemCount must come before the loop, which fills items and labels by opponent index.
        carousel.setItemCount(opponents.length);

        try
        {
            // The padlock sprite is loaded once up front; any IOException abandons the rest of the
            // loop, leaving later items unfilled.
            loadPadlock();
            for (int i = 0; i < opponents.length; i++)
            {
                ThrowController.loadAvatar(assetBundle, opponents[i][0], false);
                ItemSprite slot = new ItemSprite(assetBundle);
                ThrowController.applyAvatarModel(opponents[i][0], slot, null, null);
                carousel.items[i].addChild(slot);
                carousel.labels[i] = opponents[i][1];
                // The first player's pick is shown locked for the second player
                if (playerIndex == 1 && i == selectedCharacters[0])
                {
                    // For the second player the first player's pick gets a padlock child, which
                    // the one-child rule in onPress uses to block choosing it.
                    SpriteObject padlock = new SpriteObject(assetBundle);
                    padlock.load(VecMath.milliToFixed(100), VecMath.milliToFixed(100), "/sprites/padlock");
                    CompositingMode rm = new CompositingMode();
                    // An alpha threshold with depth testing off lets the padlock show over the
                    // character model.
                    rm.setAlphaThreshold(0.5F);
                    rm.setDepthTestEnable(false);
                    padlock.appearance.setCompositingMode(rm);
                    carousel.items[i].addChild(padlock);
                }
            }
        }
        catch (IOException e)
        {
        }

        carousel.twoLineLabels = false;
        carousel.layout();
        // Only the item in front loops animation 0; this is repeated after setIndex because the
        // front item changes.
        for (int i = 0; i < carousel.items.length; i++)
        {
            ItemSprite item = (ItemSprite) carousel.items[i].getChild(0);
            if (i == carousel.currentIndex)
            {
                item.playAnimation(0, true);
            }
            else
            {
                item.stopAnimation();
            }
        }

        // The second player starts facing the first player's locked pick.
        if (playerIndex == 1)
        {
            carousel.setIndex(this.selectedCharacters[0]);
            for (int i = 0; i < carousel.items.length; i++)
            {
                ItemSprite item = (ItemSprite) carousel.items[i].getChild(0);
                if (i == carousel.currentIndex)
                {
                    item.playAnimation(0, true);
                }
                else
                {
                    item.stopAnimation();
                }
            }

        }
        // -1 keeps the carousel waiting for FIRE.
        selectionTimer = -1;
    }

    /**
     * Rebuilds the existing carousel with level models; it does not create a carousel, so one from
     * character select must already exist.
     */
    private void showLevelSelect()
    {
        state = STATE_LEVEL_CAROUSEL;
        AssetCache assetBundle = LawnDarts.instance.assets;
        carousel.setView(VecMath.milliToFixed(25), VecMath.milliToFixed(2500), VecMath.milliToFixed(900));
        carousel.title = "Bosqichni tanlang.";
        carousel.titleBackground = 0xFF0000;
        carousel.setSpinning(true);
        carousel.setItemCount(levels.length);
        try
        {
            loadPadlock();
            for (int i = 0; i < levels.length; i++)
            {
                GameScreen.loadLevelAssets(assetBundle, levels[i][0], true);
                ItemSprite slot = new ItemSprite(assetBundle);
                GameScreen.loadLevelAssetsInto(levels[i][0], true, slot);
                carousel.items[i].addChild(slot);
                carousel.labels[i] = levels[i][1];
                carousel.subLabels[i] = levels[i][2];
                // Locked levels get a padlock child, which makes them unselectable in onPress.
                if (levelLocked[i])
                {
                    SpriteObject padlock = new SpriteObject(assetBundle);
                    padlock.load(VecMath.milliToFixed(100), VecMath.milliToFixed(100), "/sprites/padlock");
                    CompositingMode rm = new CompositingMode();
                    rm.setAlphaThreshold(0.5F);
                    rm.setDepthTestEnable(false);
                    padlock.appearance.setCompositingMode(rm);
                    carousel.items[i].addChild(padlock);
                }
            }
        }
        catch (IOException e)
        {
        }

        // Two-line labels show each level's sub-label under its name.
        carousel.twoLineLabels = true;
        carousel.layout();
        selectionTimer = -1;
    }

    /**
     * Shows only unlocked trophies, packed into consecutive carousel slots.
     */
    private void showTrophies()
    {
        state = STATE_CHAMP_VIEW;
        AssetCache assetBundle = LawnDarts.instance.assets;
        if (carousel == null)
        {
            LawnDarts.instance.gameScreen.reset();
            assetBundle.sceneManager = new SceneRenderer(assetBundle);
            carousel = new Carousel(assetBundle, null, true);
        }
        carousel.setView(VecMath.milliToFixed(100), VecMath.milliToFixed(2500), VecMath.milliToFixed(900));
        carousel.title = "Sovrinlar";
        carousel.titleBackground = 0xFF0000;
        carousel.setSpinning(true);

        int trophyCount = 0;
        for (int i = 0; i < 4; i++)
        {
            if (trophiesUnlocked[i])
            {
                trophyCount++;
            }
        }
        carousel.setItemCount(trophyCount);

        try
        {
            // modelIndex jumps over locked trophies: with unlocked flags false, true, false, true,
            // slot 0 gets model 1 and slot 1 gets model 3.
            int modelIndex = -1;
            for (int i = 0; i < trophyCount; i++)
            {
                // Advance to the next unlocked model if necessary:
                modelIndex++;
                while (modelIndex < 4 && !trophiesUnlocked[modelIndex])
                {
                    modelIndex++;
                }

                // Load and add the model:
                assetBundle.loadMesh(trophies[modelIndex][0]);
                ItemSprite slot = new ItemSprite(assetBundle);
                slot.loadModel(trophies[modelIndex][0]);
                carousel.items[i].addChild(slot);
                carousel.labels[i] = trophies[modelIndex][1];
            }
        }
        catch (IOException e)
        {
        }

        carousel.twoLineLabels = false;
        carousel.layout();
        selectionTimer = -1;
    }

    /**
     * Must run before a SpriteObject loads the padlock; both carousel builders call it whether or
     * not a padlock is needed.
     */
    private static void loadPadlock() throws IOException
    {
        LawnDarts.instance.assets.loadSprite("/sprites/padlock", 64, 64, 256, 256, 11, 1, true, "/textures/textures1");
    }

    /**
     * Joining side: wraps the connection in a 128 packet channel and starts the handshake by
     * waiting for the host's choices (step 2).
     */
    public final void joinGame(PeerConnection connection)
    {
        peerChannel = new PacketChannel(connection, 128);
        matchType = 5;
        pendingAction = 2;
    }

    /**
     * Hosting side: the host picks first, and its pick leads to step 5 once the carousel delay
     * ends.
     */
    public final void hostGame(PeerConnection connection)
    {
        peerChannel = new PacketChannel(connection, 128);
        matchType = 13;
        showPlayerSelect(0);
    }

    /**
     * Reads game type, the host's character and the host's camera flag; a failed read keeps
     * whatever was already stored, and the range checks then clamp it.
     */
    private void readHostChoices()
    {
        if (peerChannel.getPendingLength() > 0)
        {
            DataInputStream in = peerChannel.reader;
            try
            {
                selectedGameType = in.readByte();
                selectedCharacters[0] = in.readByte();
                peerHasNoCamera = (in.readByte()) > 0;
            }
            catch (IOException e)
            {
            }
            if (selectedGameType < 0 || selectedGameType >= 4)
            {
                selectedGameType = 0;
            }
            if (selectedCharacters[0] < 0 || selectedCharacters[0] >= opponents.length)
            {
                selectedCharacters[0] = 1;
            }
            // The guest now picks as player 1 with the host's character locked; the packet is
            // acknowledged before the pending step is cleared.
            showPlayerSelect(1);
            peerChannel.acknowledge();
            pendingAction = 0;
        }
    }

    /**
     * Sends packet type 2 with the guest's character and camera flag, then waits for the host's
     * level choice (step 4).
     */
    private void writeGuestChoices()
    {
        peerChannel.beginPacket(2);
        DataOutputStream out = peerChannel.writer;
        try
        {
            out.writeByte(selectedCharacters[1]);
            boolean noCamera = LawnDarts.instance.cameraSource == null;
            out.writeByte(noCamera ? 1 : 0);
        }
        catch (IOException e)
        {
        }
        peerChannel.sendPacket();
        pendingAction = 4;
    }

    /**
     * Polls for the level byte; a missing or out-of-range level becomes 0, then the guest starts
     * the match.
     */
    private void readLevelState()
    {
        if (peerChannel.getPendingLength() > 0)
        {
            DataInputStream in = peerChannel.reader;
            try
            {
                selectedLevel = in.readByte();
            }
            catch (IOException e)
            {
            }
            if (selectedLevel < 0 || selectedLevel >= levels.length)
            {
                selectedLevel = 0;
            }
            peerChannel.acknowledge();
            startMatch(true);
            pendingAction = 0;
        }
    }

    /**
     * Sends packet type 3 with game type, host character and camera flag, then opens level select;
     * the host's level pick later leads to step 6.
     */
    private void writeHostChoices()
    {
        peerChannel.beginPacket(3);
        DataOutputStream out = peerChannel.writer;
        try
        {
            out.writeByte(selectedGameType);
            out.writeByte(selectedCharacters[0]);
            boolean noCamera = LawnDarts.instance.cameraSource == null;
            out.writeByte(noCamera ? 1 : 0);
        }
        catch (IOException e)
        {
        }
        showLevelSelect();
        peerChannel.sendPacket();
        pendingAction = 0;
    }

    /**
     * Polls for the guest's character and camera flag, acknowledges them, then sends the level
     * (step 7).
     */
    private void readGuestChoices()
    {
        if (peerChannel.getPendingLength() > 0)
        {
            DataInputStream in = peerChannel.reader;
            try
            {
                selectedCharacters[1] = in.readByte();
                peerHasNoCamera = (in.readByte()) > 0;
            }
            catch (IOException e)
            {
            }
            if (selectedCharacters[1] < 0 || selectedCharacters[1] >= opponents.length)
            {
                selectedCharacters[1] = 1;
            }
            peerChannel.acknowledge();
            pendingAction = 7;
        }
    }

    /**
     * Sends packet type 1 with the level, then the host starts the match.
     */
    private void writeLevelState()
    {
        peerChannel.beginPacket(1);
        DataOutputStream out = peerChannel.writer;
        try
        {
            out.writeByte(selectedLevel);
        }
        catch (IOException e)
        {
        }
        peerChannel.sendPacket();
        startMatch(true);
        pendingAction = 0;
    }

    /**
     * Moves from the menus into a match: clears results on a fresh start, resets the menu, frees
     * the 3D carousel scene, configures the game screen and switches to it.
     */
    private void startMatch(boolean freshStart)
    {
        if (menuBackground != null)
        {
            menuBackground = null;
        }
        if (freshStart)
        {
            newHighScore = false;
            trophyWon = false;
        }
        // sharedGame becomes true only for a fresh start while vibration is enabled.
        LawnDarts.instance.sharedGame = (LawnDarts.instance.vibrationEnabled && freshStart);
        setMenu(mainMenu);
        if (LawnDarts.instance.assets.sceneManager != null)
        {
            LawnDarts.instance.assets.sceneManager.dispose();
        }
        if (carousel != null)
        {
            carousel.dispose();
            carousel = null;
        }
        state = STATE_MENU;
        boolean cameraAvailable = LawnDarts.instance.cameraSource != null;
        // Only type 0 uses local setup; 3 & 5 is 1 and 5 and 13 give 5, so those types pass the
        // peer channel to the network setup, which is then dropped from this screen.
        if ((matchType & 5) == 0)
        {
            LawnDarts.instance.gameScreen.setUpMatch(matchType, selectedGameType,
                    opponents[selectedCharacters[0]][0], opponents[selectedCharacters[1]][0], levels[selectedLevel][0]);
        }
        else
        {
            LawnDarts.instance.gameScreen.configureNetworkMatch(matchType, selectedGameType,
                    opponents[selectedCharacters[0]][0], opponents[selectedCharacters[1]][0], levels[selectedLevel][0], peerChannel);
            peerChannel = null;
            cameraAvailable |= peerHasNoCamera;
        }
        LawnDarts.instance.gameScreen.halfWind = cameraAvailable;
        super.context.setScreen(LawnDarts.instance.gameScreen);
    }

    /**
     * Trophies and high scores count only in single-player matches; then either the win screen is
     * shown or the championship moves to its next round.
     */
    public final void gameWon(int winner, int score, int opponentScore)
    {
        if (matchType == 0)
        {
            newHighScore |= scoreScreen.addScore(score, opponentScore);
            if (championshipMode && championshipLevel >= 19)
            {
                trophiesUnlocked[2] = true;
                trophyWon = true;
            }
            if (!championshipMode && (selectedLevel == 3))
            {
                // A non-championship win on level 3 earns trophy 0 for game types 0 and 1, and
                // trophy 1 for any other type.
                trophiesUnlocked[((selectedGameType == 1) || (selectedGameType == 0)) ? 0 : 1] = true;
                trophyWon = true;
            }
            // Winning while the opponent scored 0 earns trophy 3.
            if (opponentScore == 0)
            {
                trophiesUnlocked[3] = true;
                trophyWon = true;
            }
        }

        Menu menu;
        // The win screen appears outside a championship or after its final round; the header
        // colour marks which player won.
        if (!championshipMode || championshipLevel >= 19)
        {
            if (winner == 0)
            {
                winMenu.colorHeaderFill = 0xFF0000;
            }
            else
            {
                winMenu.colorHeaderFill = 0x3F3FFF;
            }
            menu = winMenu;
        }
        else
        {
            // The championship advances one round and its level wraps over the four levels, for
            // example round 4 moves to 5, which plays level 1.
            championshipLevel++;
            selectedLevel = (championshipLevel % levels.length);
            menu = levelMenu;
        }
        setMenu(menu);
    }

    /**
     * Any loss ends a championship run and resets it to round 0; the header colour marks the
     * player.
     */
    public final void gameLost(int player)
    {
        championshipMode = false;
        championshipLevel = 0;
        if (player == 0)
        {
            loseMenu.colorHeaderFill = 0xFF0000;
        }
        else
        {
            loseMenu.colorHeaderFill = 0x3F3FFF;
        }
        setMenu(loseMenu);
    }

    /**
     * Starts the 500-long flash that paint draws in place of everything else until update counts
     * it down to 0.
     */
    public final void startFade()
    {
        fadeTimer = 500;
    }

}
