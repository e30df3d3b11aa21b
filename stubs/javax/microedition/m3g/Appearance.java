// Stand-in for JSR-184 (M3G) Appearance: layer, compositing mode, polygon mode and textures by unit.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    private int layer;
    private CompositingMode compositingMode;
    private PolygonMode polygonMode;
    private Texture2D[] textures = new Texture2D[2];

    void duplicated() {
        super.duplicated();
        textures = textures.clone();
    }

    /**
     * Any layer is kept here, while M3G throws IllegalArgumentException outside -63 to 63.
     */
    public void setLayer(int layer) {
        this.layer = layer;
    }

    public void setCompositingMode(CompositingMode mode) {
        compositingMode = mode;
    }

    public void setPolygonMode(PolygonMode mode) {
        polygonMode = mode;
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }
}
