/*
 * Manages the question-and-answer bill (bid_answerquestion) of each bid project. createByLastStep
 * builds that bill, after first creating a bid-open bill when the project needs one.
 * saveAnswerDeadline and the batch updateAnswerStatus move the bill between questioning and ended
 * by its deadline, and the batch also advances the current step of bid-open projects.
 * updateAnswerCount keeps the question counter and ask status in line with the project's question
 * records. Each write loads the bills, changes them in memory and persists them through
 * SaveServiceHelper.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidAnswerQuestionService;
import kd.scm.bid.business.bill.IBidOpenService;
import kd.scm.bid.business.helper.EntityTypeHelper;
import kd.scm.bid.business.util.BidProjectChgCreatorUtils;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;

public class BidAnswerQuestionServiceImpl implements IBidAnswerQuestionService {

	@Override
	public boolean checkBidOpenStarted(DynamicObject bidProject) {
		// Projects without the bid-open flag always get true. With the flag, the result is false
		// as soon as one bid_bidopen bill of this project is in OPEN status.
		boolean isBidOpen = bidProject.getBoolean("bidopen");
		if (isBidOpen) {//有开标才判断
			QFilter billStatusFilter = new QFilter("billstatus", QCP.equals, BillStatusEnum.OPEN.getVal());
			DynamicObject[] bidOpenArr = BusinessDataServiceHelper.load("bid_bidopen", "id,billstatus",new QFilter[] {billStatusFilter, new QFilter("bidproject.id", QCP.equals, bidProject.getPkValue())});
			if (bidOpenArr != null && bidOpenArr.length > 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Recomputes the project's answer bill. Unless isOld is true, the counter moves by one for
	 * "addone" or "delone", and any other flag keeps it (a count of 3 stays 3, or becomes 4 with
	 * "addone"). Then askstatus is derived from the project's question records, and both values
	 * are saved together in one call.
	 */
	@Override
	public void updateAnswerCount(DynamicObject bidProject, String flag, boolean isOld) {
		Long bidProjectId = bidProject.getLong("id");
		QFilter bidProjectIdFilter = new QFilter("bidproject", QCP.equals, bidProjectId);
		DynamicObject bidAnswerQuestion = BusinessDataServiceHelper.loadSingle("bid_answerquestion", "id,answerquestioncount,askstatus",new QFilter[] {bidProjectIdFilter});
		int answerquestioncount;
		if(!isOld) {
			answerquestioncount = bidAnswerQuestion.getInt("answerquestioncount");
			if("addone".equals(flag)) {
				answerquestioncount++;
			}else if("delone".equals(flag)) {
				bidAnswerQuestion.set("answerquestioncount", answerquestioncount - 1);
				answerquestioncount--;
			}
			bidAnswerQuestion.set("answerquestioncount", answerquestioncount);
		}
		// Question records are read through loadFromCache with the same project filter. When there
		// are none, bidproject below is null, the non-private loop has nothing to scan, and
		// askstatus stays ASKED.
		DynamicObject[] questionRecoArr = BusinessDataServiceHelper
                .loadFromCache(EntityMetadataCache.getDataEntityType("bid_answerquestion_reco"),
                        new QFilter[] {bidProjectIdFilter})
                .values().toArray(new DynamicObject[0]);
        String askstatus = "ASKED";
        StringBuilder status = new StringBuilder();
        // The private-reply flag is read from the project referenced by the first record, so all
        // records are judged by that one setting.
        DynamicObject bidproject = questionRecoArr.length > 0 ? questionRecoArr[0].getDynamicObject("bidproject") : null;//项目
        boolean privateRelyAnswer = bidproject != null && bidproject.getBoolean("privatizationreplyflag");
		if (privateRelyAnswer) {// 私密答复--不用区分当前语言环境
			for (DynamicObject questionReco : questionRecoArr) {
				String billstatus = questionReco.getString("billstatus");
				status.append(billstatus);
			}
			// With private replies, the bill statuses of all records are joined into one string,
			// and any "A" in it makes the status ASKING.
			if (status.toString().contains("A")) {
				askstatus = "ASKING";
			} else {
				askstatus = "ASKED";
			}
		} else {
			Lang lang = RequestContext.get().getLang();
			// Otherwise each record's answer entries are scanned. The first entry with a null or
			// blank answer sets ASKING under a Simplified or Traditional Chinese session, or
			// PENDING under any other language. It then stops only that record's scan, and no
			// later record sets the status back to ASKED.
			for (DynamicObject questionReco : questionRecoArr) {
				for (DynamicObject entry : questionReco.getDynamicObjectCollection("bid_answerquestions_list")) {
					String answer = entry.getString("questionanswer");
					if (null != answer && !answer.equals("")) {
						continue;
					} else if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
						askstatus = "ASKING";
						break;
					} else {
						askstatus = "PENDING";
						break;
					}
				}
			}
		}

		bidAnswerQuestion.set("askstatus", askstatus);
		SaveServiceHelper.save(new DynamicObject[] {bidAnswerQuestion});
	}

	private MainEntityType createBidAnswerQuestionType() {
		return EntityMetadataCache.getDataEntityType("bid_answerquestion");
	}

	@Override
	public DynamicObject getAnswerByProjectId(Long id, String selectedFields) {
		QFilter qFilter = new QFilter("bidproject.id", "=", id);
		return QueryServiceHelper.queryOne("bid_answerquestion", selectedFields, new QFilter[] { qFilter });
	}


	/**
	 * Batch pass over every bill in QUESTIONING status. Bills whose deadline is at or before now
	 * become ENDED, and the ids of their projects that carry the bid-open flag are collected.
	 */
	@Override
	public void updateAnswerStatus() {
		// 答疑截止时间已过当前时间的答疑单状态改为“问疑结束”，
		// 若项目的开标状态为‘是’且当前处于答疑环节，则进入开标环节。
		QFilter billstatusFilter = new QFilter("billstatus", "=", BillStatusEnum.QUESTIONING.getVal());
		Date now = new Date();
		DynamicObject[] answeringResultArr = BusinessDataServiceHelper.load("bid_answerquestion",
				"id,billstatus,answerquestiondeadline,bidproject,bidproject.bidopen",
				new QFilter[] { billstatusFilter });
		Set<Long> hasOpenPorjectId = new HashSet<>(20);
		for (int i = 0; i < answeringResultArr.length; i++) {
			if (answeringResultArr[i].getDate("answerquestiondeadline") != null
					&& answeringResultArr[i].getDate("answerquestiondeadline").compareTo(now) <= 0) {
				answeringResultArr[i].set("billstatus", BillStatusEnum.ENDED.getVal());
				DynamicObject project = answeringResultArr[i].getDynamicObject("bidproject");
				if (project.getBoolean("bidopen")) {
					hasOpenPorjectId.add(project.getLong("id"));
				}
			}
		}
		// All loaded bills are saved, including those left unchanged.
		SaveServiceHelper.save(answeringResultArr);
		if (!hasOpenPorjectId.isEmpty()) {
			QFilter idFilter = new QFilter("id", QCP.in, hasOpenPorjectId);
			DynamicObject[] projectArr = BusinessDataServiceHelper.load("bid_project",
					"id,billstatus,currentstep,bidopen", new QFilter[] { idFilter });
			for (int i = 0; i < projectArr.length; i++) {
				DynamicObject project = projectArr[i];
				String currentStep = project.getString("currentstep");
				if (StringUtils.isNotEmpty(currentStep)) {
					// Only an exact ",BidAnswerQuestion," step is replaced by ",BidOpen,"; a step
					// string that lists more steps is kept as it is.
					if (",BidAnswerQuestion,".equals(currentStep)) {
						project.set("currentstep", ",BidOpen,");
					} 
				}
			}
			SaveServiceHelper.update(projectArr);
		}
	}

	/**
	 * Writes date into the given field of the project's answer bill; field is added to the loaded
	 * columns so it can be set. Status changes only when field is answerquestiondeadline and the
	 * bill is not COMPLETE: a date at or before now gives ENDED, and a later date or null gives
	 * QUESTIONING. If the project has no answer bill, nothing is written.
	 */
	@Override
	public void saveAnswerDeadline(Object bidProjectId, Date date, String field) {
		// bidProjectId may be any object whose text is a long number; other text makes parseLong
		// throw.
		QFilter bidProjectFilter = new QFilter("bidproject", "=", Long.parseLong(bidProjectId.toString()));
		DynamicObject bidAnswer = BusinessDataServiceHelper.loadSingle("bid_answerquestion",
				"id,billstatus," + field, new QFilter[] { bidProjectFilter });
		if (bidAnswer != null) {
			bidAnswer.set(field, date);
			if (date != null) {
				if (field.equals("answerquestiondeadline")
						&& !bidAnswer.getString("billstatus").equals(BillStatusEnum.COMPLETE.getVal())) {
					if (date.compareTo(new Date()) <= 0) {
						bidAnswer.set("billstatus", BillStatusEnum.ENDED.getVal());
					} else {
						bidAnswer.set("billstatus", BillStatusEnum.QUESTIONING.getVal());
					}
				}
			} else {
				if (date == null && field.equals("answerquestiondeadline")
						&& !bidAnswer.getString("billstatus").equals(BillStatusEnum.COMPLETE.getVal())) {
					bidAnswer.set("billstatus", BillStatusEnum.QUESTIONING.getVal());
				}
			}
			SaveServiceHelper.save(new DynamicObject[] { bidAnswer });
		}
	}

	/**
	 * 按项目创建开标单（如需要）和答疑单。
	 */
	@Override
	public void createByLastStep(DynamicObject bidProject, BidStepEnum lastStep) {
		// 创建开标单
		IBidOpenService bidOpenServiceImpl = new BidOpenServiceImpl();
		boolean isTenNew = false;

		DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle("bid_bidopen", "billstatus", new QFilter[] {
				new QFilter("bidproject.id", QCP.equals, bidProject.getPkValue()) });
		// A bid-open bill is created only when the project has none yet and its bid-open flag is
		// set.
		if (bidOpen == null && bidProject.getBoolean("bidopen")) {
			bidOpenServiceImpl.saveBidOpen(bidProject.getLong("id"), isTenNew);
		}

		// 创建答疑单，已存在则跳过
		QFilter bidProjectFilter1 = new QFilter("bidproject", "=", bidProject.getPkValue());
		DynamicObject[] ansewerCol = BusinessDataServiceHelper.load("bid_answerquestion", "id",
				new QFilter[] { bidProjectFilter1 });
		// This return comes after the bid-open step. A second call can therefore still create a
		// missing bid-open bill, but it never creates a second answer bill.
		if (ansewerCol != null && ansewerCol.length != 0) {
			return;
		}
		// The project is reloaded so that billno, org, answerquestiontime and bidpublish are
		// present, whatever fields the caller's object carried.
		bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), "bid_project",
				"id,billno,org,billno,answerquestiontime,bidpublish,bidopen");
		DynamicObjectType dynObjT = createBidAnswerQuestionType();
		DynamicObject bidAnswerQuestion = new DynamicObject(dynObjT);
		bidAnswerQuestion.set("billstatus", BillStatusEnum.QUESTIONING.getVal());
		bidAnswerQuestion.set("billno", bidProject.get("billno"));
		boolean isBidPublish = bidProject.getBoolean("bidpublish");

		// The deadline comes from the planned answer time of a publish bill when the publish flag
		// is set and a bill exists that is neither INVALID nor ADJUSTING. Otherwise it comes from
		// the project's answerquestiontime.
		if (isBidPublish) {
			QFilter bidProjectFilter = new QFilter("bidproject", QCP.equals, bidProject.getPkValue());
			QFilter billstatusFilter = new QFilter("billstatus", QCP.not_in,
					Arrays.asList(BillStatusEnum.INVALID.getVal(), BillStatusEnum.ADJUSTING.getVal()));
			DynamicObject bidPublish = BusinessDataServiceHelper.loadSingle("bid_bidpublish",
					// 非作废、非调整中的公告发布单
					"id,answerquestiondeadline,plananswerquestiontime", new QFilter[] { bidProjectFilter, billstatusFilter });
			if (bidPublish != null) {
				bidAnswerQuestion.set("answerquestiondeadline", bidPublish.get("plananswerquestiontime"));
			} else {
				bidAnswerQuestion.set("answerquestiondeadline", bidProject.get("answerquestiontime"));
			}
		} else {
			bidAnswerQuestion.set("answerquestiondeadline", bidProject.get("answerquestiontime"));
		}
		bidAnswerQuestion.set("bidproject", bidProject.getPkValue());

		HashMap creatorMap = BidProjectChgCreatorUtils.getCreator(bidProject);
		// The creator is the object stored under key "10" of the map built from the project.
		DynamicObject creator = (DynamicObject) creatorMap.get("10");

		bidAnswerQuestion.set("creator", creator);// 创建人，创建时间
		bidAnswerQuestion.set("createtime", new Date());
		bidAnswerQuestion.set("org", bidProject.get("org"));
		// The entity type is set before the single save that persists the new bill.
		EntityTypeHelper.setEntityType(bidAnswerQuestion, "bid_answerquestion", "bidproject");

		SaveServiceHelper.save(new DynamicObject[] { bidAnswerQuestion });
	}

	@Override
	public String getFormId() {
		return "bid_answerquestion";
	}

}
