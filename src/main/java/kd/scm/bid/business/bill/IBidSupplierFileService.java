/*
 * Declares a lookup returning one file record by ids, type and status.
 */
package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;

public interface IBidSupplierFileService {

    DynamicObject getOneFileRecordByIds(Long fileId, Long bidProjectId, String fileType, String status);
}
