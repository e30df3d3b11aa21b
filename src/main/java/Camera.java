import javax.microedition.m3g.Transform;

public final class Camera extends SceneObject
{
    public javax.microedition.m3g.Camera camera;
    public int cameraX;
    public int cameraY;
    public int cameraZ;
    public int viewLeft;
    public int viewTop;
    public int viewWidth;
    public int viewHeight;
    public Vec3 eye;
    public Vec3 target;
    public Vec3 up;

    public Camera(AssetCache assets) {
        super(assets);
        eye = new Vec3();
        target = new Vec3();
        up = new Vec3();
        flags |= 0x20;
        camera = new javax.microedition.m3g.Camera();
        node = camera;
        scene.sceneManager.world.setActiveCamera(camera);
    }

    public final void setLens(int fov, int nearDistance, int farDistance) {
        cameraX = fov;
        cameraY = nearDistance;
        cameraZ = farDistance;
        camera.setPerspective(toFloat(VecMath.radiansToDegrees(fov)), 1.0F, toFloat(nearDistance), toFloat(farDistance));
    }

    public final void lookAt(Vec3 cameraPosition, Vec3 direction, Vec3 upVector) {
        VecMath.normalizeIntoIfLonger(target, direction, 0);
        VecMath.normalizeIntoIfLonger(up, upVector, 0);
        VecMath.cross(eye, target, up);
        VecMath.normalizeIfLonger(eye, 0);
        VecMath.cross(up, eye, target);

        if (transform == null) {
            transform = new Transform();
            matrix = new float[16];
            matrix[15] = 1.0F;
        }

        matrix[0] = toFloat(eye.x);
        matrix[4] = toFloat(eye.y);
        matrix[8] = toFloat(eye.z);
        matrix[1] = toFloat(up.x);
        matrix[5] = toFloat(up.y);
        matrix[9] = toFloat(up.z);
        matrix[2] = -toFloat(target.x);
        matrix[6] = -toFloat(target.y);
        matrix[10] = -toFloat(target.z);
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
