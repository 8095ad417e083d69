/*
 * Tells whether a user holds the bid administrator role by looking for a perm_userrole row that
 * links the user id to BID_ADMIN_ROLE_ID.
 */
package kd.scm.bid.common.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 通用工具类
 */
public class CommonUtil {

    /**
     * 招标管理员角色id
     */
    public static final String BID_ADMIN_ROLE_ID = "/FFXFSRKI73+";

    /**
     * 用户是否招标管理员：分配了招标管理员角色（perm_userrole）
     *
     * @param appId  应用（bid、rebm），两个应用共用管理员角色
     * @param userId 用户id
     */
    public static boolean isBidAdmin(String appId, long userId) {
        // True as soon as one matching row exists; duplicate assignments change nothing.
        return QueryServiceHelper.exists("perm_userrole", new QFilter[]{
                new QFilter("user", "=", userId), new QFilter("role", "=", BID_ADMIN_ROLE_ID)});
    }
}
