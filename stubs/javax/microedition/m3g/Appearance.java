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

    public void setLayer(int layer) {
        if (layer < -63 || layer > 63) throw new IllegalArgumentException("layer out of range");
        this.layer = layer;
    }

    public int getLayer() {
        return layer;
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

    public Texture2D getTexture(int index) {
        return textures[index];
    }
}
