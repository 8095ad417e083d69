/*
 * Checks the bid payment, hand-over, cockpit and tender services against records in the test
 * store. Each test first seeds records from a compact object-notation string through
 * TestData.seed. It then calls one or more service implementations and reads the results back with
 * TestData.get, BusinessDataServiceHelper.load or the services' own getters. Payment tests drive
 * createPayByBidPublish, then follow pay rows through their paylistid links to bid_pay_list
 * records and on to bid_bidopen rows, so pays must exist before their lists are updated. Many
 * calls are repeated to show they add nothing, and ids and statuses are mostly compared as strings
 * such as "51".
 */
package kd.scm.bid.business.bill;

import static kd.scm.bid.business.TestData.get;
import static kd.scm.bid.business.TestData.seed;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.bill.serviceImpl.BidPayFileServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidPayServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidProjectProcessServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidSupplierFileServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidTransferServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.MyTenderServiceImpl;

class PayProcessTransferTest {

    /**
     * JUnit 5 creates a new test class instance for each test method by default, so this service
     * object is not shared between tests; all the state the tests depend on lives in the seeded
     * store.
     */
    private final IBidPayService pays = new BidPayServiceImpl();

    /**
     * Loads only the id of every record of the form whose field equals the value; tests use the
     * array length as a count and, in one place, the array order.
     */
    private static DynamicObject[] find(String form, String field, Object value) {
        return BusinessDataServiceHelper.load(form, "id", new QFilter[]{new QFilter(field, "=", value)});
    }

    /**
     * Reads one field from each supplierentry row of a section in row order, so list equality
     * checks both the values and the order in which the service wrote the rows.
     */
    private static List<String> rows(DynamicObject section, String field) {
        List<String> out = new ArrayList<>();
        section.getDynamicObjectCollection("supplierentry").forEach(r -> out.add(r.getString(field)));
        return out;
    }

    /**
     * The first %d is the publish id, the second the project id and %s the S1 supplier rows; every
     * publish built from this template also carries an S2 section with supplier 52 and an own
     * deposit of 200.0.
     */
    private static final String PUBLISH = "{id:%d,bidproject:{id:%d},bidsection:[{sectionname:'S1',supplierentry:[%s]},"
            + "{sectionname:'S2',supplierentry:[{supplier:{id:52},suppliersecdeposit:200.0}]}]}";

    /**
     * Project 10 has a tender fee of 100, deposits on, section deposits of 500 for S1 and 0 for
     * S2, and two members; publish 20 lists 51 and 52 in S1 plus 52 again in S2, and publish 21
     * lists 51 and 54.
     */
    @Test
    void publishBillsTheTenderFeeOncePerSupplierAndTheDepositPerSection() {
        seed("{context:{userId:42},bid_project:[{id:10,tenderfee:100,chargingstage:'stage',isdeposit:true,currency:{id:3},"
                + "memberentity:[{user:{id:7},respbusiness:',01,'},{user:{id:8},respbusiness:',03,'}],"
                + "bidsection:[{sectionname:'S1',secdeposit:500},{sectionname:'S2',secdeposit:0}]}],"
                + "bid_bidpublish:[" + String.format(PUBLISH, 20, 10, "{supplier:{id:51}},{supplier:{id:52}}") + ","
                + String.format(PUBLISH, 21, 10, "{supplier:{id:51}},{supplier:{id:54}}") + "]}");
        // The same publish is processed twice; every later count only holds if the second call
        // adds no pays, rows or lists.
        pays.createPayByBidPublish(get("bid_bidpublish", 20), false, "bid");
        pays.createPayByBidPublish(get("bid_bidpublish", 20), false, "bid");
        // Type "0" is the fee pay and type "1" the deposit pay, as the amounts asserted below
        // show.
        DynamicObject fee = pays.getPayByBidProjectIdAndType(10L, "0");
        // The creator comes from the seeded context user 42, and the responsible business comes
        // from member 7, whose respbusiness is ',01,', rather than member 8 with ',03,'.
        assertEquals(42L, fee.getLong("creator"));
        assertEquals("7", fee.getString("respbusiness"));
        assertEquals("bid_pay", fee.getString("entitytypeid"));
        // The fee is billed in one section although the publish has two; supplier 52, present in
        // both S1 and S2, appears once.
        assertEquals(1, fee.getDynamicObjectCollection("bidsection").size());
        DynamicObject feeRows = fee.getDynamicObjectCollection("bidsection").get(0);
        assertEquals(Arrays.asList("51", "52"), rows(feeRows, "supplier"));
        assertEquals(Arrays.asList("1", "2"), rows(feeRows, "seq"));
        // Each row's paylistid points to its own bid_pay_list record; row 1 is supplier 52, and
        // its list carries the fee amount 100 taken from the project's tenderfee.
        DynamicObject list = pays.getPayListById(feeRows.getDynamicObjectCollection("supplierentry").get(1).getLong("paylistid"));
        assertEquals("52", list.getString("supplier"));
        assertEquals(100, list.getBigDecimal("suresum").intValue());
        DynamicObject deposit = pays.getPayByBidProjectIdAndType(10L, "1");
        // Only one deposit section is produced, and S2's section deposit in the project is 0.
        assertEquals(1, deposit.getDynamicObjectCollection("bidsection").size());
        assertEquals(Arrays.asList("51", "52"), rows(deposit.getDynamicObjectCollection("bidsection").get(0), "supplier"));

        // A second publish for the same project extends the existing pays instead of creating new
        // ones: 51 is already billed, so only 54 is appended after 52.
        pays.createPayByBidPublish(get("bid_bidpublish", 21), false, "bid");
        assertEquals(Arrays.asList("51", "52", "54"), rows(pays.getPayByBidProjectIdAndType(10L, "0").getDynamicObjectCollection("bidsection").get(0), "supplier"));
        DynamicObject s1 = pays.getPayByBidProjectIdAndType(10L, "1").getDynamicObjectCollection("bidsection").get(0);
        assertEquals(Arrays.asList("51", "52", "54"), rows(s1, "supplier"));
        // Every deposit row takes S1's project amount of 500, whatever the supplier.
        assertEquals(Arrays.asList("500", "500", "500"), rows(s1, "suresum"));
        // Three deposit lists exist, one each for 51, 52 and 54; the check on the third one relies
        // on load order following creation order.
        DynamicObject[] lists = find("bid_pay_list", "type", "1");
        assertEquals(3, lists.length);
        assertEquals("S1", lists[2].getString("sectionname"));
        // There are three fee lists for the same three suppliers, but only two pays overall: the
        // fee pay and the deposit pay.
        assertEquals(3, find("bid_pay_list", "type", "0").length);
        assertEquals(2, find("bid_pay", "bidproject.id", 10L).length);
    }

    /**
     * Project 11 charges no tender fee and takes deposits from each invitee (issupplierget) with
     * several sections enabled; in publish 22, 51 gives 300.0 in S1, 53 gives no amount, and S2
     * has 52 with 200.0.
     */
    @Test
    void inviteeDepositsMakeOneSectionEachWithTheInviteesOwnAmount() {
        seed("{context:{userId:42},bid_project:[{id:11,tenderfee:0,chargingstage:'stage',issupplierget:true,enablemultisection:true}],"
                + "bid_bidpublish:[" + String.format(PUBLISH, 22, 11, "{supplier:{id:51},suppliersecdeposit:300.0},{supplier:{id:53}}") + "]}");
        // The second argument is true here, unlike in the project-deposit tests; the call again
        // runs twice to show that it adds nothing.
        pays.createPayByBidPublish(get("bid_bidpublish", 22), true, "bid");
        pays.createPayByBidPublish(get("bid_bidpublish", 22), true, "bid");
        // With a tender fee of 0, no fee pay is created at all.
        assertNull(pays.getPayByBidProjectIdAndType(11L, "0"));
        DynamicObjectCollection sections = pays.getPayByBidProjectIdAndType(11L, "1").getDynamicObjectCollection("bidsection");
        // Section order is not part of the expectation, so the sections are sorted by name before
        // the comparison.
        sections.sort((a, b) -> a.getString("sectionname").compareTo(b.getString("sectionname")));
        assertEquals(Arrays.asList("S1", "S2"), Arrays.asList(sections.get(0).getString("sectionname"), sections.get(1).getString("sectionname")));
        assertNotEquals(sections.get(0).getInt("seq"), sections.get(1).getInt("seq"));
        // Supplier 53 gave no deposit amount, so S1 holds only 51; each section still gets its own
        // seq.
        assertEquals(Arrays.asList("51"), rows(sections.get(0), "supplier"));
        // The amount is the invitee's own 200.0 and keeps its scale when read as a string, unlike
        // the project amount "500" in the first test.
        assertEquals(Arrays.asList("200.0"), rows(sections.get(1), "suresum"));
        DynamicObject list = pays.getPayListById(sections.get(1).getDynamicObjectCollection("supplierentry").get(0).getLong("paylistid"));
        assertEquals("S2", list.getString("sectionname"));
        // A list created on this path is marked open and records its section name; two deposit
        // lists exist, for 51 and 52.
        assertTrue(list.getBoolean("isopen"));
        assertEquals(2, find("bid_pay_list", "type", "1").length);
    }

    /**
     * Builds a publish for any project from the given section text, for tests whose sections
     * differ from the PUBLISH template.
     */
    private static String pub(long id, long project, String sections) {
        return "{id:" + id + ",bidproject:{id:" + project + "},bidsection:[" + sections + "]}";
    }

    /**
     * Project 13 sets deposits of 500, 300 and 200 for S1, S2 and S3; publish 25 has S1 {51} and
     * S2 {52}, and publish 26 has S1 {51, 53} and S3 {54} but no S2.
     */
    @Test
    void republishedSectionsGetDepositRowsAndDroppedSectionsStay() {
        seed("{context:{userId:42},bid_project:[{id:13,tenderfee:0,chargingstage:'stage',isdeposit:true,bidsection:[{sectionname:'S1',secdeposit:500},"
                + "{sectionname:'S2',secdeposit:300},{sectionname:'S3',secdeposit:200}]}],bid_bidpublish:["
                + pub(25, 13, "{sectionname:'S1',supplierentry:[{supplier:{id:51}}]},{sectionname:'S2',supplierentry:[{supplier:{id:52}}]}") + ","
                + pub(26, 13, "{sectionname:'S1',supplierentry:[{supplier:{id:51}},{supplier:{id:53}}]},{sectionname:'S3',supplierentry:[{supplier:{id:54}}]}") + "]}");
        pays.createPayByBidPublish(get("bid_bidpublish", 25), false, "bid");
        pays.createPayByBidPublish(get("bid_bidpublish", 26), false, "bid");
        DynamicObjectCollection sections = pays.getPayByBidProjectIdAndType(13L, "1").getDynamicObjectCollection("bidsection");
        // S2 is not removed when the later publish leaves it out, and S3 is appended after the
        // existing sections.
        assertEquals(3, sections.size());
        assertEquals(Arrays.asList("51", "53"), rows(sections.get(0), "supplier"));
        assertEquals(Arrays.asList("52"), rows(sections.get(1), "supplier"));
        assertEquals("S3", sections.get(2).getString("sectionname"));
        assertEquals(Arrays.asList("54"), rows(sections.get(2), "supplier"));
        // S3's row takes S3's own project amount of 200; four deposit lists exist, one each for
        // 51, 52, 53 and 54, with 51 not doubled.
        assertEquals(Arrays.asList("200"), rows(sections.get(2), "suresum"));
        assertEquals(4, find("bid_pay_list", "type", "1").length);
    }

    /**
     * Project 14 uses invitee deposits over several sections and gets publishes 27 then 28;
     * project 15 uses invitee deposits in a single section and gets 29 then 30; open 45 of project
     * 15 is in status D and lists 53 in S1.
     */
    @Test
    void republishedInviteeDepositsAddNewSectionsAndSingleSectionPaymentsReachTheOpen() {
        seed("{context:{userId:42},bid_project:[{id:14,tenderfee:0,chargingstage:'stage',issupplierget:true,enablemultisection:true},"
                + "{id:15,entitytypeid:'bid_project',tenderfee:0,chargingstage:'stage',issupplierget:true}],bid_bidpublish:["
                + pub(27, 14, "{sectionname:'S1',supplierentry:[{supplier:{id:51},suppliersecdeposit:300.0}]},"
                + "{sectionname:'S2',supplierentry:[{supplier:{id:52},suppliersecdeposit:200.0}]}") + ","
                + pub(28, 14, "{sectionname:'S1',supplierentry:[{supplier:{id:51},suppliersecdeposit:300.0},{supplier:{id:53},suppliersecdeposit:300.0}]},"
                + "{sectionname:'S2',supplierentry:[{supplier:{id:52}}]},{sectionname:'S3',supplierentry:[{supplier:{id:54},suppliersecdeposit:100.0}]}") + ","
                + pub(29, 15, "{sectionname:'S1',supplierentry:[{supplier:{id:51},suppliersecdeposit:300.0}]}") + ","
                + pub(30, 15, "{sectionname:'S1',supplierentry:[{supplier:{id:51},suppliersecdeposit:300.0},{supplier:{id:53},suppliersecdeposit:300.0}]}") + "],"
                + "bid_bidopen:[{id:45,bidproject:{id:15},billstatus:'D',bidsection:[{sectionname:'S1',supplierentry:[{supplier:{id:53}}]}]}]}");
        // Publishes are processed in id order, so 28 and 30 act as republications of 27 and 29.
        for (long id = 27; id <= 30; id++) {
            pays.createPayByBidPublish(get("bid_bidpublish", id), true, "bid");
        }
        DynamicObjectCollection sections = pays.getPayByBidProjectIdAndType(14L, "1").getDynamicObjectCollection("bidsection");
        sections.sort((a, b) -> a.getString("sectionname").compareTo(b.getString("sectionname")));
        assertEquals(3, sections.size());
        // Publish 28 adds 53 with 300.0 to S1, leaves S2 as it was (its 52 has no amount in 28)
        // and adds S3, whose only row uses 54's own 100.0.
        assertEquals(Arrays.asList("51", "53"), rows(sections.get(0), "supplier"));
        assertEquals("S3", sections.get(2).getString("sectionname"));
        assertEquals(Arrays.asList("100.0"), rows(sections.get(2), "suresum"));
        // Project 15 has one section, so both suppliers from publishes 29 and 30 end up as rows of
        // that section, 51 before 53.
        DynamicObjectCollection single = pays.getPayByBidProjectIdAndType(15L, "1").getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry");
        assertEquals(Arrays.asList("51", "53"), Arrays.asList(single.get(0).getString("supplier"), single.get(1).getString("supplier")));
        // Setting status "2" on the list of 53, which was added by the republication, marks 53's
        // row in open 45 as "PAID".
        pays.updatePayListStatus(single.get(1).getLong("paylistid"), "2");
        assertEquals("PAID", get("bid_bidopen", 45).getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry").get(0).getString("supplier_deposittype"));
    }

    /**
     * Project 12 lives in rebm_project with a tender fee of 100 and a flat deposit of 300 instead
     * of per-section deposits; publish 23 uses the template with 51 in S1 and 52 in S2, and rebm
     * open 40 lists 51.
     */
    @Test
    void rebmFlatDepositIsBilledOnceAndItsPaymentReachesTheOpen() {
        seed("{context:{userId:42},rebm_project:[{id:12,entitytypeid:'rebm_project',tenderfee:100,chargingstage:'stage',deposit:300}],"
                + "bid_bidpublish:[" + String.format(PUBLISH, 23, 12, "{supplier:{id:51}}") + "],"
                + "rebm_bidopen:[{id:40,bidproject:{id:12},billstatus:'D',bidsection:[{sectionname:'S1',supplierentry:[{supplier:{id:51}}]}]}]}");
        pays.createPayByBidPublish(get("bid_bidpublish", 23), false, "rebm");
        pays.createPayByBidPublish(get("bid_bidpublish", 23), false, "rebm");
        // Two runs still give only two pays, the fee and the deposit, and the deposit pay gets the
        // rebm_pay entity type when the app argument is "rebm".
        assertEquals(2, find("bid_pay", "bidproject.id", 12L).length);
        DynamicObject deposit = pays.getPayByBidProjectIdAndType(12L, "1");
        assertEquals("rebm_pay", deposit.getString("entitytypeid"));
        DynamicObjectCollection rows = deposit.getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry");
        // With a flat deposit, both suppliers sit as two rows in one section, even though the
        // publish splits them over S1 and S2.
        assertEquals(2, rows.size());
        pays.updatePayListStatus(rows.get(0).getLong("paylistid"), "2");
        // Status keys are the list's section name, a dash and the supplier id; the flat deposit
        // lists carry no section name, so 51's key is "-51".
        assertEquals("2", pays.getPayListStatusByBidProjectId(12L).get("-51"));
        DynamicObject open = get("bid_bidopen", 40).getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry").get(0);
        // Paying 51's deposit list shows up as "PAID" on 51's row in open 40.
        assertEquals("PAID", open.getString("supplier_deposittype"));
    }

    /**
     * Shared pay lists: 31 and 32 are deposit lists of project 10 (31 in S1, status "2" and 500
     * paid; 32 with no section, status "0"), 33 is a fee list of project 10, and 34 is a deposit
     * list of project 11.
     */
    private static final String LISTS = "bid_pay_list:[{id:31,bidproject:{id:10},type:1,sectionname:'S1',supplier:{id:51},status:'2',realsum:500,entitytypeid:'bid_pay_list'},"
            + "{id:32,bidproject:{id:10},type:1,supplier:{id:52},status:'0',realsum:0,entitytypeid:'bid_pay_list'},"
            + "{id:33,bidproject:{id:10},type:0,sectionname:'S1',supplier:{id:53},status:'2',realsum:100,entitytypeid:'bid_pay_list'},"
            + "{id:34,bidproject:{id:11},type:1,sectionname:'S1',supplier:{id:54},status:'2',realsum:900,entitytypeid:'bid_pay_list'}]";

    /**
     * Pay 22 matches project 10 and type 1 but is still not returned by the project-and-type
     * lookup, while getPayById finds it; pay 20 of project 11 is not picked up for project 10.
     */
    @Test
    void readsOnlyTheOpenPayOfTheTypeAndTheProjectsDepositLists() {
        seed("{bid_pay:[{id:20,bidproject:{id:11},type:0,entitytypeid:'bid_pay'},"
                + "{id:21,bidproject:{id:10},type:0,entitytypeid:'bid_pay'},"
                + "{id:22,bidproject:{id:10},type:1,billno:'PAY-9',entitytypeid:'bid_pay'}]," + LISTS + "}");
        assertEquals(21L, pays.getPayByBidProjectIdAndType(10L, "0").getLong("id"));
        assertNull(pays.getPayByBidProjectIdAndType(10L, "1"));
        assertEquals("PAY-9", pays.getPayById(22L).getString("billno"));
        assertEquals(52L, pays.getPayListById(32L).getLong("supplier"));
        // Only deposit lists count: fee list 33 is left out, so the map holds the two entries
        // "S1-51" and "-52", and project 11 has one entry.
        Map<String, String> status = pays.getPayListStatusByBidProjectId(10L);
        assertEquals(2, status.size());
        assertEquals("2", status.get("S1-51"));
        assertEquals("0", status.get("-52"));
        // Real sums use the same keys, giving 500 for 51 and 0 for 52.
        Map<String, BigDecimal> paid = pays.getPayListRealsumByBidProjectId(10L);
        assertEquals(500, paid.get("S1-51").intValue());
        assertEquals(0, paid.get("-52").intValue());
        assertEquals(1, pays.getPayListStatusByBidProjectId(11L).size());
        assertEquals("bid_pay", pays.getFormId());
    }

    /**
     * Project 10 opens in two parts (TECHBUSINESS) with deposits on; open 40 is the business part,
     * and open 41 is the technical part listing 51 and 52 in S1 and 52 in S2; pay 30 has rows for
     * lists 31 and 32.
     */
    @Test
    void statusAndRejectionReachTheListThePayRowAndTheTechnicalOpen() {
        seed("{bos_user:[{id:7,name:'U'}],bid_project:[{id:10,entitytypeid:'bid_project',bidopentype:'TECHBUSINESS',isdeposit:true}]," + LISTS + ","
                + "bid_pay:[{id:30,bidproject:{id:10},type:1,entitytypeid:'bid_pay',bidsection:[{sectionname:'S1',supplierentry:["
                + "{supplier:{id:51},paylistid:31,status:2},{supplier:{id:52},paylistid:32,status:0}]}]}],"
                + "bid_bidopen:[{id:40,bidproject:{id:10},opentype:'BUSSINESS',billstatus:'D',bidsection:[{sectionname:'S1',supplierentry:[{supplier:{id:51}}]}]},"
                + "{id:41,bidproject:{id:10},opentype:'TECHNICAL',billstatus:'D',bidsection:[{sectionname:'S1',supplierentry:[{supplier:{id:51}},{supplier:{id:52}}]},"
                + "{sectionname:'S2',supplierentry:[{supplier:{id:52}}]}]}]}");
        // List 32 goes to "1" and list 31 to "2"; both the list record and the matching pay row,
        // found through paylistid, take the new status.
        pays.updatePayListStatus(32L, "1");
        pays.updatePayListStatus(31L, "2");
        assertEquals("1", get("bid_pay_list", 32).getString("status"));
        DynamicObjectCollection payRows = get("bid_pay", 30).getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry");
        assertEquals(Arrays.asList("2", "1"), Arrays.asList(payRows.get(0).getString("status"), payRows.get(1).getString("status")));
        DynamicObjectCollection open = get("bid_bidopen", 41).getDynamicObjectCollection("bidsection");
        // The status "2" reaches the technical open: 51's S1 row gets "PAID", and its deposit is
        // the 500 real sum of list 31.
        DynamicObject s1v51 = open.get(0).getDynamicObjectCollection("supplierentry").get(0);
        assertEquals("PAID", s1v51.getString("supplier_deposittype"));
        assertEquals(500, s1v51.getBigDecimal("supplier_deposit").intValue());
        // 52's rows stay empty in both sections, since list 32 is at "1" and has no section name;
        // the business open 40 is not touched at all.
        assertNull(open.get(0).getDynamicObjectCollection("supplierentry").get(1).get("supplier_deposittype"));
        assertNull(open.get(1).getDynamicObjectCollection("supplierentry").get(0).get("supplier_deposittype"));
        assertNull(get("bid_bidopen", 40).getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry").get(0).get("supplier_deposittype"));

        // A fixed timestamp makes the date prefix of the stored reason predictable.
        Date day = java.sql.Timestamp.valueOf("2024-03-01 15:00:00");
        // Two rejections of list 31 by user 7; each sets status "4" and replaces the reason with
        // the date part of the given day followed by the newest text.
        pays.updatePayListReason(Arrays.asList(31L), "bad slip", get("bos_user", 7), day);
        pays.updatePayListReason(Arrays.asList(31L), "again", get("bos_user", 7), day);
        DynamicObject list = get("bid_pay_list", 31);
        assertEquals("4", list.getString("status"));
        assertEquals("2024-03-01 again", list.getString("reason"));
        // Each call adds a payback entry; after two calls, the second entry has seq 1 and the
        // latest reason, while the first entry has seq 2.
        DynamicObjectCollection back = list.getDynamicObjectCollection("payback");
        assertEquals(Arrays.asList("2", "1"), Arrays.asList(back.get(0).getString("seq"), back.get(1).getString("seq")));
        assertEquals("again", back.get(1).getString("freason"));
        // The rejection also reaches pay 30's row for list 31, setting status "4" and recording
        // the rejecting user.
        DynamicObject row = get("bid_pay", 30).getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry").get(0);
        assertEquals("4", row.getString("status"));
        assertEquals(7L, row.getLong("backuser"));
        s1v51 = get("bid_bidopen", 41).getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry").get(0);
        // The technical open row of 51 returns to "UNPAY", and its deposit amount is cleared.
        assertEquals("UNPAY", s1v51.getString("supplier_deposittype"));
        assertNull(s1v51.get("supplier_deposit"));
    }

    /**
     * Pays 20 and 21 belong to project 10 and reference lists 33, 31 and 32 through their rows;
     * pay 22 and list 34 belong to project 11.
     */
    @Test
    void respBusinessGoesOnBothPaysAndTheirListsOnly() {
        seed("{bid_pay:[{id:20,bidproject:{id:10},type:0,entitytypeid:'bid_pay',bidsection:[{supplierentry:[{paylistid:33}]}]},"
                + "{id:21,bidproject:{id:10},type:1,entitytypeid:'bid_pay',bidsection:[{supplierentry:[{paylistid:31},{paylistid:32}]}]},"
                + "{id:22,bidproject:{id:11},type:1,respbusiness:'5',bidsection:[{supplierentry:[{paylistid:34}]}]}]," + LISTS + "}");
        // The value is written as given to every pay of project 10 and to every list those pays
        // reference; the call for project 12, which has no pays, changes nothing.
        pays.updateAllPayRespbusiness(10L, "7,8");
        pays.updateAllPayRespbusiness(12L, "9");
        for (long id : new long[]{20, 21}) {
            assertEquals("7,8", get("bid_pay", id).getString("respbusiness"));
        }
        for (long id : new long[]{31, 32, 33}) {
            assertEquals("7,8", get("bid_pay_list", id).getString("respbusiness"));
        }
        // Records of other projects keep their values: pay 22 still has "5", and list 34 still has
        // none.
        assertEquals("5", get("bid_pay", 22).getString("respbusiness"));
        assertNull(get("bid_pay_list", 34).get("respbusiness"));
    }

    /**
     * Pay file records are looked up by paylistid with a field list chosen by the caller; supplier
     * file records are looked up by supplier id, section id and file type.
     */
    @Test
    void fileRecordsAreFoundByListOrBySupplierSectionAndType() {
        seed("{bid_pay_file:[{id:3,paylistid:10,type:'T'},{id:4,paylistid:11,type:'B'}],"
                + "bid_supplier_file:[{id:5,supplierid:5,sectionid:11,type:'techFile'},{id:6,supplierid:5,sectionid:11,type:'comFile'},"
                + "{id:7,supplierid:6,sectionid:11,type:'comFile'},{id:8,supplierid:5,sectionid:12,type:'comFile'}]}");
        IBidPayFileService payFiles = new BidPayFileServiceImpl();
        DynamicObject file = payFiles.getOneFileRecordByPaylistid(11L, "id,type");
        assertEquals(4L, file.getLong("id"));
        assertEquals("B", file.getString("type"));
        // An unknown paylistid gives null.
        assertNull(payFiles.getOneFileRecordByPaylistid(12L, "id"));
        IBidSupplierFileService supplierFiles = new BidSupplierFileServiceImpl();
        // Of supplier 5's records in section 11, only record 6 has type comFile; the section id
        // separates 6 from 8, and supplier 6 has no record in section 12.
        assertEquals(6L, supplierFiles.getOneFileRecordByIds(5L, 11L, "comFile", "id").getLong("id"));
        assertEquals(8L, supplierFiles.getOneFileRecordByIds(5L, 12L, "comFile", "id").getLong("id"));
        assertNull(supplierFiles.getOneFileRecordByIds(6L, 12L, "comFile", "id"));
    }

    /**
     * Returns a quoted timestamp literal at the given hour and minute of one fixed day, so the
     * intervals between values are exact.
     */
    private static String at(String hhmm) {
        return "'2024-01-02 " + hhmm + ":00'";
    }

    /**
     * Sets the create, submit and audit times of one seeded bill.
     */
    private static String times(String create, String submit, String audit) {
        return "createtime:" + at(create) + ",submittime:" + at(submit) + ",auditdate:" + at(audit);
    }

    /**
     * Project 10 enables the project, invitation and open steps but not the decision; invitations
     * 20 and 21 and opens 30 and 31 belong to it, while invitation 22 and open 32 belong to
     * project 11.
     */
    @Test
    void cockpitShowsEnabledStepsWithTheirIntervals() {
        seed("{bid_project:[{id:10,bidproject:true,supplierinvitation:true,bidopen:true,biddecision:false,billstatus:'C',"
                + "setupdate:'2024-01-01 00:00:00'," + times("08:00", "09:00", "11:00") + ",modifytime:" + at("11:05") + ","
                + "doctype:'MULTI',bidopentype:'TECHBUSINESS',techopenbidtime:'2024-02-01 09:00:00'}],"
                + "bid_supplierinvitation:[{id:20,bidproject:{id:10},billstatus:'C'," + times("08:00", "08:30", "09:00") + "},"
                + "{id:21,bidproject:{id:10},billstatus:'XX'," + times("07:00", "07:10", "07:20") + "},"
                + "{id:22,bidproject:{id:11},billstatus:'XX'," + times("01:00", "05:00", "06:00") + "}],"
                + "bid_bidopen:[{id:30,bidproject:{id:10},opentype:'TECHNICAL',billstatus:'O'," + times("08:00", "09:00", "10:00")
                + ",realbidopendate:" + at("10:30") + "},{id:31,bidproject:{id:10},opentype:'BUSSINESS',billstatus:'O',"
                + times("08:00", "12:00", "13:00") + ",realbidopendate:" + at("13:30") + "},"
                + "{id:32,bidproject:{id:11},opentype:'BUSSINESS',billstatus:'O'," + times("00:00", "23:00", "23:30") + "}]}");
        Map<String, Map<String, Object>> data = new BidProjectProcessServiceImpl().getProjectProcessData("10");
        // Only enabled steps appear, under the keys zblx, gfrw and kb.
        assertEquals(new HashSet<>(Arrays.asList("zblx", "gfrw", "kb")), data.keySet());
        Map<String, Object> zblx = data.get("zblx");
        assertEquals("C", zblx.get("billStatus"));
        assertEquals(get("bid_project", 10).getDate("auditdate"), zblx.get("realTime"));
        // Project intervals: submit minus create is 09:00 − 08:00 = 1 h, audit minus submit is
        // 11:00 − 09:00 = 2 h, and audit minus create is 3 h, each formatted as HH:mm:ss.
        assertEquals(Arrays.asList("01:00:00", "02:00:00", "03:00:00"), Arrays.asList(zblx.get("bzTime"), zblx.get("spTime"), zblx.get("jdTime")));
        Map<String, Object> gfrw = data.get("gfrw");
        assertEquals("C", gfrw.get("billStatus"));
        // The invitation intervals equal the sums over bills 20 and 21, including 21 in status XX:
        // 30+10 min, 30+10 min and 60+20 min.
        assertEquals(Arrays.asList("00:40:00", "00:40:00", "01:20:00"), Arrays.asList(gfrw.get("bzTime"), gfrw.get("spTime"), gfrw.get("jdTime")));
        Map<String, Object> kb = data.get("kb");
        assertEquals("O", kb.get("billStatus"));
        // For the open step, the real time is open 31's real opening time and the plan time is the
        // project's technical open time; open 30 has the earlier real time.
        assertEquals(get("bid_bidopen", 31).getDate("realbidopendate"), kb.get("realTime"));
        assertEquals(get("bid_project", 10).getDate("techopenbidtime"), kb.get("planTime"));
        // The expected open values come from opens 30 and 31; 05:30 equals open 31's real opening
        // at 13:30 minus the 08:00 create time of both opens.
        assertEquals(Arrays.asList("04:00:00", "04:00:00", "05:30:00"), Arrays.asList(kb.get("bzTime"), kb.get("spTime"), kb.get("jdTime")));
        // An id of "0" or an empty string yields an empty map.
        assertTrue(new BidProjectProcessServiceImpl().getProjectProcessData("0").isEmpty());
        assertTrue(new BidProjectProcessServiceImpl().getProjectProcessData("").isEmpty());
    }

    /**
     * Project 2 has an adjustment record in status A, and project 3 has one in status C.
     */
    @Test
    void projectsUnderAdjustmentAreLeftOutOfTheHandOver() {
        seed("{bid_project:[{id:1,name:'P1'},{id:2,name:'P2'},{id:3,name:'P3'}],"
                + "bid_adjustmentrecord:[{id:5,projectid:2,billstatus:'A'},{id:6,projectid:3,billstatus:'C'}]}");
        IBidTransferService transfer = new BidTransferServiceImpl("bid");
        // Only project 2 is left out, and the remaining ids come back in the order 1, 3.
        assertEquals(Arrays.asList(1L, 3L), transfer.getBidProjectIdByEditFilter(Collections.singletonList(new QFilter("id", "in", Arrays.asList(1L, 2L, 3L)))));
        // A filter that matches no project gives null rather than an empty list.
        assertNull(transfer.getBidProjectIdByEditFilter(Collections.singletonList(new QFilter("id", "=", 4L))));
        DynamicObject[] two = transfer.getBidProjectByIdsAndFields(Arrays.asList(1L, 3L), "id,name");
        assertEquals(Arrays.asList("P1", "P3"), Arrays.asList(two[0].getString("name"), two[1].getString("name")));
        assertEquals("P2", transfer.getBidProjectByIdAndFields(2L, "id,name").getString("name"));
        // The F7 lookups return both 2 and 3, including the project that the edit filter excluded.
        assertEquals(2, transfer.getBidProjectF7ByIdsAndFields(Arrays.asList(2L, 3L), "id").length);
        assertEquals("P3", transfer.getBidProjectF7ByIdAndFields(3L, "id,name").getString("name"));
    }

    /**
     * Hands user 7's duties over to user 8 in projects 1 to 4: project 1 already has 8 as a
     * member, project 2 has 7 as a member and both 7 and 8 as leaders, project 3 has only 7, and
     * project 4 only 9; lists 11 to 14 belong to projects 1 and 3, list 15 to project 5.
     */
    @Test
    void handOverMovesMemberOrLeaderDutiesAndPayListsToTheNewUser() {
        seed("{bid_project:[{id:1,memberentity:[{user:{id:7},respbusiness:',01,',isdirector:true},{user:{id:8},respbusiness:',03,'},{respbusiness:',09,'}]},"
                + "{id:2,memberentity:[{user:{id:7},respbusiness:',04,'}],memberleaderentity:[{userleader:{id:7},respbusinessleader:',05,',iswrite:true},"
                + "{userleader:{id:8},respbusinessleader:',06,'}]},{id:3,memberentity:[{user:{id:7},respbusiness:',02,'}]},{id:4,memberentity:[{user:{id:9}}]}],"
                + "bid_pay_list:[{id:11,bidproject:{id:1},respbusiness:'5,7,'},{id:12,bidproject:{id:1},respbusiness:'5,'},{id:13,bidproject:{id:3},respbusiness:'7,'},"
                + "{id:14,bidproject:{id:3},respbusiness:'8,7,'},{id:15,bidproject:{id:5},respbusiness:'7,'}]}");
        IBidTransferService transfer = new BidTransferServiceImpl("bid");
        // Only the projects passed in are handed over, so list 15 of project 5 keeps user 7.
        transfer.updateBidProjectMemberEntityUser(transfer.getBidProjectByIdsAndFields(Arrays.asList(1L, 2L, 3L, 4L), "id"), 7L, 8L);
        DynamicObjectCollection p1 = get("bid_project", 1).getDynamicObjectCollection("memberentity");
        // Where 8 is already a member, 7's row merges into 8's, so three rows become two; the
        // merged row keeps 7's director flag and both business codes.
        assertEquals(2, p1.size());
        assertEquals(8L, p1.get(0).getLong("user"));
        assertTrue(p1.get(0).getBoolean("isdirector"));
        assertTrue(p1.get(0).getString("respbusiness").contains(",01,") && p1.get(0).getString("respbusiness").contains(",03,"));
        DynamicObject p2 = get("bid_project", 2);
        // In project 2 the member row stays with 7, while the two leader rows merge into one for 8
        // that keeps 7's write flag and ',05,'.
        assertEquals(7L, p2.getDynamicObjectCollection("memberentity").get(0).getLong("user"));
        DynamicObjectCollection leaders = p2.getDynamicObjectCollection("memberleaderentity");
        assertEquals(1, leaders.size());
        assertEquals(8L, leaders.get(0).getLong("userleader"));
        assertTrue(leaders.get(0).getBoolean("iswrite"));
        assertTrue(leaders.get(0).getString("respbusinessleader").contains(",05,"));
        assertEquals(8L, get("bid_project", 3).getDynamicObjectCollection("memberentity").get(0).getLong("user"));
        assertEquals(9L, get("bid_project", 4).getDynamicObjectCollection("memberentity").get(0).getLong("user"));
        // In each list's comma-separated respbusiness, 7 is replaced by 8 in place; where 8 is
        // already present, the 7 is dropped, so "8,7," becomes "8,".
        assertEquals("5,8,", get("bid_pay_list", 11).getString("respbusiness"));
        assertEquals("8,", get("bid_pay_list", 13).getString("respbusiness"));
        assertEquals("5,", get("bid_pay_list", 12).getString("respbusiness"));
        assertEquals("8,", get("bid_pay_list", 14).getString("respbusiness"));
        assertEquals("7,", get("bid_pay_list", 15).getString("respbusiness"));
    }

    /**
     * Project 1 has one member with a user and one without, two leaders, and section entries for
     * purchase project 50 twice, 51 once and one entry with none; project 2 has one member and no
     * leaders or sections.
     */
    @Test
    void membersLeadersAndDistinctPurchaseProjectsAreExtracted() {
        seed("{pur_project:[{id:50,name:'A'},{id:51,name:'B'}],bid_project:[{id:1,memberentity:[{user:{id:7}},{respbusiness:',01,'}],"
                + "memberleaderentity:[{userleader:{id:8}},{userleader:{id:9}}],bidsection:[{projectentry:[{purentryproject:{id:50}},{purentryproject:{id:50}}]},"
                + "{projectentry:[{purentryproject:{id:51}},{qty:1}]}]},{id:2,memberentity:[{user:{id:9}}]}]}");
        IBidTransferService transfer = new BidTransferServiceImpl("bid");
        DynamicObject p1 = get("bid_project", 1);
        Map<String, List<Object>> users = transfer.getBidProjectMemberEntryUserMap(new DynamicObject[]{p1, get("bid_project", 2)});
        // Keys are "user" and "leaderUser" followed by 1 or 2 for the two projects; entries
        // without a user are skipped, and a project with no leaders still gets an empty list.
        assertEquals(Arrays.asList(7L), users.get("user1"));
        assertEquals(Arrays.asList(8L, 9L), users.get("leaderUser1"));
        assertEquals(Arrays.asList(9L), users.get("user2"));
        assertTrue(users.get("leaderUser2").isEmpty());
        // A null array gives an empty map.
        assertTrue(transfer.getBidProjectMemberEntryUserMap(null).isEmpty());
        // Purchase project names are joined by commas, once each, so the repeated 50 and the empty
        // entry add nothing; a project without sections gives null.
        assertEquals("A,B", transfer.getBidProjectSubEntryPurProjectName(p1));
        assertEquals(2, transfer.getBidProjectSubEntryPurProject(p1).size());
        assertNull(transfer.getBidProjectSubEntryPurProjectName(get("bid_project", 2)));
        // Leader and member entries are returned as maps keyed by user id.
        assertEquals(new HashSet<>(Arrays.asList(8L, 9L)), transfer.getBidProjectMemberLeaderEntry(p1).keySet());
        assertEquals(Collections.singleton(7L), transfer.getBidProjectMemberEntityEntry(p1).keySet());
    }

    /**
     * Tenders are matched on both project and supplier; supplier 5 has tenders in projects 1 and
     * 2.
     */
    @Test
    void supplierTenderIsFoundPerProject() {
        seed("{ten_mytender:[{id:10,bidproject:{id:1},supplier:{id:5}},{id:11,bidproject:{id:1},supplier:{id:6}},{id:12,bidproject:{id:2},supplier:{id:5}}]}");
        IMyTenderService tenders = new MyTenderServiceImpl();
        assertEquals(11L, tenders.getMyTenderByBidProjectAndSupplier(1L, 6L).getLong("id"));
        assertEquals(12L, tenders.getMyTenderByBidProjectAndSupplier(2L, 5L).getLong("id"));
        assertNull(tenders.getMyTenderByBidProjectAndSupplier(2L, 6L));
        // The set form returns project 1's tenders for any listed supplier, skipping 7, who has
        // none, in the order 10, 11.
        DynamicObject[] found = tenders.getMyTenderByBidProjectAndSupplier(1L, new HashSet<>(Arrays.asList(5L, 6L, 7L)));
        assertEquals(Arrays.asList(10L, 11L), Arrays.asList(found[0].getLong("id"), found[1].getLong("id")));
    }

    /**
     * Returns the tender's overall status followed by each entry's section status, in entry order.
     */
    private static List<String> status(long id) {
        DynamicObject t = get("ten_mytender", id);
        List<String> out = new ArrayList<>(Collections.singletonList(t.getString("tenderstatus")));
        t.getDynamicObjectCollection("entry").forEach(e -> out.add(e.getString("sectionstatus")));
        return out;
    }

    /**
     * Project 1's opening deadline has passed, and project 2's lies far in the future; projects 3
     * and 4 have no deadline, with project 3's open in status D and project 4's in O.
     */
    @Test
    void tenderStatusFollowsTheOpeningDeadline() {
        seed("{bid_project:[{id:1,bidopendeadline:'2020-01-01 10:00:00'},{id:2,bidopendeadline:'2099-01-01 10:00:00'},{id:3},{id:4}],"
                + "bid_bidopen:[{id:40,bidproject:{id:4},billstatus:'O'},{id:41,bidproject:{id:3},billstatus:'D'}],ten_mytender:["
                + "{id:20,bidproject:{id:1},tenderstatus:'PRETENDERED',entry:[{sectionstatus:'PRETENDERED'},{sectionstatus:'UNINVITED'}]},"
                + "{id:21,bidproject:{id:1},tenderstatus:'TENDERED',entry:[{sectionstatus:'TENDERED'}]},"
                + "{id:22,bidproject:{id:2},tenderstatus:'UNTENDERED',entry:[{sectionstatus:'UNTENDERED'},{sectionstatus:'UNINVITED'}]},"
                + "{id:23,bidproject:{id:3},tenderstatus:'REJECTION',entry:[{sectionstatus:'REJECTION'}]},"
                + "{id:24,bidproject:{id:4},tenderstatus:'REJECTION',entry:[{sectionstatus:'REJECTION'}]}]}");
        IMyTenderService tenders = new MyTenderServiceImpl();
        // Refreshing a project past its deadline turns PRETENDERED into UNTENDERED on the tender
        // and its sections, and leaves TENDERED and UNINVITED as they are.
        tenders.refreshMyTenderBiddingStatus(1L);
        tenders.refreshMyTenderBiddingStatus(2L);
        assertEquals(Arrays.asList("UNTENDERED", "UNTENDERED", "UNINVITED"), status(20));
        assertEquals(Arrays.asList("TENDERED", "TENDERED"), status(21));
        // Tender 22 is unchanged by refreshing project 2, whose deadline has not come.
        assertEquals(Arrays.asList("UNTENDERED", "UNTENDERED", "UNINVITED"), status(22));
        MyTenderServiceImpl impl = new MyTenderServiceImpl();
        for (long p = 1; p <= 4; p++) {
            // notTenderSetStatus runs on every project; the asserts below show which tenders it
            // resets.
            impl.notTenderSetStatus(p);
        }
        // Past the deadline, tender 20 stays UNTENDERED.
        assertEquals(Arrays.asList("UNTENDERED", "UNTENDERED", "UNINVITED"), status(20));
        // Before the deadline, UNTENDERED goes back to PRETENDERED, and UNINVITED sections stay.
        assertEquals(Arrays.asList("PRETENDERED", "PRETENDERED", "UNINVITED"), status(22));
        // Project 3's rejected tender becomes PRETENDERED, while project 4's, whose open is in
        // status O, keeps REJECTION.
        assertEquals(Arrays.asList("PRETENDERED", "PRETENDERED"), status(23));
        assertEquals(Arrays.asList("REJECTION", "REJECTION"), status(24));
    }
}
