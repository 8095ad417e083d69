// Stand-in for the Kingdee Cosmic platform: a list form with a tree beside it.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;

public interface ITreeListView {

    TreeView getTreeView();

    ITreeModel getTreeModel();
}
