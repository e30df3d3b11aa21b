// Stand-in for JSR-184 (M3G) VertexArray: stores the component values.
package javax.microedition.m3g;

public class VertexArray extends Object3D {
    final int components;
    private short[] values;

    /**
     * Ignores componentSize and checks no counts, which M3G rejects when invalid.
     */
    public VertexArray(int numVertices, int numComponents, int componentSize) {
        components = numComponents;
        values = new short[numVertices * numComponents];
    }

    void duplicated() {
        super.duplicated();
        values = values.clone();
    }

    public void set(int firstVertex, int numVertices, byte[] values) {
        for (int i = 0; i < numVertices * components; i++) this.values[firstVertex * components + i] = values[i];
    }
}
