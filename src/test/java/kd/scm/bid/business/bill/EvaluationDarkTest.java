/*
 * Tests for dark (anonymised) supplier names and for building, reading and scoring bid
 * evaluations. Each test seeds bills from a JSON-like template through TestData.seed, drives
 * BidDarkServiceImpl or BidEvaluationServiceImpl, then reloads bills through
 * BusinessDataServiceHelper and checks fields and row order. The dark-name tests fill DARK with
 * the darknameflag parameter and the project's enc_typc. The evaluation tests go through
 * evaluate(), which seeds EVAL plus extra data and builds an evaluation from the open step. The
 * small static helpers walk section and sub-entry rows by position, so the assertions depend on
 * stored row order.
 */
package kd.scm.bid.business.bill;

import static kd.scm.bid.business.TestData.get;
import static kd.scm.bid.business.TestData.seed;
import static kd.scm.bid.business.bill.BidOpenServiceTest.ids;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.serviceImpl.BidDarkServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidEvaluationServiceImpl;
import kd.scm.bid.common.enums.BidStepEnum;

/**
 * Fields are shared only as constant templates; every test seeds its own data, directly or through
 * evaluate, before calling a service.
 */
class EvaluationDarkTest {

    /** Open 50 (round 1, XX now) and 51 (round 2, from publish 30 that keeps the order): S1 [5, 6], S2 [6, 7 (+8 in round 2)]. */
    private static final String DARK = "{bos_sysparameter:[{app:'bid',name:'darknameflag',value:%s}],"
            + "bid_project:[{id:10,entitytypeid:'bid_project',billno:'P-10',enc_typc:'%s',is_enc_open:true,is_enc_eval:true}],"
            + "bid_bidpublish:[{id:30,sourcepublish:29,shuffleorderflag:false}],"
            + "bid_bidopen:[{id:50,bidproject:{id:10},billstatus:'XX',opentype:'MULTI',listrounds:'L1',createtime:'2026-01-01 09:00:00',"
            + "bidsection:[{sectionname:'S1',supplierentry:[{supplier:{id:5}},{supplier:{id:6}}]},{sectionname:'S2',supplierentry:[{supplier:{id:6}},{supplier:{id:7}}]}]},"
            + "{id:51,bidproject:{id:10},billstatus:'D',opentype:'MULTI',bidpublishid:30,createtime:'2026-02-01 09:00:00',"
            + "bidsection:[{sectionname:'S1',supplierentry:[{supplier:{id:5}},{supplier:{id:6}}]},{sectionname:'S2',supplierentry:[{supplier:{id:6}},{supplier:{id:7}},{supplier:{id:8}}]}]},"
            + "{id:52,bidproject:{id:10},billstatus:'D',opentype:'BUSSINESS',bidsection:[{sectionname:'S1',supplierentry:[{supplier:{id:5}}]}]}]}";

    /**
     * Passes a null filter, so the array holds every bid_biddark bill; the tests use its length to
     * check that saving does not add duplicates.
     */
    static DynamicObject[] darks() {
        return BusinessDataServiceHelper.load("bid_biddark", "id", null);
    }

    /**
     * Maps each sub-entry row of the i-th section row to the named string field, keeping stored
     * row order, so letter lists can be compared positionally.
     */
    static List<String> names(DynamicObject dark, String section, int i, String sub, String name) {
        return rows(dark, section, i, sub).stream().map(r -> r.getString(name)).collect(Collectors.toList());
    }

    /**
     * Walks two levels: the i-th row of the section entry, then that row's sub-entry collection.
     */
    static DynamicObjectCollection rows(DynamicObject bill, String section, int i, String sub) {
        return bill.getDynamicObjectCollection(section).get(i).getDynamicObjectCollection(sub);
    }

    @Test
    void darkNamesAreDrawnOncePerSupplier() {
        // Dark names are switched off by the parameter here, and the project's encryption type is
        // MULTI.
        seed(String.format(DARK, "false", "MULTI"));
        BidDarkServiceImpl service = new BidDarkServiceImpl();
        // Saving twice for the same open must still leave one dark bill, so the second call reuses
        // the existing one instead of adding another.
        service.saveBidDark(get("bid_bidopen", 50), "bid");
        service.saveBidDark(get("bid_bidopen", 50), "bid");
        assertEquals(1, darks().length);
        DynamicObject dark = darks()[0];
        assertEquals(50L, dark.getLong("bidopen"));
        // Open 50 carries no bidpublishid and is expected to give source "other"; open 51, which
        // points at publish 30, gives bid_bidpublish in the next test.
        assertEquals("other", dark.getString("source"));
        assertEquals("P-10", dark.getString("billno"));
        assertEquals("L1", dark.getString("listrounds"));
        assertEquals("MULTI", dark.getString("darktype"));
        assertEquals(Arrays.asList(5L, 6L), ids(rows(dark, "bidopensection", 0, "opensupplierentry"), "bidopensupplier"));
        // Letters follow the suppliers in section order: S1 gives 5→A, 6→B; in S2 supplier 6 keeps
        // B and the new supplier 7 gets C.
        assertEquals(Arrays.asList("A", "B"), names(dark, "bidopensection", 0, "opensupplierentry", "opendarkname"));
        assertEquals(Arrays.asList("B", "C"), names(dark, "bidopensection", 1, "opensupplierentry", "opendarkname"));
        // Evaluation letters are not fixed here. Supplier 6 must share one name across both
        // sections and must differ from supplier 7.
        List<String> eval = names(dark, "evaluationsection", 1, "evaluasupplierentry", "evaluationdarkname");
        assertEquals(eval.get(0), names(dark, "evaluationsection", 0, "evaluasupplierentry", "evaluationdarkname").get(1));
        assertNotEquals(eval.get(0), eval.get(1));
        assertEquals(2, names(dark, "bidonlinesection", 1, "onlinesupplierentry", "onlinedarkname").stream().distinct().count());
        // Reseeding with a TECHNICAL project and saving for the BUSSINESS-type open 52 must still
        // leave one dark bill, with no open-section rows.
        seed(String.format(DARK, "false", "TECHNICAL"));
        service.saveBidDark(get("bid_bidopen", 52), "bid");
        assertEquals(1, darks().length);
        assertTrue(darks()[0].getDynamicObjectCollection("bidopensection").isEmpty());
    }

    @Test
    void nextRoundKeepsTheLastRoundsNames() {
        // The parameter is true this time; round 2 must keep round 1's names instead of drawing
        // new ones.
        seed(String.format(DARK, "true", "MULTI"));
        BidDarkServiceImpl service = new BidDarkServiceImpl();
        service.saveBidDark(get("bid_bidopen", 50), "bid");
        // Open 51 refers to publish 30, whose shuffleorderflag is false, and the dark bill copies
        // that flag.
        service.saveBidDark(get("bid_bidopen", 51), "bid");
        DynamicObject dark = service.getBidDarkByOpenId(51L, "bid");
        assertEquals("bid_bidpublish", dark.getString("source"));
        assertFalse(dark.getBoolean("shuffleorderflag"));
        assertEquals(Arrays.asList("A", "B"), names(dark, "bidopensection", 0, "opensupplierentry", "opendarkname"));
        // S2 in round 2 keeps B and C for suppliers 6 and 7 and gives the new supplier 8 the next
        // letter, D.
        assertEquals(Arrays.asList("B", "C", "D"), names(dark, "bidopensection", 1, "opensupplierentry", "opendarkname"));
        assertEquals(Arrays.asList("B", "C", "D"), names(dark, "evaluationsection", 1, "evaluasupplierentry", "evaluationdarkname"));
        assertEquals(Arrays.asList("B", "C", "D"), names(dark, "bidonlinesection", 1, "onlinesupplierentry", "onlinedarkname"));
    }

    @Test
    void rowsWithoutSupplierGetNoDarkName() {
        seed(String.format(DARK, "false", "MULTI"));
        // Adds a blank supplier row to S1 of both opens and saves them, so each S1 ends with a row
        // that has no supplier.
        for (long id : new long[]{50, 51}) {
            DynamicObject open = get("bid_bidopen", id);
            rows(open, "bidsection", 0, "supplierentry").addNew();
            SaveServiceHelper.save(new DynamicObject[]{open});
        }
        BidDarkServiceImpl service = new BidDarkServiceImpl();
        service.saveBidDark(get("bid_bidopen", 50), "bid");
        service.saveBidDark(get("bid_bidopen", 51), "bid");
        // The blank row is skipped, so round 2's dark bill still lists only suppliers 5 and 6 in
        // S1.
        assertEquals(Arrays.asList(5L, 6L), ids(rows(service.getBidDarkByOpenId(51L, "bid"), "bidopensection", 0, "opensupplierentry"), "bidopensupplier"));
        DynamicObject bill = get("bid_bidopen", 51);
        service.setEntryDarkSupplierName(51L, bill, "bid");
        // Writing names back onto the open fills the blank row with an empty string, not a letter.
        assertEquals(Arrays.asList("A", "B", ""), names(bill, "bidsection", 0, "supplierentry", "darksuppliername"));
        DynamicObject dark = service.getBidDarkByOpenId(50L, "bid");
        // A blank row saved into the round 1 dark bill still gives the four keys of the seed data,
        // so it adds no map entry.
        rows(dark, "bidopensection", 0, "opensupplierentry").addNew();
        SaveServiceHelper.save(new DynamicObject[]{dark});
        assertEquals(4, service.getOpenSupplierDarkName(50L, "bid").size());
        // Re-saving round 2 after that blank row still carries over only A and B.
        service.saveBidDark(get("bid_bidopen", 51), "bid");
        assertEquals(Arrays.asList("A", "B"), names(service.getBidDarkByOpenId(51L, "bid"), "bidopensection", 0, "opensupplierentry", "opendarkname"));
    }

    @Test
    void darkNamesAreReadAppliedAndDeletedWithTheOpen() {
        seed(String.format(DARK, "true", "MULTI"));
        IBidDarkService service = new BidDarkServiceImpl();
        service.saveBidDark(get("bid_bidopen", 50), "bid");
        service.saveBidDark(get("bid_bidopen", 51), "bid");
        // Keys join section name and supplier id, e.g. "S1" + 5 gives "S15"; supplier 6 appears
        // under both S1 and S2 with the same letter.
        Map<String, String> expected = new HashMap<>();
        expected.put("S15", "A");
        expected.put("S16", "B");
        expected.put("S26", "B");
        expected.put("S27", "C");
        assertEquals(expected, service.getOpenSupplierDarkName(50L, "bid"));
        DynamicObject bill = get("bid_bidopen", 51);
        service.setEntryDarkSupplierName(51L, bill, "bid");
        assertEquals(Arrays.asList("B", "C", "D"), names(bill, "bidsection", 1, "supplierentry", "darksuppliername"));
        // The bill-taking overload returns an empty map for a null bill.
        assertTrue(new BidDarkServiceImpl().getOpenSupplierDarkName((DynamicObject) null).isEmpty());
        // No dark bill was saved for open 52 in this test, so its lookup is empty.
        assertTrue(service.getOpenSupplierDarkName(52L, "bid").isEmpty());
        // Deleting by open id removes only that open's dark bill; round 2's remains.
        service.deleteBidDarkByOpenId(50L);
        assertNull(service.getBidDarkByOpenId(50L, "bid"));
        assertNotNull(service.getBidDarkByOpenId(51L, "bid"));
    }

    /** Open 50 (opened, audited last): S1 [5, 6, 9 not in], S2 [6 invalid, 5]; experts 81 technical, 82 commercial; evaluation 90 of round 1. */
    private static final String EVAL = "{bid_project:[{id:10,entitytypeid:'bid_project',billno:'P-10',memberentity:[{user:{id:7},respbusiness:',07,'},"
            + "{user:{id:13},respbusiness:',13,'}]},{id:11,entitytypeid:'bid_project'}],bidproject_f7:[{id:10,billno:'P-10'}],"
            + "bid_bidopen:[{id:49,bidproject:{id:10},billstatus:'XX',opentype:'MULTI',auditdate:'2026-01-01 10:00:00'},"
            + "{id:50,bidproject:{id:10},billstatus:'O',opentype:'MULTI',auditdate:'2026-02-01 10:00:00',techweight:60,comweight:40,"
            + "bidsection:[{id:61,sectionname:'S1',supplierentry:[{id:71,supplier:{id:5},supplier_istender:true,suppliercontact:'Li'},"
            + "{id:72,supplier:{id:6},supplier_istender:true},{id:73,supplier:{id:9}}]},{id:62,sectionname:'S2',supplierentry:["
            + "{id:74,supplier:{id:6},supplier_istender:true,supplier_isinvalid:true},{id:75,supplier:{id:5},supplier_istender:true}]}],"
            + "bidopen_proficient:[{proficient:{id:81},proficient_technical:true},{proficient:{id:82},proficient_commercial:true}]}],"
            + "bid_bidevaluation:[{id:90,bidproject:{id:10},billstatus:'XX',evaltype:'MULTI',createtime:'2026-01-02 10:00:00'}]%s}";

    /**
     * more is appended inside the top-level object, so it must be empty or start with a comma. The
     * seeded evaluation 90 is in status XX, so the single bill loaded in status D is the one just
     * created.
     */
    static DynamicObject evaluate(String more) {
        seed(String.format(EVAL, more));
        new BidEvaluationServiceImpl().createByLastStep(get("bid_project", 10), BidStepEnum.BidOpen);
        return BusinessDataServiceHelper.loadSingle("bid_bidevaluation", "id", new QFilter[]{new QFilter("billstatus", "=", "D")});
    }

    /**
     * Orders by entryseq so that array positions in the assertions match row order.
     */
    static DynamicObject[] load(String form, QFilter... filters) {
        return BusinessDataServiceHelper.load(form, "id", filters, "entryseq");
    }

    /**
     * Returns the id of the i-th section row of an evaluation, used to filter entries and score
     * details by section.
     */
    static long section(DynamicObject ev, int i) {
        return ev.getDynamicObjectCollection("bidsection").get(i).getLong("id");
    }

    /**
     * Builds a map from alternating key/value arguments. An odd count throws
     * ArrayIndexOutOfBoundsException on kv[i + 1], and a non-String key throws ClassCastException.
     */
    static HashMap<String, Object> map(Object... kv) {
        HashMap<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @Test
    void evaluationIsMadeFromTheOpenedBill() {
        DynamicObject ev = evaluate("");
        BidEvaluationServiceImpl service = new BidEvaluationServiceImpl();
        // Creating from the publish step, or for project 11, which has no open, must add nothing,
        // so only the seeded evaluation and the new one exist.
        service.createByLastStep(get("bid_project", 10), BidStepEnum.BidPublish);
        service.createByLastStep(get("bid_project", 11), BidStepEnum.BidOpen);
        assertEquals(2, BusinessDataServiceHelper.load("bid_bidevaluation", "id", null).length);
        assertEquals("MULTI", ev.getString("evaltype"));
        assertEquals("bid_bidevaluation", ev.getString("entitytypeid"));
        assertEquals(7L, ev.getLong("creator"));
        assertEquals("P-10", ev.getString("billno"));
        // Weights are copied from open 50 (60 and 40); the open's comweight lands in commweight.
        assertEquals(60, ev.getInt("techweight"));
        assertEquals(40, ev.getInt("commweight"));
        // The evaluation is built from open 50, whose status is O, not from open 49 in XX, and it
        // refers back to evaluation 90 as its source bill.
        assertEquals(50L, ev.getLong("bidopenid"));
        assertEquals("第二轮评标", ev.getString("listrounds"));
        assertEquals(90L, ev.getLong("sourcebillid"));
        // Evaluation sections point back to the open's sections 61 and 62.
        assertEquals(Arrays.asList(61L, 62L), ids(ev.getDynamicObjectCollection("bidsection"), "opensrcsectionid"));
        DynamicObject[] s1 = load("bid_bidevaluationentry", new QFilter("section", "=", section(ev, 0)));
        // Supplier 9 has no supplier_istender flag and is left out of S1.
        assertEquals(Arrays.asList(5L, 6L), Arrays.stream(s1).map(e -> e.getLong("supplier")).collect(Collectors.toList()));
        // Each entry keeps the open supplier row id (71) as source and copies suppliercontact into
        // contact.
        assertEquals(71L, s1[0].getLong("source"));
        assertEquals("Li", s1[0].getString("contact"));
        assertEquals(ev.getPkValue(), s1[1].getLong("bidevaluation"));
        DynamicObject[] s2 = load("bid_bidevaluationentry", new QFilter("section", "=", section(ev, 1)));
        // In S2 the invalid supplier 6 is dropped. Supplier 5 keeps entryseq 2, its place among
        // the open's S2 rows, rather than being renumbered from 1.
        assertEquals(Arrays.asList(5L), Arrays.stream(s2).map(e -> e.getLong("supplier")).collect(Collectors.toList()));
        assertEquals(2, s2[0].getInt("entryseq"));
        DynamicObject[] details = load("bid_bidevalscoredetail", new QFilter("bidevaluationentry", "=", s1[0].getPkValue()));
        // One score detail per expert per entry, in expert row order, with the technical and
        // commercial flags taken from the open's expert rows.
        assertEquals(Arrays.asList(81L, 82L), Arrays.stream(details).map(d -> d.getLong("proficient")).collect(Collectors.toList()));
        assertTrue(details[0].getBoolean("technical"));
        assertTrue(details[1].getBoolean("commercial"));
        assertFalse(details[1].getBoolean("technical"));
        // Three entries times two experts gives six score details.
        assertEquals(6, load("bid_bidevalscoredetail", new QFilter("bidevaluation", "=", ev.getPkValue())).length);
    }

    @Test
    void evaluationDataLeavesOutSuppliersNoLongerIn() {
        DynamicObject ev = evaluate("");
        DynamicObject open = get("bid_bidopen", 50);
        // Marks supplier 6 invalid in open S1 only after the evaluation exists, so the stored rows
        // stay but should be filtered on read.
        rows(open, "bidsection", 0, "supplierentry").get(1).set("supplier_isinvalid", true);
        SaveServiceHelper.save(new DynamicObject[]{open});
        IBidEvaluationService service = new BidEvaluationServiceImpl();
        long evId = ev.getLong("id");
        // Whole-evaluation listings are not filtered: all 3 entries and 6 details remain.
        assertEquals(3, service.listBidEvaluationEntrys(evId, "id,supplier").size());
        assertEquals(6, service.listBidEvalScoreDetails(evId, "id").size());
        // Section listings drop supplier 6, leaving supplier 5 once among entries and twice among
        // details, once per expert.
        assertEquals(Arrays.asList(5L), ids(service.listBidEvalEntryBySections(section(ev, 0), "supplier,entryseq"), "supplier"));
        assertEquals(Arrays.asList(5L, 5L), ids(service.listBidEvalScoreDetailBySections(section(ev, 0), "supplier"), "supplier"));
        // Suppliers out of S1 are 6, now invalid, and 9, never tendered.
        assertEquals(new HashSet<>(Arrays.asList(6L, 9L)), new BidEvaluationServiceImpl().getOutSupplier(section(ev, 0)));
        assertEquals(Arrays.asList(5L), ids(service.listBidEvalEntryBySections(section(ev, 1), "supplier"), "supplier"));
        assertEquals("D", service.getBidEvaluation(evId).getString("billstatus"));
        // An unknown section id yields null rather than an empty collection.
        assertNull(service.listBidEvalEntryBySections(999L, "supplier"));
    }

    @Test
    void scoresAreSavedAndDetailsDeleted() {
        DynamicObject ev = evaluate("");
        long evId = ev.getLong("id");
        long s1 = section(ev, 0);
        IBidEvaluationService service = new BidEvaluationServiceImpl();
        // The detail map gives the supplier as the String "5" and the entry map gives it as the
        // Long 5L; both are expected to reach supplier 5. The second entry map has no supplier.
        service.saveSupplierScoreDetail(Arrays.asList(map("section", s1, "proficientid", 81L, "supplierid_", "5", "commercial_", 80, "technical_", 70)),
                Arrays.asList(map("section", s1, "supplierid_", 5L, "commercial_", 75), map("section", s1, "commercial_", 60)));
        DynamicObject[] d = load("bid_bidevalscoredetail", new QFilter("section", "=", s1), new QFilter("supplier", "=", 5L));
        // Only expert 81's detail gets 80/70; expert 82's detail for supplier 5 keeps a null
        // commercial score.
        assertEquals(Arrays.asList(80, 70), Arrays.asList(d[0].getInt("commercialscore"), d[0].getInt("technicalscore")));
        assertNull(d[1].get("commercialscore"));
        DynamicObject[] e = load("bid_bidevaluationentry", new QFilter("section", "=", s1));
        assertEquals(75, e[0].getInt("score"));
        // The entry map without a supplier sets no score, so supplier 6's entry stays null.
        assertNull(e[1].get("score"));
        DynamicObject clarify = new DynamicObject(EntityMetadataCache.getDataEntityType("bid_priceclarify"));
        clarify.set("bidevaluation", evId);
        // The returned id must find the clarification again by evaluation id; a null bill returns
        // null.
        Long clarifyId = service.savePriceClarify(clarify);
        assertEquals(clarifyId.longValue(), service.getPriceClarify(evId, "id").getLong("id"));
        assertNull(service.savePriceClarify(null));
        // Deleting details leaves the three entries; entries are deleted by a separate call.
        service.deleteBidEvalScoreDetail(evId);
        assertTrue(service.listBidEvalScoreDetails(evId, "id").isEmpty());
        assertEquals(3, service.listBidEvaluationEntrys(evId, "id").size());
        service.deleteBidEvaluationEntry(evId);
        assertTrue(service.listBidEvaluationEntrys(evId, "id").isEmpty());
    }

    @Test
    void latestRequotedClarificationOfTheSupplier() {
        // Arguments in order: id, project, supplier_section, clarification type, evaluation id,
        // and the submit day, which orders the rows in time.
        String q = "{id:%d,bidproject:{id:%d},clarifysupplier:'%s',billstatus:'CLARIFIED',clarifytype:'%s',resubmisstenders:true,bidevaluationid:%d,submitdate:'2026-02-0%d 10:00:00'}";
        seed("{bid_project:[{id:20,entitytypeid:'bid_project',bidopentype:'UNIONOPEN'},{id:21,entitytypeid:'bid_project',bidopentype:'TECHBUSINESS'},"
                + "{id:22,entitytypeid:'bid_project',bidopentype:'UNIONOPEN'}],bid_bidevaluation:[{id:91,bidproject:{id:20},billstatus:'C'},"
                + "{id:92,bidproject:{id:21},billstatus:'C',evaltype:'TECHNICAL'},{id:93,bidproject:{id:21},billstatus:'C',evaltype:'BUSSINESS'},"
                + "{id:94,bidproject:{id:22},billstatus:'D'}],bid_questionclarify:[" + String.format(q, 40, 20, "5_S1", "BUSSINESS", 91, 2) + ","
                + String.format(q, 41, 20, "5_S1", "MULTI", 91, 1) + "," + String.format(q, 42, 20, "5_S2", "BUSSINESS", 91, 3) + ","
                + String.format(q, 43, 20, "6_S1", "BUSSINESS", 91, 4) + "," + String.format(q, 44, 20, "5_S1", "TECHNICAL", 91, 5) + ","
                + String.format(q, 45, 21, "5_S1", "BUSSINESS", 93, 1) + "," + String.format(q, 46, 22, "5_S1", "BUSSINESS", 94, 1) + "]}");
        IBidEvaluationService service = new BidEvaluationServiceImpl();
        // For project 20 with true, business row 40 is chosen over MULTI row 41 (earlier) and
        // TECHNICAL row 44 (later).
        assertEquals(40L, service.getBusinessDataFromLatestData(20L, 5L, true, "S1").getPkValue());
        assertEquals(40L, service.getDataFromlatestData(20L, 5L, true, "S1").getPkValue());
        // With false, row 42 of section S2, later than 40, wins although S1 was passed; row 43
        // belongs to supplier 6.
        assertEquals(42L, service.getBusinessDataFromLatestData(20L, 5L, false, "S1").getPkValue());
        // Project 21 is TECHBUSINESS and row 45 is linked to its BUSSINESS evaluation 93.
        assertEquals(45L, service.getBusinessDataFromLatestData(21L, 5L, false, "S1").getPkValue());
        // Project 22's only evaluation, 94, is in status D, and both lookups return null.
        assertNull(service.getBusinessDataFromLatestData(22L, 5L, false, "S1"));
        assertNull(service.getDataFromlatestData(22L, 5L, false, "S1"));
    }

    @Test
    void onlineEvaluationResultsAndScoresComeOver() {
        // Arguments: id, evaluating expert, technical result, technical score, and an optional
        // extra score field.
        String online = "{id:%d,bidproject:{id:10},billstatus:'C',bidevaluator:{id:%d},bidsectionenroll:[{opensectionid:61,supplierentry:[{supplier:{id:5},"
                + "techevalresult:'%s',bsevalresult:'1',technicalscore:%d%s}]}]}";
        // 95 is an unaudited online bill for project 10 and 98 belongs to another project. Expert
        // 82 gives result 0 with 70/80, and expert 81 gives result 1 with 90 and no commercial
        // score.
        DynamicObject ev = evaluate(",bid_onlinebideval:[{id:95,bidproject:{id:10},billstatus:'A'},{id:98,bidproject:{id:12},billstatus:'C'},"
                + String.format(online, 96, 82, "0", 70, ",commercialscore:80") + "," + String.format(online, 97, 81, "1", 90, "") + "]");
        IBidEvaluationService service = new BidEvaluationServiceImpl();
        assertTrue(service.checkIsExistUnAuidtedOnlineBidEval(get("bid_project", 10)));
        assertFalse(service.checkIsExistUnAuidtedOnlineBidEval(get("bid_project", 11)));
        // A null project returns false rather than throwing.
        assertFalse(service.checkIsExistUnAuidtedOnlineBidEval(null));
        Map<String, Object> result = service.getOnlineEvalResult("bid", new QFilter[]{new QFilter("billstatus", "=", "C"), new QFilter("bidproject", "=", 10L)});
        // Per-expert keys join section, expert and supplier, e.g. 61, 81, 5. The
        // section-and-supplier keys hold the combined technical result "0" and business result
        // "1".
        assertEquals("1", result.get("proficient_tech_61_81_5"));
        assertEquals("0", result.get("proficient_tech_61_82_5"));
        assertEquals("0", result.get("proficient_tech_61_5"));
        assertEquals("1", result.get("proficient_bus_61_5"));
        assertEquals("[81, 82]", result.get("evaluatorIdSet").toString());
        // The map holds seven entries; five of them are checked above.
        assertEquals(7, result.size());
        assertTrue(service.getOnlineEvalResult("bid", new QFilter[]{new QFilter("billstatus", "=", "X")}).isEmpty());
        service.updateEvalScoreDataByOnlineBidEvel(ev);
        DynamicObject[] d = load("bid_bidevalscoredetail", new QFilter("section", "=", section(ev, 0)), new QFilter("supplier", "=", 5L));
        // Details in expert order: 81 gets 90 and 0, because its online row had no commercial
        // score, and 82 gets 70 and 80.
        assertEquals(Arrays.asList(90, 0), Arrays.asList(d[0].getInt("technicalscore"), d[0].getInt("commercialscore")));
        assertEquals(Arrays.asList(70, 80), Arrays.asList(d[1].getInt("technicalscore"), d[1].getInt("commercialscore")));
        // S2 has no online rows, so its score details keep a null technical score.
        assertNull(load("bid_bidevalscoredetail", new QFilter("section", "=", section(ev, 1)))[0].get("technicalscore"));
    }

    @Test
    void evaluationToDoGoesToTheMembersOfThatEvaluation() {
        String data = "{bos_sysparameter:[{app:'bid',name:'msg',value:%s}],msg_template:[{msgscene:'createbidteeval',msgentity:'bid_bidevaluation',msgchannel:'mcenter'},"
                + "{msgscene:'createbidbueval',msgentity:'bid_bidevaluation',msgchannel:'mcenter'}],bid_project:[{id:10,entitytypeid:'bid_project',"
                + "memberentity:[{user:{id:7},respbusiness:',07,'},{user:{id:13},respbusiness:',13,'},{user:{id:14},respbusiness:',14,'}]}],"
                + "bid_bidevaluation:[{id:89,bidproject:{id:11},billstatus:'D',evaltype:'TECHNICAL'},{id:90,bidproject:{id:10},billstatus:'D',evaltype:'TECHNICAL'},"
                + "{id:91,bidproject:{id:10},billstatus:'XX',evaltype:'BUSSINESS'}]}";
        // With the msg parameter false, sending creates no message.
        seed(String.format(data, "false"));
        BidEvaluationServiceImpl service = new BidEvaluationServiceImpl();
        service.sendMessage(get("bid_project", 10), "TECHNICAL");
        assertEquals(0, BusinessDataServiceHelper.load("msg_message", "id", null).length);
        seed(String.format(data, "true"));
        service.sendMessage(get("bid_project", 10), "TECHNICAL");
        // Only one message results from both calls. Project 10's BUSSINESS evaluation 91 is in XX,
        // and only the technical call finds a bill in D.
        service.sendMessage(get("bid_project", 10), "BUSSINESS");
        DynamicObject[] sent = BusinessDataServiceHelper.load("msg_message", "id", null);
        assertEquals(1, sent.length);
        // Receivers are members 7 and 13; member 14 of the same project is not included.
        assertEquals(new HashSet<>(Arrays.asList("7", "13")), new HashSet<>(Arrays.asList(sent[0].getString("receivers").split(","))));
        assertEquals("createbidteeval", sent[0].getString("tplscene"));
        // The message points at evaluation 90 of project 10, not at 89, which belongs to project
        // 11.
        assertEquals(90L, sent[0].getLong("pkid"));
        assertEquals("formId=bid_bidevaluation&pkId=90", sent[0].getString("url"));
    }
}
