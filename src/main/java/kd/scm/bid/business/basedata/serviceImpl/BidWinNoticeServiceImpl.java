/*
 * Reads and deletes win notice records under the form id from getFormId, which every other method
 * uses to build its queries. Project lookups accept status B or C only, and deletion by project
 * removes status A only. A notice found by those lookups is therefore never removed by that
 * delete.
 */
package kd.scm.bid.business.basedata.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.bid.business.basedata.IBidWinNoticeService;

/**
 * BID中标通知服务类 负责中标通知的相关方法
 * 
 *
 */
public class BidWinNoticeServiceImpl implements IBidWinNoticeService {

    @Override
    public String getFormId() {
        return "bid_winnotice";
    }

    @Override
    public DynamicObject getWinNoticeSingle(Long id) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(getFormId());
        return BusinessDataServiceHelper.loadSingle(id, type);
    }

    @Override
    public DynamicObject getWinNoticeByProjectId(Long projectId, String selectedFields) {
        QFilter projectFilter = new QFilter("bidproject.id", "=", projectId);
        // The two status values are or-ed into one condition; the array then requires both it and
        // the project filter to hold.
        QFilter statusFilter = new QFilter("status", "=", "B").or(new QFilter("status", "=", "C"));

        return QueryServiceHelper.queryOne(getFormId(), selectedFields, new QFilter[] { projectFilter, statusFilter });
    }

    @Override
    public DynamicObject getWinNoticeByProjectIdAndSupplierId(Long projectId, Long supplierId, String selectedFields) {
        QFilter projectIdFilter = new QFilter("bidproject.id", "=", projectId);
        // No status condition applies, so a notice in any status matches once any of its supplier
        // entry rows names this supplier.
        QFilter supplierIdFilter = new QFilter("supplierentry.supplier", "=", supplierId);

        return QueryServiceHelper.queryOne(getFormId(), selectedFields, new QFilter[] { projectIdFilter, supplierIdFilter });
    }

    @Override
    public void deleteWinNoticeByProjectId(Long projectId) {
        QFilter projectFilter = new QFilter("bidproject.id", "=", projectId);
        // Only status A notices of the project are deleted; those in B or C stay.
        QFilter statusFilter = new QFilter("status", "=", "A");

        DeleteServiceHelper.delete(getFormId(), new QFilter[] { projectFilter, statusFilter });
    }

}
