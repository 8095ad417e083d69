/*
 * Marks UNCLARIFIED question clarify bills whose clarify deadline has passed as NOCLARIFIED,
 * saving updates in batches of 100.
 */
package kd.scm.bid.business.schedule;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.util.DateUtils;

/**
 * 处理质疑单数据状态
 * 未澄清/逾期未澄清
 *
 */
public class QuestionclarifyBillStatueUp extends AbstractTask {

    @Override
    public void execute(final RequestContext requestContext, final Map<String, Object> params) throws KDException {

        String appId = this.getAppId();
        String formId = appId + "_questionclarify";
        QFilter qFilter = new QFilter("billstatus","=","UNCLARIFIED");

        DynamicObject[] loads = BusinessDataServiceHelper.load(formId, "id,billstatus,clarifydeadline", new QFilter[]{qFilter});

        if(loads == null || loads.length == 0){
            return ;
        }
        List<DynamicObject> updateList = new ArrayList<>();

        for( DynamicObject load:loads ){
            Date clarifydeadline = load.getDate("clarifydeadline");
            // A positive result is taken as the current time being past the deadline; other bills
            // are left unchanged.
            int compareDate = DateUtils.compareDate(new Date(), clarifydeadline);
            if(compareDate > 0 ){//超出时间
                load.set("billstatus","NOCLARIFIED");
                updateList.add(load);
            }
            // Checked after each bill, so the queue is flushed as soon as it reaches 100 and then
            // cleared.
            if(updateList.size() >= 100){
                SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
                updateList.clear();
            }
        }
        // Saves the bills left over after the last full batch.
        if(updateList.size() > 0){
            SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
        }
    }

    public String getAppId(){
        return "bid";
    }
}
