import javax.microedition.m3g.Mesh;

public class HopEntity extends SceneNode {
    public int facing;
    public int rotation;
    public Vec3 position = new Vec3();
    public Vec3 targetPosition = new Vec3();
    public Vec3 velocity = new Vec3();
    public int halfWidth;
    public boolean visible;
    public int pivotX;
    public int pivotY;
    public int scale;
    public int age;
    public BoundingBox bounds = new BoundingBox();
    public BoundingBox worldBounds = new BoundingBox();
    public Dart layer;
    public boolean boundsDirty;
    public int cacheFrames;
    public HopEntity prevHop;
    public HopEntity nextHop;
    public Vec3 tmpDirection = new Vec3();
    public int cooldown;
    public ParticleSystem manager;
    public Vec3 renderPosition = new Vec3();
    public Vec3 renderTarget = new Vec3();
    public Vec3 renderOffset = new Vec3();
    public Mesh mesh = null;
    public boolean hidden = false;

    public HopEntity(AssetCache assets) {
        super(assets);
        this.resetDefaults();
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
        if (parent == this.manager) {
            this.manager.addBody(this);
        } else {
            this.manager.removeBody(this);
        }

        super.setParent(parent);
    }

    public final void translateBy(Vec3 point) {
        super.setPosition(point);
        this.setPosition(point);
        this.renderPosition.set(point);
    }

    public final void setPositionFixed(int x, int y, int z) {
        super.setPositionFixed(x, y, z);
        this.setPosition(this.translation);
        this.renderPosition.set(this.translation);
    }

    public void onCooldownExpired() {
    }

    public final void commitPositions() {
        if (this.isActive()) {
            super.setPosition(this.position);
            this.renderOffset.set(this.targetPosition);
        }
    }

    public final void snapshotPositions() {
        this.renderPosition.set(this.position);
        this.renderTarget.set(this.targetPosition);
    }

    public final void interpolate(int alpha) {
        if (this.isActive() && this.manager != null) {
            VecMath.scaleVector(this.manager.tmpPosition, this.renderPosition, 65536 - alpha);
            VecMath.scaleVector(this.manager.tmpVelocity, this.position, alpha);
            VecMath.addInPlace(this.manager.tmpPosition, this.manager.tmpVelocity);

            super.setPosition(this.manager.tmpPosition);

            VecMath.scaleVector(this.manager.tmpPosition, this.renderTarget, 65536 - alpha);
            VecMath.scaleVector(this.manager.tmpVelocity, this.targetPosition, alpha);
            VecMath.addInPlace(this.manager.tmpPosition, this.manager.tmpVelocity);
            this.renderOffset.set(this.manager.tmpPosition);
        }
    }

    public final void tick(int dt) {
        if (this.cooldown > 0) {
            this.cooldown -= dt;
            if (this.cooldown <= 0) {
                this.cooldown = 0;
                this.onCooldownExpired();
            }
        }
    }

    public final void resetDefaults() {
        this.facing = 65536;
        this.rotation = 0;
        this.halfWidth = 32768;
        this.visible = false;
        this.pivotX = 32768;
        this.pivotY = 32768;
        this.scale = 65536;
        this.age = 0;
        this.prevHop = null;
        this.nextHop = null;
        this.layer = null;
        this.boundsDirty = true;
        this.cacheFrames = 0;
    }

    public final void flip() {
        this.facing = -65536;
    }

    public final boolean isFlipped() {
        if (this.facing == -65536) {
            return true;
        }
        return false;
    }

    public final void setPosition(Vec3 p) {
        this.position.set(p);
        VecMath.translateBoxInto(this.worldBounds, this.bounds, this.position);
        this.boundsDirty = true;
        this.cacheFrames = 0;
    }

    public final void setTarget(Vec3 p) {
        this.targetPosition.set(p);
        this.boundsDirty = true;
        this.cacheFrames = 0;
        this.renderTarget.set(p);
        this.renderOffset.set(p);
    }

    public final void addVelocity(Vec3 v) {
        VecMath.add(this.velocity, this.velocity, v);
        this.boundsDirty = true;
        this.cacheFrames = 0;
    }

    public final void resetVelocity() {
        this.velocity.set(VecMath.zero);
    }

    public final void setScale(int s) {
        this.scale = s;
        this.boundsDirty = true;
        this.cacheFrames = 0;
    }

    public final void setBounds(BoundingBox b) {
        this.bounds.copyFrom(b);
        this.updateBounds();
    }

    public final boolean isActive() {
        if (this.boundsDirty && this.parent == this.manager) {
            return true;
        }
        return false;
    }

    // Sets the position and world bounds without touching the dirty flags
    public final void setPositionSilently(Vec3 p) {
        this.position.set(p);
        VecMath.translateBoxInto(this.worldBounds, this.bounds, this.position);
    }

    public final void updateBounds() {
        VecMath.translateBoxInto(this.worldBounds, this.bounds, this.position);
    }
}
