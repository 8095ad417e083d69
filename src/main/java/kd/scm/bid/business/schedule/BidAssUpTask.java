/*
 * Fills in the missing bid project id on invitation summary rows, using plain SQL on the scm
 * route. updateAssData finds summary ids whose project id is null or zero and passes them in
 * groups of 300 to updateAssDataDetail. That method looks up one invitation row per summary and
 * writes the project id back in one batch.
 */
package kd.scm.bid.business.schedule;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

/**
 * description: 向标包邀请汇总表中写入招标项目ID
 */
public class BidAssUpTask extends AbstractTask {

    private static final String dbRoute = "scm";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        updateAssData();
    }

    /**
     * description: 向标包邀请汇总表中写入招标项目ID
     */
    public void updateAssData() {
        // 查询漏写项目ID数据
        String sql = "select fid from t_bid_bidassinvitesum where fbidprojectid is null or fbidprojectid = 0";
        List<Long> bidAssIdList = DB.query(DBRoute.of(dbRoute), sql, new Object[0], rs -> {
            List<Long> ret = new ArrayList<Long>(64);
            while (rs.next()) {
                ret.add(rs.getLong(1));
            }
            return ret;
        });
        // If every summary already has a project id, the method returns before any grouping or
        // update.
        if (bidAssIdList.isEmpty()) {
            return;
        }
        // 分组每300条
        Lists.partition(bidAssIdList, 300).forEach(idlist -> {
            // 更新汇总数据
            updateAssDataDetail(idlist);
        });

    }

    /**
     * description: 更新汇总数据
     *
     * @param idlist 汇总数据ID列表
     */
    public void updateAssDataDetail(List<Long> idlist) {
        StringJoiner joiner = new StringJoiner(",");
        for (Long id : idlist) {
            joiner.add(String.valueOf(id));
        }
        // The ids are joined with commas into the in list, so a group of 300 ids gives a list of
        // 300 numbers. Grouping keeps that list bounded.
        String sql = String.format("select fbidproject, fbidassinvitesum from t_bid_bidassinvite where fbidassinvitesum in (%1$s)", joiner.toString());
        List<Object[]> relist = DB.query(DBRoute.of(dbRoute), sql, new Object[0], rs -> {
            List<Object[]> list = new ArrayList<Object[]>(64);
            List<Object> haslist = new ArrayList<Object>(64);
            while (rs.next()) {
                // Only the first invitation row returned for each summary id is kept. A summary
                // with several invitations gets the project of whichever row comes first.
                if (!haslist.contains(rs.getLong(2))) {
                    // Each pair is ordered as project id then summary id, to match the two
                    // parameters of the update statement below.
                    list.add(new Object[] {rs.getLong(1), rs.getLong(2)});
                    haslist.add(rs.getLong(2));
                }
            }
            return list;
        });
        // Summary ids with no invitation rows stay unchanged, so the next run selects them again.
        if (relist.isEmpty()) {
            return;
        }
        sql = "update t_bid_bidassinvitesum set fbidprojectid = ? where fid = ?";
        DB.executeBatch(DBRoute.of(dbRoute), sql, relist);
    }

}
