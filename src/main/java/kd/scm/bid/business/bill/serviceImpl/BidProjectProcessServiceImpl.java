/*
 * Builds the progress view of a bid project, one entry per process step switched on in the
 * bid_project record. getProjectProcessData loads the project once and reads the step flags. It
 * passes each enabled step key to getProProcessData, which queries that step's bill entity and
 * fills a per-step map under the shared key constants. Each step map holds the step's status,
 * planned date, actual date, modify time and three formatted durations. Single-bill steps get
 * their durations from setStepIntervalTime. Openings and evaluations run as separate technical and
 * business bills get theirs from setSeparateOpenIntervalTime with dealSeparateOpenIntervalTime,
 * and every duration is formatted by getTimeInterval.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.basedata.serviceImpl.BidServiceImpl;
import kd.scm.bid.business.bill.IBidProjectProcessService;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * Every step map produced here uses the key constants below. A duration that is zero, or that
 * cannot be measured, is stored as a single space string rather than null or an empty string.
 */
public class BidProjectProcessServiceImpl extends BidServiceImpl implements IBidProjectProcessService {

    /**
     * Map key for the status code of the step's chosen bill. It is absent from the map when no
     * bill qualifies or when a predecessor check hides the bill.
     */
    private static final String STATUS = "billStatus";
    /**
     * Map key for the planned date. Every branch reads it from a date field of the project record,
     * or, for bid document preparation, derives it from two project deadlines.
     */
    private static final String PT = "planTime";
    /**
     * Map key for the actual completion date. The field depends on the step: auditdate,
     * realbidpublishdate, realbidopendate, realanswertime or releasetime. Some evaluation paths
     * put it as an explicit null.
     */
    private static final String RT = "realTime";
    /**
     * Map key for the total step duration string. For publishing and for union or single opening
     * it runs from createtime to the real publish or open date; elsewhere it is the sum of the BZ
     * and SP durations.
     */
    private static final String JD = "jdTime";
    /**
     * Map key for the preparation duration, measured from createtime to submittime and summed over
     * the bills counted for the step.
     */
    private static final String BZ = "bzTime";
    /**
     * Map key for the approval duration, measured from submittime to auditdate and summed the same
     * way as BZ.
     */
    private static final String SP = "spTime";
    /**
     * Boxed positions of the two bills in a separate-opening round. They unbox automatically when
     * used as array indexes.
     */
    private static final Integer index1 = 1;
    private static final Integer index0 = 0;
    /**
     * Map key for the chosen bill's modifytime. Unlike the other keys, its text matches the entity
     * field name.
     */
    private static final String MT = "modifytime";

    /**
     * Returns a map from step key to that step's data map, holding only the steps whose flag on
     * the project is true. A blank id or the literal "0" gives an empty map. Any other id must
     * parse as a long, or Long.parseLong throws NumberFormatException.
     */
    @Override
    public Map<String, Map<String, Object>> getProjectProcessData(String projectId) {
        Map<String, Map<String, Object>> proProcessData = new HashMap<>();
        if (StringUtils.isEmpty(projectId) || "0".equals(projectId)) {
            return proProcessData;
        }

        // Selects the step flags, every project date field read by the step branches, and the
        // project's own create, submit and audit times. The same loaded record is passed to every
        // step, and for the bid project step it is also the bill whose durations are measured.
        final String selectProps = "id,createtime,submittime,auditdate,modifytime,billstatus,bidproject," +
                "supplierinvitation,biddocument,bidpublish,bidopen,bidevaluation,biddecision," +
                "setupdate,supplierinvienddate,technicaldocenddate,commercialdocenddate," +
                "bidpublishdate,bidopendeadline,bidanswerquestion,answercomplete,biddecisiondate," +
                "approachdate,bidevaluationdate,bidbustalk,bidbustalkdate,bidopentype,clarificaiton," +
                "bidbottommake,clarificaitondate,bidbottommakedate,doctype,busopenbidtime,bidopentime," +
                "techopenbidtime";

        long projectIdLong = Long.parseLong(projectId);
        DynamicObject project = BusinessDataServiceHelper.loadSingle(projectIdLong, "bid_project", selectProps);
        // Maps each step key to a boolean flag field of the project. Each of these eleven keys has
        // a matching branch in getProProcessData; a key added here without a branch would get an
        // empty data map.
        Map<String, Boolean> processStatusMap = new HashMap<>();
        processStatusMap.put("zblx", project.getBoolean("bidproject"));
        processStatusMap.put("gfrw", project.getBoolean("supplierinvitation"));
        processStatusMap.put("bsbz", project.getBoolean("biddocument"));
        processStatusMap.put("fb", project.getBoolean("bidpublish"));
        processStatusMap.put("dy", project.getBoolean("bidanswerquestion"));
        processStatusMap.put("kb", project.getBoolean("bidopen"));
        processStatusMap.put("pb", project.getBoolean("bidevaluation"));
        processStatusMap.put("db", project.getBoolean("biddecision"));
        processStatusMap.put("swtp", project.getBoolean("bidbustalk"));
        processStatusMap.put("bdbz", project.getBoolean("bidbottommake"));
        processStatusMap.put("zbjd", project.getBoolean("clarificaiton"));

        // Disabled steps are filtered out before any per-step query runs, so their entities are
        // never read. Collectors.toMap throws on a null value, but getProProcessData returns a map
        // on every path. Keys cannot collide because they come from a HashMap.
        proProcessData = processStatusMap.entrySet().stream().filter(Map.Entry::getValue)
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> getProProcessData(projectIdLong, selectProps, project, entry)));
        return proProcessData;
    }

    /**
     * Fills one step's data map by branching on the step key. Most branches follow the same
     * pattern. The planned date comes from the project. One current bill is loaded by bidproject
     * with voided statuses filtered out, and its status, real date and modify time are copied when
     * found. Durations are then computed over the current bill plus voided history bills. The
     * capacity 100 is only a sizing hint, since a branch puts at most seven keys.
     */
    private Map<String, Object> getProProcessData(Long projectId, String selectProps, DynamicObject project,
                                                  Map.Entry<String, Boolean> entry) {
        String key = entry.getKey();
        Map<String, Object> sinProMap = new HashMap<>(100);

        if ("zblx".equals(key)) {
            // 招标类型
            String billStatus = project.getString("billstatus");
            // For this step the project itself is the bill, so its status, audit date and modify
            // time are used directly. setStepIntervalTime then measures the project with no
            // history.
            sinProMap.put(STATUS, billStatus);
            sinProMap.put(PT, project.getDate("setupdate"));
            sinProMap.put(RT, project.getDate("auditdate"));
            sinProMap.put(MT, project.getDate("modifytime"));

            setStepIntervalTime(project, null, sinProMap, key);
            return sinProMap;
        }
        if ("gfrw".equals(key)) {
            // 供方入围
            String selectInvitationProps = "id,createtime,submittime,auditdate,modifytime,billstatus";
            // The current invitation is the one not in INVALIDXX status. Every INVALIDXX
            // invitation counts as history, and its durations are added on top.
            QFilter projectQFilter = new QFilter("bidproject", "=", projectId);
            DynamicObject currentSupplierInvitation = BusinessDataServiceHelper.loadSingle("bid_supplierinvitation",
                    selectInvitationProps,
                    new QFilter[]{projectQFilter,
                            new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal())});
            DynamicObject[] historyCol = BusinessDataServiceHelper.load("bid_supplierinvitation", selectInvitationProps,
                    new QFilter[]{projectQFilter,
                            new QFilter("billstatus", "=", BillStatusEnum.INVALIDXX.getVal())});

            // Durations are written before the status fields. When no current invitation exists,
            // setStepIntervalTime writes blanks and ignores the history, even if INVALIDXX records
            // were found.
            setStepIntervalTime(currentSupplierInvitation, historyCol, sinProMap, key);
            sinProMap.put(PT, project.getDate("supplierinvienddate"));

            if (currentSupplierInvitation != null) {
                sinProMap.put(STATUS, currentSupplierInvitation.getString("billstatus"));
                sinProMap.put(RT, currentSupplierInvitation.getDate("auditdate"));
                sinProMap.put(MT, currentSupplierInvitation.getDate("modifytime"));
            }

            return sinProMap;

        }
        if ("bsbz".equals(key)) {
            // 标书编制

            Date td = project.getDate("technicaldocenddate");
            Date bd = project.getDate("commercialdocenddate");
            Date pt = null;
            // The planned date is the later of the technical and commercial document deadlines,
            // taking the technical one on a tie. If only one deadline is set it is used, and if
            // neither is set the planned date is null. For example, a technical deadline on the
            // 10th and a commercial one on the 12th give the 12th.
            if (td != null && bd != null) {
                // 商务文档截止时间比技术文档截止时间早 就取技术
                pt = td.compareTo(bd) >= 0 ? td : bd;
            } else {
                pt = td != null ? td : bd;
            }
            sinProMap.put(PT, pt);

            String sp = "id,createtime,submittime,auditdate,modifytime,billstatus";

            //只能取一条
            DynamicObject dObj = BusinessDataServiceHelper.loadSingle("bid_biddocument_edit", sp, new QFilter[]{new QFilter("bidproject", "=", projectId).and(new QFilter("billstatus", "not in", Arrays.asList(BillStatusEnum.INVALID.getVal(), BillStatusEnum.INVALIDXX.getVal(), BillStatusEnum.ADJUSTING.getVal())))});
            DynamicObject[] historyCol = BusinessDataServiceHelper.load("bid_biddocument_edit", sp, new QFilter[]{new QFilter("bidproject", "=", projectId), new QFilter("billstatus", "=", BillStatusEnum.INVALIDXX.getVal())});

            // With a current document, the real date is set only once the document is AUDITED, and
            // the modify time is not set on this path.
            if (dObj != null) {
                sinProMap.put(STATUS, dObj.getString("billstatus"));
                // 已审核获取审核时间
                if (BillStatusEnum.AUDITED.getVal().equals(dObj.getString("billstatus"))) {
                    sinProMap.put(RT, dObj.getDate("auditdate"));
                }
            } else {
                // Without a current document, the newest document of any status is used instead:
                // the query orders by createtime descending with a count of 1. Its audit date is
                // copied whatever its status is.
                ORM orm = ORM.create();
                String orderby = "createtime desc";
                QFilter[] filters = {new QFilter("bidproject", "=", projectId)};
                List<DynamicObject> list = orm.query("bid_biddocument_edit", sp, filters, orderby, 1);

                if (list != null && list.size() > 0) {
                    dObj = list.get(0);
                    sinProMap.put(STATUS, dObj.getString("billstatus"));
                    sinProMap.put(RT, dObj.getDate("auditdate"));
                    sinProMap.put(MT, dObj.getDate("modifytime"));
                }
            }

            // dObj is either the current document or the fallback record. It is null only when the
            // project has no document at all, and then all three durations are blank.
            setStepIntervalTime(dObj, historyCol, sinProMap, key);

            return sinProMap;
        }
        if ("fb".equals(key)) {
            // 发布

            sinProMap.put(PT, project.getDate("bidpublishdate"));
            // This select list has no modifytime, so the current-bill path below leaves MT unset.
            // The fallback query adds that field.
            String fbSelectProperties = "id,createtime,auditdate,submittime,realbidpublishdate,billstatus";
            // Here the current bill excludes INVALID and ADJUSTING, and the history is the INVALID
            // publishes. This differs from the INVALIDXX split used by most other steps.
            DynamicObject dObj = BusinessDataServiceHelper.loadSingle("bid_bidpublish", fbSelectProperties,
                    new QFilter[]{new QFilter("bidproject", "=", projectId).and(new QFilter("billstatus", "not in", Arrays.asList(BillStatusEnum.INVALID.getVal(), BillStatusEnum.ADJUSTING.getVal())))});

            DynamicObject[] historyCol = BusinessDataServiceHelper.load("bid_bidpublish", fbSelectProperties, new QFilter[]{new QFilter("bidproject", "=", projectId), new QFilter("billstatus", "=", BillStatusEnum.INVALID.getVal())});

            if (dObj != null) {
                sinProMap.put(STATUS, dObj.getString("billstatus"));
                // For publishing, the real date is realbidpublishdate rather than the audit date.
                sinProMap.put(RT, dObj.getDate("realbidpublishdate"));
            } else {
                ORM orm = ORM.create();
                String orderby = "createtime desc";
                QFilter[] filters = {new QFilter("bidproject", "=", projectId)};
                List<DynamicObject> list = orm.query("bid_bidpublish", "id,createtime,submittime,auditdate,realbidpublishdate,modifytime,billstatus", filters, orderby, 1);

                if (list != null && list.size() > 0) {
                    dObj = list.get(0);
                    sinProMap.put(STATUS, dObj.getString("billstatus"));
                    sinProMap.put(RT, dObj.getDate("realbidpublishdate"));
                    sinProMap.put(MT, dObj.getDate("modifytime"));
                }
            }
            // With key fb, JD is measured from createtime to realbidpublishdate on each bill, so
            // it is not the sum of BZ and SP.
            setStepIntervalTime(dObj, historyCol, sinProMap, key);

            return sinProMap;

        }
        if ("dy".equals(key)) {
            // 答疑
            sinProMap.put(PT, project.getDate("answercomplete"));

            /**  上一个节点不是启用则不显示实际完成时间**/
            String status = "F";
            // The project is reloaded by primary key with all fields rather than reusing the
            // passed record. The three predecessor flags are read from this reload.
            DynamicObject currentProject = BusinessDataServiceHelper.loadSingle(project.getPkValue(), "bid_project");
            boolean supplierinvitation = currentProject.getBoolean("supplierinvitation");
            boolean biddocument = currentProject.getBoolean("biddocument");
            boolean bidpublish = currentProject.getBoolean("bidpublish");
            QFilter filter = new QFilter("bidproject.id", "=", project.getPkValue());
            // Raw status codes are compared here: invitations and documents are counted in status
            // C, publishes in status P.
            QFilter auditedFilter = new QFilter("billstatus", "=", "C");
            QFilter publishedFilter = new QFilter("billstatus", "=", "P");
            DynamicObjectCollection supplierinvitationvcoll = QueryServiceHelper.query("bid_supplierinvitation", "billstatus", new QFilter[]{auditedFilter, filter});
            DynamicObjectCollection biddocumentcoll = QueryServiceHelper.query("bid_biddocument_edit", "billstatus", new QFilter[]{auditedFilter, filter});
            DynamicObjectCollection bidpubliscoll = QueryServiceHelper.query("bid_bidpublish", "billstatus", new QFilter[]{publishedFilter, filter});
            // The nested checks reduce to four cases. If publishing is enabled, a P publish is
            // required, plus a C document when the document step is also enabled. Otherwise, if
            // the document step is enabled, a C document is required. The invitation flag matters
            // only when neither of those steps is enabled, and then a C invitation is required.
            // With none of the three enabled, status stays F.
            if (supplierinvitation) {
                if (biddocument) {
                    if (bidpublish) {
                        if (bidpubliscoll.size() == 0) {
                            status = null;

                        } else {
                            if (biddocumentcoll.size() == 0) {
                                status = null;
                            }
                        }
                    } else {
                        if (biddocumentcoll.size() == 0) {
                            status = null;
                        }
                    }


                } else {
                    if (bidpublish) {
                        if (bidpubliscoll.size() == 0) {
                            status = null;
                        }
                    } else {
                        if (supplierinvitationvcoll.size() == 0) {
                            status = null;
                        }
                    }
                }
            } else {
                if (biddocument) {
                    if (bidpublish) {
                        if (bidpubliscoll.size() == 0) {
                            status = null;
                        } else {
                            if (biddocumentcoll.size() == 0) {
                                status = null;
                            }
                        }
                    } else {
                        if (biddocumentcoll.size() == 0) {
                            status = null;
                        }
                    }
                } else {
                    if (bidpublish) {
                        if (bidpubliscoll.size() == 0) {
                            status = null;
                        }
                    }
                }
            }


            // The answer bill is looked up by project alone, with no status filter. Its status,
            // real answer time and modify time are shown only when the predecessor check left
            // status non-null.
            DynamicObject dObj = BusinessDataServiceHelper.loadSingle("bid_answerquestion", "id,realanswertime,modifytime,billstatus", new QFilter[]{new QFilter("bidproject", "=", projectId)});

            if (dObj != null && status != null) {
                sinProMap.put(STATUS, dObj.getString("billstatus"));
                sinProMap.put(RT, dObj.getDate("realanswertime"));
                sinProMap.put(MT, dObj.getDate("modifytime"));
            }

            String sp = "id,createtime,auditdate,submittime,realanswertime,modifytime,billstatus";
            // Durations for this step come from every answer record row of the project. Each row
            // adds submit minus create to BZ and audit minus submit to SP. A difference is skipped
            // unless both of its times are set.
            DynamicObject[] bidAnswerQuestionRecoCol = BusinessDataServiceHelper.load("bid_answerquestion_reco", sp, new QFilter[]{new QFilter("bidproject", "=", projectId)});
            Date submitTime;
            Date createTime;
            Date auditTime;
            long bzIntervalTime = 0L;
            long spIntervalTime = 0L;
            if (bidAnswerQuestionRecoCol != null && bidAnswerQuestionRecoCol.length > 0) {
                for (DynamicObject bidAnswerQuestionReco : bidAnswerQuestionRecoCol) {
                    submitTime = bidAnswerQuestionReco.getDate("submittime");
                    createTime = bidAnswerQuestionReco.getDate("createtime");
                    auditTime = bidAnswerQuestionReco.getDate("auditdate");
                    if (submitTime != null && createTime != null) {
                        bzIntervalTime += submitTime.getTime() - createTime.getTime();
                    }

                    if (auditTime != null && submitTime != null) {
                        spIntervalTime += auditTime.getTime() - submitTime.getTime();
                    }
                }
            }
            // Durations are shown whenever an answer bill exists, even when the predecessor check
            // hid its status, and JD is BZ plus SP. For example, rows adding 30 and 15 minutes of
            // preparation and 10 minutes of approval give BZ 00:45:00, SP 00:10:00 and JD
            // 00:55:00.
            if (dObj != null) {
                sinProMap.put(BZ, getTimeInterval(bzIntervalTime));
                sinProMap.put(SP, getTimeInterval(spIntervalTime));
                long jdIntervalTime = bzIntervalTime + spIntervalTime;
                sinProMap.put(JD, getTimeInterval(jdIntervalTime));
            } else {
                sinProMap.put(JD, " ");
                sinProMap.put(BZ, " ");
                sinProMap.put(SP, " ");
            }
            return sinProMap;

        }
        // Filter shared by the separate-opening loads in the opening and evaluation branches. It
        // excludes the raw status XX.
        QFilter qfilter = new QFilter("billstatus", "!=", "XX");

        if ("kb".equals(key)) {

            // 开标
            // 根据开标类型 设置开即时间
            Date date = null;
            // The planned opening date depends on the document type. A business-only project uses
            // busopenbidtime. A multi-document project uses the union or the technical opening
            // time, depending on the opening type. Any other combination leaves the planned date
            // null.
            if ("BUSSINESS".equals(project.getString("doctype"))) {
                date = project.getDate("busopenbidtime");
            } else if ("MULTI".equals(project.getString("doctype"))) {
                if ("UNIONOPEN".equals(project.getString("bidopentype"))) {
                    date = project.getDate("bidopentime");
                } else if ("TECHBUSINESS".equals(project.getString("bidopentype"))) {
                    date = project.getDate("techopenbidtime");
                }
            }
            sinProMap.put(PT, date);
            DynamicObject dObj = null;
            String kbSelectProperties = "id,createtime,rounds,auditdate,submittime,realbidopendate,modifytime,billstatus,opentype";
            // INVALIDXX openings are history for every opening type. The separate-opening paths
            // regroup them by round before measuring.
            DynamicObject[] historyCol = BusinessDataServiceHelper.load("bid_bidopen", kbSelectProperties, new QFilter[]{new QFilter("bidproject", "=", projectId), new QFilter("billstatus", "=", BillStatusEnum.INVALIDXX.getVal())});
            String bidOpenType = project.getString("bidopentype");
            // Union opening uses one bill, like a single-bill step. With key kb, JD runs from
            // createtime to realbidopendate.
            if (StringUtils.equals(BidOpenSelectTypeEnum.UNIONOPEN.getValue(), bidOpenType)) {
                dObj = BusinessDataServiceHelper.loadSingle("bid_bidopen", kbSelectProperties, new QFilter[]{new QFilter("bidproject", "=", projectId), new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal())});
                if (dObj != null) {
                    sinProMap.put(STATUS, dObj.getString("billstatus"));
                    sinProMap.put(RT, dObj.getDate("realbidopendate"));
                    sinProMap.put(MT, dObj.getDate("modifytime"));
                }
                setStepIntervalTime(dObj, historyCol, sinProMap, key);
            } else if (StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(), bidOpenType)) {
                // Technical-then-business opening keeps two bills per round. Status and dates are
                // filled only when exactly two non-XX bills exist; any other count leaves them
                // unset.
                DynamicObject[] dObjs = BusinessDataServiceHelper.load("bid_bidopen", kbSelectProperties, new QFilter[]{new QFilter("bidproject", "=", projectId), qfilter});
                if (dObjs != null && dObjs.length == 2) {
                    // If both bills are DISBEGIN, the first bill's status and dates are shown. If
                    // both are OPEN or both INVALID, the business-type bill's status and dates are
                    // shown. Any mixed pair is shown as SUBMIT with the business bill's dates.
                    // This matches dealSeparateOpenIntervalTime, where business is the last type
                    // for this order.
                    if (BillStatusEnum.DISBEGIN.getVal().equals(dObjs[index0].getString("billstatus")) && BillStatusEnum.DISBEGIN.getVal().equals(dObjs[index1].getString("billstatus"))) {
                        sinProMap.put(STATUS, dObjs[0].getString("billstatus"));
                        sinProMap.put(RT, dObjs[0].getDate("realbidopendate"));
                        sinProMap.put(MT, dObjs[0].getDate("modifytime"));
                    } else if (BillStatusEnum.OPEN.getVal().equals(dObjs[index0].getString("billstatus")) && BillStatusEnum.OPEN.getVal().equals(dObjs[index1].getString("billstatus"))) {
                        for (DynamicObject curObj : dObjs) {
                            if (BidOpenTypeEnum.BUSSINESS.getValue().equals(curObj.getString("opentype"))) {
                                sinProMap.put(STATUS, curObj.getString("billstatus"));
                                sinProMap.put(RT, curObj.getDate("realbidopendate"));
                                sinProMap.put(MT, curObj.getDate("modifytime"));
                            }
                        }
                    } else if (BillStatusEnum.INVALID.getVal().equals(dObjs[index0].getString("billstatus")) && BillStatusEnum.INVALID.getVal().equals(dObjs[index1].getString("billstatus"))) {
                        for (DynamicObject curObj : dObjs) {
                            if (BidOpenTypeEnum.BUSSINESS.getValue().equals(curObj.getString("opentype"))) {
                                sinProMap.put(STATUS, curObj.getString("billstatus"));
                                sinProMap.put(RT, curObj.getDate("realbidopendate"));
                                sinProMap.put(MT, curObj.getDate("modifytime"));
                            }
                        }
                    } else {
                        for (DynamicObject curObj : dObjs) {
                            if (BidOpenTypeEnum.BUSSINESS.getValue().equals(curObj.getString("opentype"))) {
                                sinProMap.put(STATUS, BillStatusEnum.SUBMIT.getVal());
                                sinProMap.put(RT, curObj.getDate("realbidopendate"));
                                sinProMap.put(MT, curObj.getDate("modifytime"));
                            }
                        }
                    }
                }
                // Durations are computed over the loaded bills and the grouped history, even when
                // the count check above skipped the status fields.
                setSeparateOpenIntervalTime(dObjs, historyCol, BidOpenSelectTypeEnum.TECHBUSINESS.getValue(), sinProMap, key);
            } else if (StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(), bidOpenType)) {
                // Business-then-technical opening mirrors the branch above, except that the
                // technical-type bill is the one reported.
                DynamicObject[] dObjs = BusinessDataServiceHelper.load("bid_bidopen", kbSelectProperties, new QFilter[]{new QFilter("bidproject", "=", projectId), qfilter});
                if (dObjs != null && dObjs.length == 2) {
                    if (BillStatusEnum.DISBEGIN.getVal().equals(dObjs[index0].getString("billstatus")) && BillStatusEnum.DISBEGIN.getVal().equals(dObjs[index1].getString("billstatus"))) {
                        sinProMap.put(STATUS, dObjs[0].getString("billstatus"));
                        sinProMap.put(RT, dObjs[0].getDate("realbidopendate"));
                        sinProMap.put(MT, dObjs[0].getDate("modifytime"));
                    } else if (BillStatusEnum.OPEN.getVal().equals(dObjs[index0].getString("billstatus")) && BillStatusEnum.OPEN.getVal().equals(dObjs[index1].getString("billstatus"))) {
                        for (DynamicObject curObj : dObjs) {
                            if (BidOpenTypeEnum.TECHNICAL.getValue().equals(curObj.getString("opentype"))) {
                                sinProMap.put(STATUS, curObj.getString("billstatus"));
                                sinProMap.put(RT, curObj.getDate("realbidopendate"));
                                sinProMap.put(MT, curObj.getDate("modifytime"));
                            }
                        }
                    } else if (BillStatusEnum.INVALID.getVal().equals(dObjs[index0].getString("billstatus")) && BillStatusEnum.INVALID.getVal().equals(dObjs[index1].getString("billstatus"))) {
                        for (DynamicObject curObj : dObjs) {
                            if (BidOpenTypeEnum.TECHNICAL.getValue().equals(curObj.getString("opentype"))) {
                                sinProMap.put(STATUS, curObj.getString("billstatus"));
                                sinProMap.put(RT, curObj.getDate("realbidopendate"));
                                sinProMap.put(MT, curObj.getDate("modifytime"));
                            }
                        }
                    } else {
                        for (DynamicObject curObj : dObjs) {
                            if (BidOpenTypeEnum.TECHNICAL.getValue().equals(curObj.getString("opentype"))) {
                                sinProMap.put(STATUS, BillStatusEnum.SUBMIT.getVal());
                                sinProMap.put(RT, curObj.getDate("realbidopendate"));
                                sinProMap.put(MT, curObj.getDate("modifytime"));
                            }
                        }
                    }
                }
                setSeparateOpenIntervalTime(dObjs, historyCol, BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(), sinProMap, key);
            } else if ("".equals(bidOpenType) || bidOpenType == null) {
                dObj = BusinessDataServiceHelper.loadSingle("bid_bidopen", kbSelectProperties, new QFilter[]{new QFilter("bidproject", "=", projectId), new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal())});
                if (dObj != null) {
                    sinProMap.put(STATUS, dObj.getString("billstatus"));
                    sinProMap.put(RT, dObj.getDate("realbidopendate"));
                    sinProMap.put(MT, dObj.getDate("modifytime"));
                }
                setStepIntervalTime(dObj, historyCol, sinProMap, key);
            }
            return sinProMap;
        }
        if ("pb".equals(key)) {
            // 评标

            sinProMap.put(PT, project.getDate("bidevaluationdate"));
            DynamicObject dObj = null;
            String selectBpProps = "id,createtime,rounds,auditdate,submittime,modifytime,billstatus,evaltype";
            // History evaluations are those in the raw status XX, the same value the shared filter
            // excludes from the current loads.
            DynamicObject[] historyCol = BusinessDataServiceHelper.load("bid_bidevaluation", selectBpProps, new QFilter[]{new QFilter("bidproject", "=", projectId), new QFilter("billstatus", "=", "XX")});
            String bidOpenType = project.getString("bidopentype");
            // The separate-opening types load the evaluation pair. Union opening, an empty type
            // and a null type take the single-bill path in the else branch. A non-empty type that
            // matches neither separate order sets nothing but the planned date.
            if (!StringUtils.isEmpty(bidOpenType) && !StringUtils.equals(BidOpenSelectTypeEnum.UNIONOPEN.getValue(), bidOpenType)) {
                if (StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(), bidOpenType)) {
                    DynamicObject[] dObjs = BusinessDataServiceHelper.load("bid_bidevaluation", selectBpProps, new QFilter[]{new QFilter("bidproject", "=", projectId), qfilter});
                    if (dObjs != null) {
                        // With one evaluation, a DISBEGIN status is kept and any other status is
                        // shown as SUBMIT. The real date and modify time are put as explicit
                        // nulls, so those keys exist with null values.
                        if (dObjs.length == 1) {
                            if (BillStatusEnum.DISBEGIN.getVal().equals(dObjs[0].getString("billstatus"))) {
                                sinProMap.put(STATUS, dObjs[0].getString("billstatus"));
                            } else {
                                sinProMap.put(STATUS, BillStatusEnum.SUBMIT.getVal());
                            }
                            sinProMap.put(RT, null);
                            sinProMap.put(MT, null);
                        } else if (dObjs.length == 2) {
                            for (DynamicObject curObj : dObjs) {
                                if (BidOpenTypeEnum.BUSSINESS.getValue().equals(curObj.getString("evaltype"))) {
                                    if (BillStatusEnum.DISBEGIN.getVal().equals(curObj.getString("billstatus"))) {
                                        sinProMap.put(STATUS, BillStatusEnum.SUBMIT.getVal());
                                    } else {
                                        sinProMap.put(STATUS, curObj.getString("billstatus"));
                                    }
                                    sinProMap.put(RT, curObj.getDate("auditdate"));
                                    sinProMap.put(MT, curObj.getDate("modifytime"));
                                }
                            }
                        }
                        // Durations use the pair and the history grouped by round. An empty array
                        // yields zero time, which formats as blanks unless history adds time.
                        setSeparateOpenIntervalTime(dObjs, historyCol, BidOpenSelectTypeEnum.TECHBUSINESS.getValue(), sinProMap, key);
                    } else {
                        // A null array gives blank strings for all three durations, without
                        // calling the interval helpers.
                        sinProMap.put(BZ, " ");
                        sinProMap.put(SP, " ");
                        sinProMap.put(JD, " ");
                    }
                } else if (StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(), bidOpenType)) {
                    // Business-then-technical evaluation mirrors the branch above, with the
                    // technical-type evaluation deciding status and dates.
                    DynamicObject[] dObjs = BusinessDataServiceHelper.load("bid_bidevaluation", selectBpProps, new QFilter[]{new QFilter("bidproject", "=", projectId), qfilter});
                    if (dObjs != null) {
                        if (dObjs.length == 1) {
                            if (BillStatusEnum.DISBEGIN.getVal().equals(dObjs[0].getString("billstatus"))) {
                                sinProMap.put(STATUS, dObjs[0].getString("billstatus"));
                            } else {
                                sinProMap.put(STATUS, BillStatusEnum.SUBMIT.getVal());
                            }
                            sinProMap.put(RT, null);
                            sinProMap.put(MT, null);
                        } else if (dObjs.length == 2) {
                            for (DynamicObject curObj : dObjs) {
                                if (BidOpenTypeEnum.TECHNICAL.getValue().equals(curObj.getString("evaltype"))) {
                                    if (BillStatusEnum.DISBEGIN.getVal().equals(curObj.getString("billstatus"))) {
                                        sinProMap.put(STATUS, BillStatusEnum.SUBMIT.getVal());
                                    } else {
                                        sinProMap.put(STATUS, curObj.getString("billstatus"));
                                    }
                                    sinProMap.put(RT, curObj.getDate("auditdate"));
                                    sinProMap.put(MT, curObj.getDate("modifytime"));
                                }
                            }
                        }
                        setSeparateOpenIntervalTime(dObjs, historyCol, BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(), sinProMap, key);
                    } else {
                        sinProMap.put(BZ, " ");
                        sinProMap.put(SP, " ");
                        sinProMap.put(JD, " ");
                    }
                }
            } else {
                // Union or unset opening type measures a single evaluation. With key pb,
                // setStepIntervalTime makes JD the sum of BZ and SP.
                dObj = BusinessDataServiceHelper.loadSingle("bid_bidevaluation", selectBpProps, new QFilter[]{new QFilter("bidproject", "=", projectId), new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal())});
                if (dObj != null) {
                    sinProMap.put(STATUS, dObj.getString("billstatus"));
                    sinProMap.put(RT, dObj.getDate("auditdate"));
                    sinProMap.put(MT, dObj.getDate("modifytime"));
                }
                setStepIntervalTime(dObj, historyCol, sinProMap, key);

            }
            return sinProMap;

        }
        if ("swtp".equals(key)) {
            //上一个节点不是启用则不显示实际完成时间
            // 商务谈判
            sinProMap.put(PT, project.getDate("bidbustalkdate"));

            // As in the answer step, a freshly reloaded full project record supplies the
            // predecessor flags.
            DynamicObject currentProject = BusinessDataServiceHelper.loadSingle(project.getPkValue(), "bid_project");
            boolean biddocument = currentProject.getBoolean("biddocument");
            boolean bidpublish = currentProject.getBoolean("bidpublish");
            boolean bidevaluation = currentProject.getBoolean("bidevaluation");
            boolean bidopen = currentProject.getBoolean("bidopen");
            // XX and X are raw status codes. A project with an XX invitation or an X publish goes
            // through the predecessor check below; any other project goes straight to
            // setProcessAuditDateAndStatus.
            QFilter notValidFilter = new QFilter("billstatus", "=", "XX");
            QFilter invalidFilter = new QFilter("billstatus", "=", "X");
            QFilter projectFilter = new QFilter("bidproject.id", "=", projectId);
            QFilter auditedFilter = new QFilter("billstatus", "=", "C");
            DynamicObjectCollection supplierinvitationvcoll = QueryServiceHelper.query("bid_supplierinvitation", "billstatus", new QFilter[]{projectFilter, notValidFilter});
            DynamicObjectCollection bidpublishcoll = QueryServiceHelper.query("bid_bidpublish", "billstatus", new QFilter[]{projectFilter, invalidFilter});
            DynamicObjectCollection bidpublishcolls = QueryServiceHelper.query("bid_bidpublish", "billstatus", new QFilter[]{projectFilter, auditedFilter});
            DynamicObjectCollection biddocumenteditcoll = QueryServiceHelper.query("bid_biddocument_edit", "billstatus", new QFilter[]{projectFilter, auditedFilter});
            DynamicObjectCollection bidbidopencoll = QueryServiceHelper.query("bid_bidopen", "billstatus", new QFilter[]{projectFilter});
            boolean bidopens = true;
            for (DynamicObject bidbidopen : bidbidopencoll) {
                String billstatus = bidbidopen.getString("billstatus");
                if ("D".equals(billstatus) || "A".equals(billstatus) || "B".equals(billstatus) || "I".equals(billstatus) || "P".equals(billstatus)) {
                    bidopens = false;
                }
            }
            DynamicObjectCollection bidevaluationcoll = QueryServiceHelper.query("bid_bidevaluation", "billstatus", new QFilter[]{projectFilter});
            // evaluationsDone uses the same test without P, and it is also true when the project
            // has no evaluation.
            boolean evaluationsDone = true;
            for (DynamicObject bidbidevaluation : bidevaluationcoll) {
                String billstatus = bidbidevaluation.getString("billstatus");
                if ("D".equals(billstatus) || "A".equals(billstatus) || "B".equals(billstatus) || "I".equals(billstatus)) {
                    evaluationsDone = false;
                }
            }
            // ststus plays the same marker role as status in the answer step: null hides the
            // business talk's status and dates.
            String ststus = "F";
            // With publishing enabled, unfinished openings hide the talk, and so do unfinished
            // evaluations when that step is on. Without publishing, the same tests apply only to
            // the enabled evaluation or opening steps, with unfinished openings also tested
            // whenever evaluation is on. If the document step is enabled, any C document also
            // hides the talk.
            if (supplierinvitationvcoll.size() > 0 || bidpublishcoll.size() > 0) {
                if (bidpublish) {
                    if (bidevaluation) {
                        if (!evaluationsDone) {
                            ststus = null;
                        } else {
                            if (!bidopens) {
                                ststus = null;
                            }
                        }
                    } else {
                        if (!bidopens) {
                            ststus = null;
                        }

                    }


                } else {
                    if (biddocument) {
                        if (bidevaluation) {
                            if (!evaluationsDone) {
                                ststus = null;
                            } else {
                                if (!bidopens) {
                                    ststus = null;
                                } else {
                                    if (biddocumenteditcoll.size() > 0) {
                                        ststus = null;
                                    }
                                }
                            }
                        } else {
                            if (bidopen) {
                                if (!bidopens) {
                                    ststus = null;
                                } else {
                                    if (biddocumenteditcoll.size() > 0) {
                                        ststus = null;
                                    }
                                }
                            } else {
                                if (biddocumenteditcoll.size() > 0) {
                                    ststus = null;
                                }
                            }
                        }


                    } else {
                        if (bidevaluation) {
                            if (!evaluationsDone) {
                                ststus = null;
                            } else {
                                if (!bidopens) {
                                    ststus = null;
                                }
                            }
                        } else {
                            if (bidopen) {
                                if (!bidopens) {
                                    ststus = null;
                                }
                            }
                        }
                    }
                }
                String selectPropss = "id,auditdate,modifytime,billstatus";
                DynamicObject dObj = BusinessDataServiceHelper.loadSingle("bid_bustalk", selectPropss, new QFilter[]{new QFilter("bidproject", "=", projectId), new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal())});
                // Even when the check passes, the talk is shown only if the project has no C
                // publish. Any C publish leaves status and dates unset on this path.
                if (bidpublishcolls.size() == 0) {
                    if (dObj != null && !(ststus == null)) {
                        sinProMap.put(STATUS, dObj.getString("billstatus"));
                        sinProMap.put(RT, dObj.getDate("auditdate"));
                        sinProMap.put(MT, dObj.getDate("modifytime"));
                    }
                }
            } else {
                // Without XX invitations or X publishes, the non-INVALIDXX talk is shown with no
                // predecessor check.
                setProcessAuditDateAndStatus("bid_bustalk", "bidproject", projectId, sinProMap);
            }


            String selectSwtpProps = "id,createtime,submittime,auditdate,modifytime,billstatus";
            // Durations are summed over every non-INVALIDXX talk, not over one current bill plus
            // history. With no such talk, all three durations are blank.
            DynamicObject[] swtpCol = BusinessDataServiceHelper.load("bid_bustalk", selectSwtpProps, new QFilter[]{new QFilter("bidproject", "=", projectId), new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal())});

            if (swtpCol != null && swtpCol.length > 0) {
                long jdIntervalTime = 0L;

                long bzIntervalTime = 0L;
                long spIntervalTime = 0L;
                Date submitTime = null;
                Date auditTime = null;
                Date createTime = null;
                for (DynamicObject swtp : swtpCol) {
                    submitTime = swtp.getDate("submittime");
                    auditTime = swtp.getDate("auditdate");
                    createTime = swtp.getDate("createtime");
                    if (auditTime != null && submitTime != null) {
                        spIntervalTime += auditTime.getTime() - submitTime.getTime();
                    }
                    if (submitTime != null && createTime != null) {
                        bzIntervalTime += submitTime.getTime() - createTime.getTime();
                    }
                }
                jdIntervalTime = bzIntervalTime + spIntervalTime;
                sinProMap.put(BZ, BidProjectProcessServiceImpl.getTimeInterval(bzIntervalTime));
                sinProMap.put(SP, BidProjectProcessServiceImpl.getTimeInterval(spIntervalTime));
                sinProMap.put(JD, BidProjectProcessServiceImpl.getTimeInterval(jdIntervalTime));
            } else {
                sinProMap.put(BZ, " ");
                sinProMap.put(SP, " ");
                sinProMap.put(JD, " ");
            }
            return sinProMap;
        }
        if ("db".equals(key)) {
            // 定标
            sinProMap.put(PT, project.getDate("biddecisiondate"));
            String selectBottomMakeProps = "id,createtime,submittime,auditdate,modifytime,billstatus";

            // The decision, bottom-price and clarification steps each measure a single
            // non-INVALIDXX bill with no history, so JD is that bill's BZ plus SP.
            DynamicObject dObj = BusinessDataServiceHelper.loadSingle("bid_decision", selectBottomMakeProps, new QFilter[]{new QFilter("bidproject", "=", projectId), new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal())});

            if (dObj != null) {
                sinProMap.put(STATUS, dObj.getString("billstatus"));
                sinProMap.put(RT, dObj.getDate("auditdate"));
                sinProMap.put(MT, dObj.getDate("modifytime"));

            }
            setStepIntervalTime(dObj, null, sinProMap, key);

            return sinProMap;
        }
        if ("bdbz".equals(key)) {

            // 底标制定
            sinProMap.put(PT, project.getDate("bidbottommakedate"));

            String selectBottomMakeProps = "id,createtime,submittime,auditdate,modifytime,billstatus";

            //只能取一条
            DynamicObject dObj = BusinessDataServiceHelper.loadSingle("bid_bottom_make", selectBottomMakeProps, new QFilter[]{new QFilter("bidproject", "=", projectId), new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal())});
            if (dObj != null) {
                sinProMap.put(STATUS, dObj.getString("billstatus"));
                sinProMap.put(RT, dObj.getDate("auditdate"));
                sinProMap.put(MT, dObj.getDate("modifytime"));
            }
            setStepIntervalTime(dObj, null, sinProMap, key);
            return sinProMap;
        }
        if ("zbjd".equals(key)) {
            // 招标校对
            sinProMap.put(PT, project.getDate("clarificaitondate"));
            DynamicObject dObj = BusinessDataServiceHelper.loadSingle("bid_clarificaiton", "id,createtime,auditdate,submittime,releasetime,modifytime,billstatus", new QFilter[]{new QFilter("bidproject", "=", projectId), new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal())});
            if (dObj != null) {
                sinProMap.put(STATUS, dObj.getString("billstatus"));
                // The clarification's real date is its releasetime rather than its audit date.
                sinProMap.put(RT, dObj.getDate("releasetime"));
                sinProMap.put(MT, dObj.getDate("modifytime"));
            }
            setStepIntervalTime(dObj, null, sinProMap, key);
            return sinProMap;
        }

        // Reached only for a key without a branch above, and the map is then empty.
        return sinProMap;
    }

    /**
     * Copies the status, audit date and modify time of the non-INVALIDXX bill of entityName whose
     * bidProPropName equals the given value. The map is left untouched when no bill matches, and
     * no durations are set here.
     */
    private void setProcessAuditDateAndStatus(String entityName, String bidProPropName, Long bidProPropValue, Map<String, Object> sinProMap) {
        String selectProps = "id,auditdate,modifytime,billstatus";
        DynamicObject dObj = BusinessDataServiceHelper.loadSingle(entityName, selectProps, new QFilter[]{new QFilter(bidProPropName, "=", bidProPropValue), new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal())});

        if (dObj != null) {
            sinProMap.put(STATUS, dObj.getString("billstatus"));
            sinProMap.put(RT, dObj.getDate("auditdate"));
            sinProMap.put(MT, dObj.getDate("modifytime"));
        }
    }

    /**
     * Formats a millisecond duration as hours:minutes:seconds, each part padded to at least two
     * digits. Zero returns a single space, the blank marker used throughout. Hours do not wrap at
     * 24, and leftover milliseconds are dropped. For example, 3723000 ms gives 01:02:03, 90061000
     * ms gives 25:01:01, and 500 ms gives 00:00:00 rather than a blank.
     */
    public static String getTimeInterval(long intervalTime) {
        if (intervalTime == 0) {
            return " ";
        }
        DecimalFormat decimalFormat = new DecimalFormat("00");
        // The int products 3600000 and 60000 fit in an int and widen to long for the division.
        long hours = intervalTime / (1000 * 60 * 60);
        long minutes = (intervalTime - hours * 60 * 60 * 1000) / (1000 * 60);
        // Seconds are the whole seconds minus those already counted in hours and minutes. For
        // 3723000 ms that is 3723 - 3600 - 120 = 3.
        long s = intervalTime / 1000 - hours * 60 * 60 - minutes * 60;

        return "" + decimalFormat.format(hours) + ":" + decimalFormat.format(minutes) + ":" + decimalFormat.format(s);
    }


    /**
     * Writes BZ, SP and JD for one current bill plus optional history bills. BZ sums submit minus
     * create, and SP sums audit minus submit; each difference is skipped unless both of its times
     * are set. A null current bill gives blanks even when history is passed. For example, create
     * 09:00, submit 10:30 and audit 11:00 give BZ 01:30:00, SP 00:30:00 and JD 02:00:00. A history
     * bill created 08:00 and submitted 08:20 without an audit raises BZ to 01:50:00 and JD to
     * 02:20:00.
     */
    public static void setStepIntervalTime(DynamicObject current, DynamicObject[] historyCol, Map<String, Object> sinProMap, String key) {
        if (current != null) {
            Date submitTime = current.getDate("submittime");
            Date auditTime = current.getDate("auditdate");
            Date createTime = current.getDate("createtime");
            long jdIntervalTime = 0;
            // Only publishing and opening have a distinct end field for JD. It is read here,
            // before BZ and SP, because it does not depend on them.
            if (key.equals("fb")) {
                Date realBidPublishDate = current.getDate("realbidpublishdate");
                if (realBidPublishDate != null && createTime != null) {
                    jdIntervalTime = realBidPublishDate.getTime() - createTime.getTime();
                }
            } else if (key.equals("kb")) {
                Date realBidOpenDate = current.getDate("realbidopendate");
                if (realBidOpenDate != null && createTime != null) {
                    jdIntervalTime = realBidOpenDate.getTime() - createTime.getTime();
                }
            }

            long bzIntervalTime = 0L;
            if (submitTime != null && createTime != null) {
                bzIntervalTime = submitTime.getTime() - createTime.getTime();
            }
            long spIntervalTime = 0L;
            if (auditTime != null && submitTime != null) {
                spIntervalTime = auditTime.getTime() - submitTime.getTime();
            }
            // History bills add to the same three totals. For fb and kb, each history bill's
            // create-to-real-date span is added to JD.
            if (historyCol != null && historyCol.length > 0) {
                for (DynamicObject history : historyCol) {
                    Date historySubmitTime = history.getDate("submittime");
                    Date historyCreateTime = history.getDate("createtime");
                    Date historyAuditTime = history.getDate("auditdate");
                    if (historySubmitTime != null && historyCreateTime != null) {
                        bzIntervalTime += historySubmitTime.getTime() - historyCreateTime.getTime();
                    }
                    if (historyAuditTime != null && historySubmitTime != null) {
                        spIntervalTime += historyAuditTime.getTime() - historySubmitTime.getTime();
                    }
                    if (key.equals("fb")) {
                        Date historyBidPublishDate = history.getDate("realbidpublishdate");
                        if (historyBidPublishDate != null && historyCreateTime != null) {
                            jdIntervalTime += historyBidPublishDate.getTime() - historyCreateTime.getTime();
                        }
                    } else if (key.equals("kb")) {
                        Date historyBidOpenDate = history.getDate("realbidopendate");
                        if (historyBidOpenDate != null && historyCreateTime != null) {
                            jdIntervalTime += historyBidOpenDate.getTime() - historyCreateTime.getTime();
                        }
                    }
                }
            }
            sinProMap.put(SP, getTimeInterval(spIntervalTime));
            sinProMap.put(BZ, getTimeInterval(bzIntervalTime));
            // For keys other than fb and kb, JD is replaced by BZ plus SP after the history is
            // added, so it includes history time too.
            if (!key.equals("fb") && !key.equals("kb")) {
                jdIntervalTime = bzIntervalTime + spIntervalTime;
            }
            sinProMap.put(JD, getTimeInterval(jdIntervalTime));

        } else {
            sinProMap.put(JD, " ");
            sinProMap.put(BZ, " ");
            sinProMap.put(SP, " ");
        }
    }


    /**
     * Writes BZ, SP and JD for separate opening or evaluation. The current pair is measured by
     * dealSeparateOpenIntervalTime. History bills are grouped by their rounds value and each round
     * is measured the same way, and all the results are added before formatting. A non-empty
     * result map always holds all three keys, so the unboxing get calls cannot see null.
     */
    public void setSeparateOpenIntervalTime(DynamicObject[] currentObj, DynamicObject[] historyCol, String bidOpenType, Map<String, Object> sinProMap, String key) {
        Map<String, Long> intervalTimeMap = dealSeparateOpenIntervalTime(currentObj, bidOpenType, key);

        Long bzIntervalTime = 0L;
        Long spIntervalTime = 0L;
        Long jdIntervalTime = 0L;

        // A null or empty current array gives an empty map, which leaves the totals at zero.
        if (!CollectionUtils.isEmpty(intervalTimeMap)) {
            bzIntervalTime = intervalTimeMap.get(BZ);
            spIntervalTime = intervalTimeMap.get(SP);
            jdIntervalTime = intervalTimeMap.get(JD);
        }

        // Grouping by round lets each past round be measured as its own pair, because
        // dealSeparateOpenIntervalTime reads only the first two entries. Bills with the same
        // rounds value share one list in load order.
        Map<Integer, List<DynamicObject>> historyMap = new HashMap<>(16);
        if (historyCol != null && historyCol.length > 0) {
            for (DynamicObject history : historyCol) {
                int rounds = history.getInt("rounds");
                List<DynamicObject> roundsList = historyMap.get(rounds);
                if (CollectionUtils.isEmpty(roundsList)) {
                    roundsList = new ArrayList<>();
                    roundsList.add(history);
                    historyMap.put(rounds, roundsList);
                } else {
                    roundsList.add(history);
                    historyMap.put(rounds, roundsList);
                }
            }
        }

        if (!CollectionUtils.isEmpty(historyMap)) {
            for (Map.Entry<Integer, List<DynamicObject>> historyMapData : historyMap.entrySet()) {
                List<DynamicObject> dealObj = historyMapData.getValue();
                if (!CollectionUtils.isEmpty(dealObj)) {
                    DynamicObject[] dealArray = new DynamicObject[dealObj.size()];
                    dealArray = dealObj.toArray(dealArray);
                    // Each round's list is turned into an array because
                    // dealSeparateOpenIntervalTime indexes entries 0 and 1 directly.
                    Map<String, Long> historyIntervalTimeMap = dealSeparateOpenIntervalTime(dealArray, bidOpenType, key);
                    if (!CollectionUtils.isEmpty(historyIntervalTimeMap)) {
                        bzIntervalTime = bzIntervalTime + historyIntervalTimeMap.get(BZ);
                        spIntervalTime = spIntervalTime + historyIntervalTimeMap.get(SP);
                        jdIntervalTime = jdIntervalTime + historyIntervalTimeMap.get(JD);
                    }
                }
            }
        }

        sinProMap.put(BZ, getTimeInterval(bzIntervalTime));
        sinProMap.put(SP, getTimeInterval(spIntervalTime));
        sinProMap.put(JD, getTimeInterval(jdIntervalTime));
    }

    /**
     * Measures one round of a two-part opening or evaluation and returns BZ, SP and JD in
     * milliseconds, or an empty map for a null or empty array. The start times come from the bill
     * of the first type in the opening order. The end times come from whichever of the first two
     * bills has the needed date, preferring the last-type bill when both do.
     */
    public Map<String, Long> dealSeparateOpenIntervalTime(DynamicObject[] dealObj, String bidOpenType, String key) {
        Map<String, Long> result = new HashMap<>();
        if (dealObj != null && dealObj.length > 0) {
            boolean flag0 = false;
            boolean flag1 = false;
            boolean dealObjectLengthFLag = dealObj.length > 1;
            String lastType;
            String firstType;
            // Technical-then-business order makes technical the first type and business the last.
            // Every other order value uses the reverse.
            if (BidOpenSelectTypeEnum.TECHBUSINESS.getValue().equals(bidOpenType)) {
                lastType = BidOpenTypeEnum.BUSSINESS.getValue();
                firstType = BidOpenTypeEnum.TECHNICAL.getValue();
            } else {
                lastType = BidOpenTypeEnum.TECHNICAL.getValue();
                firstType = BidOpenTypeEnum.BUSSINESS.getValue();
            }
            String typeProperties = null;
            // The part type is stored in opentype for openings and in evaltype for evaluations.
            if ("kb".equals(key)) {
                typeProperties = "opentype";
            } else if ("pb".equals(key)) {
                typeProperties = "evaltype";
            }

            Date firstCreateTime = null;
            Date firstSubmitTime = null;
            Date firstAuditTime = null;
            // If several bills share the first type, the last one in the array supplies the start
            // times. If none does, those times stay null and every difference that needs them
            // stays zero.
            for (DynamicObject deal : dealObj) {
                if (firstType.equals(deal.getString(typeProperties))) {
                    firstCreateTime = deal.getDate("createtime");
                    firstSubmitTime = deal.getDate("submittime");
                    firstAuditTime = deal.getDate("auditdate");
                }
            }
            long bzIntervalTime = 0;
            long spIntervalTime = 0;
            long jdIntervalTime = 0;
            Date submitTime0 = dealObj[index0].getDate("submittime");
            if (submitTime0 != null) {
                flag0 = true;
            }
            Date submitTime1;
            if (dealObjectLengthFLag) {
                submitTime1 = dealObj[index1].getDate("submittime");
                if (submitTime1 != null) {
                    flag1 = true;
                }
            }
            DynamicObject currentObj = null;
            // Choosing the end bill: with both submit times set, index 0 is kept only if it is the
            // last type, otherwise index 1 is used; with only one set, that bill is used. For
            // example, in technical-then-business order, with technical created 09:00 and
            // submitted 10:00 and business submitted 11:00, BZ is 11:00 minus 09:00, two hours.
            if (flag0 && flag1) {
                currentObj = dealObj[index0];
                if (dealObjectLengthFLag && !lastType.equals(currentObj.getString(typeProperties))) {
                    currentObj = dealObj[index1];
                }
            } else if (flag0) {
                currentObj = dealObj[index0];
            } else if (flag1) {
                currentObj = dealObj[index1];

            }
            Date submitTime;
            if (currentObj != null) {
                submitTime = currentObj.getDate("submittime");
                if (submitTime != null && firstCreateTime != null) {
                    bzIntervalTime = submitTime.getTime() - firstCreateTime.getTime();
                }
            }
            currentObj = null;
            flag0 = false;
            flag1 = false;
            Date auditTime0 = dealObj[index0].getDate("auditdate");
            if (auditTime0 != null) {
                flag0 = true;
            }
            Date auditTime1;
            if (dealObjectLengthFLag) {
                auditTime1 = dealObj[index1].getDate("auditdate");
                if (auditTime1 != null) {
                    flag1 = true;
                }
            }

            // The same choice is repeated with audit dates, and SP runs from the first-type bill's
            // submit time to the chosen audit date. Continuing the example, technical submitted at
            // 10:00 and business audited at 12:00 give an SP of two hours.
            if (flag0 && flag1) {
                currentObj = dealObj[index0];
                if (dealObjectLengthFLag && !lastType.equals(currentObj.getString(typeProperties))) {
                    currentObj = dealObj[index1];
                }
            } else if (flag0) {
                currentObj = dealObj[index0];
            } else if (flag1) {
                currentObj = dealObj[index1];
            }
            Date auditTime;
            if (currentObj != null) {
                auditTime = currentObj.getDate("auditdate");
                if (auditTime == null) {
                    auditTime = firstAuditTime;
                }
                if (auditTime != null && firstSubmitTime != null) {
                    spIntervalTime = auditTime.getTime() - firstSubmitTime.getTime();
                }
            }

            currentObj = null;
            flag0 = false;
            flag1 = false;

            // For openings, JD runs from the first-type bill's createtime to the realbidopendate
            // of a bill chosen the same way. For evaluations, JD is BZ plus SP, which is four
            // hours in the example.
            if ("kb".equals(key)) {
                Date openDateTime0 = dealObj[index0].getDate("realbidopendate");
                if (openDateTime0 != null) {
                    flag0 = true;
                }
                Date openDateTime1;
                if (dealObjectLengthFLag) {
                    openDateTime1 = dealObj[index1].getDate("realbidopendate");
                    if (openDateTime1 != null) {
                        flag1 = true;
                    }
                }
                if (flag0 && flag1) {
                    currentObj = dealObj[index0];
                    if (dealObjectLengthFLag && !lastType.equals(currentObj.getString(typeProperties))) {
                        currentObj = dealObj[index1];
                    }
                } else if (flag0) {
                    currentObj = dealObj[index0];
                } else if (flag1) {
                    currentObj = dealObj[index1];
                }
                Date realBidOpenDate;
                if (currentObj != null) {
                    realBidOpenDate = currentObj.getDate("realbidopendate");
                    if (realBidOpenDate != null && firstCreateTime != null) {
                        jdIntervalTime = realBidOpenDate.getTime() - firstCreateTime.getTime();
                    }
                }
            } else {
                jdIntervalTime = spIntervalTime + bzIntervalTime;
            }
            result.put(SP, spIntervalTime);
            result.put(BZ, bzIntervalTime);
            result.put(JD, jdIntervalTime);
        }

        return result;
    }


}
