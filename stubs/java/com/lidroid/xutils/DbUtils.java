// Stands in for xUtils 2 (com.lidroid.xutils): stores annotated entity classes in SQLite.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Finder;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.IOUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One SQLite database. Each entity class is a table: its @Id (or a field named id or _id, in the
 * class or a superclass) is the primary key, and every other non-static, non-@Transient field of
 * type int, long, boolean, double, float (or their wrappers) or String is a column named by
 * @Column, else by the field. Tables are created on the first write; reads and deletes on a table
 * not yet created find nothing. Values always go into the SQL as bound parameters.
 */
public class DbUtils {

    public interface DbUpgradeListener {
        void onUpgrade(DbUtils db, int oldVersion, int newVersion);
    }

    private static final Map<String, DbUtils> instances = new HashMap<String, DbUtils>();
    private static final Map<Class<?>, TableInfo> tableInfos = new ConcurrentHashMap<Class<?>, TableInfo>();

    private final SQLiteDatabase database;
    private final Set<String> knownTables = Collections.synchronizedSet(new HashSet<String>());

    private DbUtils(SQLiteDatabase database) {
        this.database = database;
    }

    public static DbUtils create(Context context) {
        return create(context, "xUtils.db");
    }

    public static DbUtils create(Context context, String dbName) {
        return create(context, dbName, 1, null);
    }

    /**
     * Opens the database file once; later calls for the same file return the same instance. When
     * the file holds another version, the listener is told, or without one every table is dropped.
     */
    public static synchronized DbUtils create(Context context, String dbName, int dbVersion,
                                              DbUpgradeListener listener) {
        String path = context.getDatabasePath(dbName).getPath();
        DbUtils dbUtils = instances.get(path);
        if (dbUtils == null) {
            dbUtils = new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
            instances.put(path, dbUtils);
        }
        int oldVersion = dbUtils.database.getVersion();
        if (oldVersion != dbVersion) {
            if (oldVersion != 0) {
                if (listener != null) {
                    listener.onUpgrade(dbUtils, oldVersion, dbVersion);
                } else {
                    dbUtils.dropAllTables();
                }
            }
            dbUtils.database.setVersion(dbVersion);
        }
        return dbUtils;
    }

    public <T> T findById(Class<T> entityType, Object idValue) throws DbException {
        TableInfo table = tableInfo(entityType);
        if (!tableExists(table)) {
            return null;
        }
        WhereBuilder where = WhereBuilder.b(table.id.name, "=", idValue);
        List<T> list = query(entityType, table, Selector.from(entityType).where(where).toSql(table.name),
                where.getArgs(), true);
        return list.isEmpty() ? null : list.get(0);
    }

    @SuppressWarnings("unchecked")
    public <T> T findFirst(Selector selector) throws DbException {
        TableInfo table = tableInfo(selector.getEntityType());
        if (!tableExists(table)) {
            return null;
        }
        List<T> list = (List<T>) query(selector.getEntityType(), table, selector.toSql(table.name),
                selector.getArgs(), true);
        return list.isEmpty() ? null : list.get(0);
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> findAll(Selector selector) throws DbException {
        TableInfo table = tableInfo(selector.getEntityType());
        if (!tableExists(table)) {
            return null;
        }
        return (List<T>) query(selector.getEntityType(), table, selector.toSql(table.name), selector.getArgs(),
                false);
    }

    public <T> List<T> findAll(Class<T> entityType) throws DbException {
        return findAll(Selector.from(entityType));
    }

    /** A plain INSERT; an unset auto-increment id is left to SQLite. */
    public void save(Object entity) throws DbException {
        TableInfo table = tableInfo(entity.getClass());
        createTableIfNotExists(table);
        insert(entity, table, false);
    }

    /**
     * An auto-increment id that is unset (0 or null) is inserted and the new id written back;
     * a set one is updated by id. Any other id replaces the row with that key.
     */
    public void saveOrUpdate(Object entity) throws DbException {
        TableInfo table = tableInfo(entity.getClass());
        createTableIfNotExists(table);
        if (!table.autoIncrement) {
            try {
                database.replaceOrThrow(table.name, null, values(entity, table, true));
            } catch (RuntimeException e) {
                throw new DbException(e);
            }
        } else if (isUnset(table.id.get(entity))) {
            insert(entity, table, true);
        } else {
            update(table, values(entity, table, false), WhereBuilder.b(table.id.name, "=", table.id.get(entity)));
        }
    }

    public void saveOrUpdateAll(List<?> entities) throws DbException {
        // This method and every other ...All method here always run their loop in one SQLite
        // transaction; xUtils 2 opens a transaction only after configAllowTransaction(true), which
        // is off by default, and otherwise only takes its own write lock.
        database.beginTransaction();
        try {
            for (Object entity : entities) {
                saveOrUpdate(entity);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /** Inserts each entity, writing a new auto-increment id back into it. */
    public void saveBindingIdAll(List<?> entities) throws DbException {
        database.beginTransaction();
        try {
            for (Object entity : entities) {
                TableInfo table = tableInfo(entity.getClass());
                createTableIfNotExists(table);
                insert(entity, table, true);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Sets the named columns (all when none are named; unknown names are ignored) of the row with
     * the entity's id.
     */
    public void update(Object entity, String... updateColumnNames) throws DbException {
        TableInfo table = tableInfo(entity.getClass());
        Object idValue = table.id.get(entity);
        if (idValue == null) {
            throw new DbException("id of " + entity.getClass().getName() + " is null");
        }
        update(entity, WhereBuilder.b(table.id.name, "=", idValue), updateColumnNames);
    }

    /** Sets the named columns (all when none are named) of the rows the where builder selects. */
    public void update(Object entity, WhereBuilder whereBuilder, String... updateColumnNames) throws DbException {
        TableInfo table = tableInfo(entity.getClass());
        createTableIfNotExists(table);
        update(table, values(entity, table, false, updateColumnNames), whereBuilder);
    }

    public void updateAll(List<?> entities, String... updateColumnNames) throws DbException {
        database.beginTransaction();
        try {
            for (Object entity : entities) {
                update(entity, updateColumnNames);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public void updateAll(List<?> entities, WhereBuilder whereBuilder, String... updateColumnNames)
            throws DbException {
        database.beginTransaction();
        try {
            for (Object entity : entities) {
                update(entity, whereBuilder, updateColumnNames);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public void delete(Object entity) throws DbException {
        TableInfo table = tableInfo(entity.getClass());
        Object idValue = table.id.get(entity);
        if (idValue == null) {
            throw new DbException("id of " + entity.getClass().getName() + " is null");
        }
        delete(table, WhereBuilder.b(table.id.name, "=", idValue));
    }

    public void delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
        delete(tableInfo(entityType), whereBuilder);
    }

    public void deleteById(Class<?> entityType, Object idValue) throws DbException {
        TableInfo table = tableInfo(entityType);
        delete(table, WhereBuilder.b(table.id.name, "=", idValue));
    }

    public void deleteAll(List<?> entities) throws DbException {
        database.beginTransaction();
        try {
            for (Object entity : entities) {
                delete(entity);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public void deleteAll(Class<?> entityType) throws DbException {
        delete(tableInfo(entityType), null);
    }

    /** Runs the SQL as given; the caller closes the cursor. */
    public Cursor execQuery(String sql) throws DbException {
        try {
            return database.rawQuery(sql, null);
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    private static TableInfo tableInfo(Class<?> entityType) throws DbException {
        TableInfo table = tableInfos.get(entityType);
        if (table == null) {
            table = new TableInfo(entityType);
            tableInfos.put(entityType, table);
        }
        return table;
    }

    private boolean tableExists(TableInfo table) throws DbException {
        if (knownTables.contains(table.name)) {
            return true;
        }
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
                    new String[]{table.name});
            if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
                knownTables.add(table.name);
                return true;
            }
            return false;
        } catch (RuntimeException e) {
            throw new DbException(e);
        } finally {
            IOUtils.closeQuietly(cursor);
        }
    }

    private void createTableIfNotExists(TableInfo table) throws DbException {
        if (knownTables.contains(table.name)) {
            return;
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(table.name).append("\" (\"")
                .append(table.id.name).append(table.autoIncrement ? "\" INTEGER PRIMARY KEY AUTOINCREMENT"
                        : "\" " + sqlType(table.id.field.getType()) + " PRIMARY KEY");
        for (ColumnInfo column : table.columns.values()) {
            sql.append(", \"").append(column.name).append("\" ").append(sqlType(column.field.getType()));
        }
        try {
            database.execSQL(sql.append(')').toString());
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
        knownTables.add(table.name);
    }

    private void dropAllTables() {
        List<String> names = new ArrayList<String>();
        Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name <> 'android_metadata' AND name NOT LIKE 'sqlite_%'", null);
        try {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        } finally {
            IOUtils.closeQuietly(cursor);
        }
        for (String name : names) {
            database.execSQL("DROP TABLE \"" + name.replace("\"", "\"\"") + "\"");
        }
        knownTables.clear();
    }

    private void insert(Object entity, TableInfo table, boolean bindId) throws DbException {
        long rowId;
        try {
            rowId = database.insertOrThrow(table.name, null, values(entity, table, true));
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
        if (bindId && table.autoIncrement) {
            Class<?> idType = table.id.field.getType();
            table.id.set(entity, idType == int.class || idType == Integer.class ? (Object) (int) rowId : rowId);
        }
    }

    private void update(TableInfo table, ContentValues values, WhereBuilder whereBuilder) throws DbException {
        if (values.size() == 0) {
            return;
        }
        try {
            database.update(table.name, values, whereBuilder == null ? null : whereBuilder.toString(),
                    whereBuilder == null ? null : whereBuilder.getArgs());
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    private void delete(TableInfo table, WhereBuilder whereBuilder) throws DbException {
        if (!tableExists(table)) {
            return;
        }
        try {
            database.delete(table.name, whereBuilder == null ? null : whereBuilder.toString(),
                    whereBuilder == null ? null : whereBuilder.getArgs());
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    /**
     * Rows to entities: each is made by its no-argument constructor, the id is set first, then
     * the columns (through setters where there are any, whose side effects may read the id), then
     * the @Finder lists are filled.
     */
    private <T> List<T> query(Class<T> entityType, TableInfo table, String sql, String[] args, boolean firstOnly)
            throws DbException {
        List<T> list = new ArrayList<T>();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, args);
            Constructor<T> constructor = entityType.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                T entity = constructor.newInstance();
                table.id.read(cursor, entity);
                for (ColumnInfo column : table.columns.values()) {
                    column.read(cursor, entity);
                }
                list.add(entity);
                if (firstOnly) {
                    break;
                }
            }
        } catch (DbException e) {
            throw e;
        } catch (Exception e) {
            throw new DbException(e);
        } finally {
            IOUtils.closeQuietly(cursor);
        }
        for (T entity : list) {
            for (Field field : table.finders) {
                Finder finder = field.getAnnotation(Finder.class);
                ColumnInfo valueColumn = finder.valueColumn().equals(table.id.name) ? table.id
                        : table.columns.get(finder.valueColumn());
                if (valueColumn == null) {
                    throw new DbException("no column " + finder.valueColumn() + " in " + table.name);
                }
                // The field is read here as a List of the target entity type. xUtils 2 also
                // accepts a field of the entity type itself, filled with the first match, or a
                // FinderLazyLoader.
                Class<?> targetType = (Class<?>) ((ParameterizedType) field.getGenericType())
                        .getActualTypeArguments()[0];
                try {
                    field.set(entity, findAll(Selector.from(targetType)
                            .where(finder.targetColumn(), "=", valueColumn.get(entity))));
                } catch (IllegalAccessException e) {
                    throw new DbException(e);
                }
            }
        }
        return list;
    }

    /**
     * The entity's column values, with the id unless withId is false or it is an unset
     * auto-increment id; only the named columns when names are given.
     */
    private static ContentValues values(Object entity, TableInfo table, boolean withId, String... columnNames)
            throws DbException {
        ContentValues values = new ContentValues();
        if (withId && !(table.autoIncrement && isUnset(table.id.get(entity)))) {
            put(values, table.id.name, table.id.get(entity));
        }
        if (columnNames == null || columnNames.length == 0) {
            for (ColumnInfo column : table.columns.values()) {
                put(values, column.name, column.get(entity));
            }
        } else {
            for (String name : columnNames) {
                ColumnInfo column = table.columns.get(name);
                if (column != null) {
                    put(values, column.name, column.get(entity));
                }
            }
        }
        return values;
    }

    private static void put(ContentValues values, String name, Object value) {
        if (value == null) {
            values.putNull(name);
        } else if (value instanceof Boolean) {
            values.put(name, (Boolean) value ? 1 : 0);
        } else if (value instanceof Integer) {
            values.put(name, (Integer) value);
        } else if (value instanceof Long) {
            values.put(name, (Long) value);
        } else if (value instanceof Double) {
            values.put(name, (Double) value);
        } else if (value instanceof Float) {
            values.put(name, (Float) value);
        } else {
            values.put(name, value.toString());
        }
    }

    private static boolean isUnset(Object idValue) {
        return idValue == null || ((Number) idValue).longValue() == 0;
    }

    private static String sqlType(Class<?> type) {
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == boolean.class || type == Boolean.class) {
            return "INTEGER";
        }
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        }
        return type == String.class ? "TEXT" : null;
    }

    /** How one entity class maps to its table. */
    private static final class TableInfo {
        final String name;
        final ColumnInfo id;
        final boolean autoIncrement;
        /** Every column but the id; for two fields with one column name, the first declared. */
        final Map<String, ColumnInfo> columns = new LinkedHashMap<String, ColumnInfo>();
        final List<Field> finders = new ArrayList<Field>();

        TableInfo(Class<?> entityType) throws DbException {
            Table tableAnnotation = entityType.getAnnotation(Table.class);
            name = tableAnnotation != null ? tableAnnotation.name() : entityType.getName().replace('.', '_');
            ColumnInfo idColumn = null;
            for (Class<?> type = entityType; type != null && type != Object.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) || field.isAnnotationPresent(Transient.class)) {
                        continue;
                    }
                    if (field.isAnnotationPresent(Finder.class)) {
                        field.setAccessible(true);
                        finders.add(field);
                        continue;
                    }
                    // Only int, long, boolean, double, float, their wrappers and String become
                    // columns in this stub, and fields of any other type are skipped. xUtils 2
                    // also maps types such as java.util.Date, byte[], short and char through its
                    // column converters.
                    if (sqlType(field.getType()) == null) {
                        continue;
                    }
                    Id idAnnotation = field.getAnnotation(Id.class);
                    if (idAnnotation != null) {
                        if (idColumn == null) {
                            String column = idAnnotation.column();
                            if (column.length() == 0) {
                                column = field.getName();
                            }
                            idColumn = new ColumnInfo(entityType, column, field);
                        }
                        continue;
                    }
                    Column columnAnnotation = field.getAnnotation(Column.class);
                    String column = columnAnnotation != null ? columnAnnotation.column() : field.getName();
                    if (!columns.containsKey(column)) {
                        columns.put(column, new ColumnInfo(entityType, column, field));
                    }
                }
            }
            if (idColumn == null) {
                for (ColumnInfo column : columns.values()) {
                    String fieldName = column.field.getName();
                    if (fieldName.equals("id") || fieldName.equals("_id")) {
                        idColumn = column;
                        break;
                    }
                }
            }
            if (idColumn == null) {
                throw new DbException("field 'id' not found in " + entityType.getName());
            }
            id = idColumn;
            columns.remove(id.name);
            id.field.setAccessible(true);
            for (ColumnInfo column : columns.values()) {
                column.field.setAccessible(true);
            }
            Class<?> idType = id.field.getType();
            autoIncrement = !id.field.isAnnotationPresent(NoAutoIncrement.class) && (idType == int.class
                    || idType == Integer.class || idType == long.class || idType == Long.class);
        }
    }

    /**
     * One field's column. The entity's value is taken through its getter (is/get + capitalised field
     * name) and given through its setter (set + name) where it has them, else through the field.
     */
    private static final class ColumnInfo {
        final String name;
        final Field field;
        final Method getter;
        final Method setter;

        ColumnInfo(Class<?> entityType, String name, Field field) {
            this.name = name;
            this.field = field;
            String suffix = Character.toUpperCase(field.getName().charAt(0)) + field.getName().substring(1);
            Class<?> type = field.getType();
            Method get = null;
            if (type == boolean.class || type == Boolean.class) {
                get = method(entityType, "is" + suffix);
            }
            getter = get != null ? get : method(entityType, "get" + suffix);
            setter = method(entityType, "set" + suffix, type);
        }

        Object get(Object entity) throws DbException {
            try {
                return getter != null ? getter.invoke(entity) : field.get(entity);
            } catch (Exception e) {
                throw new DbException(e);
            }
        }

        void set(Object entity, Object value) throws DbException {
            if (value == null && field.getType().isPrimitive()) {
                return;
            }
            try {
                if (setter != null) {
                    setter.invoke(entity, value);
                } else {
                    field.set(entity, value);
                }
            } catch (Exception e) {
                throw new DbException(e);
            }
        }

        /** Sets the field from the cursor's column of this name, if the cursor has one. */
        void read(Cursor cursor, Object entity) throws DbException {
            int index = cursor.getColumnIndex(name);
            if (index < 0) {
                return;
            }
            Class<?> type = field.getType();
            Object value;
            if (cursor.isNull(index)) {
                value = null;
            } else if (type == int.class || type == Integer.class) {
                value = cursor.getInt(index);
            } else if (type == long.class || type == Long.class) {
                value = cursor.getLong(index);
            } else if (type == boolean.class || type == Boolean.class) {
                value = cursor.getInt(index) == 1;
            } else if (type == double.class || type == Double.class) {
                value = cursor.getDouble(index);
            } else if (type == float.class || type == Float.class) {
                value = cursor.getFloat(index);
            } else {
                value = cursor.getString(index);
            }
            set(entity, value);
        }

        private static Method method(Class<?> type, String name, Class<?>... parameterTypes) {
            try {
                return type.getMethod(name, parameterTypes);
            } catch (NoSuchMethodException e) {
                return null;
            }
        }
    }
}
