/*
 * Field-name constants for the template-management form bid_templatemanage, in a class that cannot
 * be instantiated.
 */
package kd.scm.bid.common.constant.entity;

/**
 * 模板管理 bid_templatemanage 字段
 */
public final class BidTemplateMangeEntity {

    public static final String TYPE = "type";

    public static final String DEFALUT = "default";

    public static final String ORG = "org";

    private BidTemplateMangeEntity() {
    }
}
