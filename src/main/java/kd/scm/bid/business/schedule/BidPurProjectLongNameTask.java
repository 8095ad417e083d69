/*
 * Recomputes each project's purprojectset field as the distinct full names of the purchase
 * projects linked through its bid section entries, joined by commas. It is a one-off data upgrade:
 * the app's _scan_schedule table is checked first, and if a record with this task's billno is
 * already flagged as executed, nothing is done. Otherwise all projects are loaded, rebuilt, and
 * the changed ones are saved in batches. The schedule record is then marked as succeeded or
 * failed, and its round count is increased. getAppID supplies both the entity-name prefix and the
 * choice of billno.
 */
package kd.scm.bid.business.schedule;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 采购项目历史数据升级名称始终包含所有采购项目名称
 */
public class BidPurProjectLongNameTask extends AbstractTask {
    @Override
    public void execute( RequestContext requestContext, Map<String, Object> map ) throws KDException {
        updateBidPurProjectLongName();
    }

    public void updateBidPurProjectLongName(){
        String names = "";
        // When getAppID returns "bid" the billno BidPurProjectLongNameTask is used; any other
        // value selects RebmPurProjectLongNameTask.
        if (getAppID().equals("bid")) {
            names = "BidPurProjectLongNameTask";
        }else {
            names = "RebmPurProjectLongNameTask";
        }

        try {
            BizLog.log("采购项目长名称历史数据升级开始");
            QFilter qFilter = new QFilter("isexcutflag", "=", Boolean.TRUE);
            QFilter billNoQFilter = new QFilter("billno", "=", names);
            // Both filters must match, so only a record with this billno that is already flagged
            // as executed stops the run; a failed earlier run leaves the flag false and the
            // upgrade is repeated.
            DynamicObject executedSchedule = BusinessDataServiceHelper.loadSingle(getAppID() + "_scan_schedule",
                    "id,billno,serviceclassname,mmethodname,excuterouds,executedate,appid", new QFilter[]{qFilter, billNoQFilter});
            if (executedSchedule!=null){
                BizLog.log("采购项目长名称历史数据升级已经成功");
                return;
            }

            // 只处理采购关联的项目即可
            DynamicObject[] projectDynamicObjects = BusinessDataServiceHelper.load(getAppID() + "_project", "id,purprojectset,bidsection,,bidsection.projectentry,projectentry.purentryproject",new QFilter[]{new QFilter("entitytypeid", "=", getAppID() + "_project")});
            List<DynamicObject> saveProjectList = new ArrayList<>();

            for (DynamicObject bidProject : projectDynamicObjects) {
                String purprojectset = bidProject.getString("purprojectset");
                // Projects whose purprojectset is null, empty or a single space are skipped, so
                // only projects that already have a value are recomputed.
                if (purprojectset == null || "".equals(purprojectset) || " ".equals(purprojectset)) {
                    continue;
                }

                // distinct keeps the first occurrence in encounter order. For example, entries
                // pointing to A, B, A and an empty reference give "A,B"; a project with no linked
                // entries gives an empty string.
                String purProjectSet = bidProject.getDynamicObjectCollection("bidsection").stream().flatMap(section -> {
                    // 拿到所有明细行
                    return section.getDynamicObjectCollection("projectentry").stream();
                }).map(purDetail -> {
                    // 拿到关联采购项目
                    return purDetail.getDynamicObject("purentryproject");
                }).filter(purProject -> {
                            // 若采购项目为空，则过滤
                            return purProject != null;
                        }
                ).map(purProject -> {
                    // 取得采购项目名
                    return purProject.getString("fullname");
                }).distinct().collect(Collectors.joining(","));
                // 表控制字段需要控制在2000长度以内
                if (purProjectSet != null && purProjectSet.length() > 1999) {
                    // The cut is made at 1999 characters regardless of separators, so the last
                    // name may be partial.
                    purProjectSet = purProjectSet.substring(0, 1999);
                }

                // Only projects whose stored value differs from the recomputed one are queued, so
                // a rerun saves nothing new for projects that are already up to date.
                if (!purprojectset.equals(purProjectSet)) {
                    bidProject.set("purprojectset", purProjectSet);
                    saveProjectList.add(bidProject);

                    // The flush happens once the list holds 1001 objects; clearing it starts the
                    // next batch.
                    if (saveProjectList.size() > 1000) {
                        SaveServiceHelper.save(saveProjectList.toArray(new DynamicObject[0]));
                        saveProjectList.clear();
                        BizLog.log("采购项目长名称历史数据升级保存1000条数据");
                    }
                }
            }

            // This saves whatever remains after the loop, including an empty array when nothing is
            // left.
            SaveServiceHelper.save(saveProjectList.toArray(new DynamicObject[0]));
            BizLog.log("采购项目长名称历史数据升级保存"+saveProjectList.size()+"条数据");
            BizLog.log("采购项目长名称历史数据升级成功");

            updateScheduleState(names,true);
        }catch (Exception e){
            BizLog.log("采购项目长名称历史数据升级异常"+e.getMessage());
            updateScheduleState(names,false);
        }
    }

    /**
     * Only the first record matching the billno is updated. If there is none, the outcome is not
     * recorded. Otherwise excuterouds goes up by one, for example from 0 to 1, and the flag and
     * execution time are set.
     */
    public void updateScheduleState(String billno,boolean isExcutFlag){
        QFilter qFilter = new QFilter("billno", "=", billno);

        DynamicObject[] schedules = BusinessDataServiceHelper.load(getAppID() + "_scan_schedule", "id", new QFilter[]{qFilter});
        if (schedules == null || schedules.length == 0) {
            return;
        }

        DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(schedules[0].getPkValue(), getAppID() + "_scan_schedule");
        int excuteRouds=loadSingle.getInt("excuterouds");
        ++excuteRouds;
        loadSingle.set("isexcutflag", isExcutFlag);
        loadSingle.set("executedate", new Date());
        loadSingle.set("excuterouds",excuteRouds);
        SaveServiceHelper.save(new DynamicObject[]{loadSingle});
    }

    public String getAppID() {
        return "bid";
    }
}
