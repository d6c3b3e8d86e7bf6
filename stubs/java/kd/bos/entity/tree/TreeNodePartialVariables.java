// Stand-in for the host platform's tree node properties (kd.bos), written from this repo's callers.
package kd.bos.entity.tree;

/** Properties of a tree node to update (id and new text). */
public class TreeNodePartialVariables {
    private String id;
    private String text;

    public TreeNodePartialVariables() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
