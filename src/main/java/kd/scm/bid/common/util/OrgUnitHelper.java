/*
 * Gives the root organization id in two ways: a fixed constant, which BidDarkUtil passes to
 * SystemParamHelper, and a lookup through the platform org service.
 */
package kd.scm.bid.common.util;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 组织工具类
 */
public class OrgUnitHelper {

    /**
     * 平台根组织id（系统参数按根组织取）
     */
    public static final long ROOT_ORG_ID = 100000L;

    /**
     * 取根组织id：组织结构中没有上级的组织
     */
    public static long getRootOrgId() {
        return OrgUnitServiceHelper.getRootOrgId();
    }
}
