// Stand-in for the Kingdee Cosmic platform: a tree control; it records what the code asks of it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

public class TreeView {

    private TreeNode focusedNode;
    private final List<String[]> clickedNodes = new ArrayList<>();
    private final List<String[]> queriedNodes = new ArrayList<>();

    public void focusNode(TreeNode node) {
        focusedNode = node;
    }

    public void treeNodeClick(String parentId, String nodeId) {
        clickedNodes.add(new String[] {parentId, nodeId});
    }

    public void queryTreeNodeChildren(String parentId, String nodeId) {
        queriedNodes.add(new String[] {parentId, nodeId});
    }

    /** The node last given to focusNode, or null. */
    public TreeNode getFocusedNode() {
        return focusedNode;
    }

    /** Each treeNodeClick as {parentId, nodeId}, in call order. */
    public List<String[]> getClickedNodes() {
        return clickedNodes;
    }

    /** Each queryTreeNodeChildren as {parentId, nodeId}, in call order. */
    public List<String[]> getQueriedNodes() {
        return queriedNodes;
    }
}
