package kd.scm.bid.business.bill;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.scm.bid.business.basedata.IBidService;
import kd.scm.bid.business.helper.BidStepInteractiveServiceHelper;
import kd.scm.bid.common.enums.BidStepEnum;

/**
 * Bid project bills. Covers lookup and listing by form id, building section, purchase-detail and
 * project entity types, and creating or removing the bills of later steps.
 * IBidStepInteractiveService instantiates the implementation directly to call saveCurrentBidStep.
 * That method is varargs, so it accepts either the array returned by
 * BidStepInteractiveHelper.getNextStep or a single BidStepEnum. generatorNextStepBill and
 * removeExistDisbeginNextStepBill cover the same set of downstream bills, and the doc adds
 * committee decisions to the removal list.
 */
public interface IBidProjectService extends IBidService, BidStepInteractiveServiceHelper {

    /**
     * 根据项目Id获取项目单动态对象
     *
     * @param projectId 项目Id
     * @param formId 表单Id
     * @return
     */
    DynamicObject getBidProjectById(Long projectId, String formId);

    /**
     * 获取项目列表
     * @param formId 项目表单Id
     * @return
     */
    DynamicObjectCollection listBidProjects(String formId);

    /**
     * 根据项目Id数组获取项目列表
     * @param projectIds 项目Id数组
     * @param formId 项目表单Id
     * @return
     */
    DynamicObjectCollection listBidProjectByIds(Long[] projectIds, String formId);

    /**
     * 创建标段并返回对象
     * @return
     */
    DynamicObject createSectionObject();

    /**
     * 创建采购明细并返回对象
     * @return
     */
    DynamicObject createPurDetailObject();

    /**
     * 通过投标文件Id获取采购明细
     * @param projectId
     * @return
     */
    DynamicObject getPurDetailEntry(Object projectId);

    /**
     * 创建标段实体属性类型
     * @return
     */
    EntityType createSectionType();

    /**
     * 创建采购明细实体属性类型
     * @return
     */
    EntityType createPurDetailType();

    /**
     * 创建项目单属性类型(不包含子属性)
     * @return
     */
    EntityType createProjectType();


    /**
     * 创建采购立项单
     *
     * @param formId 项目详情页标识
     */
    void savePurProjectSet(String formId);

    /**
     * 修改项目是否有效状态
     *
     * @param formId 项目详情页标识
     */
    void saveProjectInvalidStatus(String formId);

    /**
     * 根据项目Id进行相关单据的创建， 包括创建文件分发、开标记录单、评标单、事宜单、底稿、中标通知单、合同登记单、合同变更单；
     * 复标逻辑特殊，评标单、事宜单、底稿、中标通知单、合同登记单、合同变更单需根据来源单据状态进行转移数据
     *
     * @param projectId 项目Id
     */
    void generatorNextStepBill(Object projectId);

    /**
     * 根据项目Id判断是否存在下一流程单据
     *
     * @param pkid 项目Id
     * @return
     */
    boolean checkExistNextStepBill(Object pkid);

    /**
     * 根据项目生成供表单基础资料F7点击时过滤的范围
     *
     * @param projectId
     * @param entityKey
     * @return Set<String>
     */
    Set<String> generatorPermissionFilter(Object projectId, String entityKey);

    /**
     * 通过项目Id获取项目委员会组员列表
     *
     * @param projectId 项目Id
     * @return
     */
    DynamicObjectCollection listMemberEntryByProjectId(Long projectId);

    /**
     * 通过项目Id获取项目委员会领导列表
     *
     * @param projectId 项目Id
     * @return
     */
    DynamicObjectCollection listLeaderEntryByProjectId(Long projectId);

    /**
     * 根据项目ID获取已开始流程信息(招标、评标、定标、返标)
     *
     * @param projectId 项目ID
     * @return
     */
    List<Boolean> listProcesses(Long projectId);

    /**
     * 根据项目Id获取项目单对象(获取所有标段、采购明细相关单据)
     *
     * @param projectId 项目Id
     * @return
     */
    DynamicObject getBidProjectAllById(Long projectId);

    /**
     * 根据项目Id删除存在的数据 包括创建文件分发、开标记录单、评标单、事宜单、底稿、委员会决策、中标通知单、合同登记单、合同变更单
     * @param pkid 项目Id
     */
    void removeExistDisbeginNextStepBill(Object pkid);

    /**
     * 根据项目Id、BidStepEnum保存项目阶段种类
     *
     * @param pkid        项目Id
     * @param bidStepEnum 阶段种类枚举
     */
    void saveCurrentBidStep(Object pkid, BidStepEnum... bidStepEnum);

    /**
     * 复制附件信息
     *
     * @param ownerId 需要复制的附件所属对象
     * @param tobeOwnerId 复制到的附件所属对象
     */
    void copyAttachment(Object ownerId, Object tobeOwnerId);

    /**
     * 校验项目单名称唯一性
     *
     * @param name 项目单名称
     * @param pkid 项目单主键数
     * @param objectKey 项目单表单实体标识
     * @return boolean
     */
    boolean checkUniqueName(String name, Long pkid, String objectKey);

    /**
     * 获取采购明细分录动态对象集合
     * @param project 项目实体基础属性对象
     * @param entryName 采购明细ID
     * @return
     */
    DynamicObjectCollection getMaDetailCollectionByProjectAndSec(DynamicObject project, String entryName);
}
