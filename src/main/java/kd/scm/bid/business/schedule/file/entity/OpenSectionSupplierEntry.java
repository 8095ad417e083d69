/*
 * Holds the ids of one section supplier row of a bid-open bill, namely the fid, project, entry,
 * detail and supplier ids; values are set only by the constructor.
 */
package kd.scm.bid.business.schedule.file.entity;

/**
 * 附件升级 开标：标段供应商明细行
 */
public class OpenSectionSupplierEntry {

    private Long fid;

    private Long fbidprojectid;

    private Long fentryid;

    private Long fdetailid;

    private Long fsupplierid;

    /**
     * Takes five Long ids in the order fid, fbidprojectid, fentryid, fdetailid, fsupplierid, and
     * swapping two of them still compiles.
     */
    public OpenSectionSupplierEntry(Long fid, Long fbidprojectid, Long fentryid, Long fdetailid, Long fsupplierid) {
        this.fid = fid;
        this.fbidprojectid = fbidprojectid;
        this.fentryid = fentryid;
        this.fdetailid = fdetailid;
        this.fsupplierid = fsupplierid;
    }

    public Long getFbidprojectid() {
        return fbidprojectid;
    }

    public Long getFentryid() {
        return fentryid;
    }

    public Long getFdetailid() {
        return fdetailid;
    }

    public Long getFsupplierid() {
        return fsupplierid;
    }
}
