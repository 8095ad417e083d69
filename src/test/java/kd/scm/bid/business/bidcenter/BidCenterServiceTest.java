/*
 * Exercises the bid-center service on seeded records, checking four things: which projects a user
 * may see, which member row grants a user a duty, which step document of a project each lookup
 * picks, and whether an opening or evaluation step may start. Each test seeds its own records with
 * TestData.seed. It then calls the service through IBidCenterService and compares returned ids,
 * nulls or flags.
 */
package kd.scm.bid.business.bidcenter;

import static kd.scm.bid.business.TestData.seed;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bidcenter.impl.BidCenterServiceImpl;
import kd.scm.bid.common.enums.BidStepEnum;

class BidCenterServiceTest {

    /**
     * JUnit Jupiter makes a new test instance for each test method by default, so every test gets
     * its own implementation instance.
     */
    private final IBidCenterService s = new BidCenterServiceImpl();

    /**
     * Reduces a returned record to its primary key, so assertions compare plain longs instead of
     * whole records.
     */
    private static long id(DynamicObject o) {
        return o.getLong("id");
    }

    @Test
    void membersSeeTheirProjectsAndHoldTheirDuties() {
        // User 5 is an ordinary member of project 10 and a leader member of 11. User 6 is director
        // on 10, an ordinary member of 12 and a leader member of 12. Duty codes are stored
        // comma-wrapped, as in ',05,'.
        seed("{bid_project:[{id:10},{id:11},{id:12}],"
                + "bid_memberentity:[{id:1,bidproject:10,user:{id:5},respbusiness:',05,',isdirector:false},"
                + "{id:2,bidproject:10,user:{id:6},isdirector:true},{id:3,bidproject:12,user:{id:6},respbusiness:',04,'}],"
                + "bid_leadermemberentity:[{id:4,bidproject:11,user:{id:5},respbusiness:',06,'},{id:7,bidproject:12,user:{id:6},respbusiness:',13,'}]}");
        // User 5's filter must admit projects 10 and 11, so both member and leader-member rows
        // grant visibility. Project 12 has rows only for user 6.
        QFilter f = s.getCenterLookPermissionBidIdFilter("5");
        // The joined string also fixes the expected order, 10 before 11.
        assertEquals("10,11", QueryServiceHelper.query("bid_project", "id", new QFilter[]{f}).stream()
                .map(r -> r.getString("id")).collect(Collectors.joining(",")));
        // Row 1 holds code 05 for user 5 on project 10.
        assertEquals(1L, id(s.getPermissionMember(5L, 10L, "05")));
        // Row 2 lists no codes but is a director row, and it is still returned for code 07.
        assertEquals(2L, id(s.getPermissionMember(6L, 10L, "07")));
        // User 5 is not a director on project 10 and his list lacks 07, so no row matches.
        assertNull(s.getPermissionMember(5L, 10L, "07"));
        // Leader-member rows are searched too: row 4 is found for code 06 on project 11.
        assertEquals(4L, id(s.getPermissionMember(5L, 11L, "06")));
        // Code 09 is in neither of user 6's lists on project 12, yet ordinary row 3 is expected.
        // For code 07, leader row 7 is expected.
        assertEquals(3L, id(s.getPermissionMember(6L, 12L, "09")));
        assertEquals(7L, id(s.getPermissionMember(6L, 12L, "07")));
        // User 5's leader row on project 11 carries only code 06, so a different code gives null.
        assertNull(s.getPermissionMember(5L, 11L, "07"));
    }

    @Test
    void stepDocumentsOfAProjectAreFetched() {
        // Project 10 has three openings: status XX created 01-05, status A created 01-02 and
        // status C created 01-04. Project 11 has one more, so lookups must stay within a single
        // project.
        seed("{bid_bidopen:[{id:9,bidproject:{id:11},billstatus:'A',createtime:'2026-01-09 00:00:00'},"
                + "{id:1,bidproject:{id:10},billstatus:'XX',createtime:'2026-01-05 00:00:00'},"
                + "{id:2,bidproject:{id:10},billstatus:'A',createtime:'2026-01-02 00:00:00'},"
                + "{id:4,bidproject:{id:10},billstatus:'C',createtime:'2026-01-04 00:00:00'}],"
                + "bid_answerquestion_reco:[{id:21,bidproject:{id:10},createtime:'2026-01-01 00:00:00'},"
                + "{id:22,bidproject:{id:10},createtime:'2026-01-03 00:00:00'},{id:23,bidproject:{id:11},createtime:'2026-01-08 00:00:00'}],"
                + "bid_bustalk:[{id:31,bidproject:{id:10},createtime:'2026-01-01 00:00:00'},{id:32,bidproject:{id:11},createtime:'2026-01-02 00:00:00'}]}");
        // With no extra filter the plain lookup expects bill 2. An explicit filter takes the place
        // of the default narrowing: status C gives bill 4, and a null filter lets XX bill 1
        // through.
        assertEquals(2L, id(s.getSingleFormByBidProjectId("bid_bidopen", "id", 10L)));
        assertEquals(4L, id(s.getSingleFormByBidProjectId("bid_bidopen", "id", 10L, new QFilter("billstatus", "=", "C"))));
        assertEquals(1L, id(s.getSingleFormByBidProjectId("bid_bidopen", "id", 10L, null)));
        // The current-bill variant expects bill 4 by default, bill 1 with a null filter and bill 2
        // when filtered to status A.
        assertEquals(4L, id(s.getSingleFormByBidProjectIdCurrent("bid_bidopen", "id", 10L)));
        assertEquals(1L, id(s.getSingleFormByBidProjectIdCurrent("bid_bidopen", "id", 10L, null)));
        assertEquals(2L, id(s.getSingleFormByBidProjectIdCurrent("bid_bidopen", "id", 10L, new QFilter("billstatus", "=", "A"))));
        // The history lookup returns bill 1, whose status is XX. Project 11's only opening has
        // status A, so the result there is null.
        assertEquals(1L, id(s.getSingleFormHisByBidProjectId("bid_bidopen", "id", 10L)));
        assertNull(s.getSingleFormHisByBidProjectId("bid_bidopen", "id", 11L));
        // Project 10's answer records come newest first: 22 (01-03) before 21 (01-01). Record 23
        // belongs to project 11 and is left out.
        assertEquals("22,21", Arrays.stream(s.getAnswerQuestionRecobybidprojectid(10L)).map(o -> o.getString("id")).collect(Collectors.joining(",")));
        assertEquals(22L, id(s.getLastestAnswerQuestionRecobybidprojectid(10L)));
        assertEquals(32L, id(s.getLastestBidBustalkRecobybidprojectid(11L)));
        // Project 10 has exactly one business-talk record, 31.
        assertEquals(1, s.getBidBustalkRecobybidprojectid(10L).length);
        // A project with no business-talk records gives null, not an exception.
        assertNull(s.getLastestBidBustalkRecobybidprojectid(12L));
    }

    @Test
    void technicalAndCommercialDocumentsAreTold() {
        // Technical and commercial bills are told apart by opentype on openings and by evaltype on
        // evaluations and online evaluations.
        seed("{bid_bidopen:[{id:3,bidproject:{id:11},opentype:'BUSSINESS',billstatus:'A'},{id:1,bidproject:{id:10},opentype:'TECHNICAL',billstatus:'A'},"
                + "{id:2,bidproject:{id:10},opentype:'BUSSINESS',billstatus:'XX'}],"
                + "bid_bidevaluation:[{id:6,bidproject:{id:11},evaltype:'BUSSINESS',billstatus:'A'},{id:5,bidproject:{id:10},evaltype:'TECHNICAL',billstatus:'B'}],"
                + "bid_onlinebideval:[{id:7,bidproject:{id:10},evaltype:'BUSSINESS',billstatus:'C'},{id:8,bidproject:{id:11},evaltype:'TECHNICAL',billstatus:'C'}]}");
        // Even with a null field list, the returned opening has billstatus loaded.
        DynamicObject open = s.getTechOpenDataByBidId(10L, null);
        assertEquals(1L, id(open));
        assertEquals("A", open.getString("billstatus"));
        // Project 10's only commercial opening has status XX, and the expected result is null.
        assertNull(s.getCommOpenDataByBidId(10L, ""));
        assertEquals(3L, id(s.getCommOpenDataByBidId(11L, "id")));
        // Technical evaluation 5 is returned although its status is B.
        assertEquals(5L, id(s.getTechEvalDataByBidId(10L, "id")));
        assertNull(s.getCommEvalDataByBidId(10L, "id"));
        assertEquals(7L, id(s.getCommOnevDataByBidId(10L, "id")));
        // The only technical online evaluation belongs to project 11, so project 10 gets null.
        assertNull(s.getTechOnevDataByBidId(10L, "id"));
        assertEquals(8L, id(s.getTechOnevDataByBidId(11L, "id")));
    }

    @Test
    void stepsAreGatedByTheProjectAndTheOtherOpening() {
        // Project 10 includes the opening step, and project 11 includes the evaluation step.
        seed("{bid_project:[{id:10,bidopen:true,bidevaluation:false},{id:11,bidopen:false,bidevaluation:true}],"
                + "bid_bidopen:[{id:1,bidproject:{id:10},opentype:'BUSSINESS',billstatus:'A'},{id:2,bidproject:{id:10},opentype:'TECHNICAL',billstatus:'X'},"
                + "{id:3,bidproject:{id:11},opentype:'BUSSINESS',billstatus:'O'},{id:4,bidproject:{id:11},opentype:'TECHNICAL',billstatus:'B'}],"
                + "bid_bidevaluation:[{id:5,bidproject:{id:10},evaltype:'TECHNICAL',billstatus:'B'},{id:6,bidproject:{id:11},evaltype:'BUSSINESS',billstatus:'XX'}]}");
        assertTrue(s.checkContainStep(10L, BidStepEnum.BidOpen));
        assertFalse(s.checkContainStep(10L, BidStepEnum.BidEvaluation));
        assertTrue(s.checkContainStep(11L, BidStepEnum.BidEvaluation));
        // A project id with no seeded project gives false rather than failing.
        assertFalse(s.checkContainStep(99L, BidStepEnum.BidOpen));
        // With business opening first, the technical opening waits on the commercial one. Project
        // 10's commercial opening is still A, so false; project 11's is O, so true.
        assertFalse(s.checkCanTechnicalOpen(10L, "BUSSINESSTECH"));
        assertTrue(s.checkCanTechnicalOpen(11L, "BUSSINESSTECH"));
        // A union opening has no preceding opening, so the technical opening may go ahead.
        assertTrue(s.checkCanTechnicalOpen(10L, "UNIONOPEN"));
        // With technical opening first, the business opening depends on the technical one. Project
        // 10's has status X, giving true; project 11's has status B, giving false.
        assertTrue(s.checkCanBusinessOpen(10L, "TECHBUSINESS"));
        assertFalse(s.checkCanBusinessOpen(11L, "TECHBUSINESS"));
        // When business opening comes first, nothing precedes the business opening, so project 11
        // may open.
        assertTrue(s.checkCanBusinessOpen(11L, "BUSSINESSTECH"));
        // Expected true for project 10, which has a technical evaluation in status B, and false
        // for project 11, which has none.
        assertTrue(s.checkCanTechnicalEval(10L));
        assertFalse(s.checkCanTechnicalEval(11L));
        // Project 10 has no commercial evaluation, and project 11's has status XX; both give
        // false.
        assertFalse(s.checkCanBusinessEval(10L));
        assertFalse(s.checkCanBusinessEval(11L));
    }
}
