/*
 * Fills the contact person, phone and project partner on the supplier rows of every publish bill
 * whose status is neither X nor XX. For each bill it reads the tender records of the same project
 * and maps each supplier id to its tenderer user. Every supplier row with a matching user then
 * gets that user's name and phone, and a partner link that depends on the user's admin flag. Bills
 * are updated in batches, and any exception is logged rather than rethrown.
 */
package kd.scm.bid.business.schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 处理发标数据定时任务
 *
 */
public class PublicHistoryDataDeal extends AbstractTask {
    @Override
    public void execute(final RequestContext requestContext, final Map<String, Object> params) throws KDException {
        try {
            BizLog.log(ResManager.loadKDString("开始处理发标商务伙伴用户历史数据！","PublicHistoryDataDeal_0","scm-bid-business", new Object[0]));
            this.updateData();
            BizLog.log(ResManager.loadKDString("处理发标商务伙伴用户历史数据结束！","PublicHistoryDataDeal_1","scm-bid-business", new Object[0]));
        } catch (Exception e) {
            BizLog.log(String.format(ResManager.loadKDString("发标商务伙伴用户历史升级出错：%s","PublicHistoryDataDeal_2","scm-bid-business", new Object[0]), e));
        }
    }

    /**
     * Loads the ids of matching publish bills, then loads and updates each in full; bills without
     * a project or without tender records are skipped and not saved.
     */
    public void updateData(){
        String publicFormId = this.getPublicFormId();
        String tenderFormId = this.getMytenderFormId();
        Set<String> statusSet = new HashSet<>();
        statusSet.add("X");
        statusSet.add("XX");

        QFilter qFilter = new QFilter("billstatus","not in",statusSet);

        DynamicObject[] loads = BusinessDataServiceHelper.load(publicFormId, "id", new QFilter[]{qFilter});

        if(loads == null ||loads.length == 0){
            return;
        }

        List<DynamicObject> updateTender = new ArrayList<>();
        for( DynamicObject tempLoad: loads){
        // The map is rebuilt for each bill so suppliers only match tenderers of that bill's
        // project; when a supplier has several tenders, the last one read wins.
        Map<String,DynamicObject> tenderMap = new HashMap<>();

            DynamicObject  readLoad = BusinessDataServiceHelper.loadSingle(tempLoad.getPkValue(),publicFormId);

            DynamicObject bidproject = readLoad.getDynamicObject("bidproject");

            if(bidproject == null ){
                continue;
            }

            QFilter bidQFilter = new QFilter("bidproject","=",bidproject.getPkValue());

            DynamicObject[] mytenders = BusinessDataServiceHelper.load(tenderFormId, "id,bidproject,supplier,tenderer", new QFilter[]{bidQFilter});

            if(mytenders == null || mytenders.length == 0){
                continue;
            }
            for(DynamicObject mytender : mytenders){
                DynamicObject supplierDy = mytender.getDynamicObject("supplier");
                String supplier = "";
                if(supplierDy!=null){
                    supplier = mytender.getDynamicObject("supplier").getPkValue().toString();

                    DynamicObject tenderUser = mytender.getDynamicObject("tenderer");
                    if(tenderUser != null){
                        // The tenderer is reloaded as a full bos_user record so that name and
                        // phone can be read from it.
                        tenderUser  = BusinessDataServiceHelper.loadSingle(tenderUser.getPkValue(),"bos_user");
                        tenderMap.put(supplier,tenderUser);
                    }
                }
            }

            DynamicObjectCollection bidsections = readLoad.getDynamicObjectCollection("bidsection");

            Iterator<DynamicObject> bidIter = bidsections.iterator();
            while(bidIter.hasNext()){
                DynamicObject bidSectionRow = bidIter.next();

                DynamicObjectCollection supplierentry = bidSectionRow.getDynamicObjectCollection("supplierentry");
                Iterator<DynamicObject> supplierIter = supplierentry.iterator();

                while(supplierIter.hasNext()){
                    DynamicObject next = supplierIter.next();
                    DynamicObject  supplierDyn = next.getDynamicObject("supplier");
                    String supplier = "";
                    if(supplierDyn==null){
                        continue;
                    }
                    supplier = next.getDynamicObject("supplier").getPkValue().toString();

                    DynamicObject partnerUser = tenderMap.get(supplier);

                    if(partnerUser == null){
                        continue;
                    }
                    String fullName = partnerUser.getString("name");
                    String phone = partnerUser.getString("phone");

                    // Contact name and phone are set before the partner lookup, so they stay set
                    // even when no partner user record exists.
                    next.set("suppliercontact",new LocaleString(fullName));
                    next.set("contactphone",phone);

                    QFilter userQfilter = new QFilter("user","=",partnerUser.getPkValue());
                    DynamicObject[] bos_bizpartnerusers = BusinessDataServiceHelper.load("bos_bizpartneruser", "id,isadmin,user", new QFilter[]{userQfilter});
                    if(bos_bizpartnerusers == null || bos_bizpartnerusers.length == 0){
                        continue;
                    }
                    // Only the first bizpartneruser record is checked: a non-admin user becomes
                    // the project partner, while an admin clears the field.
                    if( !bos_bizpartnerusers[0].getBoolean("isadmin") ){
                        next.set("projectpartner",partnerUser);
                    }else{
                        next.set("projectpartner",null);
                    }
                }
            }

            // Every bill that reached this point is queued, whether or not any row changed.
            updateTender.add(readLoad);

            // Flushes once the queue exceeds 500, i.e. at 501 bills, and then starts a new batch.
            if(updateTender.size() > 500){
                DynamicObject[] dataEntities = updateTender.toArray(new DynamicObject[updateTender.size()]);
                SaveServiceHelper.update(dataEntities);
                updateTender.clear();
            }

        }
        // Saves the remaining bills of the last partial batch.
        if(updateTender.size() > 0){
            DynamicObject[] dataEntities = updateTender.toArray(new DynamicObject[updateTender.size()]);
            SaveServiceHelper.update(dataEntities);
        }
    }

    public String getAppId(){
        return "bid";
    }

    public String getPublicFormId(){
        return this.getAppId() + "_bidpublish";
    }

    /**
     * getAppId returns "bid" here, so this yields ten_mytender; only an override returning another
     * id gives resp_mytender.
     */
    public String getMytenderFormId(){
        if("bid".equals(this.getAppId())){
            return "ten_mytender";
        }
        return "resp_mytender";
    }

}
