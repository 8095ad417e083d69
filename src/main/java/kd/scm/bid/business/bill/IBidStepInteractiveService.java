/*
 * Default methods let each bid-flow step form create, check and delete its per-project bill
 * according to bill status. getFormId, the only abstract method, names the form every query
 * targets, and getFilters narrows queries to one project's bills that are not INVALID.
 * createNextStep and deleteNextStepUnStarted walk the services BidStepInteractiveHelper returns
 * for a project and its current step, then record step progress through a new
 * BidProjectServiceImpl. Throughout, a bill in DISBEGIN, QUESTIONING or ENDED status counts as not
 * yet started.
 */
package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.business.helper.BidStepInteractiveHelper;
import kd.scm.bid.business.helper.BidStepInteractiveServiceHelper;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * 招投标流程步骤服务交互
 */
public interface IBidStepInteractiveService {

    /**
     * 该方法目前未进行实际的实现
     *
     * @param bidProject       招投标项目
     * @param lastStep         上一步骤
     */
    default void createByLastStep(
            final DynamicObject bidProject,
            final BidStepEnum lastStep) {

    }

    /**
     * 根据当前招投标流程步骤创建下一步骤单据
     *
     * @param bidProject   招投标项目
     * @param currentStep 当前招投标流程步骤
     */
    default void createNextStep(
            final DynamicObject bidProject,
            final BidStepEnum currentStep) {
        BidStepInteractiveServiceHelper[] nextStepServices = BidStepInteractiveHelper.getNextStepService(bidProject,
                currentStep);
        for (final BidStepInteractiveServiceHelper nextStepService : nextStepServices) {
            // A next-step form that already holds a bill in an unstarted status for this project
            // is skipped, so createByLastStep runs only for forms with no such bill.
            if (!nextStepService.hasUnstarted(bidProject)) {
                nextStepService.createByLastStep(bidProject, currentStep);
            }
        }
        // 招投标项目在创建新步骤单据时，保存项目步骤进度
        IBidProjectService bidProService = new BidProjectServiceImpl();
        // Progress is saved only when the helper reports at least one next step; a null or empty
        // array leaves the project's recorded step unchanged.
        BidStepEnum[] steps = BidStepInteractiveHelper.getNextStep(bidProject, currentStep);
        if (steps != null && steps.length > 0) {
            bidProService.saveCurrentBidStep(bidProject.getPkValue(), steps);
        }
    }

    /**
     * 判断当前招投标项目是否存在未开始下一步骤(未开始、终止定标、项目创建)已填写的单据
     *
     * @param dynProject 招投标项目
     * @return boolean
     */
    default boolean hasUnstarted(DynamicObject dynProject) {
        // dynProject must be non-null, since its primary key is read with no check.
        Object bidProjectPK = dynProject.getPkValue();

        // Unlike getFilters, this filter does not exclude INVALID bills; it matches only this
        // form's bills for the project whose status is one of the three unstarted values.
        QFilter qFilter = new QFilter("bidproject.id", "=", bidProjectPK);
        qFilter.and(new QFilter("billstatus", "in", new String[]{ BillStatusEnum.DISBEGIN.getVal(),
                BillStatusEnum.QUESTIONING.getVal(), BillStatusEnum.ENDED.getVal() }));
        DynamicObject object = BusinessDataServiceHelper.loadSingle(this.getFormId(),
                "id,billstatus",
                new QFilter[]{ qFilter });
        // Any single match makes the result true; for example, a bill in ENDED status counts,
        // while a bill in any other status is not matched and gives false.
        if (object != null) {
            return true;
        }
        return false;
    }

    /**
     * 删除当前招投标项目下一步骤未开始的招投标流程单据
     *
     * @param dynProject   招投标项目
     * @param currentStep 当前招投标流程步骤
     * @return boolean
     */
    default boolean deleteNextStepUnStarted(DynamicObject dynProject, BidStepEnum currentStep) {
        // A null project, or one without an id, returns false and deletes nothing.
        if (dynProject != null && dynProject.get("id") != null) {
            BidStepInteractiveServiceHelper[] nextStepServices = BidStepInteractiveHelper.getNextStepService(dynProject,
                    currentStep);
            Object bidProjectPk = dynProject.getPkValue();
            for (BidStepInteractiveServiceHelper nextStepService : nextStepServices) {
                // The loop stops at the first form whose bill has moved past an unstarted status;
                // bills already deleted for earlier forms stay deleted, and step progress is not
                // saved.
                if (!nextStepService.deleteUnStarted(bidProjectPk)) {
                    return false;
                }
            }
            // 招投标项目删除未开始的下一步骤单据时，保存项目步骤进度(保存当前步骤)
            IBidProjectService bidProService = new BidProjectServiceImpl();
            // This point is reached only when every next-step form had no valid bill or deleted
            // its unstarted one, and the project's step is then saved as currentStep alone.
            bidProService.saveCurrentBidStep(dynProject.getPkValue(), currentStep);

            return true;
        }
        return false;
    }

    /**
     * 删除招投标项目下未开始的相关招投标流程单据
     *
     * @param bidProjectPK 招投标项目Id
     * @return boolean
     */
    default boolean deleteUnStarted(Object bidProjectPK) {
        QFilter[] qFilters = this.getFilters(bidProjectPK);
        // The entity metadata is needed because BusinessDataServiceHelper.delete takes the type
        // together with the loaded objects.
        MainEntityType type = EntityMetadataCache.getDataEntityType(this.getFormId());
        DynamicObject object = BusinessDataServiceHelper.loadSingle(this.getFormId(),
                "id,billstatus", qFilters);
        // A started bill blocks deletion: any status other than DISBEGIN, QUESTIONING or ENDED
        // returns false, so the caller can stop.
        if (object != null && !BillStatusEnum.DISBEGIN.getVal().equals(object.get("billstatus"))
                && !BillStatusEnum.QUESTIONING.getVal().equals(object.get("billstatus"))
                && !BillStatusEnum.ENDED.getVal().equals(object.get("billstatus"))) {
            return false;
        }
        // For example, a bill in QUESTIONING passes the check above and is deleted here; if no
        // valid bill exists, nothing is deleted and the result is still true.
        if (object != null) {
            BusinessDataServiceHelper.delete(type, new Object[]{ object });
        }
        return true;
    }


    /**
     * @param dynProject
     * @param currentStep
     * @return boolean
     * @Description 判断是否存在除未开始、终止定标、项目创建以外的下一步骤的招投标流程单据
     */
    default boolean checkNextStepUnStarted(DynamicObject dynProject, BidStepEnum currentStep) {
        // This is the read-only counterpart of deleteNextStepUnStarted. It returns true only when
        // every next-step form has no valid bill or one in an unstarted status, and false for a
        // null or id-less project.
        if (dynProject != null && dynProject.get("id") != null) {
            BidStepInteractiveServiceHelper[] nextStepServices = BidStepInteractiveHelper.getNextStepService(dynProject,
                    currentStep);
            Object bidProjectPk = dynProject.getPkValue();
            for (BidStepInteractiveServiceHelper nextStepService : nextStepServices) {
                if (!nextStepService.checkUnStarted(bidProjectPk)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }


    /**
     * 判断当前招投标项目状态是否处于未开始、终止定标、项目创建
     *
     * @param bidProjectPK
     * @return boolean
     */
    default boolean checkUnStarted(Object bidProjectPK) {
        QFilter[] qFilters = this.getFilters(bidProjectPK);
        // queryOne reads only billstatus instead of loading the whole bill. When no valid bill
        // exists the result is true, because a missing bill counts as unstarted.
        DynamicObject object = QueryServiceHelper.queryOne(this.getFormId(), "billstatus", qFilters);
        if (object != null && !BillStatusEnum.DISBEGIN.getVal().equals(object.get("billstatus"))
                && !BillStatusEnum.QUESTIONING.getVal().equals(object.get("billstatus"))
                && !BillStatusEnum.ENDED.getVal().equals(object.get("billstatus"))) {
            return false;
        }
        return true;
    }

    /**
     * 判断当前招投标项目状态是否处于未开始、终止定标、项目创建
     *
     * @param bidProjectPK
     * @param formId
     * @return boolean
     */
    default boolean checkUnStarted(Object bidProjectPK, String formId) {
        QFilter[] qFilters = this.getFilters(bidProjectPK);
        // Same rule as the one-argument form, but the query targets the given formId while the
        // filter still comes from this service's getFilters.
        DynamicObject object = QueryServiceHelper.queryOne(formId, "billstatus", qFilters);
        if (object != null && !BillStatusEnum.DISBEGIN.getVal().equals(object.get("billstatus"))
                && !BillStatusEnum.QUESTIONING.getVal().equals(object.get("billstatus"))
                && !BillStatusEnum.ENDED.getVal().equals(object.get("billstatus"))) {
            return false;
        }
        return true;
    }

    /**
     * @param projectId
     * @param formId
     * @param status
     * @return boolean
     * @Description 判断对应的招投标流程单据状态是否为指定状态
     */
    default boolean checkBillIsStatus(Object projectId, String formId, BillStatusEnum status) {
        QFilter[] qFilters = this.getFilters(projectId);
        DynamicObject object = QueryServiceHelper.queryOne(formId, "billstatus", qFilters);
        // The result is true only when a bill that is not INVALID exists and its billstatus equals
        // status.getVal(); a missing bill and any other status both give false.
        if (object != null && !status.getVal().equals(object.get("billstatus"))) {
            return false;
        }
        if (object != null && status.getVal().equals(object.get("billstatus"))) {
            return true;
        }
        return false;
    }

    /**
     * 获取表单标志
     *
     * @return
     */
    String getFormId();

    /**
     * 根据项目Id生成查询过滤条件
     *
     * @param bidProjectPK
     * @return
     */
    default QFilter[] getFilters(final Object bidProjectPK) {
        QFilter qFilter = new QFilter("bidproject.id", "=", bidProjectPK);
        // The deleteUnStarted, checkUnStarted and checkBillIsStatus queries all use this filter,
        // so bills marked INVALID never affect their status checks or deletions.
        qFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.INVALID.getVal()));
        return new QFilter[]{ qFilter };
    }
}
