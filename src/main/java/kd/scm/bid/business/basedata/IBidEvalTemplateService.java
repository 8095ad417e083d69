/*
 * Contract for checking, within one entity and org, that a template's number or name is not
 * already in use.
 */
package kd.scm.bid.business.basedata;

/**
 * Bid模板服务类 负责模板的相关方法
 * 
 *
 */
public interface IBidEvalTemplateService extends IBidService {
	boolean isUniqueNumber(String entity, Long id, String number, Long orgId);
	boolean isUniqueName(String entity, Long id, String name, Long orgId);
}
