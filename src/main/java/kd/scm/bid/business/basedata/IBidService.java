package kd.scm.bid.business.basedata;

/**
 * Bid基类服务接口，此接口不定义任何方法，只用于简单继承
 * 
 *
 */
public interface IBidService {

}
