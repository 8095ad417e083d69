/*
 * Builds and searches an organization tree from bos_org_structure rows, each time restricted by an
 * org view filter from OrgViewUtils. Each tree node's id is the org id and its parent id is the
 * parent org id. Root and child loading go through getSubOrgByParentId and genTreeNode. The search
 * path stores per-page state in the form's page cache under the page id plus one of the suffix
 * constants: the last search text, the matches not yet shown, their long numbers, and the parent
 * ids already expanded. It uses the long number, whose segments are joined by '!', to expand every
 * ancestor before focusing a match.
 */
package kd.scm.bid.business.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.list.ITreeListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织机构树工具类
 */
public class OrgTreeUtils {

    /**
     * Each suffix is appended to the form's page id, so two pages never share search state.
     */
    public static final String CACHE_KEY_LONGNUMBER = "_longNumberCacheKey";

    public static final String CACHE_KEY_SEARCH_NODES = "_searchNodes";

    public static final String CACHE_KEY_OLD_SEARCH_TEXT = "_oldSearchText";

    public static final String CACHE_KEY_PARENTID = "_parentIdCacheKey";

    /**
     * Looks up the name in bos_org. An unknown id, including 0, returns the localized label under
     * key OrgTreeUtils_0 ("全部", meaning all).
     */
    public static String getOrgNameByNodeId(final long nodeId) {
        final String selectFields = "id,name";
        final QFilter idFilter = new QFilter("id", QCP.equals, nodeId);

        final QFilter[] filters = {idFilter};

        final DynamicObjectCollection orgCol =
            QueryServiceHelper.query("bos_org", selectFields, filters);

        if (BidUtils.isListEmpty(orgCol)) {
            return ResManager.loadKDString("全部", "OrgTreeUtils_0", "scm-bid-business", new Object[0]);
        }

        return orgCol.get(0).getString("name");
    }

    public static TreeNode genRootNodeByNodeId(final String nodeId, final String orgViewType) {
        final String selectFields = "id,org.name name,longnumber";
        // A non-numeric nodeId throws NumberFormatException here.
        final QFilter idFilter = new QFilter("org", QCP.equals, Long.parseLong(nodeId));
        final QFilter viewFilter = OrgViewUtils.getOrgViewFilter(orgViewType);

        final QFilter[] filters = {idFilter, viewFilter};

        final DynamicObjectCollection orgCol =
            QueryServiceHelper.query("bos_org_structure", selectFields, filters);

        // With no matching structure row in the view, it returns a label-only root that still
        // carries the requested id but has no long number.
        if (BidUtils.isListEmpty(orgCol)) {
            final LocaleString text = new LocaleString(ResManager.loadKDString("全部",
                "OrgTreeUtils_0", "scm-bid-business", new Object[0]));
            return new TreeNode("", nodeId, text.getLocaleValue());
        }

        final DynamicObject org = orgCol.get(0);

        // The root has an empty parent id and starts expanded.
        final TreeNode root = new TreeNode("", nodeId, org.getString("name"));
        root.setLongNumber(org.getString("longnumber"));
        root.setIsOpened(true);

        return root;
    }

    /**
     * 查询根节点数据
     *
     * @param parentId
     * @param orgViewType
     * @return
     */
    public static TreeNode queryRootNode(final String parentId, final String orgViewType) {
        TreeNode root = null;
        // Takes the direct children of parentId ordered by level and treats the first as the root,
        // cutting its parent link so it sits at the top. When there are none, it returns a
        // placeholder with id "-1".
        final List<TreeNode> rootNodeList =
            OrgTreeUtils.queryChildNodes(parentId, orgViewType, null, "level");
        if (BidUtils.isListNotEmpty(rootNodeList)) {
            root = rootNodeList.get(0);
            root.setParentid("");
            root.setIsOpened(true);
        } else {
            final LocaleString text = new LocaleString(ResManager.loadKDString("全部",
                "OrgTreeUtils_0", "scm-bid-business", new Object[0]));
            root = new TreeNode("", "-1", text.getLocaleValue());
        }

        return root;
    }

    /**
     * 查询子节点数据
     *
     * @param parentId
     * @param orgViewType
     * @param otherFilter
     * @param orderBy
     * @return
     */
    public static List<TreeNode> queryChildNodes(final String parentId, final String orgViewType,
        final QFilter otherFilter, final String orderBy) {
        final List<TreeNode> childNodes = new ArrayList<>();

        final DynamicObjectCollection subOrgCol =
            OrgTreeUtils.getSubOrgByParentId(parentId, orgViewType, otherFilter, orderBy, false);
        if (BidUtils.isListEmpty(subOrgCol)) {
            return childNodes;
        }

        for (final DynamicObject orgObj : subOrgCol) {
            childNodes.add(OrgTreeUtils.genTreeNode(orgObj));
        }

        return childNodes;
    }

    /**
     * Unlike the overload above, this one also loads the parent's own row. When parentNode is
     * given, that row fills parentNode in place instead of being returned as a child. With a null
     * parentNode, the parent's row is returned among the children.
     */
    public static List<TreeNode> queryChildNodes(final String parentId, final String orgViewType,
        final QFilter otherFilter, final String orderBy, final TreeNode parentNode) {
        final List<TreeNode> childNodes = new ArrayList<>();

        final DynamicObjectCollection subOrgCol =
            OrgTreeUtils.getSubOrgByParentId(parentId, orgViewType, otherFilter, orderBy, true);

        if (BidUtils.isListEmpty(subOrgCol)) {
            return childNodes;
        }

        for (final DynamicObject orgObj : subOrgCol) {
            // The row is recognized as the parent when its org id string equals parentId.
            if (parentNode != null && parentId.equals(orgObj.getString("org"))) {
                OrgTreeUtils.genTreeNode(orgObj, parentNode);
            } else {
                childNodes.add(OrgTreeUtils.genTreeNode(orgObj));
            }
        }

        return childNodes;
    }

    /**
     * 根据父节点ID查询子节点信息
     *
     * @param parentId
     * @param orgViewType
     * @param otherFilter
     * @param orderBy
     * @return
     */
    public static DynamicObjectCollection getSubOrgByParentId(final String parentId,
        final String orgViewType, final QFilter otherFilter, final String orderBy, final boolean isIncludeCur) {
        // A blank parentId becomes 0, so the parent filter selects rows whose parent is 0, treated
        // as top level in genTreeNode.
        long parentOrgId = 0;
        if (StringUtils.isNotBlank(parentId)) {
            parentOrgId = Long.parseLong(parentId);
        }

        final String selectFields =
            "id,org.id org,org.name name,parent.id parent,longNumber,isleaf,isfreeze";
        QFilter parentFilter = new QFilter("parent", QCP.equals, parentOrgId);
        // 同时查询父节点自身
        if (isIncludeCur) {
            final QFilter orgFilter = new QFilter("org", QCP.equals, parentOrgId);
            // The OR makes a single query return both the parent's own row and its children.
            parentFilter = parentFilter.or(orgFilter);
        }
        final QFilter viewFilter = OrgViewUtils.getOrgViewFilter(orgViewType);

        final QFilter[] filters = {parentFilter, viewFilter, otherFilter};

        String tempOrderBy;
        // With no ordering given, rows come by level and then long number, so shallower orgs come
        // first.
        if (StringUtils.isBlank(orderBy)) {
            tempOrderBy = "level,longNumber";
        } else {
            tempOrderBy = orderBy;
        }

        return QueryServiceHelper.query("bos_org_structure", selectFields, filters, tempOrderBy);
    }

    private static TreeNode genTreeNode(final DynamicObject orgObj) {
        final TreeNode node = new TreeNode();
        OrgTreeUtils.genTreeNode(orgObj, node);
        return node;
    }

    private static void genTreeNode(final DynamicObject orgObj, final TreeNode node) {
        // The node id is the org id, not the structure row id, so ids match org ids used elsewhere
        // in this class.
        node.setId(orgObj.getString("org"));

        String name = orgObj.getString("name");
        if (orgObj.getBoolean("isfreeze")) {
            // Frozen orgs get their name wrapped in the localized OrgTreeUtils_1 template, whose
            // %s receives the name.
            name = String.format(
                ResManager.loadKDString("%s(封存)", "OrgTreeUtils_1", "scm-bid-business", new Object[0]),
                name);
        }

        node.setText(name);

        String parentId = orgObj.getString("parent");
        // A parent of "0" marks a top-level org and is stored as an empty parent id.
        if ("0".equals(parentId)) {
            parentId = "";
        }
        node.setParentid(parentId);
        node.setLongNumber(orgObj.getString("longnumber"));

        // Only non-leaf rows get a children list, and it starts empty; leaf nodes are left without
        // one.
        if (!orgObj.getBoolean("isleaf")) {
            node.setChildren(new ArrayList<>());
        }
    }

    /**
     * 树控件查询，树控件多选查询
     *
     * @param searchText
     * @param formView
     * @param treeListView
     * @param orgViewType
     * @param isOrgId
     */
    public static void searchTreeNode(final String searchText, final IFormView formView,
        final ITreeListView treeListView, final String orgViewType, final boolean isOrgId) {
        // A blank text or a null view does nothing; otherwise it delegates using the list view's
        // tree control and model.
        if (StringUtils.isBlank(searchText) || formView == null || treeListView == null) {
            return;
        }

        searchTreeNode(searchText, formView, treeListView.getTreeView(), treeListView.getTreeModel(),
            orgViewType, isOrgId);
    }

    /**
     * 树控件查询
     *
     * @param searchText
     * @param formView
     * @param treeView
     * @param treeModel
     * @param orgView
     * @param isOrgId
     */
    public static void searchTreeNode(final String searchText, final IFormView formView,
        final TreeView treeView, final ITreeModel treeModel, final String orgView,
        final boolean isOrgId) {
        if (StringUtils.isBlank(searchText) || formView == null || treeView == null) {
            return;
        }

        Map<String, String> longNumMap = new HashMap<>();
        List<TreeNode> treeNodes = new ArrayList<>();
        final IPageCache pageCache = formView.getService(IPageCache.class);
        final String longNumberCacheKey = formView.getPageId() + OrgTreeUtils.CACHE_KEY_LONGNUMBER;
        final String searchNodesCacheKey =
            formView.getPageId() + OrgTreeUtils.CACHE_KEY_SEARCH_NODES;
        final String oldSearchTextCacheKey =
            formView.getPageId() + OrgTreeUtils.CACHE_KEY_OLD_SEARCH_TEXT;
        final String parentIdCacheKey =
            formView.getPageId() + OrgTreeUtils.CACHE_KEY_PARENTID;

        // The old text must be read before it is overwritten, so the comparison below uses the
        // previous search.
        final String oldSearchText = pageCache.get(oldSearchTextCacheKey);

        pageCache.put(oldSearchTextCacheKey, searchText);

        // Repeating the same text means "find next": the remaining matches and long numbers come
        // from the cache instead of a new query.
        if (searchText.equals(oldSearchText)) {
            final String searchNodesCache = pageCache.get(searchNodesCacheKey);
            if (StringUtils.isNotBlank(searchNodesCache)) {
                treeNodes =
                    SerializationUtils.fromJsonStringToList(searchNodesCache,
                        TreeNode.class);

                final String longNumCache = pageCache.get(longNumberCacheKey);

                if (StringUtils.isBlank(longNumCache)) {
                    longNumMap = new HashMap<>();
                } else {
                    longNumMap = SerializationUtils.fromJsonString(longNumCache, Map.class);
                }
            }

            // When the cached matches run out, the cache is cleared. For a name search it shows
            // the OrgTreeUtils_3 tip ("已完成搜索。", meaning the search is complete) and returns. An
            // org-id search falls through with an empty list, so nothing more happens.
            if (BidUtils.isListEmpty(treeNodes)) {
                pageCache.put(searchNodesCacheKey, "");
                if (!isOrgId) {
                    formView.showTipNotification(ResManager.loadKDString(
                        "已完成搜索。", "OrgTreeUtils_3", "scm-bid-business", new Object[0]));
                    return;
                }
            }
        } else {
            // New text runs the query, which fills treeNodes and longNumMap in place, then caches
            // both as JSON.
            OrgTreeUtils.searchTreeNode(
                searchText, treeNodes, orgView, isOrgId, longNumMap);
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(longNumberCacheKey, SerializationUtils.toJsonString(longNumMap));
        }

        if (BidUtils.isListNotEmpty(treeNodes)) {
            final String parentIdCache = pageCache.get(parentIdCacheKey);
            List<String> parentIds = null;

            if (StringUtils.isNotBlank(parentIdCache)) {
                parentIds = SerializationUtils.fromJsonString(parentIdCache, List.class);
            }

            if (parentIds == null) {
                parentIds = new ArrayList<>();
            }

            // 取第一条数据
            final TreeNode node = treeNodes.get(0);

            // 父节点已加载时直接定位
            if (parentIds.contains(node.getParentid())) {
                // 将找到的节点定位到可见区域，且如果有滚动条，会滚动到该节点处
                treeView.focusNode(node);
            } else {
                // When the parent is not yet recorded as loaded, its ancestors are expanded first.
                // The updated parent id list is then cached so later searches can skip that work.
                OrgTreeUtils.queryTreeNodeWithParent(formView, treeView, treeModel, longNumMap, node,
                    parentIds, orgView);
                pageCache.put(parentIdCacheKey, SerializationUtils.toJsonString(parentIds));
            }

            // A name search drops the match it just focused, so each repeat moves to the next one.
            // For example, matches A, B, C are focused in that order, and the fourth repeat finds
            // an empty list and shows the tip. An org-id search keeps its match, so repeating it
            // focuses the same node.
            if (!isOrgId) {
                treeNodes.remove(0);
                pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            }
        }
    }

    /**
     * @param searchText 查询文本
     * @param treeNodes 树节点
     * @param orgView 组织视图
     * @param isOrgId 是否组织ID查询
     * @param longNumMap 存储组织对应的层级码
     */
    private static void searchTreeNode(final String searchText,
        final List<TreeNode> treeNodes, final String orgView, final boolean isOrgId,
        final Map<String, String> longNumMap) {
        // An org-id search matches the org exactly. A name search matches names containing the
        // text, limited to enabled, unfrozen orgs. Results are ordered by long number and are
        // appended to the caller's list and map.
        final String selectFields = "id,org,org.name name,parent,longnumber";
        QFilter viewFilter = OrgViewUtils.getOrgViewFilter(orgView);

        if (isOrgId) {
            final QFilter idFilter = new QFilter("org", QCP.equals, searchText);

            viewFilter = viewFilter.and(idFilter);
        } else {
            final QFilter nameFilter = new QFilter("org.name", QCP.like, "%" + searchText + "%");
            final QFilter enableFilter = new QFilter("org.enable", QCP.equals, Boolean.TRUE);
            final QFilter freezeFilter = new QFilter("isfreeze", QCP.equals, Boolean.FALSE);

            viewFilter = viewFilter.and(nameFilter).and(enableFilter).and(freezeFilter);
        }

        final QFilter[] filters = {viewFilter};

        final DynamicObjectCollection orgCol =
            QueryServiceHelper.query("bos_org_structure", selectFields, filters, "longnumber");

        if (BidUtils.isListEmpty(orgCol)) {
            return;
        }

        for (final DynamicObject org : orgCol) {
            final String orgId = org.getString("org");
            final TreeNode treeNode = new TreeNode(org.getString("parent"), orgId, org.getString("name"));
            treeNode.setExpend(true);
            treeNodes.add(treeNode);

            // The long number is kept per org id so ancestors can be derived later without another
            // lookup.
            longNumMap.put(orgId, org.getString("longnumber"));
        }
    }

    /**
     * 查询节点对应父节点数据，并定位目标节点
     *
     * @param formView
     * @param treeView
     * @param treeModel
     * @param longNumMap
     * @param node
     * @param parentIds
     * @param orgView
     */
    private static void queryTreeNodeWithParent(final IFormView formView, final TreeView treeView,
        final ITreeModel treeModel, final Map<String, String> longNumMap, final TreeNode node,
        final List<String> parentIds, final String orgView) {
        // Queries the node's own row plus every ancestor row named by a prefix of its long number.
        // For example, "A!B!C" produces the prefixes "A!B!C", "A!B" and "A". Ordering by long
        // number puts each prefix before its extensions, so ancestors are handled top-down.
        // Disabled or frozen rows and rows outside the view are left out.
        final String nodeId = node.getId();
        final String longNumber = longNumMap.get(nodeId);

        final List<String> longNumList = new ArrayList<>();
        if (StringUtils.isNotBlank(longNumber)) {
            longNumList.add(longNumber);
        }
        OrgTreeUtils.getParentLongNumber(longNumber, longNumList);

        final String selectFields = "id,org,org.name name,parent,longnumber";
        final QFilter longNumberFilter = new QFilter("longnumber", QCP.in, longNumList);
        final QFilter enableFilter = new QFilter("org.enable", QCP.equals, Boolean.TRUE);
        final QFilter freezeFilter = new QFilter("isfreeze", QCP.equals, Boolean.FALSE);
        final QFilter viewFilter = OrgViewUtils.getOrgViewFilter(orgView);

        final QFilter[] filters =
            {longNumberFilter, enableFilter, freezeFilter, viewFilter};

        final DynamicObjectCollection orgCol =
            QueryServiceHelper.query("bos_org_structure", selectFields, filters, "longnumber");

        if (BidUtils.isListEmpty(orgCol)) {
            return;
        }

        for (final DynamicObject org : orgCol) {
            final String parentId = org.getString("parent");
            final String orgId = org.getString("org");

            // A row whose org id is already in parentIds is skipped. Otherwise its parent id is
            // recorded in the list the caller caches. Without a tree model it is expanded by
            // simulating a node click. With a model it is expanded by a child query, but only when
            // the org is already present in the model.
            if (!parentIds.contains(orgId)) {
                parentIds.add(parentId);

                if (treeModel == null) {
                    treeView.treeNodeClick(parentId, orgId);
                } else {
                    final TreeNode parentNode = OrgTreeUtils.getNode(orgId, treeModel);

                    if (parentNode != null) {
                        treeView.queryTreeNodeChildren(parentId, orgId);
                    }
                }
            }
        }

        // Focus happens after the expansions, so the target is loaded when the tree scrolls to it.
        treeView.focusNode(node);
    }

    /**
     * Returns null when the model, its root or the id is null. Otherwise it searches down from the
     * root, passing 20 as the second argument.
     */
    public static TreeNode getNode(final Object nodeId, final ITreeModel treeModel) {
        if (treeModel == null) {
            return null;
        }

        final TreeNode rootNode = treeModel.getRoot();
        if (rootNode == null || nodeId == null) {
            return null;
        }

        return rootNode.getTreeNode(nodeId.toString(), 20);
    }

    /**
     * 获取所有的上级节点对应的层级码
     *
     * @param longNumber 层级码
     * @param longNumList 层级码列表
     */
    private static void getParentLongNumber(final String longNumber,
        final List<String> longNumList) {
        // Recursion stops at a blank long number or a top-level one with no '!'. Each step removes
        // the last segment and adds the shorter prefix, for example "A!B!C" adds "A!B" and then
        // "A".
        if (StringUtils.isBlank(longNumber) || longNumber.indexOf('!') == -1) {
            return;
        }

        final String parentLongNumber =
            StringUtils.substringBeforeLast(longNumber, "!");

        longNumList.add(parentLongNumber);

        OrgTreeUtils.getParentLongNumber(parentLongNumber, longNumList);
    }
}
