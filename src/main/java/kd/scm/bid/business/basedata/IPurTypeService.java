/*
 * Contract for tree-shaped bid category records: enabling and disabling, child and reference
 * checks, and keeping the parent's leaf flag in step.
 */
package kd.scm.bid.business.basedata;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * bid招标类别服务类 负责招标类别的相关方法
 * 
 *
 */
public interface IPurTypeService extends IBidService {

    public void updateEnableStatus(Set<String> ids, boolean enable);

    public DynamicObject getPurType(Object id, String selectFields);

    public void saveEnable(Object id);

    public void saveDisable(Object id);

    public boolean checkExistChildren(Object id);

    public void saveParentIsLeafStatus(Object id);

    public boolean checkReferened(Object id);
}
