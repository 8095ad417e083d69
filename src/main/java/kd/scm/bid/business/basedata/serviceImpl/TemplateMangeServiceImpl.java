/*
 * Reads bid_templatetype records into flat TreeNode lists and switches which bid_templatemanage
 * template is the default for a type and organization. The three listing methods differ only in
 * their filters and share buildNodes, which keeps each node's id, name and parent id.
 * updateDefault clears the old default before saving the new one.
 */
package kd.scm.bid.business.basedata.serviceImpl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.basedata.ITemplateMangeService;
import kd.scm.bid.common.constant.entity.BidTemplateMangeEntity;
import kd.scm.bid.common.constant.entity.BidTemplateTypeEntity;

/**
 * 模板管理业务接口实现
 */
public class TemplateMangeServiceImpl implements ITemplateMangeService {

    @Override
    public List<TreeNode> listNodes(String modelType, int isRoot) {
        String fields = "number,id,name,isleaf,parent,level";
        // An isRoot of 1 selects top-level types, which are stored with parent 0. Any other value
        // selects every type that has a parent.
        QFilter isRootFilter = isRoot == 1 ? new QFilter(BidTemplateTypeEntity.PARENT, "=", 0L) : new QFilter(BidTemplateTypeEntity.PARENT, "!=", 0L);
        // An empty modelType adds no model-type condition and leaves a null entry in the filter
        // array.
        QFilter modelTypeFilter = !"".equals(modelType) ? new QFilter(BidTemplateTypeEntity.MODELTYPE, "=", modelType) : null;
        DynamicObjectCollection nodes = QueryServiceHelper.query("bid_templatetype", fields, new QFilter[] { isRootFilter, modelTypeFilter });
        return buildNodes(nodes);
    }

    @Override
    public List<TreeNode> listAllNodes() {
        String fields = "number,id,name,isleaf,parent,level";
        // An empty filter array reads every template type.
        DynamicObjectCollection nodes = QueryServiceHelper.query("bid_templatetype", fields, new QFilter[] {});
        return buildNodes(nodes);
    }

    @Override
    public void updateDefault(DynamicObject templateManage) {
        String fields = "modeltype,default";
        // The template's type and org must both be set, and the type's primary key must be a Long;
        // otherwise these lines throw.
        Long type = (Long) templateManage.getDynamicObject(BidTemplateMangeEntity.TYPE).getPkValue();
        QFilter type_filter = new QFilter(BidTemplateMangeEntity.TYPE, "=", type);
        QFilter defalut_filter = new QFilter(BidTemplateMangeEntity.DEFALUT, "=", "1");
        QFilter org_filter = new QFilter(BidTemplateMangeEntity.ORG, "=", templateManage.getDynamicObject(BidTemplateMangeEntity.ORG).getPkValue());
        // This finds templates currently marked default ("1") for the same type and organization,
        // which may include the template being saved.
        DynamicObject[] templates = BusinessDataServiceHelper.load("bid_templatemanage", fields, new QFilter[] { defalut_filter, type_filter, org_filter });
        for (DynamicObject obj : templates) {
            obj.set(BidTemplateMangeEntity.DEFALUT, Character.valueOf('0'));
        }
        templateManage.set(BidTemplateMangeEntity.DEFALUT, Character.valueOf('1'));
        // The cleared templates are saved first. If this template was already the default and was
        // cleared above, the second save restores it to '1'.
        SaveServiceHelper.save(templates);
        SaveServiceHelper.save(new DynamicObject[] { templateManage });
    }

    private List<TreeNode> buildNodes(DynamicObjectCollection nodes) {
        List<TreeNode> result = new ArrayList<>();
        for (DynamicObject object : nodes) {
            // Each node gets an empty first argument, the record id as a string and its name. No
            // nesting is built here; only the parent id links the nodes.
            TreeNode node = new TreeNode("", object.getString("id"), object.getString(BidTemplateTypeEntity.NAME));
            node.setParentid(object.getString(BidTemplateTypeEntity.PARENT));
            result.add(node);
        }
        return result;
    }

    @Override
    public List<TreeNode> getTypeByModelType(String modelType) {
        String fields = "number,id,name,isleaf,parent,level";
        // Unlike listNodes, no parent filter applies, so both top-level and child types of the
        // model type are returned.
        QFilter filter = new QFilter(BidTemplateTypeEntity.MODELTYPE, "=", modelType);
        DynamicObjectCollection nodes = QueryServiceHelper.query("bid_templatetype", fields, new QFilter[] { filter });
        return buildNodes(nodes);
    }
}
