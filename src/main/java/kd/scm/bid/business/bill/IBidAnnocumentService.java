/*
 * Declares announcement and project operations keyed by project, bill or announcement ids plus a
 * bill type, returning plain Objects, maps, strings, dates or DynamicObject rows. None of its
 * methods has a default body, so an implementing class must provide all of them.
 */
package kd.scm.bid.business.bill;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IBidAnnocumentService {

    void changeAnnoStatusToA(Object id, Object object);

    /**
     * Takes the same arguments as the two-argument form plus a bid project id; callers pick the
     * overload by which ids they hold.
     */
    void changeAnnoStatusToA(Object id, Object object, Object bidprojectid);

    //根据项目id获取数据 #根据单据类型
    Object getAnnouncementPKId(Object pkProjectId, Object billType);

    //根据项目id，单据id获取数据 #根据单据类型
    Object getAnnouncementPKId(Object billId, Object billType, Object projectId);

    //根据项目id获取数据 #根据单据类型
    Map<String, Object> getAnnouncementPKIdMap(Object pkProjectId, Object billType, Boolean isBill);

    Map<String, Object> getAnnouncementMapById(Long announcementId, Object billType, Boolean isBill);

    /**
     * Overloads getAnnouncementPKIdMap with a bill id and project id in place of the Boolean flag
     * the other form takes.
     */
    Map<String, Object> getAnnouncementPKIdMap(Object billId, Object billType, Object projectId);

    String getBillNo(Object pkpid, Object billType);

    String getBidModeName(Object bidModeId);

    String getBillStatus(Object pkpid, Object object);

    String getBillStatus(Object pkpid, Object object, Object bidprojectid);

    List<Map<String, Object>> getBillAttach(Object pkpid, Object object);

    void changeBillStatusToA(Object pkpid);

    void changeBillStatusToL(Object pkpid, Date deadlineTime);

    Map<String, Object> getPidAndSecCol(Object pkpid);

    Object getProjectPKId(Object pkpid);

    void deleteAnnouncementByProId(Object projectId, Object billType);

    DynamicObject getAnnouncementByProId(Object proid, Object billType, String bidAnnouncement);

    Date getProjectDeadLineDate(Object projectId);

    void changeAnnoComAndDate(Object pkProjectId, Object billType, Date deadlineDate);

    void newChangeAnnoComAndDate(Long projectId, Date deadlineDate);

    DynamicObject getProjectAnnouncement(Object projectId);

    DynamicObject getDecisionAnnouncement(Object projectId);

    DynamicObject getSingleBidProjectById(Object projectId);

    /**
     * Takes no arguments, so whatever it updates must come from the implementing instance itself.
     */
    void update();

}
