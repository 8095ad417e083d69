package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Reply records for question answering. Covers the per-reply validity flag, download counts of
 * reply attachments kept per entry key, and lookup of a single reply file.
 */
public interface IBidAnswerQuestionRecoService {

    /**
     * 更新有效回复标记
     *
     * @param recoId 回复id
     */
    void saveRecoInvalidStatus(Object recoId);

    /**
     * 通过项目Id，供应商Id获取收到的答疑信息
     *
     * @param projectId 项目id
     * @return
     */
    DynamicObjectCollection getRecordByProjectId(Long projectId);

    /**
     * @description 通过答疑函Id供应商Id或附件记录下载次数
     * @param projectId 项目id
     * @param recoId  回复id
     * @param entryKey 附件分录名称
     * @param downloadCount 下载次数
     * @return void
     */
    void updateFileNumber(Long projectId, Long recoId, String entryKey, int downloadCount);

    /**
     * @description  通过答疑函Id跟供应商Id获取答疑回复附件信息
     * @param recoId 回复id
     * @param fileId 文件id
     * @param entryKey 分录key
     * @return 文件动态对象
     */
    DynamicObject getFileByAnswerId(Long recoId, String fileId, String entryKey);


    /**
     * @description 检查所有的提问是否是包含有[已发送]的数据
     * @param questionIds 提问id
     * @return boolean true 包含[已发送]的提问
     */
    boolean checkIsContainSendQuestion(Object[] questionIds);

}
