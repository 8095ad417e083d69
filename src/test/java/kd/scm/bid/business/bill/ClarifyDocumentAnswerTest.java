/*
 * Tests for the clarification, tender-document and answer-question services. Each test seeds its
 * records with TestData.seed, calls a service, and reads the results back. It reads them with
 * TestData.get, with the project-filtered load in of, or with the raw per-form lists from
 * DataStore.all. Services are built fresh in each test, so what they see comes only from the
 * seeded records and from earlier calls in the same test. Most tests seed two or more projects, so
 * the assertions also prove that each result comes from its own project and not a neighbour.
 */
package kd.scm.bid.business.bill;

import static kd.scm.bid.business.TestData.get;
import static kd.scm.bid.business.TestData.seed;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.bill.serviceImpl.BidAnswerQuestionServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidClarificaitonServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidDocumentServiceImpl;
import kd.scm.bid.common.enums.BidStepEnum;

class ClarifyDocumentAnswerTest {

    /**
     * One deadline is already past and the other is still ahead, so updateAnswerStatus treats the
     * first as expired and the second as open. The same strings are compared back after
     * saveAnswerDeadline writes them.
     */
    private static final String PAST = "2020-01-01 00:00:00", FUTURE = "2099-01-01 00:00:00";

    /**
     * Finds the one record of a form linked to projectId through bidproject; tests use it to reach
     * each generated bill by its project rather than by an id they cannot know in advance.
     */
    private static DynamicObject of(String form, long projectId) {
        return BusinessDataServiceHelper.loadSingle(form, "id", new QFilter[]{new QFilter("bidproject", "=", projectId)});
    }

    /**
     * Falls back to an empty list when the form has no records, so a size check reads zero instead
     * of failing on a missing key.
     */
    private static List<DynamicObject> all(String form) {
        return DataStore.all().getOrDefault(form, Collections.emptyList());
    }

    /**
     * Seed fragment with one message template for the given scene and entity; the send tests need
     * it to get a msg_message at all, and the title asserted later as "T" matches msgscenename
     * here.
     */
    private static String template(String scene, String entity) {
        return "msg_template:[{msgscene:'" + scene + "',msgentity:'" + entity + "',msgchannel:'mcenter',msgscenename:'T',msgtemplate:'C'}]";
    }

    @Test
    void clarificationIsMadeFromItsOwnProject() {
        // Project 1 has director 7. Project 2 is a rebm_project with no director, and of its
        // members only user 9 carries code 18, so its creator has to be 9 and not the code 09
        // member 8.
        seed("{bid_project:[{id:1,entitytypeid:'bid_project',name:'P1',clarificaitondate:'2026-05-01 09:00:00',org:{id:100},"
                + "memberentity:[{user:{id:7},isdirector:true}]},"
                + "{id:2,entitytypeid:'rebm_project',name:'P2',clarificaitondate:'2026-06-01 09:00:00',org:{id:101},"
                + "memberentity:[{user:{id:8},respbusiness:',09,'},{user:{id:9},respbusiness:',10,18,'}]}]}");
        BidClarificaitonServiceImpl s = new BidClarificaitonServiceImpl();
        s.createByLastStep(get("bid_project", 1), BidStepEnum.BidProject);
        s.createByLastStep(get("bid_project", 2), BidStepEnum.BidProject);
        // An empty project object must create nothing; the final count of two proves it is skipped
        // without throwing.
        s.createByLastStep(new DynamicObject(), BidStepEnum.BidProject);
        DynamicObject c1 = of("bid_clarificaiton", 1), c2 = of("bid_clarificaiton", 2);
        assertEquals("关于【P1】的招标交底", c1.getString("clarificaitontheme"));
        assertEquals("关于【P2】的招标交底", c2.getString("clarificaitontheme"));
        // The time is copied from the project's clarificaitondate.
        assertEquals("2026-06-01 09:00:00", c2.getString("clarificaitontime"));
        assertEquals(7L, c1.getLong("creator"));
        assertEquals(9L, c2.getLong("creator"));
        assertEquals(101L, c2.getLong("org"));
        assertEquals("D", c2.getString("billstatus"));
        assertEquals("bid_clarificaiton", c1.getString("entitytypeid"));
        // The entity type follows the project: a rebm_project yields rebm_clarificaiton, yet the
        // record is still stored under bid_clarificaiton, as the count below shows.
        assertEquals("rebm_clarificaiton", c2.getString("entitytypeid"));
        assertEquals(2, all("bid_clarificaiton").size());
    }

    @Test
    void clarificationMessageGoesToMembersWithCode18() {
        // Project 1 has users 7 and 9 with code 18 and user 8 without it. Project 2 has no code 18
        // member, so only one message may result from the two sends.
        seed("{bid_project:[{id:1,entitytypeid:'bid_project',name:'P1',memberentity:[{user:{id:7},respbusiness:',18,'},"
                + "{user:{id:8},respbusiness:',09,'},{user:{id:9},respbusiness:',10,18,'}]},"
                + "{id:2,entitytypeid:'bid_project',name:'P2',memberentity:[{user:{id:8},respbusiness:',09,'}]}],"
                + "bid_clarificaiton:[{id:30,entitytypeid:'bid_clarificaiton',bidproject:{id:1}},"
                + "{id:31,entitytypeid:'bid_clarificaiton',bidproject:{id:2}}]," + template("createbidclarificaiton", "bid_clarificaiton") + "}");
        new BidClarificaitonServiceImpl().sendMessageToMember(get("bid_project", 1));
        new BidClarificaitonServiceImpl().sendMessageToMember(get("bid_project", 2));
        assertEquals(1, all("msg_message").size());
        DynamicObject msg = all("msg_message").get(0);
        // Receivers are compared as sets because their order in the comma-joined string is not
        // fixed by the test.
        assertEquals(new HashSet<>(Arrays.asList("7", "9")), new HashSet<>(Arrays.asList(msg.getString("receivers").split(","))));
        // The message points at clarification 30, the one of project 1, not 31 of project 2.
        assertEquals(30L, msg.getLong("pkid"));
        assertEquals("formId=bid_clarificaiton&pkId=30", msg.getString("url"));
        assertEquals("createbidclarificaiton", msg.getString("tplscene"));
    }

    /**
     * Project 1 has two sections, the second with two entry lines, and a code 09 member 7. Project
     * 2 has no code 09 member, separate documents and a single section.
     */
    private static final String DOC_PROJECTS = "bid_project:[{id:1,entitytypeid:'bid_project',org:{id:100},currency:{id:3},billno:'P-1',"
            + "doctype:'MULTI',isseparatedoc:false,evaluatedecideway:{id:500},"
            + "memberentity:[{user:{id:8},respbusiness:',03,'},{user:{id:7},respbusiness:',09,'}],"
            + "bidsection:[{seq:1,sectionname:'S1',projectentry:[{seq:1,qty:10}]},{seq:2,sectionname:'S2',projectentry:[{seq:1,qty:5},{seq:2,qty:6}]}]},"
            + "{id:2,entitytypeid:'bid_project',org:{id:101},billno:'P-2',doctype:'BUSSINESS',isseparatedoc:true,"
            + "memberentity:[{user:{id:8},respbusiness:',03,'},{user:{id:9},respbusiness:',04,'}],"
            + "bidsection:[{seq:1,sectionname:'S3',projectentry:[{seq:1,qty:3}]}]}]";

    @Test
    void tenderDocumentIsMadeFromTheProjectByBothForms() {
        // userId 5 is the current user; project 2 has no code 09 member, so its document's creator
        // falls back to 5.
        seed("{context:{userId:5}," + DOC_PROJECTS + "}");
        BidDocumentServiceImpl s = new BidDocumentServiceImpl();
        s.createByLastStep(get("bid_project", 1), BidStepEnum.Clarificaiton);
        // The map overload copies extra fields such as remark onto the new document.
        s.createByLastStep(get("bid_project", 2), Collections.singletonMap("remark", "R"), BidStepEnum.Clarificaiton);
        DynamicObject d1 = of("bid_biddocument_edit", 1);
        DynamicObject d2 = of("bid_biddocument_edit", 2);
        assertEquals("D", d1.getString("billstatus"));
        assertEquals("P-1", d1.getString("billno"));
        assertEquals(7L, d1.getLong("creator"));
        assertEquals(500L, d1.getLong("evaluatedecideway"));
        assertEquals("bid_biddocument_edit", d1.getString("entitytypeid"));
        // Sections and their lines keep order: index 1 is S2, and its second line carries qty 6,
        // read here as a string.
        assertEquals("S2", d1.getDynamicObjectCollection("biddocumententry").get(1).getString("sectionname"));
        assertEquals("6", d1.getDynamicObjectCollection("biddocumententry").get(1).getDynamicObjectCollection("biddocdetail").get(1).getString("qty"));
        assertEquals(5L, d2.getLong("creator"));
        assertEquals("R", d2.getString("remark"));
        assertEquals("P-2", d2.getString("billno"));
        assertEquals(101L, d2.getLong("org"));
        assertTrue(d2.getBoolean("isseparatedoc"));
        assertEquals(1, d2.getDynamicObjectCollection("biddocumententry").size());
        assertEquals(2, all("bid_biddocument_edit").size());
    }

    @Test
    void tenderDocumentIsReadByIdAndByLiveProjectDocument() {
        // Project 1 has documents in status X and D. Project 2 has only T and XX, so the two
        // lookups below split.
        seed("{bid_project:[{id:1,biddocument:true},{id:2,biddocument:true}],"
                + "bid_biddocument_edit:[{id:20,bidproject:{id:1},billstatus:'X'},{id:21,bidproject:{id:1},billstatus:'D',evaluatedecideway:{id:500}},"
                + "{id:22,bidproject:{id:2},billstatus:'T'},{id:23,bidproject:{id:2},billstatus:'XX'}]}");
        BidDocumentServiceImpl s = new BidDocumentServiceImpl();
        // Returns document 21 (status D) and skips 20 (status X). For project 2, neither T nor XX
        // qualifies, so the result is null.
        DynamicObject row = s.getBidDocumentByProjectId(1L, "id,evaluatedecideway");
        assertEquals(21L, row.getLong("id"));
        assertEquals(500L, row.getLong("evaluatedecideway"));
        assertNull(s.getBidDocumentByProjectId(2L, "id"));
        // Lookup by id ignores status: document 22 in status T is still returned, and an unknown
        // id gives null.
        assertEquals("T", s.getBidDocumentById(22L, "billstatus").getString("billstatus"));
        assertEquals(1L, s.getBidDocumentById(21L).getLong("bidproject.id"));
        assertNull(s.getBidDocumentById(999L));
        // In this data neither project counts as audited.
        assertFalse(s.checkDocumentAudited(1L));
        assertFalse(s.checkDocumentAudited(2L));
    }

    /**
     * Document 20 belongs to project 1, which uses separate documents. There, 7 holds code 03, 8
     * holds 03 and 04, 9 is director with no duties, and leader 10 holds 04. Document 21 belongs
     * to project 2, where 7 holds only 09.
     */
    private static final String ROLE_DATA = "bid_project:[{id:1,entitytypeid:'bid_project',"
            + "memberentity:[{user:{id:7},respbusiness:',03,'},{user:{id:8},respbusiness:',03,04,'},{user:{id:9},isdirector:true,respbusiness:','}],"
            + "memberleaderentity:[{userleader:{id:10},respbusinessleader:',04,'}]},"
            + "{id:2,entitytypeid:'bid_project',memberentity:[{user:{id:7},respbusiness:',09,'}]}],"
            + "bid_biddocument_edit:[{id:20,bidproject:{id:1},isseparatedoc:true},{id:21,bidproject:{id:2},isseparatedoc:false}]";

    /**
     * The form and workflow names "f" match no process instance, so only member duties and admin
     * status decide roottype.
     */
    private static String role(long doc, long user) {
        return new BidDocumentServiceImpl().getTypeMapById(doc, user, "f", "f").get("roottype");
    }

    @Test
    void editRoleFollowsTheUsersDutiesInTheDocumentsProject() {
        seed("{context:{userId:1}," + ROLE_DATA + "}");
        // The traced mapping on document 20 is: 7 gives A, 8 with both codes gives C, director 9
        // gives C, and leader 10 gives B. On document 21, 7 gives D and non-member 8 gives null.
        assertEquals("A", role(20, 7));
        assertEquals("C", role(20, 8));
        assertEquals("C", role(20, 9));
        assertEquals("B", role(20, 10));
        assertEquals("D", role(21, 7));
        assertNull(role(21, 8));
        assertEquals("true", new BidDocumentServiceImpl().getTypeMapById(20L, 7L, "f", "f").get("isseparatedoc"));
        // An unknown document still returns a map, with roottype D and isseparatedoc "false"
        // rather than nulls.
        Map<String, String> none = new BidDocumentServiceImpl().getTypeMapById(999L, 7L, "f", "f");
        assertEquals("D", none.get("roottype"));
        assertEquals("false", none.get("isseparatedoc"));
    }

    @Test
    void adminAndRunningWorkflowOverrideTheMemberRole() {
        // The current user 1 gets a role row. Document 20 has a running process instance, while
        // 21's is closed.
        seed("{context:{userId:1}," + ROLE_DATA + ",perm_userrole:[{user:{id:1},role:'/FFXFSRKI73+'}],"
                + "wf_processinstance:[{businesskey:'20',state:'running'},{businesskey:'21',state:'closed'}]}");
        BidDocumentServiceImpl s = new BidDocumentServiceImpl();
        // With that role, user 7 on document 20 drops from A to C, and non-member 8 on document 21
        // gets D instead of null.
        assertEquals("C", role(20, 7));
        assertEquals("D", role(21, 8));
        // Only when the entity and workflow form are passed does the running instance on 20 yield
        // E; the closed one on 21 leaves D.
        assertEquals("E", s.getTypeMapById(20L, 7L, "bid_biddocument_edit", "wf_form").get("roottype"));
        assertEquals("D", s.getTypeMapById(21L, 7L, "bid_biddocument_edit", "wf_form").get("roottype"));
    }

    @Test
    void auditedAndRevisedChecksLookAtTheDocumentsOwnProject() {
        // Project 1's live document is C, with decision C and bid opening O. Project 2's records
        // are all D. Project 3 has biddocument false and no document.
        seed("{bid_project:[{id:1,name:'P1',biddocument:true},{id:2,name:'P2',biddocument:true},{id:3,name:'P3',biddocument:false}],"
                + "bid_biddocument_edit:[{id:19,bidproject:{id:1},billstatus:'X'},{id:20,bidproject:{id:1},billstatus:'C'},{id:21,bidproject:{id:2},billstatus:'D'}],"
                + "bid_decision:[{id:40,bidproject:{id:1},billstatus:'C'},{id:41,bidproject:{id:2},billstatus:'D'}],"
                + "bid_bidopen:[{id:50,bidproject:{id:1},billstatus:'O'},{id:51,bidproject:{id:2},billstatus:'D'}]}");
        BidDocumentServiceImpl s = new BidDocumentServiceImpl();
        // Traced: project 1 is true through its C document, project 2 false with only D, and
        // project 3 true although it has no document at all.
        assertTrue(s.checkDocumentAudited(1L));
        assertFalse(s.checkDocumentAudited(2L));
        assertTrue(s.checkDocumentAudited(3L));
        // Document 20's project has a decision in status C, so revision is refused with a message
        // naming P1. Document 21's project decision is D, so the result is null, as it is for an
        // unknown id.
        assertEquals("招标立项：P1已进入定标环节，不允许进行标书修订。", s.checkReviseDocument(20L));
        assertNull(s.checkReviseDocument(21L));
        assertNull(s.checkReviseDocument(999L));
        // The four calls fix which message each pair of flags yields for projects 1 and 2.
        assertEquals("m1", s.getMess(true, true, "m1", "m2", 1L));
        assertNull(s.getMess(true, false, "m1", "m2", 2L));
        assertEquals("m2", s.getMess(false, true, "m1", "m2", 1L));
        assertNull(s.getMess(false, false, "m1", "m2", 2L));
    }

    @Test
    void documentMessageGoesToDocumentWritersOfTheProject() {
        // Project 1's members are 7 (code 09) and 8 (code 03), so only 7 may receive. The message
        // must point at document 21 in status D, not at 20 in status X.
        seed("{bid_project:[{id:1,entitytypeid:'bid_project',name:'P1',memberentity:[{user:{id:7},respbusiness:',09,'},{user:{id:8},respbusiness:',03,'}]},"
                + "{id:2,entitytypeid:'bid_project',name:'P2',memberentity:[{user:{id:9},respbusiness:',09,'}]}],"
                + "bid_biddocument_edit:[{id:20,bidproject:{id:1},billstatus:'X'},{id:21,bidproject:{id:1},billstatus:'D'},{id:22,bidproject:{id:2},billstatus:'D'}],"
                + template("createbiddocument", "bid_biddocument_edit") + "}");
        new BidDocumentServiceImpl().sendMessage(get("bid_project", 1));
        assertEquals(1, all("msg_message").size());
        DynamicObject msg = all("msg_message").get(0);
        assertEquals("7", msg.getString("receivers"));
        assertEquals(21L, msg.getLong("pkid"));
        assertEquals("formId=bid_biddocument_edit&pkId=21", msg.getString("url"));
        assertEquals("T", msg.getString("title"));
    }

    @Test
    void answerQuestionBillIsMadeOncePerProject() {
        // Project 1 is neither published nor opened; project 2 is both. Project 2 has a publish in
        // status X and one in C, and one bid opening.
        seed("{bid_project:[{id:1,entitytypeid:'bid_project',billno:'P-1',org:{id:100},answerquestiontime:'2026-05-01 09:00:00',"
                + "bidpublish:false,bidopen:false,memberentity:[{user:{id:8},respbusiness:',09,'},{user:{id:7},respbusiness:',10,'}]},"
                + "{id:2,entitytypeid:'bid_project',billno:'P-2',org:{id:101},answerquestiontime:'2026-05-02 09:00:00',"
                + "bidpublish:true,bidopen:true,memberentity:[{user:{id:9},isdirector:true}]}],"
                + "bid_bidpublish:[{id:40,bidproject:{id:2},billstatus:'X',plananswerquestiontime:'2026-06-01 09:00:00'},"
                + "{id:41,bidproject:{id:2},billstatus:'C',plananswerquestiontime:'2026-06-02 09:00:00'},"
                + "{id:42,bidproject:{id:1},billstatus:'C',plananswerquestiontime:'2026-06-03 09:00:00'}],"
                + "bid_bidopen:[{id:50,bidproject:{id:2},billstatus:'D'}]}");
        BidAnswerQuestionServiceImpl s = new BidAnswerQuestionServiceImpl();
        s.createByLastStep(get("bid_project", 1), BidStepEnum.BidPublish);
        s.createByLastStep(get("bid_project", 2), BidStepEnum.BidPublish);
        // Calling again for project 1 must not make a second bill, as the count of two below
        // shows.
        s.createByLastStep(get("bid_project", 1), BidStepEnum.BidPublish);
        DynamicObject a1 = of("bid_answerquestion", 1);
        DynamicObject a2 = of("bid_answerquestion", 2);
        assertEquals("Q", a1.getString("billstatus"));
        assertEquals("P-1", a1.getString("billno"));
        // Project 1 is unpublished, so its deadline comes from answerquestiontime even though
        // publish 42 exists. Project 2 takes plananswerquestiontime from publish 41 in status C,
        // not from 40 in status X.
        assertEquals("2026-05-01 09:00:00", a1.getString("answerquestiondeadline"));
        assertEquals(7L, a1.getLong("creator"));
        assertEquals(100L, a1.getLong("org"));
        assertEquals("bid_answerquestion", a1.getString("entitytypeid"));
        assertEquals("2026-06-02 09:00:00", a2.getString("answerquestiondeadline"));
        assertEquals(9L, a2.getLong("creator"));
        assertEquals(2, all("bid_answerquestion").size());
        // No bid-opening record is added by these calls.
        assertEquals(1, all("bid_bidopen").size());
    }

    @Test
    void answerStatusFollowsTheDeadline() {
        // Bill 60 has expired, 61 is still open, and project 3's bill 62 is F with no deadline.
        seed("{bid_project:[{id:1,bidopen:true,currentstep:',BidAnswerQuestion,'},{id:2,bidopen:true,currentstep:',BidAnswerQuestion,'},{id:3}],"
                + "bid_answerquestion:[{id:60,bidproject:{id:1},billstatus:'Q',answerquestiondeadline:'" + PAST + "'},"
                + "{id:61,bidproject:{id:2},billstatus:'Q',answerquestiondeadline:'" + FUTURE + "'},{id:62,bidproject:{id:3},billstatus:'F'}]}");
        BidAnswerQuestionServiceImpl s = new BidAnswerQuestionServiceImpl();
        // Both dates are taken before any update so they can be reused as inputs below.
        Date past = get("bid_answerquestion", 60).getDate("answerquestiondeadline"), future = get("bid_answerquestion", 61).getDate("answerquestiondeadline");
        // The expired Q bill becomes E and project 1's currentstep moves to BidOpen; the open bill
        // and project 2 stay as they were.
        s.updateAnswerStatus();
        assertEquals("E", get("bid_answerquestion", 60).getString("billstatus"));
        assertEquals(",BidOpen,", get("bid_project", 1).getString("currentstep"));
        assertEquals("Q", get("bid_answerquestion", 61).getString("billstatus"));
        assertEquals(",BidAnswerQuestion,", get("bid_project", 2).getString("currentstep"));
        // Saving a past date on project 2 turns its bill to E at once. The String overload with a
        // future date returns bill 60 to Q. Project 3's F status is kept while the date is still
        // stored. Project 4 has no bill and a null date, and the call must simply pass.
        s.saveAnswerDeadline(2L, past, "answerquestiondeadline");
        s.saveAnswerDeadline("1", future, "answerquestiondeadline");
        s.saveAnswerDeadline(3L, past, "answerquestiondeadline");
        s.saveAnswerDeadline(4L, null, "answerquestiondeadline");
        assertEquals("E", get("bid_answerquestion", 61).getString("billstatus"));
        assertEquals(PAST, get("bid_answerquestion", 61).getString("answerquestiondeadline"));
        assertEquals("Q", get("bid_answerquestion", 60).getString("billstatus"));
        assertEquals("F", get("bid_answerquestion", 62).getString("billstatus"));
        assertEquals(PAST, get("bid_answerquestion", 62).getString("answerquestiondeadline"));
    }

    @Test
    void answerCountAndAskStatusComeFromTheProjectsQuestions() {
        // Starting counts are 2, 5 and 1. Project 2's record has one answered and one blank
        // question, and project 3's ask status starts as ASKING.
        seed("{bid_project:[{id:1,privatizationreplyflag:true},{id:2,privatizationreplyflag:false},{id:3}],"
                + "bid_answerquestion:[{id:60,bidproject:{id:1},answerquestioncount:2},{id:61,bidproject:{id:2},answerquestioncount:5},"
                + "{id:62,bidproject:{id:3},answerquestioncount:1,askstatus:'ASKING'}],"
                + "bid_answerquestion_reco:[{id:70,bidproject:{id:1},billstatus:'C'},"
                + "{id:71,bidproject:{id:2},billstatus:'A',bid_answerquestions_list:[{questionanswer:'ok'},{questionanswer:''}]}]}");
        BidAnswerQuestionServiceImpl s = new BidAnswerQuestionServiceImpl();
        // addone takes project 1 from 2 to 3 and marks it ASKED.
        s.updateAnswerCount(get("bid_project", 1), "addone", false);
        // Project 2 starts at 5; after delone and an addone with the flag true it ends at 4, and
        // its ask status stays ASKING.
        s.updateAnswerCount(get("bid_project", 2), "delone", false);
        s.updateAnswerCount(get("bid_project", 2), "addone", true);
        assertEquals(3, get("bid_answerquestion", 60).getInt("answerquestioncount"));
        assertEquals("ASKED", get("bid_answerquestion", 60).getString("askstatus"));
        assertEquals(4, get("bid_answerquestion", 61).getInt("answerquestioncount"));
        assertEquals("ASKING", get("bid_answerquestion", 61).getString("askstatus"));
        // delone takes project 3 from 1 to 0 and its ask status from ASKING to ASKED.
        s.updateAnswerCount(get("bid_project", 3), "delone", false);
        assertEquals(0, get("bid_answerquestion", 62).getInt("answerquestioncount"));
        assertEquals("ASKED", get("bid_answerquestion", 62).getString("askstatus"));
    }

    @Test
    void bidOpenStartedAndAnswerAreThoseOfTheProject() {
        seed("{bid_project:[{id:1,bidopen:true},{id:2,bidopen:true},{id:3,bidopen:false}],"
                + "bid_bidopen:[{id:50,bidproject:{id:1},billstatus:'D'},{id:51,bidproject:{id:2},billstatus:'O'},{id:52,bidproject:{id:3},billstatus:'O'}],"
                + "bid_answerquestion:[{id:60,bidproject:{id:1},billstatus:'Q'},{id:61,bidproject:{id:2},billstatus:'E'}]}");
        BidAnswerQuestionServiceImpl s = new BidAnswerQuestionServiceImpl();
        // Traced: project 1 (opening D) gives true, project 2 (opening O) false, and project 3,
        // which has bidopen false, true.
        assertTrue(s.checkBidOpenStarted(get("bid_project", 1)));
        assertFalse(s.checkBidOpenStarted(get("bid_project", 2)));
        assertTrue(s.checkBidOpenStarted(get("bid_project", 3)));
        // The answer bill of project 2 comes back with its status E; project 3 has none, so the
        // result is null.
        DynamicObject row = s.getAnswerByProjectId(2L, "id,billstatus");
        assertEquals(61L, row.getLong("id"));
        assertEquals("E", row.getString("billstatus"));
        assertNull(s.getAnswerByProjectId(3L, "id"));
    }
}
