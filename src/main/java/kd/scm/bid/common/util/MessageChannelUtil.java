/*
 * Collects the distinct channels set on the msg_template rows for one message scene and business
 * entity into a comma-separated string.
 */
package kd.scm.bid.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 消息渠道工具类
 */
public class MessageChannelUtil {

    /**
     * 取消息场景配置的发送渠道：该场景、该业务实体的消息模板（msg_template）的渠道，逗号分隔；未配置模板时为空串
     *
     * @param tplScene  消息场景编码
     * @param msgEntity 业务实体标识
     */
    public static String getNotifyType(String tplScene, String msgEntity) {
        // LinkedHashSet drops repeats but keeps first-seen order: rows sms, mcenter, sms give
        // sms,mcenter. A blank result makes both MessageCenterHelper send methods return without
        // sending.
        Set<String> channels = new LinkedHashSet<>();
        for (DynamicObject template : QueryServiceHelper.query("msg_template", "msgchannel", new QFilter[]{
                new QFilter("msgscene", "=", tplScene), new QFilter("msgentity", "=", msgEntity)})) {
            String channel = template.getString("msgchannel");
            if (StringUtils.isNotBlank(channel)) {
                channels.add(channel);
            }
        }
        return String.join(",", channels);
    }
}
