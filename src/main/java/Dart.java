/*
 * Models a thrown dart of one of eight kinds as a physics entity whose behaviour branches on kind
 * at each lifecycle step. Every constructed dart joins the static darts vector and leaves it in
 * dispose, and the area effects (bomb, nuke, fire, magnet) scan that shared list. A dart is
 * normally set up with setThrow, then reset to be held, launch to fly, onImpact when it sticks,
 * and resolveHit to score and apply its effect. onCooldownExpired runs timed follow-ups: the
 * splitter's split, the laser's hover-then-fire and the magnet's pull. In matches where matchType
 * has both bits of mask 5 set, the laser's firing direction is exchanged over the network.
 */
import java.io.IOException;
import java.util.Vector;

public final class Dart extends HopEntity {

    /**
     * Indexed by the KIND_ constants; each array has eight entries, one per kind, in the same
     * order.
     */
    public static final String[] NAMES = {"Oddiy", "Uchtalik", "Magnit", "Lazer", "Bomba", "Supper", "Olov", "Toj"};
    public static final String[] DESCRIPTIONS = {"o'q", "uchta imkon", "Hammasini tortadi", "Lazerli meshin", "Portlatadi.", "Hammasini yo'qotadi.", "Olov bilan yondiradi.", "Toj"};

    /**
     * Effect sizes, all given in milli units through VecMath.milliToFixed so they match the
     * fixed-point positions they are compared with.
     */
    public static final int BLAST_RADIUS = VecMath.milliToFixed(300);
    public static final int NUKE_RADIUS = VecMath.milliToFixed(300);
    public static final int BOND_RANGE = VecMath.milliToFixed(250);
    public static final int BOND_LENGTH = VecMath.milliToFixed(50);
    public static final int MAG_RADIUS = VecMath.milliToFixed(150);
    public static final int JITTER = VecMath.milliToFixed(150);
    public static final int FIRE_RANGE = VecMath.milliToFixed(250);
    public static final int FIRE_OFFSET = VecMath.milliToFixed(80);

    public static final int STATE_HELD = 0;
    public static final int STATE_FLYING = 1;
    public static final int STATE_STUCK = 2;
    public static final int STATE_MAGNET = 3;
    public static final int STATE_DONE = 4;

    public final static int KIND_DART = 0;
    public final static int KIND_SPLITTER = 1;
    public final static int KIND_MAGNET = 2;
    public final static int KIND_LASER = 3;
    public final static int KIND_BOMB = 4;
    public final static int KIND_NUKE = 5;
    public final static int KIND_FIRE = 6;
    public final static int KIND_CROWN = 7;

    public ItemSprite itemSprite;
    public Vec3 location;
    public int stage;
    public int kind;
    public ThrowController thrower;
    public boolean playSound;
    public int bounces;
    public int points;
    public boolean attached;
    public TargetPlaneNode plane;
    public Vec3 beamDirection;
    public Contact contact;
    public SpriteObject sprite;

    /**
     * Shared by every dart: reset applies this same instance, so changing it changes the held pose
     * of all darts.
     */
    public static Matrix3 heldRotation;

    /**
     * Registry of all live darts; the area effects remove entries while iterating, so their loops
     * step the index back after each dispose.
     */
    public static Vector darts;
    public static int renderLayer;

    static {
        heldRotation = new Matrix3();
        darts = new Vector();
        renderLayer = 1;
    }

    public Dart(AssetCache assets) {
        super(assets);
        
        this.location = new Vec3();
        // A fresh dart starts as flying; reset must be called to hold it before a throw.
        this.stage = STATE_FLYING;
        this.kind = KIND_DART;
        this.thrower = null;
        this.playSound = true;
        this.bounces = 0;
        this.attached = false;
        this.plane = null;
        this.beamDirection = new Vec3();
        this.contact = new Contact();
        this.sprite = null;
        
        // The mass and gravity scale set here are the same values launch sets again, while reset
        // sets the gravity scale to 0.
        drag = VecMath.milliToFixed(70);
        mass = 65536;
        setGravityScale(65536);
        restitution = 0;
        collisionMode = 2;
        // The collision box has no width or height and runs from -40 to 40 milli along local z,
        // the length of the dart.
        setBounds(new BoundingBox(0, 0, VecMath.milliToFixed(-40), 0, 0, VecMath.milliToFixed(40)));
        itemSprite = new ItemSprite(scene);
        itemSprite.setLayer(renderLayer);
        addChild(itemSprite);
        dart = this;
        setScope(1);
        castsShadow = true;
        darts.addElement(this);
    }

    public final void dispose() {
        darts.removeElement(this);
        super.dispose();
    }

    /**
     * Loads every mesh, texture, sprite pool and sound that configureModel, launch and resolveHit
     * later refer to by path, so it must run before darts are configured or resolved.
     */
    public static void preloadAssets(AssetCache assets, Playfield sounds)
        throws Exception
    {
        assets.loadSecondaryTexture("/textures/textures1");
        assets.loadSecondaryTexture("/textures/textures2");
        assets.loadSecondaryMesh("/models/dart");
        assets.loadSecondaryMesh("/models/splitterDart");
        assets.loadSecondaryMesh("/models/magnetDart");
        assets.loadSecondaryMesh("/models/laserDart");
        assets.loadSecondaryMesh("/models/bombDart");
        assets.loadSecondaryMesh("/models/nucleDart");
        assets.loadSecondaryTexture("/textures/textures1");
        assets.loadSecondaryMesh("/models/crownDart");
        assets.loadSecondarySprite("/sprites/redDart", 64, 64, 256, 256, 10, 1, true, "/textures/textures1");
        assets.loadSecondarySprite("/sprites/blueDart", 64, 64, 256, 256, 10, 1, true, "/textures/textures2");
        assets.prepareSpritePool("/sprites/fire", 32, 64, 256, 256, 8, 8, true, "/textures/textures1", 1);
        assets.prepareSpritePool("/sprites/puff", 64, 64, 256, 256, 0, 4, true, "/textures/textures2", 1);
        assets.prepareSpritePool("/sprites/explode", 64, 64, 256, 256, 0, 4, true, "/textures/textures1", 1);
        assets.prepareSpritePool("/sprites/nukexplode", 64, 64, 256, 256, 12, 4, true, "/textures/textures1", 1);
        assets.prepareSpritePool("/sprites/magfield", 128, 32, 256, 256, 4, 4, true, "/textures/textures2", 1);
        sounds.loadSound("/sounds/dartHit", "/sounds/dartHit.wav", "audio/x-wav");
        sounds.loadSound("/sounds/boom", "/sounds/boom.wav", "audio/x-wav");
        sounds.loadSound("/sounds/nuke", "/sounds/nuke.wav", "audio/x-wav");
        sounds.loadSound("/sounds/fire", "/sounds/fire.wav", "audio/x-wav");
        sounds.loadSound("/sounds/mag", "/sounds/mag.wav", "audio/x-wav");
    }

    public static void configureModel(ItemSprite nodeSprite, SceneNode node, int variant, int playerIndex, boolean withFlame) {
        // Player 0 uses textures1 and every other player index uses textures2; this is the only
        // distinction between the two sides' models.
        String tex = (playerIndex == 0) ? "/textures/textures1" : "/textures/textures2";
        
        switch (variant) {
            case KIND_DART:
                nodeSprite.loadModel("/models/dart");
                nodeSprite.setTexture(tex);
                break;
            case KIND_SPLITTER:
                nodeSprite.loadModel("/models/splitterDart");
                nodeSprite.setTexture(tex);
                break;
            case KIND_MAGNET:
                nodeSprite.loadModel("/models/magnetDart");
                nodeSprite.setTexture(tex);
                break;
            case KIND_LASER:
                nodeSprite.loadModel("/models/laserDart");
                nodeSprite.setTexture(tex);
                break;
            case KIND_BOMB:
                nodeSprite.loadModel("/models/bombDart");
                nodeSprite.setTexture(tex);
                break;
            case KIND_NUKE:
                nodeSprite.loadModel("/models/nucleDart");
                // The nuke model takes two textures: textures1 always, plus the player's own
                // texture.
                String[] textures = { "/textures/textures1", tex };
                nodeSprite.setTextures(textures);
                break;
            case KIND_FIRE:
                nodeSprite.loadModel("/models/dart");
                nodeSprite.setTexture(tex);
                
                // This flame is kept (disposeWhenDone false) because it is meant to stay on a
                // displayed model; setThrow passes false, and launch adds its own disposable flame
                // instead.
                if(withFlame) {
                    SpriteObject fire = new SpriteObject(node.scene);
                    fire.load(VecMath.milliToFixed(100), VecMath.milliToFixed(200), "/sprites/fire");
                    fire.setAlphaTest();
                    fire.disposeWhenDone = false;
                    fire.frameDuration = 100;
                    fire.setScope(1);
                    fire.setPositionFixed(0, 0, FIRE_OFFSET);
                    node.addChild(fire);
                }
                break;
            // The crown gets no texture call, so it looks the same for both players.
            case KIND_CROWN:
                nodeSprite.loadModel("/models/crownDart");
                break;
        }
        // Runs for every variant, including one outside 0-7, which loads no model.
        nodeSprite.setScope(1);
    }

    /**
     * Must run before resolveHit, onCooldownExpired or spawnFlame, since those read
     * thrower.playerIndex and thrower starts null.
     */
    public final void setThrow(ThrowController ctrl, int kind) {
        thrower = ctrl;
        this.kind = kind;
        configureModel(itemSprite, this, this.kind, thrower.playerIndex, false);
    }

    /**
     * Runs the kind-specific follow-up once the cooldown set by launch or resolveHit expires;
     * other kinds do nothing here.
     */
    public final void onCooldownExpired() {
        
        if(kind == KIND_SPLITTER) {
            GameScreen gs = LawnDarts.instance.gameScreen;
            int n = 2;
            for(int i=0; i<n; i++) {
                // Each branch is a plain dart, so its own launch sets no cooldown and it never
                // splits again.
                Dart branch = new Dart(scene);
                branch.setThrow(thrower, KIND_DART);
                branch.setPosition(position);
                branch.setGravityScale(gravityScale);
                
                // location is reused as scratch space: the branch velocity is this dart's velocity
                // plus per-axis jitter, and because nextInt may be negative each offset lies
                // strictly between -JITTER and JITTER.
                location.set(velocity);
                location.x += gs.random.nextInt() % JITTER;
                location.y += gs.random.nextInt() % JITTER;
                location.z += gs.random.nextInt() % JITTER;
                
                branch.setVelocity(location);
                branch.launch();
                // Only the first branch plays the hit sound and carries the split puff, so one
                // split makes a single sound and puff.
                branch.playSound = i == 0;
                scene.sceneManager.addChild(branch);
                
                if(i == 0) {
                    SpriteObject puff = new SpriteObject(scene);
                    puff.load(8192, 8192, "/sprites/puff");
                    puff.setAlphaTest();
                    puff.setPositionFixed(0, 0, 4096);
                    puff.frameDuration = 80;
                    puff.disposeWhenDone = true;
                    branch.addChild(puff);
                }
            }
            
            // The parent is jittered too, so the three darts spread apart instead of two following
            // its exact path.
            location.set(velocity);
            location.x += gs.random.nextInt() % JITTER;
            location.y += gs.random.nextInt() % JITTER;
            location.z += gs.random.nextInt() % JITTER;
            setVelocity(location);
        } 
        else if(kind == KIND_LASER) {
            // The laser uses two expiries: the first freezes it and shows the beam for 3000, the
            // second fires it along the beam.
            if(!attached) {
                attach();
                cooldown = 3000; 
            } else {
                fireAlongBeam();
            }
        } 
        else if(kind == KIND_MAGNET) {
            Vec3 offset = new Vec3();
            for(int i=0; i<darts.size(); ++i) {
                Dart d = (Dart)darts.elementAt(i);
                int dist = VecMath.distance(d.position, position);
                // dist > 0 skips this dart itself and any dart at the same spot, which also keeps
                // the division by dist from being by zero; crowns are never pulled.
                if(dist < BOND_RANGE && dist > 0 && d.kind != KIND_CROWN) {
                    // Places the dart BOND_LENGTH from this one along the line between them; for
                    // example, a dart 200 milli away along +x ends up 50 milli away along +x.
                    VecMath.subtract(offset, d.position, position);
                    VecMath.divideInPlace(offset, dist);  
                    VecMath.scaleInPlace(offset, BOND_LENGTH);  
                    VecMath.addInPlace(offset, position);  
                    d.moveTo(offset);
                }
            }
            // The pull happens once; resolveHit gave the magnet a 500 cooldown and left it in
            // STATE_MAGNET awaiting this call.
            stage = STATE_DONE;
        }
    }

    /**
     * Puts the dart in the hand: no gravity, no motion and the shared held rotation.
     */
    public final void reset() {
        setGravityScale(0);
        setVelocity(VecMath.zero);
        stage = STATE_HELD;
        setRotation(heldRotation);
    }

    public final void launch() {
        setGravityScale(65536);
        mass = 65536;
        stage = STATE_FLYING;
        
        // Splitter and laser get a 600 delay before onCooldownExpired splits or hovers them; other
        // kinds set no cooldown here.
        if(kind == KIND_SPLITTER) {
            cooldown = 600;
        } 
        else if(kind == KIND_LASER) {
            cooldown = 600;
        } 
        else if(kind == KIND_FIRE) {
            // The in-flight flame for fire darts is a child that disposes itself when its
            // animation ends.
            SpriteObject fire = new SpriteObject(scene);
            fire.load(VecMath.milliToFixed(100), VecMath.milliToFixed(200), "/sprites/fire");
            fire.setAlphaTest();
            fire.disposeWhenDone = true;
            fire.frameDuration = 100;
            fire.setScope(1);
            fire.setPositionFixed(0, 0, FIRE_OFFSET);
            addChild(fire);
        }
    }

    public final void onImpact(Contact c) {
        setGravityScale(0);
        setVelocity(VecMath.zero);
        // Switching collisionMode from the 2 set at construction marks the dart as stuck, and
        // location keeps the contact point for the effects resolveHit places.
        collisionMode = 1;
        stage = STATE_STUCK;
        location.set(c.position);
    }

    /**
     * Returns the live vector, not a copy; while the laser hovers this is the beam direction,
     * otherwise the current velocity.
     */
    public final Vec3 getAimDirection() {
        if(attached) {
            return beamDirection;
        }
        return velocity;
    }

    /**
     * Returns 0 for no outcome, 1 when scoreDart reports points and 3 when a bomb or nuke removes
     * an opposing dart. If ownerIndex is not the thrower's index, the pairs swap, so 1 becomes 2
     * and 3 becomes 4. Only the swap produces 2 and 4.
     */
    public final int resolveHit(int ownerIndex) {
        GameScreen gs = LawnDarts.instance.gameScreen;
        int result = 0;
        int playerIndex = thrower.playerIndex;
        // Landed darts stop casting shadows; this applies to every kind.
        castsShadow = false;
        
        switch(kind) {
            case KIND_DART:
                // playSound is false only for the second splitter branch, so that branch scores
                // silently.
                if(playSound) {
                    SpriteObject hit = new SpriteObject(scene);
                    hit.load(8192, 8192, "/sprites/puff");
                    hit.setPositionFixed(location.x, location.y, location.z + 8192);
                    hit.setAlphaTest();
                    hit.frameDuration = 80;
                    hit.disposeWhenDone = true;
                    scene.sceneManager.addChild(hit);
                    LawnDarts.instance.playfield.playSound("/sounds/dartHit", false);
                }
                if(gs.scoreDart(this) > 0) result = 1;
                break;
                
            case KIND_MAGNET:
                LawnDarts.instance.canvas.vibrate(200);
                SpriteObject fx = new SpriteObject(scene);
                fx.load(MAG_RADIUS << 1, MAG_RADIUS >> 1, "/sprites/magfield");
                fx.setAlphaTest();
                fx.frameDuration = 80;
                fx.disposeWhenDone = true;
                addChild(fx);
                LawnDarts.instance.playfield.playSound("/sounds/mag", false);
                cooldown = 500;
                if(gs.scoreDart(this) > 0) result = 1;
                break;
                
            case KIND_LASER:
                if(gs.scoreDart(this) > 0) result = 1;
                break;
                
            case KIND_BOMB:
                SpriteObject boom = new SpriteObject(scene);
                // The blast sprite is BLAST_RADIUS << 1 across, the diameter of the removal circle
                // tested below.
                boom.load(BLAST_RADIUS << 1, BLAST_RADIUS << 1, "/sprites/explode");
                boom.setPositionFixed(location.x, location.y, location.z + 8192);
                boom.setAlphaTest();
                boom.frameDuration = 80;
                boom.disposeWhenDone = true;
                scene.sceneManager.addChild(boom);
                LawnDarts.instance.playfield.playSound("/sounds/boom", false);
                LawnDarts.instance.canvas.vibrate(200);
                
                
                for(int i=0; i < darts.size(); ++i) {
                    Dart d = (Dart)darts.elementAt(i);
                    int dartPlayer = d.thrower.playerIndex;
                    // Distance is measured from the contact point in location; darts of both
                    // players are removed, but only an opposing one sets result to 3.
                    if(VecMath.distance(d.position, location) < BLAST_RADIUS && d.kind != KIND_CROWN) {
                        if(dartPlayer != playerIndex) result = 3;
                        d.dispose();
                        // dispose removes d from darts, shifting later entries down by one, so the
                        // index is stepped back to avoid skipping one.
                        --i;
                    }
                }
                dispose();
                break;
                
            case KIND_NUKE:
                SpriteObject nuke = new SpriteObject(scene);
                nuke.load(NUKE_RADIUS, NUKE_RADIUS, "/sprites/nukexplode");
                nuke.setPositionFixed(location.x, location.y, location.z + 8192);
                nuke.setAlphaTest();
                nuke.frameDuration = 80;
                nuke.disposeWhenDone = true;
                scene.sceneManager.addChild(nuke);
                LawnDarts.instance.playfield.playSound("/sounds/nuke", false);
                LawnDarts.instance.canvas.vibrate(200);
                
                
                // Unlike the bomb there is no distance test: every non-crown dart, this nuke
                // included, is removed, and NUKE_RADIUS only sizes the sprite.
                for(int i=0; i < darts.size(); ++i) {
                    Dart d = (Dart)darts.elementAt(i);
                    int dartPlayer = d.thrower.playerIndex;
                    if(d.kind != KIND_CROWN) {
                        if(dartPlayer != playerIndex) result = 3;
                        d.dispose();
                        --i;
                    }
                }
                break;
                
            // Fire only plays its sound here, so its result stays 0; the burning is done by
            // spawnFlame.
            case KIND_FIRE:
                LawnDarts.instance.playfield.playSound("/sounds/fire", false);
                break;
                
            case KIND_CROWN:
                SpriteObject c = new SpriteObject(scene);
                c.load(8192, 8192, "/sprites/puff");
                c.setPositionFixed(location.x, location.y, location.z + 8192);
                c.setAlphaTest();
                c.frameDuration = 80;
                c.disposeWhenDone = true;
                scene.sceneManager.addChild(c);
                LawnDarts.instance.playfield.playSound("/sounds/dartHit", false);
                // A landing crown moves the game's target center to where it stuck.
                gs.targetCenter.set(position);
                break;
        }
        
        // Only the magnet stays active, awaiting its cooldown; every other kind is finished.
        stage = (kind == KIND_MAGNET) ? STATE_MAGNET : STATE_DONE;
        
        // Bomb and nuke have already been disposed and the crown keeps its model; all others swap
        // the 3D model for a flat red sprite for player 0 or a blue one otherwise.
        if(kind != KIND_BOMB && kind != KIND_NUKE && kind != KIND_CROWN) {
            itemSprite.dispose();
            sprite = new SpriteObject(scene);
            if(thrower != null && thrower.playerIndex == 0) {
                sprite.load(VecMath.milliToFixed(160), VecMath.milliToFixed(140), "/sprites/redDart");
            } else {
                sprite.load(VecMath.milliToFixed(160), VecMath.milliToFixed(140),"/sprites/blueDart");
            }
            sprite.setAlphaTest();
            addChild(sprite);
        }
        
        if(ownerIndex != playerIndex) {
            // Results are seen from the other player's side, so paired outcomes swap
            if(result == 1) result = 2;
            else if(result == 2) result = 1;
            else if(result == 3) result = 4;
            else if(result == 4) result = 3;
        }
        return result;
    }

    /**
     * Does nothing while the dart is in the air; once landed it sets a flame on itself and burns
     * every other non-crown dart within FIRE_RANGE.
     */
    public final void spawnFlame() {
        if(stage == STATE_FLYING) return;
        
        SpriteObject fire = new SpriteObject(scene);
        fire.load(VecMath.milliToFixed(100), VecMath.milliToFixed(200), "/sprites/fire");
        fire.setAlphaTest();
        fire.disposeWhenDone = true;
        fire.frameDuration = 100;
        fire.setScope(1);
        fire.setPositionFixed(position.x, position.y, position.z + FIRE_OFFSET);
        scene.sceneManager.addChild(fire);
        
        for(int i=0; i < darts.size(); ++i) {
            Dart d = (Dart)darts.elementAt(i);
            // Skipping itself keeps the burning dart in the list; only its neighbours are
            // disposed.
            if(d == this) continue;
            
            int dist = VecMath.distance(d.position, position);
            if(dist < FIRE_RANGE && d.kind != KIND_CROWN) {
                
                SpriteObject newFire = new SpriteObject(scene);
                newFire.load(VecMath.milliToFixed(100), VecMath.milliToFixed(200), "/sprites/fire");
                newFire.setAlphaTest();
                newFire.disposeWhenDone = true;
                newFire.frameDuration = 100;
                newFire.setScope(1);
                newFire.setPositionFixed(d.position.x, d.position.y, d.position.z + FIRE_OFFSET);
                scene.sceneManager.addChild(newFire);
                
                d.dispose();
                --i; // Ro'yxatdan o'chirilganda indeksni surish
            }
        }
    }

    /**
     * Freezes the laser in mid-air. The beam direction is the flight direction normalized and
     * scaled to 25 milli, and gravity and drag are cleared so it hovers until fireAlongBeam.
     */
    private void attach() {
        if(attached) return;

        beamDirection.set(velocity);
        VecMath.normalizeIfLonger(beamDirection, GameScreen.MIN_NORMALIZE_LENGTH);
        VecMath.scaleInPlace(beamDirection, VecMath.milliToFixed(25));
        setVelocity(VecMath.zero);
        setGravityScale(0);
        drag = 0;
        plane = new TargetPlaneNode(scene);
        plane.createTarget(-65536, VecMath.milliToFixed(7), VecMath.zero, VecMath.zero);
        manager.addChild(plane);
        // updateBeam reads plane, so the plane must exist and be added before this call.
        updateBeam();
        attached = true;
    }

    /**
     * Casts a ray from the dart far along beamDirection, lets findContact fill contact with the
     * first hit, and draws the beam from the dart to that point; valid only after attach has
     * created plane.
     */
    public final void updateBeam() {
        location.set(beamDirection);
        VecMath.normalizeIfLonger(location, GameScreen.MIN_NORMALIZE_LENGTH);
        VecMath.scaleInPlace(location, 1048576);
        VecMath.addInPlace(location, position);
        manager.findContact(position, location, this, contact);
        plane.setOrigin(position);
        plane.setTarget(contact.position);
    }

    public final void fireAlongBeam() {
        if(attached) {
            GameScreen gameInstance = LawnDarts.instance.gameScreen;
            
            // When both bits of mask 5 are set, the thrower's side sends its beam direction and
            // the other side waits for it, so both fire the same way.
            if((gameInstance.matchType & 5) == 5) {
                if(gameInstance.localPlayer != thrower.playerIndex) {
                    long start = System.currentTimeMillis();
                    // Busy-waits on the calling thread until data is pending, the session fails,
                    // or 10000 ms pass; the last two abort the match.
                    while(true) {
                        if(gameInstance.netSession.failed) {
                            gameInstance.abortMatch();
                            break;
                        } else if(gameInstance.netSession.getPendingLength() > 0) {
                            break;
                        }
                        if(System.currentTimeMillis() - start > 10000L) {
                            gameInstance.abortMatch();
                            break;
                        }
                    }
                    try {
                        // The three ints are read in the same x, y, z order the sending side
                        // writes them.
                        beamDirection.x = gameInstance.netSession.reader.readInt();
                        beamDirection.y = gameInstance.netSession.reader.readInt();
                        beamDirection.z = gameInstance.netSession.reader.readInt();
                    } catch(IOException e) {
                        gameInstance.abortMatch();
                    }
                    gameInstance.netSession.acknowledge();
                } else {
                    // 12 bytes is the three 4-byte ints written below.
                    gameInstance.netSession.beginPacket(12);
                    try {
                        gameInstance.netSession.writer.writeInt(beamDirection.x);
                        gameInstance.netSession.writer.writeInt(beamDirection.y);
                        gameInstance.netSession.writer.writeInt(beamDirection.z);
                    } catch(IOException e) {
                        gameInstance.abortMatch();
                    }
                    gameInstance.netSession.sendPacket();
                }
            }

            // Fires along the beam at 3000 milli per unit of time, whatever its stored length,
            // then removes the beam; clearing attached makes any later call do nothing.
            location.set(beamDirection);
            VecMath.normalizeIfLonger(location, GameScreen.MIN_NORMALIZE_LENGTH);
            VecMath.scaleInPlace(location, VecMath.milliToFixed(3000));
            setVelocity(location);
            plane.dispose();
            plane = null;
            cooldown = 0;
            attached = false;
        }
    }
}
