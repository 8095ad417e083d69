package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * File records per project, supplier and file type. The bill identifier is passed in instead of
 * being fixed, so one implementation can serve more than one form.
 */
public interface IBidBustalkSupplierFileService {

    /**
     * 通过项目Id、供应商Id和文件类型获取文件记录动态
     *
     * @param projectId    项目Id
     * @param supplierId    供应商Id
     * @param fileType  文件类型 BD_Attachment/BD_Attachment1
     * @param bidBustalkSupplierFile 单据标识
     * @return
     */
    DynamicObject getOneFileRecordByIds(Long projectId, Long supplierId, String fileType, String bidBustalkSupplierFile);

    /**
     * 通过文件Id获取附件动态对象
     *
     * @param fileId
     * @return
     */
    DynamicObject getAttachmentFileObject(Object fileId);
}
