/*
 * Two null-tolerant date helpers: one moves a date to the last second of its day, the other
 * compares two dates.
 */
package kd.scm.bid.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtils {

    /**
     * 当天的 23:59:59，date 为空返回 null
     */
    public static Date endOfDay(Date date) {
        if (date == null) {
            return null;
        }
        // Calendar.getInstance uses the JVM default time zone, so the day is that zone's; e.g.
        // 10:15:30.500 becomes 23:59:59.000 on the same date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * a 晚于 b 返回 1，早于返回 -1，相等或任一为空返回 0
     */
    public static int compareDate(Date a, Date b) {
        if (a == null || b == null) {
            return 0;
        }
        // Date.compareTo yields -1, 0 or 1 here.
        return a.compareTo(b);
    }
}
