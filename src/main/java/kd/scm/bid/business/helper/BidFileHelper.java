/*
 * Copies attachments between bills. copyFileFromAToB reads the attachment maps from one bill's
 * attachment panel and uploads them to another bill's panel. copyToEntryAttachment turns such maps
 * into new bd_attachment records, saves them in one batch and returns them for use in attachment
 * fields.
 */
package kd.scm.bid.business.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 附件工具类
 */
public class BidFileHelper {

    /**
     * 把单据 A 附件面板上的附件复制到单据 B 的附件面板
     *
     * @param srcFormId      源单据实体标识
     * @param srcPk          源单据id
     * @param srcAttachPanel 源附件面板标识
     * @param dstFormId      目标单据实体标识
     * @param dstPk          目标单据id
     * @param dstAttachPanel 目标附件面板标识
     */
    public static void copyFileFromAToB(String srcFormId, Object srcPk, String srcAttachPanel, String dstFormId,
            Object dstPk, String dstAttachPanel) {
        // Each map describes one attachment, and the list is passed to upload unchanged.
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(srcFormId, srcPk, srcAttachPanel);
        // Upload is skipped when the source panel has no attachments.
        if (!attachments.isEmpty()) {
            AttachmentServiceHelper.upload(dstFormId, dstPk, dstAttachPanel, attachments);
        }
    }

    /**
     * 把附件面板上的附件复制为附件字段用的附件（bd_attachment），保存后返回
     *
     * @param attachments AttachmentServiceHelper.getAttachments 的结果
     */
    public static List<DynamicObject> copyToEntryAttachment(List<Map<String, Object>> attachments) {
        List<DynamicObject> newAttachments = new ArrayList<>();
        // Null or empty input returns an empty list and saves nothing.
        if (attachments == null || attachments.isEmpty()) {
            return newAttachments;
        }
        for (Map<String, Object> attachment : attachments) {
            // Each copy gets a freshly generated id, which is reused below as its number and uid
            // so the three stay equal.
            Long id = ID.genLongId();
            Object createDate = attachment.get("createdate");
            Object creator = attachment.get("creator");
            DynamicObject newAttachment = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_attachment"));
            newAttachment.set("id", id);
            // name, size, url and type are taken from the map as they are, so the copy points at
            // the same url as the source attachment.
            newAttachment.set("name", attachment.get("name"));
            newAttachment.set("size", attachment.get("size"));
            newAttachment.set("url", attachment.get("url"));
            newAttachment.set("type", attachment.get("type"));
            newAttachment.set("number", id.toString());
            newAttachment.set("uid", id.toString());
            newAttachment.set("status", "B");
            // Keeps the source createdate when present and otherwise uses the current time;
            // modifytime is the copy time in every case.
            newAttachment.set("createtime", createDate != null ? createDate : new Date());
            newAttachment.set("modifytime", new Date());
            // Keeps the source creator when present and otherwise uses the current user id.
            newAttachment.set("creator", creator != null ? creator : RequestContext.get().getCurrUserId());
            newAttachments.add(newAttachment);
        }
        // All records are saved in one call, and the same objects are returned.
        SaveServiceHelper.save(newAttachments.toArray(new DynamicObject[0]));
        return newAttachments;
    }
}
