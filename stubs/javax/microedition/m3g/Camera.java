// Stand-in for JSR-184 (M3G) Camera: keeps the perspective parameters, no projection.
package javax.microedition.m3g;

public class Camera extends Node {
    private float[] perspective = {0, 0, 0, 0};

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        if (fovy <= 0 || fovy >= 180 || aspectRatio <= 0 || near <= 0 || far <= 0) {
            throw new IllegalArgumentException("bad perspective");
        }
        perspective = new float[] {fovy, aspectRatio, near, far};
    }
}
