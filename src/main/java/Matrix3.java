/**
 * Q16 3x3 matrix stored column by column in a nine-element array, starting as the identity;
 * getElement reads index row + col*3.
 */
public final class Matrix3 {
    public int[] elements;

    public Matrix3() {
        int[] elem = this.elements = new int[9];
        elem[0] = 65536; elem[4] = 65536; elem[8] = 65536;
    }

    public final void copyFrom(Matrix3 other) {
        System.arraycopy(other.elements, 0, this.elements, 0, 9);
    }

    public final void setElements(int r0c0, int r0c1, int r0c2, int r1c0, int r1c1, int r1c2, int r2c0, int r2c1, int r2c2) {
        // Arguments arrive in row order and are written in column order, so r0c1 lands at index 3.
        this.elements[0] = r0c0; this.elements[3] = r0c1; this.elements[6] = r0c2;
        this.elements[1] = r1c0; this.elements[4] = r1c1; this.elements[7] = r1c2;
        this.elements[2] = r2c0; this.elements[5] = r2c1; this.elements[8] = r2c2;
    }

    public final int getElement(int row, int col) {
        return this.elements[row + col * 3];
    }
}
