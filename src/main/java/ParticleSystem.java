import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.VertexBuffer;

public final class ParticleSystem extends SceneRenderer {
    public HopEntity[] particles = new HopEntity[0];
    public int particleCount;
    public int timeStep;
    public int accumulator;
    public Vec3 tmpPosition = new Vec3();
    public Vec3 tmpVelocity = new Vec3();
    public VertexBuffer vertexBuffer = null;
    public IndexBuffer indexBuffer = null;
    public Appearance appearance = null;
    public Contact scratchContact = new Contact();
    public int meshOffsetX = 0;
    public int meshOffsetY = 0;
    public int integrationMode;
    public Vec3 gravity = new Vec3();
    public Vec3 wind = new Vec3();
    public int spacing;
    public int halfSpacing;
    public int maxSpeed;
    public Contact[] contacts = new Contact[0];
    public HopEntity[] bodies = new HopEntity[0];
    public int bodyCount = 0;
    public HopEntity[] neighbors = new HopEntity[0];
    public int neighborCount = 0;
    public int tolerance;
    public int maxStableSteps;
    public GameScreen collider;
    public Vec3 scratchForce = new Vec3();
    public Vec3 scratchPrevPos = new Vec3();
    public Vec3 scratchVelocity = new Vec3();
    public Vec3 scratchAccel = new Vec3();
    public Vec3 scratchA = new Vec3();
    public Vec3 scratchB = new Vec3();
    public Vec3 scratchC = new Vec3();
    public Vec3 scratchD = new Vec3();
    public Vec3 scratchE = new Vec3();
    public Vec3 scratchF = new Vec3();
    public Vec3 scratchG = new Vec3();
    public Vec3 scratchH = new Vec3();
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
        new Vec3();
        new Vec3();
        sweepSingle = new Sweep();
        sweepPair = new Sweep();
        boundingBox = new BoundingBox();
        new BoundingBox();
        segmentBox = new BoundingBox();
        candidateBox = new BoundingBox();
        new BoundingBox();
        tmpBox = new BoundingBox();
        tmpVecU = new Vec3();
        tmpVecV = new Vec3();
        tmpVecW = new Vec3();
        tmpVecX = new Vec3();
        timeStep = 0;
        accumulator = 0;
        initialize();
    }

    public final void update(int dt) {
        super.update(dt);
        if (timeStep == 0) {
            integrateStep(dt);
            for (int i = particleCount - 1; i >= 0; i--) {
                HopEntity dart = particles[i];
                dart.commitPositions();
                dart.tick(dt);
            }
        } else {
            accumulator += dt;
            if (accumulator >= timeStep) {
                for (int i = particleCount - 1; i >= 0; i--) {
                    HopEntity dart = particles[i];
                    dart.snapshotPositions();
                }
                while (accumulator >= timeStep) {
                    accumulator -= timeStep;
                    integrateStep(timeStep);
                    for (int i = particleCount - 1; i >= 0; i--) {
                        HopEntity dart = particles[i];
                        dart.tick(timeStep);
                    }
                }
            }
            int alpha = VecMath.fixedDiv(VecMath.intToFixed(accumulator), VecMath.intToFixed(timeStep));
            for (int i = particleCount - 1; i >= 0; i--) {
                HopEntity dart = particles[i];
                dart.interpolate(alpha);
            }
        }
        if (vertexBuffer != null) {
            // Place each particle's mesh on the static surface found below it, aligned to its normal
            for (int i = particleCount - 1; i >= 0; i--) {
                HopEntity dart;
                dart = particles[i];
                if (dart.hidden) {
                    tmpPosition.set(dart.translation);
                    tmpPosition.z -= meshOffsetX;
                    findContact(dart.translation, tmpPosition, dart, scratchContact);
                    if (scratchContact.other != null && scratchContact.other.isFlipped()) {
                        Mesh mesh;
                        mesh = dart.mesh;
                        Vec3 offset = scratchContact.offset;
                        Vec3 normal = scratchContact.point;
                        ((Transformable) mesh).setTranslation(SceneNode2.toFloat(offset.x), SceneNode2.toFloat(offset.y), SceneNode2.toFloat(offset.z + meshOffsetY));
                        ((Node) mesh).setRenderingEnable(true);
                        if (normal.isEqualTo(VecMath.negUnitZ)) {
                            ((Transformable) mesh).setOrientation(0.0f, 0.0f, 0.0f, 0.0f);
                        } else if (normal.isEqualTo(VecMath.unitZ)) {
                            ((Transformable) mesh).setOrientation(180.0f, 1.0f, 0.0f, 0.0f);
                        } else {
                            VecMath.cross(tmpPosition, VecMath.negUnitZ, normal);
                            int length = VecMath.length(tmpPosition);
                            int angle = VecMath.angleToFixed(VecMath.fixedAcos(VecMath.dot(VecMath.negUnitZ, normal)));
                            int inverseLength = VecMath.fixedDiv(65536, length);
                            tmpPosition.x = VecMath.fixedMul(tmpPosition.x, inverseLength);
                            tmpPosition.y = VecMath.fixedMul(tmpPosition.y, inverseLength);
                            tmpPosition.z = VecMath.fixedMul(tmpPosition.z, inverseLength);
                            ((Transformable) mesh).setOrientation(SceneNode2.toFloat(-angle), SceneNode2.toFloat(tmpPosition.x), SceneNode2.toFloat(tmpPosition.y), SceneNode2.toFloat(tmpPosition.z));
                        }
                        continue;
                    }
                }
                ((Node) dart.mesh).setRenderingEnable(false);
            }
        }
    }

    public final void addParticle(HopEntity particle) {
        int i;
        for (i = 0; i < particleCount && particles[i] != particle; i++) {
        }
        if (i == particleCount) {
            if (particles.length < particleCount + 1) {
                HopEntity[] doubled = new HopEntity[particleCount + 1];
                System.arraycopy(particles, 0, doubled, 0, particles.length);
                particles = doubled;
            }
            particles[particleCount] = particle;
            particleCount++;
        }
        if (vertexBuffer != null) {
            particle.mesh = new Mesh(vertexBuffer, indexBuffer, appearance);
            particle.mesh.setRenderingEnable(false);
            ((Group)world).addChild(particle.mesh);
        }
    }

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
            ((Group)world).removeChild(particle.mesh);
            particle.mesh = null;
        }
    }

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
        halfSpacing = spacing >> 2;
    }

    public final void setGravity(Vec3 value) {
        gravity.set(value);
        for (int i = 0; i < bodyCount; i++) {
            bodies[i].boundsDirty = true;
            bodies[i].cacheFrames = 0;
        }
    }

    public final void setWind(Vec3 value) {
        wind.set(value);
    }

    public final void setTolerance(int value) {
        tolerance = VecMath.fixedMul(value, value);
    }

    public final void addBody(HopEntity body) {
        int i;
        for (i = 0; i < bodyCount && bodies[i] != body; i++) {
        }
        if (i == bodyCount) {
            if (bodies.length < bodyCount + 1) {
                HopEntity[] doubled = new HopEntity[bodyCount + 1];
                System.arraycopy(bodies, 0, doubled, 0, bodies.length);
                bodies = doubled;
                neighbors = new HopEntity[bodies.length];
            }
            bodies[bodyCount] = body;
            bodyCount++;
            body.boundsDirty = true;
            body.cacheFrames = 0;
        }
    }

    public final void removeBody(HopEntity body) {
        body.nextHop = null;
        body.prevHop = null;
        for (int i = 0; i < bodyCount; i++) {
            HopEntity other;
            other = bodies[i];
            if (other.prevHop == body) {
                other.prevHop = null;
            }
            if (other.nextHop == body) {
                other.nextHop = null;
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

    private void integrateStep(int dt) {
        Vec3 center;
        center = scratchForce;
        center.clear();
        Vec3 origin;
        origin = scratchPrevPos;
        origin.clear();
        Vec3 prevCenter;
        prevCenter = scratchVelocity;
        prevCenter.clear();
        Vec3 prevOrigin;
        prevOrigin = scratchAccel;
        prevOrigin.clear();
        Vec3 midPoint;
        midPoint = scratchA;
        midPoint.clear();
        Vec3 midCenter;
        midCenter = scratchB;
        midCenter.clear();
        Vec3 midOrigin;
        midOrigin = scratchC;
        midOrigin.clear();
        Vec3 higherPoint;
        higherPoint = scratchD;
        higherPoint.clear();
        Vec3 higherCenter;
        higherCenter = scratchE;
        higherCenter.clear();
        Vec3 higherOrigin;
        higherOrigin = scratchF;
        higherOrigin.clear();
        Vec3 finalPoint;
        finalPoint = scratchG;
        finalPoint.clear();
        Vec3 finalCenter;
        finalCenter = scratchH;
        finalCenter.clear();
        Contact tmpContact;
        tmpContact = scratchContactA;
        tmpContact.reset();
        int contactCount = 0;
        int dtSq = VecMath.digitWeight(dt);
        for (int q = 0; q < bodyCount; q++) {
            HopEntity body;
            if ((body = bodies[q]).boundsDirty) {
                HopEntity n;
                n = body.nextHop;
                computeBondForce(body, body.targetPosition, n, dtSq, higherPoint);
                // Fixed-point reciprocal of the body's mass
                int octantCount = body.facing > 0 ? (int)(281474976710656L / body.facing >> 16) : 0;
                if (integrationMode == 0) {
                    VecMath.scaleVector(midCenter, gravity, (int)((long)body.scale * dtSq >> 16));
                    VecMath.add(prevOrigin, body.targetPosition, midCenter);
                    if (body.facing != 0) {
                        VecMath.subtract(midCenter, body.targetPosition, wind);
                        VecMath.scaleInPlace(midCenter, body.age);
                        VecMath.subtract(midCenter, body.velocity, midCenter);
                        VecMath.addInPlace(midCenter, higherPoint);
                        VecMath.scaleInPlace(midCenter, (int)((long)dtSq * octantCount >> 16));
                        VecMath.addInPlace(prevOrigin, midCenter);
                    }
                } else if (integrationMode == 1) {
                    VecMath.scaleVector(higherCenter, gravity, (int)((long)body.scale * dtSq >> 16));
                    higherOrigin.set(higherCenter);
                    if (body.facing != 0) {
                        VecMath.subtract(midOrigin, body.targetPosition, wind);
                        VecMath.scaleVector(midCenter, midOrigin, body.age);
                        VecMath.subtract(midCenter, body.velocity, midCenter);
                        VecMath.addInPlace(midCenter, higherPoint);
                        VecMath.scaleInPlace(midCenter, (int)((long)dtSq * octantCount >> 16));
                        VecMath.addInPlace(higherCenter, midCenter);
                        midPoint.set(higherPoint);
                        VecMath.add(midCenter, body.targetPosition, higherCenter);
                        computeBondForce(body, midCenter, n, dtSq, higherPoint);
                        VecMath.add(midCenter, midOrigin, higherCenter);
                        VecMath.scaleInPlace(midCenter, body.age);
                        VecMath.subtract(midCenter, body.velocity, midCenter);
                        VecMath.addInPlace(midCenter, higherPoint);
                        VecMath.scaleInPlace(midCenter, (int)((long)dtSq * octantCount >> 16));
                        VecMath.addInPlace(higherCenter, midCenter);
                        VecMath.addInPlace(higherPoint, midPoint);
                        VecMath.scaleInPlace(higherPoint, 32768);
                    }
                    VecMath.add(midCenter, higherCenter, higherOrigin);
                    VecMath.scaleInPlace(midCenter, 32768);
                    VecMath.add(prevOrigin, body.targetPosition, midCenter);
                } else if (integrationMode == 2) {
                    throw new RuntimeException("IT_RUNGE_KUTTA not implemented");
                }
                if (n != null && !n.isFlipped()) {
                    VecMath.scaleVector(midPoint, higherPoint, -65536);
                    n.addVelocity(midPoint);
                }
                if (prevOrigin.x > maxSpeed) {
                    prevOrigin.x = maxSpeed;
                }
                if (prevOrigin.x < -maxSpeed) {
                    prevOrigin.x = -maxSpeed;
                }
                if (prevOrigin.y > maxSpeed) {
                    prevOrigin.y = maxSpeed;
                }
                if (prevOrigin.y < -maxSpeed) {
                    prevOrigin.y = -maxSpeed;
                }
                if (prevOrigin.z > maxSpeed) {
                    prevOrigin.z = maxSpeed;
                }
                if (prevOrigin.z < -maxSpeed) {
                    prevOrigin.z = -maxSpeed;
                }
                center.set(body.position);
                if (integrationMode == 0) {
                    VecMath.scaleVector(midPoint, prevOrigin, dtSq);
                    VecMath.add(origin, center, midPoint);
                } else if (integrationMode == 1 || integrationMode == 2) {
                    VecMath.scaleVector(higherCenter, body.targetPosition, dtSq);
                    VecMath.scaleVector(higherOrigin, prevOrigin, dtSq);
                    VecMath.add(midPoint, higherCenter, higherOrigin);
                    VecMath.scaleInPlace(midPoint, 32768);
                    VecMath.add(origin, center, midPoint);
                }
                body.targetPosition.set(prevOrigin);
                body.resetVelocity();
                int k = 1;
                boolean flag = false;
                if (body.rotation != 1) {
                    VecMath.subtract(midPoint, origin, center);
                    if (isBelowSpacing(midPoint)) {
                        origin.set(center);
                        flag = true;
                    } else {
                        if (midPoint.x < 0) {
                            midPoint.x = (int)((long)midPoint.x * -65536 >> 16);
                        }
                        if (midPoint.y < 0) {
                            midPoint.y = (int)((long)midPoint.y * -65536 >> 16);
                        }
                        if (midPoint.z < 0) {
                            midPoint.z = (int)((long)midPoint.z * -65536 >> 16);
                        }
                        int j = midPoint.x;
                        if (midPoint.y > j) {
                            j = midPoint.y;
                        }
                        if (midPoint.z > j) {
                            j = midPoint.z;
                        }
                        j += spacing;
                        BoundingBox queryBox;
                        queryBox = boundingBox;
                        queryBox.copyFrom(body.bounds);
                        VecMath.translateBox(queryBox, origin);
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
                    if (k == 1) {
                        k = 0;
                    } else {
                        VecMath.subtract(midPoint, origin, center);
                        if (isBelowSpacing(midPoint)) {
                            origin.set(center);
                            break;
                        }
                    }
                    findContactFor(body, center, origin, tmpContact);
                    if (tmpContact.time < 0) {
                        break;
                    }
                    if (tmpContact.other != body.nextHop && (body.layer != null || tmpContact.other.layer != null)) {
                        tmpContact.self = body;
                        VecMath.subtract(tmpContact.relativeVelocity, body.targetPosition, tmpContact.other.targetPosition);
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
                    int padding = body.visible ? body.halfWidth : (int)(((long)(body.halfWidth + other.halfWidth) << 32) / 131072L >> 16);
                    VecMath.subtract(midPoint, other.targetPosition, body.targetPosition);
                    int len = (int)((long)(65536 + padding) * VecMath.dot(midPoint, tmpContact.point) >> 16);
                    midPoint.clear();
                    if (body.facing != 0 && other.facing != 0) {
                        int octantA = body.isFlipped() ? 0 : (int)(281474976710656L / body.facing >> 16);
                        int octantB = other.isFlipped() ? 0 : (int)(281474976710656L / other.facing >> 16);
                        int b = octantA + octantB != 0 ? (int)(((long)len << 32) / (octantA + octantB) >> 16) : 0;
                        if (!body.isFlipped()) {
                            VecMath.scaleVector(midCenter, tmpContact.point, b);
                            VecMath.scaleInPlace(midCenter, octantA);
                            VecMath.addInPlace(body.targetPosition, midCenter);
                        }
                        if (!other.isFlipped() && body.rotation == 0) {
                            if (body.isFlipped()) {
                                VecMath.subtract(midPoint, other.targetPosition, body.targetPosition);
                                VecMath.scaleVector(midPoint, tmpContact.point, (int)(131072L * VecMath.dot(midPoint, tmpContact.point) >> 16));
                            } else {
                                VecMath.scaleVector(midPoint, tmpContact.point, b);
                                VecMath.scaleInPlace(midPoint, octantB);
                            }
                        }
                    } else if (other.facing == 0 && body.rotation == 0) {
                        VecMath.scaleVector(midPoint, tmpContact.point, len);
                    } else if (body.facing == 0) {
                        VecMath.scaleVector(midCenter, tmpContact.point, len);
                        VecMath.addInPlace(body.targetPosition, midCenter);
                    }
                    if (VecMath.lengthSquared(midPoint) >= tolerance) {
                        other.boundsDirty = true;
                        other.cacheFrames = 0;
                        VecMath.subtractInPlace(other.targetPosition, midPoint);
                    }
                    midPoint.set(tmpContact.point);
                    snapToSpacing(midPoint);
                    VecMath.addInPlace(midPoint, tmpContact.offset);
                    VecMath.subtract(midOrigin, origin, midPoint);
                    if (body.rotation == 0 && tmpContact.other.rotation == 0) {
                        if (body.prevHop == tmpContact.other) {
                            body.nextHop = tmpContact.other;
                            body.tmpDirection.set(tmpContact.point);
                        } else {
                            body.prevHop = tmpContact.other;
                            body.nextHop = null;
                        }
                    }
                    if (isBelowSpacing(midOrigin)) {
                        origin.set(midPoint);
                        break;
                    }
                    if (i > 4) {
                        origin.set(midPoint);
                        break;
                    }
                    if (!VecMath.clampLengthInto(prevOrigin, body.targetPosition, spacing)) {
                        origin.set(midPoint);
                        break;
                    }
                    center.set(midPoint);
                    VecMath.scaleInPlace(prevOrigin, VecMath.length(midOrigin));
                    VecMath.scaleVector(midPoint, tmpContact.point, VecMath.dot(prevOrigin, tmpContact.point));
                    VecMath.subtractInPlace(prevOrigin, midPoint);
                    VecMath.add(origin, center, prevOrigin);
                    i++;
                }
                if (tmpContact.time < 0 && i == 0) {
                    if (body.nextHop != null && body.rotation == 0 && body.nextHop.rotation == 0) {
                        body.prevHop = body.nextHop;
                        body.nextHop = null;
                    } else {
                        body.prevHop = null;
                    }
                }
                if (VecMath.distanceSquared(origin, body.position) < tolerance) {
                    body.cacheFrames++;
                    if (body.cacheFrames > maxStableSteps) {
                        body.boundsDirty = false;
                        body.cacheFrames = 0;
                    }
                } else {
                    body.cacheFrames = 0;
                }
                body.setPositionSilently(origin);
            }
        }
        // Notify both sides of every recorded contact
        for (int idx = 0; idx < contactCount; idx++) {
            Contact contact = contacts[idx];
            Dart dart;
            if ((dart = contact.self.layer) != null) {
                dart.onImpact(contact);
            }
            HopEntity tmp = contact.other;
            contact.other = contact.self;
            contact.self = tmp;
            Dart other;
            other = contact.self.layer;
            if (tmp.rotation == 0 && other != null) {
                VecMath.negate(contact.point);
                VecMath.negate(contact.relativeVelocity);
                other.onImpact(contact);
            }
        }
    }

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

    private void snapToSpacing(Vec3 vec) {
        vec.x = vec.x >= halfSpacing ? spacing : (vec.x <= -halfSpacing ? -spacing : 0);
        vec.y = vec.y >= halfSpacing ? spacing : (vec.y <= -halfSpacing ? -spacing : 0);
        vec.z = vec.z >= halfSpacing ? spacing : (vec.z <= -halfSpacing ? -spacing : 0);
    }

    private boolean isBelowSpacing(Vec3 vec) {
        if (vec.x >= spacing || vec.x <= -spacing || vec.y >= spacing || vec.y <= -spacing || vec.z >= spacing || vec.z <= -spacing) {
            return false;
        }
        return true;
    }

    public final void findContact(Vec3 start, Vec3 end, HopEntity exclude, Contact result) {
        Sweep sweep;
        sweep = sweepPair;
        sweep.init(start, end);
        bestContact.reset();
        result.time = -65536;
        BoundingBox sweepBox;
        sweepBox = segmentBox;
        sweepBox.setBounds(start, start);
        sweepBox.expandToInclude(end);
        neighborCount = collectOverlapping(sweepBox, neighbors);
        for (int i = 0; i < neighborCount; i++) {
            HopEntity candidate = neighbors[i];
            if (exclude != candidate && candidate.rotation == 0) {
                bestContact.reset();
                bestContact.other = candidate;
                BoundingBox queryBox;
                queryBox = candidateBox;
                queryBox.copyFrom(candidate.bounds);
                VecMath.translateBox(queryBox, candidate.position);
                sweepBoxes(sweep, queryBox, bestContact);
                if (bestContact.time >= 0) {
                    if (result.time >= 0 && bestContact.time >= result.time) {
                        if (result.time != bestContact.time) {
                            continue;
                        }
                        VecMath.addInPlace(result.point, bestContact.point);
                        if (VecMath.clampLength(result.point, spacing)) {
                            continue;
                        }
                    }
                    result.set(bestContact);
                }
            }
        }
        if (collider != null) {
            collider.snapToTerrain(sweep, bestContact);
            if (bestContact.time >= 0) {
                if (result.time >= 0 && bestContact.time >= result.time) {
                    if (result.time != bestContact.time) {
                        return;
                    }
                    VecMath.addInPlace(result.point, bestContact.point);
                    if (VecMath.clampLength(result.point, spacing)) {
                        return;
                    }
                }
                result.set(bestContact);
            }
        }
    }

    private void findContactFor(HopEntity body, Vec3 start, Vec3 end, Contact result) {
        Sweep sweep;
        result.time = -65536;
        if (body.rotation == 1) {
            return;
        }
        sweep = sweepSingle;
        sweep.init(start, end);
        for (int i = 0; i < neighborCount; i++) {
            HopEntity candidate;
            candidate = neighbors[i];
            if (body == candidate || candidate.rotation != 0) {
                continue;
            }
            bestContact.reset();
            bestContact.other = candidate;
            BoundingBox queryBox;
            queryBox = candidateBox;
            queryBox.copyFrom(candidate.bounds);
            VecMath.translateBox(queryBox, candidate.position);
            VecMath.subtractInPlace(queryBox.max, body.bounds.min);
            VecMath.subtractInPlace(queryBox.min, body.bounds.max);
            sweepBoxes(sweep, queryBox, bestContact);
            if (bestContact.time >= 0) {
                if (result.time >= 0 && bestContact.time >= result.time) {
                    if (result.time != bestContact.time) {
                        continue;
                    }
                    VecMath.addInPlace(result.point, bestContact.point);
                    if (VecMath.clampLength(result.point, spacing)) {
                        continue;
                    }
                }
                result.set(bestContact);
            }
        }
        if (collider != null) {
            collider.snapToTerrainAbove(sweep, body, bestContact);
            if (bestContact.time >= 0) {
                if (result.time >= 0 && bestContact.time >= result.time) {
                    if (result.time != bestContact.time) {
                        return;
                    }
                    VecMath.addInPlace(result.point, bestContact.point);
                    if (VecMath.clampLength(result.point, spacing)) {
                        return;
                    }
                }
                result.set(bestContact);
            }
        }
    }

    private void sweepBoxes(Sweep sweep, BoundingBox box, Contact result) {
        BoundingBox tmp;
        tmp = tmpBox;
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
            if (minXDist <= minYDist && minXDist <= minZDist && minXDist <= maxXDist && minXDist <= maxYDist && minXDist <= maxZDist) {
                if (VecMath.dot(sweep.delta, VecMath.negUnitX) >= 0) {
                    return;
                }
                normalOut = result.point;
                normalIn = VecMath.negUnitX;
            } else if (minYDist <= minZDist && minYDist <= maxXDist && minYDist <= maxYDist && minYDist <= maxZDist) {
                if (VecMath.dot(sweep.delta, VecMath.negUnitY) >= 0) {
                    return;
                }
                normalOut = result.point;
                normalIn = VecMath.negUnitY;
            } else if (minZDist <= maxXDist && minZDist <= maxYDist && minZDist <= maxZDist) {
                if (VecMath.dot(sweep.delta, VecMath.negUnitZ) >= 0) {
                    return;
                }
                normalOut = result.point;
                normalIn = VecMath.negUnitZ;
            } else if (maxXDist <= maxYDist && maxXDist <= maxZDist) {
                if (VecMath.dot(sweep.delta, VecMath.unitX) >= 0) {
                    return;
                }
                normalOut = result.point;
                normalIn = VecMath.unitX;
            } else if (maxYDist <= maxZDist) {
                if (VecMath.dot(sweep.delta, VecMath.unitY) >= 0) {
                    return;
                }
                normalOut = result.point;
                normalIn = VecMath.unitY;
            } else {
                if (VecMath.dot(sweep.delta, VecMath.unitZ) >= 0) {
                    return;
                }
                normalOut = result.point;
                normalIn = VecMath.unitZ;
            }
            normalOut.set(normalIn);
            result.time = 0;
            result.offset.set(sweep.start);
            return;
        }
        result.time = VecMath.rayBoxIntersect(sweep, tmp, result.offset, result.point);
    }

    private void computeBondForce(HopEntity body, Vec3 position, HopEntity target, int dt, Vec3 out) {
        out.set(VecMath.zero);
        if (target == null || body.facing <= 0 || target.facing == 0) {
            return;
        }
        int dot = 0;
        int force = 0;
        Vec3 direction;
        direction = tmpVecU;
        direction.set(VecMath.zero);
        Vec3 correction;
        correction = tmpVecV;
        correction.set(VecMath.zero);
        Vec3 stretch;
        stretch = tmpVecW;
        stretch.set(VecMath.zero);
        Vec3 tangent;
        tangent = tmpVecX;
        tangent.set(VecMath.zero);
        dot = (int)((long)VecMath.dot(gravity, body.tmpDirection) * body.scale >> 16);
        dot = (int)((long)dot * body.facing >> 16);
        force = dot + VecMath.dot(body.velocity, body.tmpDirection);
        VecMath.subtract(direction, position, target.targetPosition);
        int distance = VecMath.length(direction);
        VecMath.divideVector(tangent, direction, distance);
        if (force != 0 && distance > 0) {
            VecMath.scaleVector(correction, tangent, force);
            VecMath.scaleVector(out, correction, body.pivotX);
            VecMath.scaleVector(stretch, direction, -body.facing);
            VecMath.divideInPlace(stretch, dt);
            dot = VecMath.dot(body.velocity, tangent);
            VecMath.scaleInPlace(tangent, dot);
            VecMath.addInPlace(stretch, tangent);
            if (VecMath.lengthSquared(stretch) > VecMath.lengthSquared(out)) {
                VecMath.scaleVector(out, correction, body.pivotY);
                return;
            }
            out.set(stretch);
        }
    }
}
