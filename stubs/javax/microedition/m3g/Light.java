// Stand-in for JSR-184 (M3G) Light: keeps mode and colour, lights nothing.
package javax.microedition.m3g;

public class Light extends Node {
    public static final int AMBIENT = 128;
    public static final int DIRECTIONAL = 129;
    private int mode = DIRECTIONAL;
    private int color = 0xFFFFFF;

    /**
     * Any mode is kept; M3G throws for an unknown one.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setColor(int rgb) {
        color = rgb & 0xFFFFFF;
    }
}
