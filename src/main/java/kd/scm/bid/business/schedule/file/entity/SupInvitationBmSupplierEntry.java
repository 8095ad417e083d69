/*
 * Holds the project, supplier and detail ids of one registered supplier row of a supplier
 * invitation; values come only from the constructor.
 */
package kd.scm.bid.business.schedule.file.entity;

/**
 * 附件升级 供方入围：报名供应商明细行
 */
public class SupInvitationBmSupplierEntry {

    private Long fbidprojectid;

    private Long fsupplierid;

    private Long fdetailid;

    /**
     * The argument order is project, supplier, detail; all three are Long, so a mix-up still
     * compiles.
     */
    public SupInvitationBmSupplierEntry(Long fbidprojectid, Long fsupplierid, Long fdetailid) {
        this.fbidprojectid = fbidprojectid;
        this.fsupplierid = fsupplierid;
        this.fdetailid = fdetailid;
    }

    public Long getFbidprojectid() {
        return fbidprojectid;
    }

    public Long getFsupplierid() {
        return fsupplierid;
    }

    public Long getFdetailid() {
        return fdetailid;
    }
}
