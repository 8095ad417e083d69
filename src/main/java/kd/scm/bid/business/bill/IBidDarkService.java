package kd.scm.bid.business.bill;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Keeps draft data in line with the bid opening record. Most methods receive the draft id (or
 * draft form id) as a String. getOpenSupplierDarkName returns its three values as array-form
 * strings under fixed keys, not as nested maps.
 */
public interface IBidDarkService {
    /**
     * @description 保存标准控制参数
     * @param dyOpenSignIn 开标记录单
     * @param barkBottomId 底稿id
     */
    void saveBidDark(DynamicObject dyOpenSignIn, String barkBottomId);

    /**
     * @description 设置最新的开标记录的数据
     * @param dyOpenSignIn 开标记录单
     * @param dyBark 底稿
     * @param barkBottomId 底稿id
     */
    void setNewOpenEntryData(DynamicObject dyOpenSignIn, DynamicObject dyBark, String barkBottomId);

    /**
     * @description 将最近的报价分录数据同步到底稿分录
     * @param dyBark 底稿
     * @param dyOpenSignIn 开标记录单
     * @param barkBottomId 底稿id
     */
    void setLastOpenEntryData(DynamicObject dyBark, DynamicObject dyOpenSignIn, String barkBottomId);

    /**
     * @description 通过开标id获取底稿信息
     * @param pkId 开标id
     * @param barkBottomId 底稿id
     * @return 底稿动态对象
     */
    DynamicObject getBidDarkByOpenId(Object pkId, String barkBottomId);

    /**
     * @description 通过开标id获取底稿供应商总记录数以及中标供应商和中标供应商总价(数组数据【方案上规定，不能用映射】)
     * @param pkId 开标id
     * @param barkBottomId 底稿id
     * @return Map<String, String> 数组类型的字符串参数,具体参数名称如下
     *  darkSupplierSize 底稿供应商总记录数
     *  darkSupplierName 中标供应商名称
     *  darkSupplierTotalPrice 中标供应商总价
     */
    Map<String, String> getOpenSupplierDarkName(Object pkId, String barkBottomId);

    /**
     * @description 更新分录信息，根据开标信息找到该供应商是否为本项目未中标供应商,不是则删除改分录信息
     * @param pkId 开标id
     * @param dyEntry 分录对象
     * @param barkBottomId 底稿表单id
     */
    void setEntryDarkSupplierName(Object pkId, DynamicObject dyEntry, String barkBottomId);

    /**
     * @description 通过开标id删除原来底稿的参数
     * @param pkId
     */
    void deleteBidDarkByOpenId(Object pkId);
}
