// Stand-in for JSR-184 (M3G) Object3D: animation track list and duplication, no rendering.
package javax.microedition.m3g;

import java.util.ArrayList;

public abstract class Object3D implements Cloneable {
    private ArrayList<AnimationTrack> tracks = new ArrayList<>();

    public Object3D duplicate() {
        try {
            Object3D copy = (Object3D) super.clone();
            copy.tracks = new ArrayList<>(tracks);
            copy.duplicated();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    void duplicated() {
    }

    /**
     * Applies no tracks, while M3G updates animated properties to the given world time.
     */
    public int animate(int worldTime) {
        return 0;
    }

    public AnimationTrack getAnimationTrack(int index) {
        return tracks.get(index);
    }

    public int getAnimationTrackCount() {
        return tracks.size();
    }
}
