/*
 * Contract for win notice records, shaped like the thanks letter service: form id, lookups by id,
 * project, or project and supplier, and deletion per project.
 */
package kd.scm.bid.business.basedata;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * BID中标通知服务类 负责中标通知的相关方法
 * 
 *
 */
public interface IBidWinNoticeService {
	String getFormId();
	DynamicObject getWinNoticeSingle(Long id);
	DynamicObject getWinNoticeByProjectId(Long projectId, String selectedFields);
	DynamicObject getWinNoticeByProjectIdAndSupplierId(Long projectId, Long supplierId, String selectedFields);
	void deleteWinNoticeByProjectId(Long projectId);
}
