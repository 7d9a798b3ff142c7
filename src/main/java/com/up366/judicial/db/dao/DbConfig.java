/*
 * Opens a per-student xUtils database named up366_<id>.db at version 2, with DbUpgradeListenerImp
 * handling version changes; for example, ID 123 gives up366_123.db and a blank ID uses 0.
 */
package com.up366.judicial.db.dao;

import com.lidroid.xutils.DbUtils;
import com.up366.common.utils.StringUtils;
import com.up366.judicial.Up366Application;

public class DbConfig {

	public final static String defaultStuId = "0";
	private static final String kDatabasePrefix = "up366";
	private static final String kDatabaseSuffix = ".db";
	private static final int kDatabaseVersion = 2;
	
	
	public static DbUtils getDbUtilsByStuId(String studentId){
		// trim() runs first, so studentId must not be null, and whitespace-only IDs also open
		// up366_0.db.
		if(StringUtils.isEmptyOrNull(studentId.trim())){
			return getDefaultDbUtils();
		} else {
			return createDbUtils(studentId);
		}
	}

	private static DbUtils getDefaultDbUtils(){
		return createDbUtils(defaultStuId);
	}
	
	private static DbUtils createDbUtils(String id){
		String dbName = kDatabasePrefix + "_" + id + kDatabaseSuffix;
		return DbUtils.create(Up366Application.getGlobalContext(), dbName, kDatabaseVersion, new DbUpgradeListenerImp());
	}
}
