// Stand-in for JSR-184 (M3G) Node: parent link, rendering enable and scope.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    Node parent;
    private boolean renderingEnabled = true;
    private int scope = -1;

    void duplicated() {
        super.duplicated();
        parent = null;
    }

    public Node getParent() {
        return parent;
    }

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }
}
