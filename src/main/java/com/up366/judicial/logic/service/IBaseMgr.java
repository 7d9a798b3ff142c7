/*
 * Declares the database operations that BaseMgr implements for every manager: lookups, deletes,
 * saves, updates and a raw SQL query mapped onto a class.
 */
package com.up366.judicial.logic.service;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;

import java.util.List;

public interface IBaseMgr {

	<T> T findById(Class<T> entityType, Object idValue);

	<T> T findFirst(Selector selector);

	<T> List<T> findAll(Selector selector);

	<T> List<T> findAll(Class<T> entityType);

	/**
	 * Delete and write methods return void, so an implementation gives callers no success signal.
	 */
	void deleteById(Class<?> entityType, Object idValue);

	void delete(Object entity);

	void delete(Class<?> entityType, WhereBuilder whereBuilder);

	void deleteAll(List<?> entities);

	void deleteAll(Class<?> entityType);

	void saveOrUpdate(Object entity);

	void saveOrUpdateAll(List<?> entities);

	void saveBindingIdAll(List<?> entities);

	void update(Object entity);

	/**
	 * Varargs overloads: the column names restrict which fields of the entity are written.
	 */
	void update(Object entity, String... updateColumnNames);

	void update(Object entity, WhereBuilder whereBuilder, String... updateColumnNames);

	void updateAll(List<?> entities, String... updateColumnNames);

	void updateAll(List<?> entities, WhereBuilder whereBuilder, String... updateColumnNames);

	<T> List<T> execute(Class<T> clazz, String sql);

}
