/*
 * Exercises recurring schedule tasks that end overdue bills, mark tenders missed after the
 * bid-open deadline and undo that mark, flag bidder IPs shared within a configured scope, rebuild
 * report rows per project, and migrate old tender bills into online bids. Deadlines use the PAST
 * and FUTURE constants so results do not depend on the day the tests run. Most tests seed data
 * through run. Some then change data with SaveServiceHelper and call execute(null, null) directly,
 * or pass TaskRunner.dump() back into run so a task runs a second time on the state its first run
 * left behind.
 */
package kd.scm.bid.business.schedule;

import static kd.scm.bid.business.TestData.get;
import static kd.scm.bid.business.TestData.run;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.TaskRunner;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.schedule.untender.BidUnTenderTask;

class ScheduleTasksTest {

    /**
     * Fixed instants far before and far after any run date, so "deadline passed" and "not yet due"
     * hold at any time.
     */
    private static final String PAST = "2020-01-01 10:00:00";
    private static final String FUTURE = "2099-01-01 10:00:00";

    @Test
    void overdueAnswerQuestionEndsAndItsProjectMovesToBidOpen() {
        // Question 20 is past its deadline, and its project 10 has bidopen set, so the bill ends
        // (E) and the project step becomes ",BidOpen,". Question 21 is not due yet. Question 22
        // also ends, but project 12 has bidopen false and keeps its step. Question 23 has no
        // deadline and stays Q, so project 11 is left alone.
        run(new BidAnswerQuestionStatusSchedule(), "{bid_project:[{id:10,bidopen:true,currentstep:',BidAnswerQuestion,'},"
                + "{id:11,bidopen:true,currentstep:',BidAnswerQuestion,'},{id:12,bidopen:false,currentstep:',BidAnswerQuestion,'}],"
                + "bid_answerquestion:[{id:20,entitytypeid:'bid_answerquestion',billstatus:'Q',answerquestiondeadline:'" + PAST + "',bidproject:{id:10}},"
                + "{id:21,entitytypeid:'bid_answerquestion',billstatus:'Q',answerquestiondeadline:'" + FUTURE + "',bidproject:{id:11}},"
                + "{id:22,entitytypeid:'bid_answerquestion',billstatus:'Q',answerquestiondeadline:'" + PAST + "',bidproject:{id:12}},"
                + "{id:23,entitytypeid:'bid_answerquestion',billstatus:'Q',bidproject:{id:11}}]}");
        assertEquals("E", get("bid_answerquestion", 20).getString("billstatus"));
        assertEquals("Q", get("bid_answerquestion", 21).getString("billstatus"));
        assertEquals("E", get("bid_answerquestion", 22).getString("billstatus"));
        assertEquals("Q", get("bid_answerquestion", 23).getString("billstatus"));
        assertEquals(",BidOpen,", get("bid_project", 10).getString("currentstep"));
        assertEquals(",BidAnswerQuestion,", get("bid_project", 11).getString("currentstep"));
        assertEquals(",BidAnswerQuestion,", get("bid_project", 12).getString("currentstep"));
    }

    @Test
    void unclarifiedQuestionsPastTheDeadlineBecomeOverdue() {
        // Only the UNCLARIFIED bill with a past deadline becomes NOCLARIFIED. A future deadline, a
        // bill already CLARIFIED, or a missing deadline all leave the status as it was.
        run(new QuestionclarifyBillStatueUp(), "{bid_questionclarify:[{id:1,billstatus:'UNCLARIFIED',clarifydeadline:'" + PAST + "'},"
                + "{id:2,billstatus:'UNCLARIFIED',clarifydeadline:'" + FUTURE + "'},{id:3,billstatus:'CLARIFIED',clarifydeadline:'" + PAST + "'},"
                + "{id:4,billstatus:'UNCLARIFIED'}]}");
        assertEquals("NOCLARIFIED", get("bid_questionclarify", 1).getString("billstatus"));
        assertEquals("UNCLARIFIED", get("bid_questionclarify", 2).getString("billstatus"));
        assertEquals("CLARIFIED", get("bid_questionclarify", 3).getString("billstatus"));
        assertEquals("UNCLARIFIED", get("bid_questionclarify", 4).getString("billstatus"));
    }

    @Test
    void overdueTenderIsMarkedUntenderedAndUndoneWhenTheDeadlineMoves() {
        // Project 10's bid-open deadline has passed; project 11's has not. Tender 30 has only
        // PRETENDERED sections, so its header and S1 become UNTENDERED while the UNINVITED S2 is
        // kept. Tender 32 already submitted S1, so only S2 becomes UNTENDERED and the header is
        // expected to read TENDERED. Tender 31 is on project 11 and is untouched.
        run(new BidUnTenderTask(), "{bid_project:[{id:10,bidopendeadline:'" + PAST + "'},{id:11,bidopendeadline:'" + FUTURE + "'}],"
                + "ten_mytender:[{id:30,entitytypeid:'ten_mytender',tenderstatus:'PRETENDERED',supplier:{id:5},bidproject:{id:10},backbidtype:'TECHANDBUSS',"
                + "entry:[{sectionname:'S1',sectionstatus:'PRETENDERED'},{sectionname:'S2',sectionstatus:'UNINVITED'}]},"
                + "{id:31,entitytypeid:'ten_mytender',tenderstatus:'PRETENDERED',supplier:{id:5},bidproject:{id:11},backbidtype:'TECHANDBUSS',"
                + "entry:[{sectionname:'S1',sectionstatus:'PRETENDERED'}]},{id:32,entitytypeid:'ten_mytender',tenderstatus:'PRETENDERED',supplier:{id:6},"
                + "bidproject:{id:10},backbidtype:'TECHANDBUSS',entry:[{sectionname:'S1',sectionstatus:'TENDERED'},{sectionname:'S2',sectionstatus:'PRETENDERED'}]}],"
                + "bid_bidopen:[{id:40,bidproject:{id:10},billstatus:'A',bidsection:[{sectionname:'S1',supplierentry:["
                + "{supplier:{id:5},supplier_isinvalid:false,supplier_techattach:[{fbasedataid:{id:90}}]},{supplier:{id:6},supplier_isinvalid:false}]}]}]}");
        DynamicObject m = get("ten_mytender", 30);
        assertEquals("UNTENDERED", m.getString("tenderstatus"));
        assertEquals("UNTENDERED", m.getDynamicObjectCollection("entry").get(0).getString("sectionstatus"));
        assertEquals("UNINVITED", m.getDynamicObjectCollection("entry").get(1).getString("sectionstatus"));
        assertEquals("PRETENDERED", get("ten_mytender", 31).getString("tenderstatus"));
        DynamicObject m2 = get("ten_mytender", 32);
        assertEquals("TENDERED", m2.getString("tenderstatus"));
        assertEquals("TENDERED", m2.getDynamicObjectCollection("entry").get(0).getString("sectionstatus"));
        assertEquals("UNTENDERED", m2.getDynamicObjectCollection("entry").get(1).getString("sectionstatus"));
        // On the bid open bill, supplier 5's row is marked with type "1", the flag and a reason,
        // and its tech attachments are cleared. Supplier 6 tendered S1, so its row is not marked.
        DynamicObjectCollection rows = get("bid_bidopen", 40).getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry");
        assertEquals("1", rows.get(0).getString("untendertype"));
        assertTrue(rows.get(0).getBoolean("untenderflag"));
        assertEquals("逾期未投标", rows.get(0).getString("untenderreason"));
        assertTrue(rows.get(0).getDynamicObjectCollection("supplier_techattach").isEmpty());
        assertNull(rows.get(1).get("untendertype"));

        // Moving project 10's deadline to the future and running the task again must reverse the
        // earlier marking. The tender returns to PRETENDERED and the bid open row loses its type,
        // flag and reason.
        DynamicObject p = get("bid_project", 10);
        p.set("bidopendeadline", get("bid_project", 11).getDate("bidopendeadline"));
        SaveServiceHelper.save(new DynamicObject[]{p});
        new BidUnTenderTask().execute(null, null);
        assertEquals("PRETENDERED", get("ten_mytender", 30).getString("tenderstatus"));
        DynamicObject row = get("bid_bidopen", 40).getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry").get(0);
        assertNull(row.get("untendertype"));
        assertFalse(row.getBoolean("untenderflag"));
        assertNull(row.get("untenderreason"));
    }

    private static final String IP_DATA = "bos_org_structure:[{id:1,org:{id:100}}],"
            + "bid_project:[{id:10,entitytypeid:'bid_project',billstatus:'C',org:{id:100}},{id:11,entitytypeid:'bid_project',billstatus:'C',org:{id:200}},"
            + "{id:12,entitytypeid:'bid_project',billstatus:'A',org:{id:100}}],"
            + "ten_online_bid:[{id:30,bidproject:{id:10},supplier:{id:5},ip:'1.1.1.1'},{id:31,bidproject:{id:11},supplier:{id:6},ip:'1.1.1.1'},"
            + "{id:32,bidproject:{id:12},supplier:{id:7},ip:'2.2.2.2'}]";

    @Test
    void ipMonitorFlagsSharedIpsWithinTheConfiguredScope() {
        // With scope value '1', project 10 is checked only against itself. It has a single bidder
        // on that IP, so it is "normal". Project 12, in status A, is never given an ipstatus.
        run(new BidALLCenterIPMonitSchedule(), "{" + IP_DATA + ",bos_sysparameter:[{id:2,app:'bid',name:'ip_monitor_scope',value:'1'}]}");
        assertEquals("thisbidding", get("bid_project", 10).getString("ipscope"));
        assertEquals("normal", get("bid_project", 10).getString("ipstatus"));
        assertNull(get("bid_project", 12).get("ipstatus"));

        run(new BidALLCenterIPMonitSchedule(), "{" + IP_DATA + ",bos_sysparameter:[{id:2,app:'bid',org:{id:100},name:'ip_monitor_scope',value:'2'}]}");
        assertEquals("histbidding", get("bid_project", 10).getString("ipscope"));
        assertEquals("unusual", get("bid_project", 10).getString("ipstatus"));
        assertEquals("unusual", get("bid_project", 11).getString("ipstatus"));
    }

    @Test
    void centreIpMonitorSkipsProjectsDecidedMoreThanADayAgo() {
        // Project 10's decision was audited at PAST, so the centre monitor leaves it unchecked.
        // Project 11's decision carries a FUTURE audit date, which keeps it inside the window, so
        // it is checked and found "normal".
        run(new BidCenterIPMonitSchedule(), "{" + IP_DATA + ",bid_decision:[{id:40,entitytypeid:'bid_decision',billstatus:'C',auditdate:'" + PAST
                + "',bidproject:{id:10}},{id:41,entitytypeid:'bid_decision',billstatus:'C',auditdate:'" + FUTURE + "',bidproject:{id:11}}]}");
        assertNull(get("bid_project", 10).get("ipstatus"));
        assertEquals("thisbidding", get("bid_project", 11).getString("ipscope"));
        assertEquals("normal", get("bid_project", 11).getString("ipstatus"));
    }

    @Test
    void reportRowsAreRebuiltPerProject() throws Exception {
        // The context user 7 becomes the creator of every rebuilt row, and the old report row 1
        // must be deleted. Project 10 has no decision, so its status is "fail". Created 00:00 and
        // audited 01:00 gives projecttime 3600000 ms. Setup on Jan 1 to a Jan 10 decision date
        // gives 10 days, with both end days counted.
        run(new BidReportDataTask(), "{context:{userId:7},bid_report_data:[{id:1,entitytypeid:'bid_report_data',name:'old'}],bd_supplier:[{id:5,name:'S'}],"
                + "bos_user:[{id:8}],bid_project:[{id:10,entitytypeid:'bid_project',billstatus:'A',billno:'PRJ-1',name:'N',createtime:'2026-01-01 00:00:00',"
                + "auditdate:'2026-01-01 01:00:00',setupdate:'2026-01-01 00:00:00',biddecisiondate:'2026-01-10 00:00:00',memberentity:[{isdirector:true,user:{id:8}}]},"
                + "{id:11,entitytypeid:'bid_project',billstatus:'C',name:'M',setupdate:'2026-01-01 00:00:00',biddecisiondate:'2026-01-10 00:00:00',"
                + "bidsection:[{sectionname:'S1',projectentry:[{planamount:100.0,controlamount:90.0}]}]}],"
                + "bid_biddocument_edit:[{id:20,bidproject:{id:11},billstatus:'C',createtime:'2026-01-02 00:00:00',submittime:'2026-01-02 01:00:00',auditdate:'2026-01-02 03:00:00'}],"
                + "bid_decision:[{id:30,bidproject:{id:11},billstatus:'C',auditdate:'2026-01-12 00:00:00',bidsection:[{sectionname:'S1',supplierentry:["
                + "{supplier:{id:5},isrecommended:true,finalprice:120.0},{supplier:{id:5},isrecommended:false,finalprice:99.0}]}]}]}");
        assertNull(get("bid_report_data", 1));
        DynamicObjectCollection rows = QueryServiceHelper.query("bid_report_data", "billno,creator,projectnumber,bidstatus,projecttime,"
                + "planprojectperiod,projectuser,decisionstatus,documenttime,totalbidsupplier,toltalfinalprice,toltalplanamount,realprojectperiod",
                new QFilter[]{new QFilter("bidproject", "in", new Long[]{10L, 11L})}, "billno");
        assertEquals(2, rows.size());
        DynamicObject r1 = rows.get(0);
        // billno holds the project id as text, and sorting on it puts project 10 first.
        assertEquals("10", r1.getString("billno"));
        assertEquals(7L, r1.getLong("creator"));
        assertEquals("PRJ-1", r1.getString("projectnumber"));
        assertEquals(1, r1.getInt("bidstatus"));
        assertEquals(3600000L, r1.getLong("projecttime"));
        assertEquals(10, r1.getInt("planprojectperiod"));
        // projectuser comes from the member entry flagged as director, user 8.
        assertEquals(8L, r1.getLong("projectuser"));
        assertEquals("fail", r1.getString("decisionstatus"));
        DynamicObject r2 = rows.get(1);
        // Project 11 has an audited decision, so it reads "crs". documenttime runs from the
        // document's createtime to its auditdate, 00:00 to 03:00, which is 3 hours.
        assertEquals("crs", r2.getString("decisionstatus"));
        assertEquals(3 * 3600000L, r2.getLong("documenttime"));
        // Supplier 5 appears twice but is named once. Only the recommended row's 120 counts toward
        // the final price. planamount 100 is summed, not controlamount 90.
        assertEquals("S", r2.getString("totalbidsupplier"));
        assertEquals("120.00", r2.getBigDecimal("toltalfinalprice").toPlainString());
        assertEquals(0, r2.getBigDecimal("toltalplanamount").compareTo(new java.math.BigDecimal(100)));
        // Jan 1 setup to the Jan 12 decision audit gives 12 days, again counting both end days.
        assertEquals(12, r2.getInt("realprojectperiod"));

        // Building project 11's detail again by calling ReportBidDetailCall directly must leave
        // exactly one bidsection and one descisection entry, so a rebuild does not stack entries.
        new kd.scm.bid.business.schedule.bidcall.ReportBidDetailCall("bid", java.util.Collections.singletonList(11L), 7L).call();
        DynamicObject again = get("bid_report_data", QueryServiceHelper.queryOne("bid_report_data", "id",
                new QFilter[]{new QFilter("bidproject", "=", 11L)}).getLong("id"));
        assertEquals(1, again.getDynamicObjectCollection("bidsection").size());
        assertEquals(1, again.getDynamicObjectCollection("descisection").size());
    }

    @Test
    void oldTenderBillsAreMigratedToOnlineBidsOnce() {
        // The id right after a freshly drawn one is seeded as an existing online bid with billno
        // OLD. The check that OLD survives shows the migration's generated rows never overwrite
        // it.
        long taken = ID.genLongId() + 1;
        // Tender 20 is TENDERED, and its bidding 30 is in status B with one priced S1 entry.
        // Tender 25 is PRETENDERED, and its bidding 31 is in status A. Only bidding 30 is expected
        // to migrate. Attachment 40 belongs to bidding 30 under a panel named after its entry id
        // 21.
        String seed = "{bid_scan_schedule:[{id:1,billno:'bid_TenBidingUpdate',isexcutflag:false,excuterouds:0}],"
                + "bid_project:[{id:10,entitytypeid:'bid_project',doctype:'TECHANDBUSS'}],"
                + "ten_mytender:[{id:20,bidproject:{id:10},tenderstatus:'TENDERED',modifytime:'2026-01-01 00:00:00',entry:[{id:21,sectionname:'S1',projectsection:{id:22}}]},"
                + "{id:25,bidproject:{id:10},tenderstatus:'PRETENDERED',backbidway:'x',entry:[{id:26,sectionname:'S1',projectsection:{id:22}}]}],"
                + "ten_bidding:[{id:30,bidproject:{id:10},billstatus:'B',supplier:{id:5},mytender:{id:20},billno:'TB-1',modifytime:'2026-01-02 00:00:00',"
                + "entry:[{id:32,sectionname:'S1',tenderprice:100.0,tenderstate:'ok',supplierdetail:[{id:33,qty:2.0}]}]},"
                + "{id:31,bidproject:{id:10},billstatus:'A',supplier:{id:6},mytender:{id:25},billno:'TB-2'}],"
                + "ten_online_bid:[{id:" + taken + ",billno:'OLD'}],"
                + "bos_attachment:[{id:40,finterid:'30',fattachmentpanel:'attatech21',fattachmentname:'t.pdf'}]}";
        run(new BidTenDataBidingTask(), seed);
        // The second run starts from the data the first run left. Only one new online bid and one
        // detail must exist afterwards, yet the state row counts two rounds.
        run(new BidTenDataBidingTask(), TaskRunner.dump());
        assertEquals("OLD", get("ten_online_bid", taken).getString("billno"));
        DynamicObjectCollection bids = QueryServiceHelper.query("ten_online_bid", "id", new QFilter[]{new QFilter("billno", "!=", "OLD")});
        assertEquals(1, bids.size());
        DynamicObject bid = get("ten_online_bid", bids.get(0).getLong("id"));
        assertEquals("1", bid.getString("ishistory"));
        assertEquals("B", bid.getString("billstatus"));
        assertEquals("TENDERED", bid.getString("tenderstatus"));
        assertEquals("TB-1", bid.getString("billno"));
        // The bid's biddate comes from the tender's modifytime, Jan 1, while tender 20 receives
        // biddingdate from the bidding's modifytime, Jan 2.
        assertEquals("2026-01-01 00:00:00", bid.getString("biddate"));
        assertEquals("TECHANDBUSS", bid.getString("backbidtype"));
        assertEquals("S1", bid.getString("sectionnamelist"));
        // projectsectionid stores the id of the tender entry's projectsection, 22, as text.
        assertEquals("22", bid.getDynamicObjectCollection("sectionentry").get(0).getString("projectsectionid"));
        DynamicObjectCollection details = QueryServiceHelper.query("ten_online_bid_detail", "id,onlinebidid,sectionstatus,illustration,mytenderid", null);
        assertEquals(1, details.size());
        DynamicObject detail = get("ten_online_bid_detail", details.get(0).getLong("id"));
        assertEquals(bid.getLong("id"), detail.getLong("onlinebidid"));
        assertEquals("TENDERED", detail.getString("sectionstatus"));
        assertEquals("ok", detail.getString("illustration"));
        assertEquals(20L, detail.getLong("mytenderid"));
        assertEquals(1, detail.getDynamicObjectCollection("supplierdetail").size());
        // The attachment copy is tied to the new detail's id, moved to the techattachment panel,
        // and keeps its file name.
        DynamicObject copy = QueryServiceHelper.queryOne("bos_attachment", "fbilltype,fattachmentpanel,fattachmentname",
                new QFilter[]{new QFilter("finterid", "=", detail.getLong("id"))});
        assertEquals("techattachment", copy.getString("fattachmentpanel"));
        assertEquals("t.pdf", copy.getString("fattachmentname"));
        // Tender 20, on a TECHANDBUSS project, gets backbidway totaltechnical. Tender 25's bidding
        // did not migrate, so its 'x' stays.
        assertEquals("totaltechnical", get("ten_mytender", 20).getString("backbidway"));
        assertEquals("2026-01-02 00:00:00", get("ten_mytender", 20).getString("biddingdate"));
        assertEquals("x", get("ten_mytender", 25).getString("backbidway"));
        assertTrue(get("bid_scan_schedule", 1).getBoolean("isexcutflag"));
        assertEquals(2, get("bid_scan_schedule", 1).getInt("excuterouds"));
    }
}
