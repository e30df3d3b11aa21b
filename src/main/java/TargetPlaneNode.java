import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * A flat quad that runs from origin toward target. Its length follows the distance between them,
 * and its width is set by scale.
 */
public final class TargetPlaneNode extends Entity
{
    public Mesh mesh;
    public Appearance appearance;
    
    /** Width scale of the quad. */
    public int scale;     
    /** Position of rectangle. */
    public Vec3 origin;        
    /** The target location. */
    public Vec3 target;     
    /** Used to compute the transformation matrix. */
    public Vec3 forward;       
    /** Used to compute the transformation matrix. */
    public Vec3 up;           
    /** Used to compute the transformation matrix. */
    public Vec3 right;  
    
    public TargetPlaneNode(AssetCache assets)
    {
        super(assets);
        
        appearance = new Appearance();
        scale = 65536;
        origin = new Vec3();
        target = new Vec3();
        forward = new Vec3();
        up = new Vec3();
        right = new Vec3();

        flags |= 0x80;

        PolygonMode mode = new PolygonMode();
        // Without culling, the quad is visible from both sides.
        mode.setCulling(PolygonMode.CULL_NONE);
        appearance.setPolygonMode(mode);
        appearance.setLayer(1);
    }
    public final void dispose()
    {
        detachMesh();
        super.dispose();
    }
    private void setRenderingEnabled(boolean enable)
    {
        node.setRenderingEnable(enable);
    }
    public final void createTarget(int color, int scale, Vec3 origin, Vec3 target)
    {
        // Destroy the existing node
        detachMesh();

        VertexBuffer buffer = new VertexBuffer();
        VertexArray positions = new VertexArray(4, 3, 1);
        // The quad spans x from -1 to 1 and z from 0 to 1 at y 0. After the transform, local z
        // runs along forward, so z 1 lands on the target.
        byte[] quad = new byte[] { 1,0,0, -1,0,0, 1,0,1, -1,0,1 };

        positions.set(0, 4, quad);
        buffer.setPositions(positions, 1.0f, null);
        buffer.setDefaultColor(color);

        // One strip of 4 vertices makes two triangles.
        TriangleStripArray indices = new TriangleStripArray(0, new int[] {4});

        mesh = new Mesh(buffer, indices, appearance);
        node = mesh;

        // Add the mesh to the scene direct from here
        if (parent != null)
        {
            // The mesh is added to the scene here only if the entity already has a parent.
            parent.group.addChild(node);
        }

        this.origin.set(origin);
        this.target.set(target);
        this.scale = scale;
        // This needs node to be set, so setOrigin and setTarget also depend on createTarget having
        // run first.
        updateTransform();
    }

    private void detachMesh()
    {
        if (node != null && node.getParent() != null)
        {
            ((Group)node.getParent()).removeChild(node);
        }

        node = null;
        mesh = null;
    }

    public final void setOrigin(Vec3 origin)
    {
        this.origin.set(origin);
        updateTransform();
    }
    public final void setTarget(Vec3 target)
    {
        this.target.set(target);
        updateTransform();
    }
    private void updateTransform()
    {
        // First, get the direction between the origin
        // and the target.
        VecMath.subtract(forward, target, origin);

        // Next, find the length of the direction. Every
        // movement update may do a different scale
        // factor, so let's account for that.
        int length = VecMath.length(forward);

        // When origin equals target there is no direction, so the quad is hidden.
        if (length == 0)
        {
            setRenderingEnabled(false);
            return;
        }

        VecMath.divideInPlace(forward, length);

        // If the direction lies along the Z axis, the
        // cross product below degenerates. In this case,
        // just disable rendering.
        if (forward.isEqualTo(VecMath.unitZ) || forward.isEqualTo(VecMath.negUnitZ))
        {
            setRenderingEnabled(false);
            return;
        }

        setRenderingEnabled(true);

        // Use the cross product to get the right
        // direction.
        VecMath.cross(right, forward, VecMath.unitZ);

        VecMath.normalizeIfLonger(right, 0);

        // Use the cross product to get the up vector
        VecMath.cross(up, right, forward);

        // Build a transformation matrix that lays the
        // mesh flat on the plane.

        if (transform == null)
        {
            transform = new Transform();
            matrix = new float[16];
            matrix[15] = 1;
        }

        // The matrix is row-major, as Transform.set expects. Columns 0 to 2 are the right, up and
        // forward axes, and column 3 is the translation to origin.
        matrix[0] = toFloat(right.x);
        matrix[4] = toFloat(right.y);
        matrix[8] = toFloat(right.z);

        matrix[1] = toFloat(up.x);
        matrix[5] = toFloat(up.y);
        matrix[9] = toFloat(up.z);

        matrix[2] = toFloat(forward.x);
        matrix[6] = toFloat(forward.y);
        matrix[10] = toFloat(forward.z);

        matrix[3] = toFloat(origin.x);
        matrix[7] = toFloat(origin.y);
        matrix[11] = toFloat(origin.z);

        transform.set(matrix);
        // Scaling local z by length stretches the quad's 0 to 1 depth to reach the target. Local x
        // is scaled by the width.
        transform.postScale(toFloat(scale), 1.0f, toFloat(length));

        node.setTransform(transform);
    }
}
