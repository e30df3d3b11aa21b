public interface FORMAT_VERSION
{
    void update();

    void render();
}
