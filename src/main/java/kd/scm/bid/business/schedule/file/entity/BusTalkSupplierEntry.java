/*
 * Holds the detail id and supplier id of one negotiation supplier row for the attachment upgrade;
 * both are fixed at construction and only read through getters.
 */
package kd.scm.bid.business.schedule.file.entity;

/**
 * 附件升级 商务谈判：供应商明细行
 */
public class BusTalkSupplierEntry {

    private Long fdetailid;

    private Long fsupplierid;

    public BusTalkSupplierEntry(Long fdetailid, Long fsupplierid) {
        this.fdetailid = fdetailid;
        this.fsupplierid = fsupplierid;
    }

    public Long getFdetailid() {
        return fdetailid;
    }

    public Long getFsupplierid() {
        return fsupplierid;
    }
}
