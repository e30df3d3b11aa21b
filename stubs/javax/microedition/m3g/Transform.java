// Stand-in for JSR-184 (M3G) Transform: a 4x4 row-major matrix.
package javax.microedition.m3g;

public class Transform {
    final float[] m = new float[16];

    public Transform() {
        m[0] = m[5] = m[10] = m[15] = 1;
    }

    /**
     * Short arrays throw ArrayIndexOutOfBoundsException, not M3G's IllegalArgumentException.
     */
    public void set(float[] matrix) {
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void postScale(float sx, float sy, float sz) {
        for (int r = 0; r < 16; r += 4) {
            m[r] *= sx;
            m[r + 1] *= sy;
            m[r + 2] *= sz;
        }
    }
}
