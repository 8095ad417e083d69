/*
 * Builds a platform MessageInfo from a parameter map and hands it to the message center, addressed
 * either to a supplier's collaboration user or to a list of project members. Both public methods
 * return without sending when the channel string is blank. They then share buildMessage for title,
 * content, entity, business id, link, operation, scene, channel and sender, and differ only in
 * receivers, app id and supplier id.
 */
package kd.scm.bid.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * 消息中心发送工具类
 * 参数 msgParam：id（业务单据id）、pkId、formId、msgentity（业务实体）、tplScene（消息场景）、operation、appId、
 * title、content（为空时取消息场景的模板）、urlParams（链接中带的参数名）；发供应商时另有 supplierId、supplierBizUser。
 * 没有配置渠道（notifyType 为空）时不发送。
 */
public class MessageCenterHelper {

    /**
     * 给供应商发消息，接收人为供应商的项目协作用户（supplierBizUser）
     */
    public static void sendMessages(Map<String, Object> msgParam, boolean flag, String appId, String notifyTypes) {
        if (StringUtils.isBlank(notifyTypes)) {
            return;
        }
        List<Long> receivers = new ArrayList<>();
        Object bizUser = msgParam.get("supplierBizUser");
        if (bizUser != null) {
            // The collaboration user id is parsed from its text, so it must be numeric; when it is
            // absent the receiver list stays empty and the message is still sent.
            receivers.add(Long.valueOf(bizUser.toString()));
        }
        MessageInfo info = buildMessage(msgParam, receivers, notifyTypes);
        info.setAppId(appId);
        info.setSupplierId(msgParam.get("supplierId"));
        MessageCenterServiceHelper.sendMessage(info);
    }

    /**
     * 给项目成员发消息
     */
    public static void sendMessagesToOpetator(Map<String, Object> msgParam, boolean flag, List<Long> receiveUserIds,
            String notifyType) {
        // Unlike sendMessages, an empty receiver list stops the send here.
        if (StringUtils.isBlank(notifyType) || receiveUserIds == null || receiveUserIds.isEmpty()) {
            return;
        }
        MessageInfo info = buildMessage(msgParam, new ArrayList<>(receiveUserIds), notifyType);
        // The app id comes from msgParam here, while sendMessages takes it as an argument.
        info.setAppId((String) msgParam.get("appId"));
        MessageCenterServiceHelper.sendMessage(info);
    }

    private static MessageInfo buildMessage(Map<String, Object> msgParam, List<Long> receivers, String notifyType) {
        String tplScene = (String) msgParam.get("tplScene");
        String msgEntity = (String) msgParam.get("msgentity");
        String title = (String) msgParam.get("title");
        String content = (String) msgParam.get("content");
        // The template is loaded only when title or content is blank, and only the blank one is
        // replaced: a given title with blank content keeps the title and takes msgtemplate. With
        // no template, both stay as passed, possibly null.
        if (StringUtils.isBlank(title) || StringUtils.isBlank(content)) {
            DynamicObject template = getTemplate(tplScene, msgEntity);
            if (template != null) {
                title = StringUtils.isBlank(title) ? template.getString("msgscenename") : title;
                content = StringUtils.isBlank(content) ? template.getString("msgtemplate") : content;
            }
        }
        MessageInfo info = new MessageInfo();
        info.setTitle(title);
        info.setContent(content);
        info.setUserIds(receivers);
        info.setEntityNumber(msgEntity);
        info.setBizDataId(msgParam.get("id"));
        info.setUrl(getUrl(msgParam));
        info.setOperation((String) msgParam.get("operation"));
        info.setTplScene(tplScene);
        info.setNotifyType(notifyType);
        // The sender is the user of the current request.
        info.setSenderId(RequestContext.get().getCurrUserId());
        return info;
    }

    /**
     * 消息场景的模板，优先消息中心渠道（mcenter）的
     */
    private static DynamicObject getTemplate(String tplScene, String msgEntity) {
        DynamicObjectCollection templates = QueryServiceHelper.query("msg_template", "msgchannel,msgscenename,msgtemplate",
                new QFilter[]{new QFilter("msgscene", "=", tplScene), new QFilter("msgentity", "=", msgEntity)});
        for (DynamicObject template : templates) {
            if ("mcenter".equals(template.getString("msgchannel"))) {
                return template;
            }
        }
        // When no row has the mcenter channel, the first row is used; no rows gives null.
        return templates.isEmpty() ? null : templates.get(0);
    }

    /**
     * 链接参数：urlParams 中各参数名及其在 msgParam 中的值，如 formId=bid_bidopen&pkId=1
     */
    private static String getUrl(Map<String, Object> msgParam) {
        Object urlParams = msgParam.get("urlParams");
        // A missing or non-List urlParams gives a null link; an empty list gives an empty string.
        if (!(urlParams instanceof List)) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        for (Object name : (List<?>) urlParams) {
            // A name with no entry in msgParam yields name=null, e.g. urlParams [billno] without a
            // billno key gives billno=null.
            parts.add(name + "=" + msgParam.get(String.valueOf(name)));
        }
        return String.join("&", parts);
    }
}
