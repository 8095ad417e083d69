/*
 * Checks that a template's number or name is free within one org and entity type. Each method
 * queries the given entity for other rows that match and leaves out the record's own id, so saving
 * an edited record does not clash with itself. It reports unique only when no rows come back.
 */
package kd.scm.bid.business.basedata.serviceImpl;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.basedata.IBidEvalTemplateService;

/**
 * Bid模板服务类 负责模板的相关方法
 * 
 *
 */
public class BidEvalTemlateServiceImpl extends BidServiceImpl implements IBidEvalTemplateService {
    
    @Override
    public boolean isUniqueNumber(String entity, Long id, String number, Long orgId) {
        QFilter qFilter = new QFilter("number", "=", number);
        qFilter.and(new QFilter("id", "!=", id));
        qFilter.and(new QFilter("entitytypeid", "=", entity));
        qFilter.and(new QFilter("org", "=", orgId));
        
        DynamicObjectCollection colls = QueryServiceHelper.query(entity, "id", new QFilter[]{qFilter});
        
        // Example: editing record 5 with number "T01", when only record 5 holds "T01", returns no
        // rows and gives true. A record 7 holding "T01" in the same org and type gives false.
        if (colls.size() > 0) {
            return false;
        }
        
        return true;
    }

    @Override
    public boolean isUniqueName(String entity, Long id, String name, Long orgId) {
        QFilter qFilter = new QFilter("name", "=", name);
        qFilter.and(new QFilter("id", "!=", id));
        qFilter.and(new QFilter("entitytypeid", "=", entity));
        qFilter.and(new QFilter("org", "=", orgId));
        
        DynamicObjectCollection colls = QueryServiceHelper.query(entity, "id", new QFilter[]{qFilter});
        
        if (colls.size() > 0) {
            return false;
        }
        
        return true;
    }
    
}
