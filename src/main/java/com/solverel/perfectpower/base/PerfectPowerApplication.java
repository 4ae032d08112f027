/*
 * Process-wide application object that, in onCreate, publishes itself as a static singleton,
 * starts JPush, resets its flags, creates the HTTP client, opens the local database, configures
 * the image loader, builds shared display options, starts Bugtags and creates a folder on external
 * storage. Activities and fragments reach it through getInstance to share the HTTP client,
 * database, login models, alert timestamps and flags through its public fields. Order inside
 * onCreate matters: the singleton is assigned first because initImageLoader receives it as its
 * context.
 */
package com.solverel.perfectpower.base;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import cn.jpush.android.api.JPushInterface;

import com.bugtags.library.Bugtags;
import com.bugtags.library.BugtagsOptions;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.DbUtils.DaoConfig;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.lidroid.xutils.util.LogUtils;
import com.solverel.perfectpower.R;
import com.solverel.perfectpower.model.DB_BLE_DataModel;
import com.solverel.perfectpower.model.LoginModel;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.IOException;

public class PerfectPowerApplication extends Application implements
		Thread.UncaughtExceptionHandler {

	public boolean isFirst,isRead;

	/**
	 * Private, read and written only through isConnectBLE and setConnectBLE, and reset to false at
	 * each process start.
	 */
	private boolean isConnectBLE;

	public static Context PerfectPowerContext;

	/**
	 * Null until onCreate runs; getInstance returns this same field.
	 */
	public static PerfectPowerApplication instance;// 全局app队形

	/**
	 * Assigned in initdb even when table creation fails, so callers may hold a database without
	 * the BLE table.
	 */
	public DbUtils MyDB;// 数据库工具类

	public HttpUtils http;// 网络请求框架

	public DisplayImageOptions options;// 图片加载工具配置

	/**
	 * Both models start empty and are created with the application object.
	 */
	public LoginModel MyInfo = new LoginModel();
	public LoginModel BaseInfo = new LoginModel();
	 
	 /**
	  * Each of these timestamps starts at 0; this class only declares them.
	  */
	 public long batteryAlertTime = 0;
	 public long overTemperatureAlertTime = 0;
	 public long overloadAlertTime = 0;
	 public long fuseAlertTime = 0;
	 public long usbAlertTime = 0;
	 public long dcAlertTime = 0;
	 public long timeg = 0;
	 public long timeh = 0;
	 public long timei = 0;
	 public long timej = 0;
	 public long timek = 0;
	 public long timel = 0;
	 public long timem = 0;
	 public long timen = 0;
	 
	 public String unread;
	 
	 public int msgposition;
	 
	 /**
	  * Passed to Bugtags.start in initbugtag.
	  */
	 public String BugTag_APP_KEY = "YOUR_BUGTAGS_APP_KEY";

	/**
	 * 初始化全局参数，函数只会被调用一次
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		PerfectPowerContext = instance;
		// Debug mode is switched on before init so JPush logs its own startup.
		JPushInterface.setDebugMode(true); 	// 设置开启日志
		JPushInterface.init(this);         	// 初始化 JPush
		// These flags are reset on every process start, so earlier values do not survive a
		// restart.
		isConnectBLE = false;
		isFirst = true;
		isRead = false;
		// Created before any caller can reach doPost, which depends on it.
		http = new HttpUtils();
		initdb();
		initImageLoader(instance);
		intOptions();
		initbugtag();
		creatfile();
	}

	private void initbugtag() {
		// Enables location, crash, console-log and user-step tracking, with a screenshot attached
		// to each crash report.
		BugtagsOptions options = new BugtagsOptions.Builder().
			    trackingLocation(true).//是否获取位置
			    trackingCrashLog(true).//是否收集crash
			    trackingConsoleLog(true).//是否收集console log
			    trackingUserSteps(true).//是否记录用户操作步骤
			    crashWithScreenshot(true).//收集crash时，是否带截屏
			    build();
		// Starts Bugtags with no invocation event and then sets the same value again, so no user
		// gesture opens the reporting UI.
		Bugtags.start(BugTag_APP_KEY, this, Bugtags.BTGInvocationEventNone,options);
		Bugtags.setInvocationEvent(Bugtags.BTGInvocationEventNone);
	}

	private void initdb() {
		DaoConfig config = new DaoConfig(this);
		// Fixed name and version 2 identify the database file that the xUtils DbUtils helper opens
		// or creates.
		config.setDbName("solverelHistoryToLocal");
		// 数据库版本号
		config.setDbVersion(2);
		MyDB = DbUtils.create(config);
		try {
			// Creates the DB_BLE_DataModel table only when it is missing; a failure is printed and
			// startup carries on.
			MyDB.createTableIfNotExist(DB_BLE_DataModel.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		LogUtils.i("uncaughtException uncaughtException uncaughtException"
				+ " uncaughtException");
		// Logs once, then kills the current process so no broken state continues to run.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public String jpushid = "";// 极光推送信息

	/**
	 * 网络请求
	 * 
	 * @param url
	 *            地址
	 * @param params
	 *            请求参数
	 * @param callBack
	 *            回调
	 */

	public void doPost(String url, RequestParams params,
			RequestCallBack<String> callBack) {
		// xUtils HttpUtils.send runs the POST asynchronously and reports the string response or
		// failure to callBack.
		http.send(HttpMethod.POST, url, params, callBack);
	}

	private void creatfile() {
		// Folder named Shell under the external storage root.
		String SavePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/Shell";
		// 创建文件
		try {
			File path = new File(SavePath);
			// The mkdirs result is not checked, and any exception is printed and ignored, so
			// startup carries on without the folder.
			if (!path.exists()) {
				path.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取全局app队形
	 * 
	 * @return
	 */

	public static PerfectPowerApplication getInstance() {
		return instance;
	}
	
	/**
	 * 图片加载工具的初始化
	 * 
	 * @param context
	 *            上下文对象
	 */

	public static void initImageLoader(Context context) {
		final String PATH_FOR_VIDEO = "/cardImages";
		File cacheDir;
		// When external storage is mounted, images are cached under cardImages at its root;
		// otherwise under imageloader/Cache in the app's own cache directory.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			cacheDir = new File(Environment.getExternalStorageDirectory()
					.getPath() + PATH_FOR_VIDEO);
			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}
		} else {
			cacheDir = StorageUtils.getOwnCacheDirectory(context,
					"imageloader/Cache");
		}
		DiskCache discCache;
		try {
			// LRU disk cache capped at 200 * 1024 * 1024 = 209,715,200 bytes and 1000 files; if it
			// cannot be opened, an unlimited cache on the same folder is used instead.
			discCache = new LruDiscCache(cacheDir, null, new Md5FileNameGenerator(), 200 * 1024 * 1024, 1000);
		} catch (IOException e) {
			discCache = new UnlimitedDiscCache(cacheDir);
		}
		// set for ImageCacheSize
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.memoryCacheExtraOptions(480, 800)
				// defalt=device's screen dimensions
				.threadPoolSize(3) // default
				.threadPriority(Thread.NORM_PRIORITY - 3)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheSize(200 * 1024 * 1024)
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.discCacheFileCount(1000)
				.discCache(discCache)
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
				.imageDownloader(
						new BaseImageDownloader(context, 5 * 1000, 30 * 1000))
				.writeDebugLogs()
				.build();
		ImageLoader.getInstance().init(config);
	}

	/**
	 * 图片显示控制选项的初始化
	 */

	public void intOptions() {
		// Shared by callers through the public options field. The launcher icon appears while
		// loading, on failure and for empty URIs; RGB_565 uses 2 bytes per pixel, half of
		// ARGB_8888.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_launcher) // 设置图片在下载期间显示的图片
				.showImageOnFail(R.drawable.ic_launcher) // 设置图片加载/解码过程中错误时候显示的图片
				.showImageForEmptyUri(R.drawable.ic_launcher) // 设置图片Uri为空的时候显示的图片
				.cacheInMemory(true)// 设置下载的图片是否缓存在内存中
				.cacheOnDisc(true)// 设置下载的图片是否缓存在SD卡中
				.imageScaleType(ImageScaleType.EXACTLY)// 图片缩放类型
				.bitmapConfig(Bitmap.Config.RGB_565)// 设置图片解码配置
				.delayBeforeLoading(0)// int delayInMillis为你设置的下载前的延迟时间
				.displayer(new SimpleBitmapDisplayer())// 不做任何处理
				.build();
	}
	

	public boolean isConnectBLE() {
		return isConnectBLE;
	}

	public void setConnectBLE(boolean isConnectBLE) {
		this.isConnectBLE = isConnectBLE;
	}
}
