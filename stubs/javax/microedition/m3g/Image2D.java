// Stand-in for JSR-184 (M3G) Image2D: keeps format and size of an lcdui Image.
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {
    public static final int RGBA = 100;
    final int format;
    final int width;
    final int height;

    public Image2D(int format, Object image) {
        this.format = format;
        width = ((Image) image).getWidth();
        height = ((Image) image).getHeight();
    }
}
