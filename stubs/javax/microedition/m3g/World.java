// Stand-in for JSR-184 (M3G) World: background and active camera bookkeeping.
package javax.microedition.m3g;

public class World extends Group {
    private Background background;
    private Camera activeCamera;

    public void setBackground(Background background) {
        this.background = background;
    }

    public Background getBackground() {
        return background;
    }

    public void setActiveCamera(Camera camera) {
        activeCamera = camera;
    }
}
