/*
 * Copies each row's Chinese (zh_CN) bid project name into the fbidprojectname column of the given
 * table and of its "_l" multilingual table. One left-join query reads, for each row of the table,
 * the project's zh_CN name and whether a zh_CN language row already exists. Rows with no language
 * row get one inserted first. Then both tables are batch-updated, so afterwards every row with a
 * named project carries that name in both places.
 */
package kd.scm.bid.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.Uuid16;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BidBackBidUpdateHelper {

    /*按招标项目名称回写指定表及其多语言表的项目名称字段*/
    public static void updateName(String tableName) {
        String sql = "select t1.fid as id,t2.fname as bidprojectname,t3.fid as langid from " + tableName + " t1 left join t_bid_project_l t2 on t1.fbidprojectid = t2.fid and t2.flocaleid = 'zh_CN'"
                + " left join " + tableName + "_l t3 on t1.fid = t3.fid and t3.flocaleid = 'zh_CN'";
        Set<Object> langIds = new HashSet<>(16);
        // The callback returns the id-to-name map and also fills langIds as a side effect,
        // recording which ids already have a zh_CN row in the "_l" table.
        Map<Object, String> reMap = DB.query(DBRoute.of("scm"), sql, rs -> {
            Map<Object, String> resultMap = new HashMap<>(16);
            while (rs.next()) {
                long id = rs.getLong("id");
                String bidprojectname = rs.getString("bidprojectname");
                // Rows whose project has no zh_CN name are left out of the map, so neither table
                // is written for them.
                if (bidprojectname != null) {
                    resultMap.put(id, bidprojectname);
                }
                if (rs.getObject("langid") != null) {
                    langIds.add(id);
                }
            }
            return resultMap;
        });
        // A null or empty result means no row has a project name, so nothing is inserted or
        // updated.
        if (reMap != null && !reMap.isEmpty()) {
            String insertSql = "insert into " + tableName + "_l(fpkid,fid,flocaleid,fbidprojectname)values(?,?,'zh_CN',?)";
            List<Object[]> paramList = new ArrayList<>();
            List<Object[]> uParamList = new ArrayList<>();
            reMap.forEach((key, value) -> {
                String pkid = Uuid16.create().toString();
                // Inserts only the missing zh_CN rows. The update of the "_l" table below then
                // runs for every id, including the rows just inserted.
                if (!langIds.contains(key)) {
                    paramList.add(new Object[]{pkid, key, value});
                }
                // The parameter order is name then id, matching "set fbidprojectname = ? where fid
                // = ?" in both update statements.
                uParamList.add(new Object[]{value, key});
            });
            if (paramList.size() > 0) {
                DB.executeBatch(DBRoute.of("scm"), insertSql, paramList);
            }
            if (uParamList.size() > 0) {
                String updateSql = "update " + tableName + " set fbidprojectname = ? where fid = ?";
                DB.executeBatch(DBRoute.of("scm"), updateSql, uParamList);
                DB.executeBatch(DBRoute.of("scm"), "update " + tableName + "_l set fbidprojectname = ? where fid = ? and flocaleid = 'zh_CN'", uParamList);
            }
        } else {
            return;
        }
    }

}
