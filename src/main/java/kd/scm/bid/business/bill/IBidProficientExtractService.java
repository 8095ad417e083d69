package kd.scm.bid.business.bill;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Expert extraction. Builds query filters from an extraction condition and saves the extraction
 * record along with the filters used, so a later re-extraction can start from them. The
 * five-argument overload also records manual selection.
 */
public interface IBidProficientExtractService {

    /**
     * @param extractCondition 抽取条件单
     * @return List<QFilter>
     * @Description 根据条件生成过滤条件
     */
    List<QFilter> listQFilterByExtractCondition(DynamicObject extractCondition);

    /**
     * @param proficientRecords 需要添加进专家抽取记录中的数据
     * @param filterMap         原有的过滤条件
     * @param extractCondition  抽取条件ID
     * @return void
     * @Description 保存专家抽取记录 并记录过滤条件 便于下次复抽时默认带出
     */
    void saveExtractRecord(DynamicObjectCollection proficientRecords, Map<String, DynamicObject[]> filterMap, Object extractCondition);

    /**
     * @param proficientRecords      需要添加进专家抽取记录中的数据
     * @param filterMap              原有的过滤条件
     * @param extractCondition       抽取条件ID
     * @param isManualSelect         是否手工抽取
     * @param manualExtractCondition 手工选中的数据
     * @return void
     * @Description 保存专家抽取记录 并记录过滤条件 便于下次复抽时默认带出
     */
    void saveExtractRecord(DynamicObjectCollection proficientRecords, Map<String, DynamicObject[]> filterMap, Object extractCondition, Boolean isManualSelect, DynamicObjectCollection manualExtractCondition);
}
