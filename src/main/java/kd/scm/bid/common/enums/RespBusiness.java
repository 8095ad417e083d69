package kd.scm.bid.common.enums;

/**
 * 立项成员职责（respbusiness 编码）
 */
public enum RespBusiness {

    BidPay("01"),          // 收费
    TechnicalDoc("03"),    // 技术标书
    CommercialDoc("04"),   // 商务标书
    BidOpen("06"),         // 开标
    BidEvaluation("07"),   // 评标
    RespCreateDoc("09"),   // 总协制单
    TechnicalOpen("11"),   // 技术开标
    BusinessOpen("12"),    // 商务开标
    TechnicalEval("13"),   // 技术评标
    BusinessEval("14");    // 商务评标

    private String val;

    RespBusiness(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
