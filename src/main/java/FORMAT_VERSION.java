public interface FORMAT_VERSION
{
    void onDelayElapsed();

    void onCameraDone();
}
