/*
 * Reads the ispublicbid flag of the bid mode referenced by a bid project, giving false when the
 * project or its bid mode is null.
 */
package kd.scm.bid.formplugin.bill.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 招标方式 Helper
 */
public class BidModeHelper {

    /**
     * 招标立项的招标方式是否为公开招标
     */
    public static boolean isPublicBidding(DynamicObject bidProject) {
        if (bidProject == null) {
            return false;
        }
        DynamicObject bidMode = bidProject.getDynamicObject("bidmode");
        return bidMode != null && bidMode.getBoolean("ispublicbid");
    }
}
