/*
 * A scheduled task that runs TenBidingUpdate's history update for the "bid" app each time it
 * executes.
 */
package kd.scm.bid.business.schedule;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.scm.bid.business.history.TenBidingUpdate;

public class BidTenDataBidingTask extends AbstractTask {

    @Override
    public void execute( RequestContext requestContext, Map<String, Object> map ) throws KDException {
        new TenBidingUpdate().historyUpdateBusiness("bid");
    }
}
