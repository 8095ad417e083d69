/*
 * Covers pay and pay-list work for bid projects on top of the IBidService and step-interaction
 * contracts: creating from a publish record, reading by id or project, and bulk updates of status,
 * reason and responsible business.
 */
package kd.scm.bid.business.bill;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.bid.business.basedata.IBidService;
import kd.scm.bid.business.helper.BidStepInteractiveServiceHelper;

public interface IBidPayService extends IBidService, BidStepInteractiveServiceHelper {

    void createPayByBidPublish(DynamicObject bidPublish, boolean isFail, String isBySys);

    DynamicObject getPayByBidProjectIdAndType(Long projectId, String payList);

    DynamicObject getPayById(Long reqPayid);

    DynamicObject getPayListById(Long payListId);

    Map<String, String> getPayListStatusByBidProjectId(Long pkpid);

    Map<String, BigDecimal> getPayListRealsumByBidProjectId(Long pkpid);

    void updatePayListStatus(Long pkpid, String status);

    /**
     * Takes one reason, back user and date for the whole id list rather than separate values per
     * id.
     */
    void updatePayListReason(List<Long> payListIds, String reason, DynamicObject backUser, Date backDate);

    void updateAllPayRespbusiness(Long pkpid, String respbusiness);

    void setOpenDeposittype(Long pkId);

}
