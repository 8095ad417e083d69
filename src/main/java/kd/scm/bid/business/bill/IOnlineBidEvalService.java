package kd.scm.bid.business.bill;

import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.bid.business.basedata.IBidService;

/**
 * 在线评标相关业务接口<br>
 * 
 */
public interface IOnlineBidEvalService extends IBidService {

    /**
     * 加载在线评标对象
     * @param bidEvaId 在线评标id
     * @return 在线评标对象
     */
    public DynamicObject getOnlineBidEval(Long bidEvaId);

    /**
     * 根据步骤名称查找对应的供应商明细
     * @param bidEvaId 在线评标id
     * @param status 在线评标状态
     * @return 供应商明细
     */
    public DynamicObjectCollection listOnlineSupplierDetailBySections(Long bidEvaId, String stepName, String status);

    /**
     * 根据步骤名称查找对应的评分明细
     * @param bidEvaId 在线评标id
     * @param status 在线评标状态
     * @return 评分明细
     */
    public DynamicObjectCollection listOnlineScoreDetailBySections(Long bidEvaId, String stepName, String status);

    /**
     * 获取所有评分明细
     * @param bidEvaId 在线评标id
     * @param status 在线评标状态
     * @return 评分明细
     */
    public DynamicObjectCollection listOnlineScoreDetails(Long bidEvaId, String status, String fType);

    /**
     * 根据步骤名称查找对应的评分明细
     * @param bidEvaId 在线评标id
     * @param status 在线评标状态
     * @return 评分明细
     */
    public DynamicObjectCollection oneOnlineScoreDetailBySections(Long bidEvaId, String stepName, String status,
        String className);

    /**
     * 保存评分明细、供应商明细
     * @param addScoreDetailList 待增加评分明细对象列表
     * @param updateScoreDetailList 待修改评分明细对象列表
     */
    public void saveSupplierScoreDetail(List<HashMap<String, Object>> addScoreDetailList,
        List<HashMap<String, Object>> updateScoreDetailList);

    /**
     * 获取分项数
     * @param bidEvaId 在线评标id
     * @param typeId 因素id
     * @return 分项数目
     */
    public int getTypeItemCount(Long bidEvaId, String typeId);

    /**
     * 更新在线评标中的得分和状态
     * @param bidEvaId 在线评标对象
     * @param supplierId
     * @param status
     */
    public void updateBidEvaluationSupplierScore(DynamicObject bidEvaId, Long supplierId, String status);

    /**
     * 更新在线评标中的得分和状态
     * @param bidProject 招标项目
     * @param onlineEvalIds
     * @param evalType
     */
    public void updateBidEvaluationSupplierScore(DynamicObject bidProject, List<Long> onlineEvalIds, String evalType);

    /**
     * 删除有关信息
     * @param bidEvaId 在线评标对象
     * @param supplierId
     * @param status
     */
    public void deleteBidEvaluationSupplierScore(DynamicObject bidEvaId, Long supplierId, String status);

    /**
     * 下一步是否未执行
     * @param bidEvaId 在线评标对象
     * @param status 在线评标状态
     * @return 真–是，否则–否
     */
    public boolean checkBidEvaluationUnStarted(DynamicObject bidEvaId, String status);

    /**
     * 使用上一个操作结果初始化初使评分明细、供应商明细<br>
     * 更新在线评标阶段
     * @param bidEvaId 招标评标对象
     */
    public void createByLastStep(DynamicObject bidEvaId);

    /**
     * 保存在线评标单
     * @param bidEval 在线评标
     */
    public void saveOnlineBidEvaluation(DynamicObject bidEval);

    /**
     * 保存供应商明细
     * @param supplierDetails 供应商明细
     */
    public void saveOnlineSupplierDetail(List<DynamicObject> supplierDetails);

    /**
     * 保存评分明细
     * @param scoreDetails 评分明细
     */
    public void saveOnlineScoreDetail(List<DynamicObject> scoreDetails);

    /**
     * 删除下一步评标
     * @param bidEval 招标评标对象
     * @return 真–是，否则–否
     */
    public boolean deleteNextStepUnStarted(DynamicObject bidEval);

    /**
     * 根据项目ID加载在线评标数据
     * @param bidProId 项目ID
     * @return 在线评标数据
     */
    public DynamicObject[] listOnlineBidEvalByProjectId(Long bidProId);

    /**
     * 使在线评标单失效
     * @param onlineEval 在线评标单
     */
    public void saveOnlineBidEvalInvalidStatus(Long onlineEval);

    /**
     * 检查在线评标下一分汇总步骤是否开始
     * @param onlineEval 在线评标对象
     * @return true 是，否则 否
     */
    public boolean checkOnlineBidEvalUnStarted(DynamicObject onlineEval);

    /**
     * 判断在线评标是否已开启到下一步骤
     * @param onlineEval
     * @return
     */
    public boolean checkOnlineBidEvalHasUnStarted(DynamicObject onlineEval);

    /**
     * 获取评审细则
     * @param configItem
     * @return
     */
    public DynamicObject getEvalItemDetail(Long configItem);

    /**
     * 删除数据后重新回写
     * @param onlineEval
     * @param bidProId
     * @param packageId
     * @param status
     */
    void createByLastStepWhenDelete(DynamicObject onlineEval, long bidProId, long packageId, String status);
}
