/*
 * Holds one shortlisted supplier row of a supplier invitation: the project, supplier,
 * announcement, invitation and detail ids plus the fisregister flag, all fixed by the constructor
 * and read through getters.
 */
package kd.scm.bid.business.schedule.file.entity;

/**
 * 附件升级 供方入围：入围供应商明细行
 */
public class SupInvitationRwSupplierEntry {

    private Long fbidprojectid;

    private Long fsupplierid;

    /**
     * This is the only primitive field, so it cannot be null, while every Long id may be.
     */
    private boolean fisregister;

    private Long fannouncementid;

    private Long finvitation;

    private Long fdetailid;

    /**
     * Takes six arguments, five of them Long, with the boolean third.
     */
    public SupInvitationRwSupplierEntry(Long fbidprojectid, Long fsupplierid, boolean fisregister, Long fannouncementid, Long finvitation, Long fdetailid) {
        this.fbidprojectid = fbidprojectid;
        this.fsupplierid = fsupplierid;
        this.fisregister = fisregister;
        this.fannouncementid = fannouncementid;
        this.finvitation = finvitation;
        this.fdetailid = fdetailid;
    }

    public Long getFbidprojectid() {
        return fbidprojectid;
    }

    public Long getFsupplierid() {
        return fsupplierid;
    }

    public boolean getFisregister() {
        return fisregister;
    }

    public Long getFannouncementid() {
        return fannouncementid;
    }

    public Long getFinvitation() {
        return finvitation;
    }

    public Long getFdetailid() {
        return fdetailid;
    }
}
