// Stand-in for the Kingdee Cosmic platform: the message centre; a message sent is kept as a "msg_message" object in the store.
package kd.bos.servicehelper.workflow;

import java.util.Date;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    /**
     * Keeps the message as "msg_message": title, content, receivers (user ids, comma-separated), supplier (messages to a supplier), entity, pkid,
     * url, operation, tplscene, notifytype, appid, sender, sendtime. Returns its id.
     */
    public static Long sendMessage(MessageInfo info) {
        DynamicObject msg = new DynamicObject(EntityMetadataCache.getDataEntityType("msg_message"));
        msg.set("title", info.getTitle());
        msg.set("content", info.getContent());
        msg.set("receivers", info.getUserIds().stream().map(String::valueOf).collect(Collectors.joining(",")));
        if (info.getSupplierId() != null) {
            msg.set("supplier", info.getSupplierId());
        }
        msg.set("entity", info.getEntityNumber());
        msg.set("pkid", info.getBizDataId());
        msg.set("url", info.getUrl());
        msg.set("operation", info.getOperation());
        msg.set("tplscene", info.getTplScene());
        msg.set("notifytype", info.getNotifyType());
        msg.set("appid", info.getAppId());
        msg.set("sender", info.getSenderId());
        msg.set("sendtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{msg});
        return (Long) msg.getPkValue();
    }
}
