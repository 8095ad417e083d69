/*
 * Contract for a bidding step's service: only getFormId must be implemented, and every other
 * method is a default built on it and on BidStepInteractiveHelper. createNextStep finds the
 * following steps and asks each of their services to create its bill from this step, unless such a
 * bill already exists in not-started, questioning or ended status. It then saves those steps as
 * the project's current step. deleteNextStepUnStarted and checkNextStepUnStarted work in reverse:
 * they delete the next steps' bills, or only test whether they may be deleted, which is allowed
 * while every bill is in one of those three statuses. getFilters supplies the shared project
 * filter that leaves out the two invalid statuses.
 */
package kd.scm.bid.business.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * 招投标流程步骤接口
 *
 */
public interface BidStepInteractiveServiceHelper {
	
	/**
	 * 通过上一步信息创建本步信息
	 * @param bidProject
	 */
	default void createByLastStep(DynamicObject bidProject,BidStepEnum lastStep) {}
	
	/**
	 * 通过上一步信息创建本步信息
	 * @param bidProject
	 */
	default void createByLastStep(DynamicObject bidProject,Map<String,Object> params,BidStepEnum lastStep) {}
	
	/**
	 * 创建未发生的下步的所有可发生信息
	 * @param bidProject
	 */
	default void createNextStep(DynamicObject bidProject,BidStepEnum currentStep) {
		//取得下步Service
		BidStepInteractiveServiceHelper[] nextStepServices = BidStepInteractiveHelper.getNextStepService(bidProject, currentStep);
		
		// A true result from hasUnstarted means the next step's bill already exists, so creation
		// is skipped and no duplicate bill is made.
		for (BidStepInteractiveServiceHelper nextStepService : nextStepServices) {
			if(!nextStepService.hasUnstarted(bidProject)) {
				nextStepService.createByLastStep(bidProject,currentStep);
			}
		}
		IBidProjectService bidProService = new BidProjectServiceImpl();
		// The next steps are computed again, which reloads the project. The current step is saved
		// only when at least one next step exists, so finishing the last step leaves it unchanged.
		BidStepEnum[] steps = BidStepInteractiveHelper.getNextStep(bidProject, currentStep);
		if(steps != null && steps.length > 0) {
			bidProService.saveCurrentBidStep(bidProject.getPkValue(), steps);
		}
	}
	
	/**
	 * 创建未发生的下步的所有可发生信息（带参数）
	 * @param bidProject
	 */
	default void createNextStep(DynamicObject bidProject,Map<String,Object> params,BidStepEnum currentStep) {
		//取得下步Service
		BidStepInteractiveServiceHelper[] nextStepServices = BidStepInteractiveHelper.getNextStepService(bidProject, currentStep);
		for (BidStepInteractiveServiceHelper nextStepService : nextStepServices) {
			if(!nextStepService.hasUnstarted(bidProject)) {
				// Same flow as the overload above, with params passed through to each next step's
				// createByLastStep.
				nextStepService.createByLastStep(bidProject,params,currentStep);
			}
		}
		IBidProjectService bidProService = new BidProjectServiceImpl();
		BidStepEnum[] steps = BidStepInteractiveHelper.getNextStep(bidProject, currentStep);
		if(steps != null && steps.length > 0) {
			bidProService.saveCurrentBidStep(bidProject.getPkValue(), steps);
		}
	}
	
	/**
	 * 判断是否已有未开始、质疑中或已结束状态的单据
	 * @param bidProject
	 */
	default boolean hasUnstarted(DynamicObject bidProject) {
		Object bidProjectPK = bidProject.getPkValue();
		QFilter qFilter = new QFilter("bidproject.id","=", bidProjectPK);
		qFilter.and(new QFilter("billstatus","in",
				new String[] {BillStatusEnum.DISBEGIN.getVal(),BillStatusEnum.QUESTIONING.getVal(),BillStatusEnum.ENDED.getVal()}));
		// Any matching bill of this service's form makes the result true.
		DynamicObject object = BusinessDataServiceHelper.loadSingle(getFormId(), "id,billstatus", new QFilter[] { qFilter });
		if (object != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * 删除未发生的下步
	 * @param bidProject 单据
	 * @return true表示删除成功；false表示有不符合条件的数据删除不了
	 */
	default boolean deleteNextStepUnStarted(DynamicObject bidProject,BidStepEnum currentStep) {
		// Without a project or its id, nothing is deleted and false is returned.
		if (bidProject == null || bidProject.get("id") == null) {
			return false;
		}
		//取得下步Service
		BidStepInteractiveServiceHelper[] nextStepServices = BidStepInteractiveHelper.getNextStepService(bidProject, currentStep);
		Object bidProjectPk = bidProject.getPkValue();
		for (BidStepInteractiveServiceHelper nextStepService : nextStepServices) {
			// Stops at the first service that refuses to delete. Services earlier in the array
			// have already deleted their bills by then.
			if(!nextStepService.deleteUnStarted(bidProjectPk)){return false;};
		}
		IBidProjectService bidProService = new BidProjectServiceImpl();
		// After the next steps' bills are removed, the project's current step is set back to
		// currentStep.
		bidProService.saveCurrentBidStep(bidProject.getPkValue(), currentStep);
		return true;
	}
	
	/**
	 * 删除未发生的单据
	 * @param bidProjectPK
	 * @return  true表示删除成功；false表示有不符合条件的数据删除不了
	 */
	default boolean deleteUnStarted(Object bidProjectPK) {
		QFilter[] qFilters = getFilters(bidProjectPK); 
		MainEntityType type = EntityMetadataCache.getDataEntityType(getFormId());
		DynamicObject[] objects = BusinessDataServiceHelper.load(getFormId(), "id,billstatus", qFilters);
		if (objects != null && objects.length > 0) {
			for (DynamicObject object : objects) {
				// One bill in any other status makes the whole form's result false, and none of
				// its bills are deleted.
				if (object != null && !BillStatusEnum.DISBEGIN.getVal().equals(object.get("billstatus"))
						&& !BillStatusEnum.QUESTIONING.getVal().equals(object.get("billstatus"))
						&& !BillStatusEnum.ENDED.getVal().equals(object.get("billstatus"))) {
					return false;
				}
			}
			if (objects != null && objects.length > 0) {
				DeleteServiceHelper.delete(type, objects);
			}
		}
		return true;
	}
	
	/**
	 * 判断未发生的下步单据状态(是否可删除)
	 * @param bidProject 单据
	 * @return true表示可删除，false表示有不可删除的
	 */
	default boolean checkNextStepUnStarted(DynamicObject bidProject,BidStepEnum currentStep) {
		if (bidProject == null || bidProject.get("id") == null) {
			return false;
		}
		//取得下步Service
		BidStepInteractiveServiceHelper[] nextStepServices = BidStepInteractiveHelper.getNextStepService(bidProject, currentStep);
		Object bidProjectPk = bidProject.getPkValue();
		for (BidStepInteractiveServiceHelper nextStepService : nextStepServices) {
			if(!nextStepService.checkUnStarted(bidProjectPk)) {return false;}
		}
		return true;
	}
	
	/**
	 * 判断未发生的单据状态(是否可删除)
	 * @param bidProjectPK
	 * @return true表示可删除；false表示不可删除
	 */
	default boolean checkUnStarted(Object bidProjectPK) {
		QFilter[] qFilters = getFilters(bidProjectPK); 
		// Narrows the query to bills outside the three deletable statuses. Finding any such bill
		// means deletion is blocked.
		qFilters[0].and(new QFilter("billstatus","not in",
				new String[] {BillStatusEnum.DISBEGIN.getVal(),BillStatusEnum.QUESTIONING.getVal(),BillStatusEnum.ENDED.getVal()}));
		DynamicObject object = QueryServiceHelper.queryOne(getFormId(), "billstatus", qFilters);
		if (object != null && !BillStatusEnum.DISBEGIN.getVal().equals(object.get("billstatus"))
				&& !BillStatusEnum.QUESTIONING.getVal().equals(object.get("billstatus"))
				&& !BillStatusEnum.ENDED.getVal().equals(object.get("billstatus"))) {
			return false;
		}
		return true;
	}
	
	/**
	 * 判断未发生的单据状态(是否可删除)
	 * @param bidProjectPK
	 * @return true表示可删除；false表示不可删除
	 */
	default boolean checkUnStarted(Object bidProjectPK,String formId) {
		// Same check as the overload above, but against the given formId instead of this service's
		// own form.
		QFilter[] qFilters = getFilters(bidProjectPK); 
		qFilters[0].and(new QFilter("billstatus","not in",
				new String[] {BillStatusEnum.DISBEGIN.getVal(),BillStatusEnum.QUESTIONING.getVal(),BillStatusEnum.ENDED.getVal()}));
		DynamicObject object = QueryServiceHelper.queryOne(formId, "billstatus", qFilters);
		if (object != null && !BillStatusEnum.DISBEGIN.getVal().equals(object.get("billstatus"))
				&& !BillStatusEnum.QUESTIONING.getVal().equals(object.get("billstatus"))
				&& !BillStatusEnum.ENDED.getVal().equals(object.get("billstatus"))) {
			return false;
		}
		return true;
	}

	/**
	 * 判断该单据是否为某一状态
	 * @param bidProjectPK
	 * @return
	 */
	default boolean checkBillIsStatus(Object bidProjectPK,String formId,BillStatusEnum status) {
		// The result depends on the single row that queryOne returns. No bill at all, or a bill in
		// another status, gives false.
		QFilter[] qFilters = getFilters(bidProjectPK);
		DynamicObject object = QueryServiceHelper.queryOne(formId, "billstatus", qFilters);
		if (object != null && !status.getVal().equals(object.get("billstatus"))) {
			return false;
		}
		if (object != null && status.getVal().equals(object.get("billstatus"))) {
			return true;
		}
		return false;
	}
	
	/**
	 * 获取当前所用表单标识
	 * @return
	 */
	String getFormId();
	
	/**
	 * Returns one filter, for the project id with the two invalid statuses left out. Callers add
	 * their conditions to element 0.
	 */
	default QFilter[] getFilters(Object bidProjectPK) {
		QFilter qFilter = new QFilter("bidproject.id","=", bidProjectPK);
		qFilter.and(new QFilter("billstatus","!=",BillStatusEnum.INVALID.getVal()));    //作废状态
		qFilter.and(new QFilter("billstatus","!=",BillStatusEnum.INVALIDXX.getVal()));  //非有效状态
		return new QFilter[] {qFilter};
	}

}
