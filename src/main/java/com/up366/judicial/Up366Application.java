/*
 * Sets up process-wide state when the Application object is created. It stores itself as the
 * static context, plugs an IGlobal callback into GB, sets Logger from the bundled config, installs
 * a logging uncaught-exception handler and calls FileHelper.createNomediaFileUnderMain. The
 * callback answers GB by forwarding to the IAuthMgr service from ContextMgr, to HttpMgrUtils and
 * to FileHelper.
 */
package com.up366.judicial;

import android.app.Application;
import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.up366.common.global.GB;
import com.up366.common.global.IGlobal;
import com.up366.common.log.LogLevel;
import com.up366.common.log.Logger;
import com.up366.judicial.common.config.LoadConfig;
import com.up366.judicial.common.http.HttpMgrUtils;
import com.up366.judicial.common.utils.LogExceptionHandler;
import com.up366.judicial.common.utils.file.FileHelper;
import com.up366.judicial.logic.mine.authlogin.IAuthMgr;
import com.up366.judicial.logic.service.ContextMgr;

public class Up366Application extends Application {
	private static Context gContext;
	
	public static Context getGlobalContext() {
		return gContext;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// This must run first: initLogger reaches LoadConfig, whose getProperties opens the config
		// resource through getGlobalContext, which is null until this line.
		gContext = this;
		GB.setCallBack(gbCallBack);
		initLogger();
		initUncatchException();

		FileHelper.createNomediaFileUnderMain();
	}

	private void initUncatchException() {
		LogExceptionHandler exceptionHandler = new LogExceptionHandler(
				Thread.currentThread().getUncaughtExceptionHandler());
		// The wrapped handler is the one the current thread had before. The new one becomes the
		// default for threads that have no handler of their own.
		Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
	}

	private void initLogger() {
		Logger.LOG_RELATIVE_PATH = "/Up366Judicial/Logs";
		Logger.TAG = "Up366Judicial";
		// A missing or empty loglevel entry gives key 5. A non-numeric value throws
		// NumberFormatException during onCreate.
		Logger.LOG_LEVEL = LogLevel.getLogLevelByKey(LoadConfig.getInstance()
				.loadDataFromConfigForInt(LoadConfig.KEY_LOG_LEVEL, 5));
	}

	private final IGlobal gbCallBack = new IGlobal() {
		@Override
		public String getUUID() {
			return ContextMgr.getService(IAuthMgr.class).getStudentInfo().getStudentUuid();
		}

		@Override
		public Context getContext() {
			return getGlobalContext();
		}

		@Override
		public String getAccessToken() {
			return ContextMgr.getService(IAuthMgr.class).getAuthInfo()
					.getAccessToken();
		}

		@Override
		public String getServiceUrl(String serviceName) {
			return HttpMgrUtils.getServiceAddress(serviceName);
		}

		@Override
		public void tokenInvalidReLogin() {
			ContextMgr.getService(IAuthMgr.class).autoLogin();
		}

		@Override
		public String getImgCacheDir() {
			return FileHelper.getNotBookImagesDir();
		}

		@Override
		public DbUtils getDbUtils() {
			// Each call creates a DbUtils from the application context; none is kept in a field.
			return DbUtils.create(gContext);
		}
	};

}
