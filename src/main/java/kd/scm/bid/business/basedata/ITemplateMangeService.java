/*
 * Contract for building template trees as TreeNode lists, filtered by model type or root flag or
 * not filtered, and for marking one template as the default.
 */
package kd.scm.bid.business.basedata;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;

public interface ITemplateMangeService {

    public List<TreeNode> listNodes(String modelType, int isRoot);

    public List<TreeNode> listAllNodes();

    public void updateDefault(DynamicObject template);

    public List<TreeNode> getTypeByModelType(String modelType);
}
