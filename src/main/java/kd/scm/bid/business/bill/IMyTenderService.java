package kd.scm.bid.business.bill;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Both lookup overloads take the bid project id; the Set form returns an array so several
 * suppliers can be read at once.
 */
public interface IMyTenderService {

    /**
     * 根据投标项目和供应商获取我的投标对象
     * @param bidProjectId 投标项目ID
     * @param supplierId 供应商ID
     * @return 我的投标对象
     */
    DynamicObject getMyTenderByBidProjectAndSupplier(Long bidProjectId, Long supplierId);

    /**
     * 根据投标项目和供应商获取我的投标对象
     * @param bidProjectId 投标项目ID
     * @param supplierIds 供应商ID列表
     * @return 我的投标对象数组
     */
    DynamicObject[] getMyTenderByBidProjectAndSupplier(Long bidProjectId, Set<Long> supplierIds);

    /**
     * 刷新招标状态
     * @param supplierId
     */
    public void refreshMyTenderBiddingStatus(Object supplierId);

}
