/*
 * Holds the source section id, supplier id and detail id of one supplier row for the back-bid
 * attachment upgrade; values are set only by the constructor and read through getters.
 */
package kd.scm.bid.business.schedule.file.entity;

/**
 * 附件升级 回标：供应商明细行
 */
public class BackSupplierEntry {

    private Long fsrcsectionid;

    private Long fsupplierid;

    private Long fdetailid;

    public BackSupplierEntry(Long fsrcsectionid, Long fsupplierid, Long fdetailid) {
        this.fsrcsectionid = fsrcsectionid;
        this.fsupplierid = fsupplierid;
        this.fdetailid = fdetailid;
    }

    public Long getFsrcsectionid() {
        return fsrcsectionid;
    }

    public Long getFsupplierid() {
        return fsupplierid;
    }

    public Long getFdetailid() {
        return fdetailid;
    }
}
