/*
 * Upgrades existing project records by passing their planned deadline fields through
 * DateUtils.endOfDay, and copies each project's bid-opening deadline into related tables.
 * updateTimeDate loads every project, rewrites its fields and saves them in batches of 100. Along
 * the way it collects project ids and their opening deadlines in a list and a map. Those two
 * collections then drive batched SQL updates of the bid-open and bid-publish tables, one page of
 * ids at a time.
 */
package kd.scm.bid.business.history;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.schedule.file.uitl.PageUtil;
import kd.scm.bid.common.util.DateUtils;

/**
 * 历史数据升级，截止日期改为当天结束时间
 */
public class BidProjectTimeDataUp {
    /**
     * Names of the project date fields rewritten through DateUtils.endOfDay; filled once in the
     * static block below.
     */
    public static final Set<String> PLAN_DATE_FLAG = new HashSet<>(16);

    /**
     * Route for the scm database used by the raw SQL on the extension, bid-open and bid-publish
     * tables.
     */
    private static DBRoute DBROUTE = DBRoute.of("scm");

    /**
     * Parameters in order: open time, business open time, technical open time, then the bid-open
     * row fid.
     */
    private final static String UPDATE_OPEN_SQL = "update t_bid_bidopen set fopentime = ?, fbusiopentime = ?, ftechopentime = ? where fid = ?";

    /**
     * Ends with where; an IN clause on fbidprojectid is appended by SqlBuilder before use.
     */
    private final static String QUERY_OPEN_SQL = "select fid,fbidprojectid,fopentime,fbusiopentime,ftechopentime from t_bid_bidopen where ";

    private final static String UPDATE_PUBLISH_SQL1 = "update t_bid_bidpublish set fplanbidopendeadline = ? where fid = ?";

    /**
     * Sets both technical and business return-bid times on the publish sub-table row matching fid.
     */
    private final static String UPDATE_PUBLISH_SQL2 = "update t_bid_bidpublish_a set ftechbackbidtime = ?, fbusbackbidtime = ? where fid = ?";

    private final static String QUERY_PUBLISH_SQL = "select fid, fbidprojectid from t_bid_bidpublish where ";


    static {
        PLAN_DATE_FLAG.add("supplierinvienddate");

        PLAN_DATE_FLAG.add("technicaldocenddate");

        PLAN_DATE_FLAG.add("commercialdocenddate");

        PLAN_DATE_FLAG.add("bidpublishdate");

        PLAN_DATE_FLAG.add("answercomplete");

        PLAN_DATE_FLAG.add("clarificaitondate");

        PLAN_DATE_FLAG.add("bidbottommakedate");

        PLAN_DATE_FLAG.add("bidevaluationdate");

        PLAN_DATE_FLAG.add("bidbustalkdate");

        PLAN_DATE_FLAG.add("biddecisiondate");

        PLAN_DATE_FLAG.add("approachdate");

    }

    public void updateTimeDate() {
        try{
            BizLog.log("xyz start invitation Upgrade  ");
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Loads every project except id -1; only a few fields are read here, and the full
            // record is loaded per project below.
            DynamicObject[] objects = BusinessDataServiceHelper.load("bid_project", "id,modifier,modifytime,entitytypeid",
                    new QFilter[] {
                            new QFilter("id", "!=", -1)
                    });
            if (objects == null || objects.length == 0) {
                return;
            }
            String appId = "bid";
            // The app id is decided once from the first record: an entity type starting with rebm
            // switches all lookups to rebm_project, otherwise bid_project is used.
            String entitytypeid = objects[0].getString("entitytypeid");
            if (entitytypeid.startsWith("rebm")) {
                appId = "rebm";
            }
            List<DynamicObject> updateProject = new ArrayList<>(100);
            List<Object> bidProjectIdList = new ArrayList<>();
            Map<Long, Date> bidProjectMap = new HashMap<>();
            for (DynamicObject object : objects) {
                DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(object.getPkValue(), appId + "_project");
                String doctype = bidProject.getString("doctype");
                // Business-only documents get backbidway and bidopentype cleared; every other
                // doctype gets backbidway set to totaltechnical.
                if(StringUtils.equals(doctype,"BUSSINESS")){
                    bidProject.set("backbidway","");
                    bidProject.set("bidopentype","");
                }else{
                    bidProject.set("backbidway","totaltechnical");
                }
                //时间处理
                for (String key : PLAN_DATE_FLAG) {
                    Date date = bidProject.getDate(key);
                    date = DateUtils.endOfDay(date);
                    bidProject.set(key, date);
                }

                // 设计文件报名截止日期-RE
                if ("rebm".equals(appId)) {
                    // designdrawingenddate is only handled for rebm, and any exception while
                    // reading or setting it is logged and ignored so the project is still saved.
                    try {
                        Date date = bidProject.getDate("designdrawingenddate");
                        date = DateUtils.endOfDay(date);
                        bidProject.set("designdrawingenddate", date);
                    } catch (Exception e) {
                        BizLog.log("rebm has not designdrawingenddate!");
                    }
                }
                if (bidProject.get("bidopendeadline") != null) {
                    //开标截止时间
                    BizLog.log("bidopendeadline: " + bidProject.get("bidopendeadline"));
                    Date bidopendeadline = bidProject.getDate("bidopendeadline");
                    // Formatting and then parsing with a seconds pattern drops the millisecond
                    // part, e.g. 23:59:59.999 becomes 23:59:59.000, before the value is written to
                    // the extension table.
                    String dateStr = simpleDateFormat.format(bidopendeadline);
                    //扩展表
                    Set<Long> idSet = new HashSet<>();
                    // Checks whether t_bid_project_b already has a row with this project id; the
                    // loop stops after the first row, so idSet holds at most one id.
                    DB.query(DBROUTE, "select fid from t_bid_project_b where fid = " + bidProject.getPkValue().toString(), null, rs -> {
                         while (rs.next() && idSet.size() <= 0) {
                            idSet.add(rs.getLong(1));
                        }
                        return 0;
                    });
                    BizLog.log("idSet.size(): " + idSet.size());

                    Date date = simpleDateFormat.parse(dateStr);
                    if (idSet.size() == 0) {
                        //不存在数据  新增
                        dealBidProject1(new Object[] {bidProject.getPkValue(), date, date, date, date, date});
                        BizLog.log("idSet.size(): 0");
                    } else {
                        //已存在数据  修改
                        dealBidProject(new Object[] {date, date, date, date, date, bidProject.getPkValue()});
                        BizLog.log("idSet.size(): 1");
                    }
                    // Only projects with a bidopendeadline enter the map and id list, so the later
                    // table updates touch only their rows.
                    bidProjectMap.put(bidProject.getLong("id"), simpleDateFormat.parse(dateStr));
                    bidProjectIdList.add(bidProject.getPkValue());
                }
                updateProject.add(bidProject);
                // Saves every 100 projects and clears the buffer; the remainder is saved after the
                // loop.
                if (updateProject.size() >= 100) {
                    SaveServiceHelper.save(updateProject.toArray(new DynamicObject[0]));
                    updateProject.clear();
                }
            }

            if (updateProject.size() > 0) {
                SaveServiceHelper.save(updateProject.toArray(new DynamicObject[0]));
            }

            //开标数据处理
            if (!bidProjectMap.isEmpty()) {
                // Project ids are split by PageUtil.listPage with a page size of 1000, and each
                // page feeds one IN query per table.
                Map<Integer, List<?>> listMap = PageUtil.listPage(bidProjectIdList, 1000);
                for (Map.Entry<Integer, List<?>> listMapData : listMap.entrySet()) {
                    List<Object> currentProjectIdList = (List<Object>) listMapData.getValue();
                    dealBidOpenData(currentProjectIdList, bidProjectMap);
                    dealBidPublishData(currentProjectIdList, bidProjectMap);
                }
            }
        }catch(Exception e){
            BizLog.log(e.getMessage());
            // Any failure is logged and rethrown as KDBizException carrying only the original
            // message.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 新增项目扩展表中数据
     */
    public void dealBidProject1(Object[] param) {
        DB.execute(DBROUTE, "insert into t_bid_project_b(fid,ftechbackbidtime,fbusbackbidtime,fbidopentime,ftechopenbidtime,fbusopenbidtime)  values(?, ?, ?, ?, ?, ?)", param);
    }

    /**
     * 修改项目扩展表中数据
     */
    public void dealBidProject(Object[] param) {
        DB.execute(DBROUTE, "update t_bid_project_b set  fbusbackbidtime = ?, ftechbackbidtime = ?, fbidopentime = ?, ftechopenbidtime = ?, fbusopenbidtime = ? where fid = ? ", param);
    }

    /**
     * 开标时间处理
     *
     * @param bidProjectIdList 项目id列表
     * @param bidProjectMap    项目id开标时间
     */
    public void dealBidOpenData(List<Object> bidProjectIdList, Map<Long, Date> bidProjectMap) {
        List<Object[]> paramsList = new ArrayList<>(1000);
        SqlBuilder sb = new SqlBuilder();
        sb.append(QUERY_OPEN_SQL);
        sb.appendIn("fbidprojectid", bidProjectIdList);

        DB.query(DBRoute.of("scm"), sb, rs -> {
            while (rs.next()) {
                // Column 1 is the bid-open row fid and column 2 its project id, matching
                // QUERY_OPEN_SQL.
                Long fid = rs.getLong(1);
                Long fBidProjectId = rs.getLong(2);
                Object[] param = new Object[4];
                if (fBidProjectId != null) {
                    //date赋值三次
                    Date data = bidProjectMap.getOrDefault(fBidProjectId, null);
                    if (data != null) {
                        param[0] = data;
                        param[1] = data;
                        param[2] = data;
                        param[3] = fid;

                        paramsList.add(param);
                    }
                }
            }
            return null;
        });

        if (paramsList.size() > 0) {
            // All collected rows are updated in one batch, and no batch runs when nothing matched.
            DB.executeBatch(DBRoute.of("scm"), UPDATE_OPEN_SQL, paramsList);
        }
    }

    /**
     * 招标公告数据处理
     *
     * @param bidProjectIdList 项目id列表
     * @param bidProjectMap    项目id开标时间
     */
    public void dealBidPublishData(List<Object> bidProjectIdList, Map<Long, Date> bidProjectMap) {
        List<Object[]> paramsList1 = new ArrayList<>(1000);
        List<Object[]> paramsList2 = new ArrayList<>(1000);
        SqlBuilder sb = new SqlBuilder();
        sb.append(QUERY_PUBLISH_SQL);
        sb.appendIn("fbidprojectid", bidProjectIdList);

        DB.query(DBRoute.of("scm"), sb, rs -> {
            while (rs.next()) {
                Long fid = rs.getLong(1);
                Long fBidProjectId = rs.getLong(2);
                Object[] param1 = new Object[2];
                Object[] param2 = new Object[3];
                if (fBidProjectId != null) {
                    // Each matching publish row yields two parameter sets with the same fid: one
                    // for the plan open deadline in t_bid_bidpublish, one for both return-bid
                    // times in t_bid_bidpublish_a.
                    Date data = bidProjectMap.getOrDefault(fBidProjectId, null);
                    if (data != null) {
                        param1[0] = data;
                        param1[1] = fid;
                        paramsList1.add(param1);

                        param2[0] = data;
                        param2[1] = data;
                        param2[2] = fid;
                        paramsList2.add(param2);
                    }
                }
            }
            return null;
        });

        if (paramsList1.size() > 0) {
            DB.executeBatch(DBRoute.of("scm"), UPDATE_PUBLISH_SQL1, paramsList1);
        }
        if (paramsList2.size() > 0) {
            DB.executeBatch(DBRoute.of("scm"), UPDATE_PUBLISH_SQL2, paramsList2);
        }
    }

}
