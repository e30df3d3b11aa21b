// Stand-in for JSR-184 (M3G) VertexBuffer: positions with scale and bias, default colour.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
    private VertexArray positions;
    private float positionScale = 1;
    private float[] positionBias;
    private int defaultColor = 0xFFFFFFFF;

    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
        positionScale = scale;
        positionBias = bias == null ? null : new float[] {bias[0], bias[1], bias[2]};
    }

    public void setDefaultColor(int argb) {
        defaultColor = argb;
    }
}
