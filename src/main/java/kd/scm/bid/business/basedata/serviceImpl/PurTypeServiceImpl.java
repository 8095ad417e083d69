/*
 * Manages the bid_purtype tree records, which projects reference through their purtype field.
 * Enabling cascades down to descendants and up to ancestors. Disabling cascades down to
 * descendants and up through any parent left with no enabled children. Records are loaded, changed
 * in memory and saved back, carrying only the loaded fields, and the cascades depend on longnumber
 * being the dot-joined numbers of the ancestor chain.
 */
package kd.scm.bid.business.basedata.serviceImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.basedata.IPurTypeService;

/**
 * 招标目录状态变更接口
 */
public class PurTypeServiceImpl extends BidServiceImpl implements IPurTypeService {

    /**
     * 起用
     * @param idSets id
     * @param enable true 起用、false 停用
     */
    @Override
    public void updateEnableStatus(Set<String> idSets, boolean enable) {
        // Only id and enable are loaded. An id with no record is absent from the result and so is
        // skipped.
        DynamicObject[] objs = BusinessDataServiceHelper.load("bid_purtype", "id,enable", new QFilter[] { new QFilter("id", "in", idSets.toArray(new String[0])) });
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
     * @param id 类型Id
     * @return true有停用的子类，false没有停用的子类
     */
    public boolean checkTypeIsExistDisableChild(String id) {
        // Long.valueOf throws NumberFormatException for a non-numeric id. Only direct children
        // whose enable is "0" count.
        QFilter filter = new QFilter("parent", "=", Long.valueOf(id)).and(new QFilter("enable", "=", "0"));
        DynamicObject[] objs = BusinessDataServiceHelper.load("bid_purtype", "id,enable", new QFilter[] { filter });

        if (objs != null && objs.length > 0) {
            return true;
        }
        return false;
    }

    /**
     * 获取招标目录DynamicObject对象
     */
    @Override
    public DynamicObject getPurType(Object id, String selectors) {
        // The id is passed to loadSingle as given, with no conversion to long.
        return BusinessDataServiceHelper.loadSingle(id, "bid_purtype", selectors);
    }

    /**
     * 保存数据启用状态
     */
    @Override
    public void saveEnable(Object id) {
        DynamicObject ptObj = BusinessDataServiceHelper.loadSingle(id, "bid_purtype", "id,longnumber,parent");
        if (ptObj == null) {
            return;
        }
        String longNumber = ptObj.getString("longnumber");
        // The trailing ".%" limits the match to descendants, so "01.02" covers "01.02.07" but not
        // "01.020".
        QFilter[] filters4Child = new QFilter[] { new QFilter("longnumber", "like", longNumber + ".%") };
        // Splitting longnumber on dots yields the numbers of the ancestor chain. For example,
        // "01.02.03" gives 01, 02 and 03, and all of those records are enabled.
        QFilter[] filters4Parent = new QFilter[] { new QFilter("number", "in", longNumber.split("\\.")) };

        DynamicObject[] childPT = BusinessDataServiceHelper.load("bid_purtype", "id,enable", filters4Child);
        DynamicObject[] parentPT = BusinessDataServiceHelper.load("bid_purtype", "id,enable", filters4Parent);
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
        /** 获取打开表单的节点 */
        DynamicObject ptObj = BusinessDataServiceHelper.loadSingle(id, "bid_purtype", "id,enable,longnumber,parent");
        if (ptObj == null) {
            return;
        }

        String longNumber = ptObj.getString("longnumber");
        QFilter[] filters4Child = new QFilter[] { new QFilter("longnumber", "like", longNumber + ".%") };
        QFilter[] filters4Parent = new QFilter[] { new QFilter("number", "in", longNumber.split("\\.")) };

        DynamicObject[] childPT = BusinessDataServiceHelper.load("bid_purtype", "id,enable,parent", filters4Child);
        DynamicObject[] parentPT = BusinessDataServiceHelper.load("bid_purtype", "id,enable,parent", filters4Parent);
        // The ancestors are loaded once and indexed by id, so the upward walk looks parents up in
        // this map instead of loading each one.
        Map<String, DynamicObject> parentPTById = Arrays.stream(parentPT).collect(Collectors.toMap(ppt -> ppt.getPkValue().toString(), ppt -> ppt));

        List<DynamicObject> allPts = new ArrayList<>(100);
        Queue<DynamicObject> queue = new LinkedList<>();
        queue.offer(ptObj);
        // The walk goes upward breadth-first. Each polled record is collected for disabling, and
        // its parent is queued only when no sibling is still enabled. Example: with parent A over
        // enabled children B and C, disabling C leaves A alone. If B is already disabled, A is
        // disabled too, and the test repeats for A's siblings.
        while (queue.size() > 0) {
            DynamicObject pt = queue.poll();
            allPts.add(pt);

            String id4Cur = pt.getPkValue().toString();
            // A record with no parent is at the top of the tree, so the walk stops there.
            if (pt.getDynamicObject("parent") == null) {
                continue;
            }
            String id4Par = pt.getDynamicObject("parent").getPkValue().toString();
            // Siblings are the other children of the same parent that have enable "1". The current
            // record is excluded because it is the one being disabled.
            QFilter[] filters = { new QFilter("parent", "=", Long.valueOf(id4Par)).and(new QFilter("id", "!=", Long.valueOf(id4Cur))).and(new QFilter("enable", "=", "1")) };
            DynamicObject[] pts = BusinessDataServiceHelper.load("bid_purtype", "id,enable,parent", filters);
            if (pts == null || pts.length == 0) {
                // A parent missing from the preloaded ancestor map is not queued, which ends the
                // walk at that level.
                DynamicObject parentPtObj = parentPTById.get(id4Par);
                if (parentPtObj != null) {
                    queue.offer(parentPtObj);
                }
            }
        }

        // The descendants, plus the records collected by the walk starting with the record itself,
        // are all set to 0 and saved in one call.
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
        QFilter filter = new QFilter("parent", "=", id);
        DynamicObject[] objs = BusinessDataServiceHelper.load("bid_purtype", "id,enable", new QFilter[] { filter });
        if (objs != null && objs.length > 0) {
            return true;
        }

        return false;
    }

    /**
     * 若存在子节点，则修改父节点是否叶子为否
     */
    @Override
    public void saveParentIsLeafStatus(Object id) {
        DynamicObject pt = BusinessDataServiceHelper.loadSingle(id, "bid_purtype", "id,isleaf");
        if (pt != null && pt.getBoolean("isleaf")) {
            pt.set("isleaf", 0);
            SaveServiceHelper.save(new DynamicObject[] { pt });
        }
    }

    @Override
    public boolean checkReferened(Object id) {
        // A null id is rejected before any query, and an id with no bid_purtype record also
        // throws. A false result therefore means the record exists but no project uses it.
        if (id == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("参数不能为null", "PurTypeServiceImpl_0", "scm-bid-business", new Object[0]));
        }

        boolean isExist = QueryServiceHelper.exists("bid_purtype", id);
        if (!isExist) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("不存在id为%s的采购类型数据", "PurTypeServiceImpl_1", "scm-bid-business", new Object[0]), id));
        }

        if (isExist) {
            // A single bid_project whose purtype equals this id is enough to report the type as
            // referenced.
            boolean projectRef = QueryServiceHelper.exists("bid_project", new QFilter[] { new QFilter("purtype", "=", Long.valueOf(id.toString())) });
            if (projectRef) {
                return true;
            }

        }
        return false;
    }
}
