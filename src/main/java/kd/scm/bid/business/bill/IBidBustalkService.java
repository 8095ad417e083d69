package kd.scm.bid.business.bill;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.bid.business.basedata.IBidService;
import kd.scm.bid.business.helper.BidStepInteractiveServiceHelper;

/**
 * Bustalk bills for a project. Covers lookup by id (optionally by form id, or in any status),
 * download counters per supplier and attachment entry, judgenum ordering, and copying or removing
 * decision files. It inherits the step operations from BidStepInteractiveServiceHelper.
 */
public interface IBidBustalkService
        extends IBidService, BidStepInteractiveServiceHelper {

    /**
     * @param bustalkId
     * @return DynamicObject
     * @Description 通过事宜单id获取事宜单
     */
    DynamicObject getBustalkById(Long bustalkId);

    /**
     * 通过事宜单id获取事宜单(根据传参的表单id)
     *
     * @param bustalkId
     * @param formId
     * @return
     */
    DynamicObject getBustalkById(Long bustalkId, String formId);

    /**
     * 获取所有事宜单 (所有状态的事宜单)
     *
     * @param bustalkId
     * @return
     */
    DynamicObject getAllBustalkById(Long bustalkId);

    /**
     * 更新事宜单的文件下载次数
     *
     * @param projectId        项目Id
     * @param clarificationId  答疑函Id
     * @param supplierId       供应商Id
     * @param fileType         附件分录名称countextentryentity、docentryentity
     * @param downloadCount    下载次数
     */
    void updateFileNumber(Long projectId, Long clarificationId, Long supplierId, String fileType, int downloadCount);

    /**
     * @param bustalkId
     * @return boolean
     * @Description 查找是否有其他的事宜单处于未审核或强制关闭状态
     */
    boolean findBustalkByUnaudit(Long bustalkId);

    /**
     * 生成下一条非初步的事宜单或定标
     *
     * @param bustalkId 当前事宜单id
     * @return boolean
     */
    boolean createNextJudge(Long bustalkId);

    /**
     * Goes with findPrevJudgenumBustalk, which takes an explicit judgenum. This method picks by
     * the highest judgenum under the project instead.
     */
    DynamicObject findMaxJudgenumBustalk(Long projectId);

    /**
     * 查询项目下的事宜单
     *
     * @param bidprojectId
     * @return DynamicObjectCollection
     */
    DynamicObjectCollection findBustalkByBidprojectId(Long bidprojectId);

    /**
     * Same query as the one-argument overload, but the caller chooses the form id to read from.
     */
    DynamicObjectCollection findBustalkByBidprojectId(Long projectId, String baseFormId);

    /**
     * 更新事宜单的终止询比谈判标记
     *
     * @param bustalkId 事宜单集合
     * @param queryPrice
     * @param aNewTime
     * @return void
     */
    void updateBustalkComplete(DynamicObjectCollection bustalkId, String queryPrice, Date aNewTime);

    /**
     * @param bustalkId
     * @return Boolean
     * @Description 查找除本条以外是否有其他事宜单处于未审核或强制关闭状态
     */
    boolean findBustalkByUnauditExpFirst(Long bustalkId);

    /**
     * @param projectId
     * @param judgenum
     * @return DynamicObject
     * @Description 查找当前事宜单的前一条事宜单的底稿id
     */
    DynamicObject findPrevJudgenumBustalk(Long projectId, int judgenum);

    /**
     * @param bustalkId 关联到的事宜单Id
     * @param extfId    定标Id
     * @param bidProjectFormId    定标表单id
     * @param bustalkNumId  供应商Id
     * @param bustalkBusiness 从事宜单中获取的供应商附件分录名称
     * @param extfFileBusiness 需要拷贝到定标附件分录名称
     * @Description 从事宜单上获取数据拷贝到定标附件单上
     */
    void copyFileToDecision(String bustalkId, String extfId, Long bidProjectFormId, Long bustalkNumId, Long bustalkBusiness, Long extfFileBusiness, String bustalkBusinessId);

    /**
     * 删除定标文件
     * @param extfId    定标Id
     * @param extfFileBusiness  定标附件
     * @Description 从事宜单上获取数据删除定标附件
     */
    void removeDecisionFile(Object extfId, String extfFileBusiness, String bustalkBusinessId);

    /**
     * @param pkPid
     * @return boolean
     * @Description 验证是否有未添加完成(供应商)的定标,有则提示相应信息并返回false
     */
    boolean checkBidDocFinished(Long pkPid);


}
