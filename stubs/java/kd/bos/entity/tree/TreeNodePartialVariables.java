// Stand-in for the host platform's tree node properties (kd.bos), written from this repo's callers.
package kd.bos.entity.tree;

/** Properties of a tree node to update (id and new text); the stand-in tree does not apply them. */
public class TreeNodePartialVariables {
    public void setId(String id) {
    }

    public void setText(String text) {
    }
}
