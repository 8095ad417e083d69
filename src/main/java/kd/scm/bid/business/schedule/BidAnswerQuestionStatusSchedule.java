/*
 * Upgrade task that closes clarification records whose deadline has passed and moves their
 * projects on to the bid opening step. It first ends each overdue QUESTIONING record, collects the
 * ids of its projects that use bid opening, and saves the loaded records. It then loads only those
 * projects and changes their step. The second stage acts only on the ids gathered in the first
 * loop.
 */
package kd.scm.bid.business.schedule;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * description: 招标文件答疑澄清状态数据升级--答疑澄清状态为已结束状态，项目阶段为BidAnswerQuestion旧数据，将项目迁移到下一阶段（项目中，迁移阶段为BidOpen）
 */
public class BidAnswerQuestionStatusSchedule extends AbstractTask {


    /**
     * description: 招标文件答疑澄清状态数据升级
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        try {
            long start = System.currentTimeMillis();
            BizLog.log("start BidAnswerQuestionStatus Upgrade  ");
            QFilter billstatusFilter = new QFilter("billstatus", "=", BillStatusEnum.QUESTIONING.getVal());
            billstatusFilter.and(new QFilter("entitytypeid", "=", "bid_answerquestion"));
            // The time is captured once so that every record is compared against the same instant.
            Date now = new Date();
            DynamicObject[] answeringResultArr = BusinessDataServiceHelper.load("bid_answerquestion", "id,billstatus,answerquestiondeadline,bidproject,bidproject.bidopen", new QFilter[] { billstatusFilter });
            Set<Long> hasOpenPorjectId = new HashSet<>(20);
            for (int i = 0; i < answeringResultArr.length; i++) {
                // 答疑澄清截至时间小于或等于当前时间时，将答疑澄清状态改为已结束
                if (answeringResultArr[i].getDate("answerquestiondeadline") != null && answeringResultArr[i].getDate("answerquestiondeadline").compareTo(now) <= 0) {
                    answeringResultArr[i].set("billstatus", BillStatusEnum.ENDED.getVal());
                    DynamicObject project = answeringResultArr[i].getDynamicObject("bidproject");
                    // Only projects with bid opening enabled are collected. The set drops
                    // duplicates when several records share one project.
                    if (project.getBoolean("bidopen")) {
                        hasOpenPorjectId.add(project.getLong("id"));
                    }
                }
            }
            // Every loaded record is saved here, including those the loop left unchanged.
            SaveServiceHelper.save(answeringResultArr);
            // When no overdue record belongs to a bid-opening project, no project is loaded or
            // updated.
            if (!hasOpenPorjectId.isEmpty()) {
                QFilter idFilter = new QFilter("id", "in", hasOpenPorjectId);
                DynamicObject[] projectArr = BusinessDataServiceHelper.load("bid_project", "id,billstatus,currentstep,bidopen", new QFilter[] { idFilter });
                for (int i = 0; i < projectArr.length; i++) {
                    DynamicObject project = projectArr[i];
                    String currentStep = project.getString("currentstep");
                    // Only a step value that exactly matches ,BidAnswerQuestion, is replaced. A
                    // step string that also holds other steps is left as it is.
                    if (StringUtils.isNotEmpty(currentStep) && ",BidAnswerQuestion,".equals(currentStep)) {
                        // 将项目阶段改为下一阶段
                        project.set("currentstep", ",BidOpen,");
                    }
                }
                SaveServiceHelper.update(projectArr);
            }

            long time = System.currentTimeMillis() - start;
            BizLog.log("BidAnswerQuestionStatusSchedule_end hao shi ms: " + time);
            BizLog.log("success！");

        } catch (Exception e) {
            BizLog.log("BidAnswerQuestionStatusSchedule_update paydata setupdate:" + e.getMessage());
            throw e;
        }

    }


}
