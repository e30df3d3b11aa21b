// Stand-in for JSR-184 (M3G) Transformable: keeps translation, scale, orientation and matrix; values are replaced, never changed in place.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    float[] translation = {0, 0, 0};
    float[] scale = {1, 1, 1};
    float[] orientation = {0, 0, 0, 1};
    Transform transform = new Transform();

    public void setTranslation(float tx, float ty, float tz) {
        translation = new float[] {tx, ty, tz};
    }

    public void setScale(float sx, float sy, float sz) {
        scale = new float[] {sx, sy, sz};
    }

    /**
     * A zero axis with a non-zero angle is kept; M3G throws.
     */
    public void setOrientation(float angle, float ax, float ay, float az) {
        orientation = new float[] {angle, ax, ay, az};
    }

    public void setTransform(Transform t) {
        transform = new Transform();
        if (t != null) transform.set(t.m);
    }
}
