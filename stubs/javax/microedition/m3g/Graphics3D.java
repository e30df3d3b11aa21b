// Stand-in for JSR-184 (M3G) Graphics3D: binds an lcdui Graphics and only paints the Background colour.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    private static Graphics3D instance;
    private Graphics target;

    private Graphics3D() {
    }

    public static synchronized Graphics3D getInstance() {
        if (instance == null) instance = new Graphics3D();
        return instance;
    }

    public void bindTarget(Object target) {
        this.target = (Graphics) target;
    }

    /**
     * Paints only the background colour, while M3G also renders the world's nodes.
     */
    public void render(World world) {
        Background bg = world.getBackground();
        if (bg != null && bg.colorClear) {
            int old = target.getColor();
            target.setColor(bg.color & 0xFFFFFF);
            target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(), target.getClipHeight());
            target.setColor(old);
        }
    }

    public void releaseTarget() {
        target = null;
    }
}
