// Stand-in for JSR-184 (M3G) AnimationTrack: sequence, property and controller bookkeeping.
package javax.microedition.m3g;

public class AnimationTrack extends Object3D {
    private final Object sequence;
    private final int property;
    private AnimationController controller;

    public AnimationTrack(Object sequence, int property) {
        this.sequence = sequence;
        this.property = property;
    }

    public AnimationController getController() {
        return controller;
    }

    public void setController(AnimationController controller) {
        this.controller = controller;
    }
}
