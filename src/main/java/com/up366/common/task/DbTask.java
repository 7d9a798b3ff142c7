/*
 * Runs named database AsyncTasks and keeps them in a static name-keyed table so they can be
 * cancelled by name.
 */
package com.up366.common.task;

import android.os.AsyncTask;

import com.up366.common.utils.StringUtils;

import java.util.Hashtable;
import java.util.Map;

/**
 * 数据库异步任务
 */
public class DbTask  {

	private static Map<String, DBHandler<?,?>> hMap = new Hashtable<String, DBHandler<?,?>>();

	public static <P> void handle(DBHandler<?, P> dbHandler, P... params) {
		// A null handler or empty name is not executed at all.
		if(dbHandler == null || StringUtils.isEmptyOrNull(dbHandler.getName())){
			return;
		}
		// A second task with the same name replaces the first in the table, so only the latest is
		// reachable for cancelling; entries are removed only on cancel.
		hMap.put(dbHandler.getName(), dbHandler);
		// 执行
		dbHandler.execute(params);
	}
	
	public static void cancleDBHandleByName(String name){
		DBHandler<?, ?> dbHandler= hMap.get(name);
		if(null !=dbHandler){
			dbHandler.cancel(true);
			hMap.remove(name);
		}

	}
	
	/**
	 * 具有一个泛型参数的数据库任务<br>
	 * @param <T>
	 */
	public static abstract class DBNoParamHandler<T>  extends DBHandler<T, Void>{

		public DBNoParamHandler(String name) {
			super(name);
		}
		
	}
	
	public static abstract class DBDefaultHandler  extends DBHandler<Void, Void>{

		public DBDefaultHandler(String name) {
			super(name);
		}
		
	}
	
	public static abstract class DBHandler<T , P> extends AsyncTask<P,Object, T>{
		
		/** 任务名 */
		protected String name="default";
		
		/**
		 * 构造函数
		 */
		public DBHandler(String name){
			this.name = name;
		}
		
		public String getName(){
			return name;
		}
		
	}

}
