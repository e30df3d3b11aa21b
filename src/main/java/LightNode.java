/*
 * Wraps an M3G directional Light. setDirection turns a direction vector into the axis-angle
 * orientation that rotates the light's default -Z direction onto it.
 */
import javax.microedition.m3g.Light;

public final class LightNode extends SceneObject {

    public Light light;

    public Vec3 direction = new Vec3();

    public Vec3 tempVector = new Vec3();

    public LightNode(AssetCache scene) {
        super(scene);
        flags |= 0x40;

        light = new Light();
        node = light;
        light.setMode(Light.DIRECTIONAL);
    }

    public final void setDirection(Vec3 dir) {
        VecMath.normalizeIntoIfLonger(direction, dir, 0);

        // Direction parallel to -Z needs no turn. Direction along +Z has a zero cross product, so
        // it uses a half turn about X instead.
        if (direction.isEqualTo(VecMath.negUnitZ)) {
            light.setOrientation(0, 0, 0, 0);
        } else if (direction.isEqualTo(VecMath.unitZ)) {
            light.setOrientation(180, 1, 0, 0);
        } else {
            // The axis comes from -Z cross dir, and the angle from acos of their dot product,
            // converted to degrees.
            VecMath.cross(tempVector, VecMath.negUnitZ, direction);

            int length = VecMath.length(tempVector);

            int angle = VecMath.radiansToDegrees(VecMath.fixedAcos(VecMath.dot(VecMath.negUnitZ, direction)));

            // Scales the axis to unit length by multiplying by 1/length, where 65536 is 1.0.
            int inverseLength = VecMath.fixedDiv(65536, length);
            tempVector.x = VecMath.fixedMul(tempVector.x, inverseLength);
            tempVector.y = VecMath.fixedMul(tempVector.y, inverseLength);
            tempVector.z = VecMath.fixedMul(tempVector.z, inverseLength);

            light.setOrientation(toFloat(angle), toFloat(tempVector.x), toFloat(tempVector.y), toFloat(tempVector.z));
        }
    }

    public final void setColor(int rgb) {
        light.setColor(rgb);
    }
}
