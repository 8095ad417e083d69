/*
 * Bid-opening order options for a bid project, each holding a value string identical to its
 * constant name and read back through getValue.
 */
package kd.scm.bid.common.enums;

/**
 * 开标方式（招标立项 bidopentype）
 */
public enum BidOpenSelectTypeEnum {

    UNIONOPEN("UNIONOPEN"),           // 统一开标
    TECHBUSINESS("TECHBUSINESS"),     // 先技术后商务
    BUSSINESSTECH("BUSSINESSTECH");   // 先商务后技术

    private String value;

    BidOpenSelectTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
