/*
 * Returns the single bid_pay_file record whose paylistid equals the given id, with only the
 * requested fields loaded.
 */
package kd.scm.bid.business.bill.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.IBidPayFileService;

public class BidPayFileServiceImpl implements IBidPayFileService {

	@Override
	public DynamicObject getOneFileRecordByPaylistid(Long fpaylistId, String selectFields) {
		QFilter qFilter = new QFilter("paylistid", "=", fpaylistId);
		return QueryServiceHelper.queryOne("bid_pay_file", selectFields,
				new QFilter[] { qFilter });
	}
}
