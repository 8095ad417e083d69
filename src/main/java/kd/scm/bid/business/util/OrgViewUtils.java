/*
 * Queries and maintains organization tree rows in bos_org_structure, plus related bos_org and
 * bos_user records, through the platform query, load and save helpers. Tree position is held in
 * two forms that the code keeps in step: parent references with level and isleaf flags, and text
 * paths where long numbers join segments with '!' and full names join names with '_'. Descendant
 * lookups either match parent ids for one level or, for whole subtrees, turn ids into long
 * numbers, drop those nested under another, and build 'prefix!%' like-filters from the rest. Most
 * lookups are limited to the default view of one tree type via getOrgViewFilter. Update methods
 * load rows, change fields in memory and save them in one batch; renames and moves are applied
 * parent-first, so each child rebuilds its long number and full name from its already updated
 * parent.
 */
package kd.scm.bid.business.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scm.bid.common.util.OrgUnitHelper;

/**
 * @Description 组织视图实现工具
 */
public class OrgViewUtils {
    /**
     * Gets a warning when a subtree lookup receives no ids or long numbers, and an error when a
     * name update receives empty input; in both cases the method returns an empty result or does
     * nothing instead of throwing.
     */
    private final static Log log = LogFactory.getLog(OrgViewUtils.class);

    /**
     * 获取视图下所有组织ID
     * @param orgViewType 视图类型
     * @param isAllEnable 是否全部启用
     * @param isUnFreeze 是否未冻结
     * @return 视图下所有组织ID
     */
    public static List<Long> getAllOrgId(String orgViewType, boolean isAllEnable, boolean isUnFreeze){
        String selectFields = "org";
        // The view filter comes first; enable and freeze conditions are added onto it, so every
        // returned id belongs to the default view of orgViewType.
        QFilter viewFilter = OrgViewUtils.getOrgViewFilter(orgViewType);
        if (isAllEnable) {
            // Both the base organization and its row in this view must be enabled. With
            // isAllEnable false, neither flag is checked.
            viewFilter = viewFilter.and(new QFilter("org.enable", "=", Boolean.TRUE));
            viewFilter = viewFilter.and(new QFilter("enable", "=", Boolean.TRUE));
        }
        if (isUnFreeze) {
            // Frozen rows are dropped only when isUnFreeze is true; otherwise the freeze state is
            // not checked at all.
            viewFilter = viewFilter.and(new QFilter("isfreeze", "=", Boolean.FALSE));
        }
        QFilter[] filters = new QFilter[] { viewFilter };
        // Ordering by level returns top-level organizations before their descendants, so the id
        // list comes back top-down.
        DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org_structure", selectFields, filters, "level");

        List<Long> orgIds = new ArrayList<>();
        if (BidUtils.isListEmpty(orgCol)) {
            return orgIds;
        }
        for (DynamicObject org : orgCol) {
            orgIds.add(org.getLong("org"));
        }
        return orgIds;
    }

    /**
     * 取下级组织ID集合
     * @param orgViewType 视图类型
     * @param orgIds 组织ID
     * @param isIncludeCurOrg 是否包含本组织
     * @param isIncludeGrand 是否包含下级
     * @param otherFilter 额外条件
     * @return 下级组织ID集合
     */
    public static List<Long> getSubOrgId(String orgViewType, List<Long> orgIds, boolean isIncludeCurOrg,
                                         boolean isIncludeGrand, QFilter otherFilter) {
        // Chooses between a one-level lookup by parent id and a whole-subtree lookup by long
        // number prefix; both return plain org ids.
        if (isIncludeGrand) {
            return getSubOrgIdIncludeGrand(orgViewType, orgIds, isIncludeCurOrg, otherFilter);
        } else {
            return getSubOrgId(orgViewType, orgIds, isIncludeCurOrg, otherFilter);
        }
    }

    /**
     * 取下级组织ID集合
     * @param orgViewType 视图类型
     * @param orgIds 组织ID
     * @param isIncludeCurOrg 是否包含本组织
     * @param otherFilter 额外条件
     * @return 下级组织ID集合
     */
    public static List<Long> getSubOrgId(String orgViewType, List<Long> orgIds, boolean isIncludeCurOrg,
                                         QFilter otherFilter) {
        List<Long> subOrgList = new ArrayList<>();
        if (BidUtils.isListEmpty(orgIds)) {
            log.warn("查询下级组织的ID参数为空");
            return subOrgList;
        }
        // Matches only direct children, one level down. Grandchildren are reached only through
        // getSubOrgIdIncludeGrand.
        QFilter parentFilter = new QFilter("parent", "in", orgIds);
        if (otherFilter != null) {
            parentFilter = parentFilter.and(otherFilter);
        }
        // queryOrgId adds the view condition when orgViewType is not blank and appends the found
        // ids to subOrgList, ordered by level.
        queryOrgId(subOrgList, orgViewType, parentFilter);
        if (isIncludeCurOrg) {
            // The given ids are appended after the children without a query, so they are not
            // checked against the view or otherFilter. An id that is also a child of another given
            // id appears twice.
            subOrgList.addAll(orgIds);
        }
        return subOrgList;
    }

    /**
     * 查询组织ID列表
     * @param subOrgList 存储组织ID列表
     * @param orgViewType 组织视图类型
     * @param filter 筛选条件
     */
    private static void queryOrgId(List<Long> subOrgList, String orgViewType, QFilter filter) {
        String selectFields = "org";
        // A blank view type leaves the caller's filter as it is, so rows from every view can
        // match.
        if (StringUtils.isNotBlank(orgViewType)) {
            if (filter == null) {
                filter = OrgViewUtils.getOrgViewFilter(orgViewType);
            } else {
                filter = filter.and(OrgViewUtils.getOrgViewFilter(orgViewType));
            }
        }
        QFilter[] filters = new QFilter[] { filter };
        DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org_structure", selectFields, filters, "level");
        if (BidUtils.isListNotEmpty(orgCol)) {
            for (DynamicObject org : orgCol) {
                subOrgList.add(org.getLong("org"));
            }
        }
    }

    /**
     * 取包含下级的组织ID
     * @param orgViewType 组织类型
     * @param orgIds 组织ID
     * @param isIncludeCurOrg 是否包含本组织
     * @param otherFilter 额外的过滤条件
     * @return 组织ID
     */
    public static List<Long> getSubOrgIdIncludeGrand(String orgViewType, List<Long> orgIds, boolean isIncludeCurOrg,
                                                     QFilter otherFilter) {
        List<Long> subOrgList = new ArrayList<>();
        if (BidUtils.isListEmpty(orgIds)) {
            log.warn("查询下级组织的ID参数为空");
            return subOrgList;
        }
        // Nested long numbers are removed first, so each subtree is searched only once. If none of
        // the ids has a row with a long number, the next call logs a warning and returns an empty
        // list.
        List<String> orgLongNumberList = getOrgLongNumberById(orgViewType, orgIds);
        return getSubOrgIdByLongNumber(orgViewType, orgLongNumberList, isIncludeCurOrg, otherFilter);
    }

    /**
     * 通过ID获取组织的长编码
     * @param orgViewType 组织视图类型
     * @param orgIds 组织ID
     * @return 长编码列表
     */
    private static List<String> getOrgLongNumberById(String orgViewType, List<Long> orgIds) {
        // Only long numbers are read; results are sorted by them so a parent's long number comes
        // before those of its descendants.
        String selectFields = "longnumber";
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        if (StringUtils.isNotBlank(orgViewType)) {
            orgFilter.and(OrgViewUtils.getOrgViewFilter(orgViewType));
        }
        QFilter[] filters = new QFilter[] { orgFilter };
        DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org_structure", selectFields, filters,
                "longnumber");
        List<String> longNumberList = new ArrayList<>();
        if (BidUtils.isListEmpty(orgCol)) {
            return longNumberList;
        }
        List<String> tempLongNumberList = new ArrayList<>();
        for (DynamicObject org : orgCol) {
            String longNumber = org.getString("longnumber");
            // Rows with a blank long number are skipped, because an empty prefix would make the
            // like-filter built later match every row.
            if (StringUtils.isNotBlank(longNumber)) {
                longNumberList.add(longNumber);
                tempLongNumberList.add(longNumber);
            }
        }
        
        List<String> duplicateList = new ArrayList<>();
        // Removes any long number that lies under another in the same list. Example: ["01",
        // "01!03", "07"] gives "01!03" a match on "01!", so the result is ["01", "07"]. The '!'
        // suffix stops "01" from matching "010", and an entry never matches itself.
        outerLoop: for (String longNumber : longNumberList) {
            for (String tempLongNumber : tempLongNumberList) {
                if (longNumber.startsWith(tempLongNumber + '!')) {
                    duplicateList.add(longNumber);
                    continue outerLoop;
                }
            }
        }
        // 已经存在的上级组织过滤
        longNumberList.removeAll(duplicateList);
        return longNumberList;
    }

    /**
     * 根据长编码列表取下级组织
     * @param orgViewType 组织视图类型
     * @param longNumberList 长编码
     * @param isIncludeCurOrg 是否包含本组织
     * @param otherFilter 额外的过滤条件
     * @return 组织ID列表
     */
    public static List<Long> getSubOrgIdByLongNumber(String orgViewType, List<String> longNumberList,
                                                     boolean isIncludeCurOrg, QFilter otherFilter) {
        // Returns ids, not rows; getSubOrgByLongNumber is the row-returning counterpart.
        List<Long> subOrgList = new ArrayList<>();
        if (BidUtils.isListEmpty(longNumberList)) {
            log.warn("查询下级组织的长编码参数为空");
            return subOrgList;
        }
        // With isIncludeCurOrg the filter also matches the listed organizations themselves, not
        // only their descendants.
        QFilter filter = genLongNumberFilter(longNumberList, isIncludeCurOrg);
        if (otherFilter != null) {
            // genLongNumberFilter returns null only for an empty list, which was ruled out above,
            // so this branch is kept only as a guard.
            if (filter == null) {
                filter = otherFilter;
            } else {
                filter = filter.and(otherFilter);
            }
        }
        queryOrgId(subOrgList, orgViewType, filter);
        return subOrgList;
    }

    /**
     * 生成单一长编码的过滤条件
     * @param longNumberList 长编码
     * @param isIncludeCurOrg 是否包含本组织
     * @return 过滤条件
     */
    public static QFilter genSoleLongNumberFilter(List<String> longNumberList, boolean isIncludeCurOrg) {
        if (BidUtils.isListEmpty(longNumberList)) {
            return null;
        }
        List<String> tempLongNumberList = new ArrayList<>();
        tempLongNumberList.addAll(longNumberList);
        List<String> duplicateList = new ArrayList<>();
        outerLoop: for (Iterator<String> longNumberIterator = longNumberList.iterator(); longNumberIterator.hasNext();) {
            String longNumber = longNumberIterator.next();
            // Exact duplicates both survive, because "A".startsWith("A!") is false; each copy then
            // adds its own clause to the filter.
            for (String tempLongNumber : tempLongNumberList) {
                if (longNumber.startsWith(tempLongNumber + '!')) {
                    duplicateList.add(longNumber);
                    continue outerLoop;
                }
            }
        }
        longNumberList.removeAll(duplicateList);
        return genLongNumberFilter(longNumberList, isIncludeCurOrg);
    }

    /**
     * 生成长编码的查询条件
     * @param longNumberList 长编码
     * @param isIncludeCurOrg 是否包含本组织
     * @return 过滤条件
     */
    public static QFilter genLongNumberFilter(List<String> longNumberList, boolean isIncludeCurOrg) {
        QFilter filter = null;

        if (BidUtils.isListEmpty(longNumberList)) {
            return filter;
        }
        QFilter curFilter = null;
        boolean isFirst = true;
        for (String longNumber : longNumberList) {
            // The '!' before the wildcard limits matches to true descendants. Example: "01!02"
            // yields "01!02!%", which matches "01!02!05" but not "01!020".
            String longNumberFilter = longNumber + "!%";
            if (isFirst) {
                isFirst = false;
                filter = new QFilter("longnumber", "like", longNumberFilter);
                curFilter = new QFilter("longnumber", "=", longNumber);
            } else {
                // After the first pass both filters are set, so the else branches only guard the
                // loop if its first-pass logic is changed.
                if (filter != null) {
                    filter = filter.or(new QFilter("longnumber", "like", longNumberFilter));
                } else {
                    filter = new QFilter("longnumber", "like", longNumberFilter);
                }
                if (curFilter != null) {
                    curFilter = curFilter.or(new QFilter("longnumber", "=", longNumber));
                } else {
                    curFilter = new QFilter("longnumber", "=", longNumber);
                }
            }
        }
        // Example: ["01", "07"] with isIncludeCurOrg true gives like "01!%" or like "07!%" or (=
        // "01" or = "07").
        if (isIncludeCurOrg) {
            if (filter == null) {
                filter = curFilter;
            } else {
                filter = filter.or(curFilter);
            }
        }
        return filter;
    }

    /**
     * 查询下级组织
     * @param orgViewType 组织视图
     * @param orgIds 组织ID
     * @param selectProperties 查询属性
     * @param orderBy 排序
     * @param isIncludeCurOrg 是否包含本组织
     * @param isIncludeGrand 是否包含下级
     * @return 下级组织
     */
    public static DynamicObject[] getSubOrg(String orgViewType, List<Long> orgIds, String selectProperties,
                                            String orderBy, boolean isIncludeCurOrg, boolean isIncludeGrand) {
        // Row-returning counterpart of the id dispatcher: a false isIncludeGrand gives direct
        // children only, and true gives whole subtrees.
        if(isIncludeGrand) {
            return getSubOrgIncludeGrand(orgViewType, orgIds, selectProperties, orderBy, isIncludeCurOrg);
        }else {
            return getSubOrg(orgViewType, orgIds, selectProperties, orderBy, isIncludeCurOrg);
        }
    }

    /**
     * 查询下级组织
     * @param orgViewType 组织视图
     * @param orgIds 组织ID
     * @param selectProperties 查询属性
     * @param orderBy 排序
     * @param isIncludeCurOrg 是否包含本组织
     * @return 下级组织
     */
    public static DynamicObject[] getSubOrg(String orgViewType, List<Long> orgIds, String selectProperties,
                                            String orderBy, boolean isIncludeCurOrg) {
        if (BidUtils.isListEmpty(orgIds)) {
            log.warn("查询下级组织的ID参数为空");
            return new DynamicObject[0];
        }
        // With isIncludeCurOrg the given organizations are ORed in before the view condition is
        // applied.
        QFilter filter = new QFilter("parent", "in", orgIds);
        if (isIncludeCurOrg) {
            filter = filter.or(new QFilter("org", "in", orgIds));
        }
        if (StringUtils.isNotBlank(orgViewType)) {
            filter = filter.and(OrgViewUtils.getOrgViewFilter(orgViewType));
        }
        QFilter[] filters = new QFilter[] { filter };
        // A blank orderBy falls back to level, so parents are listed before their children.
        if (StringUtils.isBlank(orderBy)) {
            orderBy = "level";
        }
        // load returns full DynamicObjects that carry only selectProperties and can be changed and
        // saved, unlike the read-only rows from QueryServiceHelper.query.
        DynamicObject[] orgArr = BusinessDataServiceHelper.load("bos_org_structure", selectProperties, filters,
                orderBy);
        if (orgArr == null) {
            return new DynamicObject[0];
        }
        return orgArr;
    }

    /**
     * 查询包含下级的组织，包含下级的下级
     * @param orgViewType 组织视图
     * @param orgIds 组织ID
     * @param selectProperties 查询属性
     * @param orderBy 排序
     * @param isIncludeCurOrg 是否包含本组织
     * @return 下级组织
     */
    public static DynamicObject[] getSubOrgIncludeGrand(String orgViewType, List<Long> orgIds, String selectProperties,
            String orderBy, boolean isIncludeCurOrg) {
        if (BidUtils.isListEmpty(orgIds)) {
            log.warn("查询下级组织的ID参数为空");
            return new DynamicObject[0];
        }
        // Turns ids into long numbers first and drops those nested under another, so overlapping
        // subtrees are not fetched twice.
        List<String> orgLongNumberList = getOrgLongNumberById(orgViewType, orgIds);
        return getSubOrgByLongNumber(orgViewType, orgLongNumberList, selectProperties, orderBy, isIncludeCurOrg);

    }

    /**
     * 根据长编码查询组织下级
     * @param orgViewType 组织视图
     * @param longNumberList 长编码
     * @param selectProperties 查询属性
     * @param orderBy 排序
     * @param isIncludeCurOrg 是否包含本组织
     * @return 下级组织
     */
    public static DynamicObject[] getSubOrgByLongNumber(String orgViewType, List<String> longNumberList,
                                                        String selectProperties, String orderBy, boolean isIncludeCurOrg) {
        if (BidUtils.isListEmpty(longNumberList)) {
            log.warn("查询下级组织的ID参数为空");
            return new DynamicObject[0];
        }
        // The long number filter is not null here, because the list was checked for emptiness
        // above.
        QFilter filter = genLongNumberFilter(longNumberList, isIncludeCurOrg);
        if (StringUtils.isNotBlank(orgViewType)) {
            if (filter == null) {
                filter = OrgViewUtils.getOrgViewFilter(orgViewType);
            } else {
                filter = filter.and(OrgViewUtils.getOrgViewFilter(orgViewType));
            }
            
        }
        QFilter[] filters = new QFilter[] { filter };
        // updateOrgFullName depends on this level ordering to handle a parent before its children.
        if (StringUtils.isBlank(orderBy)) {
            orderBy = "level";
        }
        DynamicObject[] subOrgArr = BusinessDataServiceHelper.load("bos_org_structure", selectProperties, filters,
                orderBy);
        if (subOrgArr == null) {
            return new DynamicObject[0];
        }
        return subOrgArr;
    }

    /**
     * 取组织完整名称Map
     * @param orgIds 组织ID
     * @return 组织完整名称Map
     */
    public static Map<Long, String> getOrgYzjFullname(List<Long> orgIds) {
        // Returns a map from org id to a display path that uses '\' as separator and leaves out
        // the root organization's name; the root itself maps to "\".
        if (BidUtils.isListEmpty(orgIds)) {
            return new HashMap<>(0);
        }
        // The root is always added to the query so that its full name is read and can be stripped
        // from the other rows' full names.
        QFilter viewFilter = OrgViewUtils.getOrgViewFilter("01");
        QFilter orgFilter = new QFilter("org", "=", OrgUnitHelper.getRootOrgId());
        orgFilter = orgFilter.or(new QFilter("org", "in", orgIds));
        QFilter[] filters = new QFilter[] { viewFilter, orgFilter };
        String selectProperties = "id,org,fullname";
        DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org_structure", selectProperties, filters,
                "longnumber");
        if (BidUtils.isListEmpty(orgCol)) {
            return new HashMap<>(0);
        }
        Map<Long, String> fullNameMap = new HashMap<>();
        // A single row is treated as the root alone, and it maps to "\" without checking whether
        // the root was among the requested ids.
        if (orgCol.size() == 1) {
            fullNameMap.put(OrgUnitHelper.getRootOrgId(), "\\");
            return fullNameMap;
        }
        // 组织全名转为“\”分割方式
        String rootFullname = "";
        for (DynamicObject org : orgCol) {
            Long curOrgId = org.getLong("org");
            String fullName = org.getString("fullname");
            // Rows are sorted by long number, and rootFullname is set only when the root row is
            // reached; rows read before it are stripped of just "_".
            if (curOrgId == OrgUnitHelper.getRootOrgId()) {
                rootFullname = fullName;
                if (orgIds.contains(curOrgId)) {
                    fullNameMap.put(curOrgId, "\\");
                }
            } else {
                String orgFullname = "";
                // Pattern.quote makes the root name match literally even if it contains regex
                // characters. Example: root "Group", row "Group_Sales_East" becomes "Sales_East"
                // and then "Sales\East". A single-level "Sales" stays "Sales".
                fullName = fullName.replaceFirst(java.util.regex.Pattern.quote(rootFullname + "_"), "");
                if (fullName.indexOf('_') > 0) {
                    orgFullname = fullName.replace('_', '\\');
                } else {
                    orgFullname = fullName;
                }
                fullNameMap.put(curOrgId, orgFullname);
            }
        }
        return fullNameMap;
    }

    /**
     * 取云之家组织id
     * @param orgIds 组织ID
     * @return 云之家组织id
     */
    public static Map<Long, String> getOrgYzjId(List<Long> orgIds) {
        if (BidUtils.isListEmpty(orgIds)) {
            return new HashMap<>(0);
        }
        // Uses the platform's business-organization filter for type "01" on bos_org, not the
        // structure-view filter used elsewhere in this class.
        QFilter viewFilter = OrgUnitServiceHelper.getBizOrgFilter("01");
        QFilter orgFilter = new QFilter("id", "in", orgIds);
        QFilter[] filters = new QFilter[] { viewFilter, orgFilter };
        String selectProperties = "id,fyzjorgid";
        DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org", selectProperties, filters);
        if (BidUtils.isListEmpty(orgCol)) {
            return new HashMap<>(0);
        }
        Map<Long, String> yzjorgIdMap = new HashMap<>();
        for (DynamicObject org : orgCol) {
            // Organizations that do not pass the filter are absent from the map, so callers get
            // null for them.
            yzjorgIdMap.put(org.getLong("id"), org.getString("fyzjorgid"));
        }
        return yzjorgIdMap;
    }

    /**
     * 更新组织的上级isLeaf属性
     * @param orgIds 组织ID
     */
    public static void updateParentIsLeaf(List<Long> orgIds) {
        // Loads the organization's rows from every view, because there is no view filter, and
        // collects each row's parent id. A parent shared by several rows is listed several times.
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        QFilter[] filters = new QFilter[] { orgFilter };
        String selectFields = "id,parent";
        DynamicObject[] orgList = BusinessDataServiceHelper.load("bos_org_structure", selectFields, filters);
        if (orgList == null || orgList.length == 0) {
            return;
        }
        int parentCount = orgList.length;
        List<Long> parentIdList = new ArrayList<>(parentCount);
        for (DynamicObject org : orgList) {
            DynamicObject parentOrg = org.getDynamicObject("parent");
            if (parentOrg != null) {
                parentIdList.add(parentOrg.getLong("id"));
            }
        }
        // Passes false so that the organizations themselves do not count as remaining children of
        // their parents.
        updateParentIsLeaf(parentIdList, orgIds, false);
    }

    /**
     * 更新组织上级isLeaf属性
     * @param parentIds 上级组织ID
     * @param orgIds 组织ID
     * @param isIncludeCurOrg 是否包含本组织
     */
    public static void updateParentIsLeaf(List<Long> parentIds, List<Long> orgIds, boolean isIncludeCurOrg) {
        if (parentIds == null || parentIds.size() == 0) {
            return;
        }
        if (orgIds == null || orgIds.size() == 0) {
            return;
        }
        QFilter parentFilter = new QFilter("parent", "in", parentIds);
        // 排除本组织
        if (!isIncludeCurOrg) {
            // Leaves out the given organizations so that children about to be removed or moved do
            // not keep their parent from becoming a leaf.
            QFilter curOrgFilter = new QFilter("org", "not in", orgIds);
            parentFilter.and(curOrgFilter);
        }
        QFilter[] filters = new QFilter[] { parentFilter };
        String selectFields = "id,parent";
        DynamicObject[] allSubOrgList = BusinessDataServiceHelper.load("bos_org_structure", selectFields, filters);
        if (allSubOrgList != null && allSubOrgList.length > 0) {
            for (DynamicObject org : allSubOrgList) {
                DynamicObject parentOrg = org.getDynamicObject("parent");
                if (parentOrg != null) {
                    // Removing through a singleton collection deletes every duplicate copy of that
                    // parent id at once. Example: parents [5, 5, 9] with a remaining child under 5
                    // leave [9].
                    parentIds.removeAll(java.util.Collections.singleton(parentOrg.getLong("id")));
                    // Stops early once every parent still has a child, because then nothing needs
                    // to change.
                    if (parentIds.size() == 0) {
                        return;
                    }
                }
            }
        }
        // Only parents with no remaining child reach this point, and they are set to leaf.
        doUpdateParentIsLeaf(parentIds, true);
    }

    /**
     * 执行更新组织上级isLeaf属性
     * @param parentIds 上级组织ID
     * @param isLeaf 是否叶子节点
     */
    public static void doUpdateParentIsLeaf(List<Long> parentIds, boolean isLeaf) {
        if(BidUtils.isListEmpty(parentIds)){
            return;
        }
        // 更新上级isLeaf状态
        QFilter updateParentFilter = new QFilter("org", "in", parentIds);
        QFilter[] filters = new QFilter[] { updateParentFilter };
        String selectFields = "id,org,isleaf";
        DynamicObject[] updateOrgArr = BusinessDataServiceHelper.load("bos_org_structure", selectFields, filters);
        if (updateOrgArr == null || updateOrgArr.length == 0) {
            return;
        }
        for (DynamicObject updateOrg : updateOrgArr) {
            updateOrg.set("isleaf", isLeaf);
        }
        SaveServiceHelper.save(updateOrgArr);
    }

    /**
     * 查询所有未冻结组织
     * @param orgIdList 组织
     * @return 未冻结组织
     */
    private static DynamicObject[] queryAllFreezeOrg(List<Long> orgIdList) {
        QFilter orgFilter = new QFilter("org", "in", orgIdList);
        QFilter viewFilter = getOrgViewFilter("01");
        QFilter isFreezeFilter = new QFilter("isfreeze", "=", Boolean.FALSE);
        isFreezeFilter.or(QFilter.isNull("isfreeze"));
        QFilter[] filters = new QFilter[] { orgFilter, viewFilter, isFreezeFilter };
        String selectFields = "id,org,isfreeze,sealuptime";
        return BusinessDataServiceHelper.load("bos_org_structure", selectFields, filters);
    }

    /**
     * 删除组织的云之家相关信息
     * @param orgIdList 组织
     */
    private static void deleteYzjInfoOfOrg(List<Long> orgIdList) {
        QFilter idFilter = new QFilter("id", "in", orgIdList);
        QFilter[] filters = new QFilter[] { idFilter };
        String selectFields = "id,fyzjorgid,fyzjimorted,fisadministrative";
        DynamicObject[] orgArr = BusinessDataServiceHelper.load("bos_org", selectFields, filters);
        if (orgArr == null || orgArr.length == 0) {
            return;
        }
        for (DynamicObject org : orgArr) {
            org.set("fyzjorgid", "");
            org.set("fyzjimorted", Boolean.FALSE);
        }
        SaveServiceHelper.save(orgArr);
    }

    /**
     * 删除用户岗位组织单据头，解除已删除的组织岗位
     * @param orgIdList 组织
     */
    private static boolean deleteUserPosition(List<Long> orgIdList) {
        // 需要解除已删除的组织岗位
        String selectProperties = "id,entryentity,entryentity.dpt";
        QFilter orgFilter = new QFilter("entryentity.dpt", "in", orgIdList);
        QFilter[] filters = new QFilter[] { orgFilter };
        DynamicObject[] userArr = BusinessDataServiceHelper.load("bos_user", selectProperties, filters);
        if (userArr == null || userArr.length == 0) {
            return true;
        }
        for (DynamicObject user : userArr) {
            DynamicObjectCollection entityCol = user.getDynamicObjectCollection("entryentity");
            if (BidUtils.isListEmpty(entityCol)) {
                continue;
            }
            for (Iterator<DynamicObject> entityItr = entityCol.iterator(); entityItr.hasNext();) {
                DynamicObject entity = entityItr.next();
                DynamicObject org = entity.getDynamicObject("dpt");
                if (org != null && orgIdList.contains(org.getLong("id"))) {
                    entityItr.remove();
                }
            }
        }
        SaveServiceHelper.save(userArr);
        return true;
    }

    /**
     * 更新组织名称
     * @param orgIds 组织
     * @param newNameMap 组织新名称
     */
    public static void updateOrgName(List<Long> orgIds, Map<Long, String> newNameMap) {
        // Both checks run before any load, so bad input changes nothing; an id with no entry or a
        // blank entry in newNameMap keeps its old name.
        if (BidUtils.isListEmpty(orgIds)) {
            log.error("组织ID的参数为空");
            return;
        }
        if (newNameMap == null || newNameMap.size() == 0) {
            log.error("组织名称集合的参数为空");
            return;
        }
        // 更新基本组织
        String selectProperties = "id,name";
        QFilter idFilter = new QFilter("id", "in", orgIds);
        QFilter[] filters = new QFilter[] {idFilter};
        DynamicObject[] orgNameArr = BusinessDataServiceHelper.load("bos_org", selectProperties, filters);
        if (orgNameArr != null && orgNameArr.length > 0) {
            for (DynamicObject org : orgNameArr) {
                // Map values are looked up by the id read from the loaded row, so ids in orgIds
                // without a matching bos_org row are ignored.
                String orgName = newNameMap.get(org.getLong("id"));
                if (StringUtils.isNotBlank(orgName)) {
                    org.set("name", orgName);
                }
            }
            SaveServiceHelper.save(orgNameArr);
        }
        
        // 更新组织视图
        updateOrgFullName(orgIds, newNameMap);
    }

    /**
     * 更新所有组织的全名
     * @param orgIds 组织ID集合
     * @param newNameMap 新组织名
     */
    public static void updateOrgFullName(List<Long> orgIds, Map<Long, String> newNameMap) {
        if (BidUtils.isListEmpty(orgIds)) {
            log.error("组织ID的参数为空");
            return;
        }
        if (newNameMap == null || newNameMap.size() == 0) {
            log.error("组织名称集合的参数为空");
            return;
        }
        String selectProperties = "id,view,org,parent,name,fullname";
        // 查询包含自己的所有下级组织，并按级次进行排序
        DynamicObject[] orgArr = getSubOrg(null, orgIds, selectProperties, null, true, true);
        if (orgArr == null || orgArr.length == 0) {
            return;
        }
        // The cache is keyed first by view id, because one organization has a separate row and
        // full name in each view.
        Map<Long, Map<Long, String>> parentFullNameMap = new HashMap<>();
        for (DynamicObject orgObj : orgArr) {
            DynamicObject view = orgObj.getDynamicObject("view");
            if (view == null) {
                continue;
            }
            long viewType = view.getLong("id");
            Map<Long, String> fullNameMap = null;
            // 同一视图的上级全名集合
            Map<Long, String> cachedFullNameMap = parentFullNameMap.get(viewType);
            // An empty cached map is replaced with a new one; until the first org id is stored,
            // each row of that view gets a fresh map.
            if (!CollectionUtils.isEmpty(cachedFullNameMap)) {
                fullNameMap = cachedFullNameMap;
            } else {
                fullNameMap = new HashMap<>(1);
                parentFullNameMap.put(viewType, fullNameMap);
            }
            DynamicObject org = orgObj.getDynamicObject("org");
            // A row without an org is skipped after its view map has been set up, so it adds
            // nothing to the cache.
            if (org == null) {
                continue;
            }
            long orgId = org.getLong("id");
            String fullName = orgObj.getString("fullname");
            DynamicObject parent = orgObj.getDynamicObject("parent");
            if (parent != null) {
                String name = "";
                boolean isNewName = false;
                // The name comes from newNameMap when given; otherwise from the referenced base
                // organization, so descendants keep their own names but take the parent's new
                // path.
                String newName = newNameMap.get(orgId);
                if (StringUtils.isNotBlank(newName)) {
                    isNewName = true;
                    name = newName;
                } else {
                    name = org.getString("name");
                }
                long parentId = parent.getLong("id");
                String parentFullNameCached = fullNameMap.get(parentId);
                // Example: the cached parent full name "Group_Sales" and the name "East" give
                // "Group_Sales_East".
                if (!StringUtils.isEmpty(parentFullNameCached)) {
                    fullName = parentFullNameCached + "_" + name;
                } else {
                    if (isNewName) {
                        String curFullName = orgObj.getString("fullname");
                        if (StringUtils.isNotBlank(curFullName)) {
                            // 如果新组织名称为“测试管理员2”，上级全名为“院长办_机关后勤科”，应改为“院长办_机关后勤科_测试管理员2”
                            int curNameIndex = curFullName.lastIndexOf('_');
                            // A current full name without '_' is a single segment, so the new name
                            // replaces it fully.
                            if (curNameIndex == -1) {
                                fullName = name;
                            } else {
                                String parentFullName = curFullName.substring(0, curNameIndex);
                                fullName = parentFullName + "_" + name;
                            }

                        }
                    } else {
                        // With no cached parent and no new name, the stored full name is kept as
                        // it is.
                        fullName = orgObj.getString("fullname");
                    }

                }

                orgObj.set("name", name);
                orgObj.set("fullname", fullName);
            } else if (StringUtils.isNotBlank(newNameMap.get(orgId))) {
                // 顶级组织没有上级，全名即新名称
                fullName = newNameMap.get(orgId);
                orgObj.set("name", fullName);
                orgObj.set("fullname", fullName);
            }
            // Every handled org is cached, changed or not, so deeper descendants can always build
            // on their parent's final full name.
            fullNameMap.put(orgId, fullName);
        }
        // All rows are saved in one batch, including those whose fields were not changed.
        SaveServiceHelper.save(orgArr);
    }

    /**
     * 更新行政组织的结构
     * @param orgIds 组织ID
     * @param newParentMap 组织新的上级Map
     */
    public static void updateAdminOrgStructure(List<Long> orgIds, Map<Long, DynamicObject> newParentMap) {
        // Keeps a separate copy of the starting ids, which later receive isleaf false because they
        // still have children.
        List<Long> oldParentIds = new ArrayList<>(orgIds.size());
        oldParentIds.addAll(orgIds);
        List<DynamicObject> subOrgList = new ArrayList<>();
        querySubAdminOrgList(subOrgList, orgIds, newParentMap);
        int count = subOrgList.size();
        // If no descendant was found, nothing is saved and no leaf flags change.
        if (count > 0) {
            SaveServiceHelper.save(subOrgList.toArray(new DynamicObject[count]));
            // 同步更新组织isLeaf属性
            doUpdateParentIsLeaf(oldParentIds, false);
        }
    }

    /**
     * 取当前数据表所有下级节点
     * @param subOrgList 存放查询结果
     * @param orgIds 父级节点
     * @param newParentMap 新的上级节点
     */
    private static void querySubAdminOrgList(List<DynamicObject> subOrgList, List<Long> orgIds,
                                             Map<Long, DynamicObject> newParentMap) {
        if (BidUtils.isListEmpty(orgIds)) {
            return;
        }
        String selectFields = "id,org,parent,yzjorgid,yzjparentorgid,longnumber,fullname,level,isleaf";
        QFilter viewFilter = OrgViewUtils.getOrgViewFilter("01");
        QFilter parentFilter = new QFilter("parent", "in", orgIds);
        QFilter[] filters = new QFilter[] { viewFilter, parentFilter };
        DynamicObject[] orgCol = BusinessDataServiceHelper.load("bos_org_structure", selectFields, filters);
        if (orgCol == null || orgCol.length == 0) {
            return;
        }
        List<Long> parentIds = new ArrayList<>(orgCol.length);
        for (DynamicObject subOrg : orgCol) {
            DynamicObject org = subOrg.getDynamicObject("org");
            if (org == null) {
                continue;
            }
            long orgId = org.getLong("id");
            // Organizations already in the map are the starting ones or were handled before, so
            // skipping them prevents handling a row twice and stops recursion on cycles.
            if (newParentMap.containsKey(orgId)) {
                continue;
            }
            DynamicObject parentOrg = null;
            DynamicObject parent = subOrg.getDynamicObject("parent");
            if (parent != null) {
                // The parent entry is the row updated in the previous step, so its new long number
                // and level flow down. If none is found, parentOrg stays null and the child is
                // rebuilt as a root.
                parentOrg = newParentMap.get(parent.getLong("id"));
            }
            generateNewOrgStructure(subOrg, parentOrg, org);
            subOrgList.add(subOrg);
            parentIds.add(orgId);
            // Registering the updated row lets its own children in the next call use the new
            // values.
            newParentMap.put(orgId, subOrg);
        }
        querySubAdminOrgList(subOrgList, parentIds, newParentMap);
    }

    /**
     * 生成新的组织结构
     * @param saveOrg 要保存的组织
     * @param parentOrg 新的上级组织
     * @param org 组织
     */
    public static void generateNewOrgStructure(DynamicObject saveOrg, DynamicObject parentOrg, DynamicObject org) {
        String name = org.getString("name");
        saveOrg.set("name", name);
        // A null parent turns the row into a root: parent 0, long number equal to its own number,
        // and level 1.
        if (parentOrg == null) {// 没有上级的是根节点
            saveOrg.set("parent", 0);
            saveOrg.set("yzjparentorgid", "");
            saveOrg.set("longnumber", saveOrg.getString("number"));
            saveOrg.set("fullname", saveOrg.getString("fullname"));
            saveOrg.set("level", 1);
            saveOrg.set("isleaf", Boolean.FALSE);
        } else {
            saveOrg.set("parent", parentOrg.getDynamicObject("org"));
            saveOrg.set("yzjparentorgid", parentOrg.getString("yzjorgid"));
            // 生成新的长编码
            saveOrg.set("longnumber", parentOrg.getString("longnumber") + "!" + org.getString("number"));
            saveOrg.set("fullname", parentOrg.getString("fullname") + "_" + name);
            saveOrg.set("level", parentOrg.getInt("level") + 1);
            // Changes the parent row in memory only; it is saved when it is also in the list being
            // saved, as it is when it came from an earlier step of querySubAdminOrgList.
            parentOrg.set("isleaf", Boolean.FALSE);
            // Each rebuilt child starts as a leaf; the flag is cleared later if one of its own
            // children is attached to it.
            saveOrg.set("isleaf", Boolean.TRUE);
        }
    }

    /**
     * 取组织视图的查询条件
     * @param orgViewType 视图类型
     * @return 查询条件
     */
    public static QFilter getOrgViewFilter(String orgViewType) {
        // Only the default view of the tree type matches, so other views of the same type are left
        // out.
        QFilter filter = new QFilter("view.isdefault", "=", Boolean.TRUE);
        filter.and(new QFilter("view.treetype", "=", orgViewType));
        return filter;
    }

    /**
     * 取根节点组织的全名
     * @return 根节点组织的全名
     */
    public static String getRootOrgFullName() {
        QFilter orgFilter = new QFilter("id", "=", OrgUnitHelper.getRootOrgId());
        QFilter[] filters = new QFilter[] { orgFilter };
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id,name", filters);
        if (org == null) {
            // When the base organization with the root id is missing, this falls back to the
            // structure row that has no parent.
            return OrgViewUtils.getRootOrgFullNameByParentId();
        }
        return org.getString("name");
    }

    /**
     * 根据顶部组织的parent取根节点组织的全名
     * @return 根节点组织的全名
     */
    public static String getRootOrgFullNameByParentId() {
        // Parent 0 and a null parent both mean a top-level row. queryOne returns a single row, so
        // with several top-level rows the result is whichever comes first.
        QFilter orgFilter = new QFilter("parent", "=", 0);
        orgFilter.or(QFilter.isNull("parent"));
        QFilter[] filters = new QFilter[] { orgFilter };
        DynamicObject org = QueryServiceHelper.queryOne("bos_org_structure", "id,fullname", filters);
        if (org == null) {
            return "";
        }
        return org.getString("fullname");
    }

    /**
     * 组合sortcode
     * @param level 级次
     * @param sort 顺序
     * @return sortcode
     */
    public static int getOrgSortCode(int level, int sort) {
        // Orders by level first, then by sort. Example: level 3 and sort 25 give 3000025. This
        // holds only while sort stays below 1000000 and level is at most 2147, which keeps the
        // product within int range.
        return level * 1000000 + sort;
    }

    /**
     * 设置创建时间，状态和，启用/禁用状态
     * @param obj 目标对象
     * @param isHasCreator 是否包含创建人
     */
    public static void genCommonField(DynamicObject obj, boolean isHasCreator) {
        // A null object does nothing.
        if (obj == null)
            return;
        if (isHasCreator) {
            // The creator and the modifier are both set to the current request user, and only when
            // isHasCreator is true.
            String userId = RequestContext.get().getUserId();
            // 创建人
            obj.set("creator", userId);
            // 更新人
            obj.set("modifier", userId);
        }
        // 创建时间
        Date dateTime = new Date();
        // 创建日期
        obj.set("createtime", dateTime);
        // 状态
        obj.set("enable", 1);
        // 数据状态
        obj.set("status", "C");
        // 修改时间
        obj.set("modifytime", dateTime);
    }

    /**
     * 取组织基础类型
     * @param orgViewType 视图类型
     * @return  组织基础类型
     */
    public static DynamicObject getOrgBiz(String orgViewType) {
        // Reads the base-type row of bos_org_biz whose number equals the view type; a missing row
        // returns null.
        String selectFields = "id,fnumber,fname,ffieldname,propertyname,fuserdefine,isbasetype";
        QFilter defaultFilter = new QFilter("isbasetype", "=", Boolean.TRUE);
        QFilter viewFilter = new QFilter("fnumber", "=", orgViewType);
        QFilter[] filters = new QFilter[] { defaultFilter, viewFilter };
        return QueryServiceHelper.queryOne("bos_org_biz", selectFields, filters);
    }

    /**
     * 取基本类型属性名
     * @param orgViewType 视图类型
     * @return 基本类型属性名
     */
    public static String getOrgBizProName(String orgViewType) {
        // Returns an empty string when no base type matches, so callers must handle a blank
        // property name.
        DynamicObject orgBiz = getOrgBiz(orgViewType);
        if (orgBiz == null) {
            return "";
        }
        return orgBiz.getString("propertyname");
    }

   /**
    * 更新页签视图结构
    * @param orgViewType 视图类型
    */
    public static void updateViewParent(String orgViewType) {
        if (StringUtils.isBlank(orgViewType)) {
            return;
        }
        // 取页签视图主属性
        String viewProName = getOrgBizProName(orgViewType);

        Map<Long, DynamicObject> viewMap = new LinkedHashMap<>();
        // LinkedHashMap keeps the long number ordering of the loaded rows, so they are handled and
        // saved in tree order.
        getOrgLevelMap(orgViewType, viewProName, viewMap);
        if (viewMap.size() == 0) {
            return;
        }
        Map<Long, DynamicObject> orgUnitMap = new LinkedHashMap<>();
        // 取基本组织的最新视图属性
        getOrgLevelMap("15", viewProName, orgUnitMap);
        if (orgUnitMap.size() == 0) {
            return;
        }
        int viewCount = viewMap.size();
        List<DynamicObject> orgList = new ArrayList<>(viewCount);
        for (Map.Entry<Long, DynamicObject> entry : viewMap.entrySet()) {
            DynamicObject org = entry.getValue();
            orgList.add(org);
            DynamicObject parent = org.getDynamicObject("parent");
            if (parent == null) {
                continue;
            }
            long parentId = parent.getLong("id");
            // Rows with no parent or parent 0 are top-level in the view and keep their position.
            if (parentId == 0) {
                continue;
            }
            // 取上级页签视图父级节点
            genOrgViewParent(viewProName, parentId, orgUnitMap, viewMap, org);
        }
        // Every row of the view is saved, including those whose parent could not be resolved and
        // so were not changed.
        SaveServiceHelper.save(orgList.toArray(new DynamicObject[viewCount]));
    }

    // 取视图下的组织结构，按组织ID存放
    private static void getOrgLevelMap(String orgViewType, String viewProName, Map<Long, DynamicObject> viewMap) {
        StringBuilder selectFields = new StringBuilder();
        selectFields.append("id,org,parent,yzjorgid,yzjparentorgid,level,longnumber,fullname,isleaf");
        if (StringUtils.isNotBlank(viewProName)){
            selectFields.append(',');
            selectFields.append(viewProName);
        }
        QFilter viewFilter = OrgViewUtils.getOrgViewFilter(orgViewType);
        QFilter[] filters = new QFilter[] { viewFilter };
        DynamicObject[] orgArr = BusinessDataServiceHelper.load("bos_org_structure", selectFields.toString(), filters, 
                "longnumber");
        if (orgArr == null || orgArr.length == 0) {
            return;
        }
        for (DynamicObject orgObj : orgArr) {
            DynamicObject org = orgObj.getDynamicObject("org");
            if (org == null) {
                continue;
            }
            long orgId = org.getLong("id");
            // Keys rows by base org id, not by row id, so rows from another view can be matched by
            // organization; a later row with the same org replaces an earlier one.
            viewMap.put(orgId, orgObj);
        }
    }

    // 生成新上级
    private static void genOrgViewParent(String viewProName, long parentId, Map<Long, DynamicObject> orgUnitMap,
            Map<Long, DynamicObject> viewMap, DynamicObject org) {
        if (parentId == 0) {
            DynamicObject rootOrg = viewMap.get(OrgUnitHelper.getRootOrgId());
            if (rootOrg == null) {
                genOrgViewNewParent(parentId, rootOrg, org);
            } else {
                genOrgViewNewParent(OrgUnitHelper.getRootOrgId(), rootOrg, org);
            }
            return;
        }

        DynamicObject levelOrg = orgUnitMap.get(parentId);
        // An ancestor missing from the base tree stops the walk and leaves the row's parent
        // unchanged.
        if (levelOrg == null) {
            return;
        }
        DynamicObject orgUnit = levelOrg.getDynamicObject("org");
        boolean isSelectedView = orgUnit.getBoolean(viewProName);
        if (isSelectedView) {
            // A flagged ancestor that has no row in this view is skipped, and the walk goes on to
            // its own parent.
            DynamicObject parent  = viewMap.get(parentId);
            if (parent != null) {
                genOrgViewNewParent(parentId, parent, org);
                return;
            }
            DynamicObject levelParent = levelOrg.getDynamicObject("parent");
            genOrgViewParent(viewProName, levelParent == null ? 0 : levelParent.getLong("id"), orgUnitMap, viewMap, org);
            return;
        }

        DynamicObject levelParent = levelOrg.getDynamicObject("parent");
        genOrgViewParent(viewProName, levelParent == null ? 0 : levelParent.getLong("id"), orgUnitMap, viewMap, org);
    }

    /**
     * Always sets the parent id and marks the row as a leaf. Level, long number, full name and
     * parent cloud id change only when a parent row is given, so with parent 0 and no root row
     * those fields keep their old values.
     */
    private static void genOrgViewNewParent(long parentId, DynamicObject parentObj, DynamicObject orgObj) {
        DynamicObject org = orgObj.getDynamicObject("org");
        orgObj.set("isleaf", Boolean.TRUE);
        orgObj.set("parent", parentId);

        if (parentObj != null) {
            // The new parent is marked as not a leaf; because it is a row of the same view, the
            // batch save in updateViewParent persists this change.
            parentObj.set("isleaf", Boolean.FALSE);
            orgObj.set("yzjparentorgid", parentObj.get("yzjorgid"));
            orgObj.set("level", parentObj.getInt("level") + 1);
            // 生成新的长编码
            orgObj.set("longnumber", parentObj.getString("longnumber") + "!" + org.getString("number"));
            orgObj.set("fullname", parentObj.getString("fullname") + "_" + org.getString("name"));
        }
    }
    
    /**
     * 校验名称合法性
     * @param view 视图对象
     * @param orgName 组织名称
     * @return 是否合法
     */
    public static boolean isOrgNameValid(IFormView view, String orgName) {
        // An empty message means the name is valid; any other message is shown with "。" appended,
        // and false is returned.
        String msg = isOrgNameValid(orgName);
        if (StringUtils.isNotBlank(msg)) {
            view.showErrorNotification(msg + "。");
            return false;
        }
        return true;
    }
    
    /**
     * 校验名称合法性
     * @param orgName 组织名称
     * @return 验证提示信息
     */
    public static String isOrgNameValid(String orgName) {
        if (StringUtils.isBlank(orgName)) {
            return ResManager.loadKDString("“组织名称”不能为空", "OrgViewUtils_4", "scm-bid-business",
                    new Object[0]);
        }
        // Lower-casing with the default locale makes "NULL" or "Null" fail as well; the message
        // quotes the name as it was entered.
        String lowerCaseName = orgName.toLowerCase(Locale.getDefault());
        if ("null".equals(lowerCaseName)) {
            return String.format(ResManager.loadKDString("“组织名称”不能是%s", "OrgViewUtils_5",
                    "scm-bid-business", new Object[0]), orgName);
        }
        if (orgName.indexOf('_') >= 0) {
            return String.format(ResManager.loadKDString("“组织名称”不能包含\"%s\"字符", "OrgViewUtils_6",
                    "scm-bid-business", new Object[0]), "_");
        }
        if (orgName.indexOf('\\') >= 0) {
            return String.format(ResManager.loadKDString("“组织名称”不能包含\"%s\"字符", "OrgViewUtils_6",
                    "scm-bid-business", new Object[0]), "\\");
        }
        return "";
    }
}
