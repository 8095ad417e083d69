/*
 * Bid-open types whose values equal their constant names; BidDarkUtil treats a MULTI dark type as
 * matching any open type.
 */
package kd.scm.bid.common.enums;

/**
 * 开标类型
 */
public enum BidOpenTypeEnum {

    TECHNICAL("TECHNICAL"),   // 技术标
    BUSSINESS("BUSSINESS"),   // 商务标
    MULTI("MULTI");           // 技术+商务

    private String value;

    BidOpenTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
