// Stand-in for the Kingdee Cosmic platform: a node of a tree control (plain fields, so Gson can round-trip it).
package kd.bos.entity.tree;

import java.util.List;

public class TreeNode {

    private String parentid;
    private String id;
    private String text;
    private String longNumber;
    private boolean isOpened;
    private boolean expend;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentId, String id, String text) {
        this.parentid = parentId;
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public boolean isIsOpened() {
        return isOpened;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public void setExpend(boolean expend) {
        this.expend = expend;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    /** This node or a descendant at most {@code depth} levels down whose id is {@code id}; null if none. */
    public TreeNode getTreeNode(String id, int depth) {
        if (id != null && id.equals(this.id)) {
            return this;
        }
        if (depth <= 0 || children == null) {
            return null;
        }
        for (TreeNode child : children) {
            TreeNode found = child.getTreeNode(id, depth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
