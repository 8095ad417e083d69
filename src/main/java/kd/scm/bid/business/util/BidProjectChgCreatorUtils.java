/*
 * Builds a map from the responsibility codes "01" to "19" to the user of the bid project member
 * who covers each code. The two entry points differ only in where the member entries come from.
 * getCreator reloads the bid_project record by primary key, while getCreatorNew reads the entries
 * of the object it is given. Both hand the collection to getMemberEntityUser, which walks the
 * members in order and keeps the first user found for each code. A member flagged as director
 * overwrites all nineteen codes with its own user and ends the walk.
 */
package kd.scm.bid.business.util;

import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @descripton  创建人工具类
 */
public class BidProjectChgCreatorUtils {

    /**
     * Reads members from a newly loaded bid_project record with the same primary key, not from the
     * passed object, so member changes held only in the passed object are not seen; the passed
     * object must have a primary key set.
     */
    public static HashMap<String, DynamicObject> getCreator(DynamicObject bidProject) {
        // 查询在用的立项成员信息
        DynamicObject bidProjectData = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), "bid_project");

        DynamicObjectCollection memberEntity = bidProjectData.getDynamicObjectCollection("memberentity");

        return getMemberEntityUser(memberEntity);
    }

    /**
     * Uses the member entries already on the passed object, with no query, so the object must
     * carry the memberentity collection.
     */
    public static HashMap<String, DynamicObject> getCreatorNew(DynamicObject bidProject) {
        // 查询在用的立项成员信息
        DynamicObjectCollection memberEntity = bidProject.getDynamicObjectCollection("memberentity");

        return getMemberEntityUser(memberEntity);
    }

    /**
     * The first member whose respbusiness contains a code wins that code; later members only fill
     * codes still missing. Example: member A with "01,03" then member B with "03,05" gives 01 and
     * 03 to A and 05 to B. Codes no member covers are absent from the map, so a lookup of them
     * returns null, and an empty collection returns an empty map.
     */
    public static HashMap<String, DynamicObject> getMemberEntityUser(DynamicObjectCollection memberEntity) {
        HashMap<String, DynamicObject> map = new HashMap<>(64);
        for (DynamicObject member : memberEntity) {
            // 项目负责人赋值到所有类型上
            if (member.getBoolean("isdirector")) {
                // The director check runs before the per-code checks and overwrites codes already
                // filled by earlier members. The break means members after the director are never
                // read.
                map = isDirector(map, member);
                break;
            }
            String respbusiness = member.getString("respbusiness");
            // The null check keeps an earlier member's user; the match is a plain substring test
            // on respbusiness.
            if (map.get("01") == null && respbusiness.contains("01")) {
                map.put("01", member.getDynamicObject("user"));
            }
            if (map.get("02") == null && respbusiness.contains("02")) {
                map.put("02", member.getDynamicObject("user"));
            }
            if (map.get("03") == null && respbusiness.contains("03")) {
                map.put("03", member.getDynamicObject("user"));
            }
            if (map.get("04") == null && respbusiness.contains("04")) {
                map.put("04", member.getDynamicObject("user"));
            }
            if (map.get("05") == null && respbusiness.contains("05")) {
                map.put("05", member.getDynamicObject("user"));
            }
            if (map.get("06") == null && respbusiness.contains("06")) {
                map.put("06", member.getDynamicObject("user"));
            }
            if (map.get("07") == null && respbusiness.contains("07")) {
                map.put("07", member.getDynamicObject("user"));
            }
            if (map.get("08") == null && respbusiness.contains("08")) {
                map.put("08", member.getDynamicObject("user"));
            }
            if (map.get("09") == null && respbusiness.contains("09")) {
                map.put("09", member.getDynamicObject("user"));
            }
            if (map.get("10") == null && respbusiness.contains("10")) {
                map.put("10", member.getDynamicObject("user"));
            }
            if (map.get("11") == null && respbusiness.contains("11")) {
                map.put("11", member.getDynamicObject("user"));
            }
            if (map.get("12") == null && respbusiness.contains("12")) {
                map.put("12", member.getDynamicObject("user"));
            }
            if (map.get("13") == null && respbusiness.contains("13")) {
                map.put("13", member.getDynamicObject("user"));
            }
            if (map.get("14") == null && respbusiness.contains("14")) {
                map.put("14", member.getDynamicObject("user"));
            }
            if (map.get("15") == null && respbusiness.contains("15")) {
                map.put("15", member.getDynamicObject("user"));
            }
            if (map.get("16") == null && respbusiness.contains("16")) {
                map.put("16", member.getDynamicObject("user"));
            }
            if (map.get("17") == null && respbusiness.contains("17")) {
                map.put("17", member.getDynamicObject("user"));
            }
            if (map.get("18") == null && respbusiness.contains("18")) {
                map.put("18", member.getDynamicObject("user"));
            }
            if (map.get("19") == null && respbusiness.contains("19")) {
                map.put("19", member.getDynamicObject("user"));
            }
        }
        return map;
    }

    /**
     * Mutates the passed map in place and returns the same instance, setting all nineteen codes to
     * the member's user regardless of their earlier values.
     */
    private static HashMap isDirector(HashMap<String, DynamicObject> map, DynamicObject member) {
        map.put("01", member.getDynamicObject("user"));
        map.put("02", member.getDynamicObject("user"));
        map.put("03", member.getDynamicObject("user"));
        map.put("04", member.getDynamicObject("user"));
        map.put("05", member.getDynamicObject("user"));
        map.put("06", member.getDynamicObject("user"));
        map.put("07", member.getDynamicObject("user"));
        map.put("08", member.getDynamicObject("user"));
        map.put("09", member.getDynamicObject("user"));
        map.put("10", member.getDynamicObject("user"));
        map.put("11", member.getDynamicObject("user"));
        map.put("12", member.getDynamicObject("user"));
        map.put("13", member.getDynamicObject("user"));
        map.put("14", member.getDynamicObject("user"));
        map.put("15", member.getDynamicObject("user"));
        map.put("16", member.getDynamicObject("user"));
        map.put("17", member.getDynamicObject("user"));
        map.put("18", member.getDynamicObject("user"));
        map.put("19", member.getDynamicObject("user"));
        return map;
    }
}
