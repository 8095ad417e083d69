/*
 * Reads app parameters for one app and organization through the platform service and turns switch
 * values into booleans.
 */
package kd.scm.bid.common.util;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 应用参数工具类
 */
public class SystemParamHelper {

    /**
     * 取开关类参数，未设置时为 false
     *
     * @param appId 应用（bid、rebm）
     * @param orgId 组织id
     * @param key   参数标识
     */
    public static boolean getSystemParameter(String appId, long orgId, String key) {
        Object value = getSystemParameterValue(appId, orgId, key);
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Non-Boolean values are compared as trimmed text: "1" and " TRUE " give true, while "0",
        // "yes" or an empty string give false.
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    /**
     * 取参数值，未设置时为 null
     */
    public static Object getSystemParameterValue(String appId, long orgId, String key) {
        return SystemParamServiceHelper.getAppParameter(appId, orgId, key);
    }
}
