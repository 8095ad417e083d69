/*
 * Works out which bidding flow steps follow a given step for a bid project, and maps each step to
 * its service object. getNextStep reloads the project's per-step boolean flags, marks which steps
 * the project includes, and then scans the row table from BidStepEnum.getAllSteps() from the
 * current step's row onward through getNextStepByCurIndex. getNextStepService turns that result
 * into service objects. checkContainStep reads the flag whose field name is the step constant's
 * lowercased name. checkStepComplete also asks whether an audited bill exists for that step.
 */
package kd.scm.bid.business.helper;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.serviceImpl.BidAnswerQuestionServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidBustalkServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidClarificaitonServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidDecisionServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidDocumentServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidEvaluationServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidOpenServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidPublishServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.SupplierInvitationServiceImpl;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * 招投标流程步骤间信息交互Helper
 *
 */
public class BidStepInteractiveHelper {
	
	/**
	 * Position of the only element in a single-step row of allSteps.
	 */
	private static final Integer index0 = 0;
	
	/**
	 * 获取招投标流程的下一步
	 * @param bidProject
	 * @param currentStep
	 * @return
	 */
	public static BidStepEnum[] getNextStep(DynamicObject bidProject,BidStepEnum currentStep){
		//将必要的信息重新加载，减少下面环节的代码
		String strs ="id,bidproject,clarificaiton,supplierinvitation,biddocument,bidpublish,"
				+ "bidanswerquestion,bidopen,bidevaluation,bidbustalk,biddecision,bidopentype";
		// Reloads the project with just the step flags and bidopentype, so the caller's object
		// does not need to have those fields loaded. The form id comes from the BidProject step's
		// service.
		bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), getBidStepService(BidStepEnum.BidProject).getFormId(), strs);
		
		// Holds the inclusion flag for each of the nine steps that can follow project creation;
		// getNextStepByCurIndex looks its answers up here.
		EnumMap<BidStepEnum, Boolean> containsStep = new EnumMap<BidStepEnum, Boolean>(BidStepEnum.class);
		containsStep.put(BidStepEnum.Clarificaiton, checkContainStep(bidProject, BidStepEnum.Clarificaiton));
		containsStep.put(BidStepEnum.SupplierInvitation, checkContainStep(bidProject, BidStepEnum.SupplierInvitation));
		containsStep.put(BidStepEnum.BidDocument, checkContainStep(bidProject, BidStepEnum.BidDocument));
		containsStep.put(BidStepEnum.BidPublish, checkContainStep(bidProject, BidStepEnum.BidPublish));
		containsStep.put(BidStepEnum.BidAnswerQuestion, checkContainStep(bidProject, BidStepEnum.BidAnswerQuestion));
		containsStep.put(BidStepEnum.BidOpen, checkContainStep(bidProject, BidStepEnum.BidOpen));
		containsStep.put(BidStepEnum.BidEvaluation, checkContainStep(bidProject, BidStepEnum.BidEvaluation));
		containsStep.put(BidStepEnum.BidBustalk, checkContainStep(bidProject, BidStepEnum.BidBustalk));
		containsStep.put(BidStepEnum.BidDecision, checkContainStep(bidProject, BidStepEnum.BidDecision));
		
		BidStepEnum[][] allSteps = BidStepEnum.getAllSteps();
		
		// getIndex is one-based, so subtracting 1 gives the step's row in allSteps. The search
		// then starts at the row after it.
		int currentStepIndex = currentStep.getIndex() - 1;
		if (BidStepEnum.BidEvaluation == currentStep) {
			if (BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidProject.getString("bidopentype"))) {
				return getNextStepByCurIndex(containsStep,allSteps,currentStepIndex);
			}
			// For the two opening types that open technical and business parts separately, the
			// code counts this project's opening bills that are in OPEN status.
			if (BidOpenSelectTypeEnum.TECHBUSINESS.getValue().equals(bidProject.getString("bidopentype")) || BidOpenSelectTypeEnum.BUSSINESSTECH.getValue().equals(bidProject.getString("bidopentype"))) {
				QFilter qFilter = new QFilter("bidproject.id", "=", bidProject.getPkValue());
				qFilter = qFilter.and(new QFilter("billstatus", "=", BillStatusEnum.OPEN.getVal()));
				DynamicObject[] bidOpenArr = BusinessDataServiceHelper.load("bid_bidopen", "billstatus,opentype", new QFilter[] { qFilter });
				if (bidOpenArr != null && bidOpenArr.length == 1) {//仅有一张已开标的开标单时，从前两步起查找下一步
					// Passing currentStepIndex - 2 makes the loop start at currentStepIndex - 1,
					// the row just before the evaluation step's own row, so steps from that row
					// can be returned again.
					return getNextStepByCurIndex(containsStep,allSteps,currentStepIndex - 2);
				} 
				return getNextStepByCurIndex(containsStep,allSteps,currentStepIndex);
			}
		}
		return getNextStepByCurIndex(containsStep,allSteps,currentStepIndex);
	}
	
	/**
	 * Returns the included steps of the first row after currentStepIndex that has any. A one-step
	 * row yields that step. A multi-step row yields its included members in row order.
	 */
	protected static BidStepEnum[] getNextStepByCurIndex(Map<BidStepEnum,Boolean> containsStep,BidStepEnum[][] allSteps,int currentStepIndex) {
		
		for(int i = currentStepIndex + 1; i < allSteps.length; i++) {
			BidStepEnum[] nextStep = allSteps[i];
			if (nextStep.length == 1) { 
				//适合流程线性的
				if(!containsStep.get(nextStep[index0])) continue;
				List<BidStepEnum> nextStepList = new ArrayList<>(8);
				nextStepList.add(nextStep[index0]);
				boolean isAnswerQuestion = nextStep[index0].getAlias().equals(BidStepEnum.BidAnswerQuestion.getAlias());
				// When answering questions comes next and the project has a decision step but
				// neither opening nor evaluation, the decision step is returned alongside it.
				if (isAnswerQuestion) {
					if (containsStep.get(BidStepEnum.BidDecision) && !containsStep.get(BidStepEnum.BidOpen) && !containsStep.get(BidStepEnum.BidEvaluation)) {
						nextStepList.add(BidStepEnum.BidDecision);
					}
				}
				BidStepEnum[] nextSteps = new BidStepEnum[nextStepList.size()];
				nextStepList.toArray(nextSteps);
				return nextSteps;
			} else {
				// 适合存在交叉的,查到返回就行
				List<BidStepEnum> nextStepList = new ArrayList<>(50);
				for (BidStepEnum nextStepOne : nextStep) {
					if (containsStep.get(nextStepOne)) {
						nextStepList.add(nextStepOne);
					}
				}
				int nextStepSize = nextStepList.size();
				if (nextStepSize > 0) {
					BidStepEnum[] nextSteps = new BidStepEnum[nextStepSize];
					if (nextStepSize == 1) {
						// If clarification is the only included member of a multi-step row and the
						// project includes publishing, publishing is added. The array is enlarged
						// to 2 so toArray fills both slots.
						if (nextStepList.get(0) == BidStepEnum.Clarificaiton) {
							if (containsStep.get(BidStepEnum.BidPublish)) {
								nextStepList.add(BidStepEnum.BidPublish);
								nextSteps = new BidStepEnum[2];
							}
						}
					}
					nextStepList.toArray(nextSteps);
					return nextSteps;
				}
			}
		}
		// An empty array means no later row has an included step, for example when the current
		// step is in the last row.
		return new BidStepEnum[0];

	}
	
	
	
	/**
	 * 获取下步招投标流程的Service实现对象
	 * @param bidProject
	 * @param currentStep
	 * @return
	 */
	public static BidStepInteractiveServiceHelper[] getNextStepService(DynamicObject bidProject,BidStepEnum currentStep) {
		BidStepEnum[] nextSteps = getNextStep(bidProject, currentStep);
		
		// Services come back in the same order as the steps from getNextStep.
		BidStepInteractiveServiceHelper[] nextStepServices = new BidStepInteractiveServiceHelper[nextSteps.length];
		int i = 0;
		for (BidStepEnum nextStep : nextSteps) {
			nextStepServices[i++] = getBidStepService(nextStep);
		}
		return nextStepServices;
	}
	
	/**
	 * 返回招投标流程的Service实现对象
	 * @param step
	 * @return
	 */
	public static BidStepInteractiveServiceHelper getBidStepService(BidStepEnum step){
		// The map is local and rebuilt on every call, so each call returns a new service instance,
		// and the null check always passes.
		EnumMap<BidStepEnum,BidStepInteractiveServiceHelper> stepServiceMap = null;
		if(stepServiceMap == null){
			stepServiceMap = new EnumMap<BidStepEnum,BidStepInteractiveServiceHelper>(BidStepEnum.class);
			stepServiceMap.put(BidStepEnum.BidProject, new BidProjectServiceImpl());
			stepServiceMap.put(BidStepEnum.Clarificaiton, new BidClarificaitonServiceImpl());
			stepServiceMap.put(BidStepEnum.SupplierInvitation, new SupplierInvitationServiceImpl());
			stepServiceMap.put(BidStepEnum.BidDocument, new BidDocumentServiceImpl());
			stepServiceMap.put(BidStepEnum.BidPublish, new BidPublishServiceImpl());
			stepServiceMap.put(BidStepEnum.BidAnswerQuestion, new BidAnswerQuestionServiceImpl());
			stepServiceMap.put(BidStepEnum.BidOpen, new BidOpenServiceImpl());
			stepServiceMap.put(BidStepEnum.BidEvaluation, new BidEvaluationServiceImpl());
			stepServiceMap.put(BidStepEnum.BidBustalk, new BidBustalkServiceImpl());
			stepServiceMap.put(BidStepEnum.BidDecision, new BidDecisionServiceImpl());
		}
		// Steps not put above, such as any other constant of BidStepEnum, return null.
		return stepServiceMap.get(step);
	}
	
	/**
	 * 判断指定流程步骤是否已完成（实体数据存在且已审核)
	 * @param bidProjectId 招标方案项目ID
	 * @param checkStep  检查流程步骤
	 * @return
	 */
	public static boolean checkStepComplete(Long bidProjectId, BidStepEnum checkStep) {
		// A step the project does not include counts as complete. Otherwise one audited bill of
		// that step for the project is enough.
		if (checkContainStep(bidProjectId, checkStep)) {
			String formId = getBidStepService(checkStep).getFormId();
			QFilter qFilterId = new QFilter("bidproject.id", "=", bidProjectId);
			QFilter qFilterStatus = new QFilter("billstatus", "=", BillStatusEnum.AUDITED.getVal());;
			return QueryServiceHelper.exists(formId, new QFilter[] {qFilterId, qFilterStatus});
		}
		return true;
	}
	
	/**
	 * 判断指定招标方案是否包含流程步骤
	 * @param bidProjectId 招标方案项目ID
	 * @param checkStep  检查流程步骤
	 * @return
	 */
	public static boolean checkContainStep(Long bidProjectId, BidStepEnum checkStep) {
		String strs = "id,bidproject,clarificaiton,supplierinvitation,biddocument,bidpublish,"
				+ "bidanswerquestion,bidopen,bidevaluation,bidbustalk,biddecision";
		// If no project with this id is found, loadSingle gives null and the overload below
		// returns false.
		DynamicObject bidProject =BusinessDataServiceHelper.loadSingle(bidProjectId, getBidStepService(BidStepEnum.BidProject).getFormId(), strs);
		return checkContainStep(bidProject, checkStep);
	}
	
	/**
	 * 判断指定招标方案是否包含流程步骤
	 * @param bidProject 招标方案实体对象
	 * @param checkStep  检查流程步骤
	 * @return
	 */
	public static boolean checkContainStep(DynamicObject bidProject, BidStepEnum checkStep) {
		if (bidProject != null) {
			// Field name is the lowercased constant name, so BidOpen reads the boolean field
			// "bidopen" from the field list loaded above.
			return bidProject.getBoolean(checkStep.name().toLowerCase());
		}
		return false;
	}

}
