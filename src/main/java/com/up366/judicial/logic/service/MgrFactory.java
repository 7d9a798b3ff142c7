/*
 * Creates and caches one manager per service interface for a single student, all sharing that
 * student's database. getService maps the requested interface to an implementation class
 * registered in the static table, builds it reflectively with this factory as its constructor
 * argument, and stores it, so later requests for the same interface get the same instance; the
 * auth manager itself is returned without going through the table.
 */
package com.up366.judicial.logic.service;

import com.lidroid.xutils.DbUtils;
import com.up366.common.log.Logger;
import com.up366.judicial.db.dao.DbConfig;
import com.up366.judicial.logic.account.AccountMgr;
import com.up366.judicial.logic.account.IAccountMgr;
import com.up366.judicial.logic.account.buy.BuyMgr;
import com.up366.judicial.logic.account.buy.IBuyMgr;
import com.up366.judicial.logic.download.DownloadMgr;
import com.up366.judicial.logic.download.IDownloadMgr;
import com.up366.judicial.logic.flipbook.FlipbookMgr;
import com.up366.judicial.logic.flipbook.IFlipbookMgr;
import com.up366.judicial.logic.flipbook.exercise.AudioMgr;
import com.up366.judicial.logic.flipbook.exercise.BigAudioMgr;
import com.up366.judicial.logic.flipbook.exercise.IAudioMgr;
import com.up366.judicial.logic.flipbook.exercise.IBigAudioMgr;
import com.up366.judicial.logic.mine.authlogin.IAuthMgr;
import com.up366.judicial.logic.mine.interal.IIntegralRuleMgr;
import com.up366.judicial.logic.mine.interal.IntegralRuleMgr;
import com.up366.judicial.logic.mine.joinclass.IJoinClassMgr;
import com.up366.judicial.logic.mine.joinclass.JoinClassMgr;
import com.up366.judicial.logic.mine.messages.IMessageMgr;
import com.up366.judicial.logic.mine.messages.MessageMgr;
import com.up366.judicial.logic.mine.personalinfo.IPersonalMgr;
import com.up366.judicial.logic.mine.personalinfo.PersonalMgr;
import com.up366.judicial.logic.mine.register.IRegisterMgr;
import com.up366.judicial.logic.mine.register.RegisterMgr;
import com.up366.judicial.logic.push.IMessagePushMgr;
import com.up366.judicial.logic.push.MessagePushMgr;
import com.up366.judicial.logic.versionupgrade.IVersionUpgradeMgr;
import com.up366.judicial.logic.versionupgrade.VersionUpgradeMgr;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * @desc 服务工厂
 */
public class MgrFactory {
	/// 服务接口对应的实现类
	private static final HashMap<Class<?>, Class<?>> serviceImpMap = new HashMap<Class<?>, Class<?>>();

	static {
		// Every interface passed to getService, other than the auth manager's, needs an entry
		// here; an unmapped interface leaves implClass null in getService.
		serviceImpMap.put(IVersionUpgradeMgr.class, VersionUpgradeMgr.class);
		serviceImpMap.put(IFlipbookMgr.class, FlipbookMgr.class);
		serviceImpMap.put(IAudioMgr.class, AudioMgr.class);
		serviceImpMap.put(IBigAudioMgr.class, BigAudioMgr.class);
		serviceImpMap.put(IBuyMgr.class, BuyMgr.class);
		serviceImpMap.put(IRegisterMgr.class, RegisterMgr.class);
		serviceImpMap.put(IJoinClassMgr.class, JoinClassMgr.class);
		serviceImpMap.put(IAccountMgr.class, AccountMgr.class);
		serviceImpMap.put(IPersonalMgr.class, PersonalMgr.class);
		serviceImpMap.put(IIntegralRuleMgr.class, IntegralRuleMgr.class);
		serviceImpMap.put(IMessageMgr.class, MessageMgr.class);
		serviceImpMap.put(IDownloadMgr.class, DownloadMgr.class);
		serviceImpMap.put(IMessagePushMgr.class, MessagePushMgr.class);
	}
	/// 服务Map
	private final HashMap<Class<?>, BaseMgr> serviceMap = new HashMap<Class<?>, BaseMgr>();

	/// 数据库工具, 要读取学生ID再创建
	private DbUtils dbUtils = null;

	/// 登陆Service
	private final IAuthMgr authMgr;

	public MgrFactory(IAuthMgr authMgr) {
		this.authMgr = authMgr;
		if (authMgr != null) {
			// Opens the database chosen by the student id as text; with a null auth manager
			// dbUtils stays null and the managers of this factory get a null DbUtils.
			this.dbUtils = DbConfig.getDbUtilsByStuId(String.valueOf(authMgr.getStudentInfo().getStudentId()));
		}
	}

	/**
	 * 获取服务，没有时通过反射创建
	 * 
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T> T getService(Class<T> clazz) {
		// Synchronized because serviceMap is a plain HashMap touched only in this method; the auth
		// check comes first so its interface never reaches the reflective path.
		if (clazz.isInstance(authMgr)) {
			return (T) authMgr;
		}

		BaseMgr service = serviceMap.get(clazz);
		// isInstance is false for null, so a cache miss falls through to creation.
		if (clazz.isInstance(service)) {
			return (T) service;
		}
		if (service != null) {
			// not possible reach here
			Logger.error("service != null");
			service = null;
		} else {
			try {
                Class<?> implClass = serviceImpMap.get(clazz);
                if (implClass == BaseMgr.class || !(BaseMgr.class.isAssignableFrom(implClass.getClass()))) {
                    // getConstructor only finds a public constructor taking exactly MgrFactory; a
                    // missing one lands in the NoSuchMethodException handler.
                    Constructor<?> cr = implClass.getConstructor(MgrFactory.class);
                    // Passing this makes the new manager's BaseMgr operations use this factory's
                    // dbUtils.
                    service = (BaseMgr) cr.newInstance(this);
                    serviceMap.put(clazz, service);
                    return (T) service;
				} else {
                    Logger.error(implClass + " is NOT extended from BaseMgr");
                    return null;
                }
			} catch (InstantiationException e) {
				// Each reflective failure is only logged; control then falls to the generic log
				// below and the method returns null.
				Logger.error(e);
			} catch (IllegalAccessException e) {
				Logger.error(e);
			} catch (NoSuchMethodException e) {
				Logger.error(e);
			} catch (InvocationTargetException e) {
				Logger.error(e);
			}

			// maybe not possible reach here, just use to display unusual
			// condition
			Logger.error("unknown reason to here, will return null implementation for " + clazz);
			service = null;
		}
		// A null result reaches the caller unchanged, with the cause only in the log.
		return (T) service;
	}

	/**
	 * 获取DbUtils对象
	 * 
	 * @return
	 */
	public DbUtils getDbUtils() {
		// Fixed at construction; null when no auth manager was given.
		return dbUtils;
	}

}
