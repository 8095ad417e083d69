/*
 * Statuses of a clarification bill, each holding a value string identical to its constant name and
 * read back through getValue.
 */
package kd.scm.bid.common.enums;

/**
 * 质疑澄清单状态
 */
public enum ClarifyStatusEnum {

    UNCLARIFIED("UNCLARIFIED"),   // 未澄清
    NOCLARIFIED("NOCLARIFIED"),   // 逾期未澄清
    CLARIFIED("CLARIFIED"),       // 已澄清
    INVALID("INVALID");           // 作废

    private String value;

    ClarifyStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
