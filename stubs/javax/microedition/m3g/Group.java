// Stand-in for JSR-184 (M3G) Group: child list and parent links.
package javax.microedition.m3g;

import java.util.ArrayList;

public class Group extends Node {
    ArrayList<Node> children = new ArrayList<>();

    void duplicated() {
        super.duplicated();
        ArrayList<Node> copies = new ArrayList<>();
        for (Node child : children) {
            Node copy = (Node) child.duplicate();
            copy.parent = this;
            copies.add(copy);
        }
        children = copies;
    }

    /**
     * A child that already has another parent is accepted here, while M3G throws
     * IllegalArgumentException.
     */
    public void addChild(Node child) {
        children.add(child);
        child.parent = this;
    }

    public void removeChild(Node child) {
        if (child != null && child.parent == this) {
            children.remove(child);
            child.parent = null;
        }
    }
}
