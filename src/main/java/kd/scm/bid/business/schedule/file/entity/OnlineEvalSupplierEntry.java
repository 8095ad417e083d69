/*
 * Holds the opening-section id, detail id and supplier id of one online-evaluation supplier row;
 * all three are set by the constructor, may be null as boxed Long values, and have no setters.
 */
package kd.scm.bid.business.schedule.file.entity;

/**
 * 附件升级 在线评标：供应商明细行
 */
public class OnlineEvalSupplierEntry {

    private Long fopensectionid;

    private Long fdetailid;

    private Long fsupplierid;

    public OnlineEvalSupplierEntry(Long fopensectionid, Long fdetailid, Long fsupplierid) {
        this.fopensectionid = fopensectionid;
        this.fdetailid = fdetailid;
        this.fsupplierid = fsupplierid;
    }

    public Long getFopensectionid() {
        return fopensectionid;
    }

    public Long getFdetailid() {
        return fdetailid;
    }

    public Long getFsupplierid() {
        return fsupplierid;
    }
}
