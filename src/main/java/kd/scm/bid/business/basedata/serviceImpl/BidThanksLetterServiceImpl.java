/*
 * Reads and deletes thanks letter records under the form id that getFormId returns. Every other
 * method builds its queries from that id, so changing it moves them all. Lookups by project accept
 * only letters in status B or C. Deletion by project touches only status A, so the two sets never
 * overlap.
 */
package kd.scm.bid.business.basedata.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.bid.business.basedata.IBidThanksLetterService;

/**
 * BID感谢信服务类 负责感谢信的相关方法
 * 
 *
 */
public class BidThanksLetterServiceImpl implements IBidThanksLetterService {
    @Override
    public String getFormId() {
        return "bid_thanksletter";
    }

    @Override
    public DynamicObject getThanksLetterSingle(Long id) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(getFormId());
        return BusinessDataServiceHelper.loadSingle(id, type);
    }

    @Override
    public DynamicObject getThanksLetterByProjectId(Long projectId, String selectedFields) {
        QFilter projectFilter = new QFilter("bidproject.id", "=", projectId);
        // The or-chain keeps the two status values together as one condition. The array then
        // combines it with the project filter, and all filters in the array must hold.
        QFilter statusFilter = new QFilter("status", "=", "B").or(new QFilter("status", "=", "C"));

        return QueryServiceHelper.queryOne(getFormId(), selectedFields, new QFilter[] { projectFilter, statusFilter });
    }

    @Override
    public DynamicObject getThanksLetterByProjectIdAndSupplierId(Long projectId, Long supplierId, String selectedFields) {
        QFilter projectIdFilter = new QFilter("bidproject.id", "=", projectId);
        // There is no status filter here, so a letter in any status matches when one of its
        // supplier entry rows names this supplier.
        QFilter supplierIdFilter = new QFilter("supplierentry.supplier", "=", supplierId);

        return QueryServiceHelper.queryOne(getFormId(), selectedFields, new QFilter[] { projectIdFilter, supplierIdFilter });
    }

    @Override
    public void deleteThanksLetterByProjectId(Long projectId) {
        QFilter projectFilter = new QFilter("bidproject.id", "=", projectId);
        // Letters in status B or C for the project survive this delete; only status A rows go.
        QFilter statusFilter = new QFilter("status", "=", "A");

        DeleteServiceHelper.delete(getFormId(), new QFilter[] { projectFilter, statusFilter });
    }

}
