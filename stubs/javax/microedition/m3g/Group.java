// Stand-in for JSR-184 (M3G) Group: child list with the parent rules of M3G 1.1.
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

    public void addChild(Node child) {
        if (child == null) throw new IllegalArgumentException("child is null");
        if (child instanceof World) throw new IllegalArgumentException("child is a World");
        if (child.parent != null) throw new IllegalArgumentException("child already has a parent");
        for (Node n = this; n != null; n = n.parent) {
            if (n == child) throw new IllegalArgumentException("child is this Group or its ancestor");
        }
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
