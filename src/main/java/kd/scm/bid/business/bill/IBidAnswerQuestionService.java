package kd.scm.bid.business.bill;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.bid.business.basedata.IBidService;
import kd.scm.bid.business.helper.BidStepInteractiveServiceHelper;

/**
 * Besides IBidService, this inherits the step operations from BidStepInteractiveServiceHelper.
 * Those are hasUnstarted, createByLastStep, deleteUnStarted and checkUnStarted, which
 * IBidStepInteractiveService calls on next-step services.
 */
public interface IBidAnswerQuestionService
        extends IBidService, BidStepInteractiveServiceHelper {

    /**
     * @description 根据项目判断是否已经开启了答疑函
     * @param dynProject 项目动态对象
     * @return boolean true=已经开启了答疑函
     */
    boolean checkBidOpenStarted(DynamicObject dynProject);

    /**
     * @param project
     * @param flag
     * @param isAdd
     * @Description 修改项目的答疑相关数字
     */
    void updateAnswerCount(DynamicObject project, String flag, boolean isAdd);

    /**
     * @param projectId
     * @param type
     * @return DynamicObject
     * @Description 通过项目id获取答疑函
     */
    DynamicObject getAnswerByProjectId(Long projectId, String type);

    /**
     * @return void
     * @Description 更新提问记录状态
     */
    void updateAnswerStatus();

    /**
     * @description 根据主键id更新答疑截至时间
     * @param aDate 截至时间
     * @param pkPid 主键id
     * @return void
     */
    void saveAnswerDeadline(Object pkPid, Date aDate, String bidAnswerQuestion);

}
