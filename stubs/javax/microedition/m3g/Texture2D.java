// Stand-in for JSR-184 (M3G) Texture2D: keeps its Image2D, samples nothing.
package javax.microedition.m3g;

public class Texture2D extends Transformable {
    private Image2D image;

    public Texture2D(Image2D image) {
        if (image == null) throw new NullPointerException("image is null");
        if ((image.width & (image.width - 1)) != 0 || (image.height & (image.height - 1)) != 0) {
            throw new IllegalArgumentException("image size is not a power of two");
        }
        this.image = image;
    }
}
