/*
 * Runs scheduled data-upgrade jobs and helpers against seeded rows and checks what they leave
 * behind. Each test seeds entity data and raw SQL tables through TestData.run or seed, which also
 * runs the job for run. It then reads results back two ways: entity objects through get and
 * QueryServiceHelper, and raw table contents through DB.rows. The col helper flattens one column
 * into a single string, so a whole column can be checked with one assertion.
 */
package kd.scm.bid.business.schedule;

import static kd.scm.bid.business.TestData.get;
import static kd.scm.bid.business.TestData.run;
import static kd.scm.bid.business.TestData.seed;
import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.helper.BidBackBidUpdateHelper;
import kd.scm.bid.business.schedule.file.BidFileHistoryDataUp;

class SqlJobsTest {

    /**
     * Joins one column's values across every row, in the order DB.rows returns them. Date cells
     * are formatted as yyyy-MM-dd HH:mm:ss and all other cells go through String.valueOf, so a
     * null cell shows as the word null, as the Alpha,Beta,null check relies on.
     */
    private static String col(String table, String column) {
        return DB.rows(table).stream().map(r -> r.get(column) instanceof Date
                ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(r.get(column)) : String.valueOf(r.get(column)))
                .collect(Collectors.joining(","));
    }

    @Test
    void missingProjectIdsComeFromTheInvitations() {
        // Summary 1 has no project id, summary 2 has 0 and summary 3 has 99. Each invitation
        // points back at a summary through fbidassinvitesum.
        run(new BidAssUpTask(), "{sql:{t_bid_bidassinvitesum:[{fid:1},{fid:2,fbidprojectid:0},{fid:3,fbidprojectid:99}],"
                + "t_bid_bidassinvite:[{fbidproject:500,fbidassinvitesum:1},{fbidproject:600,fbidassinvitesum:2},{fbidproject:700,fbidassinvitesum:3}]}}");
        // Rows 1 and 2 take 500 and 600 from their invitations, while the non-zero 99 is kept even
        // though invitation 700 points at row 3.
        assertEquals("500,600,99", col("t_bid_bidassinvitesum", "fbidprojectid"));
    }

    @Test
    void clarificationSectionsAreRebuiltFromTheQuestionRows() {
        // Bill 10 is UNSENT on single-section project 1 and bill 11 is B on multi-section project
        // 2, with a stale section 80 and entry 81. Bill 12 is UNSENT with no entries and bill 13
        // is UNCLARIFIED. Each clarifysupplier1 holds a supplier id and a final part, separated by
        // &&.
        run(new MultipleChoiceQuestionClarifyDataTask(), "{bd_supplier:[{id:501},{id:502}],"
                + "bid_project:[{id:1,billstatus:'C',entitytypeid:'bid_project'},{id:2,billstatus:'C',enablemultisection:true,entitytypeid:'bid_project'}],"
                + "bid_multiquestclarify:[{id:10,billstatus:'UNSENT',bidproject:{id:1},multiclarifyentry:[{clarifysupplier1:'501&&x&&A',"
                + "questiondescription1:'q',resubmisstenders1:true,questclarifyidbak:77}]},{id:11,billstatus:'B',bidproject:{id:2},"
                + "bidsection:[{id:80,sectionname:'old',supplierentry:[{id:81}]}],multiclarifyentry:[{clarifysupplier1:'502&&x&&S2'},{clarifysupplier1:'501&&x&&S1'}]},{id:12,billstatus:'UNSENT',bidproject:{id:1}},"
                + "{id:13,billstatus:'UNCLARIFIED',bidproject:{id:1},multiclarifyentry:[{clarifysupplier1:'501&&x&&A'}]}],"
                + "sql:{t_query_sections:[{fid:11},{fid:99}],t_query_supplierentry:[{fdetailid:81,fentryid:80},{fdetailid:91,fentryid:90}]}}");
        // Bill 10 moves to status A with publicstatis B, gets a 32-character bill number, and its
        // one entry is placed in a single section under the default name checked next.
        DynamicObject m1 = get("bid_multiquestclarify", 10);
        assertEquals("A", m1.getString("billstatus"));
        assertEquals("B", m1.getString("publicstatis"));
        assertEquals(32, m1.getString("billno").length());
        DynamicObject section = m1.getDynamicObjectCollection("bidsection").get(0);
        assertEquals("标段一", section.getString("sectionname"));
        DynamicObject row = section.getDynamicObjectCollection("supplierentry").get(0);
        // 501 is the text before the first && in '501&&x&&A'.
        assertEquals(501L, row.getLong("clarifysupplier"));
        assertEquals("q", row.getString("questiondescription"));
        assertTrue(row.getBoolean("resubmisstenders"));
        // The new row's questclarifyid is copied from the entry's questclarifyidbak, 77.
        assertEquals(77L, row.getLong("questclarifyid"));
        // Only the rows tied to bill 11 (section 11) and to its stale section 80 (detail 81) are
        // deleted, so the unrelated 99 and 91 survive.
        assertEquals("99", col("t_query_sections", "fid"));
        assertEquals("91", col("t_query_supplierentry", "fdetailid"));
        DynamicObject m2 = get("bid_multiquestclarify", 11);
        assertEquals("B", m2.getString("publicstatis"));
        assertEquals(32, m2.getString("billno").length());
        // Section order is not fixed, so the names are sorted before comparing.
        List<String> sections = new ArrayList<>();
        m2.getDynamicObjectCollection("bidsection").forEach(s -> sections.add(s.getString("sectionname") + ":"
                + s.getDynamicObjectCollection("supplierentry").get(0).getLong("clarifysupplier")));
        sections.sort(null);
        // On the multi-section project, each entry's last && part becomes its section name, so 502
        // lands in S2 and 501 in S1.
        assertEquals(Arrays.asList("S1:501", "S2:502"), sections);
        // Bill 12 has no entries and stays UNSENT, while UNCLARIFIED bill 13 becomes A with
        // publicstatis S.
        assertEquals("UNSENT", get("bid_multiquestclarify", 12).getString("billstatus"));
        assertEquals("A", get("bid_multiquestclarify", 13).getString("billstatus"));
        assertEquals("S", get("bid_multiquestclarify", 13).getString("publicstatis"));
    }

    @Test
    void oldAttachmentsAreLinkedInEveryArea() {
        // Builds attachments 931 to 939, where attachment 9f has finterid f, name af.pdf and file
        // id /f/f. Only 937 sits on the techfilepanel panel.
        StringBuilder att = new StringBuilder("bos_attachment:[");
        for (int f = 31; f <= 39; f++) {
            att.append("{id:9").append(f).append(",finterid:'").append(f).append("',fattachmentname:'a").append(f).append(".pdf',FFileId:'/f/")
                    .append(f).append("',fattachmentpanel:'").append(f == 37 ? "techfilepanel" : "x").append("'},");
        }
        // The scan row is found by billno, starts unexecuted with 0 rounds, and is checked at the
        // end to show one recorded run. Extra attachment 990 shares finterid 37 but sits on
        // another panel.
        run(new BidFileHistoryDataUp(), "{bid_scan_schedule:[{id:1,billno:'BidFileHistoryDataUp',isexcutflag:false,excuterouds:0}]," + att
                + "{id:990,finterid:'37',fattachmentname:'b.doc',fattachmentpanel:'other'}],bid_project:[{id:5,billno:'P-5'}],"
                + "bid_decision:[{id:40,entitytypeid:'bid_decision',bidproject:{id:5},bidsection:[{sectionname:'S',supplierentry:[{id:41,supplier:{id:21}}]}]}],"
                + "sql:{t_bid_supplierinvitation:[{fid:1,fbidprojectid:5}],t_bid_suppinvisectentry:[{fentryid:2,fid:1}],"
                + "t_bid_suppinvisuppdetail:[{fdetailid:3,fentryid:2,fsupplierid:21,fisregister:'0',finvitation:6,finvitefile:1}],"
                + "t_bid_suppenrollentry:[{fentryid:4,fid:1}],t_bid_suppenrolldetail:[{fdetailid:5,fentryid:4,fsupplierid:21,fregisterfile:1}],"
                + "t_ten_registerinvite_file:[{fid:31,ftype:'invitation',fbidprojectid:5,fsupplierid:21,finvitationid:6},"
                + "{fid:32,ftype:'register',fbidprojectid:5,fsupplierid:21,fannouncementid:7}],"
                + "t_bid_bidopen:[{fid:10,fbidprojectid:5}],t_bid_bidopen_bidsection:[{fentryid:11,fid:10}],t_bid_bidopen_bidsection_l:[{fentryid:11,fname:'S'}],"
                + "t_bid_bidopen_supplier:[{fdetailid:12,fentryid:11,fsupplierid:21},{fdetailid:20,fentryid:11,fsupplierid:22}],"
                + "t_bid_bidopen_file:[{fid:33,ftype:'techFile',fentryid:11,fsupplierid:21}],t_ten_untender:[{fid:34,fbidprojectid:5,fsupplierid:21}],"
                + "t_bid_onlinebideval_sec:[{fentryid:13,fopensectionid:11}],t_bid_onlinebideval_sup:[{fdetailid:14,fentryid:13,fsupplierid:21}],"
                + "t_bid_backbidsction:[{fentryid:15,fsrcsectionid:11}],t_bid_backbidsuppentry:[{fdetailid:16,fentryid:15,fsupplierid:21}],"
                + "t_bid_bustalk_supplierent:[{fdetailid:17,fsupplierid:21}],t_bid_bustalk_file:[{fid:35,ftype:'comFile',fentryid:17,fsupplierid:21}],"
                + "t_bid_answerquesrecoentry:[{fentryid:18}],t_bid_answer_file:[{fid:36,ftype:'answerfile',fanswerid:18}],"
                + "t_bid_decisupplierdetail:[{fdetailid:41}],t_bid_decisionentryfile:[{fid:37,fdetailid:41}],"
                + "t_ten_confirm_bid_file:[{fid:39,fbidprojectid:'5',fsectionname:'S',fsupplierid:21,fisconfirmbutton:'1'}],"
                + "t_bid_supplierinvalid:[{fid:50,fbidopenid:10}],t_bid_invalidsection:[{fentryid:51,fid:50}],t_bid_invalidsection_l:[{fentryid:51,fname:'S'}],"
                + "t_bid_invalidsupplier:[{fdetailid:52,fentryid:51,fsupplierid:21}],"
                + "t_query_supplierentry:[{fdetailid:53}],t_bid_multiclatifyfile:[{fid:38,fmulticlarifyentryid:53}]}}");
        // Each entry gives a link table, the detail or entry id it should point at, and the
        // expected attachment name stem. For example, file 31 reaches invitation detail 3 through
        // project 5, supplier 21 and invitation 6.
        String[][] links = {{"t_bid_invite_attach", "3", "a31"}, {"t_bid_invite_regattach", "5", "a32"}, {"t_bid_open_techattach", "12", "a33"},
            {"t_bid_open_untenderattach", "12", "a34"}, {"t_bid_onlineeval_techfile", "14", "a33"}, {"t_bid_back_techattach", "16", "a33"},
            {"t_bid_bustalk_bus_attach", "17", "a35"}, {"t_bid_answerfile_attach", "18", "a36"}, {"t_bid_desc_tech_attach", "41", "a37"},
            {"t_bidde_confirm_attach", "41", "a39"}, {"t_bid_invalid_techattach", "52", "a33"}, {"t_bid_multiclarify_attach", "53", "a38"},
            {"t_bid_supclarify_attach", "53", "a38"}};
        for (String[] l : links) {
            assertEquals(1, DB.rows(l[0]).size(), l[0]);
            Map<String, Object> row = DB.rows(l[0]).get(0);
            // A link row is keyed by fdetailid, or by fentryid when it has no fdetailid key.
            assertEquals(l[1], String.valueOf(row.getOrDefault("fdetailid", row.get("fentryid"))), l[0]);
            // The linked bd_attachment carries the source attachment's name, so a33 reused in four
            // areas gives four rows, each named a33.pdf.
            assertEquals(l[2] + ".pdf", get("bd_attachment", (Long) row.get("fbasedataid")).getString("name"), l[0]);
        }
        // The bus-talk copy checks the other fields: the type is the file extension, the url is
        // the source FFileId, and the status is B.
        DynamicObject a = get("bd_attachment", (Long) DB.rows("t_bid_bustalk_bus_attach").get(0).get("fbasedataid"));
        assertEquals("pdf", a.getString("type"));
        assertEquals("/f/35", a.getString("url"));
        assertEquals("B", a.getString("status"));
        // The 13 expected links give exactly 13 bd_attachment rows, one per link, so attachment
        // 990 produces none.
        assertEquals(13, QueryServiceHelper.query("bd_attachment", "id", null).size());
        assertTrue(get("bid_scan_schedule", 1).getBoolean("isexcutflag"));
        assertEquals(1, get("bid_scan_schedule", 1).getInt("excuterouds"));
    }

    /**
     * The first %s fills billno, %<s reuses that same argument as the class name under the history
     * package, and the second %s is the method name. The trailing comma lets more entity lists
     * follow inside the braces.
     */
    private static final String SCAN = "bid_scan_schedule:[{id:1,billno:'%s',serviceclassname:'kd.scm.bid.business.history.%<s',mmethodname:'%s',"
            + "isexcutflag:false,excuterouds:0}],";

    /**
     * Both scan-driven runs must leave the scan row flagged as executed once.
     */
    private static void assertScanRows() {
        assertTrue(get("bid_scan_schedule", 1).getBoolean("isexcutflag"));
        assertEquals(1, get("bid_scan_schedule", 1).getInt("excuterouds"));
    }

    @Test
    void scanRunsProjectTimeUpgrade() {
        // Project 1 is BUSSINESS with UNIONOPEN, project 2 is TECHANDBUSS with UNIONOPEN, and
        // project 3 has only a decision date. In the SQL tables, t_bid_project_b starts with a row
        // for project 2 only.
        run(new BidScanAllAndExcuteSchedule(), "{" + String.format(SCAN, "BidProjectTimeDataUp", "updateTimeDate")
                + "bid_project:[{id:1,entitytypeid:'bid_project',doctype:'BUSSINESS',bidopentype:'UNIONOPEN',supplierinvienddate:'2024-01-10 09:00:00',"
                + "bidopendeadline:'2024-02-01 10:00:00'},{id:2,entitytypeid:'bid_project',doctype:'TECHANDBUSS',bidopentype:'UNIONOPEN',"
                + "bidopendeadline:'2024-03-01 11:00:00'},{id:3,entitytypeid:'bid_project',doctype:'TECHANDBUSS',biddecisiondate:'2024-04-01 08:00:00'}],"
                + "bid_bidopen:[{id:10,bidproject:{id:1}},{id:11,bidproject:{id:2}}],bid_bidpublish:[{id:20,bidproject:{id:1}}],"
                + "sql:{t_bid_project_b:[{fid:2,fbidopentime:'2020-01-01 00:00:00'}],t_bid_bidopen:[{fid:10,fbidprojectid:1},{fid:11,fbidprojectid:2}],"
                + "t_bid_bidpublish:[{fid:20,fbidprojectid:1}],t_bid_bidpublish_a:[{fid:20}]}}");
        DynamicObject p1 = get("bid_project", 1);
        // For BUSSINESS project 1, backbidway and bidopentype end up blank, and its supplier
        // invite end date is pushed to 23:59:59 on the same day.
        assertEquals("", p1.getString("backbidway"));
        assertEquals("", p1.getString("bidopentype"));
        assertEquals("2024-01-10 23:59:59", p1.getString("supplierinvienddate"));
        // TECHANDBUSS project 2 gets totaltechnical and keeps UNIONOPEN, and project 3's decision
        // date is pushed to the end of its day.
        assertEquals("totaltechnical", get("bid_project", 2).getString("backbidway"));
        assertEquals("UNIONOPEN", get("bid_project", 2).getString("bidopentype"));
        assertEquals("2024-04-01 23:59:59", get("bid_project", 3).getString("biddecisiondate"));
        // d1 and d2 are the bid-open deadlines of projects 1 and 2, copied into every timing
        // column.
        String d1 = "2024-02-01 10:00:00";
        String d2 = "2024-03-01 11:00:00";
        // Both projects end with values although only project 2 had a row, and project 2's 2020
        // open time is overwritten.
        for (String c : new String[] {"ftechbackbidtime", "fbusbackbidtime", "fbidopentime", "ftechopenbidtime", "fbusopenbidtime"}) {
            assertEquals(d1 + "," + d2, col("t_bid_project_b", c));
        }
        for (String c : new String[] {"fopentime", "fbusiopentime", "ftechopentime"}) {
            assertEquals(d1 + "," + d2, col("t_bid_bidopen", c));
        }
        // Publish 20 belongs to project 1, so only d1 appears in the publish tables.
        assertEquals(d1, col("t_bid_bidpublish", "fplanbidopendeadline"));
        assertEquals(d1, col("t_bid_bidpublish_a", "ftechbackbidtime"));
        assertEquals(d1, col("t_bid_bidpublish_a", "fbusbackbidtime"));
        assertScanRows();
    }

    @Test
    void scanRunsIpMonitorHistory() {
        run(new BidScanAllAndExcuteSchedule(), "{" + String.format(SCAN, "BidIPMintor", "BidIPMintorhistoryUpdate")
                + "bos_sysparameter:[{id:5,app:'bid',name:'ip_monitor_scope',value:'2'}],"
                + "bid_project:[{id:10,entitytypeid:'bid_project',billstatus:'C'},{id:11,entitytypeid:'bid_project',billstatus:'C'},"
                + "{id:12,entitytypeid:'bid_project',billstatus:'A'}],ten_online_bid:[{id:30,bidproject:{id:10},supplier:{id:5},ip:'1.1.1.1'},"
                + "{id:31,bidproject:{id:12},supplier:{id:6},ip:'1.1.1.1'},{id:32,bidproject:{id:11},supplier:{id:7},ip:'2.2.2.2'}]}");
        assertEquals("histbidding", get("bid_project", 10).getString("ipscope"));
        // Project 10, whose IP also appears on project 12, is unusual, while project 11 is normal.
        assertEquals("unusual", get("bid_project", 10).getString("ipstatus"));
        assertEquals("normal", get("bid_project", 11).getString("ipstatus"));
        // Project 12 is in status A rather than C and gets no ipstatus at all.
        assertNull(get("bid_project", 12).get("ipstatus"));
        assertScanRows();
    }

    @Test
    void projectNamesAreWrittenIntoATableAndItsLanguageTable() {
        // Project 5 has zh_CN and en_US names, project 6 only zh_CN, and project 7 none.
        seed("{sql:{t_bid_project_l:[{fid:5,flocaleid:'zh_CN',fname:'Alpha'},{fid:5,flocaleid:'en_US',fname:'AlphaEN'},{fid:6,flocaleid:'zh_CN',fname:'Beta'}]}}");
        DB.execute(null, "create table t_x (fid BIGINT PRIMARY KEY, fbidprojectid BIGINT, fbidprojectname VARCHAR(255))");
        DB.execute(null, "create table t_x_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10), fbidprojectname VARCHAR(255))");
        DB.execute(null, "insert into t_x (fid, fbidprojectid) values (1, 5), (2, 6), (3, 7)");
        BidBackBidUpdateHelper.updateName("t_x");
        // The main table takes the zh_CN name, and project 7, with no name rows, stays null.
        assertEquals("Alpha,Beta,null", col("t_x", "fbidprojectname"));
        Map<Long, String> lang = new TreeMap<>();
        DB.rows("t_x_l").forEach(r -> lang.put((Long) r.get("fid"), r.get("flocaleid") + ":" + r.get("fbidprojectname")));
        // The language table gets one zh_CN row per t_x row that has a name, so en_US is not
        // copied and row 3 gets nothing.
        assertEquals("{1=zh_CN:Alpha, 2=zh_CN:Beta}", lang.toString());
        // Renaming project 6 and running again must update the existing language row, so the count
        // stays 2.
        DB.execute(null, "update t_bid_project_l set fname = 'Gamma' where fid = 6 and flocaleid = 'zh_CN'");
        BidBackBidUpdateHelper.updateName("t_x");
        assertEquals("Alpha,Gamma,null", col("t_x", "fbidprojectname"));
        assertEquals(2, DB.rows("t_x_l").size());
        // The map is reused, and put overwrites keys 1 and 2 with the new rows.
        DB.rows("t_x_l").forEach(r -> lang.put((Long) r.get("fid"), r.get("flocaleid") + ":" + r.get("fbidprojectname")));
        assertEquals("{1=zh_CN:Alpha, 2=zh_CN:Gamma}", lang.toString());
    }

    @Test
    void openingMessageGoesToTheProjectMembers() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The bid-open time is five minutes ago for project 10 and twenty minutes ago for project
        // 11. Only project 10 yields a message.
        String recent = f.format(new Date(System.currentTimeMillis() - 5 * 60000));
        String old = f.format(new Date(System.currentTimeMillis() - 20 * 60000));
        run(new BidOpenMessageSchedule(), "{msg_template:[{id:1,msgscene:'createbidbuopen',msgentity:'bid_bidopen',msgchannel:'mcenter',"
                + "msgscenename:'开标',msgtemplate:'Open'}],bid_project:[{id:10,entitytypeid:'bid_project',name:'P1',doctype:'BUSSINESS',busopenbidtime:'"
                + recent + "',memberentity:[{user:{id:1001},respbusiness:'06'},{user:{id:1002},respbusiness:'11'}]},{id:11,entitytypeid:'bid_project',"
                + "doctype:'BUSSINESS',busopenbidtime:'" + old + "',memberentity:[{user:{id:1001},respbusiness:'06'}]}],"
                + "bid_bidopen:[{id:20,bidproject:{id:10},opentype:'BUSSINESS',billstatus:'A'},{id:21,bidproject:{id:11},opentype:'BUSSINESS',billstatus:'A'}]}");
        List<DynamicObject> msgs = QueryServiceHelper.query("msg_message", "tplscene,pkid,receivers,notifytype,title,content,entity,url,appid", null);
        assertEquals(1, msgs.size());
        DynamicObject m = msgs.get(0);
        assertEquals("createbidbuopen", m.getString("tplscene"));
        assertEquals(20L, m.getLong("pkid"));
        // Only member 1001, with respbusiness 06, receives it, and member 1002 with respbusiness
        // 11 does not.
        assertEquals("1001", m.getString("receivers"));
        assertEquals("mcenter", m.getString("notifytype"));
        assertEquals("开标", m.getString("title"));
        assertEquals("Open", m.getString("content"));
        assertEquals("bid_bidopen", m.getString("entity"));
        // The url points at bid-open bill 20 through formId and pkId.
        assertEquals("formId=bid_bidopen&pkId=20", m.getString("url"));
        assertEquals("bid", m.getString("appid"));
    }
}
