/*
 * Advances a set of rigid bodies with 16.16 fixed-point maths (65536 is 1.0), and on each frame it
 * also places a ground shadow mesh under every particle that casts one. update picks between one
 * variable step and a fixed-step accumulator that interpolates the rendered positions of
 * particles. integrateStep moves each awake body, one at a time: it applies friction, gravity,
 * wind drag and the force accumulated on the body, clamps the result, and then sweeps the body's
 * box against nearby bodies and the terrain. Contacts are resolved with impulses and by sliding
 * along the hit surface. Contacts that involve a dart are queued during the step and delivered to
 * both sides only after every body has moved. All of this reuses scratch vectors and contacts held
 * in fields, so none of the methods is re-entrant.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.VertexBuffer;

public final class ParticleSystem extends SceneRenderer {
    /**
     * Entities that are stepped and interpolated by update; only the first particleCount slots are
     * live, and removal keeps them packed.
     */
    public HopEntity[] particles = new HopEntity[0];
    public int particleCount;
    /**
     * Fixed step length in milliseconds; 0 selects one variable-length step per update call.
     */
    public int timeStep;
    /**
     * Milliseconds left over from earlier frames in fixed-step mode, always below timeStep after
     * update returns.
     */
    public int accumulator;
    public Vec3 tmpPosition = new Vec3();
    public Vec3 tmpVelocity = new Vec3();
    public VertexBuffer vertexBuffer = null;
    public IndexBuffer indexBuffer = null;
    public Appearance appearance = null;
    public Contact scratchContact = new Contact();
    /**
     * Distance below a particle's translation that the shadow probe ray reaches, and the height
     * the shadow mesh is raised above the hit point.
     */
    public int shadowProbeDepth = 0;
    public int shadowLift = 0;
    /**
     * 0 is single-stage Euler, 1 averages two velocity estimates, 2 throws when a body is stepped.
     */
    public int integrationMode;
    public Vec3 gravity = new Vec3();
    public Vec3 wind = new Vec3();
    /**
     * Displacements with every axis under this are treated as no movement, and contact points are
     * pushed this far off a surface.
     */
    public int spacing;
    public int quarterSpacing;
    public int maxSpeed;
    /**
     * Grows one slot at a time and is reused across steps; only the first contactCount entries of
     * a step are meaningful.
     */
    public Contact[] contacts = new Contact[0];
    public HopEntity[] bodies = new HopEntity[0];
    public int bodyCount = 0;
    /**
     * Sized to match bodies so that collectOverlapping can write up to bodyCount entries into it.
     */
    public HopEntity[] neighbors = new HopEntity[0];
    public int neighborCount = 0;
    /**
     * Squared movement below which a body counts as resting, and squared velocity change below
     * which a hit body is left untouched.
     */
    public int toleranceSquared;
    public int maxStableSteps;
    /**
     * When set, it is also swept as terrain after the bodies in every contact query.
     */
    public GameScreen collider;
    public Vec3 scratchStart = new Vec3();
    public Vec3 scratchEnd = new Vec3();
    public Vec3 scratchNewVelocity = new Vec3();
    public Vec3 scratchA = new Vec3();
    public Vec3 scratchB = new Vec3();
    public Vec3 scratchC = new Vec3();
    public Vec3 scratchD = new Vec3();
    public Vec3 scratchE = new Vec3();
    public Vec3 scratchF = new Vec3();
    public Contact scratchContactA = new Contact();
    public Contact bestContact = new Contact();
    public Sweep sweepSingle;
    public Sweep sweepPair;
    public BoundingBox boundingBox;
    public BoundingBox segmentBox;
    public BoundingBox candidateBox;
    public BoundingBox tmpBox;
    public Vec3 tmpVecU;
    public Vec3 tmpVecV;
    public Vec3 tmpVecW;
    public Vec3 tmpVecX;

    public ParticleSystem(AssetCache assets) {
        super(assets);
        sweepSingle = new Sweep();
        sweepPair = new Sweep();
        boundingBox = new BoundingBox();
        segmentBox = new BoundingBox();
        candidateBox = new BoundingBox();
        tmpBox = new BoundingBox();
        tmpVecU = new Vec3();
        tmpVecV = new Vec3();
        tmpVecW = new Vec3();
        tmpVecX = new Vec3();
        timeStep = 0;
        accumulator = 0;
        initialize();
    }

    /**
     * Example in fixed-step mode with timeStep 20 and three frames of 15 ms each: the third frame
     * brings accumulator to 45. Two steps run and leave 5, so alpha is 5/20, which is 16384
     * (0.25).
     */
    public final void update(int dt) {
        super.update(dt);
        // In variable mode positions are committed straight after the step and no interpolation is
        // done.
        if (timeStep == 0) {
            integrateStep(dt);
            for (int i = particleCount - 1; i >= 0; i--) {
                HopEntity particle = particles[i];
                particle.commitPositions();
                particle.tick(dt);
            }
        } else {
            accumulator += dt;
            if (accumulator >= timeStep) {
                // Positions are snapshotted once before the first sub-step, so interpolation runs
                // from the state at the start of the frame to the state after the last step.
                for (int i = particleCount - 1; i >= 0; i--) {
                    HopEntity particle = particles[i];
                    particle.snapshotPositions();
                }
                while (accumulator >= timeStep) {
                    accumulator -= timeStep;
                    integrateStep(timeStep);
                    for (int i = particleCount - 1; i >= 0; i--) {
                        HopEntity particle = particles[i];
                        particle.tick(timeStep);
                    }
                }
            }
            // Fraction of the next step already elapsed, in fixed point. It is applied even on
            // frames where no step ran.
            int alpha = VecMath.fixedDiv(VecMath.intToFixed(accumulator), VecMath.intToFixed(timeStep));
            for (int i = particleCount - 1; i >= 0; i--) {
                HopEntity particle = particles[i];
                particle.interpolate(alpha);
            }
        }
        if (vertexBuffer != null) {
            // Place each particle's mesh on the static surface found below it, aligned to its normal
            for (int i = particleCount - 1; i >= 0; i--) {
                HopEntity particle = particles[i];
                if (particle.castsShadow) {
                    tmpPosition.set(particle.translation);
                    // Probes straight down along -Z from the particle, and the particle itself is
                    // excluded so that it does not hit its own box.
                    tmpPosition.z -= shadowProbeDepth;
                    findContact(particle.translation, tmpPosition, particle, scratchContact);
                    if (scratchContact.other != null && scratchContact.other.isImmovable()) {
                        Mesh mesh = particle.shadowMesh;
                        Vec3 hitPoint = scratchContact.position;
                        Vec3 normal = scratchContact.normal;
                        mesh.setTranslation(SceneObject.toFloat(hitPoint.x), SceneObject.toFloat(hitPoint.y), SceneObject.toFloat(hitPoint.z + shadowLift));
                        mesh.setRenderingEnable(true);
                        // The rotation axis is the cross product of -Z and the normal, which is
                        // zero when the two are parallel. These two cases are therefore set
                        // directly so that the normalisation below never divides by a zero length.
                        if (normal.isEqualTo(VecMath.negUnitZ)) {
                            mesh.setOrientation(0.0f, 0.0f, 0.0f, 0.0f);
                        } else if (normal.isEqualTo(VecMath.unitZ)) {
                            mesh.setOrientation(180.0f, 1.0f, 0.0f, 0.0f);
                        } else {
                            // The axis comes from cross(-Z, normal) and the angle from acos of
                            // their dot product in degrees. The axis is scaled by 1/length so that
                            // it is a unit vector.
                            VecMath.cross(tmpPosition, VecMath.negUnitZ, normal);
                            int length = VecMath.length(tmpPosition);
                            int angle = VecMath.radiansToDegrees(VecMath.fixedAcos(VecMath.dot(VecMath.negUnitZ, normal)));
                            int inverseLength = VecMath.fixedDiv(65536, length);
                            tmpPosition.x = VecMath.fixedMul(tmpPosition.x, inverseLength);
                            tmpPosition.y = VecMath.fixedMul(tmpPosition.y, inverseLength);
                            tmpPosition.z = VecMath.fixedMul(tmpPosition.z, inverseLength);
                            mesh.setOrientation(SceneObject.toFloat(-angle), SceneObject.toFloat(tmpPosition.x), SceneObject.toFloat(tmpPosition.y), SceneObject.toFloat(tmpPosition.z));
                        }
                        // Skips the disable below, which is reached for particles that cast no
                        // shadow and for probes that find no immovable body.
                        continue;
                    }
                }
                particle.shadowMesh.setRenderingEnable(false);
            }
        }
    }

    /**
     * A linear search stops duplicates from being added; the array grows by exactly one slot when
     * it is full.
     */
    public final void addParticle(HopEntity particle) {
        int i;
        for (i = 0; i < particleCount && particles[i] != particle; i++) {
        }
        if (i == particleCount) {
            if (particles.length < particleCount + 1) {
                HopEntity[] larger = new HopEntity[particleCount + 1];
                System.arraycopy(particles, 0, larger, 0, particles.length);
                particles = larger;
            }
            particles[particleCount] = particle;
            particleCount++;
        }
        // A shadow mesh shares the one vertex buffer, index buffer and appearance, and it starts
        // hidden until update finds a surface under the particle.
        if (vertexBuffer != null) {
            particle.shadowMesh = new Mesh(vertexBuffer, indexBuffer, appearance);
            particle.shadowMesh.setRenderingEnable(false);
            world.addChild(particle.shadowMesh);
        }
    }

    /**
     * Shifts the later entries down one slot so the order is kept, and nulls the freed tail slot.
     */
    public final void removeParticle(HopEntity particle) {
        int i;
        for (i = 0; i < particleCount && particles[i] != particle; i++) {
        }
        if (i != particleCount) {
            particles[i] = null;
            System.arraycopy(particles, i + 1, particles, i, particleCount - (i + 1));
            particleCount--;
            particles[particleCount] = null;
        }
        if (vertexBuffer != null) {
            world.removeChild(particle.shadowMesh);
            particle.shadowMesh = null;
        }
    }

    /**
     * The exponent 4 makes spacing 16 and quarterSpacing 4, and the tolerance is set to twice
     * spacing. Spacing must be set before setTolerance because the tolerance is derived from it.
     */
    private void initialize() {
        setSpacingExponent(4);
        maxSpeed = VecMath.intToFixed(1000);
        setGravity(VecMath.negUnitZ);
        integrationMode = 0;
        setTolerance(spacing << 1);
        maxStableSteps = 4;
    }

    public final void setSpacingExponent(int exponent) {
        spacing = 1 << exponent;
        quarterSpacing = spacing >> 2;
    }

    /**
     * Every body is woken, because a sleeping body is skipped by integrateStep and would not react
     * to the new gravity.
     */
    public final void setGravity(Vec3 value) {
        gravity.set(value);
        for (int i = 0; i < bodyCount; i++) {
            bodies[i].awake = true;
            bodies[i].restSteps = 0;
        }
    }

    public final void setWind(Vec3 value) {
        wind.set(value);
    }

    /**
     * Stored squared so that comparisons against squared distances need no square root.
     */
    public final void setTolerance(int value) {
        toleranceSquared = VecMath.fixedMul(value, value);
    }

    /**
     * A newly added body starts awake with its rest count cleared. neighbors is reallocated at the
     * same time as bodies so the two lengths stay equal.
     */
    public final void addBody(HopEntity body) {
        int i;
        for (i = 0; i < bodyCount && bodies[i] != body; i++) {
        }
        if (i == bodyCount) {
            if (bodies.length < bodyCount + 1) {
                HopEntity[] larger = new HopEntity[bodyCount + 1];
                System.arraycopy(bodies, 0, larger, 0, bodies.length);
                bodies = larger;
                neighbors = new HopEntity[bodies.length];
            }
            bodies[bodyCount] = body;
            bodyCount++;
            body.awake = true;
            body.restSteps = 0;
        }
    }

    /**
     * References to this body held by every other body as a resting or last-touched partner are
     * cleared first, so none of them keeps pointing at a body that is no longer stepped.
     */
    public final void removeBody(HopEntity body) {
        body.restingOn = null;
        body.lastTouched = null;
        for (int i = 0; i < bodyCount; i++) {
            HopEntity other = bodies[i];
            if (other.lastTouched == body) {
                other.lastTouched = null;
            }
            if (other.restingOn == body) {
                other.restingOn = null;
            }
        }
        int i;
        for (i = 0; i < bodyCount && bodies[i] != body; i++) {
        }
        if (i != bodyCount) {
            bodies[i] = null;
            System.arraycopy(bodies, i + 1, bodies, i, bodyCount - (i + 1));
            bodyCount--;
            bodies[bodyCount] = null;
        }
    }

    /**
     * The scratch vectors and the contact come from fields and are cleared once per step, not once
     * per body.
     */
    private void integrateStep(int dt) {
        Vec3 start = scratchStart;
        start.clear();
        Vec3 end = scratchEnd;
        end.clear();
        Vec3 newVelocity = scratchNewVelocity;
        newVelocity.clear();
        Vec3 tmp = scratchA;
        tmp.clear();
        Vec3 tmp2 = scratchB;
        tmp2.clear();
        Vec3 tmp3 = scratchC;
        tmp3.clear();
        Vec3 friction = scratchD;
        friction.clear();
        Vec3 tmp4 = scratchE;
        tmp4.clear();
        Vec3 tmp5 = scratchF;
        tmp5.clear();
        Contact tmpContact = scratchContactA;
        tmpContact.reset();
        int contactCount = 0;
        // dt is converted from milliseconds to fixed-point seconds, the unit used by velocities
        // and forces below.
        int dtSeconds = VecMath.milliToFixed(dt);
        for (int q = 0; q < bodyCount; q++) {
            HopEntity body = bodies[q];
            if (body.awake) {
                HopEntity partner = body.restingOn;
                // Friction comes from the body's resting partner at the current velocity. It stays
                // zero when there is no partner.
                computeFriction(body, body.velocity, partner, dtSeconds, friction);
                // Fixed-point reciprocal of the body's mass
                int inverseMass = body.mass > 0 ? (int)(281474976710656L / body.mass >> 16) : 0;
                // The new velocity is v + g*gravityScale*dt + (force - drag*(v - wind) + friction)
                // * dt/mass. Bodies with zero mass receive only the gravity term.
                if (integrationMode == 0) {
                    VecMath.scaleVector(tmp2, gravity, (int)((long)body.gravityScale * dtSeconds >> 16));
                    VecMath.add(newVelocity, body.velocity, tmp2);
                    if (body.mass != 0) {
                        VecMath.subtract(tmp2, body.velocity, wind);
                        VecMath.scaleInPlace(tmp2, body.drag);
                        VecMath.subtract(tmp2, body.force, tmp2);
                        VecMath.addInPlace(tmp2, friction);
                        VecMath.scaleInPlace(tmp2, (int)((long)dtSeconds * inverseMass >> 16));
                        VecMath.addInPlace(newVelocity, tmp2);
                    }
                } else if (integrationMode == 1) {
                    // tmp5 keeps the gravity-only change. tmp4 collects gravity plus two
                    // acceleration estimates: one at the current velocity and one at the velocity
                    // predicted from it. Halving tmp4 + tmp5 gives gravity plus the average of the
                    // two estimates.
                    VecMath.scaleVector(tmp4, gravity, (int)((long)body.gravityScale * dtSeconds >> 16));
                    tmp5.set(tmp4);
                    if (body.mass != 0) {
                        VecMath.subtract(tmp3, body.velocity, wind);
                        VecMath.scaleVector(tmp2, tmp3, body.drag);
                        VecMath.subtract(tmp2, body.force, tmp2);
                        VecMath.addInPlace(tmp2, friction);
                        VecMath.scaleInPlace(tmp2, (int)((long)dtSeconds * inverseMass >> 16));
                        VecMath.addInPlace(tmp4, tmp2);
                        // The first-stage friction is kept in tmp, so the final friction passed to
                        // the partner is the mean of both stages.
                        tmp.set(friction);
                        VecMath.add(tmp2, body.velocity, tmp4);
                        computeFriction(body, tmp2, partner, dtSeconds, friction);
                        VecMath.add(tmp2, tmp3, tmp4);
                        VecMath.scaleInPlace(tmp2, body.drag);
                        VecMath.subtract(tmp2, body.force, tmp2);
                        VecMath.addInPlace(tmp2, friction);
                        VecMath.scaleInPlace(tmp2, (int)((long)dtSeconds * inverseMass >> 16));
                        VecMath.addInPlace(tmp4, tmp2);
                        VecMath.addInPlace(friction, tmp);
                        VecMath.scaleInPlace(friction, 32768);
                    }
                    VecMath.add(tmp2, tmp4, tmp5);
                    VecMath.scaleInPlace(tmp2, 32768);
                    VecMath.add(newVelocity, body.velocity, tmp2);
                } else if (integrationMode == 2) {
                    throw new RuntimeException("IT_RUNGE_KUTTA not implemented");
                }
                // Newton's third law: the partner receives the opposite of the friction force,
                // applied as a force for its own next integration.
                if (partner != null && !partner.isImmovable()) {
                    VecMath.scaleVector(tmp, friction, -65536);
                    partner.addForce(tmp);
                }
                // Each axis is clamped on its own, so a diagonal speed can exceed maxSpeed by up
                // to a factor of root 3.
                if (newVelocity.x > maxSpeed) {
                    newVelocity.x = maxSpeed;
                }
                if (newVelocity.x < -maxSpeed) {
                    newVelocity.x = -maxSpeed;
                }
                if (newVelocity.y > maxSpeed) {
                    newVelocity.y = maxSpeed;
                }
                if (newVelocity.y < -maxSpeed) {
                    newVelocity.y = -maxSpeed;
                }
                if (newVelocity.z > maxSpeed) {
                    newVelocity.z = maxSpeed;
                }
                if (newVelocity.z < -maxSpeed) {
                    newVelocity.z = -maxSpeed;
                }
                start.set(body.position);
                // Mode 0 moves by the new velocity. Modes 1 and 2 move by the mean of the old and
                // new velocity times dt.
                if (integrationMode == 0) {
                    VecMath.scaleVector(tmp, newVelocity, dtSeconds);
                    VecMath.add(end, start, tmp);
                } else if (integrationMode == 1 || integrationMode == 2) {
                    VecMath.scaleVector(tmp4, body.velocity, dtSeconds);
                    VecMath.scaleVector(tmp5, newVelocity, dtSeconds);
                    VecMath.add(tmp, tmp4, tmp5);
                    VecMath.scaleInPlace(tmp, 32768);
                    VecMath.add(end, start, tmp);
                }
                // The velocity is committed and the accumulated force cleared before collision,
                // because the contact code below reads and changes body.velocity.
                body.velocity.set(newVelocity);
                body.clearForce();
                int k = 1;
                boolean flag = false;
                // collisionMode 1 bodies skip the neighbour query; findContactFor returns no
                // contact for them at once, so the loop ends on its first pass.
                if (body.collisionMode != 1) {
                    VecMath.subtract(tmp, end, start);
                    // Sub-spacing moves are dropped and the body stays in place, which also keeps
                    // the contact loop from running.
                    if (isBelowSpacing(tmp)) {
                        end.set(start);
                        flag = true;
                    } else {
                        // Multiplying by -65536 (-1.0) and shifting by 16 negates the value, so
                        // each axis holds its absolute displacement.
                        if (tmp.x < 0) {
                            tmp.x = (int)((long)tmp.x * -65536 >> 16);
                        }
                        if (tmp.y < 0) {
                            tmp.y = (int)((long)tmp.y * -65536 >> 16);
                        }
                        if (tmp.z < 0) {
                            tmp.z = (int)((long)tmp.z * -65536 >> 16);
                        }
                        int j = tmp.x;
                        if (tmp.y > j) {
                            j = tmp.y;
                        }
                        if (tmp.z > j) {
                            j = tmp.z;
                        }
                        // The query box is the body's box at the end position, grown on every side
                        // by the largest axis displacement plus spacing. This covers every body
                        // the sweep from start could reach, even after sliding.
                        j += spacing;
                        BoundingBox queryBox = boundingBox;
                        queryBox.copyFrom(body.bounds);
                        VecMath.translateBox(queryBox, end);
                        queryBox.min.x -= j;
                        queryBox.min.y -= j;
                        queryBox.min.z -= j;
                        queryBox.max.x += j;
                        queryBox.max.y += j;
                        queryBox.max.z += j;
                        neighborCount = collectOverlapping(queryBox, neighbors);
                    }
                }
                int i = 0;
                while (!flag) {
                    // On the first pass the too-short check is skipped, because it was already
                    // made above.
                    if (k == 1) {
                        k = 0;
                    } else {
                        VecMath.subtract(tmp, end, start);
                        if (isBelowSpacing(tmp)) {
                            end.set(start);
                            break;
                        }
                    }
                    findContactFor(body, start, end, tmpContact);
                    if (tmpContact.time < 0) {
                        break;
                    }
                    // Contacts with the current resting partner are not queued. A contact is kept
                    // for notification only when either side has a dart; it is copied, so
                    // tmpContact can be reused.
                    if (tmpContact.other != body.restingOn && (body.dart != null || tmpContact.other.dart != null)) {
                        tmpContact.self = body;
                        VecMath.subtract(tmpContact.relativeVelocity, body.velocity, tmpContact.other.velocity);
                        if (contacts.length <= contactCount) {
                            Contact[] doubled = new Contact[contactCount + 1];
                            System.arraycopy(contacts, 0, doubled, 0, contacts.length);
                            doubled[doubled.length - 1] = new Contact();
                            contacts = doubled;
                        }
                        contacts[contactCount].set(tmpContact);
                        contactCount++;
                    }
                    HopEntity other = tmpContact.other;
                    // By default the two restitutions are averaged: ((a + b) << 32) / 131072 >> 16
                    // is (a + b) / 2. For example, 0.5 and 1.0 give 98304 / 2, which is 49152
                    // (0.75).
                    int restitution = body.useOwnRestitution ? body.restitution : (int)(((long)(body.restitution + other.restitution) << 32) / 131072L >> 16);
                    VecMath.subtract(tmp, other.velocity, body.velocity);
                    // len is (1 + e) times the closing speed along the normal, which is the
                    // velocity change needed to bounce.
                    int len = (int)((long)(65536 + restitution) * VecMath.dot(tmp, tmpContact.normal) >> 16);
                    tmp.clear();
                    if (body.mass != 0 && other.mass != 0) {
                        int inverseMassA = body.isImmovable() ? 0 : (int)(281474976710656L / body.mass >> 16);
                        int inverseMassB = other.isImmovable() ? 0 : (int)(281474976710656L / other.mass >> 16);
                        // Fixed-point division of len by the summed inverse masses gives the
                        // impulse magnitude. For example, two bodies of mass 1.0 each (inverse
                        // 1.0) with len 2.0 give an impulse of 1.0, so each body's velocity
                        // changes by 1.0 along the normal.
                        int impulse = inverseMassA + inverseMassB != 0 ? (int)(((long)len << 32) / (inverseMassA + inverseMassB) >> 16) : 0;
                        if (!body.isImmovable()) {
                            VecMath.scaleVector(tmp2, tmpContact.normal, impulse);
                            VecMath.scaleInPlace(tmp2, inverseMassA);
                            VecMath.addInPlace(body.velocity, tmp2);
                        }
                        // The change meant for the other body is built in tmp and subtracted from
                        // its velocity below. An immovable mover gives twice the relative normal
                        // velocity instead of an impulse share.
                        if (!other.isImmovable() && body.collisionMode == 0) {
                            if (body.isImmovable()) {
                                VecMath.subtract(tmp, other.velocity, body.velocity);
                                VecMath.scaleVector(tmp, tmpContact.normal, (int)(131072L * VecMath.dot(tmp, tmpContact.normal) >> 16));
                            } else {
                                VecMath.scaleVector(tmp, tmpContact.normal, impulse);
                                VecMath.scaleInPlace(tmp, inverseMassB);
                            }
                        }
                    } else if (other.mass == 0 && body.collisionMode == 0) {
                        VecMath.scaleVector(tmp, tmpContact.normal, len);
                    } else if (body.mass == 0) {
                        VecMath.scaleVector(tmp2, tmpContact.normal, len);
                        VecMath.addInPlace(body.velocity, tmp2);
                    }
                    // Small changes are ignored so that resting neighbours are not woken. Changes
                    // at or above the tolerance wake the hit body and apply to it.
                    if (VecMath.lengthSquared(tmp) >= toleranceSquared) {
                        other.awake = true;
                        other.restSteps = 0;
                        VecMath.subtractInPlace(other.velocity, tmp);
                    }
                    // The contact point is pushed off the surface by the normal snapped to whole
                    // multiples of spacing. tmp3 is the movement still left after reaching that
                    // point.
                    tmp.set(tmpContact.normal);
                    snapToSpacing(tmp);
                    VecMath.addInPlace(tmp, tmpContact.position);
                    VecMath.subtract(tmp3, end, tmp);
                    if (body.collisionMode == 0 && tmpContact.other.collisionMode == 0) {
                        // Hitting the same body in two consecutive contacts makes it the resting
                        // partner, which feeds computeFriction. Any other hit only records it as
                        // last touched.
                        if (body.lastTouched == tmpContact.other) {
                            body.restingOn = tmpContact.other;
                            body.contactNormal.set(tmpContact.normal);
                        } else {
                            body.lastTouched = tmpContact.other;
                            body.restingOn = null;
                        }
                    }
                    if (isBelowSpacing(tmp3)) {
                        end.set(tmp);
                        break;
                    }
                    // The iteration count i rises once per pass, so at most six contacts are
                    // resolved per body per step before the body stops at the last contact point.
                    if (i > 4) {
                        end.set(tmp);
                        break;
                    }
                    // The remaining movement is redirected along the bounced velocity's direction,
                    // scaled to the leftover distance, and its component along the contact normal
                    // is removed. The result slides along the surface.
                    if (!VecMath.normalizeIntoIfLonger(newVelocity, body.velocity, spacing)) {
                        end.set(tmp);
                        break;
                    }
                    start.set(tmp);
                    VecMath.scaleInPlace(newVelocity, VecMath.length(tmp3));
                    VecMath.scaleVector(tmp, tmpContact.normal, VecMath.dot(newVelocity, tmpContact.normal));
                    VecMath.subtractInPlace(newVelocity, tmp);
                    VecMath.add(end, start, newVelocity);
                    i++;
                }
                // When the first sweep hit nothing, the body has left its partner. The partner is
                // demoted to last touched, so one new touch makes it resting again.
                if (tmpContact.time < 0 && i == 0) {
                    if (body.restingOn != null && body.collisionMode == 0 && body.restingOn.collisionMode == 0) {
                        body.lastTouched = body.restingOn;
                        body.restingOn = null;
                    } else {
                        body.lastTouched = null;
                    }
                }
                // For example, with maxStableSteps 4, the fifth consecutive step that moves less
                // than the tolerance puts the body to sleep and resets its count.
                if (VecMath.distanceSquared(end, body.position) < toleranceSquared) {
                    body.restSteps++;
                    if (body.restSteps > maxStableSteps) {
                        body.awake = false;
                        body.restSteps = 0;
                    }
                } else {
                    body.restSteps = 0;
                }
                body.setPositionSilently(end);
            }
        }
        // Notify both sides of every recorded contact
        for (int idx = 0; idx < contactCount; idx++) {
            // Contacts are handled after every body has moved. The first handler sees the contact
            // from the moving body's side.
            Contact contact = contacts[idx];
            Dart dart = contact.self.dart;
            if (dart != null) {
                dart.onImpact(contact);
            }
            // self and other are swapped, and the normal and relative velocity are negated, so the
            // hit body's dart sees the contact from its own side. This happens only when the hit
            // body's collisionMode is 0.
            HopEntity hitBody = contact.other;
            contact.other = contact.self;
            contact.self = hitBody;
            Dart other = contact.self.dart;
            if (hitBody.collisionMode == 0 && other != null) {
                VecMath.negate(contact.normal);
                VecMath.negate(contact.relativeVelocity);
                other.onImpact(contact);
            }
        }
    }

    /**
     * Uses each body's worldBounds and performs no bounds check, so out must hold at least
     * bodyCount entries.
     */
    private int collectOverlapping(BoundingBox box, HopEntity[] out) {
        int count = 0;
        for (int i = 0; i < bodyCount; i++) {
            if (VecMath.boxesOverlap(box, bodies[i].worldBounds)) {
                out[count] = bodies[i];
                count++;
            }
        }
        return count;
    }

    /**
     * Each axis becomes spacing, -spacing or 0, with quarterSpacing as the threshold. With spacing
     * 16, a component of 5 becomes 16, a component of 3 becomes 0, and -4 becomes -16.
     */
    private void snapToSpacing(Vec3 vec) {
        vec.x = vec.x >= quarterSpacing ? spacing : (vec.x <= -quarterSpacing ? -spacing : 0);
        vec.y = vec.y >= quarterSpacing ? spacing : (vec.y <= -quarterSpacing ? -spacing : 0);
        vec.z = vec.z >= quarterSpacing ? spacing : (vec.z <= -quarterSpacing ? -spacing : 0);
    }

    /**
     * True when every axis lies strictly between -spacing and spacing.
     */
    private boolean isBelowSpacing(Vec3 vec) {
        if (vec.x >= spacing || vec.x <= -spacing || vec.y >= spacing || vec.y <= -spacing || vec.z >= spacing || vec.z <= -spacing) {
            return false;
        }
        return true;
    }

    /**
     * Casts a ray from start to end against bodies with collisionMode 0 whose worldBounds overlap
     * the segment's box, skipping exclude, and then against the terrain. result.time stays at
     * -65536 (-1.0) when nothing is hit.
     */
    public final void findContact(Vec3 start, Vec3 end, HopEntity exclude, Contact result) {
        Sweep sweep = sweepPair;
        sweep.init(start, end);
        bestContact.reset();
        result.time = -65536;
        BoundingBox sweepBox = segmentBox;
        sweepBox.setBounds(start, start);
        sweepBox.expandToInclude(end);
        neighborCount = collectOverlapping(sweepBox, neighbors);
        for (int i = 0; i < neighborCount; i++) {
            HopEntity candidate = neighbors[i];
            if (exclude != candidate && candidate.collisionMode == 0) {
                bestContact.reset();
                bestContact.other = candidate;
                BoundingBox queryBox = candidateBox;
                queryBox.copyFrom(candidate.bounds);
                VecMath.translateBox(queryBox, candidate.position);
                sweepBoxes(sweep, queryBox, bestContact);
                if (bestContact.time >= 0) {
                    // A later hit is ignored. On an exact tie the normals are summed, and when
                    // normalizeIfLonger returns true the merged normal is kept with the earlier
                    // contact. Otherwise the new contact replaces the result.
                    if (result.time >= 0 && bestContact.time >= result.time) {
                        if (result.time != bestContact.time) {
                            continue;
                        }
                        VecMath.addInPlace(result.normal, bestContact.normal);
                        if (VecMath.normalizeIfLonger(result.normal, spacing)) {
                            continue;
                        }
                    }
                    result.set(bestContact);
                }
            }
        }
        // Terrain competes with the bodies under the same earliest-time and tie rules.
        if (collider != null) {
            collider.sweepTerrain(sweep, bestContact);
            if (bestContact.time >= 0) {
                if (result.time >= 0 && bestContact.time >= result.time) {
                    if (result.time != bestContact.time) {
                        return;
                    }
                    VecMath.addInPlace(result.normal, bestContact.normal);
                    if (VecMath.normalizeIfLonger(result.normal, spacing)) {
                        return;
                    }
                }
                result.set(bestContact);
            }
        }
    }

    /**
     * Reuses the neighbours gathered in integrateStep, so it must follow that query for the same
     * body.
     */
    private void findContactFor(HopEntity body, Vec3 start, Vec3 end, Contact result) {
        result.time = -65536;
        if (body.collisionMode == 1) {
            return;
        }
        Sweep sweep = sweepSingle;
        sweep.init(start, end);
        for (int i = 0; i < neighborCount; i++) {
            HopEntity candidate = neighbors[i];
            if (body == candidate || candidate.collisionMode != 0) {
                continue;
            }
            bestContact.reset();
            bestContact.other = candidate;
            BoundingBox queryBox = candidateBox;
            queryBox.copyFrom(candidate.bounds);
            VecMath.translateBox(queryBox, candidate.position);
            // Each candidate box is grown by the moving body's extents, so the body's reference
            // point can be swept as a single ray against it.
            VecMath.subtractInPlace(queryBox.max, body.bounds.min);
            VecMath.subtractInPlace(queryBox.min, body.bounds.max);
            sweepBoxes(sweep, queryBox, bestContact);
            if (bestContact.time >= 0) {
                if (result.time >= 0 && bestContact.time >= result.time) {
                    if (result.time != bestContact.time) {
                        continue;
                    }
                    VecMath.addInPlace(result.normal, bestContact.normal);
                    if (VecMath.normalizeIfLonger(result.normal, spacing)) {
                        continue;
                    }
                }
                result.set(bestContact);
            }
        }
        if (collider != null) {
            collider.sweepTerrainForBody(sweep, body, bestContact);
            if (bestContact.time >= 0) {
                if (result.time >= 0 && bestContact.time >= result.time) {
                    if (result.time != bestContact.time) {
                        return;
                    }
                    VecMath.addInPlace(result.normal, bestContact.normal);
                    if (VecMath.normalizeIfLonger(result.normal, spacing)) {
                        return;
                    }
                }
                result.set(bestContact);
            }
        }
    }

    /**
     * Leaves result untouched when the start point is inside the box but the movement leaves
     * through the nearest face. Otherwise it writes a contact at time 0 or the ray hit from
     * rayBoxIntersect.
     */
    private void sweepBoxes(Sweep sweep, BoundingBox box, Contact result) {
        BoundingBox tmp = tmpBox;
        tmp.copyFrom(box);
        if (VecMath.pointInBox(sweep.start, tmp)) {
            // Start point already inside: use the nearest face as the contact normal
            int minXDist = Math.abs(sweep.start.x - tmp.min.x);
            int minYDist = Math.abs(sweep.start.y - tmp.min.y);
            int minZDist = Math.abs(sweep.start.z - tmp.min.z);
            int maxXDist = Math.abs(sweep.start.x - tmp.max.x);
            int maxYDist = Math.abs(sweep.start.y - tmp.max.y);
            int maxZDist = Math.abs(sweep.start.z - tmp.max.z);
            Vec3 normalOut;
            Vec3 normalIn;
            // The face nearest the start point supplies the normal. Ties go to the first face in
            // the order min X, min Y, min Z, max X, max Y, max Z.
            if (minXDist <= minYDist && minXDist <= minZDist && minXDist <= maxXDist && minXDist <= maxYDist && minXDist <= maxZDist) {
                // A non-negative dot with the face's outward normal means the body is moving out
                // through that face or along it, so the contact is ignored.
                if (VecMath.dot(sweep.delta, VecMath.negUnitX) >= 0) {
                    return;
                }
                normalOut = result.normal;
                normalIn = VecMath.negUnitX;
            } else if (minYDist <= minZDist && minYDist <= maxXDist && minYDist <= maxYDist && minYDist <= maxZDist) {
                if (VecMath.dot(sweep.delta, VecMath.negUnitY) >= 0) {
                    return;
                }
                normalOut = result.normal;
                normalIn = VecMath.negUnitY;
            } else if (minZDist <= maxXDist && minZDist <= maxYDist && minZDist <= maxZDist) {
                if (VecMath.dot(sweep.delta, VecMath.negUnitZ) >= 0) {
                    return;
                }
                normalOut = result.normal;
                normalIn = VecMath.negUnitZ;
            } else if (maxXDist <= maxYDist && maxXDist <= maxZDist) {
                if (VecMath.dot(sweep.delta, VecMath.unitX) >= 0) {
                    return;
                }
                normalOut = result.normal;
                normalIn = VecMath.unitX;
            } else if (maxYDist <= maxZDist) {
                if (VecMath.dot(sweep.delta, VecMath.unitY) >= 0) {
                    return;
                }
                normalOut = result.normal;
                normalIn = VecMath.unitY;
            } else {
                if (VecMath.dot(sweep.delta, VecMath.unitZ) >= 0) {
                    return;
                }
                normalOut = result.normal;
                normalIn = VecMath.unitZ;
            }
            normalOut.set(normalIn);
            result.time = 0;
            result.position.set(sweep.start);
            return;
        }
        result.time = VecMath.rayBoxIntersect(sweep, tmp, result.position, result.normal);
    }

    /**
     * out stays zero without a partner, for a body whose mass is zero or less, or for a massless
     * partner.
     */
    private void computeFriction(HopEntity body, Vec3 velocity, HopEntity partner, int dt, Vec3 out) {
        out.set(VecMath.zero);
        if (partner == null || body.mass <= 0 || partner.mass == 0) {
            return;
        }
        Vec3 relativeVelocity = tmpVecU;
        relativeVelocity.set(VecMath.zero);
        Vec3 unitFriction = tmpVecV;
        unitFriction.set(VecMath.zero);
        Vec3 stopForce = tmpVecW;
        stopForce.set(VecMath.zero);
        Vec3 tangent = tmpVecX;
        tangent.set(VecMath.zero);
        // The normal force is the body's weight along the contact normal plus its applied force
        // along it. With gravity along -Z and an upward contact normal this is negative, so the
        // friction built from it points against the sliding tangent.
        int dot = (int)((long)VecMath.dot(gravity, body.contactNormal) * body.gravityScale >> 16);
        dot = (int)((long)dot * body.mass >> 16);
        int normalForce = dot + VecMath.dot(body.force, body.contactNormal);
        VecMath.subtract(relativeVelocity, velocity, partner.velocity);
        int speed = VecMath.length(relativeVelocity);
        VecMath.divideVector(tangent, relativeVelocity, speed);
        if (normalForce != 0 && speed > 0) {
            VecMath.scaleVector(unitFriction, tangent, normalForce);
            VecMath.scaleVector(out, unitFriction, body.staticFriction);
            // stopForce is the force that would cancel the relative sliding within this step, plus
            // the applied force along the tangent.
            VecMath.scaleVector(stopForce, relativeVelocity, -body.mass);
            VecMath.divideInPlace(stopForce, dt);
            dot = VecMath.dot(body.force, tangent);
            VecMath.scaleInPlace(tangent, dot);
            VecMath.addInPlace(stopForce, tangent);
            // When stopping the slide would need more than the static limit, kinetic friction
            // applies instead. Otherwise static friction exactly cancels the slide.
            if (VecMath.lengthSquared(stopForce) > VecMath.lengthSquared(out)) {
                VecMath.scaleVector(out, unitFriction, body.kineticFriction);
                return;
            }
            out.set(stopForce);
        }
    }
}
