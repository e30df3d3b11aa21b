/**
 * Callback pair, one for an elapsed delay and one for a finished camera sequence.
 */
public interface CameraListener
{
    void onDelayElapsed();

    void onCameraDone();
}
