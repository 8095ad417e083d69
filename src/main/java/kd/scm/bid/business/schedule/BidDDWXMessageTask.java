/*
 * Copies every "mcenter" message template tied to the message scenes of the listed apps into new
 * "dingding" and "weixinqy" templates, guarded by a schedule record so that a run that succeeded
 * earlier is not repeated. The execute method checks the "<appid>_scan_schedule" record, then
 * resolves app numbers to app ids, app ids to entity ids, and entity ids to tplscene ids. It then
 * deletes the existing copies for those scenes, builds two copies of each source template through
 * addDingDingOrWenxinMessage, and saves them in one batch. Success or failure is written back with
 * updateScheduleState, which keys the record by the same billno.
 */
package kd.scm.bid.business.schedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BidDDWXMessageTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        String names = "";
        // The billno depends on getAppID: "bid" selects BidDDWXMessageTask, and any other value
        // selects RebmDDWXMessageTask.
        if(this.getAppID().equals("bid")){
            names = "BidDDWXMessageTask";
        } else{
            names = "RebmDDWXMessageTask";
        }

        try {

            BizLog.log("创建钉钉、企业微信、公有云企业微信的信息模板数据升级开始");
            //按照调度的billno查询调度任务

            QFilter qFilter = new QFilter("isexcutflag", "=", true);
            QFilter billNoQFilter = new QFilter("billno", "=", names);
            DynamicObject executedSchedule = BusinessDataServiceHelper.loadSingle(this.getAppID() + "_scan_schedule", "id,billno,serviceclassname," +
                    "mmethodname,excuterouds,executedate,appid", new QFilter[]{qFilter, billNoQFilter});
            // A matching record with isexcutflag true means a previous run succeeded, so the task
            // returns without touching any templates.
            if (executedSchedule != null) {
                BizLog.log("创建钉钉、企业微信、公有云企业微信的信息模板数据升级已经成功");
                return;
            }

            List<String> listApp = new ArrayList<>(2);
            listApp.add(this.getAppID());
            listApp.add(this.getTenID());
            // For "rebm" the bid and ten apps are added, so their scenes are covered too; with
            // getAppID returning "bid", the list is just ["bid", "ten"].
            if (this.getAppID().equals("rebm")) {
                listApp.add("bid");
                listApp.add("ten");
            }

            DynamicObject[] bidAppDynamicObject = BusinessDataServiceHelper.load("bos_devportal_bizapp", "id", new QFilter[]{
                    new QFilter("number", "in", listApp)
            });
            List<Object> appIds = new ArrayList<>(2);
            Arrays.stream(bidAppDynamicObject).forEach(o -> appIds.add(o.getPkValue()));
            DynamicObject[] bidFormDynamicObjects = BusinessDataServiceHelper.load("bos_entityobject", "id", new QFilter[]{
                    new QFilter("bizappid", "in", appIds)
            });


            List<String> idFormList = new ArrayList<>(bidFormDynamicObjects.length);
            for (int i = 0; i < bidFormDynamicObjects.length; i++) {
                idFormList.add(bidFormDynamicObjects[i].getString("id"));
            }

            DynamicObject[] tplsceneDynamicObjects = BusinessDataServiceHelper.load("msg_tplscene", "id", new QFilter[]{
                    new QFilter("entitynumber", "in", idFormList)
            });
            List<Long> tplsceneIdList = new ArrayList<>(tplsceneDynamicObjects.length);
            for (int i = 0; i < tplsceneDynamicObjects.length; i++) {
                tplsceneIdList.add(tplsceneDynamicObjects[i].getLong("id"));
            }


            List<String> msgchannelList = new ArrayList<>();
            msgchannelList.add("dingding");
            msgchannelList.add("weixinqy");

            // Earlier copies on these two channels are deleted before recreation, so a rerun after
            // a failed attempt does not leave old copies beside the new ones.
            DeleteServiceHelper.delete("msg_template", new QFilter[]{
                    new QFilter("msgscenevalue.fbasedataid.id", "in", tplsceneIdList),
                    new QFilter("msgchannel", "in", msgchannelList)
            });

            DynamicObject[] templatesDynamicObjects = BusinessDataServiceHelper.load("msg_template", "number,name,msgentity,msgchannel," +
                            "sv_msgtemplate,msgscene,msgscenename,msgtemplate,commonlang,msgscenevalue" , new QFilter[]{
                    new QFilter("msgscenevalue.fbasedataid.id", "in", tplsceneIdList),
                    new QFilter("msgchannel", "=", "mcenter")
            });

            // Each source template yields at most two copies, one per channel, hence twice the
            // source count as capacity.
            List<DynamicObject> saveTemplateList = new ArrayList<>(templatesDynamicObjects.length * 2);

            for (int i = 0; i < templatesDynamicObjects.length; i++) {
                addDingDingOrWenxinMessage("dingding", templatesDynamicObjects[i], saveTemplateList);
                addDingDingOrWenxinMessage("weixinqy", templatesDynamicObjects[i], saveTemplateList);
            }
            SaveServiceHelper.save(saveTemplateList.toArray(new DynamicObject[0]));
            BizLog.log("创建钉钉、企业微信、公有云企业微信的信息模板数据升级成功");
            updateScheduleState(names, true);
        }catch (Exception e){
            BizLog.log("创建钉钉、企业微信、公有云企业微信的信息模板数据升级异常");
            updateScheduleState(names, false);
            throw e;
        }
    }

    /**
     * 内部信息创建钉钉或者企业微信的信息模板
     * @param msgchannel
     * @param template
     * @param saveTemplateList
     */
    public void addDingDingOrWenxinMessage(String msgchannel, DynamicObject template, List<DynamicObject> saveTemplateList) {

        //适用场景名
        String name = template.getString("name") + msgchannel;
        //适用场景代码
        String number = template.getString("number") + msgchannel;
        //业务实体
        DynamicObject msgentity = template.getDynamicObject("msgentity");
        //消息场景
        List<DynamicObject> tplsceneList = new ArrayList<>();
        // The source scene references are collected first; the new entry rows are built from them
        // further down.
        DynamicObjectCollection msgscenevalueCol = template.getDynamicObjectCollection("msgscenevalue");
        msgscenevalueCol.stream().forEach(o -> tplsceneList.add((DynamicObject) o.get("fbasedataid")));

        // The copy is a fresh msg_template object, so saving it inserts a new template rather than
        // changing the mcenter source.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("msg_template");
        DynamicObject dynamicObject = new DynamicObject(mainType);
        //适用场景代码
        dynamicObject.set("number", number);
        //适用场景名
        dynamicObject.set("name", new LocaleString(name));
        //业务实体
        dynamicObject.set("msgentity", msgentity);
        //当前下来框选择 消息中心更改为消息中心，dingding 就是钉钉，weixinqy 公有云企业微信
        dynamicObject.set("msgchannel", msgchannel);
        //消息类型
        dynamicObject.set("msgtype", "message");

        DynamicObjectCollection msgscenevalue = dynamicObject.getDynamicObjectCollection("msgscenevalue");
        DynamicObjectCollection newSceneValues = new DynamicObjectCollection();
        for (DynamicObject tplscene : tplsceneList) {
            // Each scene gets a new row of the target's own entry type; only the fbasedataid
            // reference is shared with the source row.
            DynamicObject sceneValueRow = new DynamicObject(msgscenevalue.getDynamicObjectType());
            sceneValueRow.set("fbasedataid", tplscene);
            newSceneValues.add(sceneValueRow);
        }
        //消息场景
        dynamicObject.set("msgscenevalue", newSceneValues);
        //消息模板名称
        dynamicObject.set("sv_msgtemplate", template.get("sv_msgtemplate"));
        //template模板
        dynamicObject.set("msgtemplate", template.get("msgtemplate"));
        //模板语言
        dynamicObject.set("commonlang", template.get("commonlang"));

        // A source template with no scene rows is fully built but never added to the save list, so
        // no copy of it is saved.
        if (msgscenevalueCol.size() <= 0){
            return;
        }
        // Only the first scene supplies msgscene and msgscenename; for example, a template with
        // scenes A and B gets A's number and name, while both stay in msgscenevalue.
        DynamicObject msgTplscene = msgscenevalueCol.get(0).getDynamicObject("fbasedataid");
        //消息场景
        dynamicObject.set("msgscene", msgTplscene.get("number"));
        //消息场景名称
        dynamicObject.set("msgscenename", msgTplscene.get("name"));
        saveTemplateList.add(dynamicObject);
    }

    /**
     * This value prefixes the schedule entity, giving "bid_scan_schedule", and also drives the
     * billno choice and the app list in execute.
     */
    public String getAppID(){
        return "bid";
    }

    /**
     * This number is added to the app list, so templates of the "ten" app are copied along with
     * those of the app from getAppID.
     */
    public String getTenID(){
        return "ten";
    }
    /**
     * 更新任务调度执行状态
     *
     * @param billno 调度单据编码
     */
    public void updateScheduleState(String billno, boolean isExcutFlag) {
        QFilter qFilter = new QFilter("billno", "=", billno);
        // When no record has this billno, nothing is stored; the guard in execute then never finds
        // a success record, and later runs repeat the copy.
        DynamicObject[] schedules = BusinessDataServiceHelper.load(this.getAppID() + "_scan_schedule", "id", new QFilter[]{qFilter});
        if (schedules == null || schedules.length == 0) {

            return;
        }
        // Only the first match is used; it is reloaded by primary key to get a full object for
        // editing and saving.
        DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(
                schedules[0].getPkValue(),this.getAppID() + "_scan_schedule");
        // The round counter goes up on every call, whatever the outcome; for example, excuterouds
        // 2 becomes 3 whether isExcutFlag is true or false.
        int excuteRouds = loadSingle.getInt("excuterouds") + 1;
        loadSingle.set("isexcutflag", isExcutFlag);
        loadSingle.set("executedate", new Date());
        loadSingle.set("excuterouds", excuteRouds);
        SaveServiceHelper.save(new DynamicObject[]{loadSingle});
    }
}
