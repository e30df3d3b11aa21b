// Stand-in for JSR-184 (M3G) TriangleStripArray: implicit indices as a first index and strip lengths.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
    private final int firstIndex;
    private final int[] stripLengths;

    /**
     * Strip lengths under 3 pass here; M3G throws.
     */
    public TriangleStripArray(int firstIndex, int[] stripLengths) {
        this.firstIndex = firstIndex;
        this.stripLengths = stripLengths.clone();
    }
}
