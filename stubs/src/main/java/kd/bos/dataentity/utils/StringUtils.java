// Stand-in for the Kingdee Cosmic platform: string helpers.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static String substringBeforeLast(String s, String separator) {
        if (isEmpty(s) || isEmpty(separator)) {
            return s;
        }
        int pos = s.lastIndexOf(separator);
        return pos == -1 ? s : s.substring(0, pos);
    }
}
