// Stand-in for JSR-184 (M3G) VertexBuffer: positions with scale and bias, default colour.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
    private VertexArray positions;
    private float positionScale = 1;
    private float[] positionBias;
    private int defaultColor = 0xFFFFFFFF;

    public void setPositions(VertexArray positions, float scale, float[] bias) {
        if (positions != null && positions.components != 3) throw new IllegalArgumentException("positions need 3 components");
        if (bias != null && bias.length < 3) throw new IllegalArgumentException("bias.length < 3");
        this.positions = positions;
        positionScale = scale;
        positionBias = bias == null ? null : new float[] {bias[0], bias[1], bias[2]};
    }

    public void setDefaultColor(int argb) {
        defaultColor = argb;
    }
}
