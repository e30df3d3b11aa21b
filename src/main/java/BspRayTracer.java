/**
 * Sweeps a segment, widened by epsilon and radius, through a tree of splitting planes and returns
 * the earliest Q16 parameter (0 to 65536 over the segment) at which it reaches a node whose
 * leafMarker is not -1, or -65536 if none is reached. traceRay stores epsilon, the no-hit marker
 * and the caller's normal vector in fields. traceNode then recurses from node 0, cutting the
 * segment at each plane into overlapping near and far pieces, and each leaf reached can lower
 * bestT.
 */
public final class BspRayTracer {
    public TcltRecord[] nodes;
    public Vec3 hitNormal;
    /**
     * Extra margin added to epsilon at each cut; traceRay leaves it as the caller set it.
     */
    public int radius;
    public int bestT;
    public int epsilon;

    public final int traceRay(Vec3 start, Vec3 end, int eps, Vec3 normalOut) {
        this.epsilon = eps;
        this.bestT = -65536;
        // Written only when a leaf lowers bestT, so on a miss the caller's vector keeps its old
        // contents.
        this.hitNormal = normalOut;
        this.traceNode(0, 0, 65536, 
            start.x, start.y, start.z,
            end.x, end.y, end.z, 0, 0, 0);
        this.hitNormal = null;
        return this.bestT;
    }

    private void traceNode(int nodeIndex, int tStart, int tEnd, int startX, int startY, int startZ, int endX, int endY, int endZ, int normalX, int normalY, int normalZ) {
        TcltRecord node = this.nodes[nodeIndex];

        // Strict < keeps the first leaf reached on equal parameters; a leaf reached only through
        // near pieces, or far pieces starting at 0, stores the zero normal traceRay passes in.
        if (node.leafMarker != -1) {
            if (this.bestT == -65536 || tStart < this.bestT) {
                this.bestT = tStart;
                this.hitNormal.x = normalX;
                this.hitNormal.y = normalY;
                this.hitNormal.z = normalZ;
            }
            return;
        }

        int dirX = endX - startX;
        int dirY = endY - startY;
        int dirZ = endZ - startZ;
        int dotDir = (int)(((long)node.normal.x * dirX) >> 16) +
                     (int)(((long)node.normal.y * dirY) >> 16) +
                     (int)(((long)node.normal.z * dirZ) >> 16);
        int distStart = (int)(((long)startX * node.normal.x) >> 16) +
                       (int)(((long)startY * node.normal.y) >> 16) +
                       (int)(((long)startZ * node.normal.z) >> 16) - node.distance;
        int distEnd = (int)(((long)endX * node.normal.x) >> 16) +
                     (int)(((long)endY * node.normal.y) >> 16) +
                     (int)(((long)endZ * node.normal.z) >> 16) - node.distance;

        if (distStart >= this.epsilon && distEnd >= this.epsilon) {
            if (node.frontChild < 0) return;
            this.traceNode(node.frontChild, tStart, tEnd, startX, startY, startZ, endX, endY, endZ, normalX, normalY, normalZ);
            return;
        }

        if (distStart < -this.epsilon && distEnd < -this.epsilon) {
            if (node.backChild < 0) return;
            this.traceNode(node.backChild, tStart, tEnd, startX, startY, startZ, endX, endY, endZ, normalX, normalY, normalZ);
            return;
        }

        int nearChild;
        int farChild;
        int nearT;
        int farT;

        // The near piece runs to where the signed distance is epsilon+radius beyond the plane, and
        // the far piece starts that far before it. With distStart 2.0, distEnd -2.0 and
        // epsilon+radius 0.5, invDenom is 16384, nearT is 40960 (0.625) and farT is 24576 (0.375).
        if (distStart < distEnd) {
            nearChild = node.backChild;
            farChild = node.frontChild;
            // Q16 reciprocal of the distance difference: 2^48/d shifted right by 16 equals 2^32/d.
            int invDenom = (int)((281474976710656L / (distStart - distEnd)) >> 16);
            nearT = (int)(((long)(distStart - this.epsilon - this.radius) * invDenom) >> 16);
            farT = (int)(((long)(distStart + this.epsilon + this.radius) * invDenom) >> 16);
        } else if (distEnd < distStart) {
            nearChild = node.frontChild;
            farChild = node.backChild;
            int invDenom = (int)((281474976710656L / (distStart - distEnd)) >> 16);
            nearT = (int)(((long)(distStart + this.epsilon + this.radius) * invDenom) >> 16);
            farT = (int)(((long)(distStart - this.epsilon - this.radius) * invDenom) >> 16);
        } else {
            nearChild = node.frontChild;
            farChild = node.backChild;
            nearT = 65536;
            farT = 0;
        }

        if (nearChild >= 0) {
            if (nearT < 0) nearT = 0;
            else if (nearT > 65536) nearT = 65536;

            int childEndT = tStart + (int)(((long)(tEnd - tStart) * nearT) >> 16);
            int childEndX = startX + (int)(((long)nearT * (endX - startX)) >> 16);
            int childEndY = startY + (int)(((long)nearT * (endY - startY)) >> 16);
            int childEndZ = startZ + (int)(((long)nearT * (endZ - startZ)) >> 16);

            this.traceNode(nearChild, tStart, childEndT, startX, startY, startZ, childEndX, childEndY, childEndZ, normalX, normalY, normalZ);
        }

        if (farChild < 0) return;

        if (farT < 0) farT = 0;
        else if (farT > 65536) farT = 65536;

        int childStartT, childStartX, childStartY, childStartZ;

        if (farT == 0) {
            childStartT = tStart;
            childStartX = startX;
            childStartY = startY;
            childStartZ = startZ;
        } else {
            childStartT = tStart + (int)(((long)(tEnd - tStart) * farT) >> 16);
            childStartX = startX + (int)(((long)farT * (endX - startX)) >> 16);
            childStartY = startY + (int)(((long)farT * (endY - startY)) >> 16);
            childStartZ = startZ + (int)(((long)farT * (endZ - startZ)) >> 16);

            // The crossing normal is flipped to face against the direction of travel.
            if (dotDir > 0) {
                normalX = -node.normal.x;
                normalY = -node.normal.y;
                normalZ = -node.normal.z;
            } else {
                normalX = node.normal.x;
                normalY = node.normal.y;
                normalZ = node.normal.z;
            }
        }

        this.traceNode(farChild, childStartT, tEnd, childStartX, childStartY, childStartZ, endX, endY, endZ, normalX, normalY, normalZ);
    }
}
