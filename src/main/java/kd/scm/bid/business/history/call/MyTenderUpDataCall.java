/*
 * Recomputes stored fields on tender records in one application space and saves them back in
 * batches. Callers must set the space prefix and the filter through the setters before call runs.
 * call loads the matching tender ids and passes each to updateMytender. That method reloads the
 * full record, sets the follow-up bid way and type from the project's document type, and fills the
 * bidding date from a related bidding record. call always returns null.
 */
package kd.scm.bid.business.history.call;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * description: 更新我的标书数据
 */
public class MyTenderUpDataCall implements Callable {
    /**
     * 临时空间标识
     */
    private String tempAppId = "";
    /**
     * 查询条件
     */
    private QFilter entityIdQFilter;

    @Override
    public Object call() throws Exception {

        /*
         * 获取我的标书数据
         */
        List<DynamicObject> mytenderList = new ArrayList<DynamicObject>(110);

        // Only the primary key is read here, because updateMytender reloads each record in full by
        // that key.
        DynamicObject[] mytenders = BusinessDataServiceHelper.load(tempAppId + "_mytender", "fid", new QFilter[] {entityIdQFilter});

        // With no matching tenders there is nothing to save, so the task ends before any save
        // call.
        if (mytenders == null || mytenders.length == 0) {
            return null;
        }

        for (DynamicObject mytender : mytenders) {
            DynamicObject updatedMytender = updateMytender(mytender, tempAppId);
            if (updatedMytender != null) {
                mytenderList.add(updatedMytender);
            }
            /*
             * 数量大于100，保存数据，并清空集合
             */
            if (mytenderList.size() > 100) {
                // A batch is saved once it passes 100 entries. With 250 tenders, saves happen at
                // 101 and at 202, and the last 48 are saved after the loop.
                SaveServiceHelper.save(mytenderList.toArray(new DynamicObject[0]));
                mytenderList.clear();
            }
        }
        /*
         * 循环完成，保存剩余的数据
         */
        if (mytenderList.size() > 0) {
            SaveServiceHelper.save(mytenderList.toArray(new DynamicObject[0]));
        }

        return null;
    }

    /**
     * description: 更新我的标书数据
     *
     * @param mytender 标书信息
     * @return kd.bos.dataentity.entity.DynamicObject
     */
    public DynamicObject updateMytender(DynamicObject mytender, String appId) {

        /*
         * 按标书ID加载完整的标书数据
         */
        DynamicObject my = BusinessDataServiceHelper.loadSingle(mytender.getPkValue(), appId + "_mytender");
        // 设置后续投标方式字段，条件为：在投标方式字段为空时，已经在当前空间下的所有数据即为“商务+技术”；
        String backbidway = my.getString("backbidway");
        //项目
        DynamicObject bidproject = my.getDynamicObject("bidproject");
        DynamicObject dynamicObject=null;
        //项目的命名空间
        String tempAppId="bid";
        // Projects for the resp space are read from rebm_project, and every other space reads its
        // project from bid_project.
        if(StringUtils.equals(appId,"resp")){
            tempAppId="rebm";
        }
        dynamicObject=BusinessDataServiceHelper.loadSingle(bidproject.getPkValue(),tempAppId+"_project");
        //项目立项单中的档案种类
        String doctype= dynamicObject.getString("doctype");
        // A business-only project clears the follow-up bid way and marks the type as business.
        // Otherwise a blank bid way defaults to totaltechnical with the technical-plus-business
        // type, and a bid way that is already set is left untouched.
        if(StringUtils.equals(doctype,"BUSSINESS")){
            my.set("backbidway","");
            my.set("backbidtype", "BUSSINESS");
        }else {
            if (StringUtils.isBlank(backbidway)) {
                my.set("backbidway", "totaltechnical");
                my.set("backbidtype", "TECHANDBUSS");
            }
        }
        String tenderStatus = my.getString("tenderstatus");
        QFilter qFilter =  new QFilter("mytender", "=", my.getPkValue());
        QFilter statusFilter = new QFilter("billstatus","!=","XX");
        // This lookup prefers a bidding whose billstatus is not XX. Only when none exists does the
        // fallback below take the newest bidding of any status.
        DynamicObject bidding = BusinessDataServiceHelper.loadSingle(appId + "_bidding", "modifytime", new QFilter[] {qFilter,statusFilter});
        if(bidding!=null){
            Date modifyTime = bidding.getDate("modifytime");
            // The bidding date is copied only for the five listed statuses and only when the
            // bidding has a modify time, so tenders in any other status keep their stored value.
            if(modifyTime!=null && (tenderStatus.equals("TENDERED") ||tenderStatus.equals("DECIDED") || tenderStatus.equals("SECTIONAL_DECIDED") || tenderStatus.equals("UNDECIDED") || tenderStatus.equals("FAILURE"))){
                my.set("biddingdate", modifyTime);
            }
        }else {
            QFilter qFilter1 =  new QFilter("mytender", "=", my.getPkValue());
            // Sorting by createtime desc makes index 0 the most recently created bidding.
            DynamicObject[] biddings = BusinessDataServiceHelper.load(appId + "_bidding", "modifytime", new QFilter[] {qFilter1}, "createtime desc");
            if(biddings.length>0){
                Date modifyTime = biddings[0].getDate("modifytime");
                if(modifyTime!=null && (tenderStatus.equals("TENDERED") ||tenderStatus.equals("DECIDED") || tenderStatus.equals("SECTIONAL_DECIDED") || tenderStatus.equals("UNDECIDED") || tenderStatus.equals("FAILURE"))){
                    my.set("biddingdate", modifyTime);
                }
            }
        }
        // The record is returned unsaved, and call adds it to its batch for saving.
        return my;
    }

    public String getTempAppId() {
        return tempAppId;
    }

    /**
     * Must be set before call, because it forms the entity names, such as the prefix followed by
     * _mytender.
     */
    public void setTempAppId(String tempAppId) {
        this.tempAppId = tempAppId;
    }

    public QFilter getEntityIdQFilter() {
        return entityIdQFilter;
    }

    /**
     * Restricts which tender records call loads, and must be set before call runs.
     */
    public void setEntityIdQFilter(QFilter entityIdQFilter) {
        this.entityIdQFilter = entityIdQFilter;
    }
}
