/*
 * Field-name constants for the template-type form bid_templatetype, held in a class with a private
 * constructor.
 */
package kd.scm.bid.common.constant.entity;

/**
 * 模板类型 bid_templatetype 字段
 */
public final class BidTemplateTypeEntity {

    public static final String PARENT = "parent";

    public static final String NAME = "name";

    public static final String MODELTYPE = "modeltype";

    private BidTemplateTypeEntity() {
    }
}
