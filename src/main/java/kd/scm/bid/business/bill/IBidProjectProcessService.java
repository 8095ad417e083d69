package kd.scm.bid.business.bill;

import java.util.Map;

/**
 * Supplies project progress data as nested maps keyed by String.
 */
public interface IBidProjectProcessService {

    /**
     * @param serviceName
     * @return Map<String, Map<String, Object>>
     * @Description 在receipt列表查询前设置二级标题和三级标题的数据 驾驶舱标标项目进度所需数据
     */
    public Map<String, Map<String, Object>> getProjectProcessData(String serviceName);

}
