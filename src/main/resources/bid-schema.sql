-- Schema of the in-memory H2 database behind kd.bos.db.DB (the stand-in for the Kingdee Cosmic platform).
-- Only the tables and columns that the raw SQL of kd.scm.bid.business names. Plain H2 SQL, default mode.
-- Key columns are the primary keys; every other column is nullable.
-- Not here: the table pair <T> / <T>_l of BidBackBidUpdateHelper.updateName(T), whose name is a method argument.

-- ===== bid_project and its split/lang tables =====
CREATE TABLE t_bid_project_b (
  fid              BIGINT NOT NULL PRIMARY KEY,
  ftechbackbidtime TIMESTAMP,
  fbusbackbidtime  TIMESTAMP,
  fbidopentime     TIMESTAMP,
  ftechopenbidtime TIMESTAMP,
  fbusopenbidtime  TIMESTAMP
);
CREATE TABLE t_bid_project_l (
  fid       BIGINT,
  flocaleid VARCHAR(10),
  fname     VARCHAR(255)
);
-- ===== bid_bidopen =====
CREATE TABLE t_bid_bidopen (
  fid           BIGINT NOT NULL PRIMARY KEY,
  fbidprojectid BIGINT,
  fopentime     TIMESTAMP,
  fbusiopentime TIMESTAMP,
  ftechopentime TIMESTAMP
);
CREATE TABLE t_bid_bidopen_bidsection (
  fentryid BIGINT NOT NULL PRIMARY KEY,
  fid      BIGINT
);
CREATE TABLE t_bid_bidopen_bidsection_l (
  fentryid BIGINT,
  fname    VARCHAR(255)
);
CREATE TABLE t_bid_bidopen_supplier (
  fdetailid     BIGINT NOT NULL PRIMARY KEY,
  fentryid      BIGINT,
  fsupplierid   BIGINT,
  funtenderfile BIGINT
);
CREATE TABLE t_bid_bidopen_file (
  fid         BIGINT NOT NULL PRIMARY KEY,
  ftype       VARCHAR(50),
  fentryid    BIGINT,
  fsupplierid BIGINT
);
CREATE TABLE t_bid_open_comattach      (fpkid BIGINT NOT NULL PRIMARY KEY, fdetailid BIGINT, fbasedataid BIGINT);
CREATE TABLE t_bid_open_techattach     (fpkid BIGINT NOT NULL PRIMARY KEY, fdetailid BIGINT, fbasedataid BIGINT);
CREATE TABLE t_bid_open_tenattach      (fpkid BIGINT NOT NULL PRIMARY KEY, fdetailid BIGINT, fbasedataid BIGINT);
CREATE TABLE t_bid_open_otherattach    (fpkid BIGINT NOT NULL PRIMARY KEY, fdetailid BIGINT, fbasedataid BIGINT);
CREATE TABLE t_bid_open_untenderattach (fpkid BIGINT NOT NULL PRIMARY KEY, fdetailid BIGINT, fbasedataid BIGINT);
-- ===== bid_bidpublish =====
CREATE TABLE t_bid_bidpublish (
  fid                  BIGINT NOT NULL PRIMARY KEY,
  fbidprojectid        BIGINT,
  fplanbidopendeadline TIMESTAMP
);
CREATE TABLE t_bid_bidpublish_a (
  fid              BIGINT NOT NULL PRIMARY KEY,
  ftechbackbidtime TIMESTAMP,
  fbusbackbidtime  TIMESTAMP
);
-- ===== bid-section invitation summary =====
CREATE TABLE t_bid_bidassinvitesum (
  fid           BIGINT NOT NULL PRIMARY KEY,
  fbidprojectid BIGINT
);
CREATE TABLE t_bid_bidassinvite (
  fbidproject      BIGINT,
  fbidassinvitesum BIGINT
);
-- ===== bid_multiquestclarify entries =====
CREATE TABLE t_query_sections (
  fid BIGINT
);
CREATE TABLE t_query_supplierentry (
  fdetailid BIGINT NOT NULL PRIMARY KEY,
  fentryid  BIGINT
);
CREATE TABLE t_bid_multiclatifyfile (
  fid                  BIGINT NOT NULL PRIMARY KEY,
  fmulticlarifyentryid BIGINT
);
CREATE TABLE t_bid_multiclarify_attach (fpkid BIGINT NOT NULL PRIMARY KEY, fentryid  BIGINT, fbasedataid BIGINT);
CREATE TABLE t_bid_supclarify_attach   (fpkid BIGINT NOT NULL PRIMARY KEY, fdetailid BIGINT, fbasedataid BIGINT);
-- ===== bid_supplierinvitation =====
CREATE TABLE t_bid_supplierinvitation (
  fid           BIGINT NOT NULL PRIMARY KEY,
  fbidprojectid BIGINT
);
CREATE TABLE t_bid_suppinvisectentry (
  fentryid BIGINT NOT NULL PRIMARY KEY,
  fid      BIGINT
);
CREATE TABLE t_bid_suppinvisuppdetail (
  fdetailid       BIGINT NOT NULL PRIMARY KEY,
  fentryid        BIGINT,
  fsupplierid     BIGINT,
  fisregister     CHAR(1),
  fannouncementid BIGINT,
  finvitation     BIGINT,
  finvitefile     BIGINT
);
CREATE TABLE t_bid_suppenrollentry (
  fentryid BIGINT NOT NULL PRIMARY KEY,
  fid      BIGINT
);
CREATE TABLE t_bid_suppenrolldetail (
  fdetailid     BIGINT NOT NULL PRIMARY KEY,
  fentryid      BIGINT,
  fsupplierid   BIGINT,
  fregisterfile BIGINT
);
CREATE TABLE t_bid_invite_attach    (fpkid BIGINT NOT NULL PRIMARY KEY, fdetailid BIGINT, fbasedataid BIGINT);
CREATE TABLE t_bid_invite_regattach (fpkid BIGINT NOT NULL PRIMARY KEY, fdetailid BIGINT, fbasedataid BIGINT);
-- ===== supplier-side (ten_*) file records =====
CREATE TABLE t_ten_registerinvite_file (
  fid             BIGINT NOT NULL PRIMARY KEY,
  ftype           VARCHAR(50),
  fbidprojectid   BIGINT,
  fsupplierid     BIGINT,
  fannouncementid BIGINT,
  finvitationid   BIGINT
);
CREATE TABLE t_ten_untender (
  fid           BIGINT NOT NULL PRIMARY KEY,
  fbidprojectid BIGINT,
  fsupplierid   BIGINT
);
CREATE TABLE t_ten_confirm_bid_file (
  fid              BIGINT NOT NULL PRIMARY KEY,
  fbidprojectid    VARCHAR(100),
  fsectionname     VARCHAR(255),
  fsupplierid      BIGINT,
  fisconfirmbutton CHAR(1)
);
-- ===== back bid =====
CREATE TABLE t_bid_backbidsction (
  fentryid      BIGINT NOT NULL PRIMARY KEY,
  fsrcsectionid BIGINT
);
CREATE TABLE t_bid_backbidsuppentry (
  fdetailid   BIGINT NOT NULL PRIMARY KEY,
  fentryid    BIGINT,
  fsupplierid BIGINT
);
CREATE TABLE t_bid_back_comattach   (fpkid BIGINT NOT NULL PRIMARY KEY, fdetailid BIGINT, fbasedataid BIGINT);
CREATE TABLE t_bid_back_techattach  (fpkid BIGINT NOT NULL PRIMARY KEY, fdetailid BIGINT, fbasedataid BIGINT);
CREATE TABLE t_bid_back_tenattach   (fpkid BIGINT NOT NULL PRIMARY KEY, fdetailid BIGINT, fbasedataid BIGINT);
CREATE TABLE t_bid_back_otherattach (fpkid BIGINT NOT NULL PRIMARY KEY, fdetailid BIGINT, fbasedataid BIGINT);
-- ===== bid_onlinebideval =====
CREATE TABLE t_bid_onlinebideval_sec (
  fentryid       BIGINT NOT NULL PRIMARY KEY,
  fopensectionid BIGINT
);
CREATE TABLE t_bid_onlinebideval_sup (
  fdetailid   BIGINT NOT NULL PRIMARY KEY,
  fentryid    BIGINT,
  fsupplierid BIGINT
);
CREATE TABLE t_bid_onlineeval_techfile (fpkid BIGINT NOT NULL PRIMARY KEY, fdetailid BIGINT, fbasedataid BIGINT);
CREATE TABLE t_bid_onlineeval_comfile  (fpkid BIGINT NOT NULL PRIMARY KEY, fdetailid BIGINT, fbasedataid BIGINT);
-- ===== bid_bustalk =====
CREATE TABLE t_bid_bustalk_supplierent (
  fdetailid   BIGINT NOT NULL PRIMARY KEY,
  fsupplierid BIGINT
);
CREATE TABLE t_bid_bustalk_file (
  fid         BIGINT NOT NULL PRIMARY KEY,
  ftype       VARCHAR(50),
  fentryid    BIGINT,
  fsupplierid BIGINT
);
CREATE TABLE t_bid_bustalk_tech_attach (fpkid BIGINT NOT NULL PRIMARY KEY, fdetailid BIGINT, fbasedataid BIGINT);
CREATE TABLE t_bid_bustalk_bus_attach  (fpkid BIGINT NOT NULL PRIMARY KEY, fdetailid BIGINT, fbasedataid BIGINT);
CREATE TABLE t_bid_bustalk_othe_attach (fpkid BIGINT NOT NULL PRIMARY KEY, fdetailid BIGINT, fbasedataid BIGINT);
-- ===== bid_decision =====
CREATE TABLE t_bid_decisupplierdetail (
  fdetailid       BIGINT NOT NULL PRIMARY KEY,
  fcommfile       BIGINT,
  ftechfile       BIGINT,
  fbidconfirmfile BIGINT
);
CREATE TABLE t_bid_decisionentryfile (
  fid       BIGINT NOT NULL PRIMARY KEY,
  fdetailid BIGINT
);
CREATE TABLE t_bid_desc_tech_attach (fpkid BIGINT NOT NULL PRIMARY KEY, fdetailid BIGINT, fbasedataid BIGINT);
CREATE TABLE t_bid_decs_comm_attach (fpkid BIGINT NOT NULL PRIMARY KEY, fdetailid BIGINT, fbasedataid BIGINT);
CREATE TABLE t_bidde_confirm_attach (fpkid BIGINT NOT NULL PRIMARY KEY, fdetailid BIGINT, fbasedataid BIGINT);
-- ===== bid_answerquestion =====
CREATE TABLE t_bid_answerquesrecoentry (
  fentryid BIGINT NOT NULL PRIMARY KEY
);
CREATE TABLE t_bid_answer_file (
  fid       BIGINT NOT NULL PRIMARY KEY,
  ftype     VARCHAR(50),
  fanswerid BIGINT
);
CREATE TABLE t_bid_answerfile_attach   (fpkid BIGINT NOT NULL PRIMARY KEY, fentryid BIGINT, fbasedataid BIGINT);
CREATE TABLE t_bid_questionfile_attach (fpkid BIGINT NOT NULL PRIMARY KEY, fentryid BIGINT, fbasedataid BIGINT);
-- ===== supplier invalid (elimination) =====
CREATE TABLE t_bid_supplierinvalid (
  fid       BIGINT NOT NULL PRIMARY KEY,
  fbidopenid BIGINT
);
CREATE TABLE t_bid_invalidsection (
  fentryid BIGINT NOT NULL PRIMARY KEY,
  fid      BIGINT
);
CREATE TABLE t_bid_invalidsection_l (
  fentryid BIGINT,
  fname    VARCHAR(255)
);
CREATE TABLE t_bid_invalidsupplier (
  fdetailid   BIGINT NOT NULL PRIMARY KEY,
  fentryid    BIGINT,
  fsupplierid BIGINT
);
CREATE TABLE t_bid_invalid_comattach   (fpkid BIGINT NOT NULL PRIMARY KEY, fdetailid BIGINT, fbasedataid BIGINT);
CREATE TABLE t_bid_invalid_techattach  (fpkid BIGINT NOT NULL PRIMARY KEY, fdetailid BIGINT, fbasedataid BIGINT);
CREATE TABLE t_bid_invalid_tenattach   (fpkid BIGINT NOT NULL PRIMARY KEY, fdetailid BIGINT, fbasedataid BIGINT);
CREATE TABLE t_bid_invalid_otherattach (fpkid BIGINT NOT NULL PRIMARY KEY, fdetailid BIGINT, fbasedataid BIGINT);
