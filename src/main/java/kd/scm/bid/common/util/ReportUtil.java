/*
 * Sums per-document durations in milliseconds for one report node, skipping any pair of times with
 * a null side.
 */
package kd.scm.bid.common.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 招标报表工具类
 */
public class ReportUtil {

    /**
     * 计算环节时长（毫秒）：各单据编制时长（创建到提交）加审批时长（提交到审核）；
     * 发布（fb）取创建到实际发布，开标（kb）取创建到实际开标。时间为空的不计。
     *
     * @param docs    环节单据
     * @param nodeKey 环节标识：bsbz、gfrw、bdbz、zbjd、fb、kb、pb、db
     */
    public static long getNodeTime(DynamicObject[] docs, String nodeKey) {
        if (docs == null) {
            return 0L;
        }
        long bzTime = 0L;
        long spTime = 0L;
        long jdTime = 0L;
        for (DynamicObject doc : docs) {
            Date createTime = doc.getDate("createtime");
            Date submitTime = doc.getDate("submittime");
            Date auditTime = doc.getDate("auditdate");
            bzTime += interval(createTime, submitTime);
            spTime += interval(submitTime, auditTime);
            if ("fb".equals(nodeKey)) {
                jdTime += interval(createTime, doc.getDate("realbidpublishdate"));
            } else if ("kb".equals(nodeKey)) {
                jdTime += interval(createTime, doc.getDate("realbidopendate"));
            }
        }
        // For fb and kb only the creation-to-actual-date sum is returned and the other two sums
        // are dropped; any other key, unknown ones included, gives compile plus approval. Example:
        // created at 0 h, submitted at 2 h, audited at 5 h gives 2 h + 3 h = 18,000,000 ms.
        if ("fb".equals(nodeKey) || "kb".equals(nodeKey)) {
            return jdTime;
        }
        return bzTime + spTime;
    }

    private static long interval(Date start, Date end) {
        if (start == null || end == null) {
            return 0L;
        }
        // An end earlier than its start adds a negative amount.
        return end.getTime() - start.getTime();
    }
}
