/*
 * Exercises the basedata services against records seeded from lenient JSON (single quotes, bare
 * names) through TestData.seed. Each test seeds its own forms, calls one service and reads results
 * back through TestData.get or QueryServiceHelper. The tests cover lookups, uniqueness checks per
 * org, deleting draft letters and notices, tree-node listing, default templates and supplier
 * statistic counters. They also cover enabling and disabling type trees and maintaining expert
 * project entries and major type names. Expected values come straight from the seeded ids, so
 * changing a seed means retracing the assertions.
 */
package kd.scm.bid.business.basedata;

import static kd.scm.bid.business.TestData.get;
import static kd.scm.bid.business.TestData.seed;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.basedata.serviceImpl.*;

class BaseDataServicesTest {

    private static String ids(List<TreeNode> nodes) {
        // Formats each node as id, text and parent id, joined by commas, for example
        // "1:Root<0,2:Child<1".
        return nodes.stream().map(n -> n.getId() + ":" + n.getText() + "<" + n.getParentid()).collect(Collectors.joining(","));
    }

    private static void enabled(String form, int... flags) {
        // Position i in flags stands for record id i+1, and 1 means enable is expected true. For
        // example, enabled(form, 1, 0) expects id 1 enabled and id 2 disabled. The message names
        // the form and the id.
        for (int i = 0; i < flags.length; i++) {
            assertEquals(flags[i] == 1, get(form, i + 1).getBoolean("enable"), form + " " + (i + 1));
        }
    }

    @Test
    void bidModesAreRead() {
        seed("{bid_bidmode:[{id:1,name:'Open'},{id:2,name:'Invite'}]}");
        BidModeServiceImpl s = new BidModeServiceImpl();
        assertEquals("Invite", s.getBidMode(2L, "id,name").getString("name"));
        assertEquals(2, s.listAllBidModes("id").size());
        // An unknown id is expected to give null rather than an exception.
        assertNull(s.getBidMode(9L, "id"));
    }

    @Test
    void evalTemplateNumberAndNameAreUniquePerOrg() {
        seed("{bid_evaltemplate:[{id:6,number:'T01',name:'N',entitytypeid:'bid_evaltemplate',org:{id:100}},"
                + "{id:7,number:'T02',name:'M',entitytypeid:'bid_evaltemplate',org:{id:200}}]}");
        IBidEvalTemplateService s = new BidEvalTemlateServiceImpl();
        // Id 5 in org 100 clashes with id 6's number T01, so the number is not unique. Passing id
        // 6 itself excludes the record, and org 200 has no T01.
        assertFalse(s.isUniqueNumber("bid_evaltemplate", 5L, "T01", 100L));
        assertTrue(s.isUniqueNumber("bid_evaltemplate", 6L, "T01", 100L));
        assertTrue(s.isUniqueNumber("bid_evaltemplate", 5L, "T01", 200L));
        // Name M belongs to id 7 in org 200, so id 0 clashes there. In org 100 a null id finds no
        // M.
        assertFalse(s.isUniqueName("bid_evaltemplate", 0L, "M", 200L));
        assertTrue(s.isUniqueName("bid_evaltemplate", null, "M", 100L));
    }

    /**
     * Project 10 has row 1 (status A, supplier 7) and row 3 (status C, suppliers 8 and 9). Project
     * 11 has row 2 (status C, supplier 8).
     */
    private static final String LETTERS = "[{id:1,bidproject:{id:10},status:'A',supplierentry:[{supplier:{id:7}}]},"
            + "{id:2,bidproject:{id:11},status:'C',supplierentry:[{supplier:{id:8}}]},"
            + "{id:3,bidproject:{id:10},status:'C',supplierentry:[{supplier:{id:8}},{supplier:{id:9}}]}]";

    @Test
    void lettersAndNoticesAreFoundByProjectAndSupplier() {
        // The winnotice copy renumbers the rows to 21, 22 and 23 but keeps their projects,
        // statuses and suppliers.
        seed("{bid_thanksletter:" + LETTERS + ",bid_winnotice:" + LETTERS.replace("id:1,", "id:21,").replace("id:2,", "id:22,").replace("id:3,", "id:23,") + "}");
        BidThanksLetterServiceImpl t = new BidThanksLetterServiceImpl();
        // Project 10 holds rows 1 and 3, and the expected result is row 3.
        assertEquals(3L, t.getThanksLetterByProjectId(10L, "id").getLong("id"));
        assertEquals(1L, t.getThanksLetterByProjectIdAndSupplierId(10L, 7L, "id").getLong("id"));
        // Supplier 9 appears only as the second entry of row 3, so the lookup must search every
        // supplier entry, not only the first.
        assertEquals(3L, t.getThanksLetterByProjectIdAndSupplierId(10L, 9L, "id").getLong("id"));
        assertEquals(2, t.getThanksLetterSingle(3L).getDynamicObjectCollection("supplierentry").size());
        assertNull(t.getThanksLetterSingle(99L));
        BidWinNoticeServiceImpl w = new BidWinNoticeServiceImpl();
        assertEquals(22L, w.getWinNoticeByProjectId(11L, "id").getLong("id"));
        // Supplier 8 is on row 22 too, but that row belongs to project 11, so row 23 is expected.
        assertEquals(23L, w.getWinNoticeByProjectIdAndSupplierId(10L, 8L, "id").getLong("id"));
        assertEquals("A", w.getWinNoticeSingle(21L).getString("status"));
        assertNull(w.getWinNoticeByProjectId(12L, "id"));
    }

    @Test
    void draftLettersAndNoticesOfAProjectAreDeleted() {
        // Win notices here are 21 (A, project 10), 22 (A, project 11) and 23 (B, project 10).
        seed("{bid_thanksletter:" + LETTERS + ",bid_winnotice:[{id:21,bidproject:{id:10},status:'A'},{id:22,bidproject:{id:11},status:'A'},"
                + "{id:23,bidproject:{id:10},status:'B'}]}");
        new BidThanksLetterServiceImpl().deleteThanksLetterByProjectId(10L);
        new BidWinNoticeServiceImpl().deleteWinNoticeByProjectId(10L);
        new BidWinNoticeServiceImpl().deleteWinNoticeByProjectId(99L);
        // Only status-A rows of project 10 are expected to go: thanks letter 1 and notice 21. Row
        // 3 (C), row 23 (B) and row 22 (other project) remain, and project 99 is a no-op.
        assertNull(get("bid_thanksletter", 1));
        assertNotNull(get("bid_thanksletter", 3));
        assertNull(get("bid_winnotice", 21));
        assertNotNull(get("bid_winnotice", 22));
        assertNotNull(get("bid_winnotice", 23));
    }

    @Test
    void templateTypeTreeNodes() {
        // Two trees: M1 has root 1 with child 2, and M2 has root 3 with child 4.
        seed("{bid_templatetype:[{id:1,name:'Root',parent:0,modeltype:'M1'},{id:2,name:'Child',parent:{id:1},modeltype:'M1'},"
                + "{id:3,name:'Other',parent:0,modeltype:'M2'},{id:4,name:'Sub',parent:{id:3},modeltype:'M2'}]}");
        ITemplateMangeService s = new TemplateMangeServiceImpl();
        assertEquals("1:Root<0", ids(s.listNodes("M1", 1)));
        assertEquals("4:Sub<3", ids(s.listNodes("M2", 0)));
        // A blank model type with 0 is expected to return both child nodes, 2 and 4, in id order.
        assertEquals("2:Child<1,4:Sub<3", ids(s.listNodes("", 0)));
        assertEquals(4, s.listAllNodes().size());
        // Unlike listNodes, getTypeByModelType returns the root 3 and its child 4 for M2.
        assertEquals("3:Other<0,4:Sub<3", ids(s.getTypeByModelType("M2")));
    }

    @Test
    void oneTemplateBecomesTheDefaultOfItsTypeAndOrg() {
        // Records 11 and 12 share type 1 and org 100, 13 has type 2, and 14 has org 200.
        seed("{bid_templatemanage:[{id:11,type:{id:1},org:{id:100},default:'1'},{id:12,type:{id:1},org:{id:100},default:'0'},"
                + "{id:13,type:{id:2},org:{id:100},default:'1'},{id:14,type:{id:1},org:{id:200},default:'1'}]}");
        // Making 12 the default clears only 11, which has the same type and org. Record 13 (other
        // type) and 14 (other org) keep "1".
        new TemplateMangeServiceImpl().updateDefault(get("bid_templatemanage", 12));
        assertEquals("0", get("bid_templatemanage", 11).getString("default"));
        assertEquals("1", get("bid_templatemanage", 12).getString("default"));
        assertTrue(get("bid_templatemanage", 13).getBoolean("default"));
        assertTrue(get("bid_templatemanage", 14).getBoolean("default"));
    }

    @Test
    void supplierStatisticIsCreatedOnce() {
        seed("{bid_supplierstatistic:[{id:1,supplier:{id:8},invitedqty:3,wonqty:1,entitytypeid:'bid_supplierstatistic'}]}");
        ISupplierStatisticService s = new SupplierStatisticServiceImpl();
        // Supplier 7 has no record, so one is created with invitedqty 0.
        DynamicObject a = s.getSupplierStatistic(7L, "bid_supplierstatistic");
        assertEquals(7L, a.getLong("supplier"));
        assertEquals(0, a.getInt("invitedqty"));
        // A second call returns the same key, so no duplicate is made. The rebm form gets a
        // separate record, and a null supplier gives null.
        assertEquals(a.getPkValue(), s.getSupplierStatistic(7L, "bid_supplierstatistic").getPkValue());
        assertEquals(3, s.getSupplierStatistic(8L, "bid_supplierstatistic").getInt("invitedqty"));
        assertNotEquals(a.getPkValue(), s.getSupplierStatistic(7L, "rebm_supplierstatistic").getPkValue());
        assertNull(s.getSupplierStatistic(null, "bid_supplierstatistic"));
        // The seeded row plus the records created for supplier 7 are expected to total three.
        assertEquals(3, QueryServiceHelper.query("bid_supplierstatistic", "id", null).size());
    }

    @Test
    void supplierCountsAreAddedAndZeroIsSkipped() {
        seed("{bid_supplierstatistic:[{id:1,supplier:{id:8},invitedqty:3,wonqty:1,entitytypeid:'bid_supplierstatistic'}]}");
        ISupplierStatisticService s = new SupplierStatisticServiceImpl();
        Map<Long, Integer> add = new HashMap<>();
        // 7→2 adds to a new record. 8→0 is skipped, leaving invitedqty 3, and 9→null creates
        // nothing.
        add.put(7L, 2);
        add.put(8L, 0);
        add.put(9L, null);
        s.insertSupplierInvitedQty(add, "bid_supplierstatistic");
        // After the change to 1, supplier 8's wonqty goes from 1 to 2, and supplier 7 gets wonqty
        // 2. A null map is a no-op.
        add.put(8L, 1);
        s.insertSupplierWonQty(add, "bid_supplierstatistic");
        s.insertSupplierWonQty(null, "bid_supplierstatistic");
        DynamicObject seven = s.getSupplierStatistic(7L, "bid_supplierstatistic");
        assertEquals(2, seven.getInt("invitedqty"));
        assertEquals(2, seven.getInt("wonqty"));
        assertEquals(3, get("bid_supplierstatistic", 1).getInt("invitedqty"));
        assertEquals(2, get("bid_supplierstatistic", 1).getInt("wonqty"));
        // Only the seeded row and supplier 7's row exist, confirming that neither 0 nor null
        // created a record.
        assertEquals(2, QueryServiceHelper.query("bid_supplierstatistic", "id", null).size());
    }

    /**
     * Tree: 1 A is the root, 2 B and 4 D sit under 1, and 3 C sits under 2. The %s sets only row
     * 4's enable.
     */
    private static final String TYPES = "[{id:1,number:'A',longnumber:'A',enable:0,isleaf:true},{id:2,number:'B',longnumber:'A.B',parent:{id:1},enable:0},"
            + "{id:3,number:'C',longnumber:'A.B.C',parent:{id:2},enable:0},{id:4,number:'D',longnumber:'A.D',parent:{id:1},enable:%s}]";

    @Test
    void proficientTypeSubtreeIsEnabledAndDisabled() {
        seed("{bid_proficienttype:" + String.format(TYPES, 0) + "}");
        IProficientTypeService s = new ProficientTypeServiceImpl();
        // Enabling 2 is expected to enable its parent 1 and its child 3 too, while sibling 4 stays
        // off.
        s.saveEnable(2);
        enabled("bid_proficienttype", 1, 1, 1, 0);
        // Disabling 2 also disables child 3 but leaves parent 1 on.
        s.saveDisable("2");
        enabled("bid_proficienttype", 1, 0, 0, 0);
        // The batch update touches only the listed ids, so 4 turns on and 2 and 3 stay off.
        // Unknown id 99 changes nothing and does not throw.
        s.updateEnableStatus(new HashSet<>(Arrays.asList("1", "4")), true);
        enabled("bid_proficienttype", 1, 0, 0, 1);
        s.saveEnable(99L);
        s.saveDisable(99L);
        enabled("bid_proficienttype", 1, 0, 0, 1);
    }

    @Test
    void proficientTypeTreeAndReferenceChecks() {
        // Only row 4 is enabled, and profmajorentry 50 references type 2.
        seed("{bid_proficienttype:" + String.format(TYPES, 1) + ",bid_profmajorentry:[{id:50,basedata:{id:2}}]}");
        ProficientTypeServiceImpl s = new ProficientTypeServiceImpl();
        assertEquals("A.B", s.getProficientType("2", "id,longnumber").getString("longnumber"));
        assertTrue(s.checkExistChildren(1L));
        assertFalse(s.checkExistChildren("3"));
        assertTrue(s.checkRefrenced(2L));
        assertFalse(s.checkRefrenced(1L));
        // Row 4 has no children, so it has no disabled child. Row 1 has disabled child 2, which
        // stays true after 4 is disabled as well.
        assertFalse(s.checkTypeIsExistDisableChild("4"));
        assertTrue(s.checkTypeIsExistDisableChild("1"));
        s.updateEnableStatus(new HashSet<>(Arrays.asList("4")), false);
        assertTrue(s.checkTypeIsExistDisableChild("1"));
        // Row 1 has children, so isleaf is expected false after the call. Unknown id 99 must not
        // throw.
        s.saveParentIsLeafStatus(1L);
        s.saveParentIsLeafStatus(99L);
        assertFalse(get("bid_proficienttype", 1).getBoolean("isleaf"));
    }

    @Test
    void proficientTypeSameNameCheck() {
        // 1 Civil is a root, 2 Power is under 1, and 3 Civil belongs to the rebm entity type.
        seed("{bid_proficienttype:[{id:1,name:'Civil',entitytypeid:'bid_proficienttype',parent:0},"
                + "{id:2,name:'Power',entitytypeid:'bid_proficienttype',parent:{id:1}},{id:3,name:'Civil',entitytypeid:'rebm_proficienttype'}]}");
        IProficientTypeService s = new ProficientTypeServiceImpl();
        // Civil at the root clashes with id 1 unless id 1 is the record being excluded. Power is
        // found only under parent 1.
        assertTrue(s.checkSameNameLevel("Civil", 0L, 2L, "bid_proficienttype"));
        assertFalse(s.checkSameNameLevel("Civil", 0L, 1L, "bid_proficienttype"));
        assertFalse(s.checkSameNameLevel("Water", 0L, 0L, "bid_proficienttype"));
        assertFalse(s.checkSameNameLevel("Power", 0L, 0L, "bid_proficienttype"));
        assertTrue(s.checkSameNameLevel("Power", 1L, 0L, "bid_proficienttype"));
    }

    @Test
    void purTypeDisablingClimbsToParentsWithoutEnabledChildren() {
        // Every row starts enabled.
        seed("{bid_purtype:" + String.format(TYPES, 1).replace("enable:0", "enable:1") + "}");
        IPurTypeService s = new PurTypeServiceImpl();
        // Disabling 2 also turns off 3, while 1 stays on because 4 is enabled. Disabling 4 then
        // leaves 1 with no enabled child, so all four are off.
        s.saveDisable(2L);
        enabled("bid_purtype", 1, 0, 0, 1);
        s.saveDisable(4L);
        enabled("bid_purtype", 0, 0, 0, 0);
        // Enabling 3 is expected to enable its ancestors 2 and 1, but not 4.
        s.saveEnable(3L);
        enabled("bid_purtype", 1, 1, 1, 0);
        // The batch update disables exactly 2 and 4, leaving 3 and 1 on, which gives 1,0,1,0.
        s.updateEnableStatus(new HashSet<>(Arrays.asList("2", "4")), false);
        enabled("bid_purtype", 1, 0, 1, 0);
        s.saveDisable(99L);
    }

    @Test
    void purTypeTreeAndReferenceChecks() {
        // All rows are disabled, and project 9 references type 2.
        seed("{bid_purtype:" + String.format(TYPES, 0) + ",bid_project:[{id:9,purtype:{id:2}}]}");
        PurTypeServiceImpl s = new PurTypeServiceImpl();
        assertEquals("D", s.getPurType(4L, "id,number").getString("number"));
        assertTrue(s.checkReferened(2L));
        assertFalse(s.checkReferened(4L));
        assertTrue(s.checkExistChildren(1L));
        assertFalse(s.checkExistChildren(4L));
        assertTrue(s.checkTypeIsExistDisableChild("1"));
        assertFalse(s.checkTypeIsExistDisableChild("4"));
        s.saveParentIsLeafStatus(1L);
        assertFalse(get("bid_purtype", 1).getBoolean("isleaf"));
        // A null id is expected to throw IllegalArgumentException. Unknown id 99 also throws, with
        // the id in the message.
        assertThrows(IllegalArgumentException.class, () -> s.checkReferened(null));
        assertTrue(assertThrows(IllegalArgumentException.class, () -> s.checkReferened(99L)).getMessage().contains("99"));
    }

    /**
     * Expert 1 starts with no project entries and expert 2 has one (seq 1, P0). Project 10 has a
     * setup date and project 11 has none.
     */
    private static final String EXPERTS = "{bid_proficient:[{id:1,name:'Li',bid_profprojentry:[]},{id:2,name:'Wang',"
            + "bid_profprojentry:[{seq:1,bidproject:'P0',bidunit:'Org1'}]}],bos_org:[{id:100,name:'Org1'}],"
            + "bid_project:[{id:10,name:'P1',org:{id:100},setupdate:'2024-01-01 00:00:00'},{id:11,name:'P2',org:{id:100}}]}";

    @Test
    void expertsAreRead() {
        seed("{bid_proficient:[{id:1,name:'Li'},{id:2,name:'Wang'}],"
                + "bid_bidopen:[{id:10,bidopen_proficient:[{proficient:{id:3}},{proficient:{id:1}}]}]}");
        IProficientService s = new ProficientServiceImpl();
        assertEquals("Wang", s.getProficient(2L, "id,name").getString("name"));
        // Of ids 1 and 3, only expert 1 exists, so one row comes back.
        DynamicObjectCollection rows = s.listProficients(new Long[]{1L, 3L}, "id,name");
        assertEquals(1, rows.size());
        assertEquals("Li", rows.get(0).getString("name"));
        assertEquals("Li", s.getProficient_f7(1L, "name").getString("name"));
        assertEquals("Wang", s.getProficientById(2L).getString("name"));
        // Expert 1 appears on the seeded bid opening, but expert 2 does not.
        assertTrue(s.checkRefByBill(1L));
        assertFalse(s.checkRefByBill(2L));
    }

    @Test
    void expertProjectEntriesAreAddedAndRemoved() {
        seed(EXPERTS);
        IProficientService s = new ProficientServiceImpl();
        DynamicObject p1 = get("bid_project", 10);
        // The new entry takes seq 1, the project name, the org name looked up from bos_org, and
        // participatetime from setupdate.
        s.insertProficientProByIds(1L, p1);
        DynamicObject row = get("bid_proficient", 1).getDynamicObjectCollection("bid_profprojentry").get(0);
        assertEquals(1, row.getInt("seq"));
        assertEquals("P1", row.getString("bidproject"));
        assertEquals("Org1", row.getString("bidunit"));
        assertEquals("2024-01-01 00:00:00", row.getString("participatetime"));
        // Entries are appended after existing ones, so expert 2 gets P2 at seq 2 after P0, and
        // expert 1 gets P2 at seq 2.
        s.insertProficientEntryByIds(new TreeSet<>(Arrays.asList(1L, 2L)), get("bid_project", 11));
        DynamicObjectCollection two = get("bid_proficient", 2).getDynamicObjectCollection("bid_profprojentry");
        assertEquals("P0,P2", two.stream().map(r -> r.getString("bidproject")).collect(Collectors.joining(",")));
        assertEquals(2, two.get(1).getInt("seq"));
        assertEquals(2, get("bid_proficient", 1).getDynamicObjectCollection("bid_profprojentry").get(1).getInt("seq"));
        // Removing P1 leaves expert 1 with only P2. Expert 2 had no P1 entry and keeps both rows,
        // and an empty id set must not throw.
        s.deleteProficientProByField(1L, p1);
        s.deleteProficientProByField(2L, p1);
        assertEquals("P2", get("bid_proficient", 1).getDynamicObjectCollection("bid_profprojentry").get(0).getString("bidproject"));
        assertEquals(1, get("bid_proficient", 1).getDynamicObjectCollection("bid_profprojentry").size());
        assertEquals(2, get("bid_proficient", 2).getDynamicObjectCollection("bid_profprojentry").size());
        s.insertProficientEntryByIds(new TreeSet<>(), p1);
    }

    @Test
    void expertMajorTypeNamesAreRebuilt() {
        seed("{bid_proficienttype:[{id:5,name:'Civil'},{id:6,name:'Power'}],"
                + "bid_proficient:[{id:1,majortypenames:'old',majortype:[{fbasedataid:{id:5}},{fbasedataid:{id:6}}]},"
                + "{id:2,majortypenames:'old',majortype:[{fbasedataid:{id:6}}]}],bid_profmajorentry:[{id:1,basedata:{id:5}},{id:2,basedata:{id:6}}]}");
        IProficientService s = new ProficientServiceImpl();
        // Only experts whose majortype includes type 5 are rebuilt: expert 1 becomes "Civil;Power"
        // and expert 2 keeps "old". A null argument gives an empty string.
        s.updateProficientMajorTypeNames(5L);
        assertEquals("Civil;Power", get("bid_proficient", 1).getString("majortypenames"));
        assertEquals("old", get("bid_proficient", 2).getString("majortypenames"));
        assertEquals("", s.getMajorTypeNames(null));
    }

    @Test
    void expertNameAndTelephoneAreUniquePerOrg() {
        seed("{bid_proficient:[{id:1,name:'Li',telephone:'138',entitytypeid:'bid_proficient',org:{id:100}},"
                + "{id:2,name:'Li',telephone:'139',entitytypeid:'bid_proficient',org:{id:200}}]}");
        IProficientService s = new ProficientServiceImpl();
        // Name Li with 138 is taken by id 1 in org 100, so id 3 clashes but id 1 itself does not.
        // 139 exists only in org 200, where a null id clashes.
        assertFalse(s.checkUniqueNameAndTelephone("bid_proficient", 3L, "Li", "138", 100L));
        assertTrue(s.checkUniqueNameAndTelephone("bid_proficient", 1L, "Li", "138", 100L));
        assertTrue(s.checkUniqueNameAndTelephone("bid_proficient", 3L, "Li", "139", 100L));
        assertFalse(s.checkUniqueNameAndTelephone("bid_proficient", null, "Li", "139", 200L));
    }
}
