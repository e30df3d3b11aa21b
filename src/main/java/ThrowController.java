/*
 * Runs one player's turn in a lawn-darts match as a numbered state machine: callers request a
 * state through nextState, and update commits it once per tick through applyState, which runs that
 * state's entry actions before the per-state tick work. A turn goes from a turn dialog, through
 * dart choice and aiming, to throwDart. Dart choice is a carousel for a local seat, chooseDart for
 * the computer opponent, or a packet from a networked peer. Aiming uses a heading, a power meter
 * or a camera-sampled tilt. throwDart launches the dart and, for a local seat in a networked
 * match, sends the same launch to the peer. Key, menu-button and camera callbacks only set flags
 * or nextState, so their effects appear on a later update.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class ThrowController extends SceneNode {
    /**
     * The meter in state 6 sweeps power between minPower and maxPower, and the manual throws use
     * power directly as both the forward and the upward velocity component.
     */
    public static final int minPower = VecMath.milliToFixed(1000);

    public static final int maxPower = VecMath.milliToFixed(1750);

    /**
     * Bounds the computer's random jitter. Java's % keeps the dividend's sign, so nextInt() %
     * randomRange lies strictly between -randomRange and randomRange.
     */
    public static final int randomRange = VecMath.milliToFixed(400);

    /**
     * Per-avatar head camera positions; applyAvatarModel copies one into headCameraPosition, and
     * aimHeadCamera looks from there.
     */
    public static final Vec3 mervOffset = new Vec3(VecMath.milliToFixed(650), VecMath.milliToFixed(-10), VecMath.milliToFixed(775));

    public static final Vec3 elcoOffset = new Vec3(VecMath.milliToFixed(650), VecMath.milliToFixed(20), VecMath.milliToFixed(620));

    public static final Vec3 sallyOffset = new Vec3(VecMath.milliToFixed(550), 0, VecMath.milliToFixed(550));

    public static final Vec3 rickOffset = new Vec3(VecMath.milliToFixed(550), 0, VecMath.milliToFixed(580));

    /**
     * Capitalised display name set by setAvatar for the four known avatar keys; any other key
     * leaves it unchanged.
     */
    public String avatarName = null;

    public ItemSprite avatarModel = null;

    public ItemSprite headModel = null;

    public Vec3 headCameraPosition = new Vec3();

    /**
     * Dart for the current throw. createDart creates it and entering state 2 clears it. It is kept
     * after launch, so update and onKeyPressed can steer or fire its beam while it is attached.
     */
    public Dart activeDart = null;

    /**
     * Aim heading in 16.16 degrees; setAngle stores it and rebuilds aimDirection, and update wraps
     * it within one full turn.
     */
    public int throwAngle = 0;

    /**
     * Held-key bits: 1 left, 2 right, 4 up, 8 down. onKeyPressed sets them and onKeyReleased
     * clears them.
     */
    public int inputFlags = 0;

    /**
     * Milliseconds that left or right has been held in state 5. Every key press resets it, and
     * once it reaches 2000 the turn rate rises from 10 to 40.
     */
    public int holdTicks = 0;

    /**
     * Rotation about Z built from throwAngle; it turns the forward (0, power, power) launch vector
     * toward the heading.
     */
    public Matrix3 aimDirection = new Matrix3();

    public int power = minPower;

    public boolean dirty = false;

    /**
     * Direction of the power sweep: true while power climbs toward maxPower, false while it falls
     * toward minPower.
     */
    public boolean risingUp = false;

    /**
     * Milliseconds a remote seat has spent in state 1; once it passes 1000 the turn moves to state
     * 2.
     */
    public int waitTicks = 0;

    /**
     * Seat index, compared with gameScreen.localPlayer; applyState scores 1 - playerIndex as the
     * opponent, so the seats are 0 and 1.
     */
    public int playerIndex = 0;

    /**
     * Kind picked in the carousel or forced to the plain dart; entering state 4 spends one of it
     * and creates it.
     */
    public int chosenDart = 0;

    /**
     * Remaining darts per kind, indexed by the Dart.KIND_ constants. A zero count hides that kind
     * from the carousel.
     */
    public int[] dartCounts = new int[7];

    public int idleTicks = 0;

    public int[] newDartKinds = new int[64];

    public int newDartCount = 0;

    public int roundScore = 0;

    public int score = 0;

    /**
     * The value 1 enables the bomb and magnet tactics in chooseDart; hard mode uses 1 for a single
     * throw without changing this field.
     */
    public int tacticalMode = 0;

    /**
     * Base 16.16 radius of the computer's aiming error; hard mode halves it for that throw only.
     */
    public int maxSpread = VecMath.milliToFixed(500);

    /**
     * Committed state, copied from nextState at the start of each update; applyState documents
     * what each number does on entry.
     */
    public int state = 0;

    /**
     * Requested state, written by input handlers and by entry code; it takes effect at the start
     * of the next update.
     */
    public int nextState = 0;

    /**
     * Holds the computer's target and the position received from the network. Beam steering and
     * the camera wind step also overwrite it as scratch, so its value only lasts until one of
     * those runs.
     */
    public Vec3 aimPoint = new Vec3();

    /**
     * Launch velocity for computer and network throws; the camera path also uses it as scratch for
     * the 1.5 times direction vector.
     */
    public Vec3 launchVelocity = new Vec3();

    /**
     * Scratch Z rotation, used for beam turning and for the camera tilt angle.
     */
    public Matrix3 turnRotation = new Matrix3();

    public int frameCounter = 0;

    public boolean tutorialShown = false;

    /**
     * Current camera-tutorial frame. State 10 swaps it on time thresholds, and the second FIRE
     * clears it.
     */
    public Image cameraImage = null;

    /**
     * Milliseconds since state 10 began; the frame schedule and the 6000 ms FIRE gate both read
     * it.
     */
    public int cameraTime = 0;

    /**
     * 0 while the throw animation plays; 1 while the static tutorial image waits for FIRE.
     */
    public int tutorialStep = 0;

    /**
     * Whether the current frame is paired with the flash overlay. flashImage is only loaded when
     * LawnDarts.instance.useFlash is set.
     */
    public boolean flashEnabled = false;

    public Image flashImage = null;

    /**
     * Set from outside when a camera sample arrives. update consumes it once, then throws or asks
     * the player to retry.
     */
    public boolean cameraResultReady = false;

    /**
     * Set when the player picks a retry option other than 0 or 1; later samples without a reading
     * then throw at once with halved speed instead of prompting.
     */
    public boolean skipUnreliablePrompt = false;

    /**
     * The body model becomes a child of this node, but the head model goes straight into the scene
     * manager, so dispose releases the head separately. Modes 0 and 2 start with one of each
     * special dart. Other modes get only the plain dart, which matches the branches that skip the
     * carousel in modes 1 and 3.
     */
    public ThrowController(AssetCache assets) {
        super(assets);
        this.setScope(1);
        this.avatarModel = new ItemSprite(this.scene);
        this.addChild(this.avatarModel);
        this.headModel = new ItemSprite(this.scene);
        this.scene.sceneManager.addChild(this.headModel);
        // -1 never reaches zero, so the plain dart is always offered in the carousel, and the
        // computer, which only spends counts above zero, never uses it up.
        this.dartCounts[Dart.KIND_DART] = -1;
        if (LawnDarts.instance.gameScreen.gameMode == 0 || LawnDarts.instance.gameScreen.gameMode == 2) {
            this.dartCounts[Dart.KIND_BOMB] = 1;
            this.dartCounts[Dart.KIND_LASER] = 1;
            this.dartCounts[Dart.KIND_SPLITTER] = 1;
            this.dartCounts[Dart.KIND_NUKE] = 1;
            this.dartCounts[Dart.KIND_MAGNET] = 1;
            this.dartCounts[Dart.KIND_FIRE] = 1;
        }
        this.state = 0;
    }

    /**
     * The head model is released explicitly because it was never added as a child; nulling it
     * makes a second dispose skip it.
     */
    public final void dispose() {
        if (this.headModel != null) {
            this.headModel.dispose();
            this.headModel = null;
        }
        super.dispose();
    }

    public final void setAvatarVisible(boolean visible) {
        this.avatarModel.setVisible(visible);
    }

    /**
     * Scope 2 is the scope applyAvatarModel gives the head model, so this camera goes with the
     * head rather than the body, which is at scope 1.
     */
    public final void aimHeadCamera(Camera camera) {
        camera.setScope(2);
        camera.lookAt(this.headCameraPosition, VecMath.negUnitX, VecMath.unitZ);
    }

    public final void addScore(int delta) {
        this.score += delta;
    }

    /**
     * applyState runs first, so a nextState written since the last tick takes effect before this
     * tick's work. Only one per-state branch runs. Beam steering is the fallback for every other
     * state while the dart is attached. The camera-result check runs after whichever branch ran.
     */
    public final void update(int deltaMillis) {
        this.applyState();
        if (this.state == 5) {
            // Hold time only accumulates while a turn key is down. Because onKeyPressed resets it,
            // the faster rate needs 2000 ms of continuous holding.
            if ((this.inputFlags & 1) > 0 || (this.inputFlags & 2) > 0) {
                this.holdTicks += deltaMillis;
            }
            int rate = 10;
            if (this.holdTicks >= 2000) {
                rate = 40;
            }
            // 23592960 is 360 degrees in 16.16 fixed point
            if ((this.inputFlags & 1) > 0) {
                // Each tick's step is rate times milliToFixed(deltaMillis), so holding past 2000
                // ms makes every step four times as large. A negative result wraps back up by one
                // full turn.
                int angle = this.throwAngle - VecMath.milliToFixed(deltaMillis) * rate;
                if (angle < 0) {
                    angle += 23592960;
                }
                this.setAngle(angle);
            }
            if ((this.inputFlags & 2) > 0) {
                int angle = this.throwAngle + VecMath.milliToFixed(deltaMillis) * rate;
                if (angle > 23592960) {
                    angle -= 23592960;
                }
                this.setAngle(angle);
            }
        }
        else if (this.state == 6) {
            if (this.risingUp) {
                // The step scales with both elapsed time and the meter's span, so the sweep speed
                // does not depend on frame rate. At either end power is clamped and risingUp
                // flips, which makes the meter bounce back and forth.
                this.power += VecMath.fixedMul(VecMath.milliToFixed(deltaMillis), maxPower - minPower);
                if (this.power >= maxPower) {
                    this.power = maxPower;
                    this.risingUp = false;
                }
            }
            else {
                this.power -= VecMath.fixedMul(VecMath.milliToFixed(deltaMillis), maxPower - minPower);
                if (this.power <= minPower) {
                    this.power = minPower;
                    this.risingUp = true;
                }
            }
            this.dirty = true;
        }
        else if (this.state == 1) {
            final GameScreen gameScreen = LawnDarts.instance.gameScreen;
            // Only a remote seat waits in state 1, because applyState sends local seats onward;
            // the remote seat leaves after more than 1000 ms.
            if (gameScreen.matchType != 3 && gameScreen.localPlayer != this.playerIndex) {
                this.waitTicks += deltaMillis;
                if (this.waitTicks > 1000) {
                    this.nextState = 2;
                }
            }
        }
        else if (this.state == 2) {
            final GameScreen gameScreen = LawnDarts.instance.gameScreen;
            // Requires both bits 0x1 and 0x4 of matchType, the same test throwDart uses for a
            // networked match. The remote seat stays here until the peer's launch packet arrives.
            if ((gameScreen.matchType & 0x5) == 0x5 && this.playerIndex != gameScreen.localPlayer) {
                if (gameScreen.netSession.failed) {
                    gameScreen.abortMatch();
                }
                else if (gameScreen.netSession.getPendingLength() > 0) {
                    // Fields are read in the order throwDart writes them: a kind byte, then
                    // position x, y, z and velocity x, y, z as ints. This seat is not local, so
                    // the throwDart call below sends nothing back.
                    try {
                        final byte dartType = gameScreen.netSession.reader.readByte();
                        this.aimPoint.x = gameScreen.netSession.reader.readInt();
                        this.aimPoint.y = gameScreen.netSession.reader.readInt();
                        this.aimPoint.z = gameScreen.netSession.reader.readInt();
                        this.launchVelocity.x = gameScreen.netSession.reader.readInt();
                        this.launchVelocity.y = gameScreen.netSession.reader.readInt();
                        this.launchVelocity.z = gameScreen.netSession.reader.readInt();
                        this.createDart(dartType);
                        this.throwDart(this.aimPoint, this.launchVelocity);
                    }
                    catch (IOException ex) {
                        gameScreen.abortMatch();
                    }
                    // Acknowledged whether or not the read succeeded.
                    gameScreen.netSession.acknowledge();
                }
            }
        }
        else if (this.state == 10) {
            // Each frame threshold fires once, on the tick where cameraTime first reaches it, by
            // comparing the previous and new times. For example, a tick that takes cameraTime from
            // 990 to 1010 loads the second frame.
            final int prevCameraTime = this.cameraTime;
            this.cameraTime += deltaMillis;
            final int cameraTime = this.cameraTime;
            try {
                if (prevCameraTime < 1000 && cameraTime >= 1000) {
                    this.cameraImage = Image.createImage("/bg/camera_toss_2.png");
                    this.flashEnabled = false;
                }
                else if (prevCameraTime < 2000 && cameraTime >= 2000) {
                    this.cameraImage = Image.createImage("/bg/camera_toss_3.png");
                    this.flashEnabled = true;
                }
                else if (prevCameraTime < 3000 && cameraTime >= 3000) {
                    this.cameraImage = Image.createImage("/bg/camera_toss_4.png");
                    this.flashEnabled = true;
                }
                else if (prevCameraTime < 3100 && cameraTime >= 3100) {
                    this.cameraImage = Image.createImage("/bg/camera_toss_3.png");
                    this.flashEnabled = true;
                }
                else if (prevCameraTime < 3200 && cameraTime >= 3200) {
                    this.cameraImage = Image.createImage("/bg/camera_toss_4.png");
                    this.flashEnabled = true;
                }
                else if (prevCameraTime < 3300 && cameraTime >= 3300) {
                    this.cameraImage = Image.createImage("/bg/camera_toss_3.png");
                    this.flashEnabled = true;
                }
                else if (prevCameraTime < 4000 && cameraTime >= 4000) {
                    this.cameraImage = Image.createImage("/bg/camera_toss_5.png");
                    this.flashEnabled = true;
                }
                else if (prevCameraTime < 5000 && cameraTime >= 5000) {
                    this.cameraImage = Image.createImage("/bg/camera_toss_6.png");
                    this.flashEnabled = true;
                }
                else if (prevCameraTime < 5333 && cameraTime >= 5333) {
                    this.cameraImage = Image.createImage("/bg/camera_toss_7.png");
                    this.flashEnabled = true;
                }
                else if (prevCameraTime < 5666 && cameraTime >= 5666) {
                    this.cameraImage = Image.createImage("/bg/camera_toss_8.png");
                    this.flashEnabled = true;
                }
            }
            catch (IOException ex) {}
        }
        else if (this.activeDart != null && this.activeDart.attached) {
            // Steers an attached dart's beam, using aimPoint as scratch. Up and down nudge z by
            // deltaMillis raw units, and left and right rotate about Z. The result is normalised
            // and scaled back to its original length, so only the direction changes.
            final Vec3 direction = this.aimPoint;
            direction.set(this.activeDart.beamDirection);
            final int length = VecMath.length(direction);
            if ((this.inputFlags & 4) > 0) {
                direction.z += deltaMillis;
            }
            else if ((this.inputFlags & 8) > 0) {
                direction.z -= deltaMillis;
            }
            if ((this.inputFlags & 1) > 0) {
                VecMath.setRotationZ(this.turnRotation, 10 * deltaMillis);
                VecMath.transformByMatrix(direction, this.turnRotation);
            }
            else if ((this.inputFlags & 2) > 0) {
                VecMath.setRotationZ(this.turnRotation, 10 * -deltaMillis);
                VecMath.transformByMatrix(direction, this.turnRotation);
            }
            VecMath.normalizeIfLonger(direction, GameScreen.MIN_NORMALIZE_LENGTH);
            VecMath.scaleInPlace(direction, length);
            this.activeDart.beamDirection.set(direction);
            this.activeDart.updateBeam();
        }
        // A sampleValue of -360 means the sample had no reading. Unless the player has opted out,
        // the retry dialog opens and the throw waits for onButton; otherwise the throw happens
        // here.
        if (this.cameraResultReady) {
            this.cameraResultReady = false;
            if (LawnDarts.instance.cameraSource != null) {
                int sampleAngle = LawnDarts.instance.cameraSource.sampleValue;
                final GameScreen gameScreen = LawnDarts.instance.gameScreen;
                if (!this.skipUnreliablePrompt && sampleAngle == -360) {
                    gameScreen.showMenuNow(gameScreen.retryDialog);
                    return;
                }
            }
            this.throwFromCameraSample();
        }
    }

    /**
     * Turns a camera sample into a throw. A -360 reading falls back to 90 and halves the final
     * velocity. The reading is clamped to the calibration range and mapped to one third of its
     * 16.16 fraction from the centre toward the left end, and that value becomes the Z rotation
     * applied last. Example with left 30, centre 90, right 150 and reading 60: (90 - 60) / (90 -
     * 30) is 0.5, which is 32768 in 16.16, and dividing by 3 gives 10922.
     */
    private void throwFromCameraSample() {
        int angle = 90;
        boolean noReading = false;
        if (LawnDarts.instance.cameraSource != null && (angle = LawnDarts.instance.cameraSource.sampleValue) == -360) {
            angle = 90;
            noReading = true;
        }
        int centerAngle = LawnDarts.instance.calibrationCenter;
        // Calibration can run either way round. This branch handles left below right and the else
        // branch the mirrored case, and in both, readings toward the left end come out positive.
        // Mirrored example: left 150, centre 90, right 30 and reading 120 give (120 - 90) / (90 -
        // 30) = 0.5.
        if (LawnDarts.instance.calibrationLeft < LawnDarts.instance.calibrationRight) {
            if (angle < LawnDarts.instance.calibrationLeft) {
                angle = LawnDarts.instance.calibrationLeft;
            }
            else if (angle > LawnDarts.instance.calibrationRight) {
                angle = LawnDarts.instance.calibrationRight;
            }
            final int scaleBase = VecMath.intToFixed(centerAngle - LawnDarts.instance.calibrationLeft);
            // When the span is zero the mapping is skipped, and the clamped reading itself is used
            // as the rotation.
            if (scaleBase != 0) {
                final int relativePos = VecMath.intToFixed(centerAngle - angle);
                angle = VecMath.fixedDiv(relativePos, scaleBase) / 3;
            }
        }
        else {
            if (angle > LawnDarts.instance.calibrationLeft) {
                angle = LawnDarts.instance.calibrationLeft;
            }
            else if (angle < LawnDarts.instance.calibrationRight) {
                angle = LawnDarts.instance.calibrationRight;
            }
            final int scaleBase = VecMath.intToFixed(centerAngle - LawnDarts.instance.calibrationRight);
            if (scaleBase != 0) {
                final int relativePos = VecMath.intToFixed(angle - centerAngle);
                angle = VecMath.fixedDiv(relativePos, scaleBase) / 3;
            }
        }
        VecMath.setRotationZ(this.turnRotation, angle);
        final Vec3 velocity = LawnDarts.instance.gameScreen.tmpOffset;
        // Auto mode solves a 45-degree arc from the dart to the target centre. When no arc exists
        // it falls back to (0, s, s), where s is the midpoint of minPower and maxPower.
        if (LawnDarts.instance.cameraAutoCalc) {
            this.aimPoint.x = LawnDarts.instance.gameScreen.targetCenter.x;
            this.aimPoint.y = LawnDarts.instance.gameScreen.targetCenter.y;
            this.aimPoint.z = LawnDarts.instance.gameScreen.targetCenter.z;
            boolean foundArc = solveLaunchVelocity(this.aimPoint, this.activeDart.position, -LawnDarts.instance.gameScreen.world.gravity.z, velocity);
            if (!foundArc) {
                velocity.set(0, VecMath.fixedDiv(maxPower + minPower, VecMath.intToFixed(2)), VecMath.fixedDiv(maxPower + minPower, VecMath.intToFixed(2)));
            }
            // Halving every component halves the speed but keeps the direction.
            if (noReading == true) {
                velocity.x = VecMath.fixedDiv(velocity.x, VecMath.intToFixed(2));
                velocity.y = VecMath.fixedDiv(velocity.y, VecMath.intToFixed(2));
                velocity.z = VecMath.fixedDiv(velocity.z, VecMath.intToFixed(2));
            }
            // The meter shows the solved vertical speed clamped to its range; the velocity itself
            // is not clamped.
            this.power = velocity.z;
            if (this.power > maxPower) {
                this.power = maxPower;
            }
            else if (this.power < minPower) {
                this.power = minPower;
            }
            this.dirty = true;
            // aimPoint becomes the unit horizontal direction of the throw, and launchVelocity
            // becomes 1.5 times it (x + x/2). aimPoint is then replaced by the wind's component
            // along that direction minus the wind. Adding the 1.5 times direction gives the
            // world's new wind, so each auto throw changes the wind.
            this.aimPoint.x = velocity.x;
            this.aimPoint.y = velocity.y;
            this.aimPoint.z = 0;
            VecMath.normalize(this.aimPoint);
            this.launchVelocity.x = this.aimPoint.x + this.aimPoint.x / 2;
            this.launchVelocity.y = this.aimPoint.y + this.aimPoint.y / 2;
            this.launchVelocity.z = 0;
            VecMath.scaleInPlace(this.aimPoint, VecMath.dot(this.aimPoint, LawnDarts.instance.gameScreen.world.wind));
            VecMath.subtract(this.aimPoint, LawnDarts.instance.gameScreen.world.wind, this.aimPoint);
            VecMath.addInPlace(this.aimPoint, this.launchVelocity);
            LawnDarts.instance.gameScreen.world.setWind(this.aimPoint);
        }
        else {
            // Manual mode uses meter power as both forward and upward speed, turned to the key-set
            // heading by aimDirection.
            velocity.set(0, this.power, this.power);
            VecMath.transformByMatrix(velocity, this.aimDirection);
            if (noReading == true) {
                velocity.x = VecMath.fixedDiv(velocity.x, VecMath.intToFixed(2));
                velocity.y = VecMath.fixedDiv(velocity.y, VecMath.intToFixed(2));
                velocity.z = VecMath.fixedDiv(velocity.z, VecMath.intToFixed(2));
            }
        }
        // In both modes the camera tilt rotation is applied last, on top of any heading already in
        // the velocity.
        VecMath.transformByMatrix(velocity, this.turnRotation);
        this.throwDart(this.activeDart.position, velocity);
    }

    /**
     * Entry actions run only on the tick the state changes; without the early return, actions such
     * as building the carousel would repeat every tick. Entry code may set nextState again, and
     * that runs on the next update, so a chain such as 4 to 5 to 6 takes one tick per step.
     */
    private void applyState() {
        if (this.state == this.nextState) {
            return;
        }
        this.state = this.nextState;
        final GameScreen gameScreen = LawnDarts.instance.gameScreen;
        // State 1 starts a turn. A remote seat only resets its wait timer. On the very first throw
        // of the match, a local seat skips the turn dialog: modes 1 and 3 go straight to a plain
        // dart, and other modes go to state 2. Later turns show the turn dialog, and onButton
        // moves on from there.
        if (this.state == 1) {
            if (gameScreen.matchType != 3 && this.playerIndex != gameScreen.localPlayer) {
                this.waitTicks = 0;
                return;
            }
            if (gameScreen.completedRounds == 0 && gameScreen.throwCount == 0) {
                if (gameScreen.gameMode == 1 || gameScreen.gameMode == 3) {
                    this.chosenDart = Dart.KIND_DART;
                    this.nextState = 4;
                    return;
                }
                this.nextState = 2;
                return;
            }
            else {
                if (this.playerIndex == 0) {
                    // The header colour depends on the seat, and the two seat colours are swapped
                    // compared with the opponent-turn dialog in state 8.
                    gameScreen.yourTurnDialog.colorHeaderFill = 16711680;
                }
                else {
                    gameScreen.yourTurnDialog.colorHeaderFill = 4145151;
                }
                gameScreen.showMenu(gameScreen.yourTurnDialog);
            }
        }
        else if (this.state == 2) {
            // State 2 handles dart choice and first drops any earlier dart reference. On the first
            // throw of modes 2 and 3, a local seat gets the crown dart and skips the carousel;
            // otherwise it opens the carousel in state 3.
            this.activeDart = null;
            if (gameScreen.matchType == 3 || this.playerIndex == gameScreen.localPlayer) {
                if ((gameScreen.gameMode == 2 || gameScreen.gameMode == 3) && gameScreen.throwCount == 0 && gameScreen.completedRounds == 0) {
                    this.createDart(Dart.KIND_CROWN);
                    this.setAngle(this.throwAngle);
                    this.nextState = 5;
                    return;
                }
                this.nextState = 3;
                return;
            }
            else {
                // In matchType 0 the computer opponent picks, aims and throws during this one
                // entry. Other remote seats stay in state 2 and wait in update for a network
                // packet.
                if (gameScreen.matchType == 0) {
                    final int myScore = gameScreen.scorePlayer(this.playerIndex);
                    final int theirScore = gameScreen.scorePlayer(1 - this.playerIndex);
                    int tempSpreadMax = this.maxSpread;
                    int currentTacticalMode = this.tacticalMode;
                    // Hard mode uses the tactical rules and half the spread radius, for this throw
                    // only.
                    if (LawnDarts.instance.hardMode) {
                        currentTacticalMode = 1;
                        tempSpreadMax /= 2;
                    }
                    if ((gameScreen.gameMode == 2 || gameScreen.gameMode == 3) && gameScreen.throwCount == 0 && gameScreen.completedRounds == 0) {
                        // A spread radius of 50 raw 16.16 units keeps the opening crown throw very
                        // close to its target.
                        tempSpreadMax = 50;
                    }
                    int kind = this.chooseDart(gameScreen.throwCount, myScore, theirScore, GameScreen.NEAR_RANGE, tempSpreadMax, currentTacticalMode, gameScreen.targetCenter, this.aimPoint);
                    // The crown replaces whatever chooseDart picked. Only counts above zero are
                    // spent.
                    if ((gameScreen.gameMode == 2 || gameScreen.gameMode == 3) && gameScreen.throwCount == 0 && gameScreen.completedRounds == 0) {
                        kind = Dart.KIND_CROWN;
                    }
                    else if (this.dartCounts[kind] > 0) {
                        --this.dartCounts[kind];
                    }
                    final int gravity = -gameScreen.world.gravity.z;
                    boolean foundArc = solveLaunchVelocity(this.aimPoint, gameScreen.throwOrigin, gravity, this.launchVelocity);
                    if (!foundArc) {
                        // When no 45-degree arc reaches the point, a fixed fallback velocity is
                        // used instead.
                        this.launchVelocity.set(32768, 32768, 32768);
                    }
                    this.createDart(kind);
                    this.throwDart(gameScreen.throwOrigin, this.launchVelocity);
                    return;
                }
            }
        }
        else {
            if (this.state == 3) {
                // State 3 builds the selection carousel, with one entry for each kind whose count
                // is non-zero, in kind order. Scene sprites with flag 8 and all existing darts are
                // hidden, and state 4 shows them again.
                gameScreen.dartCarousel = new Carousel(gameScreen.stage, gameScreen.viewCamera, false);
                gameScreen.dartCarousel.title = "Dart ni tanlang.";
                if (this.playerIndex == 0) {
                    gameScreen.dartCarousel.titleBackground = 16711680;
                }
                else {
                    gameScreen.dartCarousel.titleBackground = 4145151;
                }
                gameScreen.dartCarousel.setSpinning(true);
                gameScreen.dartCarousel.setView(VecMath.milliToFixed(100), VecMath.milliToFixed(2500), VecMath.milliToFixed(900));
                // indexMap turns carousel positions into kinds. onKeyPressed rebuilds it the same
                // way, so the counts must not change while the carousel is open.
                final int[] indexMap = new int[7];
                int mapCount = 0;
                for (int i = 0; i < 7; ++i) {
                    if (this.dartCounts[i] != 0) {
                        indexMap[mapCount++] = i;
                    }
                }
                for (int i = 0; i < this.scene.sceneManager.nodeCount; ++i) {
                    final SceneObject node = this.scene.sceneManager.getNode(i);
                    if (node.hasFlag(8)) {
                        ((SpriteObject)node).setVisible(false);
                    }
                }
                for (int i = 0; i < Dart.darts.size(); ++i) {
                    final Dart dart = (Dart)Dart.darts.elementAt(i);
                    if (dart.sprite != null) {
                        dart.sprite.setVisible(false);
                    }
                }
                gameScreen.dartCarousel.setItemCount(mapCount);
                for (int i = 0; i < mapCount; ++i) {
                    final SceneNode itemNode = gameScreen.dartCarousel.items[i];
                    final ItemSprite obj = new ItemSprite(this.scene);
                    itemNode.addChild(obj);
                    Dart.configureModel(obj, itemNode, indexMap[i], this.playerIndex, true);
                    // The first entry is labelled without a count; later entries read "name x
                    // count".
                    if (i == 0) {
                        gameScreen.dartCarousel.labels[i] = Dart.NAMES[indexMap[i]];
                    }
                    else {
                        gameScreen.dartCarousel.labels[i] = new StringBuffer().append(Dart.NAMES[indexMap[i]]).append(" x ").append(this.dartCounts[indexMap[i]]).toString();
                    }
                    gameScreen.dartCarousel.subLabels[i] = Dart.DESCRIPTIONS[indexMap[i]];
                    // Every carousel model gets the same 140-degree tilt about X.
                    VecMath.setRotationX(gameScreen.dartCarousel.rotation, VecMath.degreesToRadians(VecMath.intToFixed(140)));
                    itemNode.getChild(0).setRotation(gameScreen.dartCarousel.rotation);
                }
                gameScreen.dartCarousel.twoLineLabels = true;
                gameScreen.dartCarousel.layout();
                return;
            }
            if (this.state == 4) {
                // State 4 only tears down the carousel when one exists, because modes 1 and 3
                // reach here without one. It then spends one dart of the chosen kind, creates it
                // at the current heading and moves on to aiming.
                if (gameScreen.dartCarousel != null) {
                    for (int i = 0; i < this.scene.sceneManager.nodeCount; ++i) {
                        final SceneObject node = this.scene.sceneManager.getNode(i);
                        if (node.hasFlag(8)) {
                            ((SpriteObject)node).setVisible(true);
                        }
                    }
                    for (int i = 0; i < Dart.darts.size(); ++i) {
                        final Dart dart = (Dart)Dart.darts.elementAt(i);
                        if (dart.sprite != null) {
                            dart.sprite.setVisible(true);
                        }
                    }
                    gameScreen.dartCarousel.dispose();
                    gameScreen.dartCarousel = null;
                }
                --this.dartCounts[this.chosenDart];
                this.createDart(this.chosenDart);
                this.setAngle(this.throwAngle);
                this.nextState = 5;
                return;
            }
            if (this.state == 5) {
                // Without a camera source, state 5 stays in place for key aiming. With one, it
                // goes to the power meter when auto calculation is off. Otherwise it goes to the
                // one-time camera tutorial, if this is a matchType 0 game with the camera on and
                // not past championship level 0, or to the ready menu.
                if (LawnDarts.instance.cameraSource == null) {
                    return;
                }
                if (!LawnDarts.instance.cameraAutoCalc) {
                    this.nextState = 6;
                    return;
                }
                final MenuScreen menuScreen = LawnDarts.instance.menuScreen;
                this.nextState = ((!this.tutorialShown && gameScreen.matchType == 0 && LawnDarts.instance.cameraEnabled && (!menuScreen.championshipMode || menuScreen.championshipLevel == 0)) ? 10 : 7);
            }
            else {
                if (this.state == 6) {
                    // The meter always starts at minPower and rising.
                    this.power = minPower;
                    this.risingUp = true;
                    return;
                }
                if (this.state == 7) {
                    // State 7 shows the ready menu; its button, handled in onButton, requests the
                    // camera sample.
                    gameScreen.showMenuNow(gameScreen.readyMenu);
                    return;
                }
                if (this.state == 8) {
                    // The opponent-turn dialog is shown only to a local seat; its button returns
                    // this controller to state 0.
                    if (gameScreen.matchType != 3 && this.playerIndex == gameScreen.localPlayer) {
                        if (this.playerIndex == 0) {
                            gameScreen.opponentTurnDialog.colorHeaderFill = 4145151;
                        }
                        else {
                            gameScreen.opponentTurnDialog.colorHeaderFill = 16711680;
                        }
                        gameScreen.showMenu(gameScreen.opponentTurnDialog);
                    }
                }
                else if (this.state == 9) {
                    // State 9 starts closing the open dialog, or goes idle straight away when no
                    // dialog is open.
                    if (gameScreen.matchType != 3 && this.playerIndex == gameScreen.localPlayer) {
                        if (gameScreen.activeDialog != null) {
                            gameScreen.activeDialog.startClosing();
                        }
                        else {
                            this.nextState = 0;
                        }
                    }
                }
                else if (this.state == 10) {
                    // tutorialShown keeps state 10 from being chosen again for this controller,
                    // and the timers restart from zero. Image load failures are ignored, leaving
                    // the fields as they were.
                    this.tutorialShown = true;
                    try {
                        this.cameraImage = Image.createImage("/bg/camera_toss_1.png");
                        if (LawnDarts.instance.useFlash) {
                            this.flashImage = Image.createImage("/bg/camera_toss_flash.png");
                        }
                    }
                    catch (IOException ex) {}
                    this.flashEnabled = false;
                    this.cameraTime = 0;
                    this.tutorialStep = 0;
                }
            }
        }
    }

    /**
     * Creates, resets and registers a new dart of the given kind for this seat. For the computer
     * opponent, restSteps is set to zero.
     */
    private void createDart(int kind) {
        this.activeDart = new Dart(this.scene);
        this.activeDart.setThrow(this, kind);
        this.activeDart.reset();
        this.scene.sceneManager.addChild(this.activeDart);
        if (LawnDarts.instance.gameScreen.matchType == 0 && LawnDarts.instance.gameScreen.localPlayer != this.playerIndex) {
            this.activeDart.restSteps = 0;
        }
    }

    /**
     * Launches activeDart, which must already exist. A local seat in a networked match first sends
     * packet 25, carrying the kind byte and the six ints that update reads back in state 2 on the
     * peer, and a write failure aborts the match. The game screen then moves to its state 5 and
     * this controller goes idle.
     */
    private void throwDart(Vec3 position, Vec3 velocity) {
        final GameScreen gameScreen = LawnDarts.instance.gameScreen;
        if ((gameScreen.matchType & 0x5) == 0x5 && gameScreen.localPlayer == this.playerIndex) {
            gameScreen.netSession.beginPacket(25);
            try {
                gameScreen.netSession.writer.writeByte(this.activeDart.kind);
                gameScreen.netSession.writer.writeInt(position.x);
                gameScreen.netSession.writer.writeInt(position.y);
                gameScreen.netSession.writer.writeInt(position.z);
                gameScreen.netSession.writer.writeInt(velocity.x);
                gameScreen.netSession.writer.writeInt(velocity.y);
                gameScreen.netSession.writer.writeInt(velocity.z);
            }
            catch (IOException ex) {
                gameScreen.abortMatch();
            }
            gameScreen.netSession.sendPacket();
        }
        this.activeDart.setPosition(position);
        this.activeDart.setVelocity(velocity);
        this.activeDart.launch();
        gameScreen.nextState = 5;
        this.nextState = 0;
    }

    /**
     * In state 3 every key goes to the carousel. State 10 handles FIRE for the tutorial and then
     * falls through to the general handling like any other state. There, FIRE moves from 5 to the
     * meter, from 6 to the camera flow or a direct throw, and otherwise fires an attached dart
     * along its beam; arrow keys set their held bit and restart the hold timer.
     */
    public final void onKeyPressed(int keyCode) {
        final GameScreen gameScreen = LawnDarts.instance.gameScreen;
        if (this.state == 3) {
            if (keyCode == Canvas.FIRE) {
                final int[] indexMap = new int[7];
                int mapCount = 0;
                for (int i = 0; i < 7; ++i) {
                    if (this.dartCounts[i] != 0) {
                        indexMap[mapCount++] = i;
                    }
                }
                // currentIndex is looked up in a freshly rebuilt map, which has the same order
                // state 3 used.
                this.chosenDart = indexMap[gameScreen.dartCarousel.currentIndex];
                this.nextState = 4;
                return;
            }
            if (keyCode == Canvas.RIGHT) {
                gameScreen.dartCarousel.spin(-1);
            }
            else if (keyCode == Canvas.LEFT) {
                gameScreen.dartCarousel.spin(1);
            }
            return;
        }
        else if (this.state == 10) {
            if (keyCode == Canvas.FIRE) {
                if (this.tutorialStep == 0) {
                    // FIRE is ignored until the animation passes 6000 ms, after its last frame
                    // change at 5666 ms.
                    if (this.cameraTime > 6000) {
                        try {
                            this.cameraImage = Image.createImage("/bg/camera_tutorial.png");
                        }
                        catch (IOException ex) {}
                        this.flashEnabled = false;
                        this.tutorialStep = 1;
                    }
                }
                else if (this.tutorialStep == 1) {
                    // The second FIRE drops both tutorial images and moves on to the ready menu.
                    this.cameraImage = null;
                    this.flashImage = null;
                    this.nextState = 7;
                }
            }
        }
        if (keyCode == Canvas.FIRE) {
            if (this.state == 5) {
                this.nextState = 6;
            }
            else if (this.state == 6) {
                // With a camera, the meter only leads to the tutorial or the ready menu. This
                // check ignores match type and championship level, unlike the one on entering
                // state 5.
                if (LawnDarts.instance.cameraSource != null) {
                    this.nextState = ((!this.tutorialShown && LawnDarts.instance.cameraEnabled) ? 10 : 7);
                    return;
                }
                // Without a camera, the meter value becomes the forward and upward speed, turned
                // to the heading, and the dart launches at once.
                final Vec3 velocity = gameScreen.tmpOffset;
                velocity.set(0, this.power, this.power);
                VecMath.transformByMatrix(velocity, this.aimDirection);
                this.throwDart(this.activeDart.position, velocity);
            }
            else if (this.activeDart != null && this.activeDart.attached) {
                this.activeDart.fireAlongBeam();
            }
        }
        else if (keyCode == Canvas.RIGHT) {
            this.inputFlags |= 2;
            this.holdTicks = 0;
        }
        else if (keyCode == Canvas.LEFT) {
            this.inputFlags |= 1;
            this.holdTicks = 0;
        }
        else if (keyCode == Canvas.UP) {
            this.inputFlags |= 4;
            this.holdTicks = 0;
        }
        else if (keyCode == Canvas.DOWN) {
            this.inputFlags |= 8;
            this.holdTicks = 0;
        }
    }

    /**
     * Clears only the released key's bit, so any other held key keeps acting.
     */
    public final void onKeyReleased(int keyCode) {
        if (keyCode == Canvas.RIGHT) {
            this.inputFlags &= 0xFFFFFFFD;
        }
        else if (keyCode == Canvas.LEFT) {
            this.inputFlags &= 0xFFFFFFFE;
        }
        else if (keyCode == Canvas.UP) {
            this.inputFlags &= 0xFFFFFFFB;
        }
        else if (keyCode == Canvas.DOWN) {
            this.inputFlags &= 0xFFFFFFF7;
        }
    }

    /**
     * Routes buttons from the dialogs this controller opens. The ready menu clears any earlier
     * result, makes the game screen the sample callback and requests a new sample. In the retry
     * dialog, choice 0 asks again, choice 1 throws once without a reading, and any other choice
     * also turns off future prompts.
     */
    public final void onButton(Menu sourceMenu) {
        final GameScreen gameScreen = LawnDarts.instance.gameScreen;
        if (sourceMenu == gameScreen.yourTurnDialog) {
            if (gameScreen.gameMode == 1 || gameScreen.gameMode == 3) {
                this.chosenDart = Dart.KIND_DART;
                this.nextState = 4;
            }
            else {
                this.nextState = 2;
            }
        }
        else if (sourceMenu == gameScreen.opponentTurnDialog) {
            this.nextState = 0;
        }
        else if (sourceMenu == gameScreen.readyMenu) {
            this.cameraResultReady = false;
            if (LawnDarts.instance.cameraSource != null) {
                LawnDarts.instance.cameraSource.callback = gameScreen;
                LawnDarts.instance.cameraSource.requestSample();
            }
        }
        else if (sourceMenu == gameScreen.retryDialog) {
            if (gameScreen.dialogChoice == 0) {
                gameScreen.showMenuNow(gameScreen.readyMenu);
            }
            else {
                if (gameScreen.dialogChoice != 1) {
                    this.skipUnreliablePrompt = true;
                }
                this.throwFromCameraSample();
            }
        }
    }

    /**
     * Rebuilds aimDirection from a fixed offset minus the heading converted to radians. When a
     * dart exists, it is placed again at the throw origin facing the new heading, and
     * simulationMode becomes 1 unless it is already 2.
     */
    public final void setAngle(int degrees) {
        final GameScreen gameScreen = LawnDarts.instance.gameScreen;
        this.throwAngle = degrees;
        VecMath.setRotationZ(this.aimDirection, 411774 - VecMath.degreesToRadians(this.throwAngle));
        if (this.activeDart != null) {
            gameScreen.placeDart(this.activeDart, gameScreen.throwOrigin, this.aimDirection);
            if (gameScreen.simulationMode != 2) {
                gameScreen.simulationMode = 1;
            }
        }
    }

    /**
     * Loads models by lowercase key, records the display name and hides the body until
     * setAvatarVisible shows it.
     */
    public final void setAvatar(String playerName) {
        applyAvatarModel(playerName, this.avatarModel, this.headModel, this.headCameraPosition);
        if (playerName.equals("merv")) {
            this.avatarName = "Merv";
        }
        else if (playerName.equals("elco")) {
            this.avatarName = "Elco";
        }
        else if (playerName.equals("sally")) {
            this.avatarName = "Sally";
        }
        else if (playerName.equals("rick")) {
            this.avatarName = "Rick";
        }
        this.setAvatarVisible(false);
    }

    /**
     * Any of the three targets may be null and is then skipped. An unknown name loads nothing and
     * leaves offset unchanged, but the scopes are still set: 1 for the body and 2 for the head.
     */
    public static void applyAvatarModel(String avatarName, ItemSprite bodyModel, ItemSprite headModel, Vec3 offset) {
        if (avatarName.equals("merv")) {
            if (bodyModel != null) {
                bodyModel.loadModel("/models/avatars/merv");
                bodyModel.setTexture("/textures/textures2");
            }
            if (headModel != null) {
                headModel.loadModel("/models/avatars/mervHead");
                headModel.setTexture("/textures/textures2");
            }
            if (offset != null) {
                offset.set(mervOffset);
            }
        }
        else if (avatarName.equals("elco")) {
            if (bodyModel != null) {
                bodyModel.loadModel("/models/avatars/elco");
                bodyModel.setTexture("/textures/textures2");
            }
            if (headModel != null) {
                headModel.loadModel("/models/avatars/elcoHead");
                headModel.setTexture("/textures/textures2");
            }
            if (offset != null) {
                offset.set(elcoOffset);
            }
        }
        else if (avatarName.equals("sally")) {
            if (bodyModel != null) {
                bodyModel.loadModel("/models/avatars/sally");
                bodyModel.setTexture("/textures/textures2");
            }
            if (headModel != null) {
                headModel.loadModel("/models/avatars/sallyHead");
                headModel.setTexture("/textures/textures2");
            }
            if (offset != null) {
                offset.set(sallyOffset);
            }
        }
        else if (avatarName.equals("rick")) {
            if (bodyModel != null) {
                bodyModel.loadModel("/models/avatars/rick");
                bodyModel.setTexture("/textures/textures2");
            }
            if (headModel != null) {
                headModel.loadModel("/models/avatars/rickHead");
                headModel.setTexture("/textures/textures2");
            }
            if (offset != null) {
                offset.set(rickOffset);
            }
        }
        if (bodyModel != null) {
            bodyModel.setScope(1);
        }
        if (headModel != null) {
            headModel.setScope(2);
        }
    }

    /**
     * Preloads the same meshes and shared texture that applyAvatarModel uses; includeHead adds the
     * head mesh. An unknown name loads nothing, and an IOException from the cache propagates to
     * the caller.
     */
    public static void loadAvatar(AssetCache assets, String avatarName, boolean includeHead) throws IOException {
        if (avatarName.equals("merv")) {
            assets.loadMesh("/models/avatars/merv");
            if (includeHead) {
                assets.loadMesh("/models/avatars/mervHead");
            }
            assets.loadTexture("/textures/textures2");
        }
        else if (avatarName.equals("elco")) {
            assets.loadMesh("/models/avatars/elco");
            if (includeHead) {
                assets.loadMesh("/models/avatars/elcoHead");
            }
            assets.loadTexture("/textures/textures2");
        }
        else if (avatarName.equals("sally")) {
            assets.loadMesh("/models/avatars/sally");
            if (includeHead) {
                assets.loadMesh("/models/avatars/sallyHead");
            }
            assets.loadTexture("/textures/textures2");
        }
        else if (avatarName.equals("rick")) {
            assets.loadMesh("/models/avatars/rick");
            if (includeHead) {
                assets.loadMesh("/models/avatars/rickHead");
            }
            assets.loadTexture("/textures/textures2");
        }
    }

    /**
     * Chooses the computer's dart kind and aim point. A scan over all darts records three things:
     * whether this player has thrown any, whether an opponent's fire-kind dart lies within
     * nearRange of the target, and whether one of this player's does. The last opponent dart found
     * gives the alternate aim x and y. Rules keyed on throwIndex 0 to 5 and the score lead pick a
     * kind whose count is above zero, defaulting to the plain dart. The target point gets a random
     * spread.
     */
    private int chooseDart(int throwIndex, int myScore, int theirScore, int nearRange, int accuracyRange, int tacticalMode, Vec3 currentBullseye, Vec3 targetPoint) {
        int dart = Dart.KIND_DART;
        int differential = myScore - theirScore;
        boolean noOwnDart = true;
        boolean aimAtOpponentDart = false;
        boolean hasOpponentDartNearBullseye = false;
        int eliminationX = currentBullseye.x;
        int eliminationY = currentBullseye.y;
        int ownDartNearBullseye = 0;
        final GameScreen gameScreen = LawnDarts.instance.gameScreen;
        for (int i = 0; i < Dart.darts.size(); ++i) {
            final Dart plasticDart = (Dart)Dart.darts.elementAt(i);
            if (plasticDart.thrower == this) {
                noOwnDart = false;
            }
            if (plasticDart.kind == Dart.KIND_FIRE && plasticDart.thrower != this && gameScreen.distanceToTarget(plasticDart) < nearRange) {
                hasOpponentDartNearBullseye = true;
                eliminationX = plasticDart.position.x;
                eliminationY = plasticDart.position.y;
            }
            if (plasticDart.kind == Dart.KIND_FIRE && plasticDart.thrower == this && gameScreen.distanceToTarget(plasticDart) < nearRange) {
                ownDartNearBullseye = 1;
            }
        }
        // Throws 0 and 1: a trailing computer uses a laser when it has one, and otherwise the
        // plain dart.
        if (throwIndex == 0 || throwIndex == 1) {
            if (differential < 0) {
                if (differential < 0) {
                    if (this.dartCounts[Dart.KIND_LASER] > 0) {
                        dart = Dart.KIND_LASER;
                    }
                }
            }
            else {
                dart = Dart.KIND_DART;
            }
        }
        else if (throwIndex == 2 || throwIndex == 3) {
            // Throws 2 and 3: a lead of two or more favours the splitter. Within one point,
            // tactical mode may bomb an opponent's fire dart, then falls back to splitter or
            // laser. Trailing by two or more mirrors that bomb tactic, then tries fire, splitter,
            // then bomb.
            if (differential > 1) {
                if (this.dartCounts[Dart.KIND_SPLITTER] > 0) {
                    dart = Dart.KIND_SPLITTER;
                }
            }
            else if (differential <= 1 && differential >= -1) {
                if (tacticalMode == 1 && hasOpponentDartNearBullseye == true && this.dartCounts[Dart.KIND_BOMB] > 0) {
                    dart = Dart.KIND_BOMB;
                    aimAtOpponentDart = true;
                }
                else if (this.dartCounts[Dart.KIND_SPLITTER] > 0) {
                    dart = Dart.KIND_SPLITTER;
                }
                else if (this.dartCounts[Dart.KIND_LASER] > 0) {
                    dart = Dart.KIND_LASER;
                }
            }
            else if (differential < -1) {
                if (tacticalMode == 1 && hasOpponentDartNearBullseye == true && this.dartCounts[Dart.KIND_BOMB] > 0) {
                    dart = Dart.KIND_BOMB;
                    aimAtOpponentDart = true;
                }
                else if (this.dartCounts[Dart.KIND_FIRE] > 0) {
                    dart = Dart.KIND_FIRE;
                }
                else if (this.dartCounts[Dart.KIND_SPLITTER] > 0) {
                    dart = Dart.KIND_SPLITTER;
                }
                else if (this.dartCounts[Dart.KIND_BOMB] > 0) {
                    dart = Dart.KIND_BOMB;
                }
            }
        }
        else if (throwIndex == 4) {
            // Throw 4: with a lead, magnet, then laser, then splitter. Level or trailing by one or
            // two in tactical mode, a magnet guards its own fire dart, or a plain dart answers the
            // opponent's. Trailing by three or more tries the nuke first.
            if (differential >= 1) {
                if (this.dartCounts[Dart.KIND_MAGNET] > 0) {
                    dart = Dart.KIND_MAGNET;
                }
                else if (this.dartCounts[Dart.KIND_LASER] > 0) {
                    dart = Dart.KIND_LASER;
                }
                else if (this.dartCounts[Dart.KIND_SPLITTER] > 0) {
                    dart = Dart.KIND_SPLITTER;
                }
            }
            else if (differential == 0) {
                if (tacticalMode == 1 && ownDartNearBullseye == 1 && this.dartCounts[Dart.KIND_MAGNET] > 0) {
                    dart = Dart.KIND_MAGNET;
                }
                else if (tacticalMode == 1 && hasOpponentDartNearBullseye == true) {
                    dart = Dart.KIND_DART;
                }
                else if (tacticalMode == 1 && this.dartCounts[Dart.KIND_FIRE] > 0) {
                    dart = Dart.KIND_FIRE;
                }
                else if (tacticalMode == 1 && noOwnDart == false && this.dartCounts[Dart.KIND_MAGNET] > 0) {
                    dart = Dart.KIND_MAGNET;
                }
                else if (this.dartCounts[Dart.KIND_LASER] > 0) {
                    dart = Dart.KIND_LASER;
                }
                else if (this.dartCounts[Dart.KIND_SPLITTER] > 0) {
                    dart = Dart.KIND_SPLITTER;
                }
            }
            else if (differential <= -1 && differential >= -2) {
                if (tacticalMode == 1 && ownDartNearBullseye == 1 && this.dartCounts[Dart.KIND_MAGNET] > 0) {
                    dart = Dart.KIND_MAGNET;
                }
                else if (tacticalMode == 1 && hasOpponentDartNearBullseye == true) {
                    dart = Dart.KIND_DART;
                }
                else if (this.dartCounts[Dart.KIND_FIRE] > 0) {
                    dart = Dart.KIND_FIRE;
                }
                else if (this.dartCounts[Dart.KIND_BOMB] > 0) {
                    dart = Dart.KIND_BOMB;
                }
                else if (tacticalMode == 1 && noOwnDart == false && this.dartCounts[Dart.KIND_MAGNET] > 0) {
                    dart = Dart.KIND_MAGNET;
                }
                else if (this.dartCounts[Dart.KIND_SPLITTER] > 0) {
                    dart = Dart.KIND_SPLITTER;
                }
            }
            else if (differential <= -3) {
                if (this.dartCounts[Dart.KIND_NUKE] > 0) {
                    dart = Dart.KIND_NUKE;
                }
                else if (this.dartCounts[Dart.KIND_FIRE] > 0) {
                    dart = Dart.KIND_FIRE;
                }
                else if (this.dartCounts[Dart.KIND_BOMB] > 0) {
                    dart = Dart.KIND_BOMB;
                }
            }
        }
        else if (throwIndex == 5) {
            // Throw 5: even or ahead mixes tactical magnet or plain dart with splitter, magnet and
            // laser. Trailing by one or two adds bombs. Trailing by three or more tries nuke, then
            // bomb, then fire. Any other throwIndex keeps the plain dart.
            if (differential >= 0) {
                if (tacticalMode == 1 && ownDartNearBullseye == 1 && this.dartCounts[Dart.KIND_MAGNET] > 0) {
                    dart = Dart.KIND_MAGNET;
                }
                else if (tacticalMode == 1 && hasOpponentDartNearBullseye == true) {
                    dart = Dart.KIND_DART;
                }
                else if (this.dartCounts[Dart.KIND_SPLITTER] > 0) {
                    dart = Dart.KIND_SPLITTER;
                }
                else if (noOwnDart == false && this.dartCounts[Dart.KIND_MAGNET] > 0) {
                    dart = Dart.KIND_MAGNET;
                }
                else if (this.dartCounts[Dart.KIND_LASER] > 0) {
                    dart = Dart.KIND_LASER;
                }
            }
            else if (differential <= -1 && differential >= -2) {
                if (tacticalMode == 1 && ownDartNearBullseye == 1 && this.dartCounts[Dart.KIND_MAGNET] > 0) {
                    dart = Dart.KIND_MAGNET;
                }
                else if (tacticalMode == 1 && hasOpponentDartNearBullseye == true && this.dartCounts[Dart.KIND_BOMB] > 0) {
                    dart = Dart.KIND_BOMB;
                }
                else if (this.dartCounts[Dart.KIND_SPLITTER] > 0) {
                    dart = Dart.KIND_SPLITTER;
                }
                else if (noOwnDart == false && this.dartCounts[Dart.KIND_MAGNET] > 0) {
                    dart = Dart.KIND_MAGNET;
                }
                else if (this.dartCounts[Dart.KIND_BOMB] > 0) {
                    dart = Dart.KIND_BOMB;
                }
            }
            else if (differential <= -3) {
                if (this.dartCounts[Dart.KIND_NUKE] > 0) {
                    dart = Dart.KIND_NUKE;
                }
                else if (this.dartCounts[Dart.KIND_BOMB] > 0) {
                    dart = Dart.KIND_BOMB;
                }
                else if (this.dartCounts[Dart.KIND_FIRE] > 0) {
                    dart = Dart.KIND_FIRE;
                }
            }
        }
        final int jitter = gameScreen.random.nextInt() % randomRange;
        // A laser choice is thrown as a plain dart with half the spread radius.
        if (dart == Dart.KIND_LASER) {
            accuracyRange >>= 1;
            dart = Dart.KIND_DART;
        }
        // The spread radius is accuracyRange times a tangent of the scaled jitter, so jitter 0
        // gives no offset. randomAngle lies strictly between 0 and twice 205887, and cos and sin
        // split the radius into x and y offsets.
        final int offsetMagnitude = VecMath.fixedMul(accuracyRange, VecMath.fixedTanApprox(VecMath.fixedMul(205887, jitter)));
        final int randomAngle = gameScreen.random.nextInt() % 205887 + 205887;
        int spreadX = VecMath.fixedMul(offsetMagnitude, VecMath.fixedCos(randomAngle));
        int spreadY = VecMath.fixedMul(offsetMagnitude, VecMath.fixedSin(randomAngle));
        // A bomb aimed at an opponent's fire dart centres on that dart's x and y, and every other
        // throw centres on the target. z is always the target's height.
        if (aimAtOpponentDart == true) {
            targetPoint.x = spreadX + eliminationX;
            targetPoint.y = spreadY + eliminationY;
        }
        else {
            targetPoint.x = spreadX + currentBullseye.x;
            targetPoint.y = spreadY + currentBullseye.y;
        }
        targetPoint.z = currentBullseye.z;
        return dart;
    }

    // 16.16 fixed-point launch velocity for a 45-degree arc; false when the target cannot be reached
    private static boolean solveLaunchVelocity(Vec3 target, Vec3 start, int gravity, Vec3 velocity) {
        // With horizontal distance d and rise dz, a 45-degree launch needs v squared equal to g d
        // squared over (d - dz). Each horizontal component is cos45 times its offset times sqrt(g
        // / (d - dz)), and the vertical one is cos45 times d times the same root. Example in real
        // units: dx 4, dy 0, dz 0 and g 8 give b 4, and horizontal 0.707 × 4 × 1.414 = 4 with
        // vertical 4. The flight then lasts one second and covers 4.
        final int dx = target.x - start.x;
        final int dy = target.y - start.y;
        final int dz = target.z - start.z;
        final int cos45 = VecMath.fixedDiv(92682, 131072);
        final int horizontalDistance = VecMath.fixedSqrt(VecMath.fixedMul(dx, dx) + VecMath.fixedMul(dy, dy));
        final int b = horizontalDistance - dz;
        // A negative b means the target lies above the 45-degree line from the start, which that
        // angle cannot reach.
        if (b < 0) {
            return false;
        }
        // Callers pass the negated world gravity z, so a non-negative value means gravity points
        // down or is zero.
        if (gravity < 0) {
            return false;
        }
        // Shifting the numerator left by 32 before dividing by a 16.16 root, then right by 16,
        // keeps the quotient in 16.16. Long intermediates stop the products from overflowing.
        velocity.x = (int) (((long) (int) ((long) (int) ((long) cos45 * dx >> 16) * gravity >> 16) << 32)
                / VecMath.fixedSqrt((int) ((long) gravity * b >> 16)) >> 16);
        velocity.y = (int) (((long) (int) ((long) (int) ((long) cos45 * dy >> 16) * gravity >> 16) << 32)
                / VecMath.fixedSqrt((int) ((long) gravity * b >> 16)) >> 16);
        velocity.z = (int) ((long) cos45 * VecMath.fixedSqrt((int) (((long) (int) ((long) ((int) ((long) dx * dx >> 16)
                + (int) ((long) dy * dy >> 16)) * gravity >> 16) << 32) / b >> 16)) >> 16);
        return true;
    }
}
