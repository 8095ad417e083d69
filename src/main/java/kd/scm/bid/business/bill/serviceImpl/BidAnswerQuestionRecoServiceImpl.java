/*
 * Maintains the clarification records of bid projects, held in bid_answerquestion_reco, and their
 * bid_answerquestions_list entry rows. It can mark all of a project's records invalid, list their
 * ids, set a counter field on one entry row, read a matching bid_answer_file row, and check
 * whether any entry row has been sent. The methods share no state and can be called in any order.
 */
package kd.scm.bid.business.bill.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidAnswerQuestionRecoService;
import kd.scm.bid.common.enums.BillStatusEnum;

public class BidAnswerQuestionRecoServiceImpl implements IBidAnswerQuestionRecoService {

	/**
	 * 保存作废状态
	 * @param bidprojectId 项目ID
	 */
	public void saveRecoInvalidStatus(Object bidprojectId) {
		// Every record of the project gets billstatus INVALID, and all of them are saved in one
		// call.
		QFilter bidProjectIdFilter = new QFilter("bidproject", "=", bidprojectId);
		DynamicObject[] shouldInvalidRecoArr = BusinessDataServiceHelper.load("bid_answerquestion_reco",
				"id,billstatus", new QFilter[] { bidProjectIdFilter });
		for (int i = 0; i < shouldInvalidRecoArr.length; i++) {
			shouldInvalidRecoArr[i].set("billstatus", BillStatusEnum.INVALID.getVal());
		}
		SaveServiceHelper.save(shouldInvalidRecoArr);
	}

	/**
	 * 根据项目ID查询供应商商务澄清关联项目的记录
	 * 
	 * @param bidprojectId
	 *            项目ID
	 */
	public DynamicObjectCollection getRecordByProjectId(Long bidprojectId) {
		// Queries only the id column and returns plain rows rather than full objects.
		QFilter qFilter = new QFilter("bidproject", "=", bidprojectId);

		// 查询出供应商商务澄清记录
		return QueryServiceHelper.query("bid_answerquestion_reco", "id",
				new QFilter[] { qFilter });
	}

	/**
	 * 更新字段查看量或下载量或查收量
	 * 
	 * @param id
	 *            记录标识
	 * @param answerId
	 *            问题分录ID
	 * @param clickFieldName
	 *            字段标识
	 * @param size
	 *            字段值大小
	 */
	public void updateFileNumber(Long id, Long answerId, String clickFieldName, int size) {
		// 实体标识
		MainEntityType type = EntityMetadataCache.getDataEntityType("bid_answerquestion_reco");
		EntityType entityType = type.getAllEntities().get("bid_answerquestions_list");
		Long pkId = null;
		// The record is loaded with full metadata so its entry rows are available for the id
		// search below.
		DynamicObject mainObject = BusinessDataServiceHelper.loadSingle(id, type);
		if (mainObject != null) {
			DynamicObjectCollection coll = mainObject.getDynamicObjectCollection("bid_answerquestions_list");
			for (DynamicObject obj : coll) {
				Long recordId = obj.getLong("id");
				// The matched row's id equals answerId, so this search only confirms that answerId
				// belongs to the record given by id.
				if (recordId.longValue() == answerId.longValue()) {
					pkId = obj.getLong("id");
					break;
				}
			}
		}

		// If no row matched, nothing is written. size replaces the field's value rather than being
		// added to it.
		if (pkId != null && pkId != 0) {
			// The entry row is loaded and saved on its own through the entry type, so only that
			// row is written.
			DynamicObject entry = BusinessDataServiceHelper.loadSingle(pkId, entityType);
			entry.set(clickFieldName, size);
			BusinessDataServiceHelper.save(entityType, new Object[] { entry });
		}
		
	}

	/**
	 * 根据商务澄清标示查询存在的记录
	 * 
	 * @param answerId
	 *            商务澄清表ID
	 * @param type
	 *            记录类型
	 * @param selectFields
	 *            查询的属性
	 */
	public DynamicObject getFileByAnswerId(Long answerId, String type, String selectFields) {
		// A null or zero answerId returns null before any query runs.
		if (answerId == null || answerId == 0)
			return null;
		QFilter answerIdFilter = new QFilter("answerid", "=", answerId);
		// Both answerid and type must match; queryOne returns a single row holding only
		// selectFields.
		QFilter typeFilter = new QFilter("type", "=", type);
		// 查询出商务澄清文件记录
		return QueryServiceHelper.queryOne("bid_answer_file", selectFields, new QFilter[] { answerIdFilter, typeFilter });
	}
	
	/**
     * 检测所选澄清问题的单据中是否包含已发送问题的单据
     * @param answerQuestionRecoIds
     */
	@Override
    public boolean checkIsContainSendQuestion(Object[] answerQuestionRecoIds) {
        boolean isContainSendQuestion = false;
        // Records are read through the cache by id, so an empty id array yields false.
        DynamicObject[] records = BusinessDataServiceHelper.loadFromCache(answerQuestionRecoIds, 
                "bid_answerquestion_reco").values().toArray(new DynamicObject[0]);
        for (DynamicObject record : records) {
            DynamicObjectCollection answerQuesList = record
                    .getDynamicObjectCollection("bid_answerquestions_list");
            for (DynamicObject answerQues : answerQuesList) {
                // The inner break and the outer check together stop at the first sent entry row
                // found in any record.
                if (answerQues.getBoolean("issend")) {
                    isContainSendQuestion = true;
                    break;
                }
            }
            if (isContainSendQuestion){
                break;
            }
        }
        return isContainSendQuestion;
    }

}
