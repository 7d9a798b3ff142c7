// Stands in for xUtils 2 (com.lidroid.xutils): a SELECT over one entity class's table.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Selector {

    private final Class<?> entityType;
    private final List<WhereBuilder> wheres = new ArrayList<WhereBuilder>();
    private final StringBuilder orderBy = new StringBuilder();
    private int limit = -1;

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    public Selector where(WhereBuilder whereBuilder) {
        wheres.clear();
        wheres.add(whereBuilder);
        return this;
    }

    public Selector where(String columnName, String op, Object value) {
        return where(WhereBuilder.b(columnName, op, value));
    }

    /**
     * Joins the builder to the conditions so far with AND; with none so far it becomes them.
     */
    public Selector and(WhereBuilder whereBuilder) {
        wheres.add(whereBuilder);
        return this;
    }

    public Selector orderBy(String columnName) {
        return orderBy(columnName, false);
    }

    public Selector orderBy(String columnName, boolean desc) {
        if (orderBy.length() > 0) {
            orderBy.append(", ");
        }
        orderBy.append('"').append(columnName).append(desc ? "\" DESC" : "\" ASC");
        return this;
    }

    public Selector limit(int limit) {
        this.limit = limit;
        return this;
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    /** The values for the "?" placeholders of toSql, in order. */
    public String[] getArgs() {
        List<String> args = new ArrayList<String>();
        for (WhereBuilder where : wheres) {
            Collections.addAll(args, where.getArgs());
        }
        return args.toArray(new String[args.size()]);
    }

    /**
     * Unlike xUtils, whose Selector writes its SQL in toString with the table name read from the
     * entity class, this stub takes the table name from the caller.
     */
    public String toSql(String tableName) {
        StringBuilder sql = new StringBuilder("SELECT * FROM \"").append(tableName).append('"');
        for (int i = 0; i < wheres.size(); i++) {
            sql.append(i == 0 ? " WHERE (" : " AND (").append(wheres.get(i)).append(')');
        }
        if (orderBy.length() > 0) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (limit >= 0) {
            sql.append(" LIMIT ").append(limit);
        }
        return sql.toString();
    }
}
