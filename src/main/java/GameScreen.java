import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;

/**
 * Match screen: loads a level, runs the rounds of dart throwing and draws the 3D view,
 * the HUD panel and the dialogs.
 */
public final class GameScreen extends Component implements Updatable, CameraListener {
    /** Distance from the target centre that scores one point in ring scoring. */
    public static final int NEAR_RANGE = VecMath.milliToFixed(300);
    /** Distance from the target centre that scores two points in ring scoring. */
    public static final int BULLSEYE_RANGE = VecMath.milliToFixed(150);
    /** Light direction used while the overlay views and the end of match are drawn. */
    public static final Vec3 OVERLAY_LIGHT_DIRECTION = new Vec3(-65536, -65536, 65536);
    /** Direction vectors longer than this are normalised to unit length. */
    public static final int MIN_NORMALIZE_LENGTH = VecMath.milliToFixed(10);
    /**
     * Set by onShow and cleared by onHide; while false, paint shows only the loading screen.
     */
    public boolean active = false;
    /**
     * Milliseconds spent in state 0. It is set to -1 once it passes 500 ms, so the move to state 1
     * is scheduled only once.
     */
    public int introTimer = 0;
    /**
     * 0 stops stepping the stage. 1 steps it for one tick and then drops back to 0 at the end of
     * update. 2 keeps it stepping until some state sets another value.
     */
    public int simulationMode = 2;
    /**
     * Changes only inside applyNextState, at the start of update, so the entry actions for a state
     * run exactly once.
     */
    public int state = 0;
    /**
     * Writing this schedules a state change for the next update; writing the current state again
     * does nothing.
     */
    public int nextState = 0;
    /**
     * Milliseconds counted by the timed states. It is reset to 0 when entering states 5, 11, 12
     * and 14 and the end-of-match states, so state 7 counts from the start of the throw.
     */
    public int stateTimer = 0;
    public String firstAvatarName;
    public String secondAvatarName;
    /**
     * Non-null means onShow must still build the match for this level id; onShow clears it
     * afterwards.
     */
    public String pendingLevel;
    /**
     * When true, the next paint renders the 3D view again and clears the flag.
     */
    public boolean needsRedraw = true;
    /** Bit 1: left overlay view, bit 2: right overlay view. */
    public int overlayMode = 0;
    /**
     * The game-wide asset cache. Its sceneManager is pointed at the per-match world, and reset
     * clears it.
     */
    public AssetCache stage = null;
    /**
     * Built for each match by the private setUpMatch. While it is null, update returns early and
     * paint shows the loading screen.
     */
    public ParticleSystem world = null;
    /**
     * Collision tree of the current level, read from its .clt resource. placeOnTerrain and both
     * sweep methods cast rays through it.
     */
    public BspRayTracer terrain = new BspRayTracer();
    public Camera viewCamera = null;
    public LightNode sunLight = null;
    /**
     * Milliseconds left in state 6. It starts at 1500 and drives the camera blend after a throw.
     */
    public int throwCooldown = 0;
    /**
     * Both generators get the same seed in state 2. A network match sends that seed to the other
     * device, so the first-player choice is the same on both sides.
     */
    public Random random = new Random();
    public Random mirrorRandom = new Random();
    /**
     * 0 and 1 use ring scoring with a target model; 2 and 3 use closest-dart scoring. In modes 0
     * and 2, scoring darts earn random special darts.
     */
    public int gameMode = 0;
    /**
     * Throwing position of the level; resetAimCamera places the view relative to it.
     */
    public Vec3 throwOrigin = new Vec3();
    /**
     * Fill colour behind the overlay head views; each level loader sets it.
     */
    public int primaryColor = 0;
    public int backdropColor = 0;
    /**
     * Crop origin of the repeating backdrop image. aimCameraAt sets it from the view heading and
     * the view pitch.
     */
    public int backdropOffsetX = 0;
    public int backdropOffsetY = 0;
    public Image backdropImage = null;
    /**
     * Immovable holder of the level model. Terrain sweeps report it as the other party, and the
     * end screens dispose it.
     */
    public HopEntity levelBody = null;
    /** Centre of the target on the ground. */
    public Vec3 targetCenter = new Vec3();
    /**
     * Value returned by Dart.resolveHit for the last stuck dart seen in the dart loop. Entering
     * state 7 maps the values 1 to 4 to a head reaction.
     */
    public int hitResult = 0;
    /**
     * The two throwers, by index. Index 0 uses the 0xFF0000 frame and header colour, and index 1
     * uses 0x3F3FFF. reset disposes both and sets them to null.
     */
    public ThrowController[] players = new ThrowController[2];
    /** Player whose turn it is. */
    public int participantIndex = 0;
    /** Player who waits. */
    public int waitingPlayer = 0;
    /**
     * Index of the player this device controls. configureNetworkMatch makes it 1 when matchType is
     * 5, otherwise it is 0, and remotePlayer is always the other index.
     */
    public int localPlayer = 0;
    public int remotePlayer = 0;
    /**
     * Set when a match-end state begins. update then keeps the fixed overview camera each tick
     * once overlayMode is 0.
     */
    public boolean overviewActive = false;
    /**
     * Throws made in the current round. It is incremented on entering state 5, reset on entering
     * state 8, and compared with 6 or 7 in state 7 to end the round.
     */
    public int throwCount = 0;
    /**
     * Millisecond countdown used by state 9, before the round-over dialog closes, and by state 10,
     * between dart awards.
     */
    public int stateChangeDelay = 0;
    /**
     * Incremented on each round-over. Closest-dart modes allow a seventh throw only while it is
     * still 0.
     */
    public int completedRounds = 0;
    /**
     * Scratch vectors and matrix shared by placement, camera, dart orientation and wind code; none
     * of them keeps a value between calls.
     */
    public Vec3 rayStart = new Vec3();
    public Vec3 rayEnd = new Vec3();
    public Vec3 hitNormal = new Vec3();
    public Matrix3 basisMatrix = new Matrix3();
    public Vec3 tmpOffset = new Vec3();
    /**
     * Velocity of the last flying dart seen in update. The two camera methods that follow a thrown
     * dart reuse it as the view direction.
     */
    public Vec3 aimVector = new Vec3();
    /** Wind direction in degrees. */
    public int windAngle = 0;
    /** Wind speed shown in mph. */
    public int windSpeed = 0;
    /**
     * Fixed-point results of rollWind, before setWind takes their integer parts.
     */
    public int windSpeedFixed = 0;
    public int windAngleFixed = 0;
    /**
     * Fixed-point step counter that sets the phase of both wind cycles. rollWind adds 1.0 each
     * call, and setWindSpeedModel resets it to 0 for each level.
     */
    public int windStep = 0;
    /**
     * Fixed-point wind model of the current level, set by setWindSpeedModel and setWindAngleModel.
     */
    public int windSpeedBase = 0;
    public int windSpeedSwing = 0;
    public int windSpeedNoise = 0;
    public int windSpeedPeriod = 0;
    public int windAngleBase = 0;
    public int windAngleSwing = 0;
    public int windAngleNoise = 0;
    public int windAnglePeriod = 0;
    /**
     * Halves only the speed shown on the HUD. setWind still passes the full speed to the world
     * wind vector.
     */
    public boolean halfWind = false;
    /**
     * When set, the next paint redraws the whole panel: background, wind vane, speed and both
     * scores.
     */
    public boolean hudDirty = true;
    public Image hudBackground = null;
    /**
     * Thickness of the panel in pixels: its height for a bottom panel, or its width for the
     * right-hand panel when hudLayout is 1.
     */
    public int hudPanelSize = 0;
    /**
     * Top-left corner of the wind vane inside the panel, before the shift that compensates for
     * rotation.
     */
    public int windVaneIconX = 0;
    public int windVaneIconY = 0;
    /**
     * Gauge area cut out of hudBackground. Drawing it again erases the previous pointer before the
     * new one is drawn.
     */
    public Image gaugeFillImage = null;
    public int gaugeFillX = 0;
    public int gaugeFillY = 0;
    public Image windVaneImage = null;
    public Sprite windVaneSprite = null;
    /**
     * Half the width of the vane image. The sprite uses frames of this size squared, so setFrame
     * picks one of the cells of that grid.
     */
    public int windVaneHalfSize = 0;
    /**
     * Sprite transform in use. 0, 5, 3 and 6 are the MIDP values for no rotation and for rotations
     * of 90, 180 and 270 degrees.
     */
    public int windVaneFlip = 0;
    public int vaneFrame = 0;
    /**
     * Speed last written on the panel, compared with windSpeed to detect when a redraw is needed.
     */
    public int shownWindSpeed = 0;
    /**
     * Anchor points of the wind speed text and the two score numbers, relative to the panel
     * origin.
     */
    public int statusLabelX = 0;
    public int statusLabelY = 0;
    public int scoreLabel0X = 0;
    public int scoreLabel0Y = 0;
    public int scoreLabel1X = 0;
    public int scoreLabel1Y = 0;
    /** Menu that is currently visible (null for hidden) */
    public Menu activeDialog = null;
    /** Offset of the dialogs from the centre of the screen. */
    public int dialogOffsetX = 0;
    /**
     * Vertical shift of every dialog from the screen centre; the constructor sets it for each
     * layout.
     */
    public int dialogOffsetY = 0;
    public Menu startDialog = null;
    public Menu rulesMenu = null;
    public Menu crownRulesMenu = null;
    public Menu opponentMenu = null;
    public Menu firstPlayerMenu = null;
    public Menu yourTurnDialog = null;
    public Menu opponentTurnDialog = null;
    public Menu newDartsDialog0 = null;
    public Menu newDartsDialog1 = null;
    public Menu roundOverMenu = null;
    /**
     * Choice last passed to menuItemSelected, kept after the dialog closes.
     */
    public int dialogChoice = 0;
    public Menu quitDialog = null;
    /** True when the quit confirmation dialog is on screen. */
    public boolean exitPrompting = false;
    /**
     * Disposed by update once its height falls to 40 mm or lower.
     */
    public HopEntity impactEffect = null;
    /**
     * Resource name of the level music. The level loader loads it, onShow plays it, onHide stops
     * it, and reset stops and releases it.
     */
    public String musicName;
    /**
     * 3 routes input and camera to whichever player has the turn. 5 receives the seed and round
     * results, 13 sends them, and 0 enables championship tuning. The (matchType & 5) > 0 test used
     * for header colours holds for 3, 5 and 13 but not for 0.
     */
    public int matchType = 0;
    public PacketChannel netSession = null;
    /**
     * While the active player is in state 3, paint and update use it in place of the scene.
     */
    public Carousel dartCarousel;
    /** Time left of the screen flash. */
    public int transitionTicks = 0;
    /**
     * Closed at once when any item is chosen, instead of playing a closing animation.
     */
    public Menu readyMenu = null;
    public Menu retryDialog;

    /**
     * If an image fails to load, the exception is printed and the layout fields keep whatever
     * values were set before the failure.
     */
    public GameScreen(GameCanvas canvas) {
        super(canvas);

        try {
            hudBackground = Image.createImage("/sprites/hud.png");
            int bgWidth = hudBackground.getWidth();
            int bgHeight = hudBackground.getHeight();

            windVaneImage = Image.createImage("/sprites/windVane.png");
            windVaneHalfSize = windVaneImage.getWidth() / 2;
            // With frames half the image width square, the vane image is read as a grid of frame
            // cells, and paint picks one by vaneFrame.
            windVaneSprite = new Sprite(windVaneImage, windVaneHalfSize, windVaneHalfSize);
            // Starts at the 180 degree transform. paint compares it with the freshly computed
            // value, so the first paint rebuilds the vane whenever the values differ.
            windVaneFlip = 3;

            // Layout depends on the size of the HUD image
            if (bgWidth == 128 && bgHeight == 45) {
                // Layout for a 128 x 45 panel. The gauge is cut from x 38 to 123 and y 2 to 11,
                // giving an 85 x 9 image, and the panel sits at the bottom.
                hudPanelSize = 45;
                windVaneIconX = 3;
                windVaneIconY = 2;
                statusLabelX = windVaneIconX + windVaneHalfSize / 2;
                statusLabelY = windVaneIconX + windVaneHalfSize - 2;
                scoreLabel0X = 60;
                scoreLabel0Y = 20;
                scoreLabel1X = 104;
                scoreLabel1Y = 20;
                gaugeFillX = 38;
                gaugeFillY = 2;
                // The width and height are the far corner minus the start, so the same coordinates
                // address both hudBackground and the cut-out.
                gaugeFillImage = Image.createImage(hudBackground, gaugeFillX, gaugeFillY, 123 - gaugeFillX, 11 - gaugeFillY, 0);
                LawnDarts.instance.hudLayout = 0;
                dialogOffsetX = 0;
                dialogOffsetY = 20;
            } else if (bgWidth == 130 && bgHeight == 38) {
                // 130 x 38 panel: the vane is flush with the top and the gauge is one pixel
                // shorter, with no dialog shift because the panel is thin.
                hudPanelSize = 38;
                windVaneIconX = 3;
                windVaneIconY = 0;
                statusLabelX = windVaneIconX + windVaneHalfSize / 2;
                statusLabelY = windVaneIconX + windVaneHalfSize - 4;
                scoreLabel0X = 60;
                scoreLabel0Y = 20;
                scoreLabel1X = 104;
                scoreLabel1Y = 20;
                gaugeFillX = 38;
                gaugeFillY = 2;
                gaugeFillImage = Image.createImage(hudBackground, gaugeFillX, gaugeFillY, 123 - gaugeFillX, 10 - gaugeFillY, 0);
                LawnDarts.instance.hudLayout = 0;
                dialogOffsetX = 0;
                dialogOffsetY = 0;
            } else if (bgWidth == 176 && bgHeight == 60) {
                // 176 x 60 panel: the gauge runs from x 50 to 172 and y 4 to 16, giving a 122 x 12
                // cut-out.
                hudPanelSize = 60;
                windVaneIconX = 4;
                windVaneIconY = 4;
                statusLabelX = windVaneIconX + windVaneHalfSize / 2;
                statusLabelY = windVaneIconX + windVaneHalfSize;
                scoreLabel0X = 84;
                scoreLabel0Y = 32;
                scoreLabel1X = 144;
                scoreLabel1Y = 32;
                gaugeFillX = 50;
                gaugeFillY = 4;
                gaugeFillImage = Image.createImage(hudBackground, gaugeFillX, gaugeFillY, 172 - gaugeFillX, 16 - gaugeFillY, 0);
                LawnDarts.instance.hudLayout = 0;
                dialogOffsetX = 0;
                dialogOffsetY = 20;
            } else if (bgWidth == 176 && bgHeight == 64) {
                // 176 x 64 panel: like the 60-pixel layout, with the scores and gauge moved down a
                // little.
                hudPanelSize = 64;
                windVaneIconX = 4;
                windVaneIconY = 4;
                statusLabelX = windVaneIconX + windVaneHalfSize / 2;
                statusLabelY = windVaneIconX + windVaneHalfSize;
                scoreLabel0X = 84;
                scoreLabel0Y = 34;
                scoreLabel1X = 144;
                scoreLabel1Y = 34;
                gaugeFillX = 50;
                gaugeFillY = 5;
                gaugeFillImage = Image.createImage(hudBackground, gaugeFillX, gaugeFillY, 172 - gaugeFillX, 18 - gaugeFillY, 0);
                LawnDarts.instance.hudLayout = 0;
                dialogOffsetX = 0;
                dialogOffsetY = 20;
            } else if (bgWidth == 352 && bgHeight == 121) {
                // 352 x 121 panel, the largest bottom layout: the gauge is 237 x 19 pixels.
                hudPanelSize = 121;
                windVaneIconX = 6;
                windVaneIconY = 4;
                statusLabelX = windVaneIconX + windVaneHalfSize / 2;
                statusLabelY = windVaneIconX + windVaneHalfSize;
                scoreLabel0X = 167;
                scoreLabel0Y = 68;
                scoreLabel1X = 288;
                scoreLabel1Y = 68;
                gaugeFillX = 105;
                gaugeFillY = 12;
                gaugeFillImage = Image.createImage(hudBackground, gaugeFillX, gaugeFillY, 342 - gaugeFillX, 31 - gaugeFillY, 0);
                LawnDarts.instance.hudLayout = 0;
                dialogOffsetX = 0;
                dialogOffsetY = 20;
            } else if (bgWidth == 93 && bgHeight == 240) {
                // Vertical panel on the right side of the screen
                hudPanelSize = 93;
                // Vertical 93 x 240 panel on the right. The gauge is 16 x 228, so the pointer
                // moves up and down, and dialogs shift left by 93 / 2 = 46 to stay centred over
                // the 3D view.
                windVaneIconX = 24;
                windVaneIconY = 6;
                statusLabelX = windVaneIconX + windVaneHalfSize / 2;
                statusLabelY = windVaneIconX + windVaneHalfSize;
                scoreLabel0X = 58;
                scoreLabel0Y = 118;
                scoreLabel1X = 58;
                scoreLabel1Y = 158;
                gaugeFillX = 8;
                gaugeFillY = 6;
                gaugeFillImage = Image.createImage(hudBackground, gaugeFillX, gaugeFillY, 24 - gaugeFillX, 234 - gaugeFillY, 0);
                LawnDarts.instance.hudLayout = 1;
                dialogOffsetX = -hudPanelSize / 2;
                dialogOffsetY = 20;
            } else {
                // Any other image size falls back to this bottom layout, with a 93-pixel panel and
                // a 160 x 16 gauge.
                hudPanelSize = 93;
                windVaneIconX = 5;
                windVaneIconY = 5;
                statusLabelX = windVaneIconX + windVaneHalfSize / 2;
                statusLabelY = windVaneIconX + windVaneHalfSize;
                scoreLabel0X = 110;
                scoreLabel0Y = 50;
                scoreLabel1X = 190;
                scoreLabel1Y = 50;
                gaugeFillX = 72;
                gaugeFillY = 8;
                gaugeFillImage = Image.createImage(hudBackground, gaugeFillX, gaugeFillY, 232 - gaugeFillX, 24 - gaugeFillY, 0);
                LawnDarts.instance.hudLayout = 0;
                dialogOffsetX = 0;
                dialogOffsetY = 20;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Shares the game-wide cache, so the preloaded dart, carousel and ring assets are stored
        // there too.
        stage = LawnDarts.instance.assets;
        loadAssets();
        // Gives darts held in hand a 180 degree turn about Y.
        VecMath.setRotationY(Dart.heldRotation, VecMath.degreesToRadians(VecMath.intToFixed(180)));

        // Starts the screen with no world, so paint shows the loading screen until onShow builds a
        // match.
        reset();

        // Create intro menu shown at start
        startDialog = new Menu(this);
        // Items 2 to 4 are left blank here; on entering state 1 they are filled according to
        // whether a camera source exists.
        startDialog.allocate(5);
        startDialog.addItem("O'yinni boshlash", false);
        startDialog.addItem("Siz hozir", false);
        startDialog.addItem("", false);
        startDialog.addItem("", false);
        startDialog.addItem("", false);
        startDialog.open(true);

        // Rules for ring scoring
        rulesMenu = new Menu(this);
        // Ring rules. onDialogAction shows this or crownRulesMenu after the start dialog,
        // depending on gameMode.
        rulesMenu.allocate(5);
        rulesMenu.addItem("Siz hozir", false);
        rulesMenu.addItem("2 xil ochko olasiz.", false);
        rulesMenu.addItem("qizil halqa=+1", false);
        rulesMenu.addItem("sariq halqa=+2", false);
        rulesMenu.addItem("21 ga borgan yutadi.", false);
        rulesMenu.open(false);

        // Rules for closest dart scoring
        crownRulesMenu = new Menu(this);
        crownRulesMenu.allocate(5);
        crownRulesMenu.addItem("Siz hozir", false);
        crownRulesMenu.addItem("crown dart", false);
        crownRulesMenu.addItem("Only the closest", false);
        crownRulesMenu.addItem("darts score", false);
        crownRulesMenu.addItem("21 ga borgan yutadi.", false);
        crownRulesMenu.open(false);

        yourTurnDialog = new Menu(this);
        yourTurnDialog.allocate(2);
        yourTurnDialog.addItem("Sizning", false);
        yourTurnDialog.addItem("navbat!", true);
        yourTurnDialog.open(true);

        opponentTurnDialog = new Menu(this);
        opponentTurnDialog.allocate(2);
        opponentTurnDialog.addItem("Raqib", false);
        opponentTurnDialog.addItem("Kutib turing...", false);
        opponentTurnDialog.open(true);

        // New darts dialogs, filled in at the end of a round
        newDartsDialog0 = new Menu(this);
        // Left empty here; entering state 11 allocates and fills both dialogs with the new darts
        // of each player.
        newDartsDialog1 = new Menu(this);

        // Round over dialog
        roundOverMenu = new Menu(this);
        // Shown on entering state 9. update closes it after 1.5 s, and its closing moves the match
        // to state 10.
        roundOverMenu.allocate(2);
        roundOverMenu.addItem("Round tugadi", false);
        roundOverMenu.addItem("Sizning to'plagan achko", false);
        roundOverMenu.open(true);

        readyMenu = new Menu(this);
        readyMenu.allocate(4);
        readyMenu.addItem("Get ready to", false);
        readyMenu.addItem("throw and press OK", false);
        readyMenu.addItem("to start", false);
        readyMenu.addItem("OK", true);
        readyMenu.open(false);

        // Quit confirmation
        quitDialog = new Menu(this);
        // Never passed to showMenu. paint and update use it directly whenever exitPrompting is
        // set, so it is opened once here.
        quitDialog.allocate(3);
        quitDialog.addItem("Chiqasizmi?", false);
        quitDialog.addItem("Ha", true);
        quitDialog.addItem("Yuq", true);
        quitDialog.open(true);
        quitDialog.setOpenNow();

        retryDialog = new Menu(this);
        // Built with three selectable items.
        retryDialog.allocate(5);
        retryDialog.addItem("Unreliable throw", false);
        retryDialog.addItem("Takror o'yin", false);
        retryDialog.addItem("Ha", true);
        retryDialog.addItem("Yuq", true);
        retryDialog.addItem("Dont ask again", true);
        retryDialog.open(true);
    }

    public final void restart() {
        // Same as reset; setUpMatch or configureNetworkMatch and onShow must follow it before
        // another match can be played.
        reset();
    }

    private void loadAssets() {
        // Loads the shared dart, carousel, ring and crowd sound assets once per screen. Any
        // failure is printed, and the screen carries on without the missing assets.
        Playfield playfield = LawnDarts.instance.playfield;
        try {
            Dart.preloadAssets(stage, playfield);
            Carousel.preloadAssets(stage);
            stage.loadSecondaryMesh("/models/twoRings");
            playfield.loadSound("/sounds/applause", "/sounds/applause.wav", "audio/x-wav");
            playfield.loadSound("/sounds/boo", "/sounds/boo.wav", "audio/x-wav");
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Unloads all 3D resources ready for another session.
     */
    public final void reset() {
        // Tears down everything that belongs to one match and returns the state machine to 0. The
        // constructor, restart, the private setUpMatch, the match-end states and the quit path all
        // call it, which is why code reached after it checks players for null.
        simulationMode = 1;
        state = 0;
        nextState = 0;
        introTimer = 0;
        overviewActive = false;
        completedRounds = 0;
        needsRedraw = true;
        overlayMode = 0;
        throwCooldown = 0;
        levelBody = null;
        if (players[0] != null) {
            players[0].dispose();
            players[0] = null;
        }
        if (players[1] != null) {
            players[1].dispose();
            players[1] = null;
        }
        if (sunLight != null) {
            sunLight.dispose();
            sunLight = null;
        }
        throwCount = 0;
        stateChangeDelay = 0;
        activeDialog = null;
        if (dartCarousel != null) {
            dartCarousel.dispose();
            dartCarousel = null;
        }
        if (world != null) {
            world.dispose();
            world = null;
        }
        if (stage != null) {
            // Empties the shared asset cache after the scene objects that used it have been
            // disposed.
            stage.clear();
        }
        // Stops and releases the level music so the next level can load its own.
        LawnDarts.instance.playfield.stopSound(musicName);
        LawnDarts.instance.playfield.releaseSound(musicName);
        musicName = null;
    }

    public final void setUpMatch(int type, int mode, String firstAvatar, String secondAvatar, String levelId) {
        // Closes any previous network session, since this match is local. The scene is built
        // later, on the first onShow, because pendingLevel is set.
        closeSession();
        matchType = type;
        gameMode = mode;
        localPlayer = 0;
        remotePlayer = 1;
        firstAvatarName = firstAvatar;
        secondAvatarName = secondAvatar;
        pendingLevel = levelId;
    }

    public final void configureNetworkMatch(int type, int mode, String firstAvatar, String secondAvatar, String levelId, PacketChannel channel) {
        // Takes over the given channel after closing any earlier one. A joining device (matchType
        // 5) controls player 1, so both devices agree on who is who.
        closeSession();
        matchType = type;
        gameMode = mode;
        if (matchType == 5) {
            localPlayer = 1;
            remotePlayer = 0;
        } else {
            localPlayer = 0;
            remotePlayer = 1;
        }
        netSession = channel;
        firstAvatarName = firstAvatar;
        secondAvatarName = secondAvatar;
        pendingLevel = levelId;
    }

    // Build the scene: world, camera, both players and the level
    private void setUpMatch(String firstAvatar, String secondAvatar, String levelId) {
        // Builds a fresh match in order: world, camera, both players, level, championship tuning
        // and wind. The level loaders need the world and both players to exist already.
        reset();
        world = new ParticleSystem(stage);
        // Gravity of 2.5 units pointing down along z. The moon loader replaces it with 1.0
        // afterwards.
        world.setGravity(new Vec3(0, 0, VecMath.milliToFixed(-2500)));
        world.integrationMode = 0;
        world.setSpacingExponent(7);
        world.setTolerance(256);
        world.maxStableSteps = 4;
        world.timeStep = 50;
        // Registers this screen as the world's collider; sweepTerrain and sweepTerrainForBody are
        // the terrain queries it offers.
        world.collider = this;
        stage.sceneManager = world;
        terrain.radius = 128;

        viewCamera = new Camera(stage);
        // Field of view of 45 degrees, near plane 0.15 and far plane 5.5 units.
        viewCamera.setLens(VecMath.degreesToRadians(VecMath.intToFixed(45)), VecMath.milliToFixed(150), VecMath.milliToFixed(5500));
        world.addChild(viewCamera);

        try {
            // A failed avatar load is ignored; both players are still created with the requested
            // avatar names.
            ThrowController.loadAvatar(stage, firstAvatar, true);
            ThrowController.loadAvatar(stage, secondAvatar, true);
        } catch (IOException exception) {
        }

        // Each player is added to the scene manager after its index is set.
        players[0] = new ThrowController(stage);
        players[0].setAvatar(firstAvatar);
        players[0].playerIndex = 0;
        stage.sceneManager.addChild(players[0]);
        players[1] = new ThrowController(stage);
        players[1].setAvatar(secondAvatar);
        players[1].playerIndex = 1;
        stage.sceneManager.addChild(players[1]);

        try {
            // Any level failure is swallowed, so the match continues with whatever part of the
            // level loaded.
            loadLevel(levelId);
        } catch (Exception exception) {
        }

        // Opponent accuracy in championship mode depends on the level
        if (matchType == 0 && LawnDarts.instance.menuScreen.championshipMode) {
            // Runs after loadLevel, so it overrides the level's maxSpread for player 1. The spread
            // is (23 - level) squared millimetres: level 1 gives 484 mm, level 10 gives 169 mm and
            // level 22 gives 1 mm. tacticalMode switches to 1 above level 10.
            int level = LawnDarts.instance.menuScreen.championshipLevel + 1;
            players[1].maxSpread = VecMath.milliToFixed((23 - level) * (23 - level));
            if (level <= 10) {
                players[1].tacticalMode = 0;
            } else {
                players[1].tacticalMode = 1;
            }
        }

        // Sets the wind before the first throw; entering state 4 rolls it again before every later
        // throw.
        rollWind();

        // Asks for garbage collection and pauses for 100 ms after the heavy loading, ignoring any
        // interruption.
        System.gc();
        try {
            Thread.sleep(100L);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Level ids other than the four listed load nothing, which leaves no target, wind model or
     * music for the match.
     */
    private void loadLevel(String levelId) throws Exception {
        if (levelId.equals("lawn")) {
            loadLawnLevel();
            return;
        }
        if (levelId.equals("forest")) {
            loadForestLevel();
            return;
        }
        if (levelId.equals("ocean")) {
            loadOceanLevel();
            return;
        }
        if (levelId.equals("moon")) {
            loadMoonLevel();
        }
    }

    // Place an object on the terrain, optionally aligned to the ground normal
    private void placeOnTerrain(int x, int y, int heightOffset, SceneObject entity, boolean alignToGround) {

        // Cast a ray down through the terrain at the given position
        Vec3 top = rayStart;
        // A vertical ray from z = 4.0 down to z = -4.0 (262144 is 4.0 in 16.16 fixed point), cast
        // at the requested x and y.
        Vec3 bottom = rayEnd;
        Vec3 normal = hitNormal;
        top.x = x;
        top.y = y;
        top.z = 262144;
        bottom.x = x;
        bottom.y = y;
        bottom.z = -262144;
        // traceRay returns the hit fraction along the ray, or -65536 when nothing is hit; in that
        // case the entity is left where it was.
        int fraction = terrain.traceRay(top, bottom, 0, normal);
        if (fraction != -65536) {
            // The ray is 8 units long, so a fraction times 8 is the drop from the top. For
            // example, a fraction of 0.5 gives z = 4.0 - 4.0 = 0, plus the height offset.
            bottom.z = top.z - fraction * 8 + heightOffset;
            entity.setPosition(bottom);
            if (alignToGround) {
                // When the ground normal is within 0.01 of straight up, the cross product with Z
                // would be near zero, so fixed X and Y axes are used instead.
                if (VecMath.distance(normal, VecMath.unitZ) < VecMath.milliToFixed(10)) {
                    rayStart.set(0, 65536, 0);
                    rayEnd.set(65536, 0, 0);
                } else {
                    // side = Z x normal and forward = normal x side give an upright basis whose
                    // third axis is the ground normal. These calls overwrite rayStart, rayEnd and
                    // basisMatrix.
                    VecMath.cross(rayEnd, VecMath.unitZ, normal);
                    VecMath.normalizeIfLonger(rayEnd, MIN_NORMALIZE_LENGTH);
                    VecMath.cross(rayStart, normal, rayEnd);
                }
                // The columns are side, forward and normal, so the object's local Z points along
                // the ground normal.
                VecMath.setMatrixFromAxes(basisMatrix, rayEnd, rayStart, normal);
                entity.setRotation(basisMatrix);
            }
        }
    }

    private void loadLawnLevel() throws Exception {
        // Level loaders run after the world and both players exist; they use world.world's
        // background and players[0..1].setAngle.
        throwOrigin.set(0, VecMath.milliToFixed(800), VecMath.milliToFixed(300));

        backdropColor = 0x74BB38;
        backdropImage = Image.createImage("/levels/level01/level01.png");
        primaryColor = 0x85C0F9;

        Background bg = world.world.getBackground();
        bg.setColorClearEnable(true);
        // 99 is the M3G Image2D.RGB format, so the backdrop is uploaded without alpha.
        bg.setImage(new Image2D(99, backdropImage));
        // Repeats horizontally so the crop can scroll all the way round as the camera turns.
        // Vertically, the area outside the image shows the background colour.
        bg.setImageMode(Background.REPEAT, Background.BORDER);
        // Starts the crop at the image origin; aimCameraAt later moves it with the view.
        bg.setCrop(0, 0, context.getWidth(), context.getHeight());
        bg.setColor(backdropColor);

        // Caches the level mesh and texture before loadLevelAssetsInto puts that model on the
        // sprite.
        loadLevelAssets(stage, "lawn", false);
        stage.loadMesh("/models/deadTree");
        stage.loadTexture("/textures/level1");
        stage.loadSprite("/sprites/pansy1", 64, 64, 256, 256, 10, 1, true, "/textures/level1");
        stage.loadSprite("/sprites/pansy2", 64, 64, 256, 256, 11, 1, true, "/textures/level1");
        stage.sceneManager.setAmbient(0x7F7F7F);
        sunLight = new LightNode(stage);
        sunLight.setDirection(new Vec3(65536, -65536, -65536));
        sunLight.setColor(0xFFFFFF);
        stage.sceneManager.addChild(sunLight);
        levelBody = new HopEntity(stage);
        // The level body never moves and has no gravity; it only holds the level model and stands
        // for the ground in hit results.
        levelBody.makeImmovable();
        levelBody.setGravityScale(0);
        ItemSprite levelSprite = new ItemSprite(stage);
        loadLevelAssetsInto("lawn", false, levelSprite);
        levelSprite.setScope(1);
        levelBody.addChild(levelSprite);

        // Load terrain
        InputStream is = getClass().getResourceAsStream("/levels/lawn.clt");
        // Replaces the collision tree with the one for this level; the stream is closed once it
        // has been read.
        terrain.nodes = TcltRecord.readRecords(is);
        is.close();
        stage.sceneManager.addChild(levelBody);

        // Target rings, only for ring scoring
        if (gameMode != 0 && gameMode != 1) {
            // Closest-dart modes, and any mode other than 0 and 1, get no ring model; the target
            // centre is a fixed point at ground height 0.
            targetCenter.set(0, VecMath.milliToFixed(-1500), 0);
        } else {
            ItemSprite target = new ItemSprite(stage);
            // In ring modes the centre is read from the placed model's translation, so scoring
            // measures from the point where the rings actually sit on the terrain.
            target.loadModel("/models/twoRings");
            placeOnTerrain(0, VecMath.milliToFixed(-1500), VecMath.milliToFixed(45), target, false);
            // Reuses the shared basisMatrix to tilt the rings 3 degrees about X, since ground
            // alignment was skipped on this level.
            Matrix3 targetRot = basisMatrix;
            VecMath.setRotationX(targetRot, VecMath.degreesToRadians(VecMath.intToFixed(-3)));
            target.setRotation(targetRot);
            target.setScope(1);
            targetCenter.set(target.translation);
            stage.sceneManager.addChild(target);
        }

        ItemSprite tree = new ItemSprite(stage);
        tree.loadModel("/models/deadTree");
        tree.setTexture("/textures/level1");
        // Decorations are dropped onto the terrain with small height offsets so they sit on or
        // into the ground.
        placeOnTerrain(VecMath.milliToFixed(1050), VecMath.milliToFixed(-2000), VecMath.milliToFixed(-20), tree, false);
        tree.setScope(1);
        stage.sceneManager.addChild(tree);

        SpriteObject pansy1 = new SpriteObject(stage);
        pansy1.load(VecMath.milliToFixed(200), VecMath.milliToFixed(200), "/sprites/pansy1");
        pansy1.setAlphaTest();
        pansy1.setScope(1);
        placeOnTerrain(VecMath.milliToFixed(-750), VecMath.milliToFixed(-1500), VecMath.milliToFixed(80), pansy1, false);
        stage.sceneManager.addChild(pansy1);
        SpriteObject pansy2 = new SpriteObject(stage);
        pansy2.load(VecMath.milliToFixed(200), VecMath.milliToFixed(200), "/sprites/pansy2");
        pansy2.setAlphaTest();
        pansy2.setScope(1);
        placeOnTerrain(VecMath.milliToFixed(500), VecMath.milliToFixed(-800), VecMath.milliToFixed(60), pansy2, false);
        stage.sceneManager.addChild(pansy2);

        // Wind model of the level
        setWindSpeedModel(VecMath.intToFixed(3), VecMath.intToFixed(3), VecMath.intToFixed(2), VecMath.intToFixed(20));
        // Speed: base 3, swing 3, noise 2, period 20. The absolute value in rollWind keeps it
        // between 0 and 8 mph. Direction: base 120 degrees with a swing of 140 degrees, plus
        // noise.
        setWindAngleModel(VecMath.intToFixed(120), VecMath.intToFixed(140), VecMath.intToFixed(10), VecMath.intToFixed(30));

        int initialYaw = VecMath.intToFixed(180);
        // Both players start facing 180 degrees.
        players[0].setAngle(initialYaw);
        players[1].setAngle(initialYaw);
        // Spread of player 1 on this level. The championship formula in setUpMatch replaces it
        // when that mode is on.
        players[1].maxSpread = VecMath.milliToFixed(500);
        Dart.renderLayer = 1;

        // The music is only loaded here; onShow starts it after the match has been built.
        musicName = "/sounds/relaxed.mid";
        LawnDarts.instance.playfield.loadSound(musicName, musicName, "audio/midi");
    }

    private void loadForestLevel() throws Exception {
        // Forest uses the same throwing position as the lawn and aligns the rings and mushrooms to
        // the ground normal.
        throwOrigin.set(0, VecMath.milliToFixed(800), VecMath.milliToFixed(300));

        backdropColor = 0xAC7C19;
        backdropImage = Image.createImage("/levels/level02/level02.png");
        primaryColor = 0x76A728;

        Background bg = world.world.getBackground();
        bg.setColorClearEnable(true);
        bg.setImage(new Image2D(99, backdropImage));
        bg.setImageMode(Background.REPEAT, Background.BORDER);
        bg.setCrop(0, 0, context.getWidth(), context.getHeight());
        bg.setColor(backdropColor);

        loadLevelAssets(stage, "forest", false);
        stage.loadSprite("/sprites/shroom1", 64, 64, 256, 256, 10, 1, true, "/textures/level2");
        stage.loadSprite("/sprites/shroom2", 64, 64, 256, 256, 11, 1, true, "/textures/level2");
        stage.sceneManager.setAmbient(0x7F7F7F);
        sunLight = new LightNode(stage);
        sunLight.setDirection(new Vec3(65536, -65536, -65536));
        sunLight.setColor(0xFFFFFF);
        stage.sceneManager.addChild(sunLight);
        levelBody = new HopEntity(stage);
        levelBody.makeImmovable();
        levelBody.setGravityScale(0);
        ItemSprite levelSprite = new ItemSprite(stage);
        loadLevelAssetsInto("forest", false, levelSprite);
        levelSprite.setScope(1);
        levelBody.addChild(levelSprite);

        // Load terrain
        InputStream is = getClass().getResourceAsStream("/levels/forest.clt");
        terrain.nodes = TcltRecord.readRecords(is);
        is.close();
        stage.sceneManager.addChild(levelBody);

        // Target rings, only for ring scoring
        if (gameMode != 0 && gameMode != 1) {
            // Without a target model, the closest-dart centre sits 1.4 units down the y axis at
            // height 0.
            targetCenter.set(0, VecMath.milliToFixed(-1400), 0);
        } else {
            ItemSprite target = new ItemSprite(stage);
            target.loadModel("/models/twoRings");
            // Aligned to the terrain normal, so no fixed tilt is applied afterwards.
            placeOnTerrain(0, VecMath.milliToFixed(-1400), VecMath.milliToFixed(10), target, true);
            target.setScope(1);
            targetCenter.set(target.translation);
            stage.sceneManager.addChild(target);
        }

        SpriteObject shroom1 = new SpriteObject(stage);
        shroom1.load(VecMath.milliToFixed(200), VecMath.milliToFixed(200), "/sprites/shroom1");
        shroom1.setAlphaTest();
        shroom1.setScope(1);
        placeOnTerrain(VecMath.milliToFixed(-500), VecMath.milliToFixed(-1600), VecMath.milliToFixed(50), shroom1, true);
        stage.sceneManager.addChild(shroom1);
        SpriteObject shroom2 = new SpriteObject(stage);
        shroom2.load(VecMath.milliToFixed(200), VecMath.milliToFixed(200), "/sprites/shroom2");
        shroom2.setAlphaTest();
        shroom2.setScope(1);
        placeOnTerrain(VecMath.milliToFixed(400), VecMath.milliToFixed(-700), VecMath.milliToFixed(60), shroom2, true);
        stage.sceneManager.addChild(shroom2);

        // Wind model of the level
        setWindSpeedModel(VecMath.intToFixed(5), VecMath.intToFixed(4), VecMath.intToFixed(3), VecMath.intToFixed(15));
        // Direction centred on 270 degrees with a swing of 140; the speed stays between 0 and 12
        // mph.
        setWindAngleModel(VecMath.intToFixed(270), VecMath.intToFixed(140), VecMath.intToFixed(40), VecMath.intToFixed(20));

        int initialYaw = VecMath.intToFixed(180);
        players[0].setAngle(initialYaw);
        players[1].setAngle(initialYaw);
        // The forest opponent spreads less than on the lawn (400 mm against 500 mm).
        players[1].maxSpread = VecMath.milliToFixed(400);
        Dart.renderLayer = 1;

        musicName = "/sounds/minor.mid";
        LawnDarts.instance.playfield.loadSound(musicName, musicName, "audio/midi");
    }

    private void loadOceanLevel() throws Exception {
        // The ocean throwing position is 0.1 units further back than on the lawn and forest; this
        // level has no decorations.
        throwOrigin.set(0, VecMath.milliToFixed(900), VecMath.milliToFixed(300));

        backdropColor = 0x395698;
        backdropImage = Image.createImage("/levels/level03/level03.png");
        primaryColor = 0x3C69F4;

        Background bg = world.world.getBackground();
        bg.setColorClearEnable(true);
        bg.setImage(new Image2D(99, backdropImage));
        bg.setImageMode(Background.REPEAT, Background.BORDER);
        bg.setCrop(0, 0, context.getWidth(), context.getHeight());
        bg.setColor(backdropColor);

        loadLevelAssets(stage, "ocean", false);
        stage.sceneManager.setAmbient(0x7F7F7F);
        sunLight = new LightNode(stage);
        sunLight.setDirection(new Vec3(65536, -65536, -65536));
        sunLight.setColor(0xFFFFFF);
        stage.sceneManager.addChild(sunLight);
        levelBody = new HopEntity(stage);
        levelBody.makeImmovable();
        levelBody.setGravityScale(0);
        ItemSprite levelSprite = new ItemSprite(stage);
        loadLevelAssetsInto("ocean", false, levelSprite);
        levelSprite.setScope(1);
        levelBody.addChild(levelSprite);

        // Load terrain
        InputStream is = getClass().getResourceAsStream("/levels/ocean.clt");
        terrain.nodes = TcltRecord.readRecords(is);
        is.close();
        stage.sceneManager.addChild(levelBody);

        // Target rings, only for ring scoring
        if (gameMode != 0 && gameMode != 1) {
            targetCenter.set(0, VecMath.milliToFixed(-1400), 0);
        } else {
            ItemSprite target = new ItemSprite(stage);
            target.loadModel("/models/twoRings");
            placeOnTerrain(0, VecMath.milliToFixed(-1400), VecMath.milliToFixed(30), target, true);
            target.setScope(1);
            targetCenter.set(target.translation);
            stage.sceneManager.addChild(target);
        }

        // Wind model of the level
        setWindSpeedModel(VecMath.intToFixed(6), VecMath.intToFixed(6), VecMath.intToFixed(1), VecMath.intToFixed(30));
        // The direction can swing a full 180 degrees either side of 0, with 60 degrees of noise.
        setWindAngleModel(VecMath.intToFixed(0), VecMath.intToFixed(180), VecMath.intToFixed(60), VecMath.intToFixed(15));

        int initialYaw = VecMath.intToFixed(180);
        players[0].setAngle(initialYaw);
        players[1].setAngle(initialYaw);
        // 300 mm spread for player 1 on this level.
        players[1].maxSpread = VecMath.milliToFixed(300);
        Dart.renderLayer = 1;

        musicName = "/sounds/relaxed.mid";
        LawnDarts.instance.playfield.loadSound(musicName, musicName, "audio/midi");
    }

    private void loadMoonLevel() throws Exception {
        // The moon throwing position is much further back (1.9 units), and the target is placed 2
        // units down the y axis.
        throwOrigin.set(0, VecMath.milliToFixed(1900), VecMath.milliToFixed(300));

        backdropColor = 0x010101;
        backdropImage = Image.createImage("/levels/level04/level04.png");
        primaryColor = 0x010101;

        Background bg = world.world.getBackground();
        bg.setColorClearEnable(true);
        bg.setImage(new Image2D(99, backdropImage));
        bg.setImageMode(Background.REPEAT, Background.BORDER);
        bg.setCrop(0, 0, context.getWidth(), context.getHeight());
        bg.setColor(backdropColor);

        loadLevelAssets(stage, "moon", false);
        stage.loadSprite("/sprites/earth", 128, 128, 256, 256, 1, 1, false, "/textures/level4");
        stage.sceneManager.setAmbient(0x7F7F7F);
        sunLight = new LightNode(stage);
        sunLight.setDirection(new Vec3(65536, -65536, -65536));
        sunLight.setColor(0xFFFFFF);
        stage.sceneManager.addChild(sunLight);
        levelBody = new HopEntity(stage);
        levelBody.makeImmovable();
        levelBody.setGravityScale(0);
        ItemSprite levelSprite = new ItemSprite(stage);
        loadLevelAssetsInto("moon", false, levelSprite);
        levelSprite.setScope(1);
        // The level model is drawn in layer 1 and the earth in layer 0; the target uses layer 2,
        // and Dart.renderLayer is set to 2 to match.
        levelSprite.setLayer(1);
        levelBody.addChild(levelSprite);

        // Load terrain
        InputStream is = getClass().getResourceAsStream("/levels/moon.clt");
        terrain.nodes = TcltRecord.readRecords(is);
        is.close();
        stage.sceneManager.addChild(levelBody);

        // The earth in the sky, drawn without depth writes
        SpriteObject earth = new SpriteObject(stage);
        // The sprite is added to the scene manager's layer rather than the root, with a fixed
        // position in the sky.
        earth.load(100, 100, "/sprites/earth");
        earth.setScope(1);
        earth.setLayer(0);
        CompositingMode mode = new CompositingMode();
        // Pixels under half alpha are dropped, so the sprite's transparent edges are not drawn.
        mode.setAlphaThreshold(0.5F);
        mode.setDepthWriteEnable(false);
        earth.appearance.setCompositingMode(mode);
        earth.sprite.setAppearance(earth.appearance);
        earth.setPositionFixed(VecMath.milliToFixed(0), VecMath.milliToFixed(-2000), VecMath.milliToFixed(100));
        stage.sceneManager.layer.addChild(earth);

        // Target rings, only for ring scoring
        if (gameMode != 0 && gameMode != 1) {
            // Closest-dart target point for the moon, level with the distant target.
            targetCenter.set(0, VecMath.milliToFixed(-2000), 0);
        } else {
            ItemSprite target = new ItemSprite(stage);
            target.loadModel("/models/twoRings");
            target.setLayer(2);
            placeOnTerrain(0, VecMath.milliToFixed(-2000), VecMath.milliToFixed(20), target, true);
            Matrix3 targetRot = basisMatrix;
            // Applied after ground alignment, so it replaces that basis with a 10 degree tilt
            // about X.
            VecMath.setRotationX(targetRot, VecMath.degreesToRadians(VecMath.intToFixed(-10)));
            target.setRotation(targetRot);
            target.setScope(1);
            targetCenter.set(target.translation);
            stage.sceneManager.addChild(target);
        }

        // Wind model of the level
        setWindSpeedModel(VecMath.intToFixed(2), VecMath.intToFixed(2), VecMath.intToFixed(1), VecMath.intToFixed(20));
        // Direction centred on 180 degrees with a full 180 degree swing and 90 degrees of noise;
        // speeds stay low.
        setWindAngleModel(VecMath.intToFixed(180), VecMath.intToFixed(180), VecMath.intToFixed(90), VecMath.intToFixed(15));

        int initialYaw = VecMath.intToFixed(180);
        players[0].setAngle(initialYaw);
        players[1].setAngle(initialYaw);
        players[1].maxSpread = VecMath.milliToFixed(200);

        // Lower gravity on the moon
        world.setGravity(new Vec3(0, 0, VecMath.milliToFixed(-1000)));
        // Darts are drawn in the same layer as the moon target.
        Dart.renderLayer = 2;

        musicName = "/sounds/minor.mid";
        LawnDarts.instance.playfield.loadSound(musicName, musicName, "audio/midi");
    }

    /**
     * Draws in order: the flash, the loading screen, the carousel or camera view, the 3D scene,
     * the panel, the gauge, the aim banner, the overlay views and the dialog. The first three each
     * return early, so nothing else is drawn that frame.
     */
    public final void paint(Graphics g) {

        // Screen flash alternating white and black
        if (transitionTicks > 0) {
            // The flash covers the whole clip and replaces all other drawing until it ends.
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();

            // transitionTicks starts at 500 and counts down in update: 401 to 500 is white, 301 to
            // 400 black, 201 to 300 white, 101 to 200 black, and 1 to 100 white.
            int colorFade = transitionTicks > 400 ?
                       0xFFFFFF : transitionTicks > 300 ? 0 : transitionTicks > 200 ?
                       0xFFFFFF : transitionTicks > 100 ? 0 : 0xFFFFFF;
            g.setColor(colorFade);
            g.fillRect(0, 0, clipWidth, clipHeight);
            return;
        }

        // Show the loading screen until the world is there
        if (!active || world == null || stage.frameCount == 0) {
            // Shown until the screen is active, a world exists and the stage's frameCount is
            // nonzero.
            LawnDarts.instance.drawLoadingScreen(g);
            return;
        }

        // A player in state 3 replaces the whole view with the dart carousel; hudDirty makes the
        // panel repaint once the carousel is gone.
        if (matchType == 3 && players[participantIndex].state == 3 || players[localPlayer].state == 3) {
            dartCarousel.paint(g);
            hudDirty = true;
            return;
        }
        // A player in state 10 gets a full-screen view of its camera image on white, with the
        // flash image on top when enabled. If there is no camera image, nothing is drawn.
        if (players[participantIndex].state == 10) {
            if (players[participantIndex].cameraImage != null) {
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, clipWidth, clipHeight);
                g.drawImage(players[participantIndex].cameraImage, clipWidth / 2, clipHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                if (players[participantIndex].flashImage != null && players[participantIndex].flashEnabled) {
                    g.drawImage(players[participantIndex].flashImage, clipWidth / 2, clipHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            return;
        }

        int canvasWidth = context.getWidth();
        int canvasHeight = context.getHeight();
        int centerX = canvasWidth / 2;

        // Render the 3D view outside the HUD panel
        if (needsRedraw) {
            // The 3D viewport leaves out the panel: it is narrower with the right-hand panel and
            // shorter with a bottom panel.
            if (LawnDarts.instance.hudLayout == 1) {
                viewCamera.setViewport(0, 0, canvasWidth - hudPanelSize, canvasHeight);
            } else {
                viewCamera.setViewport(0, 0, canvasWidth, canvasHeight - hudPanelSize);
            }
            viewCamera.setScope(1);
            stage.sceneManager.render(g, viewCamera);
            // Restores the full-canvas clip so the panel, overlays and dialogs below can draw
            // outside the viewport.
            g.setClip(0, 0, canvasWidth, canvasHeight);
            needsRedraw = false;
        }

        // Wind vane direction relative to the thrower
        int viewpointYaw;
        // The vane shows wind relative to the thrower's heading: the active player when both play
        // on this device, otherwise the local player.
        if (matchType == 3) {
            viewpointYaw = VecMath.fixedToInt(players[participantIndex].throwAngle);
        } else {
            viewpointYaw = VecMath.fixedToInt(players[localPlayer].throwAngle);
        }
        // Example: windAngle 120 with a yaw of 180 gives -60, wrapped to 300.
        int theta = windAngle - viewpointYaw;
        if (theta < 0) {
            theta += 360;
        }
        // Each 90 degree quadrant picks a rotation: 0 to 89 none, 90 to 179 gives 5, 180 to 269
        // gives 3, 270 to 359 gives 6. For 300 this is 6.
        int newVaneFlip = theta >= 270 ? 6 : theta >= 180 ? 3 : theta >= 90 ? 5 : 0;
        // Picks one of four frames inside the quadrant: 300 % 90 = 30, and 30 / 23 = 1.
        int newVaneFrame = theta % 90 / 23;
        // Rebuilding the sprite and repainting the panel happen only when the vane or the speed
        // text would change.
        if (windVaneFlip != newVaneFlip || vaneFrame != newVaneFrame || shownWindSpeed != windSpeed) {
            windVaneFlip = newVaneFlip;
            vaneFrame = newVaneFrame;
            windVaneSprite.setTransform(windVaneFlip);
            windVaneSprite.setFrame(vaneFrame);
            shownWindSpeed = windSpeed;
            hudDirty = true;
        }

        boolean dirtyPower = false;
        // The gauge follows the active player only when this device controls it. Reading the
        // player's dirty flag also clears it.
        if (matchType == 3 || participantIndex == localPlayer) {
            dirtyPower = players[participantIndex].dirty;
            players[participantIndex].dirty = false;
        }

        if (LawnDarts.instance.hudLayout == 1) {
            // Panel on the right
            if (hudDirty) {
                hudDirty = false;
                g.drawImage(hudBackground, canvasWidth - hudBackground.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
                // Panel drawing is done in coordinates relative to the panel's left edge; the
                // translation is undone before the gauge is drawn.
                g.translate(canvasWidth - hudPanelSize, 0);
                int tx = windVaneIconX;
                int ty = windVaneIconY;
                // MIDP sprites rotate about their reference pixel, here the frame's top-left
                // corner, so a rotated frame extends into negative x and/or y. Shifting by half
                // the image width brings it back into place.
                if (windVaneFlip == 5) {
                    tx = windVaneIconX + windVaneHalfSize;
                } else if (windVaneFlip == 3) {
                    tx = windVaneIconX + windVaneHalfSize;
                    ty = windVaneIconY + windVaneHalfSize;
                } else if (windVaneFlip == 6) {
                    ty = windVaneIconY + windVaneHalfSize;
                }
                g.translate(tx, ty);
                windVaneSprite.paint(g);
                g.translate(-tx, -ty);

                g.setFont(LawnDarts.instance.mediumFont);
                g.setColor(0);
                // Wind speed in whole mph, centred under the vane.
                g.drawString(shownWindSpeed + " mph", statusLabelX, statusLabelY, Graphics.TOP | Graphics.HCENTER);

                // Subtracting half the font height centres the score digits vertically on their
                // anchor.
                int numberOffset = LawnDarts.instance.hudFont.getHeight() / 2;
                g.setColor(0xFFFFFF);
                g.setFont(LawnDarts.instance.hudFont);
                g.drawString("" + players[0].score, scoreLabel0X, scoreLabel0Y - numberOffset, Graphics.TOP | Graphics.HCENTER);
                g.drawString("" + players[1].score, scoreLabel1X, scoreLabel1Y - numberOffset, Graphics.TOP | Graphics.HCENTER);
                g.translate(-(canvasWidth - hudPanelSize), 0);
            }

            // Vertical power gauge with its pointer
            if (dirtyPower) {
                g.translate(canvasWidth - hudPanelSize, 0);
                // Drawing the clean gauge strip first erases the old pointer.
                g.drawImage(gaugeFillImage, gaugeFillX, gaugeFillY, Graphics.TOP | Graphics.LEFT);
                int gaugeFillHeight = gaugeFillImage.getHeight();
                int gaugeFillWidth = gaugeFillImage.getWidth();
                g.setColor(0xFFD600);
                // Maps power from minPower..maxPower to 3..height-4. With the 228-pixel vertical
                // gauge, minimum power puts the pointer 3 pixels above the bottom and maximum
                // power 224 pixels above it.
                int pointer = (players[participantIndex].power - ThrowController.minPower) * (gaugeFillHeight - 6 - 1) / (ThrowController.maxPower - ThrowController.minPower) + 3;
                g.translate(gaugeFillX, gaugeFillY + (gaugeFillHeight - pointer));
                g.fillTriangle(0, -3, gaugeFillWidth - 1, 0, 0, 3);
                g.translate(-gaugeFillX, -(gaugeFillY + (gaugeFillHeight - pointer)));
                g.translate(-(canvasWidth - hudPanelSize), 0);
            }
        } else {
            // Panel at the bottom
            if (hudDirty) {
                // The same panel steps as the right-hand layout, with the panel placed at the
                // bottom.
                hudDirty = false;
                g.drawImage(hudBackground, 0, canvasHeight - hudBackground.getHeight(), Graphics.TOP | Graphics.LEFT);
                g.translate(0, canvasHeight - hudPanelSize);
                // The same rotation shift as the right-hand panel.
                int tx = windVaneIconX;
                int ty = windVaneIconY;
                if (windVaneFlip == 5) {
                    tx = windVaneIconX + windVaneHalfSize;
                } else if (windVaneFlip == 3) {
                    tx = windVaneIconX + windVaneHalfSize;
                    ty = windVaneIconY + windVaneHalfSize;
                } else if (windVaneFlip == 6) {
                    ty = windVaneIconY + windVaneHalfSize;
                }
                g.translate(tx, ty);
                windVaneSprite.paint(g);
                g.translate(-tx, -ty);

                g.setFont(LawnDarts.instance.mediumFont);
                g.setColor(0);
                g.drawString(shownWindSpeed + " mph", statusLabelX, statusLabelY, Graphics.TOP | Graphics.HCENTER);

                int numberOffset = LawnDarts.instance.hudFont.getHeight() / 2;
                g.setColor(0xFFFFFF);
                g.setFont(LawnDarts.instance.hudFont);
                g.drawString("" + players[0].score, scoreLabel0X, scoreLabel0Y - numberOffset, Graphics.TOP | Graphics.HCENTER);
                g.drawString("" + players[1].score, scoreLabel1X, scoreLabel1Y - numberOffset, Graphics.TOP | Graphics.HCENTER);
                g.translate(0, -(canvasHeight - hudPanelSize));
            }

            // Horizontal power gauge with its pointer
            if (dirtyPower) {
                g.translate(0, canvasHeight - hudPanelSize);
                // Erases the old pointer by redrawing the clean strip.
                g.drawImage(gaugeFillImage, gaugeFillX, gaugeFillY, Graphics.TOP | Graphics.LEFT);
                int gaugeFillHeight = gaugeFillImage.getHeight();
                int gaugeFillWidth = gaugeFillImage.getWidth();
                g.setColor(0xFFD600);
                // Horizontal mapping of power to 3..width-4; on the default 160-pixel gauge, the
                // pointer runs from 3 to 156.
                int pointer = (players[participantIndex].power - ThrowController.minPower) * (gaugeFillWidth - 6 - 1) / (ThrowController.maxPower - ThrowController.minPower) + 3;
                g.translate(gaugeFillX + pointer, gaugeFillY);
                g.fillTriangle(-3, 0, 0, gaugeFillHeight - 1, 3, 0);
                g.translate(-(gaugeFillX + pointer), -gaugeFillY);
                g.translate(0, -(canvasHeight - hudPanelSize));
            }
        }

        // Shown while the controlled player's active dart is a laser dart that is attached.
        boolean shouldDrawNishonga;
        // Uses the same choice of controlled player as the vane and gauge.
        if (matchType == 3) {
            shouldDrawNishonga = players[participantIndex].activeDart != null && players[participantIndex].activeDart.kind == Dart.KIND_LASER && players[participantIndex].activeDart.attached;
        } else {
            shouldDrawNishonga = players[localPlayer].activeDart != null && players[localPlayer].activeDart.kind == Dart.KIND_LASER && players[localPlayer].activeDart.attached;
        }
        if (shouldDrawNishonga) {
            g.setFont(LawnDarts.instance.mediumFont);
            g.setColor(0);
            if (LawnDarts.instance.hudLayout == 1) {
                g.drawString("-NISHONGA OLING-", (canvasWidth - hudPanelSize) / 2, 5, Graphics.TOP | Graphics.HCENTER);
            } else {
                // Centred over the full width here; with the right-hand panel it is centred over
                // the 3D view only.
                g.drawString("-NISHONGA OLING-", centerX, 5, Graphics.TOP | Graphics.HCENTER);
            }
        }

        // Small views of the players framed in their team colour
        if (overlayMode != 0) {
            // Square boxes one third of the smaller screen side, placed 15 pixels from the edge
            // and 5 pixels above the panel or the bottom of the screen.
            int boxWidth = Math.min(canvasWidth / 3, canvasHeight / 3);
            int boxHeight = boxWidth;

            // The level light direction is saved in the scratch rayEnd, the overlay light is used
            // for the head views, and the saved direction is restored below within this same call.
            rayEnd.set(sunLight.direction);
            sunLight.setDirection(OVERLAY_LIGHT_DIRECTION);

            // Bit 1 shows player 0's head in a 0xFF0000 frame on the left; only that head is made
            // visible while rendering.
            if ((overlayMode & 1) > 0) {
                int viewX = 0;
                int viewY = 0;
                if (LawnDarts.instance.hudLayout == 0) {
                    viewX = 15;
                    viewY = canvasHeight - boxHeight - hudPanelSize - 5;
                } else if (LawnDarts.instance.hudLayout == 1) {
                    viewX = 15;
                    viewY = canvasHeight - boxHeight - 5;
                }

                // A 2-pixel frame is drawn around the box, then the box is filled with the level
                // colour behind the head.
                g.setColor(0xFF0000);
                g.fillRect(viewX - 2, viewY - 2, boxWidth + 4, 2);
                g.fillRect(viewX - 2, viewY + boxHeight, boxWidth + 4, 2);
                g.fillRect(viewX - 2, viewY, 2, boxHeight);
                g.fillRect(viewX + boxWidth, viewY, 2, boxHeight);
                g.setColor(primaryColor);
                g.fillRect(viewX, viewY, boxWidth, boxHeight);

                // Moves the shared camera into the box. The next full 3D redraw sets the main
                // viewport again.
                viewCamera.setViewport(viewX, viewY, boxWidth, boxHeight);
                players[0].headModel.setVisible(true);
                players[1].headModel.setVisible(false);
                players[0].aimHeadCamera(viewCamera);
                stage.sceneManager.render(g, viewCamera);
            }

            // Bit 2 shows player 1's head in a 0x3F3FFF frame on the right; with the right-hand
            // panel the box is moved left of the panel.
            if ((overlayMode & 2) > 0) {
                int viewX = 0;
                int viewY = 0;
                if (LawnDarts.instance.hudLayout == 0) {
                    viewX = canvasWidth - boxWidth - 15;
                    viewY = canvasHeight - boxHeight - hudPanelSize - 5;
                } else if (LawnDarts.instance.hudLayout == 1) {
                    viewX = canvasWidth - boxWidth - hudPanelSize - 15;
                    viewY = canvasHeight - boxHeight - 5;
                }

                g.setColor(0x3F3FFF);
                g.fillRect(viewX - 2, viewY - 2, boxWidth + 4, 2);
                g.fillRect(viewX - 2, viewY + boxHeight, boxWidth + 4, 2);
                g.fillRect(viewX - 2, viewY, 2, boxHeight);
                g.fillRect(viewX + boxWidth, viewY, 2, boxHeight);
                g.setColor(primaryColor);
                g.fillRect(viewX, viewY, boxWidth, boxHeight);

                viewCamera.setViewport(viewX, viewY, boxWidth, boxHeight);
                players[0].headModel.setVisible(false);
                players[1].headModel.setVisible(true);
                players[1].aimHeadCamera(viewCamera);
                stage.sceneManager.render(g, viewCamera);
            }

            // Restores the level light before rayEnd can be reused, then resets the clip changed
            // by the box renders.
            sunLight.setDirection(rayEnd);
            g.setClip(0, 0, canvasWidth, canvasHeight);
        }

        // Dialog in the middle of the screen
        if (exitPrompting || activeDialog != null) {
            // The quit dialog takes precedence over any other dialog. The dialog is drawn around
            // the screen centre plus the layout offset, and the panel is flagged for a repaint
            // afterwards.
            int offsetX = g.getClipWidth() / 2 + dialogOffsetX;
            int offsetY = g.getClipHeight() / 2 + dialogOffsetY;
            g.translate(offsetX, offsetY);
            (exitPrompting ? quitDialog : activeDialog).paint(g);
            g.translate(-offsetX, -offsetY);
            hudDirty = true;
        }
    }

    /**
     * Flags the 3D view and the panel for a full repaint, since the screen was not visible before.
     */
    public final void onShow() {
        active = true;
        needsRedraw = true;
        hudDirty = true;

        // Build the match the first time the screen is shown
        if (pendingLevel != null) {
            // Builds the scene only on the first show after a match was set up; later shows resume
            // the same match.
            setUpMatch(firstAvatarName, secondAvatarName, pendingLevel);
            pendingLevel = null;
        }

        // Plays the music loaded by the level loader. After reset, musicName is null.
        LawnDarts.instance.playfield.playSound(musicName, true);
    }

    public final void onHide() {
        active = false;
        LawnDarts.instance.playfield.stopSound(musicName);
    }

    /**
     * One tick of time milliseconds, in order: the flash countdown, the state change, per-state
     * timers and network steps, the players, the physics and darts, the camera, the dialogs, and
     * the impact effect.
     */
    public final void update(int time) {

        // When the flash ends, the whole screen must be drawn again because the flash covered it.
        if (transitionTicks > 0) {
            transitionTicks -= time;
            if (transitionTicks <= 0) {
                transitionTicks = 0;
                needsRedraw = true;
                hudDirty = true;
            }
        }

        // Nothing else until the world has been built
        if (world == null) {
            // The flash can still count down before a match exists; the rest needs the world.
            return;
        }

        // Applies the state scheduled on the previous tick or by a dialog callback before this
        // tick's per-state work.
        applyNextState();

        // Intro wait: after 500 ms the state moves to 1 once, and the timer becomes -1.
        if (state == 0) {
            if (introTimer != -1) {
                introTimer += time;
                if (introTimer > 500) {
                    introTimer = -1;
                    nextState = 1;
                }
            }
        } else if (state == 2) {

            // State 2 picks the first player. Local matches and the host pick and apply a
            // clock-based seed, the host also sends it, and a joining device polls each tick until
            // the seed arrives.
            if (matchType != 5) {
                // Seed both generators the same way on every device
                int seed = (int) System.currentTimeMillis();
                // The clock value is truncated to int. Both generators get the same seed, so both
                // devices make the same random choices.
                random.setSeed(seed);
                mirrorRandom.setSeed(seed);

                // Schedules state 3, so this branch runs only once.
                chooseFirstPlayer();

                // Send the seed to the other device
                if (matchType == 13) {
                    // Opened with the same argument, 4, as the round-result packet in state 8.
                    netSession.beginPacket(4);
                    try {
                        netSession.writer.writeInt(seed);
                    } catch (IOException exception) {
                        abortMatch();
                    }
                    netSession.sendPacket();
                }

            } else if (netSession.failed) {
                // A failed channel ends the match and returns to the menu with an error.
                abortMatch();
            } else if (netSession.getPendingLength() > 0) {
                // Wait for the seed from the other device
                int seed = 0;
                // Reads the seed only when bytes are pending. While none are, the device simply
                // stays in state 2.
                try {
                    seed = netSession.reader.readInt();
                } catch (IOException exception) {
                    abortMatch();
                }
                // Marks the received packet as used before the seed is applied.
                netSession.acknowledge();

                random.setSeed(seed);
                mirrorRandom.setSeed(seed);

                chooseFirstPlayer();
            }
        } else if (state == 9) {
            // Round-over pause: after 1.5 s the dialog starts closing, and its close callback
            // schedules state 10.
            if (stateChangeDelay > 0) {
                stateChangeDelay -= time;
                if (stateChangeDelay <= 0) {
                    roundOverMenu.startClosing();
                }
            }
        } else if (state == 10) {

            // Score the darts one by one
            stateChangeDelay -= time;
            // Awards one dart every 500 ms, so the scores build up visibly.
            if (stateChangeDelay <= 0) {
                stateChangeDelay = 500;

                // Ends the awards, moving to state 8, once Dart.darts holds at most one dart in
                // closest-dart modes (2 and 3), or none in ring modes (0 and 1).
                if ((gameMode != 2 && gameMode != 3 || Dart.darts.size() <= 1) && (gameMode != 0 && gameMode != 1 || Dart.darts.size() <= 0)) {
                    nextState = 8;
                } else {
                    // Closest-dart modes award the dart at index 1, and ring modes the one at
                    // index 0.
                    int throwToAward = 0;
                    if (gameMode == 2 || gameMode == 3) {
                        throwToAward = 1;
                    }
                    // Its points were already computed for every dart on entering state 10, so
                    // removing darts one by one does not change the others' scores.
                    Dart dart = (Dart) Dart.darts.elementAt(throwToAward);

                    // The receiving device gets the scores from the other device
                    if (matchType != 5) {
                        // A joining device adds nothing here; it receives both round totals from
                        // the host in state 8. newDartCount counts the scoring darts, and only the
                        // host also adds to roundScore for sending.
                        int totalScore = dart.points;
                        dart.thrower.addScore(totalScore);
                        hudDirty = true;
                        if (totalScore > 0) {
                            dart.thrower.newDartCount++;
                        }
                        if (matchType == 13) {
                            dart.thrower.roundScore += totalScore;
                        }
                    }
                    // Disposed after scoring; simulationMode 1 steps the stage once so the removal
                    // is drawn.
                    dart.dispose();
                    simulationMode = 1;
                }
            }
        } else if (state == 7) {
            // stateTimer was reset when the throw began in state 5, so this waits until more than
            // 1 s has been counted here.
            stateTimer += time;
            if (stateTimer > 1000) {
                overlayMode = 0;
                hudDirty = true;
                simulationMode = 1;
                resetAimCamera();

                // The round ends after 6 throws, except in the first round of closest-dart modes,
                // which allows 7. Otherwise the next throw starts in state 4.
                if (gameMode != 2 && gameMode != 3 || completedRounds != 0) {
                    if (throwCount >= 6) {
                        nextState = 9;
                    } else {
                        nextState = 4;
                    }
                } else if (throwCount >= 7) {
                    nextState = 9;
                } else {
                    nextState = 4;
                }
            }
        } else if (state == 11) {
            // Show the new darts dialogs one after the other
            stateTimer += time;
            // Modes 0 and 2 show the new-darts dialogs on a timeline; modes 1 and 3 just pause for
            // 0.5 s. Each `stateTimer - time <= mark` test fires only on the tick that crosses
            // that mark.
            if (gameMode != 1 && gameMode != 3) {
                // With both players on this device: close dialog 0 at 1.5 s, open dialog 1 at 2 s,
                // close it at 3.5 s, and continue after 4 s. Otherwise dialog 0 closes at 1.5 s
                // and play continues after 2 s.
                if (matchType == 3) {
                    if (stateTimer > 1500 && stateTimer - time <= 1500) {
                        if (activeDialog == newDartsDialog0) {
                            activeDialog.startClosing();
                        }
                    } else if (stateTimer > 2000 && stateTimer - time <= 2000) {
                        showMenu(newDartsDialog1);
                    } else if (stateTimer > 3500 && stateTimer - time <= 3500) {
                        if (activeDialog == newDartsDialog1) {
                            activeDialog.startClosing();
                        }
                    } else if (stateTimer > 4000) {
                        nextState = 4;
                    }
                } else if (stateTimer > 1500 && stateTimer - time <= 1500) {
                    if (activeDialog == newDartsDialog0) {
                        activeDialog.startClosing();
                    }
                } else if (stateTimer > 2000) {
                    nextState = 4;
                }
            } else if (stateTimer > 500) {
                nextState = 4;
            }
        } else if (state == 12) {
            // Short pause after a win before the victory screen.
            stateTimer += time;
            if (stateTimer > 1500) {
                nextState = 13;
            }
        } else if (state == 13) {
            stateTimer += time;
            // After 3 s the result goes to the menu screen. The session is closed first and the
            // scene reset before switching, and the return skips the player updates because reset
            // has set the players to null.
            if (stateTimer > 3000) {
                closeSession();
                LawnDarts.instance.menuScreen.gameWon(participantIndex, players[0].score, players[1].score);
                reset();
                context.setScreen(LawnDarts.instance.menuScreen);
                return;
            }
        } else if (state == 14) {
            // Short pause after a loss before the defeat screen.
            stateTimer += time;
            if (stateTimer > 1500) {
                nextState = 15;
            }
        } else if (state == 15) {
            // After 3 s the loss is reported; this is the same teardown order as for a win.
            stateTimer += time;
            if (stateTimer > 3000) {
                closeSession();
                LawnDarts.instance.menuScreen.gameLost(participantIndex);
                reset();
                context.setScreen(LawnDarts.instance.menuScreen);
                return;
            }
        }

        // Players are updated every tick, even while the simulation is paused.
        players[0].update(time);
        players[1].update(time);

        // While the active player is in state 3 the carousel runs instead of the scene.
        if (matchType == 3 && players[participantIndex].state == 3 || players[participantIndex].state == 3) {
            dartCarousel.update(time);
        } else if (simulationMode != 0) {
            // The stage steps whenever simulationMode is 1 or 2. After it steps, each dart is
            // oriented or pinned according to its stage.
            stage.update(time);

            // Stays true only if every dart is done; an empty list also counts as done.
            boolean allDartsDone = true;

            for (int it = 0; it < Dart.darts.size(); it++) {
                Vec3 forward = rayStart;
                Vec3 side = rayEnd;
                Vec3 up = hitNormal;
                Matrix3 rot = basisMatrix;
                Dart dart = (Dart) Dart.darts.elementAt(it);
                // A flying dart faces along its velocity, and that velocity is kept in aimVector
                // for the camera.
                if (dart.stage == Dart.STATE_FLYING) {
                    // Flying dart points along its velocity
                    aimVector.set(dart.velocity);
                    // forward = the normalised velocity, side = forward x Z, and up = side x
                    // forward. If the speed is 0.01 or less, or the flight is vertical so side has
                    // no length, the dart keeps its previous rotation.
                    if (VecMath.normalizeIntoIfLonger(forward, aimVector, MIN_NORMALIZE_LENGTH)) {
                        VecMath.cross(side, forward, VecMath.unitZ);
                        if (VecMath.normalizeIfLonger(side, MIN_NORMALIZE_LENGTH)) {
                            VecMath.cross(up, side, forward);
                            // The matrix columns are side, -up and forward, so the dart's local Z
                            // points along its flight.
                            rot.setElements(side.x, -up.x, forward.x, side.y, -up.y, forward.y, side.z, -up.z, forward.z);
                            dart.setRotation(rot);
                        }
                    }
                } else if (dart.stage == Dart.STATE_STUCK) {
                    // Stuck dart stays at its rest position
                    tmpOffset.set(dart.location);
                    // Lifting the position by the negated minimum z of the bounds rests the bottom
                    // of the bounds at the stored location; the velocity is zeroed every tick so
                    // it stays put.
                    tmpOffset.z -= dart.bounds.min.z;
                    dart.setPosition(tmpOffset);
                    dart.setVelocity(VecMath.zero);

                    // The hit is judged for the player this device controls, or for the active
                    // player when both play here. Each stuck dart overwrites hitResult, so the
                    // last one in the list decides.
                    int activePlayer;
                    if (matchType == 3) {
                        activePlayer = participantIndex;
                    } else {
                        activePlayer = localPlayer;
                    }
                    hitResult = dart.resolveHit(activePlayer);
                }

                // Any dart not yet marked done keeps allDartsDone false.
                if (dart.stage != Dart.STATE_DONE) {
                    allDartsDone = false;
                }
            }

            // All darts at rest
            if (state == 5 && allDartsDone) {
                // When every dart is at rest during a throw, fire darts spawn their flames again
                // and the camera moves on to the after-throw blend.
                for (int it = 0; it < Dart.darts.size(); it++) {
                    Dart dart = (Dart) Dart.darts.elementAt(it);
                    if (dart.kind == Dart.KIND_FIRE) {
                        dart.spawnFlame();
                    }
                }
                nextState = 6;
            }

            // During the throw, the camera follows the thrown dart only for the player this device
            // controls (or anyone when both play here); otherwise it stays behind the throwing
            // position.
            if (state == 5) {
                if (matchType != 3 && participantIndex != localPlayer) {
                    resetAimCamera();
                } else {
                    aimCameraBehindDart(players[participantIndex].activeDart);
                }
            } else if (state == 6) {
                // The camera blend depends on the remaining cooldown: at 1500 ms the blend is 0,
                // at 1000 ms it is 0.5, and from 500 ms down it is 1.0.
                throwCooldown -= time;
                if (matchType != 3 && participantIndex != localPlayer) {
                    resetAimCamera();
                } else {
                    // 65536 is 1.0 in fixed point; the blend rises to it over the first second of
                    // the cooldown.
                    int blend = 65536;
                    if (throwCooldown > 500) {
                        blend = (1000 - (throwCooldown - 500)) * 65536 / 1000;
                    }
                    aimCameraAfterThrow(blend);
                }
                // When the cooldown runs out, state 7 shows the reaction.
                if (throwCooldown <= 0) {
                    throwCooldown = 0;
                    nextState = 7;
                }
            } else if (state != 13 && state != 15) {
                // Every other state except the match-end states returns the camera to the throwing
                // position and pauses the simulation.
                resetAimCamera();
                simulationMode = 0;
            }

            // Any stepped frame needs a fresh render; a mode 1 step happens only once.
            needsRedraw = true;
            if (simulationMode == 1) {
                simulationMode = 0;
            }
        } else if (overlayMode != 0) {
            // Keeps the stage stepping while the overlay head views are up, even when the
            // simulation is paused.
            stage.update(time);
        }

        // The end screens hold the fixed overview camera once the overlay is gone.
        if (overviewActive && overlayMode == 0) {
            needsRedraw = true;
            showOverview();
        }

        // The quit dialog ticks in place of the active dialog and is never marked as closed here;
        // menuItemSelected ends it directly.
        if (exitPrompting) {
            quitDialog.tick(time);
            needsRedraw = true;
        } else if (activeDialog != null) {
            activeDialog.tick(time);
            // activeDialog is cleared before the callback, so onDialogAction can open the next
            // dialog with showMenu without it being wiped.
            if (activeDialog.isClosed()) {
                Menu dialog = activeDialog;
                activeDialog = null;
                onDialogAction(dialog);
            }
            needsRedraw = true;
        }

        // The impact effect is removed once it has fallen to 40 mm above z = 0.
        if (impactEffect != null && impactEffect.position.z <= VecMath.milliToFixed(40)) {
            impactEffect.dispose();
            impactEffect = null;
        }
    }

    // Dialog naming the players
    private void showOpponentMenu() {
        // Rebuilt each time so it shows the names of the current avatars.
        if (opponentMenu != null) {
            opponentMenu = null;
        }
        // With both players on this device, both names are listed; otherwise only the opponent's
        // name is shown. The OK item lets the player close it.
        if (matchType == 3) {
            opponentMenu = new Menu(this);
            opponentMenu.allocate(3);
            opponentMenu.addItem(players[0].avatarName + " qizil", false);
            opponentMenu.addItem(players[1].avatarName + " ko'k", false);
        } else {
            opponentMenu = new Menu(this);
            opponentMenu.allocate(3);
            opponentMenu.addItem("Sizning raqib", false);
            opponentMenu.addItem(players[remotePlayer].avatarName + "!", false);
        }
        opponentMenu.addItem("OK", true);
        opponentMenu.open(false);
        showMenu(opponentMenu);
    }

    /**
     * Distance on the ground plane only; height is ignored. Each square is taken in long and
     * shifted back to 16.16, so dx = 1.0 (65536) gives 65536 * 65536 >> 16 = 65536.
     */
    public final int distanceToTarget(Dart dart) {
        int dx = dart.position.x - targetCenter.x;
        int dy = dart.position.y - targetCenter.y;
        return VecMath.fixedSqrt((int) ((long) dx * dx >> 16) + (int) ((long) dy * dy >> 16));
    }

    /**
     * Returns the points one dart is worth under the current gameMode, without changing any state.
     */
    public final int scoreDart(Dart dart) {

        // Closest dart scoring: one point if nearer than every opponent dart
        if (gameMode != 0 && gameMode != 1) {
            // Closest-dart scoring: a dart scores 1 if it is strictly closer than every opposing
            // dart that is not a crown dart; a tie scores 0.
            int ownPlayer = dart.thrower.playerIndex;
            // Starting at 100 units means that with no opposing darts, any dart within 100 units
            // scores.
            int bestOpponent = VecMath.milliToFixed(100000);
            for (int it = 0; it < Dart.darts.size(); it++) {
                Dart other = (Dart) Dart.darts.elementAt(it);
                int opposingDistance;
                if (other.kind != Dart.KIND_CROWN && other.thrower.playerIndex != ownPlayer && (opposingDistance = distanceToTarget(other)) < bestOpponent) {
                    bestOpponent = opposingDistance;
                }
            }
            if (distanceToTarget(dart) < bestOpponent) {
                return 1;
            }
            return 0;
        }

        // Ring scoring
        int length = distanceToTarget(dart);
        // Ring scoring is strict: 149 mm scores 2, 200 mm scores 1, and exactly 300 mm scores 0.
        if (length < BULLSEYE_RANGE) {
            return 2;
        }
        if (length < NEAR_RANGE) {
            return 1;
        }
        return 0;
    }

    /**
     * Sums scoreDart over the darts thrown by one player index, with the same rules and no side
     * effects.
     */
    public final int scorePlayer(int playerIndex) {
        int score = 0;
        for (int it = 0; it < Dart.darts.size(); it++) {
            Dart dart = (Dart) Dart.darts.elementAt(it);
            if (dart.thrower.playerIndex == playerIndex) {
                score += scoreDart(dart);
            }
        }
        return score;
    }

    /**
     * Picks who goes first and shows it.
     */
    private void chooseFirstPlayer() {
        // Rebuilt each time because its first line names whoever was drawn.
        if (firstPlayerMenu != null) {
            firstPlayerMenu = null;
        }
        // Any positive nextInt picks player 1; zero or negative picks player 0. With equal seeds
        // on both devices, both pick the same player.
        int first = random.nextInt() > 0 ? 1 : 0;

        firstPlayerMenu = new Menu(this);
        firstPlayerMenu.allocate(4);
        firstPlayerMenu.addItem(players[first].avatarName + " Biz", false);
        firstPlayerMenu.addItem("Sizga omad", false);
        firstPlayerMenu.addItem("tilab qolamiz.", false);
        firstPlayerMenu.addItem("OK", true);
        firstPlayerMenu.open(false);

        // The chosen player moves first, and waitingPlayer is always the other index.
        participantIndex = first;
        waitingPlayer = 1 - participantIndex;

        // State 3 has no update work; it waits until this dialog closes, and its callback then
        // schedules state 4.
        nextState = 3;
        showMenu(firstPlayerMenu);
    }

    /**
     * Moves the camera behind the active dart while it is thrown.
     *
     * @param blend blend between 0 and 1.0 in fixed point
     */
    private void aimCameraAfterThrow(int blend) {
        // Needs the active player's dart to exist. The view direction is the last flying velocity
        // kept in aimVector.
        rayEnd.set(players[participantIndex].activeDart.position);
        // Flattened to the ground plane and normalised, then halved and reversed, so the camera
        // sits half a unit behind the dart.
        rayStart.set(aimVector);
        rayStart.z = 0;
        VecMath.normalizeIfLonger(rayStart, MIN_NORMALIZE_LENGTH);
        rayStart.x = -rayStart.x >> 1;
        rayStart.y = -rayStart.y >> 1;
        // Operator precedence makes this (0.1 + blend) >> 1. rayStart.z was 0, so the height is
        // half of (0.1 + blend).
        rayStart.z += VecMath.milliToFixed(100) + blend >> 1;
        // Scaling by 1 + blend pulls the camera back and up. With a blend of 0, the offset is 0.5
        // back and 0.05 up; with 1.0 it is 1.0 back and 1.1 up.
        VecMath.scaleInPlace(rayStart, blend + 65536);
        rayEnd.z += VecMath.milliToFixed(25);
        VecMath.addInPlace(rayStart, rayEnd);
        aimCameraAt(viewCamera, rayStart, rayEnd);
    }

    // Camera behind the dart that is held
    private void aimCameraBehindDart(Dart dart) {
        // The view looks at a point 25 mm above the held dart, from half a unit behind it and 0.1
        // units higher.
        rayEnd.set(dart.position);
        // Before any dart has flown, aimVector is zero, so +Y is used as the direction instead.
        if (aimVector.isEqualTo(VecMath.zero)) {
            rayStart.set(0, 65536, 0);
        } else {
            rayStart.set(aimVector);
        }
        rayStart.z = 0;
        VecMath.normalizeIfLonger(rayStart, MIN_NORMALIZE_LENGTH);
        rayStart.x = -rayStart.x >> 1;
        rayStart.y = -rayStart.y >> 1;
        rayStart.z += VecMath.milliToFixed(100);
        rayEnd.z += VecMath.milliToFixed(25);
        VecMath.addInPlace(rayStart, rayEnd);
        aimCameraAt(viewCamera, rayStart, rayEnd);
    }

    // Camera behind the throwing position, along the player's aim
    private void resetAimCamera() {
        // The look target is half a unit ahead of the throw origin, along the aim, and 25 mm up.
        rayEnd.set(throwOrigin);
        // +Y turned by the controlled player's aim matrix gives the aim direction.
        rayStart.set(0, 65536, 0);
        if (matchType == 3) {
            VecMath.transformByMatrix(rayStart, players[participantIndex].aimDirection);
        } else {
            VecMath.transformByMatrix(rayStart, players[localPlayer].aimDirection);
        }
        // The target moves half a step forward and the camera half a step back from it, so the
        // camera's x and y equal the throw origin. Its height is origin z + 0.025 + the aim's z +
        // 0.1.
        rayEnd.x += rayStart.x >> 1;
        rayEnd.y += rayStart.y >> 1;
        rayStart.x = -rayStart.x >> 1;
        rayStart.y = -rayStart.y >> 1;
        rayStart.z += VecMath.milliToFixed(100);
        rayEnd.z += VecMath.milliToFixed(25);
        VecMath.addInPlace(rayStart, rayEnd);
        aimCameraAt(viewCamera, rayStart, rayEnd);
    }

    // Fixed camera used at the end of the match
    private void showOverview() {
        // Fixed end-of-match view: from (0.5, 0.25, 0.25) looking at a point 1/16 unit above the
        // origin.
        rayStart.x = 32768;
        rayStart.y = 16384;
        rayStart.z = 16384;
        rayEnd.x = 0;
        rayEnd.y = 0;
        rayEnd.z = 4096;
        aimCameraAt(viewCamera, rayStart, rayEnd);
    }

    public final void onPress(int key) {
        // Keys 1001 and 1002 open the quit confirmation. Any other key goes to the quit dialog,
        // else the active dialog, else the controlled player, so a dialog always takes input
        // first.
        if (key != 1001 && key != 1002) {
            if (exitPrompting) {
                quitDialog.onKey(key);
                return;
            }
            if (activeDialog != null) {
                activeDialog.onKey(key);
                return;
            }
            // The null checks cover the time after reset has cleared both players.
            int index;
            if (matchType == 3) {
                if (players[participantIndex] == null) {
                    return;
                }
                index = participantIndex;
            } else {
                if (players[localPlayer] == null) {
                    return;
                }
                index = localPlayer;
            }
            players[index].onKeyPressed(key);
            return;
        }

        // Show quit confirmation dialog
        if ((matchType & 5) > 0) {
            // Tints the header with the local player's colour for matchTypes 3, 5 and 13.
            quitDialog.colorHeaderFill = localPlayer == 0 ? 0xFF0000 : 0x3F3FFF;
        }
        // Raising the flag is enough; paint and update then use quitDialog directly.
        exitPrompting = true;
        // Preselects item index 1 whenever the prompt opens.
        quitDialog.selected = 1;
    }

    public final void onKeyReleased(int key) {
        // Releases are swallowed while any dialog is up, so the player never sees a release for a
        // press that went to a dialog.
        if (exitPrompting) {
            return;
        }
        if (activeDialog != null) {
            return;
        }
        if (matchType == 3) {
            if (players[participantIndex] == null) {
                return;
            }
            players[participantIndex].onKeyReleased(key);
        } else {
            if (players[localPlayer] == null) {
                return;
            }
            players[localPlayer].onKeyReleased(key);
        }
    }

    // Handle the user's selection in a dialog
    public final void menuItemSelected(Menu dialog, int choice) {
        // Quit prompt: choice 0 returns to the menu, and any other choice only dismisses the
        // prompt. For matchTypes 3, 5 and 13, leaving resets the scene and closes the session
        // first.
        if (exitPrompting) {
            exitPrompting = false;
            needsRedraw = true;
            if (choice == 0) {
                if ((matchType & 5) > 0) {
                    reset();
                    closeSession();
                }
                // The controlled player, if it still exists after reset, gets the plain dart back
                // as its choice.
                if (matchType == 3) {
                    if (players[participantIndex] != null) {
                        players[participantIndex].chosenDart = Dart.KIND_DART;
                    }
                } else if (players[localPlayer] != null) {
                    players[localPlayer].chosenDart = Dart.KIND_DART;
                }
                context.setScreen(LawnDarts.instance.menuScreen);
            }
            return;
        }

        // The start and rules dialogs always close. readyMenu closes at once. The opponent-turn
        // dialog stays open. Other dialogs close unless the choice is -1.
        if (dialog != startDialog && dialog != rulesMenu && dialog != crownRulesMenu) {
            if (dialog == readyMenu) {
                dialog.setClosedNow();
            } else if (dialog != opponentTurnDialog && choice != -1) {
                dialog.startClosing();
            }
        } else {
            dialog.startClosing();
        }
        // The choice is kept here; the follow-up action runs from update once the dialog reports
        // it has closed.
        dialogChoice = choice;
    }

    // Point the camera and scroll the backdrop with the view direction
    private void aimCameraAt(Camera camera, Vec3 watchedFrom, Vec3 watchingTo) {
        // The look direction is normalised and passed to lookAt with Z as up.
        VecMath.subtract(tmpOffset, watchingTo, watchedFrom);
        VecMath.normalizeIfLonger(tmpOffset, MIN_NORMALIZE_LENGTH);
        camera.lookAt(watchedFrom, tmpOffset, VecMath.unitZ);

        // Heading of the view in fixed point radians
        int angle = 0;
        // The heading is taken from atan of the smaller component over the larger, to avoid
        // dividing by a value near zero. The constants add the quadrant offset; with zero x and y
        // the heading stays 0.
        if (Math.abs(tmpOffset.x) < Math.abs(tmpOffset.y)) {
            if (tmpOffset.y < 0) {
                angle = VecMath.fixedAtan(VecMath.fixedDiv(tmpOffset.x, tmpOffset.y));
            } else if (tmpOffset.y > 0) {
                // pi
                angle = 205887 + VecMath.fixedAtan(VecMath.fixedDiv(tmpOffset.x, tmpOffset.y));
            }
        } else {
            // Used when x dominates; the offsets in the comments are pi/2 and 3pi/2 in fixed-point
            // radians.
            if (tmpOffset.x < 0) {
                // pi / 2
                angle = 102943 - VecMath.fixedAtan(VecMath.fixedDiv(tmpOffset.y, tmpOffset.x));
            } else if (tmpOffset.x > 0) {
                // 3 pi / 2
                angle = 308829 - VecMath.fixedAtan(VecMath.fixedDiv(tmpOffset.y, tmpOffset.x));
            }
        }
        // Turns the heading into whole degrees to scroll the backdrop horizontally.
        int yawDeg = VecMath.fixedToInt(VecMath.radiansToDegrees(angle));
        // Example: 90 degrees gives 32400 / 256 = 126, times 2 = 252; 180 degrees gives 253 * 2 =
        // 506.
        int bgOffsetX = yawDeg * 360 / 256 * 2;
        // Wraps the offset into 0..255, so 506 becomes 250 and negative values come round from
        // 256.
        if (bgOffsetX >= 256) {
            bgOffsetX %= 256;
        }
        if (bgOffsetX < 0) {
            bgOffsetX = bgOffsetX % 256 + 256;
        }
        // The backdrop scrolls down as the view tilts down: a direction z of -0.3 gives 30 - 10 =
        // 20 pixels, and a level or raised view clamps to 0.
        int bgOffsetY = -VecMath.fixedToInt(tmpOffset.z * 100) - 10;
        if (bgOffsetY < 0) {
            bgOffsetY = 0;
        }
        backdropOffsetX = bgOffsetX;
        backdropOffsetY = bgOffsetY;
        // Moves the crop to the new offsets at full canvas size.
        world.world.getBackground().setCrop(backdropOffsetX, backdropOffsetY, context.getWidth(), context.getHeight());
    }

    /**
     * Puts the dart half a unit along the rotation's +Y from the base point; the rotation itself
     * is not applied to the dart.
     */
    public final void placeDart(Dart dart, Vec3 base, Matrix3 rot) {
        rayEnd.set(base);
        rayStart.set(0, 65536, 0);
        VecMath.transformByMatrix(rayStart, rot);
        rayEnd.x += rayStart.x >> 1;
        rayEnd.y += rayStart.y >> 1;
        dart.setPosition(rayEnd);
    }

    private void applyNextState() {
        // Does nothing unless a new state was scheduled, so each state's entry actions run once.
        if (state == nextState) {
            return;
        }
        state = nextState;
        if (state == 1) {
            // With the intro off, the start and rules dialogs are skipped and the opponent dialog
            // is shown directly.
            if (!LawnDarts.instance.showIntro) {
                showOpponentMenu();
                return;
            }
            // The last three start lines depend on whether a camera source is present.
            if (LawnDarts.instance.cameraSource == null) {
                startDialog.setItem(2, "Darts anjomini");
                startDialog.setItem(3, "tanlang.");
                startDialog.setItem(4, "va boshlang.");
            } else {
                startDialog.setItem(2, "Hit Fire when ready");
                startDialog.setItem(3, "Wait for the buzz");
                startDialog.setItem(4, "Swing to throw");
            }
            showMenu(startDialog);
            return;
        }
        if (state == 4) {
            // A new wind is drawn before every throw.
            rollWind();
            // Turns swap before every throw except the first of a round. A 6-throw round started
            // by player A ends with player B, so B opens the next round.
            if (throwCount > 0) {
                int swap = waitingPlayer;
                waitingPlayer = participantIndex;
                participantIndex = swap;
            }
            // The player taking the turn is started with state 1, and the waiting player is set to
            // state 8.
            players[participantIndex].nextState = 1;
            players[waitingPlayer].nextState = 8;
            return;
        }
        if (state == 5) {
            // Counts the throw, runs the simulation continuously, sets the waiting player to state
            // 9 and restarts the timer that state 7 reads.
            throwCount++;
            simulationMode = 2;
            players[waitingPlayer].nextState = 9;
            stateTimer = 0;
            for (int it = 0; it < Dart.darts.size(); it++) {
                Dart dart = (Dart) Dart.darts.elementAt(it);
                if (dart.kind == Dart.KIND_FIRE) {
                    dart.spawnFlame();
                }
            }
            return;
        }
        // 1.5 s of after-throw camera movement before state 7.
        if (state == 6) {
            throwCooldown = 1500;
            return;
        }
        // Picks whose head to show, its animation and the crowd sound from hitResult. Results that
        // the current branch does not list show no reaction and leave overlayMode at 0.
        if (state == 7) {
            // Show the reaction of the player concerned by the hit
            if (matchType == 3) {
                // Both players on this device: results 1 and 2 react on the active player's head,
                // and results 3 and 4 on the waiting player's head.
                if (hitResult == 1) {
                    overlayMode = participantIndex == 0 ? 1 : 2;
                    players[participantIndex].headModel.playAnimation(0, false);
                    LawnDarts.instance.playfield.playSound("/sounds/applause", false);
                } else if (hitResult == 2) {
                    overlayMode = participantIndex == 0 ? 1 : 2;
                    players[participantIndex].headModel.playAnimation(1, false);
                    LawnDarts.instance.playfield.playSound("/sounds/boo", false);
                } else if (hitResult == 3) {
                    overlayMode = participantIndex == 0 ? 2 : 1;
                    players[waitingPlayer].headModel.playAnimation(1, false);
                    LawnDarts.instance.playfield.playSound("/sounds/applause", false);
                } else if (hitResult == 4) {
                    overlayMode = participantIndex == 0 ? 2 : 1;
                    players[waitingPlayer].headModel.playAnimation(0, false);
                    LawnDarts.instance.playfield.playSound("/sounds/boo", false);
                }
            } else if (localPlayer == participantIndex) {
                // This device threw: results 1 and 2 show the local head, and result 3 shows the
                // opponent's head.
                if (hitResult == 1) {
                    overlayMode = localPlayer == 0 ? 1 : 2;
                    players[localPlayer].headModel.playAnimation(0, false);
                    LawnDarts.instance.playfield.playSound("/sounds/applause", false);
                } else if (hitResult == 2) {
                    overlayMode = localPlayer == 0 ? 1 : 2;
                    players[localPlayer].headModel.playAnimation(1, false);
                    LawnDarts.instance.playfield.playSound("/sounds/boo", false);
                } else if (hitResult == 3) {
                    int other;
                    if (localPlayer == 0) {
                        overlayMode = 2;
                        other = 1;
                    } else {
                        overlayMode = 1;
                        other = 0;
                    }
                    players[other].headModel.playAnimation(1, false);
                    LawnDarts.instance.playfield.playSound("/sounds/applause", false);
                }
            } else {
                // The opponent threw: result 2 shows the local head, and result 4 shows the
                // opponent's head.
                if (hitResult == 2) {
                    overlayMode = localPlayer == 0 ? 1 : 2;
                    players[localPlayer].headModel.playAnimation(1, false);
                    LawnDarts.instance.playfield.playSound("/sounds/boo", false);
                } else if (hitResult == 4) {
                    int other;
                    if (localPlayer == 0) {
                        overlayMode = 2;
                        other = 1;
                    } else {
                        overlayMode = 1;
                        other = 0;
                    }
                    players[other].headModel.playAnimation(0, false);
                    LawnDarts.instance.playfield.playSound("/sounds/boo", false);
                }
            }
            return;
        }
        if (state == 9) {
            // Counts the round, tints the header for matchTypes 3, 5 and 13, and starts the 1.5 s
            // pause before the dialog closes.
            completedRounds++;
            if ((matchType & 5) > 0) {
                roundOverMenu.colorHeaderFill = localPlayer == 0 ? 0xFF0000 : 0x3F3FFF;
            }
            showMenu(roundOverMenu);
            stateChangeDelay = 1500;
            simulationMode = 1;
            return;
        }
        // Clears the round tallies and scores every remaining dart at once, before any is removed,
        // so later awards use points fixed against the full set of darts.
        if (state == 10) {
            stateChangeDelay = 500;
            simulationMode = 1;
            players[0].roundScore = 0;
            players[1].roundScore = 0;
            players[0].newDartCount = 0;
            players[1].newDartCount = 0;
            for (int it = 0; it < Dart.darts.size(); it++) {
                Dart dart = (Dart) Dart.darts.elementAt(it);
                dart.points = scoreDart(dart);
            }
            return;
        }
        if (state == 8) {
            // Round end: sync the round results, roll the special darts, then check for a winner.
            throwCount = 0;
            // The host sends both round scores and both counts of new darts, each as a single
            // byte.
            if (matchType == 13) {
                // Send the round result to the other device
                netSession.beginPacket(4);
                try {
                    netSession.writer.writeByte(players[0].roundScore);
                    netSession.writer.writeByte(players[1].roundScore);
                    netSession.writer.writeByte(players[0].newDartCount);
                    netSession.writer.writeByte(players[1].newDartCount);
                } catch (IOException exception) {
                    abortMatch();
                }
                netSession.sendPacket();
            } else if (matchType == 5) {
                // Wait up to 10 seconds for the round result
                long startTime = System.currentTimeMillis();
                // Polls without sleeping, so this tick blocks until the round data is pending, the
                // channel fails, or 10 s pass; failure or a timeout aborts the match.
                while (true) {
                    if (netSession.failed) {
                        abortMatch();
                        break;
                    } else if (netSession.getPendingLength() > 0) {
                        break;
                    }
                    if (System.currentTimeMillis() - startTime > 10000L) {
                        abortMatch();
                        break;
                    }
                }
                // readByte is signed, so each received value lies between -128 and 127.
                try {
                    players[0].roundScore = netSession.reader.readByte();
                    players[1].roundScore = netSession.reader.readByte();
                    players[0].newDartCount = netSession.reader.readByte();
                    players[1].newDartCount = netSession.reader.readByte();
                } catch (IOException exception) {
                    abortMatch();
                }
                netSession.acknowledge();
                // Keeps the received counts inside newDartKinds: with a limit of L, a count of -3
                // becomes 0 and L + 3 becomes L. The round scores are then added to the totals.
                players[0].newDartCount = clampCount(players[0].newDartCount, players[0].newDartKinds.length);
                players[1].newDartCount = clampCount(players[1].newDartCount, players[1].newDartKinds.length);
                players[0].addScore(players[0].roundScore);
                players[1].addScore(players[1].roundScore);
            }

            // Pick the kinds of the new darts
            if (gameMode == 0 || gameMode == 2) {
                // Modes 0 and 2 roll a kind for each new dart.
                for (int p = 0; p < 2; p++) {
                    for (int d = 0; d < players[p].newDartCount; d++) {
                        // nextInt % 100 lies between -99 and 99, so the sign flip gives 0 to 99.
                        int roll = random.nextInt() % 100;
                        if (roll < 0) {
                            roll *= -1;
                        }
                        // 0 to 18 gives laser (19 values). 19 to 36, 37 to 54, 55 to 72 and 73 to
                        // 90 give splitter, magnet, bomb and fire (18 each). 91 to 99 give nuke (9
                        // values).
                        int kind = roll <= 18 ? Dart.KIND_LASER : roll <= 36 ? Dart.KIND_SPLITTER : roll <= 54 ? Dart.KIND_MAGNET : roll <= 72 ? Dart.KIND_BOMB : roll <= 90 ? Dart.KIND_FIRE : Dart.KIND_NUKE;
                        players[p].newDartKinds[d] = kind;
                    }
                }
            }

            // 21 points win the match
            if (matchType == 3) {
                // A win needs at least 21 points and a strict lead. With both players on this
                // device, the winner becomes the active player and goes to the victory screen; a
                // tie at 21 or more plays on.
                if (players[localPlayer].score >= 21 && players[localPlayer].score > players[remotePlayer].score) {
                    participantIndex = localPlayer;
                    waitingPlayer = remotePlayer;
                    nextState = 12;
                    return;
                }
                if (players[remotePlayer].score >= 21 && players[remotePlayer].score > players[localPlayer].score) {
                    participantIndex = remotePlayer;
                    waitingPlayer = localPlayer;
                    nextState = 12;
                    return;
                }
                nextState = 11;
                return;
            }
            // In one-player and network matches, the local player is always the active one at the
            // end. A local win goes to state 12, and an opponent win goes to the defeat states 14
            // and 15.
            if (players[localPlayer].score >= 21 && players[localPlayer].score > players[remotePlayer].score) {
                participantIndex = localPlayer;
                waitingPlayer = remotePlayer;
                nextState = 12;
                return;
            }
            if (players[remotePlayer].score >= 21 && players[remotePlayer].score > players[localPlayer].score) {
                participantIndex = localPlayer;
                waitingPlayer = remotePlayer;
                nextState = 14;
                return;
            }
            nextState = 11;
            return;
        }
        if (state == 11) {
            stateTimer = 0;
            // Adds each player's new darts to its stock of that kind before the dialogs are
            // filled.
            for (int p = 0; p < 2; p++) {
                ThrowController player = players[p];
                for (int d = 0; d < player.newDartCount; d++) {
                    player.dartCounts[player.newDartKinds[d]]++;
                }
            }
            // The local player's dialog lists its new darts. More than 6 are shortened to 4 names
            // plus a final "And more" line.
            if (players[localPlayer].newDartCount > 0) {
                ThrowController player = players[localPlayer];
                int count = player.newDartCount;
                boolean more = false;
                // For example, 7 new darts allocate 1 + 4 + 1 = 6 items.
                if (count > 6) {
                    count = 4;
                    more = true;
                }
                newDartsDialog0.allocate(1 + count + (more ? 1 : 0));
                newDartsDialog0.addItem("Yangi dartslar", false);
                for (int d = 0; d < count; d++) {
                    newDartsDialog0.addItem(Dart.NAMES[player.newDartKinds[d]], false);
                }
                if (more) {
                    newDartsDialog0.addItem("And more", false);
                }
                newDartsDialog0.open(true);
                newDartsDialog0.colorHeaderFill = localPlayer == 0 ? 0xFF0000 : 0x3F3FFF;
                showMenu(newDartsDialog0);
            } else if (gameMode == 0 || gameMode == 2) {
                newDartsDialog0.allocate(1);
                newDartsDialog0.addItem("Darts lar qolmadi.", false);
                newDartsDialog0.open(true);
                newDartsDialog0.colorHeaderFill = localPlayer == 0 ? 0xFF0000 : 0x3F3FFF;
                showMenu(newDartsDialog0);
            }
            // Dialog 1 for the other player is only filled here; the update timeline opens it at 2
            // s when both players are on this device.
            if (matchType == 3) {
                if (players[remotePlayer].newDartCount > 0) {
                    ThrowController player = players[remotePlayer];
                    int count = player.newDartCount;
                    boolean more = false;
                    if (count > 6) {
                        count = 4;
                        more = true;
                    }
                    newDartsDialog1.allocate(1 + count + (more ? 1 : 0));
                    newDartsDialog1.addItem("Yangi dartslar", false);
                    for (int d = 0; d < count; d++) {
                        newDartsDialog1.addItem(Dart.NAMES[player.newDartKinds[d]], false);
                    }
                    if (more) {
                        newDartsDialog1.addItem("And more", false);
                    }
                    newDartsDialog1.open(true);
                    newDartsDialog1.colorHeaderFill = remotePlayer == 0 ? 0xFF0000 : 0x3F3FFF;
                    return;
                }
                if (gameMode == 0 || gameMode == 2) {
                    newDartsDialog1.allocate(1);
                    newDartsDialog1.addItem("Darts lar qolmadi.", false);
                    newDartsDialog1.open(true);
                    newDartsDialog1.colorHeaderFill = remotePlayer == 0 ? 0xFF0000 : 0x3F3FFF;
                }
            }
            return;
        }
        if (state == 12) {
            // Starts the 1.5 s pause before state 13.
            stateTimer = 0;
            return;
        }
        if (state == 13) {
            // Match won
            if (levelBody != null) {
                // The victory screen drops the level model and backdrop, switches to the overlay
                // light and shows the winner's avatar playing animation 2 with applause.
                levelBody.dispose();
            }
            Background background = stage.sceneManager.world.getBackground();
            background.setImage(null);
            background.setColor(0);
            sunLight.setDirection(OVERLAY_LIGHT_DIRECTION);
            // Chooses the winner: the active player when both play here, otherwise the local
            // player.
            int index;
            if (matchType == 3) {
                players[participantIndex].setAvatarVisible(true);
                index = participantIndex;
            } else {
                players[localPlayer].setAvatarVisible(true);
                index = localPlayer;
            }
            players[index].avatarModel.playAnimation(2, false);
            LawnDarts.instance.playfield.playSound("/sounds/applause", false);
        } else {
            if (state == 14) {
                // Starts the 1.5 s pause before state 15.
                stateTimer = 0;
                return;
            }
            // No other state has entry actions.
            if (state != 15) {
                return;
            }
            // Match lost
            if (levelBody != null) {
                levelBody.dispose();
            }
            // The defeat screen clears the scene the same way and shows the local avatar playing
            // animation 1 with booing.
            Background background = stage.sceneManager.world.getBackground();
            background.setImage(null);
            background.setColor(0);
            sunLight.setDirection(OVERLAY_LIGHT_DIRECTION);
            players[localPlayer].setAvatarVisible(true);
            players[localPlayer].avatarModel.playAnimation(1, false);
            LawnDarts.instance.playfield.playSound("/sounds/boo", false);
        }
        // Both end screens switch to the overview camera, restart the timer for the 3 s wait, and
        // run the simulation continuously so the avatar animates.
        overviewActive = true;
        stateTimer = 0;
        simulationMode = 2;
    }

    /**
     * Runs after a dialog has finished closing. The dialogs chain: start, then rules, then
     * opponent (state 2); first player leads to state 4, and round over to state 10.
     */
    private void onDialogAction(Menu dialog) {
        // The start and rules branches do not return, so those dialogs are also passed to the
        // player's onButton below.
        if (dialog == startDialog) {
            if (gameMode != 0 && gameMode != 1) {
                showMenu(crownRulesMenu);
            } else {
                showMenu(rulesMenu);
            }
        } else if (dialog == rulesMenu || dialog == crownRulesMenu) {
            showOpponentMenu();
        }
        if (dialog == opponentMenu) {
            nextState = 2;
            return;
        }
        if (dialog == firstPlayerMenu) {
            nextState = 4;
            return;
        }
        if (dialog == roundOverMenu) {
            nextState = 10;
            return;
        }
        // Every other dialog is passed to the controlled player, which may be gone after reset.
        int index;
        if (matchType == 3) {
            if (players[participantIndex] == null) {
                return;
            }
            index = participantIndex;
        } else {
            if (players[localPlayer] == null) {
                return;
            }
            index = localPlayer;
        }
        players[index].onButton(dialog);
    }

    /**
     * Replaces any dialog already showing without closing it, and plays the opening animation.
     */
    public final void showMenu(Menu dialog) {
        activeDialog = dialog;
        activeDialog.startOpening();
    }

    /**
     * Uses setOpenNow instead of startOpening.
     */
    public final void showMenuNow(Menu dialog) {
        activeDialog = dialog;
        activeDialog.setOpenNow();
    }

    public final void sweepTerrain(Sweep ray, Contact hit) {
        // The sweep's end point is written into the shared rayStart.
        VecMath.add(rayStart, ray.start, ray.delta);
        // hit.time gets the fraction along the sweep, or -65536 for no hit; traceRay also fills
        // hit.normal.
        hit.time = terrain.traceRay(ray.start, rayStart, 0, hit.normal);
        if (hit.time != -65536) {
            // The contact point is start + delta * time, and the ground is reported as the level
            // body.
            VecMath.scaleVector(hit.position, ray.delta, hit.time);
            VecMath.addInPlace(hit.position, ray.start);
            hit.other = levelBody;
        }
    }

    /**
     * Same as sweepTerrain, but passes how far the body reaches below its origin (negated minimum
     * z) as the trace offset, where the plain sweep passes 0.
     */
    public final void sweepTerrainForBody(Sweep ray, HopEntity entity, Contact hit) {
        VecMath.add(rayStart, ray.start, ray.delta);
        int offset = -entity.bounds.min.z;
        hit.time = terrain.traceRay(ray.start, rayStart, offset, hit.normal);
        if (hit.time != -65536) {
            VecMath.scaleVector(hit.position, ray.delta, hit.time);
            VecMath.addInPlace(hit.position, ray.start);
            hit.other = levelBody;
        }
    }

    // Wind speed model: base, swing, random noise and period
    private void setWindSpeedModel(int base, int swing, int noise, int period) {
        // All four values are fixed point. Resetting windStep restarts both wind cycles at phase 0
        // for the new level.
        windSpeedBase = base;
        windSpeedSwing = swing;
        windSpeedNoise = noise;
        windSpeedPeriod = period;
        windStep = 0;
    }

    // Wind direction model: base, swing, random noise and period
    private void setWindAngleModel(int base, int swing, int noise, int period) {
        // Does not touch windStep, so the angle cycle shares the phase set up by
        // setWindSpeedModel.
        windAngleBase = base;
        windAngleSwing = swing;
        windAngleNoise = noise;
        windAnglePeriod = period;
    }

    // Wind for the next throw
    private void rollWind() {
        // The phase grows by a constant divided by the period for every step of windStep and wraps
        // through the modulus, so a longer period gives a slower cycle. fixedCos of the phase then
        // sets the swing part.
        int wrapped = (int) ((long) (int) (1768555863343104L / windSpeedPeriod >> 16) * windStep >> 16) % 411774;
        // speed = base + cos(phase) * swing + noise. The noise factor (nextInt % 131072 - 65536)
        // lies between -3.0 and just under 1.0 before it is multiplied by the noise amplitude.
        windSpeedFixed = windSpeedBase + (int) ((long) VecMath.fixedCos(wrapped) * windSpeedSwing >> 16) + (int) ((long) (random.nextInt() % 131072 - 65536) * windSpeedNoise >> 16);
        // The absolute value keeps the wind speed non-negative even when the swing and noise take
        // it below zero.
        windSpeedFixed = Math.abs(windSpeedFixed);
        int angleWrapped = (int) ((long) (int) (1768555863343104L / windAnglePeriod >> 16) * windStep >> 16) % 411774;
        windAngleFixed = windAngleBase + (int) ((long) VecMath.fixedCos(angleWrapped) * windAngleSwing >> 16) + (int) ((long) (random.nextInt() % 131072 - 65536) * windAngleNoise >> 16);
        // Both cycles advance together by 1.0 on each roll.
        windStep += 65536;
        // Only the integer parts are used for the shown wind and the world wind.
        setWind(VecMath.fixedToInt(windAngleFixed), VecMath.fixedToInt(windSpeedFixed));
    }

    // Set the wind direction in degrees and the speed in mph
    private void setWind(int degrees, int speed) {
        // Only the displayed speed is halved; the wind vector below uses the value as passed in.
        windSpeed = speed;
        if (halfWind) {
            windSpeed /= 2;
        }
        // Wraps the angle into 0..359, so -30 becomes 330 and 400 becomes 40.
        for (; degrees < 0; degrees += 360) {}
        for (; degrees >= 360; degrees -= 360) {}
        windAngle = degrees;
        // The wind vector starts as the speed along +Y and is turned about Z by 360 minus the
        // angle, which is a clockwise turn by the angle.
        Vec3 wind = new Vec3(0, VecMath.intToFixed(speed), 0);
        Matrix3 rot = basisMatrix;
        VecMath.setRotationZ(rot, VecMath.degreesToRadians(VecMath.intToFixed(360 - degrees)));
        VecMath.transformByMatrix(wind, rot);
        // Hands the resulting wind vector to the world.
        world.setWind(wind);
    }

    /**
     * True once the private setUpMatch has built the world, and false again after reset.
     */
    public final boolean isLoaded() {
        if (world != null) {
            return true;
        }
        return false;
    }

    /**
     * Loads the level model into the specified asset cache.
     *
     * @param cache Asset cache to load model into
     * @param levelId Level name to load
     * @param small True to load the small untextured model
     * @throws IOException If models don't exist or could not be loaded
     */
    public static void loadLevelAssets(AssetCache cache, String levelId, boolean small) throws IOException {
        // Static, so it can be used without a screen instance. The small variant loads only the
        // untextured mesh; unknown level ids load nothing.
        String texture;
        if (levelId.equals("lawn")) {
            cache.loadMesh(small ? "/levels/lawn_notex_small" : "/levels/lawn_nofence");
            if (small) {
                return;
            }
            texture = "/textures/level1";
        } else if (levelId.equals("forest")) {
            cache.loadMesh(small ? "/levels/forest_notex_small" : "/levels/forest");
            if (small) {
                return;
            }
            texture = "/textures/level2";
        } else if (levelId.equals("ocean")) {
            cache.loadMesh(small ? "/levels/ocean_notex_small" : "/levels/ocean");
            if (small) {
                return;
            }
            texture = "/textures/level3";
        } else {
            // Any id other than the four known ones returns without loading anything.
            if (!levelId.equals("moon")) {
                return;
            }
            cache.loadMesh(small ? "/levels/moon_notex_small" : "/levels/moon");
            if (small) {
                return;
            }
            texture = "/textures/level4";
        }
        cache.loadTexture(texture);
    }

    /**
     * Sets the level model on the given sprite.
     *
     * @param levelId Level name to load
     * @param small True to use the small untextured model
     * @param item Sprite that gets the model
     */
    public static void loadLevelAssetsInto(String levelId, boolean small, ItemSprite item) {
        // Uses the same level-to-resource mapping as loadLevelAssets, which must have cached these
        // resources first; the level loaders call the two in that order.
        String texture;
        if (levelId.equals("lawn")) {
            item.loadModel(small ? "/levels/lawn_notex_small" : "/levels/lawn_nofence");
            if (small) {
                return;
            }
            texture = "/textures/level1";
        } else if (levelId.equals("forest")) {
            item.loadModel(small ? "/levels/forest_notex_small" : "/levels/forest");
            if (small) {
                return;
            }
            texture = "/textures/level2";
        } else if (levelId.equals("ocean")) {
            item.loadModel(small ? "/levels/ocean_notex_small" : "/levels/ocean");
            if (small) {
                return;
            }
            texture = "/textures/level3";
        } else {
            if (!levelId.equals("moon")) {
                return;
            }
            item.loadModel(small ? "/levels/moon_notex_small" : "/levels/moon");
            if (small) {
                return;
            }
            texture = "/textures/level4";
        }
        // The full variant gets the level's texture; the small variant stays untextured.
        item.setTexture(texture);
    }

    /** Closes the connection of a two player match. */
    public final void closeSession() {
        // Safe to call repeatedly: the channel is shut down once and then forgotten.
        if (netSession != null) {
            netSession.shutdown();
            netSession = null;
        }
    }

    /**
     * Leaves the match and returns to the menu with an error.
     */
    public final void abortMatch() {
        // Leaves the session and the scene as they are; the menu screen receives action 8 to
        // handle.
        LawnDarts.instance.menuScreen.pendingAction = 8;
        context.setScreen(LawnDarts.instance.menuScreen);
    }

    public final void onDelayElapsed() {
        // The timing callback either starts the 500 ms screen flash or vibrates the device for 200
        // ms.
        if (LawnDarts.instance.useFlash) {
            startFade();
            return;
        }
        LawnDarts.instance.canvas.vibrate(200);
    }

    /**
     * Marks the camera result as ready for the controlled player, if the players still exist after
     * reset.
     */
    public final void onCameraDone() {
        int index;
        if (matchType == 3) {
            if (players[participantIndex] == null) {
                return;
            }
            index = participantIndex;
        } else {
            if (players[localPlayer] == null) {
                return;
            }
            index = localPlayer;
        }
        players[index].cameraResultReady = true;
    }

    // Start the screen flash
    private void startFade() {
        // paint draws the flash while this counts down, and update clears it and forces a full
        // redraw at 0.
        transitionTicks = 500;
    }

    // Keep a received count between 0 and the given limit
    private static int clampCount(int count, int limit) {
        // A negative count becomes 0, and a count above the limit becomes the limit; for example,
        // (-3, 6) gives 0 and (9, 6) gives 6.
        if (count < 0) {
            return 0;
        }
        return count > limit ? limit : count;
    }
}
