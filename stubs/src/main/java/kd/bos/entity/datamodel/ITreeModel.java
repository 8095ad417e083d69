// Stand-in for the Kingdee Cosmic platform: the data model behind a tree list.
package kd.bos.entity.datamodel;

import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {

    TreeNode getRoot();
}
