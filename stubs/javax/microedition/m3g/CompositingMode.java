// Stand-in for JSR-184 (M3G) CompositingMode: alpha threshold and depth flags.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    private float alphaThreshold;
    private boolean depthTest = true;
    private boolean depthWrite = true;

    public void setAlphaThreshold(float threshold) {
        if (!(threshold >= 0 && threshold <= 1)) throw new IllegalArgumentException("threshold out of [0, 1]");
        alphaThreshold = threshold;
    }

    public float getAlphaThreshold() {
        return alphaThreshold;
    }

    public void setDepthWriteEnable(boolean enable) {
        depthWrite = enable;
    }

    public boolean isDepthWriteEnabled() {
        return depthWrite;
    }

    public void setDepthTestEnable(boolean enable) {
        depthTest = enable;
    }

    public boolean isDepthTestEnabled() {
        return depthTest;
    }
}
