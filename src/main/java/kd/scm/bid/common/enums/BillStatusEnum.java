package kd.scm.bid.common.enums;

/**
 * 单据状态
 */
public enum BillStatusEnum {

    SAVE("A"),          // 暂存
    SUBMIT("B"),        // 已提交
    AUDITED("C"),       // 已审核
    DISBEGIN("D"),      // 未开始
    ENDED("E"),         // 已结束（问疑结束）
    COMPLETE("F"),      // 已完成
    OPEN("O"),          // 已开标
    QUESTIONING("Q"),   // 质疑中
    ADJUSTING("T"),     // 调整中
    INVALID("X"),       // 作废
    INVALIDXX("XX"),    // 非有效
    UNRELEASED("N"),    // 未发布（公告）
    RELEASED("L");      // 已发布（公告）

    private String val;

    BillStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
