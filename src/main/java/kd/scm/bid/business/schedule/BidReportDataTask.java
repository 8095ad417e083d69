/*
 * Rebuilds the app's _report_data entity from all of its projects. The ids of every project of the
 * matching entity type are loaded. If there is at least one, every existing report row is deleted.
 * Each project id is then handed in turn to a ReportBidDetailCall, which is run synchronously on
 * the current thread. A failure for one project is logged, and the loop moves on to the next.
 */
package kd.scm.bid.business.schedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.scm.bid.business.schedule.bidcall.ReportBidDetailCall;

public class BidReportDataTask extends AbstractTask {
    /**
     * Batch size used by getBatchProjectIdList.
     */
    public final static Integer LIMIT_UPDATE_SIZE = 300;
    private static DBRoute DBROUTE = DBRoute.of("scm");
    private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool("reportSyncData", 300);

    /**
     * 执行调度任务，executor执行方法
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        syncMeta();
    }

    public void clearData() {
        DeleteServiceHelper.delete(this.getAppId() + "_report_data", new QFilter[]{new QFilter("entitytypeid", "=", this.getAppId() + "_report_data")});
    }

    public void syncMeta() {
        StringBuilder projectFormId = new StringBuilder();
        projectFormId.append(this.getAppId()).append("_project");
        QFilter[] projectQFilter = this.getProjectQFilter();
        BizLog.log("reportdata projectfilter log = " + this.getAppId() + "_project");
        DynamicObject[] projectArray = BusinessDataServiceHelper.load(projectFormId.toString(), "id", projectQFilter);
        long currUserId = RequestContext.get().getCurrUserId();
        // The existing report data is deleted only when at least one project is found; with no
        // projects, the old rows are kept.
        if (projectArray != null && projectArray.length > 0) {
            List<Object> projectIdList = Arrays.stream(projectArray).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            deleteEntityData();
            List<Object> batchId = new ArrayList(16);
            // 逐个项目同步报表数据
            for (Object object : projectIdList) {
                // The same list instance is reused for every project, holding one id at a time;
                // each call finishes before the list is cleared for the next id.
                batchId.clear();
                batchId.add(object);
                Callable callable = this.getCallable(batchId, currUserId);

                try {
                    // The call is made directly rather than submitted to threadPool, so projects
                    // are processed one after another.
                    callable.call();
                } catch (Throwable e) {
                    BizLog.log("reportdata exception log = " + e.getMessage());
                }
            }
        }

    }

    public void deleteEntityData() {
        // Deletes every row whose id is not -1, regardless of entity type.
        DeleteServiceHelper.delete(this.getAppId() + "_report_data", new QFilter[]{new QFilter("id", "!=", -1)});
    }

    public Callable getCallable(List<Object> batchId, long currUserId) {
        ReportBidDetailCall reportBidDetailCall = new ReportBidDetailCall();
        reportBidDetailCall.setAppId(this.getAppId());
        reportBidDetailCall.setBatchId(batchId);
        reportBidDetailCall.setCurrUserId(currUserId);
        BizLog.log("reportdata set batchId log = " + batchId);
        return reportBidDetailCall;
    }

    public QFilter[] getProjectQFilter() {
        return new QFilter[]{new QFilter("entitytypeid", "=", this.getAppId() + "_project")};
    }

    /**
     * Splits ids into consecutive sublists of at most LIMIT_UPDATE_SIZE. Null or empty input gives
     * an empty result, and 300 or fewer ids give the input list itself. For example, 650 ids give
     * splitNum 3: [0,300), [300,600) and [600,650).
     */
    public static List<List<Object>> getBatchProjectIdList(List<Object> projectIdList) {
        List<List<Object>> result = new ArrayList();
        if (projectIdList != null && projectIdList.size() != 0) {
            if (projectIdList.size() <= LIMIT_UPDATE_SIZE) {
                result.add(projectIdList);
            } else {
                int splitNum = projectIdList.size() % LIMIT_UPDATE_SIZE == 0 ? projectIdList.size() / LIMIT_UPDATE_SIZE : projectIdList.size() / LIMIT_UPDATE_SIZE + 1;
                List<Object> value = null;

                for (int i = 0; i < splitNum; ++i) {
                    if (i < splitNum - 1) {
                        // subList returns views backed by projectIdList, so changing that list
                        // afterwards affects the batches.
                        value = projectIdList.subList(i * LIMIT_UPDATE_SIZE, (i + 1) * LIMIT_UPDATE_SIZE);
                    } else {
                        value = projectIdList.subList(i * LIMIT_UPDATE_SIZE, projectIdList.size());
                    }

                    result.add(value);
                }
            }

            return result;
        } else {
            return result;
        }
    }

    public String getAppId() {
        return "bid";
    }
}
