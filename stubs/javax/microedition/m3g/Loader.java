// Stand-in for JSR-184 (M3G) Loader: reads the named resource and returns one plain Mesh, parses nothing.
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;

public class Loader {
    private Loader() {
    }

    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) throw new IOException("resource not found: " + name);
        try {
            byte[] buffer = new byte[4096];
            while (in.read(buffer) != -1) {
            }
        } finally {
            in.close();
        }
        // One blank Mesh whatever the file holds; M3G returns parsed objects.
        return new Object3D[] {new Mesh(new VertexBuffer(), new TriangleStripArray(0, new int[] {3}), new Appearance())};
    }
}
