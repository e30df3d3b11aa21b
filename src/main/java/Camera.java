import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;

public final class Camera extends SceneNode2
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
        scene.root.world.setActiveCamera(camera);
    }

    public final void setLens(int fov, int nearDistance, int farDistance) {
        cameraX = fov;
        cameraY = nearDistance;
        cameraZ = farDistance;
        camera.setPerspective(toFloat(VecMath.angleToFixed(fov)), 1.0F, toFloat(nearDistance), toFloat(farDistance));
    }

    public final void lookAt(Vec3 cameraPosition, Vec3 direction, Vec3 upVector) {
        VecMath.clampLengthInto(target, direction, 0);
        VecMath.clampLengthInto(up, upVector, 0);
        VecMath.cross(eye, target, up);
        VecMath.clampLength(eye, 0);
        VecMath.cross(up, eye, target);

        if (transform == null) {
            transform = new Transform();
            matrixValues = new float[16];
            matrixValues[15] = 1.0F;
        }

        matrixValues[0] = toFloat(eye.x);
        matrixValues[4] = toFloat(eye.y);
        matrixValues[8] = toFloat(eye.z);
        matrixValues[1] = toFloat(up.x);
        matrixValues[5] = toFloat(up.y);
        matrixValues[9] = toFloat(up.z);
        matrixValues[2] = -toFloat(target.x);
        matrixValues[6] = -toFloat(target.y);
        matrixValues[10] = -toFloat(target.z);
        matrixValues[3] = toFloat(cameraPosition.x);
        matrixValues[7] = toFloat(cameraPosition.y);
        matrixValues[11] = toFloat(cameraPosition.z);
        transform.set(matrixValues);
        ((Transformable)node).setTransform(transform);
    }

    public final void setViewport(int left, int top, int width, int height) {
        viewLeft = left;
        viewTop = top;
        viewWidth = width;
        viewHeight = height;
    }
}
