/*
 * Fetches one bid_supplier_file record that matches a supplier id, a section id and a file type,
 * reading only the requested fields.
 */
package kd.scm.bid.business.bill.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.IBidSupplierFileService;

public class BidSupplierFileServiceImpl implements IBidSupplierFileService {
    @Override
    public DynamicObject getOneFileRecordByIds(Long supplierId, Long sectionId, String type, String selectFields) {
        QFilter supplierFilter = new QFilter("supplierid", "=", supplierId);
        QFilter sectionFilter = new QFilter("sectionid", "=", sectionId);
        QFilter typeFilter = new QFilter("type", "=", type);
        // All three filters are passed together, so a record must match each of them.
        return QueryServiceHelper.queryOne("bid_supplier_file", selectFields, new QFilter[]{supplierFilter, sectionFilter, typeFilter});
    }
}
