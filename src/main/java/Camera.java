/*
 * Drives an M3G camera node: the constructor makes it the world's active camera, setLens sets its
 * perspective projection, and lookAt turns a direction and an up hint into an orthonormal basis
 * that it writes, with the position, into the node's transform.
 */
import javax.microedition.m3g.Transform;

public final class Camera extends SceneObject
{
    public javax.microedition.m3g.Camera camera;
    public int fov;
    public int near;
    public int far;
    public int viewLeft;
    public int viewTop;
    public int viewWidth;
    public int viewHeight;
    public Vec3 right;
    public Vec3 forward;
    public Vec3 up;

    public Camera(AssetCache assets) {
        super(assets);
        right = new Vec3();
        forward = new Vec3();
        up = new Vec3();
        flags |= 0x20;
        camera = new javax.microedition.m3g.Camera();
        node = camera;
        scene.sceneManager.world.setActiveCamera(camera);
    }

    public final void setLens(int fov, int nearDistance, int farDistance) {
        this.fov = fov;
        near = nearDistance;
        far = farDistance;
        camera.setPerspective(toFloat(VecMath.radiansToDegrees(fov)), 1.0F, toFloat(nearDistance), toFloat(farDistance));
    }

    public final void lookAt(Vec3 cameraPosition, Vec3 direction, Vec3 upVector) {
        VecMath.normalizeIntoIfLonger(forward, direction, 0);
        VecMath.normalizeIntoIfLonger(up, upVector, 0);
        VecMath.cross(right, forward, up);
        VecMath.normalizeIfLonger(right, 0);
        // Recomputing up as right × forward makes it exactly perpendicular to forward, so the axes
        // stay orthonormal even when the up hint is tilted.
        VecMath.cross(up, right, forward);

        if (transform == null) {
            transform = new Transform();
            matrix = new float[16];
            matrix[15] = 1.0F;
        }

        // Row-major layout: right, up and negated forward fill columns 0-2, because the camera
        // looks down its local -Z, and the position fills column 3; slots 12-14 keep their initial
        // zero.
        matrix[0] = toFloat(right.x);
        matrix[4] = toFloat(right.y);
        matrix[8] = toFloat(right.z);
        matrix[1] = toFloat(up.x);
        matrix[5] = toFloat(up.y);
        matrix[9] = toFloat(up.z);
        matrix[2] = -toFloat(forward.x);
        matrix[6] = -toFloat(forward.y);
        matrix[10] = -toFloat(forward.z);
        matrix[3] = toFloat(cameraPosition.x);
        matrix[7] = toFloat(cameraPosition.y);
        matrix[11] = toFloat(cameraPosition.z);
        transform.set(matrix);
        node.setTransform(transform);
    }

    public final void setViewport(int left, int top, int width, int height) {
        viewLeft = left;
        viewTop = top;
        viewWidth = width;
        viewHeight = height;
    }
}
