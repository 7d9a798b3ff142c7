/*
 * Reads the rows of a raw SQL query into objects of a given class by way of JSON. findBySql runs
 * the query, then builds one map from snake_case column name to a small type code using the
 * class's declared fields. getEntity reads each row's non-null columns with the cursor getter that
 * code selects, renames them to camelCase and lets fastjson build the entity from the resulting
 * JSONObject. formatDbName and formatFieldName are the two directions of that renaming, and
 * formatType supplies the codes 1 to 7 read by the switch.
 */
package com.up366.common.db;

import android.database.Cursor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.IOUtils;
import com.lidroid.xutils.util.LogUtils;
import com.up366.common.log.Logger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbUtilsExt {

    /**
     * Never returns null: if the query or any row fails, the error is logged and the list holds
     * only the rows read before the failure, possibly none. The cursor is closed in the finally
     * block whether or not the rows convert.
     */
    public static <T> List<T> findBySql(DbUtils dUtils, Class<T> clazz, String sql) {
        List<T> result = new ArrayList<T>();
        try {
            Cursor cursor = dUtils.execQuery(sql);
            if (cursor != null) {
                // Built once per query, not per row; keys are snake_case names such as create_time
                // for a field createTime.
                Map<String, Integer> filedMap = getFiledTypeMap(clazz);
                try {
                    while (cursor.moveToNext()) {
                        T entity = getEntity(cursor, clazz, filedMap);
                        result.add(entity);
                    }
                } catch (Throwable e) {
                    throw new DbException(e);
                } finally {
                    IOUtils.closeQuietly(cursor);
                }
            }
        } catch (DbException e) {
            Logger.error(e.getMessage(), e);
        }
        return result;
    }

    /**
     * Returns null instead of throwing when any step fails, and findBySql still adds that null to
     * its list.
     */
    private static <T> T getEntity(Cursor cursor, Class<T> clazz, Map<String, Integer> filedMap) {
        T entity;
        try {
            JSONObject jsonObj = new JSONObject();
            // 根据字段取值
            int columnCount = cursor.getColumnCount();
            for (int i = 0; i < columnCount; i++) {
                // A null column puts no key into the JSON, so the entity keeps that field's
                // default value.
                if (cursor.isNull(i)) {
                    continue;
                }
                Object obj = null;
                String columnName = cursor.getColumnName(i);
                Integer filedType = filedMap.get(columnName);
                // A column with no declared field of the same snake_case name gets code 0, and is
                // logged and skipped.
                if (filedType == null) {
                    filedType = 0;
                }
                switch (filedType) {
                    case 0:
                        Logger.error("unknown type at columnName : " + columnName + " table : " + clazz.getSimpleName());
                        continue;
                    case 1:
                        obj = cursor.getString(i);// String
                        break;
                    case 2:
                        obj = cursor.getShort(i);// Short
                        break;
                    case 3:
                        obj = cursor.getInt(i);// Integer
                        break;
                    case 4:
                        obj = cursor.getLong(i);// Long
                        break;
                    case 5:
                        obj = cursor.getDouble(i);// Double
                        break;
                    case 6:
                        obj = cursor.getFloat(i);// Float
                        break;
                    case 7:
                        // Only a stored 1 becomes true; 0, 2 or any other number gives false.
                        obj = cursor.getInt(i) == 1;// Boolean
                        break;
                }
                // The column user_name becomes the key userName, which fastjson matches to the
                // property of that name.
                jsonObj.put(formatFieldName(columnName), obj);
            }
            entity = JSON.parseObject(jsonObj.toJSONString(), clazz);
        } catch (Throwable e) {
            LogUtils.e(e.getMessage(), e);
            entity = null;
        }
        return entity;
    }

    private static Map<String, Integer> getFiledTypeMap(Class<?> clazz) {
        // Only fields declared on the class itself are mapped, static ones included; inherited
        // fields are not.
        Field[] fileds = clazz.getDeclaredFields();
        Map<String, Integer> map = new HashMap<String, Integer>();
        for (Field field : fileds) {
            map.put(formatDbName(field.getName()), formatType(field.getType()));
        }
        return map;
    }

    /**
     * Boxed and primitive forms share a code, so both int and Integer give 3; primitive classes
     * are matched by their simple name. Any other type gives 0, which getEntity skips.
     */
    private static Integer formatType(Class<?> type) {
        Integer ret = 0;
        if (type == String.class || "string".equals(type.getSimpleName()))
            ret = 1;
        else if (type == Short.class || "short".equals(type.getSimpleName()))
            ret = 2;
        else if (type == Integer.class || "int".equals(type.getSimpleName()))
            ret = 3;
        else if (type == Long.class || "long".equals(type.getSimpleName()))
            ret = 4;
        else if (type == Double.class || "double".equals(type.getSimpleName()))
            ret = 5;
        else if (type == Float.class || "float".equals(type.getSimpleName()))
            ret = 6;
        else if (type == Boolean.class || "boolean".equals(type.getSimpleName()))
            ret = 7;
        else
            Logger.warn("non basic type ... " + type.getName());
        return ret;
    }

    /**
     * Lowercases the first letter, then puts an underscore before each later capital and
     * lowercases it: UserName becomes userName, then user_name.
     */
    private static String formatDbName(String name) {
        String s = name.replaceFirst(name.substring(0, 1), name.substring(0, 1).toLowerCase());
        StringBuilder s1 = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 'A' && c <= 'Z') {
                s1.append("_" + (char) (c + 'a' - 'A'));
            } else {
                s1.append(c);
            }
        }
        return s1.toString();
    }

    /**
     * Reverses formatDbName: user_name splits into user and name, each part is capitalised to give
     * UserName, and the first letter is lowered again to give userName.
     */
    private static String formatFieldName(String name) {
        String[] ss1 = name.replaceFirst(name.substring(0, 1), name.substring(0, 1).toLowerCase()).split("_");
        String varName = "";
        for (String s0 : ss1) {
            varName += s0.replaceFirst(s0.substring(0, 1), s0.substring(0, 1).toUpperCase());
        }
        return varName.replaceFirst(varName.substring(0, 1), varName.substring(0, 1).toLowerCase());
    }
}
