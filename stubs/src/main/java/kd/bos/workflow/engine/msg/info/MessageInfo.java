// Stand-in for the Kingdee Cosmic platform: a message for the message centre.
package kd.bos.workflow.engine.msg.info;

import java.util.ArrayList;
import java.util.List;

public class MessageInfo {

    private String title;
    private String content;
    private List<Long> userIds = new ArrayList<>();
    private Object supplierId;
    private String entityNumber;
    private Object bizDataId;
    private String url;
    private String operation;
    private String tplScene;
    private String notifyType;
    private String appId;
    private long senderId;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /** The users who receive the message. */
    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    /** The supplier a message to a supplier is for. */
    public Object getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(Object supplierId) {
        this.supplierId = supplierId;
    }

    /** The form id of the bill the message is about. */
    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /** The pk of that bill. */
    public Object getBizDataId() {
        return bizDataId;
    }

    public void setBizDataId(Object bizDataId) {
        this.bizDataId = bizDataId;
    }

    /** The link parameters, e.g. "formId=bid_bidopen&pkId=1". */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getTplScene() {
        return tplScene;
    }

    public void setTplScene(String tplScene) {
        this.tplScene = tplScene;
    }

    /** The channels, comma-separated (e.g. "mcenter,dingding"). */
    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public long getSenderId() {
        return senderId;
    }

    public void setSenderId(long senderId) {
        this.senderId = senderId;
    }
}
