package kd.scm.bid.business.bill;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.bid.business.basedata.IBidService;
import kd.scm.bid.business.helper.BidStepInteractiveServiceHelper;

/**
 * Bid opening records and their reviewing experts. saveBidOpen has two overloads: one only
 * re-marks the record valid, the other applies a field map and, per its doc, runs without
 * transaction management. updateBidOpenByReTender takes primitive longs, so a null id cannot be
 * passed to it.
 */
public interface IBidOpenService extends IBidService, BidStepInteractiveServiceHelper {

    /**
     * 根据评审专家Id集合获取评审专家
     *
     * @param ids 评审专家Id集合
     * @return
     */
    DynamicObjectCollection listProficientsByIds(Long[] ids);

    /**
     * 根据项目Id获取开标记录单 (根据单据状态筛选，不能为作废)
     *
     * @param projectId 项目id
     * @return
     */
    DynamicObject getBidOpenByProjectId(Long projectId);

    /**
     * 通过Id获取评审专家F7对象
     * @param proficientId
     * @return
     */
    DynamicObject getProficientF7ById(Long proficientId);

    /**
     * 重新标记开标记录单有效(只根据开标记录单id修改)
     *
     * @param openId 开标记录单id
     */
    void saveBidOpen(Long openId, boolean unexisted);

    /**
     * 保存开标记录单(根据需要修改的Map(无事务管理))
     *
     * @param openId 开标记录单id
     */
    void saveBidOpen(Long openId, Map<String, Object> map, boolean needLogRecord);

    /**
     * 通过开标记录单id获取开标记录单
     *
     * @param openId
     * @return
     */
    DynamicObject getBidOpenById(Long openId);

    /**
     * 通过开标记录单id获取开标记录单(根据表单id)
     *
     * @param openId
     * @param formId
     * @return
     */
    DynamicObject getBidOpenById(Long openId, String formId);

    /**
     * 通过开标记录单id获取开标记录单(根据开标记录单单据状态)
     *
     * @param openId
     * @param billStatus
     * @return
     */
    DynamicObject getBidOpenByIdAndType(Long openId, String billStatus);

    /**
     * 通过开标记录单id获取全部状态的开标记录单
     *
     * @param openId
     * @return
     */
    DynamicObject getAllBidOpenById(Long openId);

    /**
     * @param projectId  项目id
     * @param openId     开标记录单id
     * @param supplierId 供应商id
     * @param entryName  附件名称
     * @param number     下载次数
     * @return void
     * @Description 更新开标记录单的附件下载次数
     */
    void updateFileNumber(Long projectId, Long openId, Long supplierId, String entryName, int number);

    /**
     * 删除开标记录单中的无用数据(失败数据和未开始数据);
     * 并且做好反向操作，即供应商变为非中标供应商后，也取消中标评审专家
     *
     * @param openId 开标记录单id
     * @return void
     */
    void deleteUselessFile(Long openId, Boolean isOnline);

    /**
     * @param openId 开标记录单id
     * @return void
     * @Description 作废开标记录单中的评审专家
     */
    void invalidProficients(Long openId);

    /**
     * @param supplierId 供应商id
     * @param openId     开标记录单id
     * @param projectId  项目id
     * @return void
     * @Description 重新招标后复制特定供应商的最新开标记录单
     */
    void updateBidOpenByReTender(long supplierId, long openId, long projectId);

}
