/*
 * Holds one eliminated-supplier row, namely the bid-open id, a name, the supplier id and the
 * detail id; all are set by the constructor and read through getters.
 */
package kd.scm.bid.business.schedule.file.entity;

/**
 * 附件升级 供应商淘汰：淘汰供应商明细行
 */
public class SupplierinvalidEntry {

    private Long fbidopenid;

    /**
     * The only String field; every other value is a Long id.
     */
    private String fname;

    private Long fsupplierid;

    private Long fdetailid;

    public SupplierinvalidEntry(Long fbidopenid, String fname, Long fsupplierid, Long fdetailid) {
        this.fbidopenid = fbidopenid;
        this.fname = fname;
        this.fsupplierid = fsupplierid;
        this.fdetailid = fdetailid;
    }

    public Long getFbidopenid() {
        return fbidopenid;
    }

    public String getFname() {
        return fname;
    }

    public Long getFsupplierid() {
        return fsupplierid;
    }

    public Long getFdetailid() {
        return fdetailid;
    }
}
