/*
 * Two evaluation-method constants, each holding its own name as the code string returned by
 * getCode.
 */
package kd.scm.bid.common.enums;

/**
 * 评标方式（是否量化）
 */
public enum BidEvalMethodEnum {

    DL("DL"),   // 定量
    DX("DX");   // 定性

    private String code;

    BidEvalMethodEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
