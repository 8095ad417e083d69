/*
 * Keeps per-supplier counters of invitations and wins in bid_supplierstatistic, one record per
 * supplier and formId. getSupplierStatistic returns that record, first creating and saving a
 * zeroed one when none exists. The two insert methods add signed amounts to one counter for many
 * suppliers and save the results in a single call. Both paths build new records through
 * createOneByBDSupplierId.
 */
package kd.scm.bid.business.basedata.serviceImpl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.basedata.ISupplierStatisticService;

/**
 * 供应商统计数据接口
 */
public class SupplierStatisticServiceImpl implements ISupplierStatisticService {

    /**
     * 根据当前供应商Id获取供应商统计对象，若不存在则创建供应商统计并返回
     * 
     * @param bdSupplierId 供应商Id
     * @param formId 实体
     * @return 供应商统计对象
     */
    @Override
    public DynamicObject getSupplierStatistic(Long bdSupplierId, String formId) {
        // A null supplier id returns null without querying or creating anything.
        if (bdSupplierId == null) {
            return null;
        }
        QFilter[] qFilters = new QFilter[] { new QFilter("supplier.id", "=", bdSupplierId), new QFilter("entitytypeid", "=", formId) };

        /** 查询供应商统计表数据 */
        if (!QueryServiceHelper.exists("bid_supplierstatistic", qFilters)) {

            /** 如果供应商统计表没有数据，新增供应商统计表获取供应商统计表实体对象 */
            DynamicObject supplierStaDynObj = createOneByBDSupplierId(bdSupplierId, formId);
            // The new record is saved before the load below, so it is read back like any existing
            // one.
            SaveServiceHelper.save(new DynamicObject[] { supplierStaDynObj });
        }
        // The returned object carries only id, supplier, invitedqty and wonqty.
        return BusinessDataServiceHelper.loadSingle("bid_supplierstatistic", "id,supplier,invitedqty,wonqty", qFilters);
    }

    /**
     * 根据供应商Id创建一条供应商统计数据实体<br>
     * 
     * 注:只新建对象，不保存 <br>
     * 
     * @param bdSupplierId 供应商Id
     * @return 供应商统计对象
     */
    protected DynamicObject createOneByBDSupplierId(Long bdSupplierId, String formId) {
        if (bdSupplierId == null) {
            return null;
        }
        /** 新建一条供应商统计数据 */
        DynamicObjectType supplierStaDynObjT = EntityMetadataCache.getDataEntityType("bid_supplierstatistic");
        // The record is built in memory only; the caller decides whether and when to save it.
        DynamicObject supplierStaDynObj = new DynamicObject(supplierStaDynObjT);

        /** 供应商字段赋值 */
        /** 供应商对象 */
        DynamicObjectType bdSupplierDynObjT = EntityMetadataCache.getDataEntityType("bd_supplier");
        // The supplier reference is a new bd_supplier object that carries only the id.
        DynamicObject bdSupplier = new DynamicObject(bdSupplierDynObjT);
        bdSupplier.set("id", bdSupplierId);

        supplierStaDynObj.set("supplier", bdSupplier);
        // Counters start at zero, so the first increment yields exactly the amount added.
        supplierStaDynObj.set("invitedqty", 0);
        supplierStaDynObj.set("wonqty", 0);
        supplierStaDynObj.set("entitytypeid", formId);

        return supplierStaDynObj;
    }

    @Override
    public void insertSupplierInvitedQty(Map<Long, Integer> addQtyMap, String formId) {
        this.insertSupplierStatistic(addQtyMap, "invitedqty", formId);
    }

    /**
     * 保存供应商统计数据 同获取供应商统计数据
     */
    private void insertSupplierStatistic(Map<Long, Integer> dataQtyMap, String name, String formId) {
        if (dataQtyMap == null) {
            return;
        }
        // The array is sized for every entry, but skipped entries leave trailing slots empty; i
        // counts the slots filled.
        DynamicObject[] saveDatas = new DynamicObject[dataQtyMap.size()];
        Long bdSupplierId;
        Integer addQty;
        QFilter[] qFilters = null;
        DynamicObject[] supplierStaDynObjs = null;
        DynamicObject supplierStaDynObj = null;

        /** 遍历map */
        int i = 0;
        for (Map.Entry<Long, Integer> dataQtyData : dataQtyMap.entrySet()) {
            addQty = dataQtyData.getValue();
            bdSupplierId = dataQtyData.getKey();

            /** 0不修改，跳过 */
            if (addQty == null || addQty == 0) {
                continue;
            }

            qFilters = new QFilter[] { new QFilter("supplier.id", "=", bdSupplierId), new QFilter("entitytypeid", "=", formId) };
            supplierStaDynObjs = BusinessDataServiceHelper.load("bid_supplierstatistic", "id ," + name, qFilters);
            // If no record exists, a zeroed one is created. Otherwise the first match is reloaded
            // by primary key with no field list, and any further matches are left unchanged.
            if (supplierStaDynObjs.length == 0) {
                supplierStaDynObj = createOneByBDSupplierId(bdSupplierId, formId);
            } else {
                supplierStaDynObj = BusinessDataServiceHelper.loadSingle(supplierStaDynObjs[0].getPkValue(), "bid_supplierstatistic");
            }

            // The amount is added to the stored value: an invitedqty of 3 plus an entry of 2
            // becomes 5.
            supplierStaDynObj.set(name, addQty + supplierStaDynObj.getInt(name));
            saveDatas[i++] = supplierStaDynObj;
        }
        // The array is trimmed to the filled slots, so three entries with one zero amount save two
        // records.
        SaveServiceHelper.save(java.util.Arrays.copyOf(saveDatas, i));
    }

    @Override
    public void insertSupplierWonQty(Map<Long, Integer> wonQty, String formId) {
        this.insertSupplierStatistic(wonQty, "wonqty", formId);
    }
}
