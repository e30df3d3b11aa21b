// Stand-in for JSR-184 (M3G) AnimationTrack: its controller.
package javax.microedition.m3g;

public class AnimationTrack extends Object3D {
    private AnimationController controller;

    public AnimationController getController() {
        return controller;
    }
}
