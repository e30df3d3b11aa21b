// Stand-in for JSR-184 (M3G) Background: clear settings, image, image modes and crop.
package javax.microedition.m3g;

public class Background extends Object3D {
    public static final int BORDER = 32;
    public static final int REPEAT = 33;
    int color;
    boolean colorClear = true;
    private boolean depthClear = true;
    private Image2D image;
    private int modeX = BORDER;
    private int modeY = BORDER;
    private int[] crop = {0, 0, 0, 0};

    public void setColor(int argb) {
        color = argb;
    }

    public void setColorClearEnable(boolean enable) {
        colorClear = enable;
    }

    public void setDepthClearEnable(boolean enable) {
        depthClear = enable;
    }

    public void setImage(Image2D image) {
        this.image = image;
        if (image != null) crop = new int[] {0, 0, image.width, image.height};
    }

    /**
     * Any mode value is stored here, while M3G throws IllegalArgumentException unless each is
     * BORDER or REPEAT.
     */
    public void setImageMode(int modeX, int modeY) {
        this.modeX = modeX;
        this.modeY = modeY;
    }

    public void setCrop(int x, int y, int width, int height) {
        crop = new int[] {x, y, width, height};
    }
}
