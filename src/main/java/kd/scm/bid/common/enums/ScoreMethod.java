/*
 * A single score-method constant whose value string equals its name.
 */
package kd.scm.bid.common.enums;

/**
 * 算分方式
 */
public enum ScoreMethod {

    AVG_SCORE("AVG_SCORE");   // 平均分

    private String val;

    ScoreMethod(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
