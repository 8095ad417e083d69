/*
 * Builds query filters from one expert-extraction condition and saves extraction records for a bid
 * project. listQFilterByExtractCondition turns the condition's source, type, major type and level
 * into filters, and it always ends the list with an audited-status filter. Both saveExtractRecord
 * overloads walk the conditions by index. Each looks up that condition's expert array in resultMap
 * through a localized key and saves one bid_pro_extract_record per condition in a single batch.
 * The five-argument overload also writes the same organisation list and priority flag onto every
 * record.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidProficientExtractService;
import kd.scm.bid.common.enums.BillStatusEnum;

public class BidProficientExtractServiceImpl implements IBidProficientExtractService {


    /**
     * 通过评标抽取负责人员数据库数据
     *
     * @param extractCondition
     * @return
     */
    @Override
    public List<QFilter> listQFilterByExtractCondition(DynamicObject extractCondition) {

        // Filters build up in order, and callers get only those for filled condition fields,
        // followed by the status filter.
        List<QFilter> filters = new ArrayList<>();

        String proficientSource = extractCondition.getString("proficientsource");
        // Null, empty and a single space all mean "not set". Such a field adds no filter, so any
        // value of it matches.
        if (proficientSource != null && !proficientSource.equals(" ") && !proficientSource.isEmpty()) {
            // The condition's proficientsource is compared with the expert's "type" field, not a
            // field of the same name.
            QFilter proficientSourceFilter = new QFilter("type", "=", proficientSource);
            filters.add(proficientSourceFilter);
        }

        String proficientType = extractCondition.getString("proficienttype");
        if (proficientType != null && !proficientType.equals(" ") && !proficientType.isEmpty()) {
            QFilter proficientTypeFilter = new QFilter("proficienttype", "=", proficientType);
            filters.add(proficientTypeFilter);
        }

        if (extractCondition.get("majortype") != null) {
            // Major type is a referenced object, and only its name is used.
            Object majorType = (((DynamicObject) extractCondition.get("majortype")).get("name"));
            // Substring match on the name list: a name X gives the pattern "%X%", which matches
            // any majortypenames text containing X.
            QFilter majorTypeFilter = new QFilter("majortypenames", "like", "%" + majorType + "%");
            filters.add(majorTypeFilter);
        }

        String proficientLevel = extractCondition.getString("proficientlevel");
        if (proficientLevel != null && !proficientLevel.equals(" ") && !proficientLevel.isEmpty()) {
            QFilter proficientLevelFilter = new QFilter("proficientlevel", "=", proficientLevel);
            filters.add(proficientLevelFilter);
        }

        // Added in every case, so the list is never empty. A condition with no fields set yields
        // only this filter.
        QFilter proficientStatusFilter = new QFilter("status", "=", BillStatusEnum.AUDITED.getVal());
        filters.add(proficientStatusFilter);

        return filters;
    }

    /**
     * 保存评审专家抽取记录
     *
     * @param extractConditionCol
     * @param resultMap
     */
    @Override
    public void saveExtractRecord(DynamicObjectCollection extractConditionCol, Map<String, DynamicObject[]> resultMap, Object bidproject) {
        // One record per resultMap entry. The same size also limits the condition index, so
        // extractConditionCol must hold at least that many rows.
        DynamicObject[] resultObjectCol = new DynamicObject[resultMap.size()];
        // The user and the time are read once, so every record in this batch shares the same
        // extractor and timestamp.
        String extractedPeopleid = RequestContext.get().getUserId();
        //抽取时间
        Date extractedTime = new java.util.Date();
        for (int i = 0; i < resultMap.size(); i++) {
            DynamicObjectType extractRecordType = createExtractRecordType();
            DynamicObject extractRecord = new DynamicObject(extractRecordType);
            DynamicObject extractCondition = extractConditionCol.get(i);
            // The key is the loaded "条件%s" resource formatted with i+1, so condition i=0 is looked
            // up under number 1. resultMap must be keyed with the same template and numbering.
            DynamicObject[] resultCol = resultMap.get(String.format(ResManager.loadKDString("条件%s", "BidProficientExtractServiceImpl_0", "scm-bid-business", new Object[0]), i + 1));

            List<String> idList = new ArrayList<>(20);
            List<String> nameList = new ArrayList<>(20);
            // Ids and names are filled in parallel, so position k in both lists refers to the same
            // expert.
            for (int j = 0; j < resultCol.length; j++) {
                idList.add(resultCol[j].getString("id"));
                nameList.add(resultCol[j].getString("name"));
            }

            extractRecord.set("bidproject", bidproject);
            extractRecord.set("proficientsource", extractCondition.get("proficientsource"));
            extractRecord.set("proficienttype", extractCondition.get("proficienttype"));
            extractRecord.set("majortype", extractCondition.get("majortype"));
            extractRecord.set("proficientlevel", extractCondition.get("proficientlevel"));
            extractRecord.set("proficientcount", extractCondition.get("proficientcount"));
            // List.toString stores the ids as bracketed text. For example, ids 11 and 12 become
            // "[11, 12]", and an empty result stores "[]".
            extractRecord.set("extractedresultid", idList.toString());
            extractRecord.set("extractedresultname", nameList.toString());

            extractRecord.set("extractedpeople", extractedPeopleid);
            extractRecord.set("extractedtime", extractedTime);
            resultObjectCol[i] = extractRecord;
        }
        // Every record is built first and then saved in one call after the loop.
        SaveServiceHelper.save(resultObjectCol);
    }


    /**
     * Resolves the extract-record entity metadata. It is called once per record to create each new
     * object.
     */
    private MainEntityType createExtractRecordType() {
        return EntityMetadataCache.getDataEntityType("bid_pro_extract_record");
    }


    /**
     * Does the same as the three-argument overload and adds organisation data that is identical on
     * every record.
     */
    @Override
    public void saveExtractRecord(DynamicObjectCollection extractConditionCol,
                                  Map<String, DynamicObject[]> resultMap, Object bidproject,
                                  Boolean orgpriority, DynamicObjectCollection orgCol) {

        // Org ids and names are collected once before the loop because they do not change per
        // condition.
        List<String> orgIdList = new ArrayList<>(20);
        List<String> orgNameList = new ArrayList<>(100);
        for (int i = 0; i < orgCol.size(); i++) {
            orgIdList.add(orgCol.get(i).getString("id"));
            orgNameList.add(orgCol.get(i).getString("name"));
        }

        DynamicObject[] resultObjectCol = new DynamicObject[resultMap.size()];
        String extractedPeopleid = RequestContext.get().getUserId();
        //抽取时间
        Date extractedTime = new java.util.Date();
        for (int i = 0; i < resultMap.size(); i++) {
            DynamicObjectType extractRecordType = createExtractRecordType();
            DynamicObject extractRecord = new DynamicObject(extractRecordType);
            DynamicObject extractCondition = extractConditionCol.get(i);
            DynamicObject[] resultCol = resultMap.get(String.format(ResManager.loadKDString("条件%s", "BidProficientExtractServiceImpl_0", "scm-bid-business", new Object[0]), i + 1));

            List<String> idList = new ArrayList<>(20);
            List<String> nameList = new ArrayList<>(100);
            for (int j = 0; j < resultCol.length; j++) {
                idList.add(resultCol[j].getString("id"));
                nameList.add(resultCol[j].getString("name"));
            }

            extractRecord.set("bidproject", bidproject);
            extractRecord.set("proficientsource", extractCondition.get("proficientsource"));
            extractRecord.set("proficienttype", extractCondition.get("proficienttype"));
            extractRecord.set("majortype", extractCondition.get("majortype"));
            extractRecord.set("proficientlevel", extractCondition.get("proficientlevel"));
            extractRecord.set("proficientcount", extractCondition.get("proficientcount"));
            extractRecord.set("extractedresultid", idList.toString());
            extractRecord.set("extractedresultname", nameList.toString());

            extractRecord.set("extractedpeople", extractedPeopleid);
            extractRecord.set("extractedtime", extractedTime);
            extractRecord.set("orgpriority", orgpriority);
            // Stored as bracketed text, such as "[5, 6]", and copied to each record of the batch.
            extractRecord.set("extractedorgid", orgIdList.toString());
            extractRecord.set("extractedorgname", orgNameList.toString());
            resultObjectCol[i] = extractRecord;
        }
        SaveServiceHelper.save(resultObjectCol);
    }

}
