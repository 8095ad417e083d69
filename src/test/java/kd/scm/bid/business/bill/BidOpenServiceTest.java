/*
 * Tests the bid-opening service on seeded records. It covers which opening bills a project yields
 * for each opening type, where the evaluation decide way is taken from, how a new round copies the
 * last one, and lookups, file counters, expert cleanup, re-tender updates and to-do messages. A
 * format template builds projects with two roll sections, a deposit on one supplier and member
 * duty codes. opens() returns a project's opening bills in creation order, so tests can index
 * them, and rows() and ids() pull one section's entry rows and one id column.
 */
package kd.scm.bid.business.bill;

import static kd.scm.bid.business.TestData.get;
import static kd.scm.bid.business.TestData.seed;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.bill.serviceImpl.BidOpenServiceImpl;
import kd.scm.bid.common.enums.BidStepEnum;

class BidOpenServiceTest {

    /** Project %1$d, opening %2$s: S1 [5, 6 with a deposit], S2 [6]. */
    private static final String PROJECT = "{id:%1$d,entitytypeid:'bid_project',billno:'P-%1$d',bidopentype:'%2$s',doctype:'MULTI',"
            + "bidopendeadline:'2026-05-01 09:00:00',memberentity:[{user:{id:7},respbusiness:',06,'},{user:{id:8},respbusiness:',11,12,'}],"
            + "bidrollsection:[{seq:1,rollsectionname:'S1',supplierentry:[{seq:1,supplier:{id:5},tenderstatus:'TENDERED'},"
            + "{seq:2,supplier:{id:6},suppliersecdeposit:100}]},{seq:2,rollsectionname:'S2',supplierentry:[{seq:1,supplier:{id:6},tenderstatus:'TENDERED'}]}],"
            + "bidsection:[{sectionname:'S1',projectentry:[{purentrycontent:'pc1',qty:2}]},{sectionname:'S2',projectentry:[{purentrycontent:'pc2',qty:3}]}]%3$s}";

    /**
     * %1$d fills both the id and the billno, %2$s the opening type, and %3$s extra fields, which
     * must start with a comma.
     */
    static String project(long id, String openType, String more) {
        return String.format(PROJECT, id, openType, more);
    }

    /**
     * Ordering by createtime makes index 0 the earliest opening of the project.
     */
    static DynamicObject[] opens(long projectId) {
        return BusinessDataServiceHelper.load("bid_bidopen", "id", new QFilter[]{new QFilter("bidproject", "=", projectId)}, "createtime");
    }

    /**
     * The section index is zero-based into bidsection, so 0 is S1 and 1 is S2.
     */
    static DynamicObjectCollection rows(DynamicObject bill, int section, String entry) {
        return bill.getDynamicObjectCollection("bidsection").get(section).getDynamicObjectCollection(entry);
    }

    /**
     * Collects one long per row; on supplier reference fields the tests expect the referenced
     * supplier id.
     */
    static List<Long> ids(DynamicObjectCollection rows, String field) {
        return rows.stream().map(r -> r.getLong(field)).collect(Collectors.toList());
    }

    @Test
    void openBillsFollowTheOpeningType() {
        // Projects 10, 11 and 12 use union, technical-first and business-first opening.
        seed("{bid_project:[" + project(10, "UNIONOPEN", "") + "," + project(11, "TECHBUSINESS", "") + "," + project(12, "BUSSINESSTECH", "")
                + "],bidproject_f7:[{id:10},{id:11},{id:12}]}");
        BidOpenServiceImpl service = new BidOpenServiceImpl();
        for (long p = 10; p <= 12; p++) {
            service.createByLastStep(get("bid_project", p), BidStepEnum.BidPublish);
        }
        // A second publish step on project 10 must not add a second opening; the check below
        // expects exactly one.
        service.createByLastStep(get("bid_project", 10), BidStepEnum.BidPublish);
        DynamicObject[] union = opens(10);
        assertEquals(1, union.length);
        DynamicObject o = union[0];
        // A union opening gives one D bill of type MULTI, labelled as the first round, with the
        // project's billno and opening deadline.
        assertEquals("D", o.getString("billstatus"));
        assertEquals("MULTI", o.getString("opentype"));
        assertEquals("第一轮开标", o.getString("listrounds"));
        assertEquals("bid_bidopen", o.getString("entitytypeid"));
        assertEquals("P-10", o.getString("billno"));
        assertEquals("2026-05-01 09:00:00", o.getString("bidopendeadline"));
        // With no publish or document bill seeded, a fixed decide-way id is expected.
        assertEquals(493255064807351296L, o.getLong("evaluatedecideway"));
        // Member 7 is expected as creator of the union bill, and member 8 as creator of the
        // technical-first project's first bill.
        assertEquals(7L, o.getLong("creator"));
        assertEquals(Arrays.asList(5L, 6L), ids(rows(o, 0, "supplierentry"), "supplier"));
        // Supplier 5 has no section deposit and gets NOTPAY. Supplier 6 has a deposit of 100 and
        // gets UNPAY.
        assertEquals(Arrays.asList("NOTPAY", "UNPAY"), rows(o, 0, "supplierentry").stream()
                .map(r -> r.getString("supplier_deposittype")).collect(Collectors.toList()));
        // The opening starts supplier 5 as not tendered, although the project row says TENDERED.
        assertFalse(rows(o, 0, "supplierentry").get(0).getBoolean("supplier_istender"));
        assertEquals(Arrays.asList(6L), ids(rows(o, 1, "supplierentry"), "supplier"));
        // Detail rows pair each section supplier with the section's purchase entries, so S1 gives
        // one row for supplier 5 and one for 6.
        assertEquals(Arrays.asList(5L, 6L), ids(rows(o, 0, "supplierdetail"), "pursupplier"));
        assertEquals("pc2", rows(o, 1, "supplierdetail").get(0).getString("purentrycontent"));
        assertEquals(3L, rows(o, 1, "supplierdetail").get(0).getLong("qty"));
        DynamicObject[] techFirst = opens(11);
        DynamicObject[] busFirst = opens(12);
        // Two bills are made in opening order: technical then business for project 11, and
        // business then technical for project 12.
        assertEquals(Arrays.asList("TECHNICAL", "BUSSINESS"), Arrays.asList(techFirst[0].getString("opentype"), techFirst[1].getString("opentype")));
        assertEquals(Arrays.asList("BUSSINESS", "TECHNICAL"), Arrays.asList(busFirst[0].getString("opentype"), busFirst[1].getString("opentype")));
        assertEquals(8L, techFirst[0].getLong("creator"));
        assertEquals(2, rows(busFirst[1], 0, "supplierentry").size());
    }

    @Test
    void decideWayComesFromPublishThenDocumentThenProject() {
        // The publish template takes an id, a project and extra fields. Its sections carry
        // supplier 5 in S1 and supplier 6 in S2, with an opening deadline of 06-01.
        String publish = "{id:%d,bidproject:{id:%d},billstatus:'A',bidopendeadline:'2026-06-01 09:00:00'%s,"
                + "bidsection:[{seq:1,sectionname:'S1',supplierentry:[{seq:1,supplier:{id:5}}]},{seq:2,sectionname:'S2',supplierentry:[{seq:1,supplier:{id:6}}]}]}";
        // Project 13 has a publish bill and a document bill (decide way 79). Project 14's publish
        // bill carries 78. Project 15 has only the project's 77.
        seed("{bid_project:[" + project(13, "UNIONOPEN", ",bidpublish:true,biddocument:true,evaluatedecideway:{id:77}")
                + "," + project(14, "UNIONOPEN", ",bidpublish:true,evaluatedecideway:{id:77}") + "," + project(15, "UNIONOPEN", ",bidpublish:true,evaluatedecideway:{id:77}") + "],"
                + "bid_bidpublish:[" + String.format(publish, 30, 13, "") + "," + String.format(publish, 31, 14, ",evaluatedecideway:{id:78}")
                + "," + String.format(publish, 32, 15, "") + "],bid_biddocument_edit:[{id:40,bidproject:{id:13},billstatus:'C',evaluatedecideway:{id:79}}]}");
        BidOpenServiceImpl service = new BidOpenServiceImpl();
        for (long p = 13; p <= 15; p++) {
            service.saveBidOpen(p, false);
        }
        // The document bill wins over the publish bill, and the publish bill wins over the
        // project: 79, 78, then 77.
        assertEquals(79L, opens(13)[0].getLong("evaluatedecideway"));
        assertEquals(78L, opens(14)[0].getLong("evaluatedecideway"));
        assertEquals(77L, opens(15)[0].getLong("evaluatedecideway"));
        // The opening deadline comes from the publish bill, not from the project's 05-01.
        assertEquals("2026-06-01 09:00:00", opens(14)[0].getString("bidopendeadline"));
        assertEquals(Arrays.asList(6L), ids(rows(opens(15)[0], 1, "supplierentry"), "supplier"));
    }

    @Test
    void invitedSuppliersWhoDidNotAcceptAreLeftOut() {
        // Of the three invited suppliers, only supplier 5 confirmed; 6 rejected and 9 never
        // answered.
        seed("{bid_project:[{id:16,entitytypeid:'rebm_project',supplierinvitation:true,doctype:'MULTI',bidsection:[{sectionname:'S1'}]}],bid_supplierinvitation:[{id:35,bidproject:{id:16},"
                + "billstatus:'C',bidsection:[{sectionname:'S1',supplierentry:[{seq:1,supplier:{id:5},invitationstatus:'CONFIRMED'},"
                + "{seq:2,supplier:{id:6},invitationstatus:'REJECTED'},{seq:3,supplier:{id:9},invitationstatus:'UNCONFIRM'}]}]}]}");
        new BidOpenServiceImpl().saveBidOpen(16L, false);
        // Only the confirmed supplier reaches the opening.
        assertEquals(Arrays.asList(5L), ids(rows(opens(16)[0], 0, "supplierentry"), "supplier"));
    }

    @Test
    void techFirstOpeningLeavesAnOpeningOfAnotherTypeAlone() {
        // Project 17 already has D opening 56 of type MULTI, created 01-01.
        seed("{bid_project:[" + project(17, "TECHBUSINESS", "") + "],bidproject_f7:[{id:17}],"
                + "bid_bidopen:[{id:56,bidproject:{id:17},billstatus:'D',opentype:'MULTI',createtime:'2026-01-01 09:00:00'}]}");
        new BidOpenServiceImpl().saveBidOpen(17L, false);
        DynamicObject[] all = opens(17);
        // Saving adds a technical and then a business bill after 56, and 56 keeps its type and
        // creation time.
        assertEquals(Arrays.asList("MULTI", "TECHNICAL", "BUSSINESS"), Arrays.stream(all).map(o -> o.getString("opentype")).collect(Collectors.toList()));
        assertEquals("2026-01-01 09:00:00", all[0].getString("createtime"));
    }

    @Test
    void newRoundCarriesTheLastRoundsData() {
        // Last round 40 has status XX. It has base price 1, an expert and priced suppliers, and a
        // bottom section with audit amounts 400 and 500. Supplier 6's S2 offer is clarified with
        // resubmission at price 65.
        seed("{bos_sysparameter:[{app:'bid',name:'enable',value:true}],bid_project:[" + project(20, "UNIONOPEN", "")
                + "],bidproject_f7:[{id:20,bidevaluation:true}],"
                + "bid_bidopen:[{id:40,bidproject:{id:20},billstatus:'XX',opentype:'MULTI',baseprice:1,techweight:60,bidopen_proficient:[{proficient:{id:81}}],"
                + "bidsection:[{sectionname:'S1',supplierentry:[{supplier:{id:5},supplier_tenderprice:100,supplier_taxrate:13},{supplier:{id:6},supplier_tenderprice:90}],"
                + "supplierdetail:[{pursupplier:{id:5},purentrycontent:'old',inclutaxprice:50}]},{sectionname:'S2',supplierentry:[{supplier:{id:6},supplier_tenderprice:70}]}],"
                + "bottomsection:[{botsectionname:'S1',bottomentry:[{finalauditamount:400},{finalauditamount:500}]}]}],"
                + "bid_questionclarify:[{id:45,bidproject:{id:20},clarifysupplier:'6_S2',billstatus:'CLARIFIED',clarifytype:'MULTI',resubmisstenders:true,"
                + "submitdate:'2026-02-01 10:00:00',tenderprice:65}]}");
        new BidOpenServiceImpl().createByLastStep(get("bid_project", 20), BidStepEnum.BidPublish);
        DynamicObject[] all = opens(20);
        // The new round is added as a second bill after bill 40.
        assertEquals(2, all.length);
        DynamicObject n = all[1];
        assertEquals("D", n.getString("billstatus"));
        assertEquals("第二轮开标", n.getString("listrounds"));
        // The new bill points back to bill 40 as its source and is marked as carried over.
        assertEquals(40L, n.getLong("sourcebillid"));
        assertTrue(n.getBoolean("iscarry"));
        assertEquals(60, n.getInt("techweight"));
        // The base price is recomputed from the bottom entries: 400 + 500 = 900, replacing the old
        // 1.
        assertEquals(900, n.getInt("baseprice"));
        assertEquals(Arrays.asList(81L), ids(n.getDynamicObjectCollection("bidopen_proficient"), "proficient"));
        DynamicObjectCollection s1 = rows(n, 0, "supplierentry");
        // Supplier 5 keeps price 100 and tax 13 and is marked tendered. Supplier 6 in S1 is not
        // tendered, and its old 90 is not carried.
        assertTrue(s1.get(0).getBoolean("supplier_istender"));
        assertEquals(100, s1.get(0).getInt("supplier_tenderprice"));
        assertEquals(13, s1.get(0).getInt("supplier_taxrate"));
        assertFalse(s1.get(1).getBoolean("supplier_istender"));
        assertNull(s1.get(1).get("supplier_tenderprice"));
        // The project's entry pc1 comes first, followed by the last round's detail row "old".
        assertEquals(Arrays.asList("pc1", "old"), rows(n, 0, "supplierdetail").stream()
                .map(r -> r.getString("purentrycontent")).collect(Collectors.toList()));
        // The clarification keyed '6_S2' supplies the S2 price of 65, and is then flagged as bid
        // again.
        assertEquals(65, rows(n, 1, "supplierentry").get(0).getInt("supplier_tenderprice"));
        assertEquals("1", get("bid_questionclarify", 45).getString("is_again_bidding"));
        // The last round's own type and detail rows are left unchanged.
        assertEquals("MULTI", get("bid_bidopen", 40).getString("opentype"));
        assertEquals(1, rows(get("bid_bidopen", 40), 0, "supplierdetail").size());
    }

    @Test
    void opensAndProficientsAreLookedUp() {
        // Project 10 has XX opening 51 and D opening 50. Project 12 has only XX opening 53.
        seed("{bid_bidopen:[{id:51,bidproject:{id:10},billstatus:'XX'},{id:50,bidproject:{id:10},billstatus:'D'},{id:52,bidproject:{id:11},billstatus:'A'},"
                + "{id:53,bidproject:{id:12},billstatus:'XX'}],bid_proficient:[{id:81,name:'Ann'},{id:82,name:'Bob'},{id:83,name:'Cid'}],"
                + "bid_proficient_f7:[{id:84,name:'Dan'}]}");
        IBidOpenService service = new BidOpenServiceImpl();
        // The XX bill is skipped for project 10, and project 12, with only an XX bill, gives null.
        assertEquals(50L, service.getBidOpenByProjectId(10L).getPkValue());
        assertEquals(52L, service.getBidOpenByProjectId(11L).getPkValue());
        assertNull(service.getBidOpenByProjectId(12L));
        assertEquals("D", service.getBidOpenById(50L, "id,billstatus").getString("billstatus"));
        // Without a field list, the by-id lookup still loads billstatus, even for an XX bill.
        assertEquals("XX", service.getBidOpenById(51L).getString("billstatus"));
        assertEquals(11L, service.getAllBidOpenById(52L).getLong("bidproject"));
        assertEquals(50L, service.getBidOpenByIdAndType(50L, "bid").getPkValue());
        // An unknown id gives null.
        assertNull(service.getBidOpenByIdAndType(999L, "bid"));
        DynamicObjectCollection experts = service.listProficientsByIds(new Long[]{81L, 83L});
        // Experts come back in the order of the given ids, skipping 82.
        assertEquals(Arrays.asList("Ann", "Cid"), experts.stream().map(r -> r.getString("name")).collect(Collectors.toList()));
        assertEquals("Dan", service.getProficientF7ById(84L).getString("name"));
        assertEquals("bid_bidopen", service.getFormId());
    }

    @Test
    void openFilesCountersAndExpertsAreMaintained() {
        // The template fixes the section id and the two supplier entry ids, 5 and 6.
        String section = "bidsection:[{id:%d,sectionname:'S1',supplierentry:[{id:%d,supplier:{id:5}},{id:%d,supplier:{id:6}}]}]";
        seed("{bos_org:[{id:100,name:'Org'}],bid_project:[{id:10,name:'Proj',org:{id:100}},{id:12,name:'Proj',org:{id:100}}],"
                + "bid_bidopen:[{id:50,bidproject:{id:10},billstatus:'D',entitytypeid:'bid_bidopen'," + String.format(section, 61, 71, 72) + "},"
                + "{id:52,bidproject:{id:11},billstatus:'A',entitytypeid:'bid_bidopen'," + String.format(section, 62, 73, 74) + "},"
                + "{id:54,bidproject:{id:12},billstatus:'O',bidopen_proficient:[{proficient:{id:81}}]}],"
                + "bid_supplier_file:[{id:91,sectionid:61},{id:92,sectionid:777},{id:93,sectionid:62,supplierid:5,type:'techFile'},"
                + "{id:94,sectionid:62,supplierid:5,type:'techFile'},{id:95,sectionid:62,supplierid:6,type:'comFile'}],"
                + "bid_proficient:[{id:81,bid_profprojentry:[{bidproject:'Other',bidunit:'Org'},{bidproject:'Proj',bidunit:'Org'}]}]}");
        IBidOpenService service = new BidOpenServiceImpl();
        // The counter goes to supplier 6's row of section 61 only, and supplier 5's row keeps no
        // value.
        service.updateFileNumber(50L, 61L, 6L, "technum", 3);
        assertEquals(3, rows(get("bid_bidopen", 50), 0, "supplierentry").get(1).getInt("technum"));
        assertNull(rows(get("bid_bidopen", 50), 0, "supplierentry").get(0).get("technum"));
        service.deleteUselessFile(50L, true);
        assertNotNull(get("bid_supplier_file", 91));
        // With false, file 91 of bill 50's section is removed. For bill 52, second techFile 94 of
        // supplier 5 is removed, while 93, comFile 95 and file 92 of unknown section 777 remain.
        service.deleteUselessFile(50L, false);
        service.deleteUselessFile(52L, false);
        List<Long> left = Arrays.stream(BusinessDataServiceHelper.load("bid_supplier_file", "id", null))
                .map(f -> (Long) f.getPkValue()).collect(Collectors.toList());
        assertEquals(Arrays.asList(92L, 93L, 95L), left);
        // Project 10's opening has no experts, so expert 81 keeps both project entries.
        service.invalidProficients(10L);
        assertEquals(2, get("bid_proficient", 81).getDynamicObjectCollection("bid_profprojentry").size());
        // For project 12, expert 81's entry matching the project name and organisation name is
        // removed, and the 'Other' entry stays.
        service.invalidProficients(12L);
        DynamicObjectCollection kept = get("bid_proficient", 81).getDynamicObjectCollection("bid_profprojentry");
        assertEquals(Arrays.asList("Other"), kept.stream().map(r -> r.getString("bidproject")).collect(Collectors.toList()));
    }

    @Test
    void reTenderAddsTheNewPublishSuppliersToEveryOpen() {
        // The template fixes S1 with supplier 5 and detail pc1, and S2 with supplier 6. It is used
        // for a technical and a business opening.
        String open = "{id:%d,bidproject:{id:10},billstatus:'D',opentype:'%s',bidsection:[{sectionname:'S1',supplierentry:[{seq:1,supplier:{id:5}}],"
                + "supplierdetail:[{pursupplier:{id:5},purentrycontent:'pc1'}]},{sectionname:'S2',supplierentry:[{seq:1,supplier:{id:6}}]}]}";
        // Publish bill 30 adds supplier 9, with a phone, to S1.
        seed("{bid_project:[{id:10,entitytypeid:'bid_project',bidsection:[{sectionname:'S1',projectentry:[{purentrycontent:'pc1'}]},"
                + "{sectionname:'S2',projectentry:[{purentrycontent:'pc2'}]}]}],bid_bidopen:[" + String.format(open, 50, "TECHNICAL") + ","
                + String.format(open, 52, "BUSSINESS") + "],bid_bidpublish:[{id:30,bidsection:[{sectionname:'S1',supplierentry:[{supplier:{id:5}},"
                + "{supplier:{id:9},contactphone:'138'}]},{sectionname:'S2',supplierentry:[{supplier:{id:6}}]}]}]}");
        IBidOpenService service = new BidOpenServiceImpl();
        service.updateBidOpenByReTender(0L, 30L, 10L);
        // A repeated call must not add supplier 9 twice.
        service.updateBidOpenByReTender(0L, 30L, 10L);
        for (long id : new long[]{50, 52}) {
            DynamicObject o = get("bid_bidopen", id);
            DynamicObjectCollection s1 = rows(o, 0, "supplierentry");
            assertEquals(Arrays.asList(5L, 9L), ids(s1, "supplier"));
            // The new row gets the next seq, 2, starts not tendered with NOTPAY and copies the
            // contact phone.
            assertEquals(2, s1.get(1).getInt("seq"));
            assertFalse(s1.get(1).getBoolean("supplier_istender"));
            assertEquals("NOTPAY", s1.get(1).getString("supplier_deposittype"));
            assertEquals("138", s1.get(1).getString("contactphone"));
            // A detail row for supplier 9 is added with the project's S1 entry pc1. S2 keeps its
            // single supplier.
            assertEquals(Arrays.asList(5L, 9L), ids(rows(o, 0, "supplierdetail"), "pursupplier"));
            assertEquals("pc1", rows(o, 0, "supplierdetail").get(1).getString("purentrycontent"));
            assertEquals(1, rows(o, 1, "supplierentry").size());
        }
    }

    @Test
    void openToDoGoesToTheMembersOfThatOpening() {
        // Project 10 members hold codes 06, 11 and 12. Opening 49 belongs to project 11, and
        // technical opening 51 has status XX.
        seed("{msg_template:[{msgscene:'createbidbuopen',msgentity:'bid_bidopen',msgchannel:'mcenter'},"
                + "{msgscene:'createbidteopen',msgentity:'bid_bidopen',msgchannel:'mcenter'}],"
                + "bid_project:[{id:10,entitytypeid:'bid_project',name:'Proj',memberentity:[{user:{id:7},respbusiness:',06,'},"
                + "{user:{id:8},respbusiness:',11,'},{user:{id:9},respbusiness:',12,'}]}],"
                + "bid_bidopen:[{id:49,bidproject:{id:11},billstatus:'D',opentype:'BUSSINESS'},{id:50,bidproject:{id:10},billstatus:'D',opentype:'BUSSINESS'},"
                + "{id:51,bidproject:{id:10},billstatus:'XX',opentype:'TECHNICAL'}]}");
        BidOpenServiceImpl service = new BidOpenServiceImpl();
        service.sendMessage(get("bid_project", 10), "BUSSINESS");
        // The technical call finds only XX bill 51 and sends nothing, so only the business message
        // exists.
        service.sendMessage(get("bid_project", 10), "TECHNICAL");
        DynamicObject[] sent = BusinessDataServiceHelper.load("msg_message", "id", null);
        assertEquals(1, sent.length);
        // Members 7 and 9 receive the business-opening to-do, and member 8 does not.
        assertEquals(new HashSet<>(Arrays.asList("7", "9")), new HashSet<>(Arrays.asList(sent[0].getString("receivers").split(","))));
        assertEquals("createbidbuopen", sent[0].getString("tplscene"));
        assertEquals(50L, sent[0].getLong("pkid"));
        assertEquals("bid_bidopen", sent[0].getString("entity"));
        // The link is built from the opening form id and the key of opening 50.
        assertEquals("formId=bid_bidopen&pkId=50", sent[0].getString("url"));
        assertEquals("bid", sent[0].getString("appid"));
    }
}
