package kd.scm.bid.common.constant;

/**
 * 表单标识：按调用类所属应用（bid / rebm）拼接 appId_key
 */
public final class FormTypeConstants {

    private static final String APP_BID = "bid";

    private static final String APP_REBM = "rebm";

    private FormTypeConstants() {
    }

    /**
     * @param key    表单标识后缀，如 "project"
     * @param caller 调用类，kd.scm.rebm 下的类取 rebm，其它取 bid
     * @return 如 "bid_project"
     */
    public static String getFormConstant(String key, Class<?> caller) {
        String appId = caller != null && caller.getName().contains("." + APP_REBM + ".") ? APP_REBM : APP_BID;
        return appId + "_" + key;
    }
}
