/*
 * Contract for thanks letter records: the form id they are stored under, lookups by id, by
 * project, or by project and supplier, and deletion per project.
 */
package kd.scm.bid.business.basedata;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * BID感谢信服务类 负责感谢信的相关方法
 * 
 *
 */
public interface IBidThanksLetterService {
	String getFormId();
	DynamicObject getThanksLetterSingle(Long id);
	DynamicObject getThanksLetterByProjectId(Long projectId, String selectedFields);
	DynamicObject getThanksLetterByProjectIdAndSupplierId(Long projectId, Long supplierId, String selectedFields);
	void deleteThanksLetterByProjectId(Long projectId);
}
