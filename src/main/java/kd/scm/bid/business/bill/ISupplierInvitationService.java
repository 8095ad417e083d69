/*
 * Declares supplier invitation operations for bid projects: loading invitations by project or id,
 * adjusting invited counts for a set of suppliers, invalidating by section, listing attachments as
 * key-value maps and moving the deadline. Because it extends two other interfaces, implementers
 * must also meet their contracts.
 */
package kd.scm.bid.business.bill;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.bid.business.basedata.IBidService;
import kd.scm.bid.business.helper.BidStepInteractiveServiceHelper;

public interface ISupplierInvitationService extends IBidService,  BidStepInteractiveServiceHelper {

    DynamicObject getSupplierInvitationByProjectId(Long bidProId, String selectProperties);

    void handleInvitedQty(Long[] supplierIds, boolean isAdd, String selectProperties);

    void invalidInvitation(Long bidSectiondId, String invalid);

    DynamicObject getSupplierInvitationById(Long suppliInvId);

    List<Map<String, Object>> listAttach(Object bidProId, Object supplierId, String strConfig);

    DynamicObject getInvitationByProjectId(Long bidProjectId);

    /**
     * 描述: 更新邀请函截至时间
     *
     * @param projectId
     * @param deadLine
     * @return void
     */
    void changeInvitationDeadLine(Object projectId, Date deadLine);
}
