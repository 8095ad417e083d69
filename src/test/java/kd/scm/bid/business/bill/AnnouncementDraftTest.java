/*
 * Tests the announcement service, the answer-question record service and the base-draft service on
 * seeded records. Announcement tests cover lookup by project, type and section with read counting,
 * publish and withdraw state changes, rewriting of the sign-up deadline in the text, and project
 * and decision lookups. The draft tests build a draft from a project, then check, invalidate and
 * delete drafts per project and notify members. Each test seeds its own records with TestData.seed
 * and reads results back through TestData.get or QueryServiceHelper.
 */
package kd.scm.bid.business.bill;

import static kd.scm.bid.business.TestData.get;
import static kd.scm.bid.business.TestData.seed;
import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.serviceImpl.BidAnnocumentServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidAnswerQuestionRecoServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidBottomMakeServiceImpl;

class AnnouncementDraftTest {

    /**
     * Each JUnit test method gets a fresh instance by default, so these services are not shared
     * across tests.
     */
    private final BidAnnocumentServiceImpl anno = new BidAnnocumentServiceImpl();
    private final BidBottomMakeServiceImpl draft = new BidBottomMakeServiceImpl();

    /**
     * Sets a multilingual field after seeding: it loads the record, replaces the field with a
     * LocaleString holding the text and saves it back.
     */
    static void locale(String form, long id, String field, String text) {
        DynamicObject o = get(form, id);
        o.set(field, new LocaleString(text));
        SaveServiceHelper.save(new DynamicObject[]{o});
    }

    /**
     * Parses in the default time zone with the same pattern the seed strings use, so parsed dates
     * compare equal to stored ones.
     */
    static Date date(String s) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s);
    }

    @Test
    void announcementIsReadAndCountedByProjectTypeAndSection() {
        // Announcements 40 and 42 belong to project 1, and 41 to project 2. Only 40 and 41 have an
        // attachment in the attachment panel.
        seed("{bid_announcement:[{id:40,bidproject:'1',annotype:'A',publishdate:'2026-01-05 09:00:00',content:'<p>x</p>',readtimes:2,billno:'N1',publishstatus:'L'},"
                + "{id:41,bidproject:'2',annotype:'A',content:'<p>y</p>',readtimes:5,billno:'N2'},"
                + "{id:42,bidproject:'1',annotype:'B',section:'S2',publishdate:'2026-01-06 09:00:00',content:'<p>z</p>',readtimes:0,publishstatus:'N'}],"
                + "bos_attachment:[{id:45,fbilltype:'bid_announcement',finterid:40,fattachmentpanel:'attachmentpanel',fattachmentname:'a.pdf',ffileid:'u1'},"
                + "{id:46,fbilltype:'bid_announcement',finterid:41,fattachmentpanel:'attachmentpanel',fattachmentname:'b.pdf',ffileid:'u2'}]}");
        // The loop is inclusive, so all three announcements get a title.
        for (long id = 40; id <= 42; id++) {
            locale("bid_announcement", id, "annotitle", "公告" + id);
        }
        // Passing true counts a read: readtimes goes from 2 to 3, both in the returned map and in
        // the stored record.
        Map<String, Object> m = anno.getAnnouncementPKIdMap(1L, "A", true);
        assertEquals("公告40", m.get("annotitle"));
        assertEquals(3, m.get("readtimes"));
        assertEquals(40L, m.get("pkvalue"));
        assertEquals(3, get("bid_announcement", 40).getInt("readtimes"));
        // Passing false reads without counting, so announcement 41 stays at 5.
        assertEquals("<p>y</p>", anno.getAnnouncementMapById(41L, "A", false).get("content"));
        assertEquals(5, get("bid_announcement", 41).getInt("readtimes"));
        // The Object cast picks the overload that takes a section, here S2, instead of the boolean
        // read flag.
        assertEquals(42L, anno.getAnnouncementPKIdMap(1L, "B", (Object) "S2").get("pkvalue"));
        assertNull(anno.getAnnouncementPKIdMap(1L, "B", (Object) "S1"));
        // Project 3 has no announcements, so the map lookup gives null.
        assertNull(anno.getAnnouncementPKIdMap(3L, "A", true));
        assertEquals(41L, anno.getAnnouncementPKId(2L, "A"));
        assertEquals(42L, anno.getAnnouncementPKId(1L, "B", "S2"));
        assertEquals("N2", anno.getBillNo(2L, "A"));
        assertEquals("L", anno.getBillStatus(1L, "A"));
        assertEquals("N", anno.getBillStatus(1L, "B", "S2"));
        assertEquals("<p>z</p>", anno.getAnnouncementByProId(1L, "B", "content").getString("content"));
        // Attachment rows come back as maps whose "name" holds the attachment file name.
        List<Map<String, Object>> files = anno.getBillAttach("bid_announcement", 40L);
        assertEquals(1, files.size());
        assertEquals("a.pdf", files.get(0).get("name"));
        // With no attachment the result is null, not an empty list.
        assertNull(anno.getBillAttach("bid_announcement", 42L));
        // Gives announcement 42 a title whose English value is null, to test language fallback.
        DynamicObject onlyZh = get("bid_announcement", 42);
        onlyZh.set("annotitle", new OrmLocaleValue("公告42") {
            @Override
            public String getLocaleValue_en() {
                return null;
            }
        });
        SaveServiceHelper.save(new DynamicObject[]{onlyZh});
        // After switching the request language to English, the title falls back to the Chinese
        // value.
        RequestContext.get().setLang(Lang.en_US);
        assertEquals("公告42", anno.getAnnouncementPKIdMap(1L, "B", (Object) "S2").get("annotitle"));
    }

    @Test
    void publishStateFollowsTheAnnouncementAndItsSignUpDeadline() throws Exception {
        // The projects carry different purchase types, 300 and 301. Announcement 40's sign-up end
        // is in the past, 41's is far in the future, and 42 has none.
        seed("{bid_project:[{id:1,purtype:{id:300}},{id:2,purtype:{id:301}}],"
                + "bid_announcement:[{id:40,bidproject:'1',annotype:'A',publishstatus:'N',signendtime:'2020-01-01 00:00:00'},"
                + "{id:41,bidproject:'2',annotype:'A',publishstatus:'N',signendtime:'2099-01-01 00:00:00'},"
                + "{id:42,bidproject:'1',annotype:'B',section:'S1',publishstatus:'L'},{id:43,bidproject:'1',annotype:'B',section:'S2',publishstatus:'L'}]}");
        Date t = date("2026-02-01 08:00:00");
        // Publishing sets the status to L, stamps the given date and copies purtype from the
        // project. status becomes A for 40, whose deadline has passed, and B for 41, whose
        // deadline is still ahead.
        anno.changeBillStatusToL(40L, t);
        anno.changeBillStatusToL(41L, t);
        anno.changeBillStatusToL(42L, t);
        DynamicObject a40 = get("bid_announcement", 40);
        assertEquals("L", a40.getString("publishstatus"));
        assertEquals(t, a40.getDate("publishdate"));
        assertEquals("A", a40.getString("status"));
        assertEquals(300L, a40.getLong("purtype"));
        assertEquals("B", get("bid_announcement", 41).getString("status"));
        assertEquals(301L, get("bid_announcement", 41).getLong("purtype"));
        // Without a sign-up end time, status stays unset.
        assertNull(get("bid_announcement", 42).get("status"));
        // The type-only withdraw resets project 1's type A announcement to N. The section overload
        // resets only S2, so S1 (42) keeps L. changeBillStatusToA withdraws one announcement by
        // id.
        anno.changeAnnoStatusToA(1L, "A");
        anno.changeAnnoStatusToA(1L, "B", "S2");
        anno.changeBillStatusToA(41L);
        assertEquals("N", get("bid_announcement", 40).getString("publishstatus"));
        assertEquals("N", get("bid_announcement", 41).getString("publishstatus"));
        assertEquals("L", get("bid_announcement", 42).getString("publishstatus"));
        assertEquals("N", get("bid_announcement", 43).getString("publishstatus"));
        // Deleting by project and type removes both sections' B announcements and leaves type A
        // announcement 40.
        anno.deleteAnnouncementByProId(1L, "B");
        assertNull(get("bid_announcement", 42));
        assertNull(get("bid_announcement", 43));
        assertNotNull(get("bid_announcement", 40));
    }

    @Test
    void signUpDeadlineIsRewrittenInTheText() throws Exception {
        // Announcement 40 repeats the old deadline text twice. 41 belongs to another project. 42
        // holds an empty span marked enrolldeadline instead of a date.
        seed("{bid_project:[{id:1,enrolldeadline:'2024-06-01 10:00:00'}],"
                + "bid_announcement:[{id:40,bidproject:'1',annotype:'A',signendtime:'2024-06-01 10:00:00',content:'截止 2024-06-01 10:00:00 或 2024-06-01 10:00:00'},"
                + "{id:41,bidproject:'2',annotype:'A',signendtime:'2024-06-01 10:00:00',content:'截止 2024-06-01 10:00:00'},"
                + "{id:42,bidproject:'3',annotype:'A',content:'截止 <span class=\"enrolldeadline\"></span>'}]}");
        Date d = date("2024-07-01 10:00:00");
        // Every occurrence of the old sign-up end text in project 1's announcement is replaced,
        // and signendtime is set to the new date. Project 2's announcement 41 is left untouched.
        anno.changeAnnoComAndDate(1L, "A", d);
        // By-id rewriting fills the marked span, and the stored text ends up with the bare date
        // where the span was.
        anno.newChangeAnnoComAndDate(42L, d);
        assertEquals("截止 2024-07-01 10:00:00 或 2024-07-01 10:00:00", get("bid_announcement", 40).getString("content"));
        assertEquals(d, get("bid_announcement", 40).getDate("signendtime"));
        assertEquals("截止 2024-06-01 10:00:00", get("bid_announcement", 41).getString("content"));
        assertEquals("截止 2024-07-01 10:00:00", get("bid_announcement", 42).getString("content"));
        // The project's own enrolldeadline is read back unchanged by the rewrites above.
        assertEquals(date("2024-06-01 10:00:00"), anno.getProjectDeadLineDate(1L));
    }

    @Test
    void projectAndDecisionLookups() {
        seed("{bid_bidmode:[{id:90}],bos_org:[{id:100,name:'Org'}],"
                + "bid_project:[{id:1,name:'P1',bidmode:{id:90},org:{id:100},bidsection:[{id:61,sectionname:'S1'},{id:62,sectionname:'S2'}]},"
                + "{id:2,name:'P2',bidsection:[{id:63,sectionname:'T1'}]}],"
                + "bid_decision:[{id:50,bidproject:{id:1}},{id:51,bidproject:{id:2}}]}");
        locale("bid_bidmode", 90, "name", "公开招标");
        assertEquals("公开招标", anno.getBidModeName(1L));
        // From decision 50 the map gives project 1 as projectPkid. Its sectionList holds one map
        // per section, in seed order, with sectionname and sectionPkid.
        Map<String, Object> m = anno.getPidAndSecCol(50L);
        assertEquals(1L, m.get("projectPkid"));
        List<?> sections = (List<?>) m.get("sectionList");
        assertEquals(2, sections.size());
        assertEquals("S2", ((Map<?, ?>) sections.get(1)).get("sectionname"));
        assertEquals(62L, ((Map<?, ?>) sections.get(1)).get("sectionPkid"));
        // An unknown decision id gives null, not an empty map.
        assertNull(anno.getPidAndSecCol(999L));
        assertEquals(2L, anno.getProjectPKId(51L));
        // The decision lookup for project 1 loads the organisation name through the org reference.
        assertEquals("Org", anno.getDecisionAnnouncement(1L).getString("org.name"));
        assertEquals("P2", anno.getProjectAnnouncement(2L).getString("name"));
        assertEquals(1, anno.getSingleBidProjectById(2L).getDynamicObjectCollection("bidsection").size());
    }

    @Test
    void replyRecordsAreInvalidatedPerProjectAndSentQuestionsFound() {
        // Records 70 and 71 belong to project 1, and 72 to project 2. Only question rows 712 and
        // 721 are marked sent.
        seed("{bid_answerquestion_reco:[{id:70,bidproject:{id:1},billstatus:'C',bid_answerquestions_list:[{id:701,issend:false}]},"
                + "{id:71,bidproject:{id:1},billstatus:'C',bid_answerquestions_list:[{id:711,issend:false},{id:712,issend:true}]},"
                + "{id:72,bidproject:{id:2},billstatus:'C',bid_answerquestions_list:[{id:721,issend:true}]}]}");
        BidAnswerQuestionRecoServiceImpl s = new BidAnswerQuestionRecoServiceImpl();
        // True as soon as any question row of any given record is sent. Record 70 has none, and
        // adding 71 brings in row 712.
        assertFalse(s.checkIsContainSendQuestion(new Object[]{70L}));
        assertTrue(s.checkIsContainSendQuestion(new Object[]{70L, 71L}));
        assertEquals(2, s.getRecordByProjectId(1L).size());
        // Invalidation sets billstatus X on every record of project 1 and leaves project 2's
        // record 72 as C.
        s.saveRecoInvalidStatus(1L);
        assertEquals("X", get("bid_answerquestion_reco", 70).getString("billstatus"));
        assertEquals("X", get("bid_answerquestion_reco", 71).getString("billstatus"));
        assertEquals("C", get("bid_answerquestion_reco", 72).getString("billstatus"));
        // A project with no records: the call must finish without throwing, or the test fails.
        s.saveRecoInvalidStatus(3L);
    }

    @Test
    void fileCountersGoToTheNamedQuestionRow() {
        seed("{bid_answerquestion_reco:[{id:70,bidproject:{id:1},bid_answerquestions_list:[{id:701,downloadcount:1},{id:702,downloadcount:1}]}],"
                + "bid_answer_file:[{id:80,answerid:70,type:'A',name:'f1'},{id:81,answerid:70,type:'B',name:'f2'},{id:82,answerid:71,type:'A',name:'f3'}]}");
        BidAnswerQuestionRecoServiceImpl s = new BidAnswerQuestionRecoServiceImpl();
        // The counter is written only to the question row whose id matches, 702, going from 1 to
        // 3. Row id 999 matches nothing, so no row changes.
        s.updateFileNumber(70L, 702L, "downloadcount", 3);
        s.updateFileNumber(70L, 999L, "downloadcount", 9);
        List<DynamicObject> rows = get("bid_answerquestion_reco", 70).getDynamicObjectCollection("bid_answerquestions_list");
        assertEquals(1, rows.get(0).getInt("downloadcount"));
        assertEquals(3, rows.get(1).getInt("downloadcount"));
        // A file is found by answer id and file type. Answer 71 has only a type A file, and a null
        // answer id gives null.
        assertEquals("f2", s.getFileByAnswerId(70L, "B", "id,name").getString("name"));
        assertNull(s.getFileByAnswerId(71L, "B", "id,name"));
        assertNull(s.getFileByAnswerId(null, "A", "id"));
    }

    @Test
    void baseDraftIsMadeFromTheProject() {
        // Project 1 has two non-director members, 7 with ',03,' and 8 with ',19,'. It also has
        // sections S1, with two entries, and S2, with one.
        seed("{bid_project:[{id:1,billno:'P-1',org:{id:100},doctype:'TB',memberentity:[{user:{id:7},isdirector:false,respbusiness:',03,'},"
                + "{user:{id:8},isdirector:false,respbusiness:',19,'}],bidsection:[{sectionname:'S1',projectentry:[{qty:10,materialdes:'m1'},{qty:4}]},"
                + "{sectionname:'S2',projectentry:[{qty:2}]}]},{id:2,billno:'P-2'}]}");
        // A null project id creates no draft.
        draft.createBottomMakeByBidProject(null, "bid");
        assertEquals(0, QueryServiceHelper.query("bid_bottom_make", "id", null).size());
        draft.createBottomMakeByBidProject(1L, "bid");
        List<DynamicObject> made = QueryServiceHelper.query("bid_bottom_make", "id", null);
        assertEquals(1, made.size());
        DynamicObject d = get("bid_bottom_make", made.get(0).getLong("id"));
        // The draft starts in status D and takes billno, project and org from the project. The
        // expected creator is member 8.
        assertEquals("D", d.getString("billstatus"));
        assertEquals("P-1", d.getString("billno"));
        assertEquals(1L, d.getLong("bidproject"));
        assertEquals(8L, d.getLong("creator"));
        assertEquals(100L, d.getLong("org"));
        assertEquals("bid_bottom_make", d.getString("entitytypeid"));
        // Sections and their entries are copied in order, with qty and materialdes on each entry.
        List<DynamicObject> sections = d.getDynamicObjectCollection("bidsection");
        assertEquals("S2", sections.get(1).getString("sectionname"));
        assertEquals(2, sections.get(0).getDynamicObjectCollection("projectentry").size());
        assertEquals(10, sections.get(0).getDynamicObjectCollection("projectentry").get(0).getInt("qty"));
        assertEquals("m1", sections.get(0).getDynamicObjectCollection("projectentry").get(0).getString("materialdes"));
    }

    @Test
    void baseDraftsAreCheckedInvalidatedAndDeletedPerProject() {
        // Project 1 has a D draft (80) and a C draft (81). Project 2 has a D draft (82).
        seed("{bid_bottom_make:[{id:80,bidproject:{id:1},billstatus:'D'},{id:81,bidproject:{id:1},billstatus:'C'},{id:82,bidproject:{id:2},billstatus:'D'}]}");
        // The check is true for project 1 while it has D draft 80, and true for project 3, which
        // has no drafts.
        assertTrue(draft.checkBottomMakeUnStartedByBidProjectId(1L, "bid"));
        assertTrue(draft.checkBottomMakeUnStartedByBidProjectId(3L, "bid"));
        // Deleting unstarted drafts removes only project 1's D draft. After that, only C draft 81
        // is left, and the check turns false.
        draft.deleteUnStartedBottomMakeByBidProjectId(1L, "bid");
        assertNull(get("bid_bottom_make", 80));
        assertNotNull(get("bid_bottom_make", 82));
        assertFalse(draft.checkBottomMakeUnStartedByBidProjectId(1L, "bid"));
        // Invalidation sets X on project 1's draft 81 and leaves project 2's draft 82 as D.
        draft.saveBidBottomMakeInvalidStatus(1L, "bid");
        assertEquals("X", draft.getBidBottomMakeById(81L, "id,billstatus").getString("billstatus"));
        assertEquals("D", get("bid_bottom_make", 82).getString("billstatus"));
        assertEquals("bid_bottom_make", draft.getFormId());
        // Full deletion removes project 1's draft even though it is now X.
        draft.deleteBottomMakeByBidProjectId(1L, "bid");
        assertNull(get("bid_bottom_make", 81));
        assertNotNull(get("bid_bottom_make", 82));
    }

    @Test
    void baseDraftMembersAreNotified() {
        // Members 7 and 9 hold code 19, and member 8 holds only 03.
        String members = "memberentity:[{user:{id:7},respbusiness:',19,'},{user:{id:8},respbusiness:',03,'},{user:{id:9},respbusiness:',03,19,'}]";
        seed("{msg_template:[{id:90,msgscene:'createbidbottommake',msgentity:'bid_bottom_make',msgchannel:'mcenter',msgscenename:'T',msgtemplate:'C'}],"
                + "bid_project:[{id:1,name:'P1'," + members + "},{id:2,name:'P2',memberentity:[{user:{id:8},respbusiness:',03,'}]}],"
                + "bid_bottom_make:[{id:79,bidproject:{id:1},billstatus:'X',entitytypeid:'bid_bottom_make'},"
                + "{id:80,bidproject:{id:1},billstatus:'D',entitytypeid:'bid_bottom_make'},{id:81,bidproject:{id:2},billstatus:'D',entitytypeid:'bid_bottom_make'}]}");
        // Project 2's only member lacks code 19, so no message is written.
        draft.sendMessageToMember(get("bid_project", 2));
        assertEquals(0, QueryServiceHelper.query("msg_message", "id", null).size());
        draft.sendMessageToMember(get("bid_project", 1));
        List<DynamicObject> msgs = QueryServiceHelper.query("msg_message", "receivers,pkid,entity,tplscene,url,appid,title", null);
        // A single message names draft 80, the D draft, not X draft 79. Receivers are compared as
        // a set because their order is not fixed.
        assertEquals(1, msgs.size());
        DynamicObject msg = msgs.get(0);
        assertEquals(new HashSet<>(Arrays.asList("7", "9")), new HashSet<>(Arrays.asList(msg.getString("receivers").split(","))));
        assertEquals(80L, msg.getLong("pkid"));
        assertEquals("createbidbottommake", msg.getString("tplscene"));
        // The link is built from the draft form id and the draft's primary key, and the title
        // comes from the template's scene name.
        assertEquals("formId=bid_bottom_make&pkId=80", msg.getString("url"));
        assertEquals("bid", msg.getString("appid"));
        assertEquals("T", msg.getString("title"));
    }
}
