/**
 * Static Q16 fixed-point helpers, where 65536 is 1.0: scalar conversion and arithmetic, polynomial
 * trigonometry in Q16 radians with 205887 as pi, Vec3 and Matrix3 operations, and axis-aligned box
 * tests. Products are taken in long and shifted right by 16. Quotients shift left by 32 before
 * dividing and right by 16 after, so bits below Q16 are dropped. Methods producing vectors,
 * matrices or boxes write into an argument instead of allocating.
 */
public final class VecMath {
    /**
     * Shared instances whose components stay writable; clearForce and rayBoxIntersect copy from
     * them, so writing into one changes every user.
     */
    public static final Vec3 zero = new Vec3();
    public static final Vec3 unitX = new Vec3(65536, 0, 0);
    public static final Vec3 negUnitX = new Vec3(-65536, 0, 0);
    public static final Vec3 unitY = new Vec3(0, 65536, 0);
    public static final Vec3 negUnitY = new Vec3(0, -65536, 0);
    public static final Vec3 unitZ = new Vec3(0, 0, 65536);
    public static final Vec3 negUnitZ = new Vec3(0, 0, -65536);
    public static final Matrix3 identity = new Matrix3();

    public static int milliToFixed(int value) {
        // Multiplies by about 65.536 through truncated partial terms, turning thousandths into
        // Q16: 1000 gives 65000+500+30+6 = 65536, while 15 gives 975+5 = 980 against an exact 983.
        return ((value / 1) * 65) + ((value / 10) * 5) + ((value / 100) * 3) + ((value / 1000) * 6);
    }

    public static int fixedToInt(int fixed) {
        // The arithmetic shift rounds toward negative infinity, so -32768 (-0.5) gives -1.
        return fixed >> 16;
    }

    public static int intToFixed(int value) {
        return value << 16;
    }

    /**
     * Takes Q16 degrees: 90.0 (5898240) times pi gives 18529830, and dividing by 180.0 leaves
     * 102943, which is pi/2.
     */
    public static int degreesToRadians(int degrees) {
        // Degrees to radians in Q16 (205887 is pi, 11796480 is 180)
        return (int)( ( ( (long)( (int)( ( (long)degrees * 205887L ) >> 16 ) ) << 32 ) / 11796480L ) >> 16 );
    }

    public static int radiansToDegrees(int radians) {
        // Radians to degrees in Q16 (205887 is pi, 11796480 is 180)
        return (int)( ( ( (long)( (int)( ( (long)radians * 11796480L ) >> 16 ) ) << 32 ) / 205887L ) >> 16 );
    }

    public static int fixedMul(int x, int y) {
        long product = (long)x * (long)y;
        return (int)(product >> 16);
    }

    public static int fixedDiv(int x, int y) {
        // Leaves x*65536/y, e.g. 1.0/2.0 gives 32768; a y of 0 throws ArithmeticException from the
        // long division.
        long dividend = (long)x << 32;
        return (int)((dividend / (long)y) >> 16);
    }

    public static int fixedSqrt(int value) {
        // Runs a fixed eight steps with no convergence test; for 4.0 the guesses go 2.5, then
        // about 2.05, toward 131072, and 1.0 stays exactly 65536.
        int guess = (value + 65536) >> 1; // Initial guess

        // Newton-Raphson iterations
        for (int i = 0; i < 8; i++) {
            guess = (guess + fixedDiv(value, guess)) >> 1;
        }

        return guess;
    }

    public static int fixedSin(int angle) {
        // Folds angles in 0..2pi into 0..pi/2 with a sign, so one polynomial serves the whole
        // turn.
        int sign = 1;
        
        // Quadrant selection using fixed-point thresholds (102943 = pi/2, 205887 = pi, 411774 = 2*pi)
        if (angle > 102943 && angle <= 205887) {
            angle = 205887 - angle;
        } else if (angle > 205887 && angle <= 308830) {
            angle = angle - 205887;
            sign = -1;
        } else if (angle > 308830) {
            angle = 411774 - angle;
            sign = -1;
        }
        
        // Polynomial: x * (1 - x²/6 + x⁴/120), the sine series
        int x2 = fixedMul(angle, angle);           // x²
        // Horner form ((498*x2 - 10882)*x2 + 1.0)*angle; at pi/2 (102943) x2 is 161701 and the
        // result is 65526, just under 1.0.
        int term = fixedMul(498, x2);
        term -= 10882;
        term = fixedMul(term, x2);
        term += 65536;
        term = fixedMul(term, angle);

        return sign * term;
    }

    public static int fixedCos(int angle) {
        // Folds like fixedSin, but the fourth quadrant keeps a positive sign because the cosine
        // polynomial is even.
        int sign = 1;
        
        // Result is negative in the second and third quadrants
        if (angle > 102943 && angle <= 205887) {
            // Second quadrant: angle = 180° - angle
            angle = 205887 - angle;
            sign = -1;
        } else if (angle > 102943 && angle <= 308830) {
            // Third quadrant: angle = angle - 180°
            angle = angle - 205887;
            sign = -1;
        } else if (angle > 308830) {
            // Fourth quadrant: angle = 360° - angle
            angle = 411774 - angle;
        }
        
        // Polynomial: 1 - x²/2 + x⁴/24, the cosine series
        int x2 = fixedMul(angle, angle);           // x²
        // At 0 this gives 65536; at pi (205887) the fold makes the angle 0 and the sign turns the
        // result into -65536.
        int term = fixedMul(2328, x2);
        term -= 32551;
        term = fixedMul(term, x2);

        term += 65536;
        term *= sign;
        return term;
    }

    public static int fixedTanApprox(int angle) {
        // No range folding, so the angle is used as given: 0.5 (32768) yields 35785, about 0.546.
        int x2 = fixedMul(angle, angle);

        int term = fixedMul(13323, x2);
        term += 20810;
        term = fixedMul(term, x2);
        term += 65536;
        term = fixedMul(term, angle);

        return term;
    }

    public static int fixedAtan(int value) {
        // Odd polynomial up to the ninth power, evaluated inside out; 1.0 passes through -4214,
        // 7591 and -14055 to 51472, which is pi/4.
        int x2 = fixedMul(value, value);
        int term = fixedMul(1365, x2);
        term -= 5579;
        term = fixedMul(term, x2);
        term += 11805;
        term = fixedMul(term, x2);
        term -= 21646;
        term = fixedMul(term, x2);
        term += 65527;
        term = fixedMul(term, value);

        return term;
    }

    public static int fixedAcos(int value) {
        // Uses acos(-x) = pi - acos(x), so the polynomial only sees non-negative input.
        if (value < 0) {
            return 205887 - fixedAcos(-value);
        }
        // A value above 1.0 would give the square root a negative argument; at 0 the square root
        // is exactly 65536 and the result is 102939, near pi/2.
        int sqrtTerm = fixedSqrt(65536 - value);
        int term = fixedMul(-1228, value);
        term += 4866;
        term = fixedMul(term, value);
        term -= 13901;
        term = fixedMul(term, value);
        term += 102939;
        term = fixedMul(term, sqrtTerm);

        return term;
    }

    public static void negate(Vec3 v) {
        v.x = -v.x;
        v.y = -v.y;
        v.z = -v.z;
    }

    public static void add(Vec3 out, Vec3 a, Vec3 b) {
        out.x = a.x + b.x;
        out.y = a.y + b.y;
        out.z = a.z + b.z;
    }

    public static void addInPlace(Vec3 v, Vec3 other) {
        v.x += other.x;
        v.y += other.y;
        v.z += other.z;
    }

    public static void subtract(Vec3 out, Vec3 a, Vec3 b) {
        out.x = a.x - b.x;
        out.y = a.y - b.y;
        out.z = a.z - b.z;
    }

    public static void subtractInPlace(Vec3 v, Vec3 other) {
        v.x -= other.x;
        v.y -= other.y;
        v.z -= other.z;
    }

    public static void scaleVector(Vec3 out, Vec3 v, int scalar) {
        // scalar is Q16, so 32768 halves the vector; each component is read before it is written,
        // so out may be v.
        out.x = (int)(((long)v.x * scalar) >> 16);
        out.y = (int)(((long)v.y * scalar) >> 16);
        out.z = (int)(((long)v.z * scalar) >> 16);
    }

    public static void scaleInPlace(Vec3 v, int scalar) {
        v.x = (int)(((long)v.x * scalar) >> 16);
        v.y = (int)(((long)v.y * scalar) >> 16);
        v.z = (int)(((long)v.z * scalar) >> 16);
    }

    public static void divideVector(Vec3 out, Vec3 v, int divisor) {
        // One division gives the Q16 reciprocal 2^32/divisor, which then scales all three
        // components: divisor 3.0 (196608) gives 21845, about 0.33332. A zero divisor throws
        // ArithmeticException.
        int inverse = (int)((281474976710656L / divisor) >> 16);
        out.x = (int)(((long)v.x * inverse) >> 16);
        out.y = (int)(((long)v.y * inverse) >> 16);
        out.z = (int)(((long)v.z * inverse) >> 16);
    }

    public static void divideInPlace(Vec3 v, int divisor) {
        int inverse = (int)((281474976710656L / divisor) >> 16);
        v.x = (int)(((long)v.x * inverse) >> 16);
        v.y = (int)(((long)v.y * inverse) >> 16);
        v.z = (int)(((long)v.z * inverse) >> 16);
    }

    public static int dot(Vec3 a, Vec3 b) {
        // Each product is floored before summing, so up to three rounding errors add up.
        return (int)(((long)a.x * b.x) >> 16) + (int)(((long)a.y * b.y) >> 16) + (int)(((long)a.z * b.z) >> 16);
    }

    public static void cross(Vec3 out, Vec3 a, Vec3 b) {
        // out.x is written before out.y and out.z read a.x and b.x, so out must be a different
        // object from a and b.
        out.x = (int)(((long)a.y * b.z) >> 16) - (int)(((long)a.z * b.y) >> 16);
        out.y = (int)(((long)a.z * b.x) >> 16) - (int)(((long)a.x * b.z) >> 16);
        out.z = (int)(((long)a.x * b.y) >> 16) - (int)(((long)a.y * b.x) >> 16);
    }

    public static int lengthSquared(Vec3 v) {
        // The Q16 result fits an int only while the squared length stays under 32768.0, which is a
        // length under about 181.
        return (int)(((long)v.x * v.x) >> 16) + (int)(((long)v.y * v.y) >> 16) + (int)(((long)v.z * v.z) >> 16);
    }

    public static int distanceSquared(Vec3 a, Vec3 b) {
        int dx = a.x - b.x;
        int dy = a.y - b.y;
        int dz = a.z - b.z;
        return (int)(((long)dx * dx) >> 16) + (int)(((long)dy * dy) >> 16) + (int)(((long)dz * dz) >> 16);
    }

    public static int length(Vec3 v) {
        return fixedSqrt(lengthSquared(v));
    }

    public static int distance(Vec3 a, Vec3 b) {
        return fixedSqrt(distanceSquared(a, b));
    }

    public static void normalize(Vec3 v) {
        int len = length(v);
        int inverse = (int)((281474976710656L / len) >> 16);
        v.x = (int)(((long)v.x * inverse) >> 16);
        v.y = (int)(((long)v.y * inverse) >> 16);
        v.z = (int)(((long)v.z * inverse) >> 16);
    }

    public static boolean normalizeIntoIfLonger(Vec3 out, Vec3 v, int threshold) {
        int len = length(v);
        // With a threshold of 0 or more, the test ensures a positive length before its reciprocal
        // is taken; when the test fails, out is left untouched.
        if (len > threshold) {
            int inv = (int)((281474976710656L / len) >> 16);
            out.x = (int)(((long)v.x * inv) >> 16);
            out.y = (int)(((long)v.y * inv) >> 16);
            out.z = (int)(((long)v.z * inv) >> 16);
            return true;
        } else {
            return false;
        }
    }

    public static boolean normalizeIfLonger(Vec3 v, int threshold) {
        int len = length(v);
        if (len > threshold) {
            int inv = (int)((281474976710656L / len) >> 16);
            v.x = (int)(((long)v.x * inv) >> 16);
            v.y = (int)(((long)v.y * inv) >> 16);
            v.z = (int)(((long)v.z * inv) >> 16);
            return true;
        } else {
            return false;
        }
    }

    private static boolean allGreater(Vec3 a, Vec3 b) {
        // Strict comparisons, so pointInBox treats a point on a face as outside.
        if (a.x > b.x && a.y > b.y && a.z > b.z) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean allLess(Vec3 a, Vec3 b) {
        if (a.x < b.x && a.y < b.y && a.z < b.z) {
            return true;
        } else {
            return false;
        }
    }

    public static void transformByMatrix(Vec3 v, Matrix3 m) {
        // elements is column-major, so indices 0, 3 and 6 form row 0; results go to locals first
        // because v is both input and output.
        int nx = (int)(((long)m.elements[0] * v.x) >> 16) + (int)(((long)m.elements[3] * v.y) >> 16) + (int)(((long)m.elements[6] * v.z) >> 16);
        int ny = (int)(((long)m.elements[1] * v.x) >> 16) + (int)(((long)m.elements[4] * v.y) >> 16) + (int)(((long)m.elements[7] * v.z) >> 16);
        int nz = (int)(((long)m.elements[2] * v.x) >> 16) + (int)(((long)m.elements[5] * v.y) >> 16) + (int)(((long)m.elements[8] * v.z) >> 16);
        v.x = nx;
        v.y = ny;
        v.z = nz;
    }

    public static void setMatrixFromAxes(Matrix3 m, Vec3 row0, Vec3 row1, Vec3 row2) {
        m.elements[0] = row0.x;
        m.elements[3] = row0.y;
        m.elements[6] = row0.z;
        m.elements[1] = row1.x;
        m.elements[4] = row1.y;
        m.elements[7] = row1.z;
        m.elements[2] = row2.x;
        m.elements[5] = row2.y;
        m.elements[8] = row2.z;
    }

    public static void setRotationX(Matrix3 m, int angle) {
        int cos = fixedCos(angle);
        int sin = fixedSin(angle);
        // fixedCos and fixedSin fold angles from 0..2pi, so the angle is Q16 radians in that
        // range.
        m.setElements(65536, 0, 0, 0, cos, -sin, 0, sin, cos);
    }

    public static void setRotationY(Matrix3 m, int angle) {
        int cos = fixedCos(angle);
        int sin = fixedSin(angle);
        m.setElements(cos, 0, sin, 0, 65536, 0, -sin, 0, cos);
    }

    public static void setRotationZ(Matrix3 m, int angle) {
        int cos = fixedCos(angle);
        int sin = fixedSin(angle);
        m.setElements(cos, -sin, 0, sin, cos, 0, 0, 0, 65536);
    }

    public static void translateBoxInto(BoundingBox out, BoundingBox base, Vec3 offset) {
        out.min.x = base.min.x + offset.x;
        out.min.y = base.min.y + offset.y;
        out.min.z = base.min.z + offset.z;
        out.max.x = base.max.x + offset.x;
        out.max.y = base.max.y + offset.y;
        out.max.z = base.max.z + offset.z;
    }

    public static void translateBox(BoundingBox box, Vec3 offset) {
        box.min.x += offset.x;
        box.min.y += offset.y;
        box.min.z += offset.z;
        box.max.x += offset.x;
        box.max.y += offset.y;
        box.max.z += offset.z;
    }

    public static boolean pointInBox(Vec3 point, BoundingBox box) {
        if (allGreater(point, box.min) && allLess(point, box.max)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean boxesOverlap(BoundingBox a, BoundingBox b) {
        // Inclusive tests, so boxes that only share a face count as overlapping.
        if (a.min.x <= b.max.x && a.min.y <= b.max.y && a.min.z <= b.max.z &&
            b.min.x <= a.max.x && b.min.y <= a.max.y && b.min.z <= a.max.z) {
            return true;
        } else {
            return false;
        }
    }

    public static int rayBoxIntersect(Sweep ray, BoundingBox box, Vec3 outHit, Vec3 outNormal) {
        // Each axis is classed by the start: below min (region 0, plane min, normal toward minus),
        // above max (region 1, plane max, normal toward plus) or between (region 2). A start
        // inside on all three axes returns -65536 rather than a hit.
        boolean inside = true;
        int candidateT = 0;
        int planeX = 0;
        int planeY = 0;
        int planeZ = 0;
        int planeAxis = 0;
        int regionX = 0;
        int regionY = 0;
        int regionZ = 0;
        Vec3 normalX = negUnitX;
        Vec3 normalY = negUnitY;
        Vec3 normalZ = negUnitZ;
        if (ray.start.x < box.min.x) {
            regionX = 0;
            planeX = box.min.x;
            inside = false;
        } else if (ray.start.x > box.max.x) {
            regionX = 1;
            planeX = box.max.x;
            normalX = unitX;
            inside = false;
        } else {
            regionX = 2;
        }
        if (ray.start.y < box.min.y) {
            regionY = 0;
            planeY = box.min.y;
            inside = false;
        } else if (ray.start.y > box.max.y) {
            regionY = 1;
            planeY = box.max.y;
            normalY = unitY;
            inside = false;
        } else {
            regionY = 2;
        }
        if (ray.start.z < box.min.z) {
            regionZ = 0;
            planeZ = box.min.z;
            inside = false;
        } else if (ray.start.z > box.max.z) {
            regionZ = 1;
            planeZ = box.max.z;
            normalZ = unitZ;
            inside = false;
        } else {
            regionZ = 2;
        }
        if (inside) {
            return -65536;
        } else {
            // Entry parameter (plane - start)/delta in Q16 for each axis the start lies outside
            // of; an axis between its planes or with zero delta gets -65536, which loses to any
            // real entry.
            int tx = (regionX != 2 && ray.delta.x != 0) ? (int)((((long)(planeX - ray.start.x) << 32) / ray.delta.x) >> 16) : -65536;
            int ty = (regionY != 2 && ray.delta.y != 0) ? (int)((((long)(planeY - ray.start.y) << 32) / ray.delta.y) >> 16) : -65536;
            int tz = (regionZ != 2 && ray.delta.z != 0) ? (int)((((long)(planeZ - ray.start.z) << 32) / ray.delta.z) >> 16) : -65536;
            Vec3 faceNormal;
            // The largest entry parameter marks the last slab entered and so the face hit; on ties
            // x yields to y and y yields to z. outNormal is set even if the hit is then rejected.
            if (tx > ty && tx > tz) {
                planeAxis = 0;
                candidateT = tx;
                faceNormal = normalX;
            } else if (ty > tz) {
                planeAxis = 1;
                candidateT = ty;
                faceNormal = normalY;
            } else {
                planeAxis = 2;
                candidateT = tz;
                faceNormal = normalZ;
            }
            outNormal.set(faceNormal);
            // Example: start (-2,0,0), delta (4,0,0) and a box from -1 to 1 on each axis give tx =
            // 16384, normal (-1,0,0) and hit (-1,0,0), so 0.25 is returned.
            if (candidateT >= 0 && candidateT <= 65536) {
                if (planeAxis != 0) {
                    // The hit must also fall within the box, edges included, on the other two
                    // axes; outHit may be partly written when -65536 is returned.
                    outHit.x = ray.start.x + (int)(((long)candidateT * ray.delta.x) >> 16);
                    if (outHit.x < box.min.x || outHit.x > box.max.x) {
                        return -65536;
                    }
                } else {
                    outHit.x = planeX;
                }

                if (planeAxis != 1) {
                    outHit.y = ray.start.y + (int)(((long)candidateT * ray.delta.y) >> 16);
                    if (outHit.y < box.min.y || outHit.y > box.max.y) {
                        return -65536;
                    }
                } else {
                    outHit.y = planeY;
                }

                if (planeAxis != 2) {
                    outHit.z = ray.start.z + (int)(((long)candidateT * ray.delta.z) >> 16);
                    if (outHit.z < box.min.z || outHit.z > box.max.z) {
                        return -65536;
                    }
                } else {
                    outHit.z = planeZ;
                }

                return candidateT;
            } else {
                return -65536;
            }
        }
    }
}
