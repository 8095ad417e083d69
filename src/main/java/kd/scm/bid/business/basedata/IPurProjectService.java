/*
 * Contract for purchase project records and the base project records built from them: listing and
 * lookup, import and export between the two, creating, updating and deleting the linked record, a
 * reference check, a walk that collects subtree ids, and a one-off upgrade of older data.
 */
package kd.scm.bid.business.basedata;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 采购项目服务类 负责采购项目的相关方法
 * 
 *
 */
public interface IPurProjectService extends IBidService{

    public DynamicObjectCollection listAllPurProjects(String selectFields);

    public DynamicObject getPurProject(Object pk, String selectFields);

    public DynamicObjectCollection listPurProjectByOrgs(String bizOrgIds, String selectFields);

    public Map<String, Object> importBdProjectById(Object pk, Object orgId, String orgName, String searchKey);

    public DynamicObject exportPurProjectToSysProject(DynamicObject purProject, String code);

    /**
     * 生成树
     * @param purProject  当前节点
     * @return  返回当前节点所有子节点的id
     */
    public List<Long> getAllPurProjectTree(DynamicObject purProject);

    /**
     * Besides the number, name, remark and start and end dates, it takes obj, object, object2 and
     * object3 as untyped values.
     */
    public DynamicObject createBdProjectByPurProject(Object obj, String number, Object object, Object object2,
            Object object3, Date startTime, Date endTime, String name, String remark);

    public void deleteBdProjectByPurProject(DynamicObject purProject);

    public void updateBdProjectByPurProject(DynamicObject sonPurProject);

    public boolean checkPurProjectRefrence(String entityName, Object pk, Set<String> fields);

    /**
     * 采购项目历史数据升级
     */
    public void bidPurProjectHistoricalDataUpgrade();

}
