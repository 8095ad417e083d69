// Stand-in for the Kingdee Cosmic platform: SQL text built piece by piece, with its bind parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text) {
        sql.append(text);
        return this;
    }

    /** Appends {@code column IN (?,?,..)} with one parameter per value; an empty list gives a false condition. */
    public SqlBuilder appendIn(String column, List<?> values) {
        if (values == null || values.isEmpty()) {
            sql.append(" 1 = 0");
            return this;
        }
        sql.append(' ').append(column).append(" IN (");
        for (int i = 0; i < values.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
            params.add(values.get(i));
        }
        sql.append(')');
        return this;
    }

    String getSql() {
        return sql.toString();
    }

    Object[] getParams() {
        return params.toArray();
    }
}
