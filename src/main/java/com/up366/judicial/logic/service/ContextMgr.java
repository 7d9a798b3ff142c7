/*
 * Process-wide entry point for services: one static instance, guarded by one lock, returns its
 * auth manager directly and hands every other interface to a MgrFactory kept per student id. The
 * id is reread on each request, so a new logged-in student gets a new factory while old ones stay
 * in the map.
 */
package com.up366.judicial.logic.service;

import com.lidroid.xutils.DbUtils;
import com.up366.judicial.Up366Application;
import com.up366.judicial.logic.mine.authlogin.AuthMgr;
import com.up366.judicial.logic.mine.authlogin.IAuthMgr;
import com.up366.judicial.logic.mine.authlogin.StudentInfo;

import java.util.HashMap;

/**
 * 管理不同学号对应的服务工厂，对外提供获取服务的入口
 */
public class ContextMgr {
	/// 全局锁
	private static Object globalServiceLocker = new Object();
	/// 全局ServiceCenter实例
	private static ContextMgr globalServiceCenter = new ContextMgr();
	/// 账号对应的服务Map, 一个账户对应一个服务工厂
	private final HashMap<Integer, MgrFactory> serviceFactories = new HashMap<>();

    /// 登录Service
    private final IAuthMgr authMgr;

	/**
	 * 获取进行时服务
	 * @param clazz
	 * @param <T>
	 * @return
     */
	public static <T> T getService(Class<T> clazz) {
		synchronized (globalServiceLocker) {
			return globalServiceCenter.getOrCreateService(clazz);
		}
	}

	/**
	 * 构造函数
	 */
	private ContextMgr() {
        // Runs when the class initialises its static instance, so the application's global context
        // must exist before ContextMgr is first used.
        authMgr = new AuthMgr(Up366Application.getGlobalContext());
    }

	/**
	 * 初始化服务
	 * @param clazz
	 * @param <T>
     * @return
     */
	@SuppressWarnings("unchecked")
	private <T> T getOrCreateService(Class<T> clazz) {
		if (clazz.isInstance(authMgr)) {
			return (T) authMgr;
        } else {
			return getMgrFactory().getService(clazz);
        }
	}

	/**
	 * 获取dbutils对象
	 * */
	public static DbUtils getDbUtils(){
		synchronized (globalServiceLocker) {
			return ContextMgr.globalServiceCenter.getMgrFactory().getDbUtils();
		}
	}

	/**
	 * 创建服务工厂
	 * @return
     */
	private MgrFactory getMgrFactory() {
		StudentInfo info = authMgr.getStudentInfo();
		MgrFactory factory = serviceFactories.get(info.getStudentId());
		// Both callers hold globalServiceLocker, which keeps this check-then-put on a plain
		// HashMap from creating two factories for one id.
		if (factory == null) {
			factory = new MgrFactory(authMgr);
			serviceFactories.put(info.getStudentId(), factory);
		}
		return factory;
	}
}
