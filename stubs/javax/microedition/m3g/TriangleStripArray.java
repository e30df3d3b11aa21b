// Stand-in for JSR-184 (M3G) TriangleStripArray: implicit indices as a first index and strip lengths.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
    private final int firstIndex;
    private final int[] stripLengths;

    public TriangleStripArray(int firstIndex, int[] stripLengths) {
        if (stripLengths.length == 0) throw new IllegalArgumentException("no strips");
        long end = firstIndex;
        for (int length : stripLengths) {
            if (length < 3) throw new IllegalArgumentException("strip shorter than 3");
            end += length;
        }
        if (firstIndex < 0 || end > 65536) throw new IllegalArgumentException("indices out of range");
        this.firstIndex = firstIndex;
        this.stripLengths = stripLengths.clone();
    }
}
