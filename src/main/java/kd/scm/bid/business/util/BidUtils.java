/*
 * Small static helpers shared by the bid code: converting between date strings and Date values
 * with a given pattern, testing lists for emptiness, replacing null with a default, and taking the
 * app prefix from an entity name.
 */
package kd.scm.bid.business.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;

/**
 * bid基础方法工具类
 */
public class BidUtils {

    /**
     * yyyy-MM-dd
     */
    public static final String DATE_FORMAT_YYYY_MM_DD = "yyyy-MM-dd";

    /**
     * 字符串转换为日期
     *
     * @param strDate
     * @param format
     * @return
     */
    public static Date strToDate(final String strDate, final String format) {
        // A blank text or blank pattern returns null instead of throwing.
        if (StringUtils.isBlank(strDate) || StringUtils.isBlank(format)) {
            return null;
        }
        // A new formatter is built on each call, so no formatter instance is shared between calls.
        final SimpleDateFormat formatter = new SimpleDateFormat(format);
        final ParsePosition pos = new ParsePosition(0);
        // The ParsePosition overload returns null when the text does not match the pattern, rather
        // than throwing. It also accepts text that has extra characters after a valid date and
        // ignores them.
        return formatter.parse(strDate, pos);
    }

    /**
     * 日期转换为字符串
     *
     * @param date
     * @param format
     * @return
     */
    public static String formatDate(final Date date, final String format) {
        if (date == null || StringUtils.isBlank(format)) {
            return null;
        }
        final SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(date);
    }

    public static boolean isListEmpty(final List list) {
        return list == null || list.size() == 0;
    }

    public static boolean isListNotEmpty(final List list) {
        return !BidUtils.isListEmpty(list);
    }

    public static Object nullToEmpty(final Object srcObj) {
        if (srcObj == null) {
            return "";
        }

        return srcObj;
    }

    public static Object nullToZero(final Object srcObj) {
        if (srcObj == null) {
            // Returns the string "0", not a number, so callers get a String when the input is
            // null.
            return "0";
        }

        return srcObj;
    }

    /**
     * Returns the part of the name before the first underscore, for example "rebm_project" gives
     * "rebm". A name with no underscore comes back whole. The "bid" fallback is reached only when
     * split yields an empty array, which happens when the name consists solely of underscores. A
     * null name throws NullPointerException.
     */
    public static String getAppID(final String entityName)
    {
        String app = "bid";
        final String[] result = entityName.split("_");
        if(result != null && result.length != 0){
            return result[0];
        }
        return app;

    }

}
