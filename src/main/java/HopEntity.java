/*
 * Physics body state for a scene node, all in Q16, kept by the ParticleSystem that is the scene's
 * manager. The constructor registers each body with that manager. setParent adds the body to the
 * simulated set or removes it, depending on whether the manager is its parent, and isActive also
 * needs the awake flag. Physics position and velocity are kept apart from the node's transform,
 * which commitPositions copies across and interpolate blends from the values snapshotPositions
 * saved.
 */
import javax.microedition.m3g.Mesh;

public class HopEntity extends SceneNode {
    public int mass;
    public int collisionMode;
    public Vec3 position = new Vec3();
    public Vec3 velocity = new Vec3();
    public Vec3 force = new Vec3();
    public int restitution;
    public boolean useOwnRestitution;
    public int staticFriction;
    public int kineticFriction;
    public int gravityScale;
    public int drag;
    public BoundingBox bounds = new BoundingBox();
    /**
     * bounds is relative to position; worldBounds is that box moved by position and is refreshed
     * by each position setter.
     */
    public BoundingBox worldBounds = new BoundingBox();
    public Dart dart;
    public boolean awake;
    public int restSteps;
    public HopEntity lastTouched;
    public HopEntity restingOn;
    public Vec3 contactNormal = new Vec3();
    public int cooldown;
    public ParticleSystem manager;
    public Vec3 prevPosition = new Vec3();
    public Vec3 prevVelocity = new Vec3();
    public Vec3 renderVelocity = new Vec3();
    public Mesh shadowMesh = null;
    public boolean castsShadow = false;

    public HopEntity(AssetCache assets) {
        super(assets);
        this.resetDefaults();
        // A scene manager that is null or not a ParticleSystem makes construction throw after
        // resetDefaults has run.
        try {
            this.manager = (ParticleSystem)scene.sceneManager;
        } catch (ClassCastException e) {
            this.manager = null;
        }
        if (this.manager == null) {
            throw new RuntimeException("HopEntity: Invalid scene manager");
        } else {
            this.manager.addParticle(this);
        }
    }

    public void dispose() {
        this.manager.removeParticle(this);
        super.dispose();
    }

    public final void setParent(SceneNode parent) {
        // Body membership follows the parent, so moving the node under another parent drops it
        // from the manager's bodies.
        if (parent == this.manager) {
            this.manager.addBody(this);
        } else {
            this.manager.removeBody(this);
        }

        super.setParent(parent);
    }

    public final void moveTo(Vec3 point) {
        // Moves both the visible node and the physics body; setting prevPosition stops interpolate
        // from blending in the old location.
        super.setPosition(point);
        this.setPosition(point);
        this.prevPosition.set(point);
    }

    public final void setPositionFixed(int x, int y, int z) {
        super.setPositionFixed(x, y, z);
        this.setPosition(this.translation);
        this.prevPosition.set(this.translation);
    }

    public void onCooldownExpired() {
    }

    public final void commitPositions() {
        if (this.isActive()) {
            super.setPosition(this.position);
            this.renderVelocity.set(this.velocity);
        }
    }

    public final void snapshotPositions() {
        this.prevPosition.set(this.position);
        this.prevVelocity.set(this.velocity);
    }

    public final void interpolate(int alpha) {
        if (this.isActive() && this.manager != null) {
            // Blends prev*(1-alpha) + current*alpha with alpha in Q16: alpha 16384, prevPosition x
            // 0 and position x 4.0 give x 1.0. Results pass through the manager's tmpPosition and
            // tmpVelocity, which are overwritten on every call.
            VecMath.scaleVector(this.manager.tmpPosition, this.prevPosition, 65536 - alpha);
            VecMath.scaleVector(this.manager.tmpVelocity, this.position, alpha);
            VecMath.addInPlace(this.manager.tmpPosition, this.manager.tmpVelocity);

            super.setPosition(this.manager.tmpPosition);

            VecMath.scaleVector(this.manager.tmpPosition, this.prevVelocity, 65536 - alpha);
            VecMath.scaleVector(this.manager.tmpVelocity, this.velocity, alpha);
            VecMath.addInPlace(this.manager.tmpPosition, this.manager.tmpVelocity);
            this.renderVelocity.set(this.manager.tmpPosition);
        }
    }

    public final void tick(int dt) {
        // The hook fires only on the step that takes a positive cooldown to 0 or below, and the
        // value is clamped to 0.
        if (this.cooldown > 0) {
            this.cooldown -= dt;
            if (this.cooldown <= 0) {
                this.cooldown = 0;
                this.onCooldownExpired();
            }
        }
    }

    public final void resetDefaults() {
        // Q16 defaults: mass 1.0, restitution and both frictions 0.5, gravity scale 1.0. Resetting
        // mass also undoes makeImmovable's -65536 marker.
        this.mass = 65536;
        this.collisionMode = 0;
        this.restitution = 32768;
        this.useOwnRestitution = false;
        this.staticFriction = 32768;
        this.kineticFriction = 32768;
        this.gravityScale = 65536;
        this.drag = 0;
        this.lastTouched = null;
        this.restingOn = null;
        this.dart = null;
        this.awake = true;
        this.restSteps = 0;
    }

    public final void makeImmovable() {
        this.mass = -65536;
    }

    public final boolean isImmovable() {
        if (this.mass == -65536) {
            return true;
        }
        return false;
    }

    /**
     * Overrides the node's setter, so only the physics position moves; the visible transform
     * follows at commitPositions or interpolate.
     */
    public final void setPosition(Vec3 p) {
        this.position.set(p);
        VecMath.translateBoxInto(this.worldBounds, this.bounds, this.position);
        this.awake = true;
        this.restSteps = 0;
    }

    public final void setVelocity(Vec3 p) {
        this.velocity.set(p);
        this.awake = true;
        this.restSteps = 0;
        // Previous and render velocities are overwritten so that interpolation does not blend from
        // the old velocity.
        this.prevVelocity.set(p);
        this.renderVelocity.set(p);
    }

    public final void addForce(Vec3 v) {
        VecMath.add(this.force, this.force, v);
        this.awake = true;
        this.restSteps = 0;
    }

    public final void clearForce() {
        this.force.set(VecMath.zero);
    }

    public final void setGravityScale(int s) {
        this.gravityScale = s;
        this.awake = true;
        this.restSteps = 0;
    }

    public final void setBounds(BoundingBox b) {
        this.bounds.copyFrom(b);
        this.updateBounds();
    }

    public final boolean isActive() {
        if (this.awake && this.parent == this.manager) {
            return true;
        }
        return false;
    }

    // Sets the position and world bounds without waking the body
    public final void setPositionSilently(Vec3 p) {
        this.position.set(p);
        VecMath.translateBoxInto(this.worldBounds, this.bounds, this.position);
    }

    public final void updateBounds() {
        VecMath.translateBoxInto(this.worldBounds, this.bounds, this.position);
    }
}
