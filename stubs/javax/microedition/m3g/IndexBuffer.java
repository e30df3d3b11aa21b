// Stand-in for JSR-184 (M3G) IndexBuffer: common base of the submesh index types.
package javax.microedition.m3g;

public abstract class IndexBuffer extends Object3D {
    IndexBuffer() {
    }
}
