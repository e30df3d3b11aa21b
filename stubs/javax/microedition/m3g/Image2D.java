// Stand-in for JSR-184 (M3G) Image2D: keeps the size of an lcdui Image.
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {
    public static final int RGBA = 100;
    final int width;
    final int height;

    /**
     * The format goes unchecked; M3G throws for an unknown one.
     */
    public Image2D(int format, Object image) {
        width = ((Image) image).getWidth();
        height = ((Image) image).getHeight();
    }
}
