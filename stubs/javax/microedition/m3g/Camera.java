// Stand-in for JSR-184 (M3G) Camera: a node that projects nothing.
package javax.microedition.m3g;

public class Camera extends Node {

    /**
     * Arguments are ignored here; M3G sets a perspective projection.
     */
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
    }
}
