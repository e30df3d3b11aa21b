// Stand-in for JSR-184 (M3G) Mesh: vertex buffer, submeshes and their appearances, no rendering.
package javax.microedition.m3g;

public class Mesh extends Node {
    private VertexBuffer vertices;
    private IndexBuffer[] submeshes;
    private Appearance[] appearances;

    /**
     * A null vertex buffer or submesh is stored, while M3G throws NullPointerException for either.
     */
    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
        this.vertices = vertices;
        submeshes = new IndexBuffer[] {submesh};
        appearances = new Appearance[] {appearance};
    }

    void duplicated() {
        super.duplicated();
        appearances = appearances.clone();
    }

    public int getSubmeshCount() {
        return submeshes.length;
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    public void setAppearance(int index, Appearance appearance) {
        appearances[index] = appearance;
    }
}
