/*
 * Tender and section statuses for a supplier's own bids; each value equals its constant name, and
 * toString is overridden to return that value.
 */
package kd.scm.bid.common.enums;

/**
 * 我的投标：投标状态 / 标段状态
 */
public enum MyTenderStatus {

    PRETENDERED("PRETENDERED"),   // 待投标
    TENDERED("TENDERED"),         // 已投标
    UNTENDERED("UNTENDERED"),     // 未投标
    UNINVITED("UNINVITED"),       // 未邀请
    REJECTION("REJECTION");       // 已拒绝

    private String value;

    MyTenderStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    // 常量直接用作字段值和过滤值
    @Override
    public String toString() {
        // Because the value equals the constant name, toString, name() and getValue() all give the
        // same text, e.g. TENDERED.
        return value;
    }
}
