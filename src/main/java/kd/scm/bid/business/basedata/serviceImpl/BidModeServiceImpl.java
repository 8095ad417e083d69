/*
 * Reads bid mode records from the bid_bidmode entity through flat queries that return only the
 * requested fields.
 */
package kd.scm.bid.business.basedata.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.basedata.IBidModeService;

/**
 * Bid方式服务类 负责方式的相关方法
 * 
 *
 */
public class BidModeServiceImpl extends BidServiceImpl implements IBidModeService{

	@Override
	public DynamicObject getBidMode(Long bidModeId, String selectFields) {
		QFilter qFilter = new QFilter("id", "=", bidModeId);
		return QueryServiceHelper.queryOne("bid_bidmode", selectFields, new QFilter[]{qFilter});
	}

	@Override
	public DynamicObjectCollection listAllBidModes(String selectedFields) {
		// An empty filter array sets no condition, so every bid_bidmode row comes back.
		return QueryServiceHelper.query("bid_bidmode", selectedFields, new QFilter[]{});
	}
}
