/*
 * A single purchase-model constant whose value string equals its name.
 */
package kd.scm.bid.common.enums;

/**
 * 采购模式
 */
public enum PurchaseModel {

    ProjectProcurement("ProjectProcurement");   // 项目采购

    private String val;

    PurchaseModel(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
