package kd.scm.bid.business.bill;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.bid.business.basedata.IBidService;
import kd.scm.bid.business.helper.BidStepInteractiveServiceHelper;

/**
 * Bid documents per project, section and supplier. getBidDocumentById has a form-name overload and
 * a default-form overload. checkDocumentAudited returns a boxed Boolean and checkReviseDocument
 * returns a String, so callers must not assume a primitive boolean.
 */
public interface IBidDocumentService
        extends IBidService, BidStepInteractiveServiceHelper {

    /**
     * 获取投标文件单据类型
     *
     * @param projectId
     *            项目Id
     * @param sectionId
     *            标段Id
     * @param supplierId
     *            供应商Id
     * @param bidDocument
     *            表单名
     * @return
     */
    Map<String, String> getTypeMapById(Long projectId, Long sectionId, String supplierId, String bidDocument);

    /**
     * description 根据单据Id、表单名获取单据数据
     *
     * @param pkpid
     *            单据Id
     * @param biddocument
     *            表单名
     * @return
     */
    DynamicObject getBidDocumentById(Long pkpid, String biddocument);

    /**
     * 单一转换，用于拆单、合单
     *
     * @param biddocument
     *            表单名
     * @return
     */
    DynamicObject transformProjectAndSave(String biddocument);

    /**
     * 循环转换为实体对象（传入转换参数）
     *
     * @param biddocument
     *            表单名
     * @param paramMap
     *            转换参数
     * @return
     */
    DynamicObject transformProjectAndSave(String biddocument, Map<String, Object> paramMap);

    /**
     * 判断投标文件是否发起复标，未点复标则不能继续复标，已点复标则可继续复标
     *
     * @param documentId
     *            投标文件Id
     * @return
     */
    Boolean checkDocumentAudited(Long documentId);

    /**
     * 根据项目Id获取已被选中的投标文件单据数据
     *
     * @param pkpid
     *            项目Id
     * @param biddocument
     *            表单Id
     * @return
     */
    DynamicObject getBidDocumentByProjectId(Long pkpid, String biddocument);

    /**
     * 根据投标文件单据Id获取投标文件单据数据
     *
     * @param pkpid
     * @return
     */
    DynamicObject getBidDocumentById(Long pkpid);

    /**
     * 判断投标文件供应商是否发起复标 发起复标：true，未发起：false
     *
     * @param pkId
     * @return
     */
    String checkReviseDocument(Long pkId);
}
