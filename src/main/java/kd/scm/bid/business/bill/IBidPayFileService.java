/*
 * Declares one lookup that returns a single file record for a pay-list id and file type.
 */
package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;

public interface IBidPayFileService {

    /**
     * 通过保证金清单ID和文件类型获取文件记录
     *
     * @return
     */
    DynamicObject getOneFileRecordByPaylistid(Long payListId, String fileType);
}
