// Stand-in for JSR-184 (M3G) AnimationController: sequence position, weight and active interval start.
package javax.microedition.m3g;

public class AnimationController extends Object3D {
    private float refSequenceTime;
    private int refWorldTime;
    private float weight = 1;
    private int activeStart;

    public void setPosition(float sequenceTime, int worldTime) {
        refSequenceTime = sequenceTime;
        refWorldTime = worldTime;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public int getActiveIntervalStart() {
        return activeStart;
    }
}
