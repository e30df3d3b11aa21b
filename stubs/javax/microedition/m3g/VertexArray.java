// Stand-in for JSR-184 (M3G) VertexArray: stores the component values.
package javax.microedition.m3g;

public class VertexArray extends Object3D {
    final int components;
    private final int componentSize;
    private short[] values;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        if (numVertices < 1 || numVertices > 65535 || numComponents < 2 || numComponents > 4
                || (componentSize != 1 && componentSize != 2)) {
            throw new IllegalArgumentException("bad vertex array size");
        }
        components = numComponents;
        this.componentSize = componentSize;
        values = new short[numVertices * numComponents];
    }

    void duplicated() {
        super.duplicated();
        values = values.clone();
    }

    public void set(int firstVertex, int numVertices, byte[] values) {
        if (componentSize != 1) throw new IllegalStateException("component size is not 1");
        if (numVertices < 0 || values.length < numVertices * components) throw new IllegalArgumentException("too few values");
        if (firstVertex < 0 || (firstVertex + numVertices) * components > this.values.length) {
            throw new IndexOutOfBoundsException("vertex range");
        }
        for (int i = 0; i < numVertices * components; i++) this.values[firstVertex * components + i] = values[i];
    }
}
