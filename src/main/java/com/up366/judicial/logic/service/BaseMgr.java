/*
 * Base class for the app's managers that gives each of them database access through the MgrFactory
 * it was built with. Every operation except execute fetches the factory's DbUtils and forwards to
 * the matching call; a DbException is logged and swallowed, so lookups return null and writes
 * return silently. MgrFactory creates managers through this one-argument constructor.
 */
package com.up366.judicial.logic.service;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.up366.common.db.DbUtilsExt;
import com.up366.common.log.Logger;

import java.util.List;

/**
 * @desc 服务基类，实现数据库相关操作
 * */
public class BaseMgr implements IBaseMgr {
	/// 服务工厂
	private final MgrFactory serviceFactory;
	
	/**
	 * 构造函数
	 * @param serviceFactory
     */
	public BaseMgr(MgrFactory serviceFactory) {
		// The factory decides which student's database all the operations below reach.
		this.serviceFactory = serviceFactory;
	}
	
	/**
	 * 获取服务工厂
	 * @return
     */
	public MgrFactory getServiceFactory() {
		return serviceFactory;
	}
	
	/**
	 * 根据id查询对象
	 * @param entityType
	 * @param idValue
	 * @param <T>
	 * @return
     */
	@Override
	public <T> T findById(Class<T> entityType, Object idValue) {
		// Stays null when the row is missing and also when the query throws, so callers cannot
		// tell the two apart.
		T result = null;
		try {
			result = getDbUtils().findById(entityType, idValue);
		} catch (DbException e) {
			Logger.error("db error : " + e.getMessage(), e);
		}
		return result;
	}
	
	/**
	 * 查询一个对象
	 * @param selector
	 * @param <T>
	 * @return
     */
	@Override
	public <T> T findFirst(Selector selector) {
		T result = null;
		try {
			result = getDbUtils().findFirst(selector);
		} catch (DbException e) {
			Logger.error("db error : " + e.getMessage(), e);
		}
		// Same null-on-error contract as findById.
		return result;
	}
	
	/**
	 * 查询所有对象
	 * @param selector
	 * @param <T>
	 * @return
     */
	@Override
	public <T> List<T> findAll(Selector selector) {
		// On a DbException this stays null rather than becoming an empty list, so callers
		// iterating the result must check for null.
		List<T> result = null;
		try {
			result = getDbUtils().findAll(selector);
		} catch (DbException e) {
			Logger.error("db error : " + e.getMessage(), e);
		}
		return result;
	}
	
	/**
	 * 查询所有对象
	 * @param entityType
	 * @param <T>
	 * @return
     */
	@Override
	public <T> List<T> findAll(Class<T> entityType) {
		List<T> result = null;
		try {
			// Loads every row of the entity's table; null on failure, as above.
			result = getDbUtils().findAll(entityType);
		} catch (DbException e) {
			Logger.error("db error : " + e.getMessage(), e);
		}
		return result;
	}
	
	/**
	 * 根据ID删除
	 * @param entityType
	 * @param idValue
     */
	@Override
	public void deleteById(Class<?> entityType, Object idValue) {
		try {
			// A failed delete is only logged; the method gives no signal to the caller.
			getDbUtils().deleteById(entityType, idValue);
		} catch (DbException e) {
			Logger.error("db error : " + e.getMessage(), e);
		}
	}
	
	/**
	 * 删除
	 * @param entity
     */
	@Override
	public void delete(Object entity) {
		try {
			// Failures here and in the delete and update methods below are likewise only logged.
			getDbUtils().delete(entity);
		} catch (DbException e) {
			Logger.error("db error : " + e.getMessage(), e);
		}
	}
	
	/**
	 * 删除
	 * @param entityType
	 * @param whereBuilder
     */
	@Override
	public void delete(Class<?> entityType, WhereBuilder whereBuilder) {
		try {
			getDbUtils().delete(entityType, whereBuilder);
		} catch (DbException e) {
			Logger.error("db error : " + e.getMessage(), e);
		}
	}
	
	/**
	 * 删除全部
	 * @param entities
     */
	@Override
	public void deleteAll(List<?> entities) {
		try {
			// Removes just the given entities, unlike the Class overload below, which clears the
			// whole table.
			getDbUtils().deleteAll(entities);
		} catch (DbException e) {
			Logger.error("db error : " + e.getMessage(), e);
		}
	}
	
	/**
	 * 删除所有对象
	 * @param entityType
     */
	@Override
	public void deleteAll(Class<?> entityType) {
		try {
			getDbUtils().deleteAll(entityType);
		} catch (DbException e) {
			Logger.error("db error : " + e.getMessage(), e);
		}
	}
	
	/**
	 * 保存或者更新
	 * @param entity
     */
	@Override
	public void saveOrUpdate(Object entity) {
		try {
			// If saving throws, the exception is logged here and the caller continues as though it
			// succeeded.
			getDbUtils().saveOrUpdate(entity);
		} catch (DbException e) {
			Logger.error("db error : " + e.getMessage(), e);
		}
	}
	
	/**
	 * 保存或更新所有对象
	 * @param entities
     */
	@Override
	public void saveOrUpdateAll(List<?> entities) {
		try {
			// The caller gets no result telling whether the list was written.
			getDbUtils().saveOrUpdateAll(entities);
		} catch (DbException e) {
			Logger.error("db error : " + e.getMessage(), e);
		}
	}
	
	/**
	 * 保存所有对象
	 * @param entities
     */
	@Override
	public void saveBindingIdAll(List<?> entities) {
		try {
			getDbUtils().saveBindingIdAll(entities);
		} catch (DbException e) {
			Logger.error("db error : " + e.getMessage(), e);
		}
	}
	
	/**
	 * 更新
	 * @param entity
     */
	@Override
	public void update(Object entity) {
		try {
			getDbUtils().update(entity);
		} catch (DbException e) {
			Logger.error("db error : " + e.getMessage(), e);
		}
	}
	
	/**
	 * 更新指定字段
	 * @param entity
	 * @param updateColumnNames
     */
	@Override
	public void update(Object entity, String... updateColumnNames) {
		try {
			// Passing no column names forwards an empty array, leaving DbUtils to decide which
			// columns change.
			getDbUtils().update(entity, updateColumnNames);
		} catch (DbException e) {
			Logger.error("db error : " + e.getMessage(), e);
		}
	}
	
	/**
	 * 更新
	 * @param entity
	 * @param whereBuilder
	 * @param updateColumnNames
     */
	@Override
	public void update(Object entity, WhereBuilder whereBuilder, String... updateColumnNames) {
		try {
			// The where clause selects the rows; entity supplies the values for the named columns.
			getDbUtils().update(entity, whereBuilder, updateColumnNames);
		} catch (DbException e) {
			Logger.error("db error : " + e.getMessage(), e);
		}
	}
	
	/**
	 * 更新指定字段
	 * @param entities
	 * @param updateColumnNames
     */
	@Override
	public void updateAll(List<?> entities, String... updateColumnNames) {
		try {
			getDbUtils().updateAll(entities, updateColumnNames);
		} catch (DbException e) {
			Logger.error("db error : " + e.getMessage(), e);
		}
	}
	
	/**
	 * 更新
	 * @param entities
	 * @param whereBuilder
	 * @param updateColumnNames
     */
	@Override
	public void updateAll(List<?> entities, WhereBuilder whereBuilder, String... updateColumnNames) {
		try {
			getDbUtils().updateAll(entities, whereBuilder, updateColumnNames);
		} catch (DbException e) {
			Logger.error("db error : " + e.getMessage(), e);
		}
	}
	
	/**
	 * 执行SQL
	 * @param clazz
	 * @param sql
	 * @param <T>
	 * @return
     */
	@Override
	public <T> List<T> execute(Class<T> clazz, String sql) {
		// Unlike the other operations this one has no try block; failure handling is left to
		// DbUtilsExt.findBySql.
		return DbUtilsExt.findBySql(getDbUtils(), clazz, sql);
	}
	
	/**
	 * 获取数据库连接
	 * @return
     */
	private DbUtils getDbUtils() {
		// Read on each call rather than cached, so it always reflects the factory's current
		// dbUtils, which is null when the factory was built without an auth manager.
		return serviceFactory.getDbUtils();
	}
}
