/*
 * Tests the org tree and org view helpers against a small org set seeded before every test. The
 * set has two views: view 15 and view 01, stored as id 16. A fake IFormView records notifications
 * in notes and hands out one PageCache for the page named by page. Search state written under
 * page-prefixed keys therefore carries over between calls on the same page, and switching page
 * starts fresh. Several tests change rows through SaveServiceHelper or reseed before calling the
 * helpers again.
 */
package kd.scm.bid.business.util;

import static java.util.Arrays.asList;
import static kd.scm.bid.business.TestData.get;
import static kd.scm.bid.business.TestData.seed;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.PageCache;
import kd.bos.form.control.TreeView;
import kd.bos.list.ITreeListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class OrgTreeViewUtilsTest {

    /** View 15: 100 > (101 > 103), 102 (frozen), 104; view 01 (id 16): 100 > 101 > 103. */
    private static final String ORG = "{context:{userId:7},bos_org_viewschema:[{id:15,treetype:'15',isdefault:true},{id:16,treetype:'01',isdefault:true}],"
            + "bos_org:[{id:100,name:'Group(HQ)',number:'R',enable:true,fisadministrative:true},{id:101,name:'A',number:'A',enable:true,fyzjorgid:'y1'},"
            + "{id:102,name:'B',number:'B',enable:true,fyzjorgid:'y2'},{id:103,name:'A1',number:'A1',enable:true},{id:104,name:'C',enable:true}],"
            + "bos_org_structure:[{id:1,view:{id:15},org:{id:100},parent:0,longnumber:'R',level:1,isleaf:false,fullname:'Group(HQ)'},"
            + "{id:2,view:{id:15},org:{id:101},parent:{id:100},longnumber:'R!A',level:2,isleaf:false,fullname:'Group(HQ)_A'},"
            + "{id:3,view:{id:15},org:{id:102},parent:{id:100},longnumber:'R!B',level:2,isleaf:true,isfreeze:true},"
            + "{id:4,view:{id:15},org:{id:104},parent:{id:100},longnumber:'R!C',level:2,isleaf:true},"
            + "{id:5,view:{id:15},org:{id:103},parent:{id:101},longnumber:'R!A!A1',level:3,isleaf:true,fullname:'Group(HQ)_A_A1'},"
            + "{id:6,view:{id:16},org:{id:100},parent:0,longnumber:'R',level:1,isleaf:false,fullname:'Group(HQ)'},"
            + "{id:7,view:{id:16},org:{id:101},parent:{id:100},longnumber:'R!A',level:2,isleaf:false,fullname:'Group(HQ)_A'},"
            + "{id:8,view:{id:16},org:{id:103},parent:{id:101},longnumber:'R!A!A1',level:3,isleaf:true,fullname:'Group(HQ)_A_A1'}],"
            + "bos_org_biz:[{id:20,fnumber:'01',isbasetype:true,propertyname:'fisadministrative'},{id:21,fnumber:'15',isbasetype:true,propertyname:'fisbizunit'}]}";

    /**
     * getService casts this one cache to whatever type is asked for, so only PageCache requests
     * work.
     */
    private final PageCache cache = new PageCache();
    /**
     * Error and tip texts are collected in call order, so tests can assert on them.
     */
    private final List<String> notes = new ArrayList<>();
    /**
     * Mutable so a test can switch page ids and get empty search keys, such as p2_oldSearchText
     * instead of p1_oldSearchText.
     */
    private String page = "p1";
    private final IFormView form = new IFormView() {
        public String getPageId() { return page; }
        public <T> T getService(Class<T> type) { return type.cast(cache); }
        public void showErrorNotification(String m) { notes.add(m); }
        public void showTipNotification(String m) { notes.add(m); }
    };

    @BeforeEach
    void fill() {
        seed(ORG);
    }

    /**
     * Formats each node as id:text:parentid, space-separated, so a root with an empty parent ends
     * in a colon.
     */
    private static String ids(List<TreeNode> nodes) {
        StringBuilder s = new StringBuilder();
        nodes.forEach(n -> s.append(n.getId()).append(':').append(n.getText()).append(':').append(n.getParentid()).append(' '));
        return s.toString().trim();
    }

    @Test
    void treeNodesComeFromTheViewsRows() {
        // Frozen 102 gets a suffix on its text. Non-leaf 101 has a non-null children list, while
        // leaf 102 has null.
        List<TreeNode> kids = OrgTreeUtils.queryChildNodes("100", "15", null, null);
        assertEquals("101:A:100 102:B(封存):100 104:C:100", ids(kids));
        assertEquals("R!A", kids.get(0).getLongNumber());
        assertNotNull(kids.get(0).getChildren());
        assertNull(kids.get(1).getChildren());
        // Id 0 resolves to root org 100, which has an empty parent id and is marked opened.
        TreeNode root = OrgTreeUtils.queryRootNode("0", "15");
        assertEquals("100:Group(HQ):", ids(asList(root)));
        assertTrue(root.isIsOpened());
        assertEquals("R", OrgTreeUtils.genRootNodeByNodeId("100", "15").getLongNumber());
        // The five-argument overload also fills a with the parent node 101.
        TreeNode a = new TreeNode();
        assertEquals("103:A1:101", ids(OrgTreeUtils.queryChildNodes("101", "15", null, null, a)));
        assertEquals("101:A:100", ids(asList(a)));
        assertEquals("A", OrgTreeUtils.getOrgNameByNodeId(101));
        // An unknown id yields the literal label, and queryRootNode for it returns a -1 node with
        // that label.
        assertEquals("全部", OrgTreeUtils.getOrgNameByNodeId(999));
        assertEquals("-1:全部:", ids(asList(OrgTreeUtils.queryRootNode("999", "15"))));
    }

    @Test
    void searchOpensTheAncestorsAndFocusesEachHit() {
        TreeView tree = new TreeView();
        ITreeListView list = new ITreeListView() {
            public TreeView getTreeView() { return tree; }
            public ITreeModel getTreeModel() { return null; }
        };
        // Blank search text stores no search text in the cache.
        OrgTreeUtils.searchTreeNode(" ", form, list, "15", false);
        assertNull(cache.get("p1_oldSearchText"));
        OrgTreeUtils.searchTreeNode("A", form, list, "15", false);
        // The ancestors of hit 101 are clicked in order as parent>node pairs, and their ids are
        // cached.
        assertEquals("0>100 100>101", clicks(tree.getClickedNodes()));
        assertEquals("101", tree.getFocusedNode().getId());
        assertEquals("[\"0\",\"100\"]", cache.get("p1_parentIdCacheKey"));
        // Repeating the same text moves focus to the next match, 103, and after the last match a
        // completion tip is shown.
        OrgTreeUtils.searchTreeNode("A", form, list, "15", false);
        assertEquals("103", tree.getFocusedNode().getId());
        assertTrue(notes.isEmpty());
        OrgTreeUtils.searchTreeNode("A", form, list, "15", false);
        assertEquals(asList("已完成搜索。"), notes);

        // The overload taking a TreeView and a root supplier, with the flag true, finds 103 by id.
        // It records the ancestor steps as queries, not clicks.
        TreeNode shown = new TreeNode("", "100", "R");
        shown.setChildren(asList(new TreeNode("100", "101", "A")));
        TreeView byId = new TreeView();
        page = "p2";
        OrgTreeUtils.searchTreeNode("103", form, byId, () -> shown, "15", true);
        assertEquals("0>100 100>101", clicks(byId.getQueriedNodes()));
        assertEquals("103", byId.getFocusedNode().getId());

        // Moves 103 directly under 100 in view 01 only, so the path found there, 100>103, must
        // come from view 01's rows and not from view 15.
        DynamicObject a1 = get("bos_org_structure", 8);
        a1.set("parent", 100L);
        a1.set("longnumber", "R!A1");
        SaveServiceHelper.save(new DynamicObject[]{a1});
        TreeView inView01 = new TreeView();
        page = "p3";
        OrgTreeUtils.searchTreeNode("A1", form, inView01, null, "01", false);
        assertEquals("0>100 100>103", clicks(inView01.getClickedNodes()));
        assertEquals("103", inView01.getFocusedNode().getId());
    }

    /**
     * Formats each recorded call as parent>node.
     */
    private static String clicks(List<String[]> calls) {
        StringBuilder s = new StringBuilder();
        calls.forEach(c -> s.append(c[0]).append('>').append(c[1]).append(' '));
        return s.toString().trim();
    }

    @Test
    void subOrgQueriesStayInTheView() {
        // In view 15 the children of 100 are 101, 102 and 104, but in view 01 they are only 101.
        assertEquals(asList(101L, 102L, 104L), OrgViewUtils.getSubOrgId("15", asList(100L), false, null));
        assertEquals(asList(101L), OrgViewUtils.getSubOrgId("01", asList(100L), false, false, null));
        // With the flag true and a filter that excludes frozen rows, 102 is dropped and 100 itself
        // is appended last.
        assertEquals(asList(101L, 104L, 100L), OrgViewUtils.getSubOrgId("15", asList(100L), true, new QFilter("isfreeze", "=", false)));
        // The two roots come first, followed by all their descendants, including grandchild 103.
        assertEquals(asList(100L, 101L, 102L, 104L, 103L), OrgViewUtils.getSubOrgIdIncludeGrand("15", asList(101L, 100L), true, null));
        assertEquals(asList(103L), OrgViewUtils.getSubOrgId("01", asList(101L), false, true, null));
        // Frozen 102 is excluded from the view-wide list.
        assertEquals(asList(100L, 101L, 104L, 103L), OrgViewUtils.getAllOrgId("15", false, true));
        // Returns structure rows 7 and 8 of view 01, so grandchild row 8 is included.
        DynamicObject[] rows = OrgViewUtils.getSubOrg("01", asList(100L), "id,org", null, false, true);
        assertEquals("7 8", rows[0].getPkValue() + " " + rows[1].getPkValue());
        // R!A!A1 is removed from the list in place because it lies under R!A.
        List<String> lns = new ArrayList<>(asList("R!A", "R!A!A1", "R!B"));
        assertNotNull(OrgViewUtils.genSoleLongNumberFilter(lns, false));
        assertEquals(asList("R!A", "R!B"), lns);
        assertEquals(Collections.emptyList(), OrgViewUtils.getSubOrgId("15", new ArrayList<>(), true, null));
    }

    @Test
    void namesIdsAndValidation() {
        // For example, Group(HQ)_A_A1 becomes A\A1 and the root's own Group(HQ) becomes a lone
        // backslash. Org 104 has no fullname and is left out.
        Map<Long, String> full = OrgViewUtils.getOrgYzjFullname(asList(100L, 101L, 103L, 104L));
        assertEquals("{100=\\, 101=A, 103=A\\A1}", new java.util.TreeMap<>(full).toString());
        assertTrue(OrgViewUtils.getOrgYzjFullname(new ArrayList<>()).isEmpty());
        // 102's y2 is not returned.
        assertEquals(Collections.singletonMap(101L, "y1"), OrgViewUtils.getOrgYzjId(asList(101L, 102L)));
        assertEquals("Group(HQ)", OrgViewUtils.getRootOrgFullName());
        // Biz type 01 maps to its property name, and an unknown number gives an empty string.
        assertEquals("fisadministrative", OrgViewUtils.getOrgBizProName("01"));
        assertEquals("", OrgViewUtils.getOrgBizProName("99"));
        // A valid name gives an empty string, while names with an underscore or equal to Null give
        // the messages shown.
        assertEquals("", OrgViewUtils.isOrgNameValid("Dept 1"));
        assertEquals("“组织名称”不能包含\"_\"字符", OrgViewUtils.isOrgNameValid("a_b"));
        assertEquals("“组织名称”不能是Null", OrgViewUtils.isOrgNameValid("Null"));
        // The form overload returns false for an empty name and posts the message as a
        // notification.
        assertFalse(OrgViewUtils.isOrgNameValid(form, ""));
        assertEquals(asList("“组织名称”不能为空。"), notes);
        // Level 2 and code 5 give 2000005.
        assertEquals(2000005, OrgViewUtils.getOrgSortCode(2, 5));
        DynamicObject org = new DynamicObject();
        OrgViewUtils.genCommonField(org, true);
        // Sets creator to context user 7, status C, enable 1 and a create time. A null org is
        // accepted without an exception.
        assertEquals("7 C 1", org.getString("creator") + " " + org.get("status") + " " + org.get("enable"));
        assertNotNull(org.getDate("createtime"));
        OrgViewUtils.genCommonField(null, true);
    }

    @Test
    void leafFlagsFollowTheRemainingChildren() {
        // Passing 103 marks its parent rows in both views, 2 and 7, as leaf.
        OrgViewUtils.updateParentIsLeaf(asList(103L));
        assertTrue(get("bos_org_structure", 2).getBoolean("isleaf"));
        assertTrue(get("bos_org_structure", 7).getBoolean("isleaf"));
        OrgViewUtils.updateParentIsLeaf(new ArrayList<>(), asList(101L), false);
        // Root row 1 stays non-leaf, since 104 is still under it.
        OrgViewUtils.updateParentIsLeaf(asList(101L, 102L));
        assertFalse(get("bos_org_structure", 1).getBoolean("isleaf"));

        // Moves 101 in view 01 under B at level 3. The descendants of row 7 must follow it.
        DynamicObject moved = get("bos_org_structure", 7);
        moved.set("longnumber", "R!B!A");
        moved.set("fullname", "Group(HQ)_B_A");
        moved.set("level", 3);
        Map<Long, DynamicObject> newParents = new HashMap<>();
        newParents.put(101L, moved);
        OrgViewUtils.updateAdminOrgStructure(asList(101L), newParents);
        DynamicObject a1 = get("bos_org_structure", 8);
        // Row 8 picks up the new prefix and level 4, while view 15's row 5 is untouched and row 2
        // is non-leaf again.
        assertEquals("R!B!A!A1 Group(HQ)_B_A_A1 4 101", a1.getString("longnumber") + " " + a1.getString("fullname")
                + " " + a1.getInt("level") + " " + a1.getString("parent"));
        assertEquals("R!A!A1", get("bos_org_structure", 5).getString("longnumber"));
        assertFalse(get("bos_org_structure", 2).getBoolean("isleaf"));
    }

    @Test
    void renameAndRebuildAView() {
        Map<Long, String> names = new HashMap<>();
        names.put(101L, "A2");
        // With an empty id list nothing is renamed, even though the map has a name for 101.
        OrgViewUtils.updateOrgName(new ArrayList<>(), names);
        assertEquals("A", get("bos_org", 101).getString("name"));
        OrgViewUtils.updateOrgName(asList(101L), names);
        assertEquals("A2", get("bos_org", 101).getString("name"));
        // Renaming 101 rewrites that segment in every fullname below it, in both views, while root
        // row 6 stays as it was.
        assertEquals("Group(HQ)_A2", get("bos_org_structure", 2).getString("fullname"));
        assertEquals("Group(HQ)_A2_A1", get("bos_org_structure", 5).getString("fullname"));
        assertEquals("Group(HQ)_A2_A1", get("bos_org_structure", 8).getString("fullname"));
        assertEquals("Group(HQ)", get("bos_org_structure", 6).getString("fullname"));

        // Rebuilding view 01 puts row 8 directly under 100 at level 2 and leaves row 7 a leaf.
        OrgViewUtils.updateViewParent("01");
        DynamicObject a1 = get("bos_org_structure", 8);
        assertEquals("100 R!A1 Group(HQ)_A1 2", a1.getString("parent") + " " + a1.getString("longnumber") + " "
                + a1.getString("fullname") + " " + a1.getInt("level"));
        assertEquals("100 R!A true", get("bos_org_structure", 7).getString("parent") + " "
                + get("bos_org_structure", 7).getString("longnumber") + " " + get("bos_org_structure", 7).getBoolean("isleaf"));
        assertFalse(get("bos_org_structure", 6).getBoolean("isleaf"));

        OrgViewUtils.updateOrgName(asList(100L), Collections.singletonMap(100L, "HQ"));
        // Renaming root 100 rewrites the first segment of every fullname in both views and sets
        // the row name.
        assertEquals("HQ HQ HQ_A2 HQ_A2_A1 HQ_A1", get("bos_org_structure", 1).getString("fullname") + " "
                + get("bos_org_structure", 6).getString("fullname") + " " + get("bos_org_structure", 2).getString("fullname")
                + " " + get("bos_org_structure", 5).getString("fullname") + " " + get("bos_org_structure", 8).getString("fullname"));
        assertEquals("HQ", get("bos_org_structure", 1).getString("name"));
    }

    @Test
    void viewParentsClimbToTheTop() {
        // Even with 100 no longer administrative, rebuilding view 01 still gives rows 7 and 8 the
        // parent 100.
        DynamicObject hq = get("bos_org", 100);
        hq.set("fisadministrative", false);
        SaveServiceHelper.save(new DynamicObject[]{hq});
        OrgViewUtils.updateViewParent("01");
        DynamicObject a1 = get("bos_org_structure", 8);
        assertEquals("100 R!A1 Group(HQ)_A1 2", a1.getString("parent") + " " + a1.getString("longnumber") + " "
                + a1.getString("fullname") + " " + a1.getInt("level"));
        assertEquals("100", get("bos_org_structure", 7).getString("parent"));

        // Reseeding without view 01's root row 6 leaves rows 7 and 8 with no parent after the
        // rebuild.
        seed(ORG.replace("{id:6,view:{id:16},org:{id:100},parent:0,longnumber:'R',level:1,isleaf:false,fullname:'Group(HQ)'},", ""));
        OrgViewUtils.updateViewParent("01");
        assertNull(get("bos_org_structure", 7).getDynamicObject("parent"));
        assertNull(get("bos_org_structure", 8).getDynamicObject("parent"));
    }
}
