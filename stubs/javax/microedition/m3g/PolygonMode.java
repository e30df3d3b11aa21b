// Stand-in for JSR-184 (M3G) PolygonMode: culling mode only.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
    public static final int CULL_NONE = 162;
    private int culling = 160;

    /**
     * Unchecked here; M3G throws for an unknown mode.
     */
    public void setCulling(int mode) {
        culling = mode;
    }
}
