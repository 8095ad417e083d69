/*
 * Steps of the bidding flow, each with a form id, a short alias and a group index. getAllSteps
 * returns them as rows in flow order, where row i holds the steps whose index is i+1, so the three
 * index-2 steps share one row. BidBottomMake has index 0 and appears in no row.
 */
package kd.scm.bid.common.enums;

/**
 * 招投标流程步骤
 * index：步骤在流程中的组号（从1开始），同组步骤可并行；见 getAllSteps()
 */
public enum BidStepEnum {

    BidProject("bid_project", "zblx", 1),
    Clarificaiton("bid_clarificaiton", "zbjd", 2),
    SupplierInvitation("bid_supplierinvitation", "gfrw", 2),
    BidDocument("bid_biddocument_edit", "bsbz", 2),
    BidPublish("bid_bidpublish", "fb", 3),
    BidAnswerQuestion("bid_answerquestion", "dy", 4),
    BidOpen("bid_bidopen", "kb", 5),
    BidEvaluation("bid_bidevaluation", "pb", 6),
    BidBustalk("bid_bustalk", "swtp", 7),
    BidDecision("bid_decision", "db", 8),
    // 标底编制：不在流程顺序中
    BidBottomMake("bid_bottom_make", "bdbz", 0);

    private String formId;
    /**
     * Several aliases are the node keys ReportUtil.getNodeTime works with, such as fb for
     * publishing and kb for opening.
     */
    private String alias;
    private int index;

    BidStepEnum(String formId, String alias, int index) {
        this.formId = formId;
        this.alias = alias;
        this.index = index;
    }

    public String getFormId() {
        return formId;
    }

    public String getAlias() {
        return alias;
    }

    public int getIndex() {
        return index;
    }

    /**
     * 按流程顺序分组的所有步骤，第 i 组的步骤 getIndex() 为 i+1
     */
    public static BidStepEnum[][] getAllSteps() {
        // A new array is built on every call; a constant added to the enum shows up in the flow
        // only if it is also placed in a row here.
        return new BidStepEnum[][] {
                {BidProject},
                {Clarificaiton, SupplierInvitation, BidDocument},
                {BidPublish},
                {BidAnswerQuestion},
                {BidOpen},
                {BidEvaluation},
                {BidBustalk},
                {BidDecision}};
    }
}
