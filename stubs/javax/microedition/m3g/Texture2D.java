// Stand-in for JSR-184 (M3G) Texture2D: keeps its Image2D, samples nothing.
package javax.microedition.m3g;

public class Texture2D extends Transformable {
    private Image2D image;

    /**
     * Any size is kept; M3G requires power-of-two sides.
     */
    public Texture2D(Image2D image) {
        this.image = image;
    }
}
