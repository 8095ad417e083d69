/*
 * Contract for tree-shaped evaluation category records: enabling and disabling, child and
 * reference checks, keeping the parent's leaf flag in step, and a same-name check within one
 * parent level.
 */
package kd.scm.bid.business.basedata;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * bid评标类别服务类 负责评标类别的相关方法
 * 
 *
 */
public interface IProficientTypeService extends IBidService {

    public void updateEnableStatus(Set<String> ids, boolean enable);

    public DynamicObject getProficientType(Object id, String selectFields);

    public void saveEnable(Object id);

    public void saveDisable(Object id);

    public boolean checkExistChildren(Object id);

    public void saveParentIsLeafStatus(Object id);

    public boolean checkRefrenced(Object id);

    public boolean checkSameNameLevel(String name, Long parentId, Long id, String entity);

}
