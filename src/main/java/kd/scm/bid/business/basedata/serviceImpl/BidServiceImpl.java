package kd.scm.bid.business.basedata.serviceImpl;

import kd.scm.bid.business.basedata.IBidService;

/**
 * Bid基类服务实现类，此类并不实现任何方法，只用于简单继承
 * 
 *
 */
public class BidServiceImpl implements IBidService {

}
