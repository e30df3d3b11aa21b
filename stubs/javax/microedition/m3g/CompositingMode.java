// Stand-in for JSR-184 (M3G) CompositingMode: alpha threshold and depth flags.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    private float alphaThreshold;
    private boolean depthTest = true;
    private boolean depthWrite = true;

    /**
     * No 0..1 check here; M3G throws outside it.
     */
    public void setAlphaThreshold(float threshold) {
        alphaThreshold = threshold;
    }

    public void setDepthWriteEnable(boolean enable) {
        depthWrite = enable;
    }

    public void setDepthTestEnable(boolean enable) {
        depthTest = enable;
    }
}
