// Stand-in for the Kingdee Cosmic platform: the callback that reads the rows of a DB.query.
package kd.bos.db;

import java.sql.ResultSet;
import java.sql.SQLException;

@FunctionalInterface
public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws SQLException;
}
