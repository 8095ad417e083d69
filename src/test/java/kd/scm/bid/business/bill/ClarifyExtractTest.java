/*
 * Tests for expert extraction, question clarification and supplier contact filling. Filter lists
 * returned by the services are checked by running them through QueryServiceHelper in ids and
 * comparing the matched ids. Status checks read the right status field per form. Each test seeds
 * its own records through TestData before calling the service under test.
 */
package kd.scm.bid.business.bill;

import static kd.scm.bid.business.TestData.get;
import static kd.scm.bid.business.TestData.seed;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.other.PublicAndPartnerDeal;
import kd.scm.bid.business.bill.serviceImpl.BidProficientExtractServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.QuestionClarifyServiceImpl;

class ClarifyExtractTest {

    /**
     * JUnit 5 makes a new test instance per method by default, so this service object is not
     * carried from one test to the next.
     */
    private final QuestionClarifyServiceImpl qc = new QuestionClarifyServiceImpl();

    /**
     * Ordering by id keeps list equality stable whatever order the filters return rows in.
     */
    static List<Long> ids(String form, QFilter[] filters) {
        return QueryServiceHelper.query(form, "id", filters, "id").stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Forms whose name ends in "letters" keep their state in status, the rest in billstatus;
     * bid_query_letters is the one case used here.
     */
    static String status(String form, long id) {
        return get(form, id).getString(form.endsWith("letters") ? "status" : "billstatus");
    }

    @Test
    void expertFiltersComeFromTheExtractionCondition() {
        // Expert 1 matches source A and has major type 31's name among its majortypenames. Expert
        // 2 is type B, expert 3 lacks that name, and expert 4 is in status A. The second condition
        // holds only blank values.
        seed("{bid_majortype:[{id:31,name:'土建'}],bid_proficient:[{id:1,type:'A',proficienttype:'T1',majortypenames:'土建,安装',status:'C'},"
                + "{id:2,type:'B',majortypenames:'土建',status:'C'},{id:3,type:'A',majortypenames:'安装',status:'C'},{id:4,type:'A',majortypenames:'土建',status:'A'}],"
                + "bid_extract:[{id:9,entryentity:[{proficientsource:'A',proficienttype:' ',majortype:{id:31}},{proficienttype:' ',proficientlevel:' '}]}]}");
        BidProficientExtractServiceImpl s = new BidProficientExtractServiceImpl();
        DynamicObjectCollection conds = get("bid_extract", 9).getDynamicObjectCollection("entryentity");
        List<QFilter> f = s.listQFilterByExtractCondition(conds.get(0));
        // The first condition gives three filters, and only expert 1 passes all of them.
        assertEquals(3, f.size());
        assertEquals(Arrays.asList(1L), ids("bid_proficient", f.toArray(new QFilter[0])));
        f = s.listQFilterByExtractCondition(conds.get(1));
        // Blank fields in the second condition add no narrowing, yet expert 4 is still left out,
        // so the status filter always applies.
        assertEquals(Arrays.asList(1L, 2L, 3L), ids("bid_proficient", f.toArray(new QFilter[0])));
    }

    @Test
    void extractionRecordsAreSavedPerCondition() {
        seed("{context:{userId:7},bid_proficient:[{id:1,name:'Li'},{id:2,name:'Wang'},{id:3,name:'Zhao'}],"
                + "bid_extract:[{id:9,entryentity:[{proficientsource:'A',proficientcount:2,majortype:{id:31}},{proficientsource:'B',proficientcount:1}],"
                + "orgs:[{id:100,name:'O1'},{id:101,name:'O2'}]}]}");
        BidProficientExtractServiceImpl s = new BidProficientExtractServiceImpl();
        DynamicObject extract = get("bid_extract", 9);
        DynamicObjectCollection conds = extract.getDynamicObjectCollection("entryentity");
        // Insertion order is kept, and as the asserts show, the first result pairs with the first
        // condition and the second with the second.
        Map<String, DynamicObject[]> results = new LinkedHashMap<>();
        results.put("条件1", new DynamicObject[]{get("bid_proficient", 1), get("bid_proficient", 2)});
        results.put("条件2", new DynamicObject[]{get("bid_proficient", 3)});
        s.saveExtractRecord(conds, results, 1L);
        String fields = "bidproject,proficientsource,proficientcount,majortype,extractedresultid,extractedresultname,extractedpeople,extractedorgid";
        // Sorting by proficientsource puts the source A record first.
        List<DynamicObject> recs = QueryServiceHelper.query("bid_pro_extract_record", fields, null, "proficientsource");
        assertEquals(2, recs.size());
        // Ids and names are stored as bracketed lists, and the current user 7 is stored as
        // extractedpeople.
        assertEquals("[1, 2]", recs.get(0).getString("extractedresultid"));
        assertEquals("[Li, Wang]", recs.get(0).getString("extractedresultname"));
        assertEquals(31L, recs.get(0).getLong("majortype"));
        assertEquals(1L, recs.get(0).getLong("bidproject"));
        assertEquals("7", recs.get(0).getString("extractedpeople"));
        assertEquals("[Zhao]", recs.get(1).getString("extractedresultname"));
        assertEquals(1, recs.get(1).getInt("proficientcount"));
        results.remove("条件2");
        // Only one result remains; with the flag set to true and the org list passed, the orgs are
        // stored as bracketed id and name lists and orgpriority is true.
        s.saveExtractRecord(conds, results, 2L, true, extract.getDynamicObjectCollection("orgs"));
        DynamicObject rec = QueryServiceHelper.queryOne("bid_pro_extract_record", fields + ",orgpriority,extractedorgname",
                new QFilter[]{new QFilter("bidproject", "=", 2L)});
        assertEquals("[100, 101]", rec.getString("extractedorgid"));
        assertEquals("[O1, O2]", rec.getString("extractedorgname"));
        assertTrue(rec.getBoolean("orgpriority"));
        // With an empty result map nothing is written: the total stays at 2 + 1 = 3.
        s.saveExtractRecord(conds, new LinkedHashMap<>(), 3L);
        assertEquals(3, QueryServiceHelper.query("bid_pro_extract_record", "id", null).size());
    }

    @Test
    void clarifyListFiltersAndDuplicateChecks() {
        seed("{bid_multiquestclarify:[{id:5,bidproject:{id:1},clarifytype:'MULTI',clarifytheme:'T1'},{id:6,bidproject:{id:2},clarifytype:'MULTI',clarifytheme:'T2'}],"
                + "bid_questionclarify:[{id:10,bidproject:{id:1},opentype:'BUSSINESS',clarifysupplier:'5-S1',clarifydeadline:'2099-01-01 00:00:00',"
                + "billstatus:'UNCLARIFIED',bidsection:[{sectionname:'S1'}]},"
                + "{id:11,bidproject:{id:1},opentype:'TECHNICAL',clarifysupplier:'6-S1',clarifydeadline:'2020-01-01 00:00:00',billstatus:'UNCLARIFIED'},"
                + "{id:12,bidproject:{id:2},opentype:'BUSSINESS',clarifysupplier:'5-S2',clarifydeadline:'2099-01-01 00:00:00',billstatus:'CLARIFIED'}]}");
        // T1 exists on project 1 as record 5, so it counts as repeated when 99 is excluded but not
        // when 5 itself is excluded. T2 lives only on project 2.
        assertTrue(qc.checkRepeatedClarifytheme(1L, "MULTI", "T1", 99L, null));
        assertFalse(qc.checkRepeatedClarifytheme(1L, "MULTI", "T1", 5L, null));
        assertFalse(qc.checkRepeatedClarifytheme(1L, "MULTI", "T2", 99L, null));
        // Both filter forms pick project 1's rows by open type: 10 is BUSSINESS and 11 is
        // TECHNICAL.
        assertEquals(Arrays.asList(10L), ids("bid_questionclarify", qc.getCurrentQCListQFilters(1L, "BUSSINESS")));
        assertEquals(Arrays.asList(11L), ids("bid_questionclarify", qc.getCurrentQCListQFilterList(1L, "TECHNICAL").toArray(new QFilter[0])));
        // clarifysupplier starts with the supplier id, so '5-S1' matches 5L. Project 1 gives true
        // for supplier 5; supplier 6's TECHNICAL row 11 and project 2's row 12 give false.
        assertTrue(qc.checkRepeatedSupplier(1L, "BUSSINESS", 5L));
        assertFalse(qc.checkRepeatedSupplier(1L, "TECHNICAL", 6L));
        assertFalse(qc.checkRepeatedSupplier(2L, "BUSSINESS", 5L));
        // Row 10 has section S1, so S1 matches and S2 does not.
        assertTrue(qc.checkRepeatedSupplierAndSection(1L, "BUSSINESS", 5L, "S1"));
        assertFalse(qc.checkRepeatedSupplierAndSection(1L, "BUSSINESS", 5L, "S2"));
    }

    @Test
    void clarifyStatusUpkeep() {
        String past = "clarifydeadline:'2020-01-01 00:00:00'";
        // The rows cover every case: expired, open, already clarified, another project, and for
        // project 3 an INVALID row beside an expired UNCLARIFIED one.
        seed("{bid_questionclarify:[{id:10,bidproject:{id:1},opentype:'BUSSINESS'," + past + ",billstatus:'UNCLARIFIED'},"
                + "{id:11,bidproject:{id:1},opentype:'BUSSINESS',clarifydeadline:'2099-01-01 00:00:00',billstatus:'UNCLARIFIED'},"
                + "{id:12,bidproject:{id:1},opentype:'BUSSINESS'," + past + ",billstatus:'CLARIFIED'},"
                + "{id:13,bidproject:{id:2},opentype:'BUSSINESS'," + past + ",billstatus:'UNCLARIFIED'},"
                + "{id:14,bidproject:{id:3},opentype:'BUSSINESS'," + past + ",billstatus:'INVALID'},"
                + "{id:15,bidproject:{id:3},opentype:'BUSSINESS'," + past + ",billstatus:'UNCLARIFIED'}],"
                + "bid_multiquestclarify:[{id:6,bidevaluationid:3,isletter:true,billstatus:'A'},{id:7,bidevaluationid:3,isletter:false,billstatus:'A'},"
                + "{id:8,bidevaluationid:4,isletter:true,billstatus:'A'}],bid_query_letters:[{id:60,queryid:6,status:'C'},{id:61,queryid:8,status:'C'}]}");
        // Refreshing project 1 turns only the expired UNCLARIFIED row 10 into NOCLARIFIED. The
        // project 3 refresh leaves row 15 UNCLARIFIED.
        qc.refreshCurrentQCListData(1L, "BUSSINESS");
        qc.refreshCurrentQCListData(3L, "BUSSINESS");
        assertEquals("NOCLARIFIED", status("bid_questionclarify", 10));
        assertEquals("UNCLARIFIED", status("bid_questionclarify", 11));
        assertEquals("CLARIFIED", status("bid_questionclarify", 12));
        assertEquals("UNCLARIFIED", status("bid_questionclarify", 13));
        assertEquals("UNCLARIFIED", status("bid_questionclarify", 15));
        // Only project 2's row becomes INVALID, with supplierlookstatus set to UNCLARIFIED; row 10
        // of project 1 keeps NOCLARIFIED.
        qc.setProjectClarifyDataInvalid(2L);
        assertEquals("INVALID", status("bid_questionclarify", 13));
        assertEquals("UNCLARIFIED", get("bid_questionclarify", 13).getString("supplierlookstatus"));
        assertEquals("NOCLARIFIED", status("bid_questionclarify", 10));
        // With true, both records with bidevaluationid 3 become INVALIDXX, letter or not, and the
        // letter of record 6 becomes XX. Record 8 and its letter 61 keep their status.
        qc.autiAndunAutiInvalidByProject(3L, "bid", true);
        assertEquals("INVALIDXX", status("bid_multiquestclarify", 6));
        assertEquals("INVALIDXX", status("bid_multiquestclarify", 7));
        assertEquals("A", status("bid_multiquestclarify", 8));
        assertEquals("XX", status("bid_query_letters", 60));
        assertEquals("C", status("bid_query_letters", 61));
        // With false, record 6 goes back to A and its letter back to C.
        qc.autiAndunAutiInvalidByProject(3L, "bid", false);
        assertEquals("A", status("bid_multiquestclarify", 6));
        assertEquals("C", status("bid_query_letters", 60));
    }

    @Test
    void gateChecksBeforeSubmit() {
        seed("{bid_project:[{id:1,entitytypeid:'bid_project'},{id:2,entitytypeid:'bid_project'}],"
                + "bid_bidevaluation:[{id:20,bidproject:{id:1},evaltype:'BUSSINESS',billstatus:'A',createtime:'2026-01-01 00:00:00'},"
                + "{id:21,bidproject:{id:1},evaltype:'BUSSINESS',billstatus:'C',createtime:'2026-01-02 00:00:00'},"
                + "{id:22,bidproject:{id:2},evaltype:'BUSSINESS',billstatus:'B',createtime:'2026-01-01 00:00:00'}],"
                + "bid_multiquestclarify:[{id:5,bidproject:{id:1},bidevaluationid:21,clarifytype:'BUSSINESS',billstatus:'A',publicstatis:'S'},"
                + "{id:6,bidproject:{id:2},bidevaluationid:22,clarifytype:'BUSSINESS',billstatus:'B'},"
                + "{id:7,bidproject:{id:3},clarifytype:'BUSSINESS',billstatus:'INVALID'}],"
                + "bid_questionclarify:[{id:10,bidproject:{id:1},multiquestclarifyid:5,opentype:'BUSSINESS',clarifydeadline:'2099-01-01 00:00:00',billstatus:'UNCLARIFIED'},"
                + "{id:11,bidproject:{id:2},multiquestclarifyid:6,opentype:'BUSSINESS',clarifydeadline:'2020-01-01 00:00:00',billstatus:'UNCLARIFIED'},"
                + "{id:12,bidproject:{id:3},multiquestclarifyid:7,opentype:'BUSSINESS',clarifydeadline:'2099-01-01 00:00:00',billstatus:'CLARIFIED'}]}");
        // Evaluation 21 is project 1's latest by createtime, so its status C is returned over 20's
        // A. No TECHNICAL evaluation exists, so the result is an empty string.
        assertEquals("C", qc.getBidEvalutionStatus(1L, "BUSSINESS"));
        assertEquals("", qc.getBidEvalutionStatus(1L, "TECHNICAL"));
        // Project 1 has an unclarified row whose deadline is ahead. Project 2's row has expired,
        // so it does not count.
        assertTrue(qc.judgeHaveUnClarifiedData(1L, "BUSSINESS"));
        assertFalse(qc.judgeHaveUnClarifiedData(2L, "BUSSINESS"));
        // Evaluation 21's clarify 5 still has open question 10. Evaluation 22's clarify 6 is in
        // status B, which gives the other message.
        assertEquals("存在待澄清的问题，不允许提交。", qc.checkQueryIsProcess(get("bid_bidevaluation", 21)));
        assertTrue(qc.checkQueryIsProcess(get("bid_bidevaluation", 22)).startsWith("存在未处理的质疑/澄清单或质疑函"));
        // The project overloads give their own messages. Project 3 has only invalid and clarified
        // records, so the result is an empty string.
        assertTrue(qc.checkQueryIsProcess(1L, "bid").startsWith("存在未完成的待澄清问题"));
        assertTrue(qc.checkQueryIsProcess(2L, "bid").startsWith("存在未完成的质疑澄清记录"));
        assertEquals("", qc.checkQueryIsProcess(3L, "bid"));
        assertTrue(qc.checkExistQuery(get("bid_bidevaluation", 21)));
        assertFalse(qc.checkExistQuery(get("bid_bidevaluation", 20)));
        // Unclarified row 10 is enabled; clarified row 12 is not.
        assertTrue(qc.checkQuestionclarifyIsEnable(get("bid_questionclarify", 10)));
        assertFalse(qc.checkQuestionclarifyIsEnable(get("bid_questionclarify", 12)));
    }

    @Test
    void clarifiedPricesAndFilesAreWrittenBackToTheDecision() {
        // Every clarification below is CLARIFIED, asks for resubmission and belongs to evaluation
        // 20 of project 1.
        String qcBase = "bidproject:{id:1},bidevaluationid:20,billstatus:'CLARIFIED',resubmisstenders:true,";
        // Rows 30 and 31 are BUSSINESS clarifications from supplier 5, 30 being the later one, and
        // 32 is TECHNICAL. Attachment 35 hangs on 30 and 36 on 32. Decision 41 is XX and 40 is C.
        seed("{bid_project:[{id:1,entitytypeid:'bid_project',bidopentype:'TECHBUSINESS',enablemultisection:false}],"
                + "bid_bidevaluation:[{id:20,bidproject:{id:1},billstatus:'C',evaltype:'BUSSINESS'}],"
                + "bid_questionclarify:[{id:30," + qcBase + "clarifysupplier:'5-S1',clarifytype:'BUSSINESS',submitdate:'2026-01-02 00:00:00',"
                + "tenderprice:900.0,pricevat:13.0,tax:117.0,notaxtenderprice:783.0,rate:1.5,"
                + "bidsection:[{sectionname:'S1',supplierdetail:[{purentrycontent:'c1',materialid:{id:400},inclutaxprice:9.0,inclutaxamount:900.0,taxrate:13.0}]}]},"
                + "{id:31," + qcBase + "clarifysupplier:'5-S1',clarifytype:'BUSSINESS',submitdate:'2026-01-01 00:00:00',tenderprice:950.0},"
                + "{id:32," + qcBase + "clarifysupplier:'5-S1',clarifytype:'TECHNICAL',submitdate:'2026-01-01 00:00:00'}],"
                + "bos_attachment:[{id:35,fbilltype:'bid_questionclarify',finterid:30,fattachmentpanel:'commercattachment',fattachmentname:'c.pdf',ffileid:'u1'},"
                + "{id:36,fbilltype:'bid_questionclarify',finterid:32,fattachmentpanel:'techattachment',fattachmentname:'t.pdf',ffileid:'u2'}],"
                + "bid_decision:[{id:41,bidproject:{id:1},billstatus:'XX',bidsection:[{sectionname:'S1',supplierentry:[{supplier:{id:5},finalprice:1.0}]}]},"
                + "{id:40,bidproject:{id:1},billstatus:'C',bidsection:[{sectionname:'S1',"
                + "supplierentry:[{supplier:{id:5},commfile_new:[{fbasedataid:{id:500}}]},{supplier:{id:6},finalprice:500.0}],"
                + "supfinaldetail:[{lpursupplier:{id:5},lpurentrycontent:'c1',lmaterialid:{id:400}},{lpursupplier:{id:6},lpurentrycontent:'c1',lmaterialid:{id:400}},"
                + "{lpursupplier:{id:5},lpurentrycontent:'c2',lmaterialid:{id:400}}]}]}]}");
        // The latest TECH attachment for supplier 5 in S1 comes from 32. Nothing is found for COMM
        // in S2, so the result is null.
        assertEquals(32L, qc.getLatestSupplierAttQcId(1L, 5L, false, "S1", "TECH"));
        assertNull(qc.getLatestSupplierAttQcId(1L, 5L, true, "S2", "COMM"));
        qc.clarifyWriteBackBidDesicion("bid", get("bid_project", 1));
        DynamicObject section = get("bid_decision", 40).getDynamicObjectCollection("bidsection").get(0);
        DynamicObject s5 = section.getDynamicObjectCollection("supplierentry").get(0);
        // 900 comes from the later row 30 and beats 950 from 31. finalvat takes tax 117, not
        // pricevat 13.
        assertEquals(900.0, s5.getBigDecimal("finalprice").doubleValue());
        assertEquals(117.0, s5.getBigDecimal("finalvat").doubleValue());
        assertEquals(1.5, s5.getBigDecimal("finalrate").doubleValue());
        // Supplier 6 has no clarification, so its price stays 500.
        assertEquals(500.0, section.getDynamicObjectCollection("supplierentry").get(1).getBigDecimal("finalprice").doubleValue());
        DynamicObjectCollection comm = s5.getDynamicObjectCollection("commfile_new");
        // The commercial file is appended as a second entry; the first entry's fbasedataid reads
        // null.
        assertEquals(2, comm.size());
        assertNull(comm.get(0).get("fbasedataid"));
        assertEquals("c.pdf", comm.get(1).getDynamicObject("fbasedataid").getString("name"));
        assertEquals("t.pdf", s5.getDynamicObjectCollection("techfile_new").get(0).getDynamicObject("fbasedataid").getString("name"));
        DynamicObjectCollection lines = section.getDynamicObjectCollection("supfinaldetail");
        // Only the detail line matching supplier 5, content c1 and material 400 gets the price and
        // tax rate. Supplier 6's line and supplier 5's c2 line stay empty.
        assertEquals(9.0, lines.get(0).getBigDecimal("linclutaxprice").doubleValue());
        assertEquals(13.0, lines.get(0).getBigDecimal("ltaxrate").doubleValue());
        assertNull(lines.get(1).get("linclutaxprice"));
        assertNull(lines.get(2).get("linclutaxprice"));
        // Decision 41 in status XX is not written back, so it keeps 1.0.
        assertEquals(1.0, get("bid_decision", 41).getDynamicObjectCollection("bidsection").get(0)
                .getDynamicObjectCollection("supplierentry").get(0).getBigDecimal("finalprice").doubleValue());
    }

    @Test
    void supplierRowGetsTheTendererAsContactAndPartner() {
        // Suppliers 5, 6 and 8 have business partners and 7 has none. A transfer record hands
        // supplier 5 on project 1 to partner user 95. Tenders link suppliers to tenderers per
        // project.
        seed("{bd_supplier:[{id:5,bizpartner:{id:50}},{id:6,bizpartner:{id:60}},{id:8,bizpartner:{id:80}},{id:7}],"
                + "bos_user:[{id:9,name:'Zhang',phone:'138'},{id:10,name:'Li',phone:'139'}],"
                + "bos_bizpartneruser:[{id:91,user:{id:9},bizpartner:{id:50},isadmin:false},{id:92,user:{id:10},bizpartner:{id:60},isadmin:true},"
                + "{id:95,name:'Wang',phone:'137',isadmin:false,user:{id:12}}],"
                + "bid_project:[{id:1},{id:2}],resp_transfdata_record:[{id:96,bidproject:{id:1},supplier:{id:5},afteruser:{id:95}}],"
                + "ten_mytender:[{id:70,bidproject:{id:1},supplier:{id:5},tenderer:{id:9}},{id:71,bidproject:{id:2},supplier:{id:8},tenderer:{id:10}},"
                + "{id:72,bidproject:{id:1},supplier:{id:6},tenderer:{id:10}}],"
                + "bid_bidpublish:[{id:20,bidproject:{id:1},supplierentry:[{supplier:{id:5}},{supplier:{id:6}},{supplier:{id:8},projectpartner:{id:11}},{supplier:{id:7}}]}]}");
        DynamicObjectCollection old = get("bid_bidpublish", 20).getDynamicObjectCollection("supplierentry");
        DynamicObject project = get("bid_project", 1);
        DynamicObject[] rows = new DynamicObject[5];
        PublicAndPartnerDeal deal = new PublicAndPartnerDeal();
        // The first four publish rows are processed for project 1 under "bid".
        for (int i = 0; i < 4; i++) {
            rows[i] = new DynamicObject();
            deal.dealPartner(rows[i], project, old.get(i), "bid");
        }
        // Supplier 5's tenderer, user 9, supplies the contact name, phone and projectpartner 9.
        assertEquals("Zhang", rows[0].getLocaleString("suppliercontact").getLocaleValue());
        assertEquals("138", rows[0].getString("contactphone"));
        assertEquals(9L, rows[0].getLong("projectpartner"));
        // Supplier 6's tenderer, user 10, supplies the name, but projectpartner stays unset.
        assertEquals("Li", rows[1].getLocaleString("suppliercontact").getLocaleValue());
        assertNull(rows[1].get("projectpartner"));
        // Supplier 8 tendered only on project 2, so no contact is filled and its existing
        // projectpartner 11 is carried over.
        assertNull(rows[2].get("contactphone"));
        assertEquals(11L, rows[2].getLong("projectpartner"));
        // Supplier 7 has no partner and no tender, so the row is left empty.
        assertTrue(rows[3].getValues().isEmpty());
        rows[4] = new DynamicObject();
        // Under "rebm", the transfer record wins: contact, phone and user 12 come from partner
        // user 95.
        deal.dealPartner(rows[4], project, old.get(0), "rebm");
        assertEquals("Wang", rows[4].getLocaleString("suppliercontact").getLocaleValue());
        assertEquals("137", rows[4].getString("contactphone"));
        assertEquals(12L, rows[4].getLong("projectpartner"));
        // Reusing the same row for project 2 and supplier 8 overwrites it with tenderer 10's name
        // and projectpartner 10.
        deal.dealPartner(rows[4], get("bid_project", 2), old.get(2), "bid");
        assertEquals("Li", rows[4].getLocaleString("suppliercontact").getLocaleValue());
        assertEquals(10L, rows[4].getLong("projectpartner"));
    }
}
