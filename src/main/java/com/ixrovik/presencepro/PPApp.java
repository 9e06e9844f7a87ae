/*
 * Application subclass that, at process start, builds the shared AppSession, copies the
 * registration id, account id and token into it, and publishes its preferences helper and two
 * asset fonts through static fields. Other classes read these statics directly, so onCreate must
 * have run before any of them is used. Static helpers check whether an activity or page is on top,
 * relaunch the app through its launcher intent, read and set the server URL kept in the
 * preferences helper, and clear the stored user credentials.
 */
package com.ixrovik.presencepro;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;

import java.util.List;

import com.ixrovik.presencepro.util.ActivityStack;
import com.ixrovik.presencepro.util.Logger;
import com.ixrovik.virtuoso.AppSession;
import com.ixrovik.virtuoso.common.PreferencesHelper;
import com.ixrovik.virtuoso.manager.DeviceFileManager;
import com.ixrovik.virtuoso.manager.DeviceManager;
import com.ixrovik.virtuoso.manager.FriendManager;
import com.ixrovik.virtuoso.manager.LocationRequestManager;
import com.ixrovik.virtuoso.manager.RuleManager;
import com.ixrovik.virtuoso.manager.UserPropertyManager;
import com.ixrovik.virtuoso.manager.UserSessionManager;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public class PPApp extends Application {

	/**
	 * Set in onCreate; isActivityOnTop and restartApp both use it, so they depend on onCreate
	 * having run first.
	 */
	public static Context appContext;
	public static PreferencesHelper session;
	/**
	 * The same helper as session, under the name some screens use.
	 */
	public static PreferencesHelper preferences;
	public static boolean serverReady;
	public static boolean networkReady;
	public static boolean appInForeground;
	public static AppSession virtuoso;
	public static Typeface iconTypeface;
	public static Typeface headingTypeface;
	private static boolean restarting = false;

	public static final Object lock = new Object();

	@Override
	public void onCreate() {
		super.onCreate();

		Logger.setEnabled(false);

		PPApp.appContext = getApplicationContext();

		// The session is created first because the request client, registration id, account id and
		// token below are all taken from it or set on it.
		virtuoso = AppSession.getInstance(appContext);
		session = virtuoso.getRequestClient();
		preferences = session;

		// Registration id, account id and token are copied from AppUtils into the session again on
		// every process start.
		virtuoso.setRegistrationId(AppUtils.getRegistrationId());
		String presenceEmail = AppUtils.getAccountId(appContext);
		virtuoso.setAccountId(presenceEmail);
		String presenceToken = AppUtils.getToken(appContext);
		virtuoso.setToken(presenceToken);

		initImageLoader(getApplicationContext());

		// Both fonts are loaded once from assets and shared; createFromAsset throws a
		// RuntimeException if a file is missing, which would abort onCreate.
		iconTypeface = Typeface.createFromAsset(appContext.getAssets(), "PPCIcons.ttf");
		headingTypeface = Typeface.createFromAsset(appContext.getAssets(), "rabiohead.ttf");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	@Override
	public Context getApplicationContext() {
		return super.getApplicationContext();
	}

	public static void initImageLoader(Context context) {
		// Priority 3 is below the normal thread priority of 5; LIFO loads the most recently
		// requested image first; each disk cache file is named by an MD5 hash; only one size of
		// each image is kept in memory.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPriority(3)
				.denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs().build();
		ImageLoader.getInstance().init(config);
	}

	public static void stopServices() {
		UserSessionManager.getInstance();
		FriendManager.getInstance();
		DeviceManager.getInstance();
		RuleManager.getInstance();
		DeviceFileManager.getInstance();
		UserPropertyManager.getInstance();
		ActivityStack.getInstance();
	}

	public static void startServices() {
		FriendManager.release();
		UserSessionManager.release();
		DeviceManager.release2();
		RuleManager.release();
		LocationRequestManager.release();
		UserPropertyManager.release();
		ActivityStack.destroy();
	}

	/**
	 * Checks to see if an activity is set as the one on the top of the activity stack
	 * @param activityName -- Name of the activity to check
	 * @param multiview -- compare the current page position instead of the running tasks
	 * @param position -- page position to compare when multiview is set
	 * @return true if the activity is on top, false otherwise.
	 */
	public static boolean isActivityOnTop(String activityName, boolean multiview, int position) {

		// In multiview mode the activity name is ignored and only PresenceActivity's page index is
		// compared, so position 2 matches only when currentPosition is 2.
		if (multiview){
			if (PresenceActivity.currentPosition == position) {return true;}
		}
		else{
			ActivityManager manager = (ActivityManager) appContext.getSystemService(ACTIVITY_SERVICE);
			// Only the single top task is requested, and contains() matches by substring, so a
			// short name matches any class name that includes it.
			List<RunningTaskInfo> tasks = manager.getRunningTasks(1);

			for (RunningTaskInfo info: tasks) {
				if (info.topActivity.getClassName().contains(activityName)){
					Logger.debug("PPApp", "Top activity is " + activityName);
					return true;
				}
			}
		}

		return false;
	}

	public static void restartApp(String info) {
		// Only info containing "badkey" leads to startServices, which calls each manager's release
		// method and destroys the activity stack before the relaunch.
		boolean fix = info.contains("badkey");
		if (PresenceActivity.activityContext != null){
			((Activity) PresenceActivity.activityContext).finish();
		}
		if (fix) {
			startServices();
		}
		Logger.error("PPAPP", "RESTARTING PRESENCE!!!");
		Logger.error("PPAPP", "RESTARTING PRESENCE!!!");
		Logger.error("PPAPP", "RESTARTING PRESENCE!!!");
		Logger.error("PPAPP", "RESTARTING PRESENCE!!!");
		Logger.error("PPAPP", "RESTARTING PRESENCE!!!");
		Logger.error("PPAPP", "RESTARTING PRESENCE!!!");
		Logger.error("PPAPP", "RESTARTING PRESENCE!!!");
		// NEW_TASK is needed because the start comes from the application context; CLEAR_TOP
		// brings an existing launcher activity forward and finishes the activities above it.
		Intent mStartActivity = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
		mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |  Intent.FLAG_ACTIVITY_CLEAR_TOP);
		appContext.startActivity(mStartActivity);
	}

	public static String getServerUrl(){
		// A null URL is only logged; the caller still receives null.
		if(session.getCommunicationUrl() == null) {
			Logger.debug("PPApp", "getServerUrl: Somebody called me and I am null!");
		}
		return session.getCommunicationUrl();
	}

	/**
	 * The web pages (settings, FAQ, devices) are served by the same server as the cloud.
	 */
	public static String getWebBaseUrl() {
		return getServerUrl();
	}

	/**
	 * Forgets the signed-out user's key, temporary key, password and name. The email stays, so
	 * sign-in can offer it again.
	 */
	public static void clearUserData() {
		session.setApiKey(null);
		session.setTempkey(null);
		session.setPassword(null);
		session.setFirstName(null);
		session.setLastName(null);
	}

	public static void setServerUrl(String url, Object me) {
		// me is used only for its class name in the log, and a null me throws here before the URL
		// is checked.
		String nameMe = me.getClass().getName();
		// A null url leaves the stored server URL unchanged.
		if(url != null){
			session.setCommunicationUrl(url);
			Logger.debug("PPApp", "Setting Server URL: (" + nameMe + ") is setting me to: " + url);
		} else {
			Logger.debug("PPApp", "WARNING!!! Setting Server URL: (" + nameMe + ") tried to set  me to  null!");
		}
	}

}
