/*
 * Base for a screen component: holds its GameCanvas and a flags field, and makes subclasses
 * provide callbacks for show and hide, per-frame update and paint, and key press and release.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Component {
    public int flags;

    public GameCanvas context;

    public Component(GameCanvas ctx) {
        context = ctx;
    }

    public abstract void onShow();

    public abstract void onHide();

    public abstract void update(int delta);

    public abstract void paint(Graphics g);

    public abstract void onPress(int key);

    public abstract void onKeyReleased(int key);
}
