/*
 * Contract for reading bid mode records, either one by id with chosen fields or all of them at
 * once.
 */
package kd.scm.bid.business.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Bid方式服务类 负责方式的相关方法
 * 
 *
 */
public interface IBidModeService extends IBidService{
	DynamicObject getBidMode(Long bidModeId, String selectFields);
	DynamicObjectCollection listAllBidModes(String selectedFields);
}
