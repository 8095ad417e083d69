/*
 * Contract for per-supplier counters under a given form id: read one supplier's record, and add
 * invited or won quantities from a map of supplier id to count.
 */
package kd.scm.bid.business.basedata;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 供应商统计服务类 负责供应商统计的相关方法
 * 
 *
 */
public interface ISupplierStatisticService extends IBidService{
    public DynamicObject getSupplierStatistic(Long supplierId, String formId);

    public void insertSupplierInvitedQty(Map<Long, Integer> supplierQtyMap, String formId);

    public void insertSupplierWonQty(Map<Long, Integer> supplierQtyMap, String formId);
}
