// Stand-in for JSR-184 (M3G) AnimationController: sequence position, speed, weight and active interval.
package javax.microedition.m3g;

public class AnimationController extends Object3D {
    private float refSequenceTime;
    private int refWorldTime;
    private float speed = 1;
    private float weight = 1;
    private int activeStart;
    private int activeEnd;

    public void setPosition(float sequenceTime, int worldTime) {
        refSequenceTime = sequenceTime;
        refWorldTime = worldTime;
    }

    public float getPosition(int worldTime) {
        return refSequenceTime + speed * (worldTime - refWorldTime);
    }

    public void setSpeed(float speed, int worldTime) {
        refSequenceTime = getPosition(worldTime);
        refWorldTime = worldTime;
        this.speed = speed;
    }

    public void setWeight(float weight) {
        if (weight < 0) throw new IllegalArgumentException("negative weight");
        this.weight = weight;
    }

    public float getWeight() {
        return weight;
    }

    public void setActiveInterval(int start, int end) {
        if (start > end) throw new IllegalArgumentException("start > end");
        activeStart = start;
        activeEnd = end;
    }

    public int getActiveIntervalStart() {
        return activeStart;
    }

    public int getActiveIntervalEnd() {
        return activeEnd;
    }
}
