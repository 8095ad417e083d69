/*
 * Checks the bid project service and the step services that build each project's next bill. Each
 * test seeds the store from an object-notation string and runs BidProjectServiceImpl,
 * BidPublishServiceImpl, BidDecisionServiceImpl or BidEvaluationServiceImpl. It then reads results
 * back through TestData.get or a load by project id. Outcomes depend on the step flags a project
 * sets, on the bill statuses of earlier steps, and on the comma-wrapped currentstep text the
 * services write back to the project. Repeated calls show that a next-step bill is created only
 * once.
 */
package kd.scm.bid.business.bill;

import static kd.scm.bid.business.TestData.get;
import static kd.scm.bid.business.TestData.seed;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.serviceImpl.BidBustalkServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidDecisionServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidEvaluationServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidPublishServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.SupplierInvitationServiceImpl;
import kd.scm.bid.business.helper.BidStepInteractiveHelper;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;

class ProjectStepsTest {

    /**
     * JUnit creates a fresh test class instance, and so a fresh service, for every test method.
     */
    private final BidProjectServiceImpl svc = new BidProjectServiceImpl();

    /**
     * Loads the id of every bill of the form linked to the project; tests use it to count bills or
     * to take the first one.
     */
    private static DynamicObject[] bills(String form, long projectId) {
        return BusinessDataServiceHelper.load(form, "id", new QFilter[]{new QFilter("bidproject.id", "=", projectId)});
    }

    /** "S1:[11, 12] S2:[]" for the sections and suppliers of a bill. */
    private static String suppliers(DynamicObject bill) {
        // Sections are joined with single spaces in collection order, so one expected string
        // checks section order and supplier order together.
        return bill.getDynamicObjectCollection("bidsection").stream().map(s -> s.getString("sectionname") + ":"
                + s.getDynamicObjectCollection("supplierentry").stream().map(r -> r.getString("supplier"))
                .collect(Collectors.toList())).collect(Collectors.joining(" "));
    }

    /**
     * Project 1 enables bidopen and biddecision and has two members, one leader and two sections
     * with purchase detail entries; project 2 enables neither and has one member.
     */
    @Test
    void readsProjectsAndTheirEntries() {
        seed("{bid_project:[{id:1,name:'P1',bidopen:true,biddecision:true,memberentity:[{id:11,user:{id:7}},{id:12,user:{id:8}}],"
                + "memberleaderentity:[{id:13,user:{id:9}}],bidsection:[{sectionname:'S1',projectentry:[{id:14,qty:10}]},"
                + "{sectionname:'S2',projectentry:[{id:15,qty:20},{id:16,qty:30}]}]},"
                + "{id:2,name:'P2',bidopen:false,memberentity:[{id:21,user:{id:6}}],memberleaderentity:[]}]}");
        assertEquals("P1", svc.getBidProjectById(1L, "id,name").getString("name"));
        assertEquals(2, svc.listBidProjects("id,name").size());
        // Ids with no project, such as 3, are left out.
        assertEquals("[P2]", names(svc.listBidProjectByIds(new Long[]{2L, 3L}, "id,name")));
        assertEquals("[7, 8]", svc.listMemberEntryByProjectId(1L).stream().map(m -> m.getString("user")).collect(Collectors.toList()).toString());
        assertEquals(1, svc.listLeaderEntryByProjectId(1L).size());
        assertEquals(0, svc.listLeaderEntryByProjectId(2L).size());
        // Purchase detail entries are found by their own entry id, here 15, without naming the
        // project.
        assertEquals(20, svc.getPurDetailEntry(15L).getInt("qty"));
        DynamicObject p1 = svc.getBidProjectAllById(1L);
        assertEquals(2, svc.getMaDetailCollectionByProjectAndSec(p1, "S2").size());
        // A section name or a project id that does not exist gives null.
        assertNull(svc.getMaDetailCollectionByProjectAndSec(p1, "S3"));
        assertNull(svc.getBidProjectAllById(999L));
        // Nine flags in a fixed order; project 1 sets only bidopen and biddecision, and exactly
        // two flags, at indices 4 and 6, are true.
        assertEquals(Arrays.asList(false, false, false, false, true, false, true, false, false), svc.listProcesses(1L));
        assertFalse(svc.listProcesses(2L).contains(true));
    }

    private static String names(List<DynamicObject> rows) {
        return rows.stream().map(r -> r.getString("name")).collect(Collectors.toList()).toString();
    }

    @Test
    void projectStepsAdvanceAndRollBack() {
        // Fields shared by projects 1 and 2: invitation and publish steps on, organisation 100 and
        // director user 7.
        String p = "entitytypeid:'bid_project',supplierinvitation:true,bidpublish:true,org:{id:100},memberentity:[{user:{id:7},isdirector:true}]";
        // Project 1 has roll sections R1 (31 with contact Li, and 32) and R2 (33) but no
        // invitation; project 2 already has invitations in C and D; project 3 only opens bids.
        seed("{bid_project:[{id:1,billno:'P-1'," + p + ",bidrollsection:[{rollsectionname:'R1',supplierentry:[{supplier:{id:31},"
                + "suppliercontact:'Li'},{supplier:{id:32}}]},{rollsectionname:'R2',supplierentry:[{supplier:{id:33}}]}]},"
                + "{id:2,billno:'P-2'," + p + "},{id:3,billno:'P-3',bidopen:true}],"
                + "bid_supplierinvitation:[{id:20,bidproject:{id:2},billstatus:'C'},{id:21,bidproject:{id:2},billstatus:'D'}]}");
        // The step after the project is the invitation, created in D with the project's bill
        // number, the director as creator and one section per roll section.
        svc.generatorNextStepBill(1L);
        DynamicObject[] inv = bills("bid_supplierinvitation", 1);
        assertEquals(1, inv.length);
        assertEquals("D", inv[0].getString("billstatus"));
        assertEquals("P-1", inv[0].getString("billno"));
        assertEquals("7", inv[0].getString("creator"));
        assertEquals("bid_supplierinvitation", inv[0].getString("entitytypeid"));
        assertEquals("R1:[31, 32] R2:[33]", suppliers(inv[0]));
        assertEquals("Li", inv[0].getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry").get(0).getString("suppliercontact"));
        // The project's currentstep becomes the step name wrapped in commas.
        assertEquals(",SupplierInvitation,", get("bid_project", 1).getString("currentstep"));
        // A second call finds the existing invitation and adds none.
        svc.generatorNextStepBill(1L);
        assertEquals(1, bills("bid_supplierinvitation", 1).length);

        // Project 1's only invitation is in D and gives false, project 2 with a C invitation gives
        // true, and project 3 has none.
        assertFalse(svc.checkExistNextStepBill(1L));
        assertTrue(svc.checkExistNextStepBill(2L));
        assertFalse(svc.checkExistNextStepBill(3L));
        // Deleting the unstarted invitation returns true and sets currentstep back to
        // ",BidProject,".
        assertTrue(svc.deleteUnStarted(1L));
        assertEquals(0, bills("bid_supplierinvitation", 1).length);
        assertEquals(",BidProject,", get("bid_project", 1).getString("currentstep"));
        // For project 2, only the D invitation 21 is removed; the C invitation 20 stays.
        svc.removeExistDisbeginNextStepBill(2L);
        assertEquals("[20]", Arrays.stream(bills("bid_supplierinvitation", 2)).map(b -> b.getString("id")).collect(Collectors.toList()).toString());
        // Several steps are written as one comma-wrapped list in the given order.
        svc.saveCurrentBidStep(3L, BidStepEnum.BidOpen, BidStepEnum.BidEvaluation);
        assertEquals(",BidOpen,BidEvaluation,", get("bid_project", 3).getString("currentstep"));
    }

    /**
     * Project 1 enables publish and open and has entries for purchase projects 50, 51 and 50
     * again, plus one entry with none; its publish 60 is in C, decision 61 in D, and opens 62 and
     * 63 in O and XX; open 64 and attachment 72 belong to project 2.
     */
    @Test
    void projectUpkeep() {
        seed("{pur_project:[{id:50,fullname:'A'},{id:51,fullname:'B'}],"
                + "bid_project:[{id:1,bidpublish:true,bidopen:true,bidsection:[{projectentry:[{purentryproject:{id:50}},{purentryproject:{id:51}}]},"
                + "{projectentry:[{purentryproject:{id:50}},{qty:1}]}]},{id:2,bidopen:true}],"
                + "bid_bidpublish:[{id:60,bidproject:{id:1},billstatus:'C'}],bid_decision:[{id:61,bidproject:{id:1},billstatus:'D'}],"
                + "bid_bidopen:[{id:62,bidproject:{id:1},billstatus:'O'},{id:63,bidproject:{id:1},billstatus:'XX'},{id:64,bidproject:{id:2},billstatus:'O'}],"
                + "bos_attachment:[{id:70,fbilltype:'bid_project',finterid:1,fattachmentpanel:'attachmentpanel',fattachmentname:'a.pdf'},"
                + "{id:71,fbilltype:'bid_project',finterid:1,fattachmentpanel:'attachmentpanel',fattachmentname:'b.pdf'},"
                + "{id:72,fbilltype:'bid_project',finterid:2,fattachmentpanel:'attachmentpanel',fattachmentname:'c.pdf'}]}");
        svc.savePurProjectSet("1");
        // Purchase project full names are stored once each, in first-seen order, as "A,B".
        assertEquals("A,B", get("bid_project", 1).getString("purprojectset"));
        // Invalidating project 1 sets its publish and its O open to X; the XX open, project 2's
        // open and the D decision keep their statuses.
        svc.saveProjectInvalidStatus("1");
        assertEquals("X", get("bid_bidpublish", 60).getString("billstatus"));
        assertEquals("X", get("bid_bidopen", 62).getString("billstatus"));
        assertEquals("XX", get("bid_bidopen", 63).getString("billstatus"));
        assertEquals("O", get("bid_bidopen", 64).getString("billstatus"));
        assertEquals("D", get("bid_decision", 61).getString("billstatus"));
        // The attachments in project 1's attachmentpanel are copied to project 3 in their order;
        // project 2 still has only its own one.
        svc.copyAttachment(1L, 3L);
        List<Object> copied = new ArrayList<>();
        AttachmentServiceHelper.getAttachments("bid_project", 3L, "attachmentpanel").forEach(a -> copied.add(a.get("name")));
        assertEquals("[a.pdf, b.pdf]", copied.toString());
        assertEquals(1, AttachmentServiceHelper.getAttachments("bid_project", 2L, "attachmentpanel").size());
    }

    /**
     * The context user is 7 in organisation 100; member and leader rows tie users to projects with
     * business codes and director flags, and perm_funcperm gives 7 a bid_project right in 100 and
     * 8 one in 101.
     */
    @Test
    void uniqueNameMemberFilterAndAdminCheck() {
        seed("{context:{userId:7,orgId:100},bid_project:[{id:1,name:'P1',entitytypeid:'bid_project',billstatus:'A'},"
                + "{id:2,name:'P2',entitytypeid:'bid_project',billstatus:'X'},{id:3,name:'P3',entitytypeid:'rebm_project',billstatus:'A'}],"
                + "bid_memberentity:[{id:41,user:{id:7},bidproject:{id:1},respbusiness:',03,'},{id:42,user:{id:7},bidproject:{id:2},respbusiness:',10,'},"
                + "{id:43,user:{id:7},bidproject:{id:3},respbusiness:',10,',isdirector:true},{id:44,user:{id:8},bidproject:{id:4},respbusiness:',09,'}],"
                + "bid_leadermemberentity:[{id:45,user:{id:7},bidproject:{id:5},respbusiness:',04,'},{id:46,user:{id:7},bidproject:{id:6},respbusiness:',10,',isdirector:true}],"
                + "perm_funcperm:[{id:47,user:{id:7},org:{id:100},entity:'bid_project'},{id:48,user:{id:8},org:{id:101},entity:'bid_project'}]}");
        IBidProjectService projects = svc;
        // P1 clashes for another id but not for its own id 1; P2, whose project is in X, and P3,
        // seeded as rebm_project, both count as unique.
        assertFalse(projects.checkUniqueName("bid_project", 9L, "P1"));
        assertTrue(projects.checkUniqueName("bid_project", 1L, "P1"));
        assertTrue(projects.checkUniqueName("bid_project", 9L, "P2"));
        assertTrue(projects.checkUniqueName("bid_project", 9L, "P3"));
        // Expected project ids for each user and business code; the result is a set of id strings,
        // sorted here for a stable comparison.
        assertEquals("[1, 3, 5]", sorted(projects.generatorPermissionFilter(7L, "09")));
        assertEquals("[3]", sorted(projects.generatorPermissionFilter("7", "06")));
        assertEquals("[4]", sorted(projects.generatorPermissionFilter(8L, "09")));
        // Admin permission follows the current context user: 7 has a function right in the context
        // organisation 100, while 8 has one only in 101.
        assertTrue(svc.checkBidProjectAdminPermission());
        // Changes the shared request context, so later calls in this test run as user 8.
        RequestContext.get().setUserId(8L);
        assertFalse(svc.checkBidProjectAdminPermission());
    }

    /**
     * Sorting makes the comparison independent of set iteration order.
     */
    private static String sorted(java.util.Set<String> ids) {
        return ids.stream().sorted().collect(Collectors.toList()).toString();
    }

    /**
     * Project 10 enables invitation and bid document; project 11 enables neither and has roll
     * section R1 instead; project 10's invitation 100 is in X, and 101 is in C with three
     * suppliers of different invitationstatus.
     */
    @Test
    void publishIsMadeFromTheInvitationOrTheProject() {
        String p = "entitytypeid:'bid_project',bidpublish:true,org:{id:100},evaluatedecideway:{id:900},bidopendeadline:'2027-01-10 09:00:00',"
                + "answerquestiontime:'2027-01-05 09:00:00'";
        seed("{bid_project:[{id:10,billno:'P-10'," + p + ",supplierinvitation:true,biddocument:true},"
                + "{id:11,billno:'P-11'," + p + ",bidrollsection:[{rollsectionname:'R1',supplierentry:[{supplier:{id:41}},{supplier:{id:42}}]}]}],"
                + "bid_supplierinvitation:[{id:100,bidproject:{id:10},billstatus:'X',bidsection:[{sectionname:'S0',supplierentry:[{supplier:{id:30}}]}]},"
                + "{id:101,bidproject:{id:10},billstatus:'C',bidsection:[{sectionname:'S1',supplierentry:[{supplier:{id:31},invitationstatus:'CONFIRM',"
                + "suppliercontact:'Li'},{supplier:{id:32},invitationstatus:'REJECTED'},{supplier:{id:33},invitationstatus:'UNCONFIRM'}]}]},"
                + "{id:111,bidproject:{id:11},billstatus:'C'}],"
                + "bid_biddocument_edit:[{id:120,bidproject:{id:10},billstatus:'C',evaluatedecideway:{id:901}},{id:121,bidproject:{id:11},billstatus:'C',evaluatedecideway:{id:902}}]}");
        BidPublishServiceImpl pub = new BidPublishServiceImpl();
        // The X invitation is passed over, so 101 is the project's invitation.
        assertEquals(101L, new SupplierInvitationServiceImpl().getSupplierInvitationByProjectId(10L, "id").getLong("id"));
        // The call is made twice for project 10 to show that only one publish is created.
        pub.createByLastStep(get("bid_project", 10), BidStepEnum.BidDocument);
        pub.createByLastStep(get("bid_project", 10), BidStepEnum.BidDocument);
        pub.createByLastStep(get("bid_project", 11), BidStepEnum.BidProject);
        DynamicObject[] p10 = bills("bid_bidpublish", 10);
        assertEquals(1, p10.length);
        // The rejected supplier 32 is left out, while 31 (confirmed) and 33 (unconfirmed) carry
        // over; the contact is copied along with its row.
        assertEquals("S1:[31, 33]", suppliers(p10[0]));
        assertEquals("Li", p10[0].getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry").get(0).getString("suppliercontact"));
        assertEquals("101", p10[0].getString("supplierinvitationid"));
        // The publish links to invitation 101, copies the opening deadline, puts the answer time
        // into plananswerquestiontime and starts in D.
        assertEquals("2027-01-10 09:00:00", p10[0].getString("bidopendeadline"));
        assertEquals("2027-01-05 09:00:00", p10[0].getString("plananswerquestiontime"));
        assertEquals("D", p10[0].getString("billstatus"));
        // Without an invitation, sections come from the project's roll sections, and the
        // evaluation method is the project's 900, although document 121 holds 902.
        assertEquals("R1:[41, 42]", suppliers(bills("bid_bidpublish", 11)[0]));
        assertEquals("900", bills("bid_bidpublish", 11)[0].getString("evaluatedecideway"));
        assertEquals("bid_bidpublish", pub.getFormId());
        // Project 10, which enables the document step, reads back method 901 from its document 120
        // rather than the project's 900.
        DynamicObject row = pub.getBidPublishByProjectId(10L, "id,evaluatedecideway");
        assertEquals(p10[0].getLong("id"), row.getLong("id"));
        assertEquals(901L, row.getLong("evaluatedecideway"));
    }

    /**
     * Project 7 has negotiation rounds 1 (C: 21, 22), 2 (F: 22) and 3 (D: 23); project 8 has only
     * a D round and two opens, 82 in C and a later-audited 83 in XX.
     */
    @Test
    void decisionTakesTheLastBustalkRoundElseTheLatestOpen() {
        String p = "entitytypeid:'bid_project',bidbustalk:true,biddecision:true,org:{id:100},currency:{id:1}";
        seed("{bid_project:[{id:7,billno:'P-7'," + p + "},{id:8,billno:'P-8'," + p + "}],"
                + "bid_bustalk:[{id:71,bidproject:{id:7},billstatus:'C',judge_num:1,bidsection:[{sectionname:'S1',supplierentry:[{supplier:{id:21}},{supplier:{id:22}}]}]},"
                + "{id:72,bidproject:{id:7},billstatus:'F',judge_num:2,bidsection:[{sectionname:'S1',supplierentry:[{supplier:{id:22}}]}]},"
                + "{id:73,bidproject:{id:7},billstatus:'D',judge_num:3,bidsection:[{sectionname:'S1',supplierentry:[{supplier:{id:23}}]}]},"
                + "{id:81,bidproject:{id:8},billstatus:'D',judge_num:1,bidsection:[{sectionname:'S1',supplierentry:[{supplier:{id:24}}]}]}],"
                + "bid_bidopen:[{id:82,bidproject:{id:8},billstatus:'C',auditdate:'2027-01-01 09:00:00',bidsection:[{sectionname:'S1',"
                + "supplierentry:[{supplier:{id:25},supplier_istender:true},{supplier:{id:26},supplier_istender:true,supplier_isinvalid:true},"
                + "{supplier:{id:27}}]},{sectionname:'S2',supplierentry:[{supplier:{id:28},supplier_istender:true}]}]},"
                + "{id:83,bidproject:{id:8},billstatus:'XX',auditdate:'2027-02-01 09:00:00',bidsection:[{sectionname:'S1',supplierentry:[{supplier:{id:29},supplier_istender:true}]}]}]}");
        BidDecisionServiceImpl dec = new BidDecisionServiceImpl();
        dec.createByLastStep(get("bid_project", 7), BidStepEnum.BidBustalk);
        dec.createByLastStep(get("bid_project", 8), BidStepEnum.BidBustalk);
        dec.createByLastStep(get("bid_project", 8), BidStepEnum.BidBustalk);
        DynamicObject d7 = bills("bid_decision", 7)[0];
        // Round 3 is still in D and is skipped, so the decision takes round 2's supplier 22; bill
        // number, currency and organisation come from the project.
        assertEquals("S1:[22]", suppliers(d7));
        assertEquals("P-7", d7.getString("billno"));
        assertEquals("1", d7.getString("currency"));
        assertEquals("100", d7.getString("org"));
        // Project 8's D round is skipped, so the decision uses open 82: only tenderers not marked
        // invalid carry over (25 in S1, 28 in S2), and open 83 in XX is ignored; the repeated call
        // still leaves one decision.
        assertEquals(1, bills("bid_decision", 8).length);
        assertEquals("S1:[25] S2:[28]", suppliers(bills("bid_decision", 8)[0]));
        assertEquals("bid_decision", dec.getFormId());
        assertEquals("S1:[21, 22]", suppliers(new BidBustalkServiceImpl().getBustalkById(71L)));
        // A null id gives null.
        assertNull(new BidBustalkServiceImpl().getBustalkById(null));
    }

    /**
     * Returns the next steps of the project after the named step as text such as "[A, B]".
     */
    private static String next(long projectId, String step) {
        return Arrays.toString(BidStepInteractiveHelper.getNextStep(get("bid_project", projectId), BidStepEnum.valueOf(step)));
    }

    /**
     * Each project enables a different set of steps and open type; project 3 opens in two parts
     * and at first has one open in O and one in D.
     */
    @Test
    void nextStepsFollowTheProjectsChoiceOfSteps() {
        seed("{bid_project:[{id:1,clarificaiton:true,biddocument:true,bidpublish:true,bidanswerquestion:true,bidopen:true,"
                + "bidevaluation:true,biddecision:true,bidopentype:'UNIONOPEN'},"
                + "{id:2,supplierinvitation:true,bidpublish:true,bidanswerquestion:true,biddecision:true},"
                + "{id:3,bidopen:true,bidevaluation:true,bidbustalk:true,biddecision:true,bidopentype:'TECHBUSINESS'},"
                + "{id:4,clarificaiton:true,bidpublish:true}],"
                + "bid_bidopen:[{id:31,bidproject:{id:3},billstatus:'O'},{id:32,bidproject:{id:1},billstatus:'O'},{id:33,bidproject:{id:3},billstatus:'D'}]}");
        // Each row holds the project id, the current step and the expected next steps; only
        // enabled steps are returned, and several come back where steps run side by side, such as
        // Clarificaiton and BidDocument.
        String[][] expected = {
                {"1", "BidProject", "[Clarificaiton, BidDocument]"}, {"1", "Clarificaiton", "[BidPublish]"},
                {"1", "BidDocument", "[BidPublish]"}, {"1", "BidPublish", "[BidAnswerQuestion]"},
                {"1", "BidAnswerQuestion", "[BidOpen]"}, {"1", "BidOpen", "[BidEvaluation]"},
                {"1", "BidEvaluation", "[BidDecision]"}, {"1", "BidDecision", "[]"},
                {"2", "BidProject", "[SupplierInvitation]"}, {"2", "SupplierInvitation", "[BidPublish]"},
                {"2", "BidPublish", "[BidAnswerQuestion, BidDecision]"}, {"2", "BidAnswerQuestion", "[BidDecision]"},
                {"3", "BidProject", "[BidOpen]"}, {"3", "BidOpen", "[BidEvaluation]"}, {"3", "BidEvaluation", "[BidOpen]"},
                {"3", "BidBustalk", "[BidDecision]"}, {"4", "BidProject", "[Clarificaiton, BidPublish]"}};
        for (String[] e : expected) {
            // The message names the row that failed.
            assertEquals(e[2], next(Long.parseLong(e[0]), e[1]), e[0] + " after " + e[1]);
        }
        // For project 1, the service for the step after BidOpen is the evaluation service.
        assertTrue(BidStepInteractiveHelper.getNextStepService(get("bid_project", 1), BidStepEnum.BidOpen)[0] instanceof BidEvaluationServiceImpl);
        // Once both of project 3's opens are in O, the step after evaluation moves from BidOpen to
        // BidBustalk.
        DynamicObject secondOpen = get("bid_bidopen", 33);
        secondOpen.set("billstatus", "O");
        SaveServiceHelper.save(new DynamicObject[]{secondOpen});
        assertEquals("[BidBustalk]", next(3, "BidEvaluation"));
    }

    /**
     * Project 5 has director 7 and two C opens; the later one, 51, lists valid tenderer 11,
     * invalid tenderer 12 and non-tenderer 13; project 6 has one open with tenderer 15; %s adds
     * each test's negotiation rounds.
     */
    private static final String CHAIN = "{bid_project:[{id:5,billno:'P-5',entitytypeid:'bid_project',bidopen:true,bidevaluation:true,bidbustalk:true,"
            + "biddecision:true,bidopentype:'UNIONOPEN',org:{id:100},currency:{id:1},memberentity:[{user:{id:7},isdirector:true}]},"
            + "{id:6,billno:'P-6',entitytypeid:'bid_project',bidopen:true,bidevaluation:true,bidbustalk:true,biddecision:true,bidopentype:'UNIONOPEN'}],"
            + "bid_bidopen:[{id:50,bidproject:{id:5},billstatus:'C',auditdate:'2027-01-01 09:00:00',bidsection:[{sectionname:'S1',supplierentry:[{supplier:{id:14},supplier_istender:true}]}]},"
            + "{id:51,bidproject:{id:5},billstatus:'C',auditdate:'2027-01-02 09:00:00',bidsection:[{sectionname:'S1',"
            + "supplierentry:[{supplier:{id:11},supplier_istender:true},{supplier:{id:12},supplier_istender:true,supplier_isinvalid:true},{supplier:{id:13}}]}]},"
            + "{id:60,bidproject:{id:6},billstatus:'C',bidsection:[{sectionname:'S1',supplierentry:[{supplier:{id:15},supplier_istender:true}]}]}]%s}";

    @Test
    void nextStepBillsAreCreatedOnce() {
        // Project 6 starts with a D negotiation round, 61, that has no sections.
        seed(String.format(CHAIN, ",bid_bustalk:[{id:61,bidproject:{id:6},billstatus:'D',judge_num:1}]"));
        BidEvaluationServiceImpl eval = new BidEvaluationServiceImpl();
        // From evaluation, project 5 gets one negotiation bill in D, round 1, created by its
        // director and holding only valid tenderer 11 from its latest open.
        eval.createNextStep(get("bid_project", 5), BidStepEnum.BidEvaluation);
        eval.createNextStep(get("bid_project", 5), BidStepEnum.BidEvaluation);
        DynamicObject[] talks = bills("bid_bustalk", 5);
        assertEquals(1, talks.length);
        assertEquals("S1:[11]", suppliers(talks[0]));
        assertEquals("D", talks[0].getString("billstatus"));
        assertEquals(1, talks[0].getInt("judge_num"));
        assertEquals("7", talks[0].getString("creator"));
        assertEquals(",BidBustalk,", get("bid_project", 5).getString("currentstep"));
        // Project 6 already has round 61, so no second bill is made, but currentstep still moves
        // on.
        eval.createNextStep(get("bid_project", 6), new HashMap<>(), BidStepEnum.BidEvaluation);
        assertEquals(1, bills("bid_bustalk", 6).length);
        assertEquals(",BidBustalk,", get("bid_project", 6).getString("currentstep"));
        // From the negotiation step, the decision skips the D round 61 and takes tenderer 15 from
        // open 60.
        eval.createNextStep(get("bid_project", 6), new HashMap<>(), BidStepEnum.BidBustalk);
        assertEquals("S1:[15]", suppliers(bills("bid_decision", 6)[0]));
        assertEquals(",BidDecision,", get("bid_project", 6).getString("currentstep"));
    }

    /**
     * Project 5 has negotiation rounds in D and X; project 6 has one in C.
     */
    @Test
    void unstartedNextStepBillsAreCheckedAndRemoved() {
        seed(String.format(CHAIN, ",bid_bustalk:[{id:70,bidproject:{id:5},billstatus:'D'},{id:71,bidproject:{id:5},billstatus:'X'},"
                + "{id:72,bidproject:{id:6},billstatus:'C'}]"));
        BidEvaluationServiceImpl eval = new BidEvaluationServiceImpl();
        DynamicObject p5 = get("bid_project", 5);
        DynamicObject p6 = get("bid_project", 6);
        // Project 5, with a D and an X round, counts as unstarted; project 6, with a C round, does
        // not.
        assertTrue(eval.checkNextStepUnStarted(p5, BidStepEnum.BidEvaluation));
        assertFalse(eval.checkNextStepUnStarted(p6, BidStepEnum.BidEvaluation));
        // Project 5's rounds include a D one, project 6's only round is in C, and project 4 has no
        // rounds at all.
        assertTrue(eval.checkBillIsStatus(5L, "bid_bustalk", BillStatusEnum.DISBEGIN));
        assertFalse(eval.checkBillIsStatus(6L, "bid_bustalk", BillStatusEnum.DISBEGIN));
        assertFalse(eval.checkBillIsStatus(4L, "bid_bustalk", BillStatusEnum.DISBEGIN));
        // Removal fails and keeps bill 72 for the started project 6; for project 5, only the D
        // bill 70 is deleted, the X bill 71 stays, and currentstep goes back to ",BidEvaluation,".
        assertFalse(eval.deleteNextStepUnStarted(p6, BidStepEnum.BidEvaluation));
        assertNotNull(get("bid_bustalk", 72));
        assertTrue(eval.deleteNextStepUnStarted(p5, BidStepEnum.BidEvaluation));
        assertNull(get("bid_bustalk", 70));
        assertNotNull(get("bid_bustalk", 71));
        assertEquals(",BidEvaluation,", get("bid_project", 5).getString("currentstep"));
        // Project 6's currentstep was never set and is still empty.
        assertEquals("", get("bid_project", 6).getString("currentstep"));
        // An empty project object gives false.
        assertFalse(eval.deleteNextStepUnStarted(new DynamicObject(), BidStepEnum.BidEvaluation));
        // With a C round 74 next to a D round 73, project 5 no longer counts as unstarted.
        seed(String.format(CHAIN, ",bid_bustalk:[{id:73,bidproject:{id:5},billstatus:'D'},{id:74,bidproject:{id:5},billstatus:'C'}]"));
        assertFalse(eval.checkNextStepUnStarted(get("bid_project", 5), BidStepEnum.BidEvaluation));
    }
}
