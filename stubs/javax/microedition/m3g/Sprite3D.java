// Stand-in for JSR-184 (M3G) Sprite3D: image, appearance and crop bookkeeping, no rendering.
package javax.microedition.m3g;

public class Sprite3D extends Node {
    private final boolean scaled;
    private Image2D image;
    private Appearance appearance;
    private int[] crop;

    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
        this.scaled = scaled;
        this.image = image;
        this.appearance = appearance;
        crop = new int[] {0, 0, image.width, image.height};
    }

    public void setAppearance(Appearance appearance) {
        this.appearance = appearance;
    }

    public void setCrop(int x, int y, int width, int height) {
        crop = new int[] {x, y, width, height};
    }
}
