/*
 * Bid-return types; each constant carries a string value equal to its own name, which getValue
 * returns.
 */
package kd.scm.bid.common.enums;

/**
 * 回标方式
 */
public enum BidBackTypeEnum {

    TECHANDBUSS("TECHANDBUSS"),   // 技术+商务
    TECHNICAL("TECHNICAL"),       // 技术
    BUSSINESS("BUSSINESS");       // 商务

    private String value;

    BidBackTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
