/*
 * Copies historical bid-process attachments into new bd_attachment records and links each copy to
 * the bid document row that owns it, by inserting rows into per-document link tables. execute runs
 * once, guarded by a bid_scan_schedule record, and calls one loader per business area in a fixed
 * order inside a single transaction. Each loader reads its document rows with raw SQL, splits them
 * through PageUtil, and passes each page to a deal method. The deal method maps file rows to
 * finterid values, loads the matching bos_attachment records and copies them through
 * copyBdAttachment. It then batch-inserts the link rows and saves the copies. Underscore-joined
 * string keys built on both sides tie document rows to their file rows.
 */
package kd.scm.bid.business.schedule.file;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.logging.BizLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.schedule.file.entity.BackSupplierEntry;
import kd.scm.bid.business.schedule.file.entity.BusTalkSupplierEntry;
import kd.scm.bid.business.schedule.file.entity.OnlineEvalSupplierEntry;
import kd.scm.bid.business.schedule.file.entity.OpenSectionSupplierEntry;
import kd.scm.bid.business.schedule.file.entity.SupInvitationBmSupplierEntry;
import kd.scm.bid.business.schedule.file.entity.SupInvitationRwSupplierEntry;
import kd.scm.bid.business.schedule.file.entity.SupplierinvalidEntry;
import kd.scm.bid.business.schedule.file.uitl.PageUtil;
import kd.scm.bid.common.util.BidDynamicObjectUtil;

/**
 * Keeps no state between calls apart from the logger. Every SQL text is a constant. Each insert
 * constant targets a link table of three columns: a fresh primary key, the id of the owning row,
 * and the id of a newly built bd_attachment.
 */
public class BidFileHistoryDataUp extends AbstractTask {
    /**
     * Used only to log the Throwable caught around a save; progress messages go through BizLog
     * instead.
     */
    Log log = LogFactory.getLog(BidFileHistoryDataUp.class);

    // 供应商入围 入围
    private static final String QUERY_SIRW_SUPPLIER_SQL = "select a.fbidprojectid, c.fsupplierid, c.fisregister, c"
            + ".fannouncementid, c.finvitation, c.fdetailid from t_bid_supplierinvitation a "
            + " inner join t_bid_suppinvisectentry b on a.fid = b.fid "
            + " inner join t_bid_suppinvisuppdetail c on b.fentryid  = c.fentryid where finvitefile > 0";
    // 供应商入围 报名
    private static final String QUERY_SIBM_SUPPLIER_SQL = "select a.fbidprojectid, c.fsupplierid, c.fdetailid "
            + " from t_bid_supplierinvitation a inner join t_bid_suppenrollentry b on a.fid = b.fid "
            + " inner join t_bid_suppenrolldetail c on b.fentryid  = c.fentryid where fregisterfile > 0";
    // 供应商入围 入围 & 报名
    private static final String QUERY_BMRW_SUPPLIER_SQL = "select fid,ftype,fbidprojectid,fsupplierid,fannouncementid"
            + ",finvitationid from t_ten_registerinvite_file where ";
    // 供应商入围 入围 入库SQL
    private static final String INSERT_INVITE_ATTACH_SQL = "insert into t_bid_invite_attach(fpkid, fdetailid, "
            + "fbasedataid) values (?,?,?)";
    // 供应商入围 报名 入库SQL
    private static final String INSERT_INVITE_REGAATTACH_SQL = "insert into t_bid_invite_regattach(fpkid, fdetailid," +
            " fbasedataid) values (?,?,?)";
    // 开标淘汰原因 查询SQL
    private static final String TEN_UNTENDER_SQL = "select fid, fbidprojectid, fsupplierid from t_ten_untender where ";
    // 开标供应商明细查询SQL
    private static final String BID_OPEN_SECTION_SUPPLIER_ENTRY_SQL = "select a.fid, a.fbidprojectid, b.fentryid, c"
            + ".fdetailid, c.fsupplierid, c.funtenderfile from t_bid_bidopen a inner join t_bid_bidopen_bidsection b "
            + "on a.fid = b.fid inner join t_bid_bidopen_supplier c on b.fentryid = c.fentryid";
    //投标文件明细表查询SQL
    private static final String BID_OPEN_SUPPLIER_ENTRY_SQL = "select fid,ftype,fentryid,fsupplierid from "
            + "t_bid_bidopen_file where ";
    /**
     * The five bid-opening link tables share one column layout. dealBidOpenFile picks among the
     * first four by the ftype stored in t_bid_bidopen_file, while the untender table is fed from
     * t_ten_untender.
     */
    private static final String BID_OPEN_INSERT_COMFILE_SQL = "insert into t_bid_open_comattach(fpkid, fdetailid, "
            + "fbasedataid) values (?,?,?)";
    /**
     * Receives the copies of file rows whose ftype is techFile.
     */
    private static final String BID_OPEN_INSERT_TECHFILE_SQL = "insert into t_bid_open_techattach(fpkid, fdetailid, " +
            "fbasedataid) values (?,?,?)";
    /**
     * Receives the copies of file rows whose ftype is tenFile.
     */
    private static final String BID_OPEN_INSERT_TENFILE_SQL = "insert into t_bid_open_tenattach(fpkid, fdetailid, " +
            "fbasedataid) values (?,?,?)";
    /**
     * Receives the copies of file rows whose ftype is otherFile.
     */
    private static final String BID_OPEN_INSERT_OTHERFILE_SQL = "insert into t_bid_open_otherattach(fpkid, fdetailid,"
            + " fbasedataid) values (?,?,?)";
    /**
     * Fed from t_ten_untender rows, which are matched by project and supplier rather than by
     * section entry.
     */
    private static final String BID_OPEN_INSERT_UNTENDERFILE_SQL = "insert into t_bid_open_untenderattach(fpkid," +
            " fdetailid, fbasedataid) values (?,?,?)";
    // 回标供应商明细查询SQL
    private static final String REBCAK_SUPENTRY_QUERY_SQL = "select a.fsrcsectionid,b.fsupplierid,b.fdetailid from "
            + "t_bid_backbidsction a left join t_bid_backbidsuppentry b on a.fentryid = b.fentryid";
    /**
     * Back-bid link tables. dealBackBidFile fills them from the bid-opening file rows, found
     * through the back section's source section id.
     */
    private static final String REBCAK_TECHFILE_INSERT_SQL = "insert into t_bid_back_techattach(fpkid, fdetailid, "
            + "fbasedataid) values (?,?,?)";
    private static final String REBCAK_COMFILE_INSERT_SQL = "insert into t_bid_back_comattach(fpkid, fdetailid, "
            + "fbasedataid) values (?,?,?)";
    private static final String REBCAK_TENFILE_INSERT_SQL = "insert into t_bid_back_tenattach(fpkid, fdetailid, "
            + "fbasedataid) values (?,?,?)";
    private static final String REBCAK_OTHERFILE_INSERT_SQL = "insert into t_bid_back_otherattach(fpkid, fdetailid, "
            + "fbasedataid) values (?,?,?)";
    // 在线评标供应商明细查询SQL
    private static final String BID_ONLIEEVAL_SECTION_SUPPLIER_ENTRY_SQL = "select a.fentryid, a.fopensectionid, b"
            + ".fdetailid, b.fsupplierid from t_bid_onlinebideval_sec a left join t_bid_onlinebideval_sup b on a"
            + ".fentryid = b.fentryid";
    /**
     * Only comFile and techFile rows are copied for online evaluation, so there are just these two
     * link tables.
     */
    private static final String BID_ONLINE_EVAL_TECHFILE_SQL = "insert into t_bid_onlineeval_techfile(fpkid, fdetailid"
            + ", fbasedataid) values (?,?,?)";
    /**
     * Receives the copies of file rows whose ftype is comFile, linked to the online-evaluation
     * supplier detail.
     */
    private static final String BID_ONLINE_EVAL_COMFILE_SQL = "insert into t_bid_onlineeval_comfile(fpkid, fdetailid, "
            + "fbasedataid) values (?,?,?)";
    // 商务谈判开启查询SQL
    private static final String BUSTALK_FILE_SQL = "select fid, ftype, fentryid, fsupplierid from t_bid_bustalk_file "
            + "where ";
    /**
     * Supplies (detail id, supplier id) pairs for business talks. busTak then uses the detail id
     * as the fentryid filter on t_bid_bustalk_file.
     */
    private static final String BUSTALK_SUPPLIER_FILE_SQL = "select fdetailid, fsupplierid from t_bid_bustalk_supplierent";
    /**
     * Business-talk link tables for the techFile, comFile and otherFile types; there is no tenFile
     * table for this area.
     */
    private static final String BUSTALK_TECHFILE_INSERT_SQL = "insert into t_bid_bustalk_tech_attach(fpkid, fdetailid,"
            + " fbasedataid) values (?,?,?)";
    private static final String BUSTALK_COMFILE_INSERT_SQL = "insert into t_bid_bustalk_bus_attach(fpkid, fdetailid, " +
            "fbasedataid) values (?,?,?)";
    private static final String BUSTALK_OTHERFILE_INSERT_SQL = "insert into t_bid_bustalk_othe_attach(fpkid, fdetailid" +
            ", fbasedataid) values (?,?,?)";
    // 定标文件查询SQL
    private static final String DECISION_FILE_QUERY_SQL = "select fid, fdetailid from t_bid_decisionentryfile where ";
    private static final String DECISION_SUPPLIERENTRY_QUERY_SQL = "select fdetailid,fcommfile,ftechfile,fbidconfirmfile " +
            "from t_bid_decisupplierdetail";
    /**
     * dealDecisionFile chooses between this table and the next one by the source attachment's
     * fattachmentpanel value, techfilepanel or commfilepanel.
     */
    private static final String DECISION_TECHFILE_INSERT_SQL = "insert into t_bid_desc_tech_attach(fpkid, fdetailid, " +
            "fbasedataid) values (?,?,?)";
    private static final String DECISION_COMFILE_INSERT_SQL = "insert into t_bid_decs_comm_attach(fpkid, fdetailid, "
            + "fbasedataid) values (?,?,?)";
    // 定标中标文件查询SQL
    private static final String DECISION_COMFIRM_FILE_QUERY_SQL = "select fid, fbidprojectid, fsectionname, fsupplierid "
            + "from t_ten_confirm_bid_file where fisconfirmbutton = '1' and fbidprojectid in(%s)";
    /**
     * Filled for both bid_decision and rebm_decision documents. The value stored in fdetailid is
     * the primary key of the supplierentry row.
     */
    private static final String DECISION_CONFIRMFILE_INSERT_SQL = "insert into t_bidde_confirm_attach(fpkid, fdetailid,"
            + " fbasedataid) values (?,?,?)" ;
    // 答疑文件查询SQL
    private static final String ANSWER_FILE_QUERY_SQL = "select fid, ftype, fanswerid from t_bid_answer_file where ";
    /**
     * Each fentryid read here is one question record entry. dealAnswerFile matches it against
     * fanswerid in t_bid_answer_file.
     */
    private static final String ANSWER_ENTRY_QUERY_SQL = "select fentryid from t_bid_answerquesrecoentry";
    /**
     * Answer and question link tables are keyed by fentryid, not fdetailid.
     */
    private static final String ANSWER_FILE_INSERT_SQL = "insert into t_bid_answerfile_attach(fpkid, fentryid, "
            + "fbasedataid) values (?,?,?)";
    /**
     * Receives the copies of questionfile rows.
     */
    private static final String ANSWER_QUESTION_INSERT_SQL = "insert into t_bid_questionfile_attach(fpkid, fentryid, "
            + "fbasedataid) values (?,?,?)";
    // 供应商淘汰查询SQL
    private static final String SUPPLIERINVALID_SUPENTRY_QUERY_SQL ="select a.fbidopenid, c.fname, d.fsupplierid, d" +
            ".fdetailid from t_bid_supplierinvalid a inner join t_bid_invalidsection b on a.fid = b.fid inner join " +
            "t_bid_invalidsection_l c on c.fentryid = b.fentryid inner join t_bid_invalidsupplier d on d.fentryid =" +
            " b.fentryid";
    /**
     * Joins each bid opening to its sections, their section-name rows and their file rows. The
     * select order is opening id, section name, supplier, type, then file id.
     * dealBidInvalidFileData reads the columns by that position to build its four-part key.
     */
    private static final String BID_OPEN_FILE_SQL = "select a.fid, c.fname, d.fsupplierid, d.ftype, d.fid as fileid" +
            " from t_bid_bidopen a inner join t_bid_bidopen_bidsection b on a.fid = b.fid inner join t_bid_bidopen_bidsection_l " +
            "c on b.fentryid = c.fentryid inner join t_bid_bidopen_file d on d.fentryid = b.fentryid where ";
    /**
     * Elimination link tables, one per opening file type, written by dealBidInvalidFileData.
     */
    private static final String SUPPLIERINVALID_TECHFILE_INSERT_SQL = "insert into t_bid_invalid_techattach(fpkid, fdetailid, " +
            "fbasedataid) values (?,?,?)";
    private static final String SUPPLIERINVALID_COMFILE_INSERT_SQL = "insert into t_bid_invalid_comattach(fpkid, fdetailid, " +
            "fbasedataid) values (?,?,?)";
    private static final String SUPPLIERINVALID_TENFILE_INSERT_SQL = "insert into t_bid_invalid_tenattach(fpkid, fdetailid, " +
            "fbasedataid) values (?,?,?)";
    private static final String SUPPLIERINVALID_OTHERFILE_INSERT_SQL = "insert into t_bid_invalid_otherattach(fpkid, fdetailid, " +
            "fbasedataid) values (?,?,?)";
    // 多轮澄清查询SQL
    private static final String MULTIQUESTCLARIFY_SUPPENTRY_QUERY_SQL = "select fdetailid from t_query_supplierentry";
    /**
     * dealQuestionClarifyFile keys these rows by fmulticlarifyentryid and uses fid as the finterid
     * to look up.
     */
    private static final String MULTIQUESTCLARIFY_FILE_QUERY_SQL = "select fid, fmulticlarifyentryid from t_bid_multiclatifyfile where ";
    /**
     * This table and the next one receive the very same parameter rows. Each copied attachment is
     * therefore linked once through fentryid and once through fdetailid, with the same fpkid value
     * in both tables.
     */
    private static final String MULTIQUESTCLARIFY_INSERT_QUERY_SQL_1 = "insert into t_bid_multiclarify_attach(fpkid, " +
            "fentryid, fbasedataid) values (?,?,?)";
    private static final String MULTIQUESTCLARIFY_INSERT_QUERY_SQL_2 = "insert into t_bid_supclarify_attach(fpkid, " +
            "fdetailid, fbasedataid) values (?,?,?)";


    /**
     * Returns at once if a bid_scan_schedule record with billno BidFileHistoryDataUp already has
     * isexcutflag true. Otherwise each phase runs in order with page size 500 inside one
     * requiresNew transaction. On success the schedule is marked executed and its round count is
     * raised. Any Throwable resets the flag to false, marks the transaction for rollback, logs the
     * error and rethrows it.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The timestamp is used only in the skip message below.
        String format = getCurrentDate();
        QFilter qFilter = new QFilter("isexcutflag", "=", Boolean.TRUE);
        QFilter billNoQFilter = new QFilter("billno", "=", "BidFileHistoryDataUp");
        // Only the null check on this load decides the skip. The field list matters for nothing
        // else here.
        DynamicObject bidFileHistoryDataUp = BusinessDataServiceHelper.loadSingle("bid_scan_schedule", "id,billno,serviceclassname,mmethodname,excuterouds,executedate,appid", new QFilter[]{qFilter,billNoQFilter});
        // 已执行过则不再执行
        if (bidFileHistoryDataUp != null) {
            BizLog.log("BidFileHistoryDataUp Excute Date = " + format + ", has not data is excute!");
            return;
        }
        // Outer transaction. The link-row inserts issued by the phases run in it, while each
        // attachment save opens its own requiresNew transaction.
        try (TXHandle h = TX.requiresNew()) {
            try {
                // Computed once and passed to every phase, so each bos_attachment load in the
                // phases requests the same property list.
                String bosAttachmentProperties = BidDynamicObjectUtil.getAllSelectProperties("bos_attachment");
                BizLog.log("附件升级：处理供方入围历史开始");
                // 500 is the page size each phase passes to PageUtil. Each deal call handles one
                // page's rows and issues its IN-list queries for that page only.
                supplierInvitationData(bosAttachmentProperties,500);
                BizLog.log("附件升级：处理供方入围历史结束");
                BizLog.log("附件升级：处理开标历史开始");
                // Phases are independent lookups over different tables. Their order only decides
                // which link tables are filled first if a later phase throws.
                bidOpenData(bosAttachmentProperties,500);
                BizLog.log("附件升级：处理开标历史结束");
                BizLog.log("附件升级：处理在线评标开始");
                onlineEval(bosAttachmentProperties,500);
                BizLog.log("附件升级：处理在线评标结束");
                BizLog.log("附件升级：处理回标开始");
                backBid(bosAttachmentProperties,500);
                BizLog.log("附件升级：处理回标结束");
                BizLog.log("附件升级：处理商务谈判开始");
                busTak(bosAttachmentProperties,500);
                BizLog.log("附件升级：处理商务谈判结束");
                BizLog.log("附件升级：处理答疑开始");
                answer(bosAttachmentProperties,500);
                BizLog.log("附件升级：处理答疑结束");
                BizLog.log("附件升级：处理定标开始");
                decision(bosAttachmentProperties,500);
                // Runs after decision within the same log bracket. It covers the confirmed
                // winning-bid files, which are held in t_ten_confirm_bid_file rather than in the
                // decision entry files.
                decisionConfirmBidFile(bosAttachmentProperties,500);
                BizLog.log("附件升级：处理定标结束");
                BizLog.log("附件升级：处理供应商淘汰历史开始");
                bidInvalidData(bosAttachmentProperties,500);
                BizLog.log("附件升级：处理供应商淘汰历史结束");
                BizLog.log("附件升级：处理供应商质疑、澄清历史开始");
                questionClarifyData(bosAttachmentProperties,500);
                BizLog.log("附件升级：处理供应商质疑、澄清历史结束");
                //执行完成后执行次数+1，并将isexcutflag设置为true
                updateScheduleState("BidFileHistoryDataUp", true);
            } catch (Throwable ex) {
                //发生异常，将定时任务状态设置为可执行
                updateScheduleState("BidFileHistoryDataUp", false);
                h.markRollback();
                log.error(ex);
                throw ex;
            }
        }
    }

    // 供应商淘汰
    public void bidInvalidData(String bosAttachmentProperties,int pageNum){
        // Reads every eliminated-supplier row with its opening id, section name, supplier and
        // detail id. Pages are handed to dealBidInvalidFileData together with that page's opening
        // ids as the IN filter.
        List<SupplierinvalidEntry> supplierinvalidEntryList = new ArrayList<>();
        DB.query(DBRoute.of("scm"), SUPPLIERINVALID_SUPENTRY_QUERY_SQL, rs -> {
            while (rs.next()) {
                // Column positions follow SUPPLIERINVALID_SUPENTRY_QUERY_SQL: fbidopenid, fname,
                // fsupplierid, fdetailid.
                SupplierinvalidEntry supplierinvalidEntry = new SupplierinvalidEntry(rs.getLong(1), rs.getString(2), rs.getLong(3), rs.getLong(4));
                supplierinvalidEntryList.add(supplierinvalidEntry);
            }
            return null;
        });
        BizLog.log("附件升级：处理淘汰单数据size：" + supplierinvalidEntryList.size());
        // PageUtil returns the pages keyed by an Integer, and each value is cast back to the entry
        // type.
        Map<Integer, List<?>> listMap = PageUtil.listPage(supplierinvalidEntryList,pageNum);
        for (Map.Entry<Integer, List<?>> listData : listMap.entrySet()){
            List<SupplierinvalidEntry> currentList = (List<SupplierinvalidEntry>)listData.getValue();
            // Empty or null pages are skipped so no IN clause is built from an empty list.
            if (currentList == null || currentList.size() <= 0){
                continue;
            }
            // Opening ids repeat when several suppliers or sections share one opening. They go
            // into the IN list as they are.
            List<Object> openIdList = currentList.stream().map(SupplierinvalidEntry::getFbidopenid).collect(Collectors.toList());
            dealBidInvalidFileData(bosAttachmentProperties,openIdList,currentList);
        }
    }

    /**
     * Copies the bid-opening files of each eliminated supplier into the elimination link tables.
     * The map key is opening_section name_supplier_type. For example, opening 5001, section S1,
     * supplier 77 and type techFile give "5001_S1_77_techFile". Both sides build the key with
     * String.format, so an id must print the same from rs.getString and from the Long getters.
     */
    public void dealBidInvalidFileData(String bosAttachmentProperties,List<Object> openIdList,List<SupplierinvalidEntry> currentList){
        Map<String,String> bidTenFileMap = new HashMap<>();
        SqlBuilder sb = new SqlBuilder();
        sb.append(BID_OPEN_FILE_SQL);
        sb.appendIn("a.fid", openIdList);
        DB.query(DBRoute.of("scm"), sb, rs -> {
            while (rs.next()) {
                String key = String.format("%s_%s_%s_%s" , rs.getString(1),rs.getString(2),rs.getString(3),rs.getString(4));
                // A later row with the same key replaces an earlier one. At most one file id
                // survives per opening, section, supplier and type.
                bidTenFileMap.put(key, rs.getString(5));
            }
            return null;
        });
        BizLog.log("附件升级：处理淘汰单数据bidTenFileMap："+bidTenFileMap.size());
        Map<String,List<DynamicObject>> tenAttachmentMap = new HashMap<>();
        // The attachment load is skipped when no file row matched. The empty map then makes every
        // lookup below fall back to an empty list.
        if(bidTenFileMap != null && bidTenFileMap.size() > 0){
            DynamicObject[] tenAttachmentArray = BusinessDataServiceHelper.load("bos_attachment", bosAttachmentProperties,new QFilter[]{new QFilter("finterid", QCP.in, bidTenFileMap.values())});
            // Grouping by finterid lets one file id own several attachments. Each of them is
            // copied separately and gets its own link row.
            tenAttachmentMap = Arrays.stream(tenAttachmentArray)
                    .collect(Collectors.groupingBy(t -> t.getString("finterid")));
        }
        BizLog.log("附件升级：处理淘汰单数据tenAttachmentMap："+tenAttachmentMap.size());
        List<Object[]> comFileParamList = new ArrayList<>();
        List<Object[]> techFileParamList = new ArrayList<>();
        List<Object[]> tenFileParamList = new ArrayList<>();
        List<Object[]> otherFileParamList = new ArrayList<>();
        List<DynamicObject> saveAttachmentList = new ArrayList<>();
        // Every entry is checked against the four file types. A type with no file row, or a file
        // id with no attachments, adds nothing.
        for(SupplierinvalidEntry supplierinvalidEntry : currentList){

            String comFileKey = String.format("%s_%s_%s_%s", supplierinvalidEntry.getFbidopenid(), supplierinvalidEntry.getFname(), supplierinvalidEntry.getFsupplierid(),"comFile");
            String comFileFid = bidTenFileMap.get(comFileKey);
            if(StringUtils.isNotBlank(comFileFid)){
                List<DynamicObject> attachmentList = tenAttachmentMap.getOrDefault(comFileFid,new ArrayList<>());
                for (DynamicObject attachment : attachmentList) {
                    DynamicObject newAttachment = copyBdAttachment(attachment);
                    saveAttachmentList.add(newAttachment);
                    // The link row holds a fresh primary key, the elimination detail id, and the
                    // copy's id. That id is already set by copyBdAttachment, so the link can be
                    // written before the copy is saved.
                    Object[] paramArr = {ID.genLongId(), supplierinvalidEntry.getFdetailid(), newAttachment.getLong("id")};
                    comFileParamList.add(paramArr);
                }
            }
            String techFileKey = String.format("%s_%s_%s_%s", supplierinvalidEntry.getFbidopenid(), supplierinvalidEntry.getFname(), supplierinvalidEntry.getFsupplierid(),"techFile");
            String techFileFid = bidTenFileMap.get(techFileKey);
            if(StringUtils.isNotBlank(techFileFid)) {
                List<DynamicObject> attachmentList = tenAttachmentMap.getOrDefault(techFileFid,new ArrayList<>());
                for (DynamicObject attachment : attachmentList) {
                    DynamicObject newAttachment = copyBdAttachment(attachment);
                    saveAttachmentList.add(newAttachment);
                    Object[] paramArr = {ID.genLongId(), supplierinvalidEntry.getFdetailid(), newAttachment.getLong("id")};
                    techFileParamList.add(paramArr);
                }
            }
            String tenFileKey = String.format("%s_%s_%s_%s", supplierinvalidEntry.getFbidopenid(), supplierinvalidEntry.getFname(), supplierinvalidEntry.getFsupplierid(),"tenFile");
            String tenFileFid = bidTenFileMap.get(tenFileKey);
            if(StringUtils.isNotBlank(tenFileFid)) {
                List<DynamicObject> attachmentList = tenAttachmentMap.getOrDefault(tenFileFid,new ArrayList<>());
                for (DynamicObject attachment : attachmentList) {
                    DynamicObject newAttachment = copyBdAttachment(attachment);
                    saveAttachmentList.add(newAttachment);
                    Object[] paramArr = {ID.genLongId(), supplierinvalidEntry.getFdetailid(), newAttachment.getLong("id")};
                    tenFileParamList.add(paramArr);
                }
            }
            String otherFileKey = String.format("%s_%s_%s_%s", supplierinvalidEntry.getFbidopenid(), supplierinvalidEntry.getFname(), supplierinvalidEntry.getFsupplierid(),"otherFile");
            String otherFileFid = bidTenFileMap.get(otherFileKey);
            if(StringUtils.isNotBlank(otherFileFid)) {
                List<DynamicObject> attachmentList = tenAttachmentMap.getOrDefault(otherFileFid,new ArrayList<>());
                for (DynamicObject attachment : attachmentList) {
                    DynamicObject newAttachment = copyBdAttachment(attachment);
                    saveAttachmentList.add(newAttachment);
                    Object[] paramArr = {ID.genLongId(), supplierinvalidEntry.getFdetailid(), newAttachment.getLong("id")};
                    otherFileParamList.add(paramArr);
                }
            }
        }
        // Link rows go into four separate lists so each list can be sent as one batch to its own
        // table.
        BizLog.log("附件升级：处理淘汰单【DB】保存附件数据saveAttachmentList："+saveAttachmentList.size());
        // Link rows are inserted before the copies are saved. Both use ids fixed in memory, so
        // this order does not depend on keys generated by the database.
        if(comFileParamList != null && comFileParamList.size() > 0){
            DB.executeBatch(DBRoute.of("scm"), SUPPLIERINVALID_COMFILE_INSERT_SQL, comFileParamList);
        }
        if(techFileParamList != null && techFileParamList.size() > 0){
            DB.executeBatch(DBRoute.of("scm"), SUPPLIERINVALID_TECHFILE_INSERT_SQL, techFileParamList);
        }
        if(tenFileParamList != null && tenFileParamList.size() > 0){
            DB.executeBatch(DBRoute.of("scm"), SUPPLIERINVALID_TENFILE_INSERT_SQL, tenFileParamList);
        }
        if(otherFileParamList != null && otherFileParamList.size() > 0){
            DB.executeBatch(DBRoute.of("scm"), SUPPLIERINVALID_OTHERFILE_INSERT_SQL, otherFileParamList);
        }
        if(saveAttachmentList != null && saveAttachmentList.size() > 0){
            // The copies are saved in their own requiresNew transaction. A save failure rolls back
            // only this save, then rethrows to execute.
            try (TXHandle h = TX.requiresNew()) {
                try {
                    SaveServiceHelper.save(saveAttachmentList.toArray(new DynamicObject[]{}));
                } catch (Throwable ex) {
                    h.markRollback();
                    log.error(ex);
                    throw ex;
                }
            }
        }
        BizLog.log("附件升级：处理淘汰单【DB】保存成功");
    }

    //供应商入围
    public void supplierInvitationData(String bosAttachmentProperties,int pageNum){
        List<SupInvitationRwSupplierEntry> rwSupplierEntryList = new ArrayList<>();
        DB.query(DBRoute.of("scm"), QUERY_SIRW_SUPPLIER_SQL, rs -> {
            while (rs.next()) {
                // Column positions follow QUERY_SIRW_SUPPLIER_SQL: project, supplier, fisregister,
                // announcement, invitation, detail.
                SupInvitationRwSupplierEntry rwSupplierEntry = new SupInvitationRwSupplierEntry(rs.getLong(1), rs.getLong(2),rs.getBoolean(3),rs.getLong(4),rs.getLong(5),rs.getLong(6));
                rwSupplierEntryList.add(rwSupplierEntry);
            }
            return null;
        });
        BizLog.log("附件升级：处理供方入围【入围】数据size：" + rwSupplierEntryList.size());
        Map<Integer, List<?>> listMap = PageUtil.listPage(rwSupplierEntryList,pageNum);
        for (Map.Entry<Integer, List<?>> listData : listMap.entrySet()){
            List<SupInvitationRwSupplierEntry> currentList = (List<SupInvitationRwSupplierEntry>)listData.getValue();
            if (currentList == null || currentList.size() <= 0){
                continue;
            }
            // Project ids of the page form the IN filter on t_ten_registerinvite_file. Duplicates
            // are passed on unchanged.
            List<Object> bidProjectList = currentList.stream().map(SupInvitationRwSupplierEntry::getFbidprojectid).collect(Collectors.toList());
            dealRwSupplierInvitationFileData(bosAttachmentProperties,bidProjectList,currentList);
        }
        // The enrollment pass starts only after every invitation page has been processed.
        List<SupInvitationBmSupplierEntry> bmSupplierEntryList = new ArrayList<>();
        DB.query(DBRoute.of("scm"), QUERY_SIBM_SUPPLIER_SQL, rs -> {
            while (rs.next()) {
                SupInvitationBmSupplierEntry bmSupplierEntry = new SupInvitationBmSupplierEntry(rs.getLong(1), rs.getLong(2),rs.getLong(3));
                bmSupplierEntryList.add(bmSupplierEntry);
            }
            return null;
        });
        BizLog.log("附件升级：处理供方入围【报名】数据size：" + bmSupplierEntryList.size());
        Map<Integer, List<?>> bmListMap = PageUtil.listPage(bmSupplierEntryList,pageNum);
        for (Map.Entry<Integer, List<?>> listData : bmListMap.entrySet()){
            List<SupInvitationBmSupplierEntry> currentList = (List<SupInvitationBmSupplierEntry>)listData.getValue();
            if (currentList == null || currentList.size() <= 0){
                continue;
            }
            List<Object> bidProjectList = currentList.stream().map(SupInvitationBmSupplierEntry::getFbidprojectid).collect(Collectors.toList());
            dealBmSupplierInvitationFileData(bosAttachmentProperties,bidProjectList,currentList);
        }
    }

    /**
     * Links invitation file attachments to invitation detail rows. A register file row is keyed
     * project_supplier_announcement and an invitation file row is keyed
     * project_supplier_invitation. For example, project 10, supplier 20 and announcement 30 give
     * "10_20_30". An entry with fisregister true looks up that key. An entry with fisregister
     * false uses its finvitation value as the third part instead.
     */
    public void dealRwSupplierInvitationFileData(String bosAttachmentProperties,List<Object> bidProjectList,
                                                 List<SupInvitationRwSupplierEntry> currentList){
        Map<String,String> registerFileMap = new HashMap<>();
        SqlBuilder sb = new SqlBuilder();
        sb.append(QUERY_BMRW_SUPPLIER_SQL);
        sb.appendIn("fbidprojectid", bidProjectList);
        DB.query(DBRoute.of("scm"), sb, rs -> {
            while (rs.next()) {
                String type = rs.getString(2);
                String key = null;
                // A row whose type is neither register nor invitation is stored under the null
                // key, which no entry key can equal.
                if ("register".equals(type)){
                    key = String.format("%s_%s_%s" , rs.getLong(3),rs.getLong(4),rs.getLong(5));
                }else if ("invitation".equals(type)){
                    key = String.format("%s_%s_%s" , rs.getLong(3),rs.getLong(4),rs.getLong(6));
                }
                registerFileMap.put(key, rs.getString(1));
            }
            return null;
        });
        BizLog.log("附件升级：处理供方入围【入围registerFileMap】附件数量："+registerFileMap.size());
        // With no file rows for the page, nothing is loaded, inserted or saved.
        if(!registerFileMap.isEmpty()){
            DynamicObject[] bosAttachmentArray = BusinessDataServiceHelper.load("bos_attachment", bosAttachmentProperties, new QFilter[]{new QFilter("finterid", QCP.in, registerFileMap.values())});
            Map<String,List<DynamicObject>> attachmentMap = Arrays.stream(bosAttachmentArray).collect(Collectors.groupingBy(t -> t.getString("finterid")));
            String key = null;
            List<DynamicObject> saveBdAttachmentList = new ArrayList<>();
            // 2000 is only an initial capacity hint; the list grows past it as needed.
            List<Object[]> supplierEntryParamList = new ArrayList<>(2000);
            for(SupInvitationRwSupplierEntry supplierEntry : currentList) {
                // fisregister decides which of the two id columns must match the third part of the
                // file key.
                if(supplierEntry.getFisregister()){
                    key =  String.format("%s_%s_%s" , supplierEntry.getFbidprojectid() , supplierEntry.getFsupplierid() , supplierEntry.getFannouncementid());
                }else{
                    key =  String.format("%s_%s_%s" , supplierEntry.getFbidprojectid() , supplierEntry.getFsupplierid() , supplierEntry.getFinvitation());
                }
                String fInterId = registerFileMap.get(key);
                // Entries with no file row for their key are skipped.
                if (StringUtils.isBlank(fInterId)) {
                    continue;
                }
                List<DynamicObject> attachmentList = attachmentMap.getOrDefault(fInterId,new ArrayList<>());
                for (DynamicObject attachment : attachmentList) {
                    DynamicObject newAttachment = copyBdAttachment(attachment);
                    Object[] paramArr = {ID.genLongId(), supplierEntry.getFdetailid(), newAttachment.getLong("id")};
                    supplierEntryParamList.add(paramArr);
                    saveBdAttachmentList.add(newAttachment);
                }
            }
            BizLog.log("附件升级：处理供方入围【入围】DB保存数据大小saveBdAttachmentList: " + saveBdAttachmentList.size());
            if(supplierEntryParamList != null && supplierEntryParamList.size() > 0){
                // Link rows reference fdetailid of t_bid_suppinvisuppdetail.
                DB.executeBatch(DBRoute.of("scm"), INSERT_INVITE_ATTACH_SQL, supplierEntryParamList);
            }
            if(saveBdAttachmentList != null && saveBdAttachmentList.size() > 0){
                // The copies are saved in a separate requiresNew transaction from the link
                // inserts.
                try (TXHandle h = TX.requiresNew()) {
                    try {
                        SaveServiceHelper.save(saveBdAttachmentList.toArray(new DynamicObject[]{}));
                    } catch (Throwable ex) {
                        h.markRollback();
                        log.error(ex);
                        throw ex;
                    }
                }
            }
            BizLog.log("附件升级：处理供方入围【入围】DB保存成功");
        }
    }

    /**
     * Links enrollment file attachments to enrollment detail rows. Only register file rows get a
     * key, made of project and supplier, for example "10_20". Rows of other types all go under the
     * null key, which no entry key matches. A later register row for the same project and supplier
     * overwrites an earlier one, whatever its announcement.
     */
    public void dealBmSupplierInvitationFileData(String bosAttachmentProperties,List<Object> bidProjectList,
                                                 List<SupInvitationBmSupplierEntry> currentList){
        Map<String,String> registerFileMap = new HashMap<>();
        SqlBuilder sb = new SqlBuilder();
        sb.append(QUERY_BMRW_SUPPLIER_SQL);
        sb.appendIn("fbidprojectid", bidProjectList);
        DB.query(DBRoute.of("scm"), sb, rs -> {
            while (rs.next()) {
                String type = rs.getString(2);
                String key = null;
                if ("register".equals(type)){
                    key = String.format("%s_%s" , rs.getLong(3),rs.getLong(4));
                }
                registerFileMap.put(key, rs.getString(1));
            }
            return null;
        });
        BizLog.log("附件升级：处理供方入围【报名registerFileMap】附件数量："+registerFileMap.size());
        if(!registerFileMap.isEmpty()){
            DynamicObject[] bosAttachmentArray = BusinessDataServiceHelper.load("bos_attachment", bosAttachmentProperties, new QFilter[]{new QFilter("finterid", QCP.in, registerFileMap.values())});
            Map<String,List<DynamicObject>> attachmentMap = Arrays.stream(bosAttachmentArray).collect(Collectors.groupingBy(t -> t.getString("finterid")));
            String key = null;
            List<DynamicObject> saveBdAttachmentList = new ArrayList<>();
            List<Object[]> supplierEntryParamList = new ArrayList<>(2000);
            for(SupInvitationBmSupplierEntry supplierEntry : currentList) {
                // The key has no announcement or invitation part, so every enrollment entry of one
                // supplier in one project gets the same attachments.
                key =  String.format("%s_%s" , supplierEntry.getFbidprojectid() , supplierEntry.getFsupplierid());
                String fInterId = registerFileMap.get(key);
                if (StringUtils.isBlank(fInterId)) {
                    continue;
                }
                List<DynamicObject> attachmentList = attachmentMap.getOrDefault(fInterId,new ArrayList<>());
                for (DynamicObject attachment : attachmentList) {
                    DynamicObject newAttachment = copyBdAttachment(attachment);
                    Object[] paramArr = {ID.genLongId(), supplierEntry.getFdetailid(), newAttachment.getLong("id")};
                    supplierEntryParamList.add(paramArr);
                    saveBdAttachmentList.add(newAttachment);
                }
            }
            BizLog.log("附件升级：处理供方入围【报名】保存DB附件数量saveBdAttachmentList："+saveBdAttachmentList.size());
            if(supplierEntryParamList != null && supplierEntryParamList.size() > 0){
                // Link rows go to the enrollment table, not the invitation table used in the first
                // pass.
                DB.executeBatch(DBRoute.of("scm"), INSERT_INVITE_REGAATTACH_SQL, supplierEntryParamList);
            }
            if(saveBdAttachmentList != null && saveBdAttachmentList.size() > 0){
                try (TXHandle h = TX.requiresNew()) {
                    try {
                        SaveServiceHelper.save(saveBdAttachmentList.toArray(new DynamicObject[]{}));
                    } catch (Throwable ex) {
                        h.markRollback();
                        log.error(ex);
                        throw ex;
                    }
                }
            }
            BizLog.log("附件升级：处理供方入围【报名】保存DB成功");
        }
    }

    //开标
    public void bidOpenData(String bosAttachmentProperties,int pageNum){
        List<OpenSectionSupplierEntry> bidOpenSupplierEntryList = new ArrayList<>();
        DB.query(DBRoute.of("scm"), BID_OPEN_SECTION_SUPPLIER_ENTRY_SQL, rs -> {
            while (rs.next()) {
                // Constructor arguments follow the select order: opening id, project, section
                // entry, detail, supplier.
                OpenSectionSupplierEntry openSupplierEntry = new OpenSectionSupplierEntry(rs.getLong(1),rs.getLong(2),rs.getLong(3),rs.getLong(4),rs.getLong(5));
                bidOpenSupplierEntryList.add(openSupplierEntry);
            }
            return null;
        });
        BizLog.log("附件升级：处理开标数据size："+bidOpenSupplierEntryList.size());
        Map<Integer, List<?>> listMap = PageUtil.listPage(bidOpenSupplierEntryList,pageNum);
        for (Map.Entry<Integer,List<?>> listData : listMap.entrySet()){
            List<OpenSectionSupplierEntry> currentList = (List<OpenSectionSupplierEntry>)listData.getValue();
            if (currentList == null || currentList.size() <= 0){
                continue;
            }
            // Two IN lists are built per page because the two file sources are keyed by different
            // columns.
            List<Object> entryIdList = currentList.stream().map(OpenSectionSupplierEntry::getFentryid).collect(Collectors.toList());
            List<Object> bidProjectIdList = currentList.stream().map(OpenSectionSupplierEntry::getFbidprojectid).collect(Collectors.toList());
            dealBidOpenFile(bosAttachmentProperties,entryIdList,bidProjectIdList,currentList);
        }
    }

    /**
     * 处理开标附件
     * @param entryIdList
     * @param currentList
     */
    public void dealBidOpenFile(String bosAttachmentProperties,List<Object> entryIdList,List<Object> bidProjectIdList ,List<OpenSectionSupplierEntry> currentList){
        Map<String,String> bidTenFileMap = new HashMap<>();
        SqlBuilder tenSb = new SqlBuilder();
        tenSb.append(BID_OPEN_SUPPLIER_ENTRY_SQL);
        tenSb.appendIn("fentryid", entryIdList);
        DB.query(DBRoute.of("scm"), tenSb, rs -> {
            while (rs.next()) {
                // Columns are read by position from BID_OPEN_SUPPLIER_ENTRY_SQL: fid is 1, ftype
                // is 2, fentryid is 3 and fsupplierid is 4. The key is therefore
                // entry_supplier_type.
                String key = String.format("%s_%s_%s" , rs.getString(3),rs.getString(4),rs.getString(2));
                bidTenFileMap.put(key, rs.getString(1));
            }
            return null;
        });
        BizLog.log("附件升级：处理开标数据【bidTenFileMap】："+bidTenFileMap.size());

        Map<String,String> tenUnTenderFileMap = new HashMap<>();
        SqlBuilder sb = new SqlBuilder();
        sb.append(TEN_UNTENDER_SQL);
        sb.appendIn("fbidprojectid", bidProjectIdList);
        DB.query(DBRoute.of("scm"), sb, rs -> {
            while (rs.next()) {
                // Keyed by project and supplier. Only the last row per pair survives.
                String key = String.format("%s_%s" , rs.getString(2),rs.getString(3));
                tenUnTenderFileMap.put(key, rs.getString(1));
            }
            return null;
        });
        BizLog.log("附件升级：处理开标数据【tenUnTenderFileMap】："+tenUnTenderFileMap.size());
        Map<String,List<DynamicObject>> tenAttachmentMap = new HashMap<>();
        // Each attachment load runs only if its map has file ids, because an IN filter over no
        // values would have nothing to match.
        if(bidTenFileMap != null && bidTenFileMap.size() > 0){
            DynamicObject[] tenAttachmentArray = BusinessDataServiceHelper.load("bos_attachment", bosAttachmentProperties,new QFilter[]{new QFilter("finterid", QCP.in, bidTenFileMap.values())});
            tenAttachmentMap = Arrays.stream(tenAttachmentArray)
                    .collect(Collectors.groupingBy(t -> t.getString("finterid")));
        }
        BizLog.log("附件升级：处理开标数据【tenAttachmentMap】："+tenAttachmentMap.size());
        Map<String,List<DynamicObject>> unTenderAttachmentMap = new HashMap<>();
        if(tenUnTenderFileMap != null && tenUnTenderFileMap.size() > 0){
            DynamicObject[] unTenderAttachmentArray = BusinessDataServiceHelper.load("bos_attachment", bosAttachmentProperties,new QFilter[]{new QFilter("finterid", QCP.in, tenUnTenderFileMap.values())});
            unTenderAttachmentMap = Arrays.stream(unTenderAttachmentArray)
                    .collect(Collectors.groupingBy(t -> t.getString("finterid")));
        }
        BizLog.log("附件升级：处理开标数据【unTenderAttachmentMap】："+unTenderAttachmentMap.size());
        List<Object[]> comFileParamList = new ArrayList<>();
        List<Object[]> techFileParamList = new ArrayList<>();
        List<Object[]> tenFileParamList = new ArrayList<>();
        List<Object[]> otherFileParamList = new ArrayList<>();
        List<Object[]> unTenderFileParamList = new ArrayList<>();
        List<DynamicObject> saveAttachmentList = new ArrayList<>();
        // Five independent lookups per supplier detail. One detail can gain copies in any number
        // of the five link tables.
        for(OpenSectionSupplierEntry supplierEntry : currentList){

            String comFileKey = String.format("%s_%s_%s", supplierEntry.getFentryid(), supplierEntry.getFsupplierid(),"comFile");
            String comFileFid = bidTenFileMap.get(comFileKey);
            if(StringUtils.isNotBlank(comFileFid)){
                List<DynamicObject> attachmentList = tenAttachmentMap.getOrDefault(comFileFid,new ArrayList<>());
                for (DynamicObject attachment : attachmentList) {
                    DynamicObject newAttachment = copyBdAttachment(attachment);
                    saveAttachmentList.add(newAttachment);
                    Object[] paramArr = {ID.genLongId(), supplierEntry.getFdetailid(), newAttachment.getLong("id")};
                    comFileParamList.add(paramArr);
                }
            }
            String techFileKey = String.format("%s_%s_%s", supplierEntry.getFentryid(), supplierEntry.getFsupplierid(),"techFile");
            String techFileFid = bidTenFileMap.get(techFileKey);
            if(StringUtils.isNotBlank(techFileFid)) {
                List<DynamicObject> attachmentList = tenAttachmentMap.getOrDefault(techFileFid,new ArrayList<>());
                for (DynamicObject attachment : attachmentList) {
                    DynamicObject newAttachment = copyBdAttachment(attachment);
                    saveAttachmentList.add(newAttachment);
                    Object[] paramArr = {ID.genLongId(), supplierEntry.getFdetailid(), newAttachment.getLong("id")};
                    techFileParamList.add(paramArr);
                }
            }
            String tenFileKey = String.format("%s_%s_%s", supplierEntry.getFentryid(), supplierEntry.getFsupplierid(),"tenFile");
            String tenFileFid = bidTenFileMap.get(tenFileKey);
            if(StringUtils.isNotBlank(tenFileFid)) {
                List<DynamicObject> attachmentList = tenAttachmentMap.getOrDefault(tenFileFid,new ArrayList<>());
                for (DynamicObject attachment : attachmentList) {
                    DynamicObject newAttachment = copyBdAttachment(attachment);
                    saveAttachmentList.add(newAttachment);
                    Object[] paramArr = {ID.genLongId(), supplierEntry.getFdetailid(), newAttachment.getLong("id")};
                    tenFileParamList.add(paramArr);
                }
            }
            String otherFileKey = String.format("%s_%s_%s", supplierEntry.getFentryid(), supplierEntry.getFsupplierid(),"otherFile");
            String otherFileFid = bidTenFileMap.get(otherFileKey);
            if(StringUtils.isNotBlank(otherFileFid)) {
                List<DynamicObject> attachmentList = tenAttachmentMap.getOrDefault(otherFileFid,new ArrayList<>());
                for (DynamicObject attachment : attachmentList) {
                    DynamicObject newAttachment = copyBdAttachment(attachment);
                    saveAttachmentList.add(newAttachment);
                    Object[] paramArr = {ID.genLongId(), supplierEntry.getFdetailid(), newAttachment.getLong("id")};
                    otherFileParamList.add(paramArr);
                }
            }
            // The untender lookup uses the project rather than the section entry. A supplier that
            // appears on several sections of one project gets the same untender attachments copied
            // into each of its detail rows.
            String unTenderFileKey = String.format("%s_%s", supplierEntry.getFbidprojectid(), supplierEntry.getFsupplierid());
            String unTenderFileFid = tenUnTenderFileMap.get(unTenderFileKey);
            if(StringUtils.isNotBlank(unTenderFileFid)) {
                List<DynamicObject> attachmentList = unTenderAttachmentMap.getOrDefault(unTenderFileFid,new ArrayList<>());
                for (DynamicObject attachment : attachmentList) {
                    DynamicObject newAttachment = copyBdAttachment(attachment);
                    saveAttachmentList.add(newAttachment);
                    Object[] paramArr = {ID.genLongId(), supplierEntry.getFdetailid(), newAttachment.getLong("id")};
                    unTenderFileParamList.add(paramArr);
                }
            }
        }
        BizLog.log("附件升级：处理开标数据【DB】保存附件数量saveAttachmentList："+saveAttachmentList.size());
        if(comFileParamList != null && comFileParamList.size() > 0){
            DB.executeBatch(DBRoute.of("scm"), BID_OPEN_INSERT_COMFILE_SQL, comFileParamList);
        }
        if(techFileParamList != null && techFileParamList.size() > 0){
            DB.executeBatch(DBRoute.of("scm"), BID_OPEN_INSERT_TECHFILE_SQL, techFileParamList);
        }
        if(tenFileParamList != null && tenFileParamList.size() > 0){
            DB.executeBatch(DBRoute.of("scm"), BID_OPEN_INSERT_TENFILE_SQL, tenFileParamList);
        }
        if(otherFileParamList != null && otherFileParamList.size() > 0){
            DB.executeBatch(DBRoute.of("scm"), BID_OPEN_INSERT_OTHERFILE_SQL, otherFileParamList);
        }
        if(unTenderFileParamList != null && unTenderFileParamList.size() > 0){
            DB.executeBatch(DBRoute.of("scm"), BID_OPEN_INSERT_UNTENDERFILE_SQL, unTenderFileParamList);
        }
        // The copies from all five sources are saved in one call, inside one requiresNew
        // transaction.
        if(saveAttachmentList != null && saveAttachmentList.size() > 0){
            try (TXHandle h = TX.requiresNew()) {
                try {
                    SaveServiceHelper.save(saveAttachmentList.toArray(new DynamicObject[]{}));
                } catch (Throwable ex) {
                    h.markRollback();
                    log.error(ex);
                    throw ex;
                }
            }
        }
        BizLog.log("附件升级：处理开标数据【DB保存成功】");
    }

    //回标
    public void backBid(String bosAttachmentProperties,int pageNum){
        List<BackSupplierEntry> backSupplierEntryList = new ArrayList<>();
        DB.query(DBRoute.of("scm"), REBCAK_SUPENTRY_QUERY_SQL, rs -> {
            while (rs.next()) {
                BackSupplierEntry backSupplierEntry = new BackSupplierEntry(rs.getLong(1),rs.getLong(2),rs.getLong(3));
                backSupplierEntryList.add(backSupplierEntry);
            }
            return null;
        });
        BizLog.log("附件升级：处理回标数据数量backSupplierEntryList："+backSupplierEntryList.size());
        Map<Integer, List<?>> listMap = PageUtil.listPage(backSupplierEntryList,pageNum);
        for (Map.Entry<Integer,List<?>> listData : listMap.entrySet()){
            List<BackSupplierEntry> currentList = (List<BackSupplierEntry>)listData.getValue();
            if (currentList == null || currentList.size() <= 0){
                continue;
            }
            // The source section ids, not the back-bid entry ids, form the IN filter, because the
            // file rows belong to the opening sections.
            List<Object> entryIdList = currentList.stream().map(BackSupplierEntry::getFsrcsectionid).collect(Collectors.toList());
            dealBackBidFile(bosAttachmentProperties,entryIdList,currentList);
        }
    }

    /**
     * Copies the opening files of a supplier into the back-bid link tables. The key is
     * sourceSection_supplier_type, for example "3001_77_tenFile", and it must match the key built
     * from t_bid_bidopen_file rows in the same format.
     */
    public void dealBackBidFile(String bosAttachmentProperties,List<Object> entryIdList,List<BackSupplierEntry> currentList){
        Map<String,String> bidTenFileMap = new HashMap<>();
        // 获取外网投标附件
        SqlBuilder tenSb = new SqlBuilder();
        tenSb.append(BID_OPEN_SUPPLIER_ENTRY_SQL);
        tenSb.appendIn("fentryid", entryIdList);
        DB.query(DBRoute.of("scm"), tenSb, rs -> {
            while (rs.next()) {
                // Built from the same column positions as in dealBidOpenFile, so both methods read
                // a file row the same way.
                String key = String.format("%s_%s_%s" , rs.getString(3),rs.getString(4),rs.getString(2));
                bidTenFileMap.put(key, rs.getString(1));
            }
            return null;
        });
        BizLog.log("附件升级：处理回标外网投标数据bidTenFileMap："+bidTenFileMap.size());
        Map<String,List<DynamicObject>> tenAttachmentMap = new HashMap<>();
        if(bidTenFileMap != null && bidTenFileMap.size() > 0){
            DynamicObject[] tenAttachmentArray = BusinessDataServiceHelper.load("bos_attachment", bosAttachmentProperties,new QFilter[]{new QFilter("finterid", QCP.in, bidTenFileMap.values())});
            tenAttachmentMap = Arrays.stream(tenAttachmentArray)
                    .collect(Collectors.groupingBy(t -> t.getString("finterid")));
        }
        BizLog.log("附件升级：处理回标外网投标数据tenAttachmentMap："+tenAttachmentMap.size());
        List<Object[]> comFileParamList = new ArrayList<>();
        List<Object[]> techFileParamList = new ArrayList<>();
        List<Object[]> tenFileParamList = new ArrayList<>();
        List<Object[]> otherFileParamList = new ArrayList<>();
        List<DynamicObject> saveAttachmentList = new ArrayList<>();
        for(BackSupplierEntry supplierEntry : currentList){

            // All four opening file types are carried over; there is no untender source for back
            // bids.
            String comFileKey = String.format("%s_%s_%s", supplierEntry.getFsrcsectionid(), supplierEntry.getFsupplierid(),"comFile");
            String comFileFid = bidTenFileMap.get(comFileKey);
            if(StringUtils.isNotBlank(comFileFid)){
                List<DynamicObject> attachmentList = tenAttachmentMap.getOrDefault(comFileFid,new ArrayList<>());
                for (DynamicObject attachment : attachmentList) {
                    DynamicObject newAttachment = copyBdAttachment(attachment);
                    saveAttachmentList.add(newAttachment);
                    Object[] paramArr = {ID.genLongId(), supplierEntry.getFdetailid(), newAttachment.getLong("id")};
                    comFileParamList.add(paramArr);
                }
            }
            String techFileKey = String.format("%s_%s_%s", supplierEntry.getFsrcsectionid(), supplierEntry.getFsupplierid(),"techFile");
            String techFileFid = bidTenFileMap.get(techFileKey);
            if(StringUtils.isNotBlank(techFileFid)) {
                List<DynamicObject> attachmentList = tenAttachmentMap.getOrDefault(techFileFid,new ArrayList<>());
                for (DynamicObject attachment : attachmentList) {
                    DynamicObject newAttachment = copyBdAttachment(attachment);
                    saveAttachmentList.add(newAttachment);
                    Object[] paramArr = {ID.genLongId(), supplierEntry.getFdetailid(), newAttachment.getLong("id")};
                    techFileParamList.add(paramArr);
                }
            }
            String tenFileKey = String.format("%s_%s_%s", supplierEntry.getFsrcsectionid(), supplierEntry.getFsupplierid(),"tenFile");
            String tenFileFid = bidTenFileMap.get(tenFileKey);
            if(StringUtils.isNotBlank(tenFileFid)) {
                List<DynamicObject> attachmentList = tenAttachmentMap.getOrDefault(tenFileFid,new ArrayList<>());
                for (DynamicObject attachment : attachmentList) {
                    DynamicObject newAttachment = copyBdAttachment(attachment);
                    saveAttachmentList.add(newAttachment);
                    Object[] paramArr = {ID.genLongId(), supplierEntry.getFdetailid(), newAttachment.getLong("id")};
                    tenFileParamList.add(paramArr);
                }
            }
            String otherFileKey = String.format("%s_%s_%s", supplierEntry.getFsrcsectionid(), supplierEntry.getFsupplierid(),"otherFile");
            String otherFileFid = bidTenFileMap.get(otherFileKey);
            if(StringUtils.isNotBlank(otherFileFid)) {
                List<DynamicObject> attachmentList = tenAttachmentMap.getOrDefault(otherFileFid,new ArrayList<>());
                for (DynamicObject attachment : attachmentList) {
                    DynamicObject newAttachment = copyBdAttachment(attachment);
                    saveAttachmentList.add(newAttachment);
                    Object[] paramArr = {ID.genLongId(), supplierEntry.getFdetailid(), newAttachment.getLong("id")};
                    otherFileParamList.add(paramArr);
                }
            }
        }
        BizLog.log("附件升级：处理回标【DB】保存附件数据saveAttachmentList："+saveAttachmentList.size());
        if(comFileParamList != null && comFileParamList.size() > 0){
            DB.executeBatch(DBRoute.of("scm"), REBCAK_COMFILE_INSERT_SQL, comFileParamList);
        }
        if(techFileParamList != null && techFileParamList.size() > 0){
            DB.executeBatch(DBRoute.of("scm"), REBCAK_TECHFILE_INSERT_SQL, techFileParamList);
        }
        if(tenFileParamList != null && tenFileParamList.size() > 0){
            DB.executeBatch(DBRoute.of("scm"), REBCAK_TENFILE_INSERT_SQL, tenFileParamList);
        }
        if(otherFileParamList != null && otherFileParamList.size() > 0){
            DB.executeBatch(DBRoute.of("scm"), REBCAK_OTHERFILE_INSERT_SQL, otherFileParamList);
        }
        // The copies are saved only after all four batch inserts have run.
        if(saveAttachmentList != null && saveAttachmentList.size() > 0){
            try (TXHandle h = TX.requiresNew()) {
                try {
                    SaveServiceHelper.save(saveAttachmentList.toArray(new DynamicObject[]{}));
                } catch (Throwable ex) {
                    h.markRollback();
                    log.error(ex);
                    throw ex;
                }
            }
        }
        BizLog.log("附件升级：处理回标【DB】保存成功");
    }

    //在线评标
    public void onlineEval(String bosAttachmentProperties,int pageNum){
        List<OnlineEvalSupplierEntry> onlineEvalSupplierEntryList = new ArrayList<>();
        DB.query(DBRoute.of("scm"), BID_ONLIEEVAL_SECTION_SUPPLIER_ENTRY_SQL, rs -> {
            while (rs.next()) {
                OnlineEvalSupplierEntry onlineEvalSupplierEntry = new OnlineEvalSupplierEntry(rs.getLong(2),rs.getLong(3),rs.getLong(4));
                onlineEvalSupplierEntryList.add(onlineEvalSupplierEntry);
            }
            return null;
        });
        BizLog.log("附件升级：处理在线评标数据数量onlineEvalSupplierEntryList："+onlineEvalSupplierEntryList.size());
        Map<Integer, List<?>> listMap = PageUtil.listPage(onlineEvalSupplierEntryList,pageNum);
        for (Map.Entry<Integer,List<?>> listData : listMap.entrySet()){
            List<OnlineEvalSupplierEntry> currentList = (List<OnlineEvalSupplierEntry>)listData.getValue();
            if (currentList == null || currentList.size() <= 0){
                continue;
            }
            // Opening section ids form the IN filter on t_bid_bidopen_file.fentryid.
            List<Object> entryIdList = currentList.stream().map(OnlineEvalSupplierEntry::getFopensectionid).collect(Collectors.toList());
            dealOnlineEvalFile(bosAttachmentProperties,entryIdList,currentList);
        }
    }

    /**
     * Copies only the comFile and techFile opening files of each supplier. The key is
     * openSection_supplier_type, for example "3001_77_techFile". tenFile and otherFile rows may be
     * loaded into the map, but no lookup here reads them.
     */
    public void dealOnlineEvalFile(String bosAttachmentProperties,List<Object> entryIdList,List<OnlineEvalSupplierEntry> currentList){
        Map<String,String> bidTenFileMap = new HashMap<>();
        SqlBuilder tenSb = new SqlBuilder();
        tenSb.append(BID_OPEN_SUPPLIER_ENTRY_SQL);
        tenSb.appendIn("fentryid", entryIdList);
        DB.query(DBRoute.of("scm"), tenSb, rs -> {
            while (rs.next()) {
                String key = String.format("%s_%s_%s" , rs.getString(3),rs.getString(4),rs.getString(2));
                bidTenFileMap.put(key, rs.getString(1));
            }
            return null;
        });
        BizLog.log("附件升级：处理在线评标附件数据bidTenFileMap："+bidTenFileMap.size());
        Map<String,List<DynamicObject>> tenAttachmentMap = new HashMap<>();
        if(bidTenFileMap != null && bidTenFileMap.size() > 0){
            DynamicObject[] tenAttachmentArray = BusinessDataServiceHelper.load("bos_attachment", bosAttachmentProperties,new QFilter[]{new QFilter("finterid", QCP.in, bidTenFileMap.values())});
            tenAttachmentMap = Arrays.stream(tenAttachmentArray)
                    .collect(Collectors.groupingBy(t -> t.getString("finterid")));
        }
        BizLog.log("附件升级：处理在线评标附件数据tenAttachmentMap："+tenAttachmentMap.size());
        List<Object[]> comFileParamList = new ArrayList<>();
        List<Object[]> techFileParamList = new ArrayList<>();
        List<DynamicObject> saveAttachmentList = new ArrayList<>();
        for(OnlineEvalSupplierEntry supplierEntry : currentList){

            String comFileKey = String.format("%s_%s_%s", supplierEntry.getFopensectionid(), supplierEntry.getFsupplierid(),"comFile");
            String comFileFid = bidTenFileMap.get(comFileKey);
            if(StringUtils.isNotBlank(comFileFid)){
                List<DynamicObject> attachmentList = tenAttachmentMap.getOrDefault(comFileFid,new ArrayList<>());
                for (DynamicObject attachment : attachmentList) {
                    DynamicObject newAttachment = copyBdAttachment(attachment);
                    saveAttachmentList.add(newAttachment);
                    // The link row stores the online-evaluation supplier detail id, not the
                    // opening detail id.
                    Object[] paramArr = {ID.genLongId(), supplierEntry.getFdetailid(), newAttachment.getLong("id")};
                    comFileParamList.add(paramArr);
                }
            }
            String techFileKey = String.format("%s_%s_%s", supplierEntry.getFopensectionid(), supplierEntry.getFsupplierid(),"techFile");
            String techFileFid = bidTenFileMap.get(techFileKey);
            if(StringUtils.isNotBlank(techFileFid)) {
                List<DynamicObject> attachmentList = tenAttachmentMap.getOrDefault(techFileFid,new ArrayList<>());
                for (DynamicObject attachment : attachmentList) {
                    DynamicObject newAttachment = copyBdAttachment(attachment);
                    saveAttachmentList.add(newAttachment);
                    Object[] paramArr = {ID.genLongId(), supplierEntry.getFdetailid(), newAttachment.getLong("id")};
                    techFileParamList.add(paramArr);
                }
            }
        }
        BizLog.log("附件升级：处理在线评标附件数据saveAttachmentList："+saveAttachmentList.size());
        if(comFileParamList != null && comFileParamList.size() > 0){
            DB.executeBatch(DBRoute.of("scm"), BID_ONLINE_EVAL_COMFILE_SQL, comFileParamList);
        }
        if(techFileParamList != null && techFileParamList.size() > 0){
            DB.executeBatch(DBRoute.of("scm"), BID_ONLINE_EVAL_TECHFILE_SQL, techFileParamList);
        }
        if(saveAttachmentList != null && saveAttachmentList.size() > 0){
            try (TXHandle h = TX.requiresNew()) {
                try {
                    SaveServiceHelper.save(saveAttachmentList.toArray(new DynamicObject[]{}));
                } catch (Throwable ex) {
                    h.markRollback();
                    log.error(ex);
                    throw ex;
                }
            }
        }
        BizLog.log("附件升级：处理在线评标附件数据【DB】保存成功");
    }

    //商务谈判
    public void busTak(String bosAttachmentProperties,int pageNum){
        List<BusTalkSupplierEntry> supplierEntryList = new ArrayList<>();
        DB.query(DBRoute.of("scm"), BUSTALK_SUPPLIER_FILE_SQL, rs -> {
            while (rs.next()) {
                BusTalkSupplierEntry supplierEntry = new BusTalkSupplierEntry(rs.getLong(1),rs.getLong(2));
                supplierEntryList.add(supplierEntry);
            }
            return null;
        });
        BizLog.log("附件升级：处理商务谈判数据数量supplierEntryList："+supplierEntryList.size());
        Map<Integer, List<?>> listMap = PageUtil.listPage(supplierEntryList,pageNum);
        for (Map.Entry<Integer,List<?>> listData : listMap.entrySet()){
            List<BusTalkSupplierEntry> currentList = (List<BusTalkSupplierEntry>)listData.getValue();
            if (currentList == null || currentList.size() <= 0){
                continue;
            }
            List<Object> entryIdList = currentList.stream().map(BusTalkSupplierEntry::getFdetailid).collect(Collectors.toList());
            dealBusTakFile(bosAttachmentProperties,entryIdList,currentList);
        }
    }

    /**
     * Copies the business-talk files of each supplier into three link tables. The key is
     * detail_supplier_type, for example "6001_77_otherFile". It matches a t_bid_bustalk_file row
     * whose fentryid is 6001, whose fsupplierid is 77 and whose ftype is otherFile.
     */
    public void dealBusTakFile(String bosAttachmentProperties,List<Object> entryIdList,List<BusTalkSupplierEntry> currentList){
        Map<String,String> bidBusTalkFileMap = new HashMap<>();
        SqlBuilder tenSb = new SqlBuilder();
        tenSb.append(BUSTALK_FILE_SQL);
        tenSb.appendIn("fentryid", entryIdList);
        DB.query(DBRoute.of("scm"), tenSb, rs -> {
            while (rs.next()) {
                // Column positions: fid is 1, ftype is 2, fentryid is 3 and fsupplierid is 4,
                // which gives entry_supplier_type.
                String key = String.format("%s_%s_%s" , rs.getString(3),rs.getString(4),rs.getString(2));
                bidBusTalkFileMap.put(key, rs.getString(1));
            }
            return null;
        });
        BizLog.log("附件升级：处理商务谈判数据数量bidBusTalkFileMap："+bidBusTalkFileMap.size());
        Map<String,List<DynamicObject>> attachmentMap = new HashMap<>();
        // With no business-talk file rows the map stays empty and every lookup falls back to an
        // empty list.
        if(bidBusTalkFileMap != null && bidBusTalkFileMap.size() > 0){
            DynamicObject[] tenAttachmentArray = BusinessDataServiceHelper.load("bos_attachment", bosAttachmentProperties,new QFilter[]{new QFilter("finterid", QCP.in, bidBusTalkFileMap.values())});
            attachmentMap = Arrays.stream(tenAttachmentArray)
                    .collect(Collectors.groupingBy(t -> t.getString("finterid")));
        }
        List<Object[]> comFileParamList = new ArrayList<>();
        List<Object[]> techFileParamList = new ArrayList<>();
        List<Object[]> otherFileParamList = new ArrayList<>();
        List<DynamicObject> saveAttachmentList = new ArrayList<>();
        for(BusTalkSupplierEntry supplierEntry : currentList){

            String comFileKey = String.format("%s_%s_%s", supplierEntry.getFdetailid(), supplierEntry.getFsupplierid(),"comFile");
            String comFileFid = bidBusTalkFileMap.get(comFileKey);
            if(StringUtils.isNotBlank(comFileFid)){
                List<DynamicObject> attachmentList = attachmentMap.getOrDefault(comFileFid,new ArrayList<>());
                for (DynamicObject attachment : attachmentList) {
                    DynamicObject newAttachment = copyBdAttachment(attachment);
                    saveAttachmentList.add(newAttachment);
                    Object[] paramArr = {ID.genLongId(), supplierEntry.getFdetailid(), newAttachment.getLong("id")};
                    comFileParamList.add(paramArr);
                }
            }
            String techFileKey = String.format("%s_%s_%s", supplierEntry.getFdetailid(), supplierEntry.getFsupplierid(),"techFile");
            String techFileFid = bidBusTalkFileMap.get(techFileKey);
            if(StringUtils.isNotBlank(techFileFid)) {
                List<DynamicObject> attachmentList = attachmentMap.getOrDefault(techFileFid,new ArrayList<>());
                for (DynamicObject attachment : attachmentList) {
                    DynamicObject newAttachment = copyBdAttachment(attachment);
                    saveAttachmentList.add(newAttachment);
                    Object[] paramArr = {ID.genLongId(), supplierEntry.getFdetailid(), newAttachment.getLong("id")};
                    techFileParamList.add(paramArr);
                }
            }
            String otherFileKey = String.format("%s_%s_%s", supplierEntry.getFdetailid(), supplierEntry.getFsupplierid(),"otherFile");
            String otherFileFid = bidBusTalkFileMap.get(otherFileKey);
            if(StringUtils.isNotBlank(otherFileFid)) {
                List<DynamicObject> attachmentList = attachmentMap.getOrDefault(otherFileFid,new ArrayList<>());
                for (DynamicObject attachment : attachmentList) {
                    DynamicObject newAttachment = copyBdAttachment(attachment);
                    saveAttachmentList.add(newAttachment);
                    Object[] paramArr = {ID.genLongId(), supplierEntry.getFdetailid(), newAttachment.getLong("id")};
                    otherFileParamList.add(paramArr);
                }
            }
        }
        BizLog.log("附件升级：处理商务谈判数据数量saveAttachmentList："+saveAttachmentList.size());
        if(comFileParamList != null && comFileParamList.size() > 0){
            DB.executeBatch(DBRoute.of("scm"), BUSTALK_COMFILE_INSERT_SQL, comFileParamList);
        }
        if(techFileParamList != null && techFileParamList.size() > 0){
            DB.executeBatch(DBRoute.of("scm"), BUSTALK_TECHFILE_INSERT_SQL, techFileParamList);
        }
        if(otherFileParamList != null && otherFileParamList.size() > 0){
            DB.executeBatch(DBRoute.of("scm"), BUSTALK_OTHERFILE_INSERT_SQL, otherFileParamList);
        }
        if(saveAttachmentList != null && saveAttachmentList.size() > 0 && saveAttachmentList != null && saveAttachmentList.size() > 0){
            try (TXHandle h = TX.requiresNew()) {
                try {
                    SaveServiceHelper.save(saveAttachmentList.toArray(new DynamicObject[]{}));
                } catch (Throwable ex) {
                    h.markRollback();
                    log.error(ex);
                    throw ex;
                }
            }
        }
        BizLog.log("附件升级：处理商务谈判数据【DB】保存成功："+saveAttachmentList.size());
    }
    //定标
    public void decision(String bosAttachmentProperties,int pageNum){
        List<Long> decisionSupplierEntryList = new ArrayList<>();
        DB.query(DBRoute.of("scm"), DECISION_SUPPLIERENTRY_QUERY_SQL, rs -> {
            while (rs.next()) {
                decisionSupplierEntryList.add(rs.getLong(1));
            }
            return null;
        });
        BizLog.log("附件升级：处理定标数据decisionSupplierEntryList："+decisionSupplierEntryList.size());
        Map<Integer, List<?>> listMap = PageUtil.listPage(decisionSupplierEntryList,pageNum);
        for (Map.Entry<Integer,List<?>> listData : listMap.entrySet()){
            List<Object> currentList = (List<Object>)listData.getValue();
            dealDecisionFile(bosAttachmentProperties,currentList);
        }
    }

    /**
     * Maps each decision detail id to its file id through t_bid_decisionentryfile. The file's
     * attachments are then split by panel into tech and commercial link tables. The map is keyed
     * by Long, and currentList holds the Long values read by decision, so getOrDefault finds them
     * without conversion.
     */
    public void dealDecisionFile(String bosAttachmentProperties,List<Object> currentList){
        if(currentList == null || currentList.size() <= 0){
            return;
        }
        Map<Long,String> bidDecisionFileMap = new HashMap<>();
        SqlBuilder sb = new SqlBuilder();
        sb.append(DECISION_FILE_QUERY_SQL);
        sb.appendIn("fdetailid", currentList);
        DB.query(DBRoute.of("scm"), sb, rs -> {
            while (rs.next()) {
                // One file id per detail id survives; a later row replaces an earlier one.
                bidDecisionFileMap.put(rs.getLong(2), rs.getString(1));
            }
            return null;
        });
        BizLog.log("附件升级：处理定标数据bidDecisionFileMap："+bidDecisionFileMap.size());
        List<DynamicObject> saveAttachmentList = new ArrayList<>();
        List<Object[]> techParamList = new ArrayList<>();
        List<Object[]> comParamList = new ArrayList<>();
        // Returns before the attachment load when no detail in the page has a file row.
        if(bidDecisionFileMap.isEmpty()){
            return;
        }
        DynamicObject[] tenAttachmentArray = BusinessDataServiceHelper.load("bos_attachment", bosAttachmentProperties,new QFilter[]{new QFilter("finterid", QCP.in, bidDecisionFileMap.values())});
        Map<String,List<DynamicObject>> attachmentMap = Arrays.stream(tenAttachmentArray)
                .collect(Collectors.groupingBy(t -> t.getString("finterid")));
        for(Object decisionEntry : currentList){
            String fileFid = bidDecisionFileMap.getOrDefault(decisionEntry,null);
            if(StringUtils.isBlank(fileFid)){
                continue;
            }
            List<DynamicObject> attachmentList = attachmentMap.getOrDefault(fileFid,new ArrayList<>());
            for(DynamicObject bosAttachment : attachmentList){
                // The panel key stored on the source attachment decides the link table, as the
                // decision file row itself carries no type.
                String attachmentPanelKey = bosAttachment.getString("fattachmentpanel");
                DynamicObject newAttachment = copyBdAttachment(bosAttachment);
                // The detail id is written as it came from the page, a Long, into fdetailid.
                Object[] paramArr = {ID.genLongId(),decisionEntry,newAttachment.getLong("id")};
                // Only techfilepanel and commfilepanel produce a link row. The copy is added to
                // the save list for every attachment under the file id.
                if("techfilepanel".equals(attachmentPanelKey)){
                    techParamList.add(paramArr);
                }else if("commfilepanel".equals(attachmentPanelKey)){
                    comParamList.add(paramArr);}
                saveAttachmentList.add(newAttachment);
            }
        }

        BizLog.log("附件升级：处理定标数据saveAttachmentList："+saveAttachmentList.size());
        if(techParamList != null && techParamList.size() > 0){
            DB.executeBatch(DBRoute.of("scm"), DECISION_TECHFILE_INSERT_SQL, techParamList);
        }
        if(comParamList != null && comParamList.size() > 0){
            DB.executeBatch(DBRoute.of("scm"), DECISION_COMFILE_INSERT_SQL, comParamList);
        }
        if(saveAttachmentList != null && saveAttachmentList.size() > 0){
            try (TXHandle h = TX.requiresNew()) {
                try {
                    SaveServiceHelper.save(saveAttachmentList.toArray(new DynamicObject[]{}));
                } catch (Throwable ex) {
                    h.markRollback();
                    log.error(ex);
                    throw ex;
                }
            }
        }
        BizLog.log("附件升级：处理定标数据【DB】保存成功："+saveAttachmentList.size());
    }
    //中标
    public void decisionConfirmBidFile(String bosAttachmentProperties,int pageNum){
        DynamicObject[] bidIdArray = BusinessDataServiceHelper.load("bid_decision", "id", new QFilter[]{new QFilter("entitytypeid", QCP.equals, "bid_decision")});
        BizLog.log("附件升级：处理定标确认中标附件数据bidIdArray："+bidIdArray.length);
        // PageUtil.listPageByDynamicObject pages the loaded array the same way listPage pages
        // lists elsewhere; each value is cast back to DynamicObject.
        Map<Integer, List<?>> bidIdListMap = PageUtil.listPageByDynamicObject(bidIdArray,pageNum);
        for (Map.Entry<Integer,List<?>> listData : bidIdListMap.entrySet()){
            List<DynamicObject> currentList = (List<DynamicObject>)listData.getValue();
            if (currentList == null || currentList.size() <= 0){
                continue;
            }
            List<Object> idList = new ArrayList<>();
            currentList.forEach(item -> idList.add(item.getPkValue()));
            // The second load takes only this page's ids and the fields dealDecisionConfirmBidFile
            // walks.
            DynamicObject[] bidDecisonArray = BusinessDataServiceHelper.load("bid_decision", "bidproject,bidsection,sectionname,supplierentry,supplier", new QFilter[]{new QFilter("entitytypeid", QCP.equals, "bid_decision"),new QFilter("id", QCP.in, idList)});
            List<Object> bidProjectIdList = new ArrayList<>();
            for(DynamicObject bidDecison : bidDecisonArray){
                DynamicObject bidProject = bidDecison.getDynamicObject("bidproject");
                // Decisions without a project add no id to the IN list.
                if(bidProject != null){
                    bidProjectIdList.add(bidProject.getPkValue());
                }
            }
            HashMap<String,String> decisionSupplierFileMap = new HashMap<>();
            // 中投标文件表
            String bidProjectIdStr = bidProjectIdList.stream().map(item -> "'"+item.toString()+"'").collect(Collectors.joining(","));
            DB.query(DBRoute.of("scm"), String.format(DECISION_COMFIRM_FILE_QUERY_SQL,bidProjectIdStr), rs -> {
                while (rs.next()) {
                    // The key is project_sectionName_supplier, read from fbidprojectid,
                    // fsectionname and fsupplierid.
                    String key = String.format("%s_%s_%s" , rs.getString(2),rs.getString(3),rs.getString(4));
                    decisionSupplierFileMap.put(key, rs.getString(1));
                }
                return null;
            });
            dealDecisionConfirmBidFile(bosAttachmentProperties,bidDecisonArray,decisionSupplierFileMap);
        }
        // rebm_decision 定标
        try{
            // Same steps as the bid_decision half, applied to rebm_decision documents and writing
            // to the same link table.
            DynamicObject[] rebmIdArray = BusinessDataServiceHelper.load("rebm_decision", "id", new QFilter[]{new QFilter("entitytypeid", QCP.equals, "rebm_decision")});
            BizLog.log("附件升级：处理定标确认中标附件数据rebmIdArray："+rebmIdArray.length);
            Map<Integer, List<?>> rebmIdListMap = PageUtil.listPageByDynamicObject(rebmIdArray,pageNum);
            for (Map.Entry<Integer,List<?>> listData : rebmIdListMap.entrySet()){
                List<DynamicObject> currentList = (List<DynamicObject>)listData.getValue();
                if (currentList == null || currentList.size() <= 0){
                    continue;
                }
                List<Object> idList = new ArrayList<>();
                currentList.forEach(item -> idList.add(item.getPkValue()));
                DynamicObject[] rebmDecisonArray = BusinessDataServiceHelper.load("rebm_decision", "bidproject,bidsection,sectionname,supplierentry,supplier", new QFilter[]{new QFilter("entitytypeid", QCP.equals, "rebm_decision"),new QFilter("id", QCP.in, idList)});
                List<Object> rebmBidProjectIdList = new ArrayList<>();
                for(DynamicObject bidDecison : rebmDecisonArray){
                    DynamicObject bidProject = bidDecison.getDynamicObject("bidproject");
                    if(bidProject != null){
                        rebmBidProjectIdList.add(bidProject.getPkValue());
                    }
                }
                HashMap<String,String> rebmDecisionSupplierFileMap = new HashMap<>();
                // 中投标文件表
                String rebmBidProjectIdStr = rebmBidProjectIdList.stream().map(item -> "'"+item.toString()+"'").collect(Collectors.joining(","));
                DB.query(DBRoute.of("scm"), String.format(DECISION_COMFIRM_FILE_QUERY_SQL,rebmBidProjectIdStr), rs -> {
                    while (rs.next()) {
                        String key = String.format("%s_%s_%s" , rs.getString(2),rs.getString(3),rs.getString(4));
                        rebmDecisionSupplierFileMap.put(key, rs.getString(1));
                    }
                    return null;
                });
                dealDecisionConfirmBidFile(bosAttachmentProperties,rebmDecisonArray,rebmDecisionSupplierFileMap);
            }
        }catch (Exception e){
            // Only the message is logged; the exception is not rethrown.
            BizLog.log("处理定标确认中标附件rebm_decision："+e.getMessage());
        }

    }

    /**
     * Walks each decision's sections and supplier entries and builds the key from the project pk,
     * section name and supplier pk. For example, project 11, section Lot A and supplier 77 give
     * "11_Lot A_77". The key must print exactly as the confirm-file query columns do. Every
     * attachment under the matched file id is copied and linked to the supplier entry's primary
     * key.
     */
    public void dealDecisionConfirmBidFile(String bosAttachmentProperties,DynamicObject[] currentArray,HashMap<String,String> decisionSupplierFileMap){
        // No confirmed files for this page's projects means nothing to load or write.
        if(decisionSupplierFileMap.isEmpty()){
            return;
        }
        DynamicObject[] bosAttachmentArray = BusinessDataServiceHelper.load("bos_attachment", bosAttachmentProperties, new QFilter[]{new QFilter("finterid", QCP.in, decisionSupplierFileMap.values())});
        // Confirmed file rows without attachments also end the method before any insert.
        if(bosAttachmentArray == null || bosAttachmentArray.length <= 0){
            return;
        }
        List<Object[]> paramList = new ArrayList<>();
        List<DynamicObject> saveAttachmentList = new ArrayList<>();
        Map<String,List<DynamicObject>> attachmentMap = Arrays.stream(bosAttachmentArray)
                .collect(Collectors.groupingBy(t -> t.getString("finterid")));
        for(DynamicObject current : currentArray){
            DynamicObject bidProject = current.getDynamicObject("bidproject");
            DynamicObjectCollection bidSectionCol = current.getDynamicObjectCollection("bidsection");
            for(DynamicObject bidSection : bidSectionCol){
                DynamicObjectCollection supplierEntryCol = bidSection.getDynamicObjectCollection("supplierentry");
                for(DynamicObject supplierEntry : supplierEntryCol){
                    DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                    // Supplier entries without a supplier cannot form a key and are skipped.
                    if(supplier == null){
                        continue;
                    }
                    String key = String.format("%s_%s_%s", bidProject.getPkValue(), bidSection.getString("sectionname"), supplier.getPkValue());
                    String fileFid = decisionSupplierFileMap.getOrDefault(key,null);
                    if(StringUtils.isBlank(fileFid)){
                        continue;
                    }
                    List<DynamicObject> attachmentList = attachmentMap.getOrDefault(fileFid,new ArrayList<>());
                    for(DynamicObject bosAttachment : attachmentList){
                        DynamicObject newAttachment = copyBdAttachment(bosAttachment);
                        Object[] paramArr = {ID.genLongId(), supplierEntry.getPkValue(), newAttachment.getLong("id")};
                        paramList.add(paramArr);
                        saveAttachmentList.add(newAttachment);
                    }
                }
            }
        }

        // All confirmed-file links go into one table, whichever decision entity they came from.
        if(paramList != null && paramList.size() > 0){
            DB.executeBatch(DBRoute.of("scm"), DECISION_CONFIRMFILE_INSERT_SQL, paramList);
        }
        if(saveAttachmentList != null && saveAttachmentList.size() > 0){
            try (TXHandle h = TX.requiresNew()) {
                try {
                    SaveServiceHelper.save(saveAttachmentList.toArray(new DynamicObject[]{}));
                } catch (Throwable ex) {
                    h.markRollback();
                    log.error(ex);
                    throw ex;
                }
            }
        }
    }

    /**
     * Reads every question record entry id. Empty pages are not filtered here because
     * dealAnswerFile returns early on an empty list. This phase writes no progress logs of its
     * own.
     */
    public void answer(String bosAttachmentProperties,int pageNum){
        List<Long> answerEntryList = new ArrayList<>();
        DB.query(DBRoute.of("scm"), ANSWER_ENTRY_QUERY_SQL, rs -> {
            while (rs.next()) {
                answerEntryList.add(rs.getLong(1));
            }
            return null;
        });

        Map<Integer, List<?>> listMap = PageUtil.listPage(answerEntryList,pageNum);
        for (Map.Entry<Integer,List<?>> listData : listMap.entrySet()){
            List<Object> currentList = (List<Object>)listData.getValue();
            dealAnswerFile(bosAttachmentProperties,currentList);
        }
    }

    /**
     * Copies question and answer files of each record entry into two link tables keyed by
     * fentryid. File rows are keyed entry_type, for example "9001_questionfile" for fanswerid 9001
     * with ftype questionfile. Unlike the other phases, attachments are loaded once per entry
     * rather than once per page.
     */
    public void dealAnswerFile(String bosAttachmentProperties,List<Object> currentList){
        if(currentList == null || currentList.size() <= 0){
            return;
        }
        Map<String,String> answerFileMap = new HashMap<>();
        SqlBuilder sb = new SqlBuilder();
        sb.append(ANSWER_FILE_QUERY_SQL);
        sb.appendIn("fanswerid", currentList);
        DB.query(DBRoute.of("scm"), sb, rs -> {
            while (rs.next()) {
                // Column 3 is fanswerid and column 2 is ftype, so the key reads answerId_type.
                String key = String.format("%s_%s" , rs.getString(3),rs.getString(2));
                answerFileMap.put(key, rs.getString(1));
            }
            return null;
        });

        List<DynamicObject> saveAttachmentList = new ArrayList<>();
        List<Object[]> questionParamList = new ArrayList<>();
        List<Object[]> answerParamList = new ArrayList<>();
        // Maps each finterid to its file type. It is filled across all entries of the page and
        // read back for each loaded attachment to pick the link table.
        HashMap<String,String> fileTypeMap = new HashMap<>();
        for(Object answerEntry : currentList){
            String questionFileKey = answerEntry + "_questionfile";
            String questionFileFid = answerFileMap.get(questionFileKey);
            List<String> fInterIdList = new ArrayList<>();
            if(StringUtils.isNotBlank(questionFileFid)){
                fInterIdList.add(questionFileFid);
                fileTypeMap.put(questionFileFid,"questionfile");
            }

            String answerFileKey = answerEntry + "_answerfile";
            String answerFileFid = answerFileMap.get(answerFileKey);
            if(StringUtils.isNotBlank(answerFileFid)){
                fInterIdList.add(answerFileFid);
                fileTypeMap.put(answerFileFid,"answerfile");
            }

            // An entry with neither file type found is skipped before any load.
            if(fInterIdList == null || fInterIdList.size() <= 0){
                continue;
            }
            // Loads only the one or two file ids of this entry, so every returned attachment
            // belongs to this entry.
            DynamicObject[] bosAttachmentArray = BusinessDataServiceHelper.load("bos_attachment", bosAttachmentProperties, new QFilter[]{new QFilter("finterid", QCP.in, fInterIdList)});
            if(bosAttachmentArray == null || bosAttachmentArray.length <= 0){
                continue;
            }
            for(DynamicObject bosAttachment : bosAttachmentArray){
                String fInterid = bosAttachment.getString("finterid");
                // An attachment whose finterid has no recorded type gets neither a copy nor a
                // link.
                String fileType = fileTypeMap.getOrDefault(fInterid,null);
                if(StringUtils.isBlank(fileType)){
                    continue;
                }
                DynamicObject newAttachment = copyBdAttachment(bosAttachment);
                // The question record entry id itself is stored in fentryid of the link row.
                Object[] paramArr = {ID.genLongId(), answerEntry, newAttachment.getLong("id")};
                if("questionfile".equals(fileType)){
                    questionParamList.add(paramArr);
                }else if("answerfile".equals(fileType)){
                    answerParamList.add(paramArr);
                }
                saveAttachmentList.add(newAttachment);
            }

        }
        // Question and answer links are batched separately because they target different tables.
        if(questionParamList != null && questionParamList.size() > 0){
            DB.executeBatch(DBRoute.of("scm"), ANSWER_QUESTION_INSERT_SQL, questionParamList);
        }
        if(answerParamList != null && answerParamList.size() > 0){
            DB.executeBatch(DBRoute.of("scm"), ANSWER_FILE_INSERT_SQL, answerParamList);
        }
        if(saveAttachmentList != null && saveAttachmentList.size() > 0){
            try (TXHandle h = TX.requiresNew()) {
                try {
                    SaveServiceHelper.save(saveAttachmentList.toArray(new DynamicObject[]{}));
                } catch (Throwable ex) {
                    h.markRollback();
                    log.error(ex);
                    throw ex;
                }
            }
        }
    }

    /**
     * Reads every supplier entry id of the multi-round clarification table. The ids are boxed
     * Longs held as Objects, ready for the IN filter.
     */
    public void questionClarifyData(String bosAttachmentProperties,int pageNum){
        List<Object> detailIdList = new ArrayList<>();
        DB.query(DBRoute.of("scm"), MULTIQUESTCLARIFY_SUPPENTRY_QUERY_SQL, rs -> {
            while (rs.next()) {
                detailIdList.add(rs.getLong(1));
            }
            return null;
        });
        BizLog.log("附件升级：质疑澄清size："+detailIdList.size());
        Map<Integer, List<?>> listMap = PageUtil.listPage(detailIdList,pageNum);
        for (Map.Entry<Integer,List<?>> listData : listMap.entrySet()){
            List<Object> currentList = (List<Object>)listData.getValue();
            if (currentList == null || currentList.size() <= 0){
                continue;
            }
            dealQuestionClarifyFile(bosAttachmentProperties,currentList);
        }
    }

    /**
     * Maps each clarification entry id to its file id. The map is keyed by the string form of
     * fmulticlarifyentryid, so the lookup converts each id with String.valueOf, turning Long 4005
     * into "4005". The copies are linked into both clarify tables with the same parameter rows.
     */
    public void dealQuestionClarifyFile(String bosAttachmentProperties,List<Object> currentList){
        if(currentList == null || currentList.size() <= 0){
            return;
        }
        Map<String,String> questionClarifyFileMap = new HashMap<>();
        SqlBuilder sb = new SqlBuilder();
        sb.append(MULTIQUESTCLARIFY_FILE_QUERY_SQL);
        sb.appendIn("fmulticlarifyentryid", currentList);
        DB.query(DBRoute.of("scm"), sb, rs -> {
            while (rs.next()) {
                // One file id per clarification entry survives; a later row replaces an earlier
                // one.
                questionClarifyFileMap.put(rs.getString(2), rs.getString(1));
            }
            return null;
        });

        List<Object[]> questionParamList = new ArrayList<>();
        List<DynamicObject> saveAttachmentList = new ArrayList<>();
        // Returns before the attachment load when the page has no clarify files.
        if(questionClarifyFileMap.isEmpty()){
            return;
        }
        DynamicObject[] bosAttachmentArray = BusinessDataServiceHelper.load("bos_attachment", bosAttachmentProperties,new QFilter[]{new QFilter("finterid", QCP.in, questionClarifyFileMap.values())});
        Map<String,List<DynamicObject>> attachmentMap = Arrays.stream(bosAttachmentArray)
                .collect(Collectors.groupingBy(t -> t.getString("finterid")));
        for(Object detailId : currentList){
            String fileFid = questionClarifyFileMap.getOrDefault(String.valueOf(detailId),null);
            if(StringUtils.isBlank(fileFid)){
                continue;
            }
            List<DynamicObject> attachmentList = attachmentMap.getOrDefault(fileFid,new ArrayList<>());
            for (DynamicObject attachment : attachmentList) {
                DynamicObject newAttachment = copyBdAttachment(attachment);
                // The detail id goes in as it came from the page, serving as fentryid in one table
                // and as fdetailid in the other.
                Object[] paramArr = {ID.genLongId(), detailId, newAttachment.getLong("id")};
                questionParamList.add(paramArr);
                saveAttachmentList.add(newAttachment);
            }
        }
        if(questionParamList != null && questionParamList.size() > 0){
            // Both batches reuse one list, so each link pair shares its fpkid across the two
            // tables.
            DB.executeBatch(DBRoute.of("scm"), MULTIQUESTCLARIFY_INSERT_QUERY_SQL_1, questionParamList);
            DB.executeBatch(DBRoute.of("scm"), MULTIQUESTCLARIFY_INSERT_QUERY_SQL_2, questionParamList);
        }
        if(saveAttachmentList != null && saveAttachmentList.size() > 0){
            try (TXHandle h = TX.requiresNew()) {
                try {
                    SaveServiceHelper.save(saveAttachmentList.toArray(new DynamicObject[]{}));
                } catch (Throwable ex) {
                    h.markRollback();
                    log.error(ex);
                    throw ex;
                }
            }
        }
    }


    /**
     * 复制附件数据
     */
    public DynamicObject copyBdAttachment(DynamicObject attachment){
        // Builds an unsaved bd_attachment from a bos_attachment record. The url is set to the
        // source FFileId, so the copy points at the same stored file rather than duplicating it.
        // Name, size and the create and modify data come straight from the source. One new id is
        // used for id, number and uid, and callers read it through getLong("id") for their link
        // rows.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("bd_attachment");
        String fileName = attachment.getString("fattachmentname");
        // The type is the text after the last dot. "report.v2.pdf" gives "pdf". A name without a
        // dot gives lastIndexOf -1, so substring(0) returns the whole name. A null name gives an
        // empty string.
        String type = fileName != null ? fileName.substring(fileName.lastIndexOf('.') + 1) : "";
        // Generated before construction so the same value can fill id, number and uid.
        Long id = ID.genLongId();
        DynamicObject newAttachment = new DynamicObject(mainType);
        newAttachment.set("name",fileName);
        newAttachment.set("size",attachment.get("fattachmentsize"));
        // FFileId is read with this exact casing; the other fields use lowercase names.
        newAttachment.set("url",attachment.getString("FFileId"));
        newAttachment.set("type",type);
        newAttachment.set("description","");
        newAttachment.set("tempfile","1");
        newAttachment.set("pageid","");
        newAttachment.set("number",id.toString());
        newAttachment.set("status","B");
        newAttachment.set("createtime",attachment.getDate("fcreatetime"));
        newAttachment.set("modifytime",attachment.getDate("fmodifytime"));
        newAttachment.set("creator",attachment.get("fcreatemen"));
        newAttachment.set("uid",id.toString());
        newAttachment.set("id", id);
        return newAttachment;
    }

    /**
     * Maps "bid" to "ten" and any other value, including null, to "resp", since "bid".equals(null)
     * is false.
     */
    public String getTenAppId(String appId){
        if ("bid".equals(appId)){
            return "ten";
        }
        return "resp";
    }



    /**
     * 更新定时任务状态
     * isExcutFlag：定时任务是否已执行
     */
    public void updateScheduleState(String billno, boolean isExcutFlag) {
        // Updates the first bid_scan_schedule record with the given billno. It sets isexcutflag,
        // sets executedate to now, and raises excuterouds by one on both success and failure, so a
        // count of 2 becomes 3. With no matching record it only logs and returns.
        QFilter qFilter = new QFilter("billno", "=", billno);
        DynamicObject[] schedules = BusinessDataServiceHelper.load("bid_scan_schedule", "id", new QFilter[]{qFilter});
        String format = getCurrentDate();
        if (schedules == null || schedules.length == 0) {
            BizLog.log("BidFileHistoryDataUp has null billno = " + billno + ", Date = " + format);
            return;
        }
        // Reloads the full record by the first match's pk, because the lookup above fetched only
        // the id. Any further records with the same billno are left unchanged.
        DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(schedules[0].getPkValue(), "bid_scan_schedule");
        // A missing count reads as 0 through getInt, so the first run stores 1.
        int excuteRouds = loadSingle.getInt("excuterouds") + 1;
        loadSingle.set("isexcutflag", isExcutFlag);
        loadSingle.set("executedate", new Date());
        loadSingle.set("excuterouds", excuteRouds);
        SaveServiceHelper.save(new DynamicObject[]{loadSingle});
    }

    /**
     * 获取当前时间，格式：yyyy-MM-dd HH:mm:ss
     */
    public String getCurrentDate() {
        // The pattern uses HH for a 24-hour clock and always gives a 19-character string, used
        // only in log messages.
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormat.format(date);
    }
}
