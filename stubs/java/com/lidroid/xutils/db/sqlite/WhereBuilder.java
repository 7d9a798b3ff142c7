// Stands in for xUtils 2 (com.lidroid.xutils): a WHERE clause whose values are bound as parameters.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

public class WhereBuilder {

    private final StringBuilder clause = new StringBuilder();
    private final List<String> args = new ArrayList<String>();

    private WhereBuilder() {
    }

    public static WhereBuilder b(String columnName, String op, Object value) {
        return new WhereBuilder().append(null, columnName, op, value);
    }

    public WhereBuilder and(String columnName, String op, Object value) {
        return append("AND", columnName, op, value);
    }

    public WhereBuilder or(String columnName, String op, Object value) {
        return append("OR", columnName, op, value);
    }

    /**
     * "==" is written "=" and "!=" "<>"; a null value gives IS NULL or IS NOT NULL.
     */
    private WhereBuilder append(String join, String columnName, String op, Object value) {
        if (join != null && clause.length() > 0) {
            clause.append(' ').append(join).append(' ');
        }
        op = op.trim();
        if ("==".equals(op)) {
            op = "=";
        } else if ("!=".equals(op)) {
            op = "<>";
        }
        clause.append('"').append(columnName).append('"');
        if (value == null) {
            clause.append("<>".equals(op) ? " IS NOT NULL" : " IS NULL");
        } else {
            clause.append(' ').append(op).append(" ?");
            args.add(value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value));
        }
        return this;
    }

    /** The values for the clause's "?" placeholders, in order. */
    public String[] getArgs() {
        return args.toArray(new String[args.size()]);
    }

    /** The clause without the WHERE keyword, "?" in place of each value. */
    @Override
    public String toString() {
        return clause.toString();
    }
}
