/*
 * Reads bid-dark settings for a bid-open bill: a shared name switch from the app parameters, a
 * list of letter codes to assign as supplier dark names, whether evaluation is dark, and a
 * section, supplier and name table. isDarkEvaluation and getEvaluationDark both load one
 * {appId}_biddark record by its bidopen field through getBidDark, and both fall back to false or
 * an empty table when none is found.
 */
package kd.scm.bid.common.util;

import java.util.ArrayList;
import java.util.List;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.enums.BidOpenTypeEnum;

/**
 * 暗标工具类（暗标表 {appId}_biddark，按开标单生成）
 */
public class BidDarkUtil {

    /**
     * 开标、在线评标、评标的暗标名是否相同，取应用参数 darknameflag
     */
    public static boolean isDarkNameFlag(String appId) {
        // The switch is always read at the fixed ROOT_ORG_ID, so every organization shares one
        // setting; an unset parameter gives false through SystemParamHelper.
        return SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "darknameflag");
    }

    /**
     * 暗标名称备选列表（可修改）：A、B…Z、AA、AB…，每家供应商四个、至少 26 个，
     * 去掉上一轮（开标、在线评标、评标）用过的名称后仍够用
     *
     * @param supplierSize 供应商数
     */
    public static List<String> getDarkSupplierNameList(String appId, int supplierSize) {
        // Four names per supplier with a floor of 26: 3 suppliers give 26 names, A to Z, and 10
        // suppliers give 40 names, A to AN. The list is newly built, so callers can remove used
        // names from it.
        int size = Math.max(26, supplierSize * 4);
        List<String> names = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            names.add(toLetters(i));
        }
        return names;
    }

    /**
     * 评标是否暗标：开标单有暗标记录，暗标评标，且暗标类型与开标类型一致或为技术+商务
     */
    public static boolean isDarkEvaluation(String appId, Object bidOpenId, String openType) {
        DynamicObject bidDark = getBidDark(appId, bidOpenId);
        if (bidDark == null || !bidDark.getBoolean("darkbidevaluation")) {
            return false;
        }
        String darkType = bidDark.getString("darktype");
        // A MULTI dark type matches every open type; any other dark type must equal openType
        // exactly, and a null dark type gives false.
        return BidOpenTypeEnum.MULTI.getValue().equals(darkType) || (darkType != null && darkType.equals(openType));
    }

    /**
     * 开标单的评标暗标名
     *
     * @return Table<标段名称, 供应商id, 暗标名>
     */
    public static Table<String, Object, String> getEvaluationDark(String appId, Object bidOpenId) {
        Table<String, Object, String> darkTable = HashBasedTable.create();
        DynamicObject bidDark = getBidDark(appId, bidOpenId);
        if (bidDark == null) {
            return darkTable;
        }
        for (DynamicObject section : bidDark.getDynamicObjectCollection("evaluationsection")) {
            String sectionName = section.getString("evaluasectionname");
            for (DynamicObject row : section.getDynamicObjectCollection("evaluasupplierentry")) {
                DynamicObject supplier = row.getDynamicObject("evaluationsupplier");
                String darkName = row.getString("evaluationdarkname");
                // Rows missing a section name, supplier or dark name are skipped, and a later row
                // with the same section and supplier overwrites the earlier name.
                if (sectionName != null && supplier != null && darkName != null) {
                    darkTable.put(sectionName, supplier.getPkValue(), darkName);
                }
            }
        }
        return darkTable;
    }

    private static DynamicObject getBidDark(String appId, Object bidOpenId) {
        // Finds the app's bid-dark record whose bidopen field equals the given id; both callers
        // treat null as no dark settings.
        return BusinessDataServiceHelper.loadSingle(appId + "_biddark", new QFilter[]{new QFilter("bidopen", "=", bidOpenId)});
    }

    /**
     * 0 -> A, 25 -> Z, 26 -> AA
     */
    private static String toLetters(int index) {
        StringBuilder letters = new StringBuilder();
        // Each pass takes (i-1)%26 as the next letter from the right and moves on to (i-1)/26.
        // Index 27 gives i=28, so B, then i=1, so A, which yields AB.
        for (int i = index + 1; i > 0; i = (i - 1) / 26) {
            letters.insert(0, (char) ('A' + (i - 1) % 26));
        }
        return letters.toString();
    }
}
