/*
 * Upgrade hook for xUtils databases: moving up from version 1 only logs, and no tables change for
 * any version.
 */
package com.up366.judicial.db.dao;

import com.lidroid.xutils.DbUtils;
import com.up366.common.log.Logger;

public class DbUpgradeListenerImp implements DbUtils.DbUpgradeListener{

	@Override
	public void onUpgrade(DbUtils db, int oldVersion, int newVersion) {
		switch (oldVersion) {
		case 1:
			Logger.info("oldVersion 1");
			break;
		default:
			break;
		}
	}

}
