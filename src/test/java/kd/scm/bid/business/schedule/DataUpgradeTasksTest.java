/*
 * Exercises one-off data upgrade tasks: each test hands a task instance and a seed of entity rows
 * to run, then reads rows back through get or QueryServiceHelper and checks the fields the task
 * wrote. Most tests seed a bid_scan_schedule row whose billno is the task's class name, built from
 * STATE, and expect it to be flagged as executed once the task finishes. One test shows that an
 * already flagged row stops a run-once task from touching data. The last test covers the scanner
 * that dispatches pending schedule rows by class and method name.
 */
package kd.scm.bid.business.schedule;

import static kd.scm.bid.business.TestData.get;
import static kd.scm.bid.business.TestData.run;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

class DataUpgradeTasksTest {

    /**
     * Format template for the single state row with id 1: %s receives the billno, which these
     * tests set to the task's simple class name, and the row starts unexecuted with zero rounds.
     */
    private static final String STATE = "bid_scan_schedule:[{id:1,billno:'%s',isexcutflag:false,excuterouds:0}]";

    @Test
    void busBackTimeIsFilledOnlyWhereEmpty() {
        // Publish 20 has no busbackbidtime and should take project 10's value. Publish 21 already
        // has one and keeps it. Publish 22 is also empty but sits in billstatus X, so it is
        // expected to be skipped.
        run(new BidOpenBusBackTimeSchedule(), "{bid_project:[{id:10,doctype:'BUSSINESS',busbackbidtime:'2026-03-01 10:00:00'}],"
                + "bid_bidpublish:[{id:20,entitytypeid:'bid_bidpublish',billstatus:'A',bidproject:{id:10}},"
                + "{id:21,entitytypeid:'bid_bidpublish',billstatus:'A',bidproject:{id:10},busbackbidtime:'2026-02-01 08:00:00'},"
                + "{id:22,entitytypeid:'bid_bidpublish',billstatus:'X',bidproject:{id:10}}]}");
        assertEquals("2026-03-01 10:00:00", get("bid_bidpublish", 20).getString("busbackbidtime"));
        assertEquals("2026-02-01 08:00:00", get("bid_bidpublish", 21).getString("busbackbidtime"));
        // Checked with assertNull rather than a string compare because the field on publish 22
        // must stay unset, not become blank.
        assertNull(get("bid_bidpublish", 22).get("busbackbidtime"));
    }

    @Test
    void announcementsGetBillNoAndPublishStatus() {
        // Announcement 1 already has billno 'x', yet the test expects it to be replaced, so the
        // billno is rewritten whether or not it was empty. Status A maps to publishstatus N with
        // billstatus kept at A; status B maps to publishstatus L and billstatus C.
        run(new BidAnnouncementUpdateSchedule(), "{bid_announcement:[{id:1,billstatus:'A',billno:'x',createtime:'2026-01-01 00:00:00'},"
                + "{id:2,billstatus:'B',createtime:'2026-01-02 00:00:00'}]}");
        DynamicObject a1 = get("bid_announcement", 1);
        DynamicObject a2 = get("bid_announcement", 2);
        // The expected billno is the creation time in epoch milliseconds as text, derived from the
        // stored date instead of written out so it matches however the seed date was parsed.
        assertEquals(String.valueOf(a1.getDate("createtime").getTime()), a1.getString("billno"));
        assertEquals("N", a1.getString("publishstatus"));
        assertEquals("A", a1.getString("billstatus"));
        assertEquals("L", a2.getString("publishstatus"));
        assertEquals("C", a2.getString("billstatus"));
    }

    @Test
    void decisionRoundsComeFromCurrentRoundOnlineBids() {
        // Online bid 30 is for list round '2' and marks S1 as the current round and S2 as not. The
        // decision holds supplier 5 under both sections, but only S1's row is expected to get
        // rounds. With backbidtype TECHANDBUSS both techrounds and bussrounds are expected to read
        // "2".
        run(new BidDecisionRoundsSchedule(), "{" + String.format(STATE, "BidDecisionRoundsSchedule") + ","
                + "ten_online_bid:[{id:30,bidproject:{id:10},tenderstatus:'TENDERED',supplier:{id:5},backbidtype:'TECHANDBUSS',listrounds:'2',rounds:1,"
                + "sectionentry:[{sectionname:'S1',currentroundflag:true},{sectionname:'S2',currentroundflag:false}]}],"
                + "bid_decision:[{id:40,entitytypeid:'bid_decision',bidproject:{id:10},bidsection:[{sectionname:'S1',supplierentry:[{supplier:{id:5}}]},"
                + "{sectionname:'S2',supplierentry:[{supplier:{id:5}}]}]}]}");
        DynamicObject d = get("bid_decision", 40);
        DynamicObject row = d.getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry").get(0);
        assertEquals("2", row.getString("techrounds"));
        assertEquals("2", row.getString("bussrounds"));
        // S2's supplier row stays unset because its section entry on the online bid is not flagged
        // as the current round.
        assertNull(d.getDynamicObjectCollection("bidsection").get(1).getDynamicObjectCollection("supplierentry").get(0).get("techrounds"));
        assertTrue(get("bid_scan_schedule", 1).getBoolean("isexcutflag"));
        // excuterouds goes from the seeded 0 to 1, so one pass is counted per run.
        assertEquals(1, get("bid_scan_schedule", 1).getInt("excuterouds"));
    }

    @Test
    void purchaseProjectNamesAreJoinedOnce() {
        // Project 10 links purchase projects 50, 51 and 50 again. The expected "Proj A,Proj B"
        // keeps first-appearance order with the repeat of 50 dropped, and it replaces 'old'.
        // Project 11 has no sections, and its blank ' ' value must stay exactly as it was.
        run(new BidPurProjectLongNameTask(), "{" + String.format(STATE, "BidPurProjectLongNameTask") + ","
                + "pur_project:[{id:50,fullname:'Proj A'},{id:51,fullname:'Proj B'}],"
                + "bid_project:[{id:10,entitytypeid:'bid_project',purprojectset:'old',bidsection:[{projectentry:[{purentryproject:{id:50}},"
                + "{purentryproject:{id:51}},{purentryproject:{id:50}}]}]},{id:11,entitytypeid:'bid_project',purprojectset:' '}]}");
        assertEquals("Proj A,Proj B", get("bid_project", 10).getString("purprojectset"));
        assertEquals(" ", get("bid_project", 11).getString("purprojectset"));
        assertTrue(get("bid_scan_schedule", 1).getBoolean("isexcutflag"));
    }

    @Test
    void doneStateRowStopsARunOnceTask() {
        // The state row is already flagged with one round, so the task must leave purprojectset at
        // 'old' and must not add a round.
        run(new BidPurProjectLongNameTask(), "{bid_scan_schedule:[{id:1,billno:'BidPurProjectLongNameTask',isexcutflag:true,excuterouds:1}],"
                + "pur_project:[{id:50,fullname:'Proj A'}],"
                + "bid_project:[{id:10,entitytypeid:'bid_project',purprojectset:'old',bidsection:[{projectentry:[{purentryproject:{id:50}}]}]}]}");
        assertEquals("old", get("bid_project", 10).getString("purprojectset"));
        assertEquals(1, get("bid_scan_schedule", 1).getInt("excuterouds"));
    }

    @Test
    void publishSupplierContactsComeFromTheTenderer() {
        // Tender 70 ties project 10 and supplier 5 to user 60, who also appears as business
        // partner user 61. Only publish 20's supplier 5 row matches on both project and supplier.
        // Supplier 6 has tender 71, but that one is for project 11. Publish 21 is for project 11
        // with supplier 5, and no tender matches that pair. Both of those rows must stay without
        // contact data.
        run(new PublicHistoryDataDeal(), "{bos_user:[{id:60,name:'Zhang',phone:'138'}],bos_bizpartneruser:[{id:61,user:{id:60},isadmin:false}],"
                                + "bid_bidpublish:[{id:20,billstatus:'A',bidproject:{id:10},bidsection:[{supplierentry:[{supplier:{id:5}},{supplier:{id:6}}]}]},"
                + "{id:21,billstatus:'A',bidproject:{id:11},bidsection:[{supplierentry:[{supplier:{id:5}}]}]}],"
                + "ten_mytender:[{id:70,bidproject:{id:10},supplier:{id:5},tenderer:{id:60}},{id:71,bidproject:{id:11},supplier:{id:6},tenderer:{id:60}}]}");
        DynamicObject rows = get("bid_bidpublish", 20).getDynamicObjectCollection("bidsection").get(0);
        DynamicObject s1 = rows.getDynamicObjectCollection("supplierentry").get(0);
        assertEquals("Zhang", s1.getLocaleString("suppliercontact").getLocaleValue());
        assertEquals("138", s1.getString("contactphone"));
        // projectpartner is expected to hold 60, the user id, not 61, the id of the partner-user
        // row.
        assertEquals(60L, s1.getLong("projectpartner"));
        assertNull(rows.getDynamicObjectCollection("supplierentry").get(1).get("contactphone"));
        assertNull(get("bid_bidpublish", 21).getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry").get(0).get("contactphone"));
    }

    @Test
    void messageTemplatesAreCopiedToDingTalkAndWeCom() {
        // App 80 with number 'bid' owns entity bid_bidopen, and scene 900 belongs to that entity.
        // Template 91 on the mcenter channel is the source. Template 92 is an existing dingding
        // copy for the same scene, and the test expects it to be deleted, not updated in place.
        run(new BidDDWXMessageTask(), "{" + String.format(STATE, "BidDDWXMessageTask") + ","
                + "bos_devportal_bizapp:[{id:80,number:'bid'}],bos_entityobject:[{id:'bid_bidopen',bizappid:'80'}],"
                + "msg_tplscene:[{id:900,entitynumber:'bid_bidopen',number:'createbidbuopen',name:'Open'}],"
                + "msg_template:[{id:91,number:'T1',name:'Tpl',msgchannel:'mcenter',msgentity:'bid_bidopen',msgtemplate:'x',msgscenevalue:[{fbasedataid:{id:900}}]},"
                + "{id:92,number:'T1dingding',msgchannel:'dingding',msgscenevalue:[{fbasedataid:{id:900}}]}]}");
        assertNull(get("msg_template", 92));
        // Three rows remain: source 91 plus one new copy per channel. This shows 92 was replaced
        // rather than kept alongside a new copy.
        assertEquals(3, QueryServiceHelper.query("msg_template", "id", null).size());
        // The copy is found by the source number T1 followed by the channel name. It carries the
        // scene's number in msgscene and the source's msgtemplate body 'x'.
        DynamicObject ding = QueryServiceHelper.queryOne("msg_template", "msgtype,msgscene,msgscenename,msgtemplate",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("number", "=", "T1dingding")});
        assertEquals("message", ding.getString("msgtype"));
        assertEquals("createbidbuopen", ding.getString("msgscene"));
        assertEquals("x", ding.getString("msgtemplate"));
        assertTrue(QueryServiceHelper.exists("msg_template", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("number", "=", "T1weixinqy")}));
        assertTrue(get("bid_scan_schedule", 1).getBoolean("isexcutflag"));
    }

    @Test
    void quoteHistoryShowsTheChangeAgainstThePreviousQuote() {
        // Supplier 5 quoted S1 twice: round 1 on Jan 1 at 100 and round 2 on Jan 5 at 90. Detail
        // 34 points at onlinebidid 99, which has no online bid, so it yields no row and only two
        // rows are expected.
        run(new BidDecipurdetailshowSchedule(), "{" + String.format(STATE, "BidDecipurdetailshowSchedule") + ","
                + "bid_decision:[{id:40,entitytypeid:'bid_decision',bidproject:{id:10}}],"
                + "ten_online_bid:[{id:30,bidproject:{id:10},supplier:{id:5},biddate:'2026-01-01 00:00:00',rounds:1,listrounds:1,sectionentry:[{sectionname:'S1',currentroundflag:true}]},"
                + "{id:31,bidproject:{id:10},supplier:{id:5},biddate:'2026-01-05 00:00:00',rounds:2,listrounds:2,sectionentry:[{sectionname:'S1',currentroundflag:true}]}],"
                + "ten_online_bid_detail:[{id:32,bidproject:{id:10},onlinebidid:30,backbidtype:'TECHANDBUSS',sectionstatus:'TENDERED',sectionname:'S1',tenderprice:100.0,pricevat:0.13,tax:13.0,notaxtenderprice:87.0},"
                + "{id:33,bidproject:{id:10},onlinebidid:31,backbidtype:'TECHANDBUSS',sectionstatus:'TENDERED',sectionname:'S1',tenderprice:90.0,pricevat:0.13,tax:13.0,notaxtenderprice:77.0},"
                + "{id:34,bidproject:{id:10},onlinebidid:99,backbidtype:'TECHANDBUSS',sectionstatus:'TENDERED',sectionname:'S1',tenderprice:80.0}]}");
        kd.bos.dataentity.entity.DynamicObjectCollection rows = QueryServiceHelper.query("bid_decipurdetailshow",
                "quotesource,inclutaxamount,decline_dec,taxrate", null, "datetimefield desc");
        assertEquals(2, rows.size());
        assertEquals("tenonline", rows.get(0).getString("quotesource"));
        // Sorted by datetimefield descending, row 0 is the later quote: (100 - 90) / 100 gives
        // 10.00% with a down arrow.
        assertEquals("10.00% ↓", rows.get(0).getString("decline_dec"));
        // pricevat 0.13 is expected to show up as taxrate 13. compareTo is used so that
        // differences in BigDecimal scale do not fail the check.
        assertEquals(0, rows.get(0).getBigDecimal("taxrate").compareTo(new java.math.BigDecimal("13")));
        // The earliest quote has nothing before it to compare against, so it shows 0.00% with no
        // arrow.
        assertEquals("0.00%", rows.get(1).getString("decline_dec"));
        assertTrue(get("bid_scan_schedule", 1).getBoolean("isexcutflag"));
    }

    @Test
    void quoteHistoryTakesRowsWithoutSupplierOrTime() {
        // S1 gets three quotes from three sources. The online bid quotes 100. A business talk in
        // billstatus B quotes 90. A clarification reply with resubmisstenders set and replystatus
        // C quotes 80. The clarification has no supplier and neither extra source has a biddate,
        // yet every source must still produce a row.
        run(new BidDecipurdetailshowSchedule(), "{" + String.format(STATE, "BidDecipurdetailshowSchedule") + ","
                + "bid_decision:[{id:40,entitytypeid:'bid_decision',bidproject:{id:10}}],"
                + "ten_online_bid:[{id:30,bidproject:{id:10},supplier:{id:5},biddate:'2026-01-01 00:00:00',sectionentry:[{sectionname:'S1',currentroundflag:true}]}],"
                + "ten_online_bid_detail:[{id:32,bidproject:{id:10},onlinebidid:30,backbidtype:'TECHANDBUSS',sectionstatus:'TENDERED',sectionname:'S1',tenderprice:100.0}],"
                + "ten_onlie_bustalk:[{id:50,billstatus:'B',bidproject:{id:10},supplier:{id:5},entry:[{sectionname:'S1',tenderprice:90.0}]}],"
                + "ten_questionclarify:[{id:60,bidproject:{id:10},resubmisstenders:true,replystatus:'C',tenderprice:80.0,bidsection:[{sectionname:'S1'}]}]}");
        assertEquals(3, QueryServiceHelper.query("bid_decipurdetailshow", "id", null).size());
        // The online quote of 100 is measured against 90 as its previous quote: (100 - 90) / 90
        // gives 11.11%, rising, so the talk row is placed before the online row.
        assertEquals("11.11% ↑", QueryServiceHelper.queryOne("bid_decipurdetailshow", "decline_dec",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("quotesource", "=", "tenonline")}).getString("decline_dec"));
        assertTrue(get("bid_scan_schedule", 1).getBoolean("isexcutflag"));
    }

    @Test
    void scanRunsEachPendingMethodAndMarksItsRow() {
        // Row 1 names a real class and method, so it should end flagged with one round. Row 2
        // names a class that does not exist: it stays unflagged, but its round count still becomes
        // 1, so a failed attempt is counted. Row 3 is already flagged and keeps one round, so it
        // is not run again.
        run(new BidScanAllAndExcuteSchedule(), "{bid_scan_schedule:[{id:1,billno:'BidAssUp',serviceclassname:'kd.scm.bid.business.schedule.BidAssUpTask',"
                + "mmethodname:'updateAssData',isexcutflag:false,excuterouds:0},"
                + "{id:2,billno:'Broken',serviceclassname:'no.such.Class',mmethodname:'run',isexcutflag:false,excuterouds:0},"
                + "{id:3,billno:'Done',serviceclassname:'no.such.Class',mmethodname:'run',isexcutflag:true,excuterouds:1}]}");
        assertTrue(get("bid_scan_schedule", 1).getBoolean("isexcutflag"));
        assertEquals(1, get("bid_scan_schedule", 1).getInt("excuterouds"));
        assertFalse(get("bid_scan_schedule", 2).getBoolean("isexcutflag"));
        assertEquals(1, get("bid_scan_schedule", 2).getInt("excuterouds"));
        assertEquals(1, get("bid_scan_schedule", 3).getInt("excuterouds"));
    }
}
