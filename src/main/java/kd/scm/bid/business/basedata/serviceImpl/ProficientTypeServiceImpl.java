/*
 * Manages the bid_proficienttype tree records. It toggles their enable flag, cascades enabling and
 * disabling across the tree by longnumber, and checks for children, references and sibling-name
 * clashes. Each method loads records, edits the loaded objects in memory and writes them back with
 * SaveServiceHelper, so only the fields named in the load travel with the save. The cascades rely
 * on longnumber holding the dot-joined numbers of a record's ancestor chain. The methods share no
 * state between calls.
 */
package kd.scm.bid.business.basedata.serviceImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.basedata.IProficientTypeService;

/**
 * 专业类型业务接口实现
 */
public class ProficientTypeServiceImpl extends BidServiceImpl implements IProficientTypeService {

    @Override
    public void updateEnableStatus(Set<String> idSets, boolean enable) {
        // Only id and enable are loaded, with the ids kept as strings. An id with no matching
        // record is simply absent from the array and is skipped.
        DynamicObject[] objs = BusinessDataServiceHelper.load("bid_proficienttype", "id,enable", new QFilter[] { new QFilter("id", "in", idSets.toArray(new String[0])) });
        // The boolean is stored as 1 for enabled and 0 for disabled, the same values the cascade
        // methods write.
        int flag = 0;
        if (enable) {
            flag = 1;
        }
        for (DynamicObject obj : objs) {
            obj.set("enable", flag);
        }
        SaveServiceHelper.save(objs);
    }

    /**
     * 判断类型的父类还有停用的子类
     * @param  id 类型Id
     * @return true有停用的子类，false没有停用的子类
     */
    public boolean checkTypeIsExistDisableChild(String id) {

        // Only direct children whose enable flag is the string "0" match. The parent id is
        // compared as the string passed in.
        QFilter filter = new QFilter("parent", "=", id).and(new QFilter("enable", "=", "0"));
        DynamicObject[] objs = BusinessDataServiceHelper.load("bid_proficienttype", "id,enable", new QFilter[] { filter });
        if (objs != null && objs.length > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取专业类型DynamicObject对象
     */
    @Override
    public DynamicObject getProficientType(Object id, String selectors) {
        // A non-numeric id makes parseLong throw NumberFormatException, and a null id throws
        // NullPointerException, before any load.
        Long longId = Long.parseLong(id.toString());
        return BusinessDataServiceHelper.loadSingle(longId, "bid_proficienttype", selectors);
    }

    /**
     * 保存数据启用状态
     */
    @Override
    public void saveEnable(Object id) {
        Long longId = Long.parseLong(id.toString());
        DynamicObject ptObj = BusinessDataServiceHelper.loadSingle(longId, "bid_proficienttype", "id,longnumber,parent");
        // When no record is found, the method returns without loading or saving anything.
        if (ptObj == null) {
            return;
        }
        String longNumber = ptObj.getString("longnumber");
        QFilter[] filters4Child = new QFilter[] { new QFilter("longnumber", "like", longNumber + ".%") };
        // Each dot-separated segment of longnumber is matched against number. For "01.02.03" this
        // loads the records numbered 01, 02 and 03 along the chain above the record.
        QFilter[] filters4Parent = new QFilter[] { new QFilter("number", "in", longNumber.split("\\.")) };

        DynamicObject[] childPT = BusinessDataServiceHelper.load("bid_proficienttype", "id,enable", filters4Child);
        DynamicObject[] parentPT = BusinessDataServiceHelper.load("bid_proficienttype", "id,enable", filters4Parent);
        // Descendants and ancestors are enabled together, so the record is not left enabled under
        // a disabled ancestor.
        List<DynamicObject> do4PtCols = Stream.concat(Arrays.stream(childPT), Arrays.stream(parentPT)).map(do4Pt -> {
            do4Pt.set("enable", 1);
            return do4Pt;
        }).collect(Collectors.toList());
        SaveServiceHelper.save(do4PtCols.toArray(new DynamicObject[0]));
    }

    /**
     * 保存数据停用状态
     */
    @Override
    public void saveDisable(Object id) {
        Long longId = Long.parseLong(id.toString());

        DynamicObject ptObj = BusinessDataServiceHelper.loadSingle(longId, "bid_proficienttype", "id,enable,longnumber,parent");
        if (ptObj == null) {
            return;
        }

        String longNumber = ptObj.getString("longnumber");
        // This uses the same descendant pattern as saveEnable. Disabling does not walk upward, so
        // ancestors keep their current flag.
        QFilter[] filters4Child = new QFilter[] { new QFilter("longnumber", "like", longNumber + ".%") };

        DynamicObject[] childPT = BusinessDataServiceHelper.load("bid_proficienttype", "id,enable,parent", filters4Child);
        List<DynamicObject> allPts = new ArrayList<>(100);
        allPts.add(ptObj);

        // The record itself is added to its descendants, so the whole subtree is saved with enable
        // 0 in one call.
        List<DynamicObject> do4PtCols = Stream.concat(Arrays.stream(childPT), allPts.stream()).map(do4Pt -> {
            do4Pt.set("enable", 0);
            return do4Pt;
        }).collect(Collectors.toList());
        SaveServiceHelper.save(do4PtCols.toArray(new DynamicObject[0]));
    }

    /**
     * 检查是否存在子节点
     */
    @Override
    public boolean checkExistChildren(Object id) {
        // Unlike checkTypeIsExistDisableChild, the id is parsed to a long here, and a child counts
        // whatever its enable flag.
        QFilter filter = new QFilter("parent", "=", Long.parseLong(id.toString()));
        DynamicObject[] objs = BusinessDataServiceHelper.load("bid_proficienttype", "id,enable", new QFilter[] { filter });
        if (objs != null && objs.length > 0) {
            return true;
        }
        return false;
    }

    /**
     * 若有子节点，则变更父节点为非叶子节点
     */
    @Override
    public void saveParentIsLeafStatus(Object id) {
        DynamicObject pt = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(id.toString())), "bid_proficienttype", "id,isleaf");
        // The save happens only while isleaf is still set, so repeat calls on a non-leaf record
        // write nothing.
        if (pt != null && pt.getBoolean("isleaf")) {
            pt.set("isleaf", 0);
            SaveServiceHelper.save(new DynamicObject[] { pt });
        }
    }

    /**
     * 检查是否被引用
     */
    @Override
    public boolean checkRefrenced(Object id) {

        // References are looked up in bid_profmajorentry through its basedata field. One matching
        // row is enough to return true.
        return QueryServiceHelper.exists("bid_profmajorentry", new QFilter[] { new QFilter("basedata", "=", Long.valueOf(Long.parseLong(id.toString()))) });
    }

    /**
     * 检查同名同层级校验
     * @param name             修改后的值
     * @param parentId         父节点Id
     * @param id               当前数据Id
     * @param entity           实体
     * @return true存在同名同层级数据，false不存在同名同层级数据
     */
    @Override
    public boolean checkSameNameLevel(String name, Long parentId, Long id, String entity) {
        // Together the conditions find another record of the given entity type with the same name
        // under the same parent. Excluding the current id keeps an edited record from clashing
        // with itself.
        QFilter qFilter = new QFilter("name", "=", name);
        qFilter.and(new QFilter("entitytypeid", "=", entity));
        qFilter.and(new QFilter("id", "!=", id));
        qFilter.and(new QFilter("parent", "=", parentId));

        DynamicObjectCollection objs = QueryServiceHelper.query(entity, "id", new QFilter[] { qFilter });
        if (objs.size() > 0) {
            return true;
        } else {
            return false;
        }
    }
}
